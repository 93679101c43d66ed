/*
 * Shows and edits the local settings of the selected wireless device: a key-lock mode, two
 * two-choice options and four temperature values. initUI unpacks them from the status bytes cached
 * in MyApplication.ret. Each edit then runs on a new worker thread that builds a Modbus
 * write-single-register frame (function 0x06), sends it as a hex string through
 * openSdkPackaging.passThrough and decodes and CRC-checks the hex reply. Only a reply that passes
 * updates the cached field, and myHandler, on the main thread, then refreshes the spinner or label
 * or shows a retry toast. Several registers carry two settings, so each frame resends the other
 * half from these cached fields.
 */
package com.EvtaTix.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.google.gson.JsonObject;

//无线-> 本机设置
public class AdvanceSettingRF extends Activity{
	private RelativeLayout mfinish;
	
	private Spinner spinner_loc,spinner_fre, spinner_poweron;
	/**
	 * Bytes of the last decoded reply; each write replaces it before its own CRC check reads it.
	 */
	private byte []ret;
	/**
	 * Device address copied from MyApplication in onCreate and passed to every passThrough call.
	 */
	static String selectDeviceMac;
	/**
	 * keylockMode is the spinner_loc index taken from the upper nibble of status byte 3;
	 * powerothers is bit 0 of status byte 4 and is resent as the low byte of register 0x0000.
	 */
	private byte keylockMode,powerothers;
	/**
	 * Bit 0 of status byte 3, resent unchanged in the high byte of register 0x0000.
	 */
	private byte remote = 0;	
	
	/**
	 * Cached register values: svh and svl share register 0x0004 (high, low), adj is the low byte
	 * of 0x0005, and fre and poweron share 0x0006. They are read from MyApplication.ret once and
	 * afterwards change only after a write whose reply passes the CRC check.
	 */
	private byte svh,svl,adj,fre,poweron;
	
	private TextView txt_svh,txt_svl,txt_adj;
	
	private ImageView img_temp_add,img_temp_sub; 
	/**
	 * Status byte 18, resent unchanged as the low byte of register 0x0007 whenever rdif is
	 * written.
	 */
	private byte FloorTemp;
	/**
	 * Value being edited in the dialog: whole degrees for txt_no 0 and 1, half-degree steps for 2
	 * and 3. The positive button sends it as one byte.
	 */
	int set_temp;
	TextView txt_set_temp ;
	/**
	 * Selects the value the dialog edits (0 svh, 1 svl, 2 adj, 3 rdif). It stays set after the
	 * dialog closes, and myHandler reads it when message 5 arrives.
	 */
	int txt_no;
	private SeekBar seekbar1;
	/**
	 * Prompt shown before the value in the dialog, chosen by the label that was clicked.
	 */
	String set_temps;
	
	/**
	 * Status byte 17, counted in half degrees, so 3 is shown as 1.5.
	 */
	private byte rdif; 
	private TextView txt_dif;
	private Context mContext = this;
	
	/**
	 * Message code for a failed write; it differs from the success codes 1, 2, 3 and 5 that
	 * myHandler also handles.
	 */
	public static final int setFail = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setting_rf);
		// The address is copied before any listener exists, so every frame goes to the device
		// selected when the screen opened.
		selectDeviceMac = MyApplication.selectDeviceMac;
		findViewMethod();
		initUI();
		setListener();
		
	}
	private void findViewMethod() {
		mfinish = (RelativeLayout) findViewById(R.id.finish);
		
		spinner_loc = (Spinner) findViewById(R.id.spinner_loc);
		spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
		
		txt_dif = (TextView) findViewById(R.id.txt_dif);
		txt_svh = (TextView) findViewById(R.id.txt_svh);
		txt_svl = (TextView) findViewById(R.id.txt_svl);
		txt_adj = (TextView) findViewById(R.id.txt_adj);
		
	}

	private void initUI() {
		// Status byte 3 holds remote in bit 0 and the key-lock index above bit 3: 0x21 gives
		// remote 1 and index 2.
		remote = (byte) (((MyApplication.ret[3])>>0)&0x01);
		keylockMode = (byte) (((MyApplication.ret[3])>>4)&0xff);
		
		powerothers = (byte) (((MyApplication.ret[4])>>0)&0x01);
		
		// Fixed offsets into the cached status frame; adj and rdif count half degrees.
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		adj = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		rdif = MyApplication.ret[17];
		Log.e("rdif", "rdif"+rdif);
		
		FloorTemp = MyApplication.ret[18];
		
		
		String[] array_loc = new String[3];
		array_loc[0] = getString(R.string.advance_setting_loc1);
		array_loc[1] = getString(R.string.advance_setting_loc2);
		array_loc[2] = getString(R.string.advance_setting_loc3);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,array_loc);
		spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_loc.setAdapter(spinnerAdapter);
		// The raw byte is used directly as the list index, so it must lie in 0..2; fre and poweron
		// below must be 0 or 1.
		spinner_loc.setSelection(keylockMode);

		String[] array_fre = new String[2];
		array_fre[0] = getString(R.string.advance_setting_fre1);
		array_fre[1] = getString(R.string.advance_setting_fre2);
		ArrayAdapter<String> spinnerAdapter_fre = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,array_fre);
		spinnerAdapter_fre.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fre.setAdapter(spinnerAdapter_fre);
		spinner_fre.setSelection(fre);

		String[] array_poweron = new String[2];
		array_poweron[0] = getString(R.string.advance_setting_poweron1);
		array_poweron[1] = getString(R.string.advance_setting_poweron2);
		ArrayAdapter<String> spinnerAdapter_poweron = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,array_poweron);
		spinnerAdapter_poweron.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_poweron.setAdapter(spinnerAdapter_poweron);
		spinner_poweron.setSelection(poweron);
		
		
		txt_svh.setText(svh + " "+ getString(R.string.Centigrade));
		txt_svl.setText(svl + " "+ getString(R.string.Centigrade));
		txt_adj.setText((adj/2f) + " "+ getString(R.string.Centigrade));
		txt_dif.setText((rdif/2f) +" "+ getString(R.string.Centigrade));
		
	}

	/**
	 * The three spinners write to the device as soon as a new item is chosen; the four labels open
	 * setting_temp for their value.
	 */
	private void setListener() {
		mfinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		spinner_loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int position, long arg3){
				// the first call comes from the initial selection and is skipped
				if(isInitLoc){
					isInitLoc=false;
				}else{
					// Network I/O runs on a worker thread, and results reach the views only
					// through myHandler. This write takes no lock because register 0x0000 shares
					// no byte with the two spinners below.
					new Thread(){
						public void run() {
							byte[] content = new byte[10];
							content[0] = 0x01;// Slave ID 			//设备ID对应
							content[1] = 0x06;// Function Code 		写单个寄存器
							content[2] = 0x00;// Hight biy Add      	寄存器起始地址高字节
							content[3] = 0x00;// Low biy Add  		寄存器起始地址低字节
							
							content[4] = remote;
							// The chosen index goes into bits 4 and up beside remote in bit 0:
							// remote 1 with position 2 gives 0x21.
							content[4] =(byte) (content[4]|(position<<4));
							
							content[5] = powerothers;
							
							// The CRC covers the six header and data bytes and is stored low byte
							// first; the second call reads the same six bytes, so it returns the
							// same value.
							content[6] = (byte) (MyApplication.Modbus_CRC16(content, 6)&0xff);// Low biy CRC    CRC校验
							content[7] = (byte) (MyApplication.Modbus_CRC16(content, 6)>>8&0xff);//CRC校验
							
							// Only the first eight bytes are sent, each as two lowercase hex
							// digits, so 0x06 becomes "06" and the frame is 16 characters.
							String shexString = "";
							for (int i = 0; i < content.length-2; i++) {
								// 16进制形式输出
								int v = content[i]&0xFF;
								String hv = Integer.toHexString(v);
								if (hv.length() == 1) {
									shexString = shexString + "0";
								}
								shexString = shexString + hv;
							}
							// This call blocks the worker thread until the service answers; a code
							// of 0 means the data field holds the device's reply.
							JsonObject json = openSdkPackaging.passThrough(selectDeviceMac, shexString);
							int code = json.get("code").getAsInt();
							if(code==0){
								String response = json.get("data").getAsString();
								// Decodes the reply two hex digits per byte; an odd trailing digit
								// is dropped.
								ret = new byte[response.length()/2] ;
								for(int i=0;i<(response.length()/2);i++){
									ret[i] = (byte) (Integer.parseInt(response.substring(i*2,i*2+2) , 16)&0xff);
								}
								// The reply counts as success only if the CRC over all but its
								// last two bytes equals those two bytes, read low byte first.
								if(MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|(ret[ret.length-2]&0xff))){
									// The cache keeps only values the device confirmed.
									keylockMode = (byte) position;
									Message message = new Message();
									message.what = 1;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									message.setData(bundle);
									myHandler.sendMessage(message);
									return;
								}
								myHandler.sendEmptyMessage(setFail);
							}
							myHandler.sendEmptyMessage(setFail);
						};
					}.start();				
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		
		});
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				if(isInitFre){
					isInitFre=false;
				}else{
					new Thread(){
						public void run() {
							// One write at a time: a frame resends the other half of its
							// register from the cache, which the write before it updates
							// only when its reply comes back.
							synchronized (AdvanceSettingRF.this) {
							byte[] content = new byte[10];
							content[0] = 0x01;// Slave ID 			//设备ID对应
							content[1] = 0x06;// Function Code 		写单个寄存器
							content[2] = 0x00;// Hight biy Add      	寄存器起始地址高字节
							content[3] = 0x06;// Low biy Add  		寄存器起始地址低字节
							
							// The chosen index is the high byte of register 0x0006; the low byte
							// resends the cached poweron.
							content[4] = (byte) position;
							
							content[5] = poweron;
							
							content[6] = (byte) (MyApplication.Modbus_CRC16(content, 6)&0xff);// Low biy CRC    CRC校验
							content[7] = (byte) (MyApplication.Modbus_CRC16(content, 6)>>8&0xff);//CRC校验
							
							String shexString = "";
							for (int i = 0; i < content.length-2; i++) {
								// 16进制形式输出
								int v = content[i]&0xFF;
								String hv = Integer.toHexString(v);
								if (hv.length() == 1) {
									shexString = shexString + "0";
								}
								shexString = shexString + hv;
							}
							JsonObject json = openSdkPackaging.passThrough(selectDeviceMac, shexString);
							int code = json.get("code").getAsInt();
							if(code==0){
								String response = json.get("data").getAsString();
								ret = new byte[response.length()/2] ;
								for(int i=0;i<(response.length()/2);i++){
									ret[i] = (byte) (Integer.parseInt(response.substring(i*2,i*2+2) , 16)&0xff);
								}
								if(MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|(ret[ret.length-2]&0xff))){
									// Set while the lock is still held, so a power-on write
									// waiting on that lock sends this new value as its high byte.
									fre = (byte) position;
									Message message = new Message();
									message.what = 2;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									message.setData(bundle);
									myHandler.sendMessage(message);
									return;
								}
								myHandler.sendEmptyMessage(setFail);
							}
							myHandler.sendEmptyMessage(setFail);
							}
						};
					}.start();
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}		
		});
		spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				if(isInitPon){
					isInitPon=false;
				}else{
					new Thread(){
						public void run() {
							synchronized (AdvanceSettingRF.this) {
							byte[] content = new byte[10];
							content[0] = 0x01;// Slave ID 			//设备ID对应
							content[1] = 0x06;// Function Code 		写单个寄存器
							content[2] = 0x00;// Hight biy Add      	寄存器起始地址高字节
							content[3] = 0x06;// Low biy Add  		寄存器起始地址低字节
							
							// The high byte of register 0x0006 keeps the current antifreeze
							// setting.
							content[4] = fre;
							
							// The low byte of register 0x0006 is the chosen power-on index.
							content[5] = (byte) position;
							
							content[6] = (byte) (MyApplication.Modbus_CRC16(content, 6)&0xff);// Low biy CRC    CRC校验
							content[7] = (byte) (MyApplication.Modbus_CRC16(content, 6)>>8&0xff);//CRC校验
							
							String shexString = "";
							for (int i = 0; i < content.length-2; i++) {
								// 16进制形式输出
								int v = content[i]&0xFF;
								String hv = Integer.toHexString(v);
								if (hv.length() == 1) {
									shexString = shexString + "0";
								}
								shexString = shexString + hv;
							}
							JsonObject json = openSdkPackaging.passThrough(selectDeviceMac, shexString);
							int code = json.get("code").getAsInt();
							if(code==0){
								String response = json.get("data").getAsString();
								ret = new byte[response.length()/2] ;
								for(int i=0;i<(response.length()/2);i++){
									ret[i] = (byte) (Integer.parseInt(response.substring(i*2,i*2+2) , 16)&0xff);
								}
								if(MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|(ret[ret.length-2]&0xff))){
									// Cached under the lock, so the next spinner_fre frame resends
									// it as the low byte.
									poweron = (byte) position;
									Message message = new Message();
									message.what = 3;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									message.setData(bundle);
									myHandler.sendMessage(message);
									return;
								}
								myHandler.sendEmptyMessage(setFail);
							}
							myHandler.sendEmptyMessage(setFail);
							}
						};
					}.start();
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}		
		});
		
		
		
		  // Each of the four labels sets txt_no, the label to refresh and the prompt before
		  // calling setting_temp, which reads all three.
		  txt_svh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txt_no  = 0;
					txt_set_temp =(TextView)findViewById(R.id.txt_svh);
					set_temps = getString(R.string.advance_setting_settemp2);
					setting_temp();
				}
			});
		
		txt_svl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_no  = 1;
				txt_set_temp =(TextView)findViewById(R.id.txt_svl);
				set_temps = getString(R.string.advance_setting_settemp3);
				setting_temp();
			}
		});
		
		txt_adj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_no  = 2;
				txt_set_temp =(TextView)findViewById(R.id.txt_adj);
				set_temps = getString(R.string.advance_setting_settemp4);
				setting_temp();
				
				
				
			}
		});
		
		
		
		txt_dif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_no  = 3;
				txt_set_temp =(TextView)findViewById(R.id.txt_dif);
				set_temps = getString(R.string.advance_setting_settemp1);
				setting_temp();
			}
		});
		
	}
		/**
		 * Builds a fresh dialog on each call and rebinds seekbar1 and the two buttons to its
		 * layout. The seek bar holds the value shifted to start at 0. The buttons and the bar all
		 * leave their result in set_temp for the positive button.
		 */
		private void setting_temp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle(getString(R.string.advance_setting_title));
	    LinearLayout set_sv_layout = (LinearLayout)getLayoutInflater().inflate(R.layout.sv_alertdialog2,null);
	    final TextView txt_set_temp2 = (TextView)set_sv_layout.findViewById(R.id.txt_pv);
	    seekbar1 = (SeekBar) set_sv_layout.findViewById(R.id.seekBar1);
	    img_temp_sub = (ImageView) set_sv_layout.findViewById(R.id.img_temp_sub) ;
	    img_temp_add = (ImageView) set_sv_layout.findViewById(R.id.img_temp_add) ;
	    
	    // Cases 0 and 1 map 5..99 degrees to progress 0..94 (35 becomes 30); case 2 maps -10..10
	    // half degrees to 0..20 (adj -4 becomes 6); case 3 maps 1..9 to 0..8. The bar's listener
	    // is attached only later, so these setProgress calls leave set_temp as set here.
	    switch (txt_no) {
        case 0:
        	set_temp = svh;
        	seekbar1.setMax(94);
        	seekbar1.setProgress(svh-5);
        	break;
        	
        case 1:
        	set_temp = svl;
        	seekbar1.setMax(94);
        	seekbar1.setProgress(svl-5);
        	break;
        	
        case 2:
        	set_temp = adj;
        	seekbar1.setMax(20);
        	seekbar1.setProgress(adj+10);
        	break;
        	
        case 3:
        	set_temp = rdif;
        	seekbar1.setMax(8);
        	seekbar1.setProgress(rdif-1);
        	break;
    }
	    
	    // The two limits are whole degrees; the other two values are half-degree counts, so
	    // set_temp 3 reads 1.5.
	    if(txt_no<2){
	    	txt_set_temp2.setText(set_temps+ set_temp+getString(R.string.Centigrade));//显示上一次的温度---------------
	    	
	    }else{
	    	txt_set_temp2.setText(set_temps+ (set_temp/2f)+ getString(R.string.Centigrade));//显示上一次的温度---------------
	    	
	    }
	    
	    
	    builder.setView(set_sv_layout);
	    
	    img_temp_sub.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
			public void onClick(View v) {
				// In every case the first sum exceeds its base only when p > 0. setProgress(p - 1)
				// then calls onProgressChanged at once, which recomputes set_temp from the new
				// progress before the text line runs: svh 35 with p 30 ends at progress 29 and
				// set_temp 34.
				int p = seekbar1.getProgress();
				switch (txt_no) {
               case 0:
	    		   set_temp = svh +p ;
	    		   if(set_temp>svh){
	    			   set_temp -=1;
		    		   seekbar1.setProgress(p-1);
	    		   }else{
	    			   set_temp = 5;
		    		   seekbar1.setProgress(0);
	    		   }
	    		   txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
	    		   break;
	    		   
               case 1:
	    		   set_temp = svl +p ;
	    		   if(set_temp > svl){
	    			   set_temp -=1;
		    		   seekbar1.setProgress(p-1);
	    		   }else{
	    			   set_temp = 5;
		    		   seekbar1.setProgress(0);
	    		   }
	    		   txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
	    		   break;
               case 2:
            	   set_temp = adj*2 +p ;
            	   if(set_temp>adj*2){
	    			   set_temp -= 1;
		    		   seekbar1.setProgress(p-1);
	    		   }else{
	    			   set_temp = -10;
		    		   seekbar1.setProgress(0);
	    		   }
            	   txt_set_temp2.setText(set_temps+(set_temp/2f)+getString(R.string.Centigrade));
            	   break;
               case 3:
            	   set_temp = p+1;
            	   if(set_temp > 1){
	    			   set_temp -= 1;
		    		   seekbar1.setProgress(p-1);
	    		   }else{
	    			   set_temp = 1;
		    		   seekbar1.setProgress(0);
	    		   }
            	   txt_set_temp2.setText(set_temps+ (set_temp/2f)+getString(R.string.Centigrade));
            	   break;
				}
			}
		});
		
	    img_temp_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each case raises the value one step unless it is already at the top (99 degrees,
				// or 10 or 9 half degrees). setProgress(p + 1) again makes onProgressChanged store
				// the same result.
				switch (txt_no) {
               case 0:
	    		   int p = seekbar1.getProgress();
	               set_temp = 5 +p;
	               if(set_temp < 99){
	            	   set_temp += 1;
	                   seekbar1.setProgress(p+1);
	                   txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
	               }
	               break;
	               
               case 1:
	    		   p = seekbar1.getProgress();
	               set_temp = 5 +p;
	               if(set_temp < 99){
	            	   set_temp += 1;
	                   seekbar1.setProgress(p+1);
	                   txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
	               }
	               break;
	               
               case 2:
            	   p = seekbar1.getProgress();
                   set_temp = p-10 ;
                   if(set_temp<10){
                	   set_temp += 1;
                       seekbar1.setProgress(p+1);
                       txt_set_temp2.setText(set_temps + (set_temp/2f)+getString(R.string.Centigrade));
                   }
                   break;
                   
               case 3:
            	   p = seekbar1.getProgress();
                   set_temp = p + 1;
                   if(set_temp < 9){
                	   set_temp += 1;
                       seekbar1.setProgress(p+1);
                   }	
                   // In this case the text is refreshed even at the top, where set_temp is 9 and
                   // reads 4.5.
                   txt_set_temp2.setText(set_temps + (set_temp/2f)+getString(R.string.Centigrade));
                   break;
				}
			}
		});
		
		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Undoes the offsets used when the dialog opened: case 0 progress 30 is 35
				// degrees, and case 2 progress 6 is -4 half degrees, shown as -2.0.
				switch (txt_no) {
                case 0:
                	set_temp = 5+progress;
                    txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
                	break;
                	
                case 1:
                	set_temp = 5+progress;
                	txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
                    break;
                    
                case 2:
                	set_temp = progress-10;
                	txt_set_temp2.setText(set_temps+(set_temp/2f)+getString(R.string.Centigrade));
                	break;
                	
                case 3:
                	set_temp = progress+1;
                	txt_set_temp2.setText(set_temps+(set_temp/2f)+getString(R.string.Centigrade));
                	break;
                	
                }
			}
		});
	    
	    // Only this button writes; a dialog dismissed any other way sends nothing and leaves the
	    // cache unchanged.
	    builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The thread reads the shared fields set_temp and txt_no themselves, not copies
				// taken when the button was pressed.
				new Thread(){
					public void run() {
						byte[] content = new byte[10];
						content[0] = 0x01;// Slave ID 			//设备ID对应
						content[1] = 0x06;// Function Code 		写单个寄存器
						content[2] = 0x00;// Hight biy Add      	寄存器起始地址高字节
						
						// Registers holding two values get the cached other half: 0x0004 holds svh
						// high and svl low, 0x0005 has a zero high byte with adj low, and 0x0007
						// holds rdif high and FloorTemp low. The byte cast keeps negative adj in
						// two's complement, so -4 is sent as 0xFC.
						switch (txt_no) {
		                case 0:
		                	content[3] = 0x04;// Low biy Add  		寄存器起始地址低字节
		        			content[4] = (byte) set_temp;
		        			content[5] = svl;
		                	break;
		                	
		                case 1:
		                	content[3] = 0x04;// Low biy Add  		寄存器起始地址低字节
		                	content[4] = svh;
		        			content[5] = (byte) set_temp;
		                    break;
		                    
		                case 2:
		                	content[3] = 0x05;// Low biy Add  		寄存器起始地址低字节
		                	content[4] = 0x00;
		        			content[5] = (byte) set_temp;
		                	break;
		                	
		                case 3:
		                	content[3] = 0x07;// Low biy Add  		寄存器起始地址低字节
		                	content[4] = (byte) set_temp;
		                	content[5] = FloorTemp;
		                	break;
		        		}
						
						content[6] = (byte) (MyApplication.Modbus_CRC16(content, 6)&0xff);// Low biy CRC    CRC校验
						content[7] = (byte) (MyApplication.Modbus_CRC16(content, 6)>>8&0xff);//CRC校验
						
						String shexString = "";
						for (int i = 0; i < content.length-2; i++) {
							// 16进制形式输出
							int v = content[i]&0xFF;
							String hv = Integer.toHexString(v);
							if (hv.length() == 1) {
								shexString = shexString + "0";
							}
							shexString = shexString + hv;
						}
						JsonObject json = openSdkPackaging.passThrough(selectDeviceMac, shexString);
						int code = json.get("code").getAsInt();
						if(code==0){
							String response = json.get("data").getAsString();
							ret = new byte[response.length()/2] ;
							for(int i=0;i<(response.length()/2);i++){
								ret[i] = (byte) (Integer.parseInt(response.substring(i*2,i*2+2) , 16)&0xff);
							}
							if(MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|(ret[ret.length-2]&0xff))){
								// The cache is updated before message 5 is sent, so the handler
								// shows the value just written.
								switch (txt_no) {
				                case 0:
				                	svh = (byte) set_temp;
				                	break;
				                	
				                case 1:
				                	svl = (byte) set_temp;
				                    break;
				                    
				                case 2:
				                	adj = (byte) set_temp;
				                	break;
				                	
				                case 3:
				                	rdif = (byte) set_temp;
				                	break;
				        		}
								
								
								myHandler.sendEmptyMessage(5);
								return;
							}
							myHandler.sendEmptyMessage(setFail);
						}
						myHandler.sendEmptyMessage(setFail);
						
						
					};
				}.start();
					
			}
		});
		
		builder.create().show();
	}
	
	
	
	/**
	 * This flag is true until the key-lock spinner's first callback. The antifreeze and power-on
	 * spinners have their own flags below.
	 */
	boolean isInitLoc = true;
	
	/**
	 * Created as a field while the activity is built on the main thread, so its messages run
	 * there; worker threads change views and show toasts only through it.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1: key lock mode, 2: antifreeze, 3: power-on state
			case 1:
				// Moves the spinner to the written position, which is the one the user already
				// picked.
				spinner_loc.setSelection(msg.getData().getInt("position"));
				break;
			case 2:
				spinner_fre.setSelection(msg.getData().getInt("position"));
				break;
			case 3:
				spinner_poweron.setSelection(msg.getData().getInt("position"));
				break;
		  
			// 5: a temperature value was written
			case 5:
				// Refreshes only the label named by txt_no when the message is handled.
				switch (txt_no) {
                case 0:
                	txt_svh.setText((svh)+ " "+getString(R.string.Centigrade));
                	break;
                	
                case 1:
                	txt_svl.setText((svl)+ " "+getString(R.string.Centigrade));
                    break;
                    
                case 2:
                	txt_adj.setText((adj/2f) + " "+ getString(R.string.Centigrade));
                	break;
                	
                case 3:
                	txt_dif.setText((rdif/2f) +" "+getString(R.string.Centigrade));
                	break;
                	
                }
	    	   break;

			// Every failed write, from a spinner or the dialog, shows the same retry toast. A
			// spinner keeps showing the user's choice while the cached value stays unchanged.
			case setFail:
				Toast.makeText(mContext, getResources().getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * Cleared by the first callback of spinner_fre and spinner_poweron; once cleared, later
	 * selections write to the device.
	 */
	boolean isInitFre = true;
	boolean isInitPon = true;
}
