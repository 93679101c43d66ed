/*
 * Lets the user view and edit an eight-slot schedule and send it to one device over
 * openSdkPackaging.passThrough. Each slot has a start time (timer_hour, timer_min) and a
 * temperature setpoint (sv3) stored in half-degree steps. onCreate copies these values, the loop
 * mode and the setpoint limits svh and svl out of the shared reply cache MyApplication.ret;
 * Refresh reloads them from the device instead. Click listeners open a time picker or a setpoint
 * dialog for one slot, and each dialog changes only the local arrays. Synchronize writes the mode
 * and then the whole schedule block; it updates the cache and closes the screen only when both
 * replies pass the CRC check.
 */
package com.EvtaTix.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.google.gson.JsonObject;

public class TimeScheduleSettingActivity extends Activity {
	private Context mContext;
	private RelativeLayout mRefresh;
	private RelativeLayout mFinish;
	private Spinner spinner;
	private SeekBar seekbar;
	private ImageView img_temp_sub;
	private ImageView img_temp_add;
	private TextView txt_timer1;
	private TextView txt_timer2;
	private TextView txt_timer3;
	private TextView txt_timer4;
	private TextView txt_timer5;
	private TextView txt_timer6;
	private TextView txt_timer7;
	private TextView txt_timer8;
	private TextView txt_sv31;
	private TextView txt_sv32;
	private TextView txt_sv33;
	private TextView txt_sv34;
	private TextView txt_sv35;
	private TextView txt_sv36;
	private TextView txt_sv37;
	private TextView txt_sv38;
	
	Builder builder;
	/**
	 * MAC address of the target device, copied from MyApplication in onCreate and passed to every
	 * passThrough call.
	 */
	static String selectDeviceMac;
	/**
	 * Bytes of the latest device reply, decoded from hex two characters per byte; each request
	 * overwrites it.
	 */
	private byte[] ret;
	/**
	 * Low nibble of cache byte 7. When writing, only whether it is zero matters: if it is nonzero,
	 * the selected mode is written into both nibbles.
	 */
	private byte loop;
	/**
	 * High nibble of cache byte 7. Values 1 to 3 map to spinner positions 0 to 2.
	 */
	private byte loop_backup;
	/**
	 * Cache byte 8, sent back unchanged as the low byte of the mode register write.
	 */
	private byte sen;
	/**
	 * svh and svl are whole degrees, so the valid setpoint range in half-degree units is svl*2 to
	 * svh*2; svl 5 and svh 30 give 10 to 60, shown as 5.0 to 30.0.
	 */
	private byte svh;
	private byte svl;
	/**
	 * Slot i is read from cache bytes 23+2i (hour), 24+2i (minute) and 39+i (setpoint). A setpoint
	 * of 45 means 22.5 degrees; 0 opens the dialog with the seekbar disabled.
	 */
	private byte[] timer_hour;
	private byte[] timer_min;
	private byte[] sv3;
	/**
	 * Slot index 0 to 7, set by a click listener before a dialog opens. The dialog callbacks read
	 * it when the user confirms, so it must be set first.
	 */
	int txt_no;
	String set_temps;
	/**
	 * Working setpoint in half degrees, shared by the seekbar, the +/- buttons and the confirm
	 * button of the open setpoint dialog.
	 */
	int set_temp;
	/**
	 * Views that a confirmed dialog writes its formatted result back into.
	 */
	TextView txt_sv3;
	TextView txt_timer;
	private String[] loop_mode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		// When the activity is recreated from saved state, the whole process is terminated, so a
		// fresh start always reads from MyApplication.ret.
		if (savedInstanceState != null) 
		{		
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_schedule_setting);
		mContext = this;
		selectDeviceMac = MyApplication.selectDeviceMac;

		findView();		
		String[] loop_mode = {"12345,67","123456,7", "1234567"};
		this.loop_mode = loop_mode;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, loop_mode);			
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);		
		spinner.setAdapter(adapter);
		// Byte 7 packs two nibbles. For example, 0x21 gives loop 1 and loop_backup 2; the &0x0f
		// after the shift drops any sign bits.
		loop =(byte) (MyApplication.ret[7]&0x0f);
		loop_backup =(byte) ((MyApplication.ret[7]>>4)&0x0f);
		sen =MyApplication.ret[8];
		svh=MyApplication.ret[11];
		svl=MyApplication.ret[12];
		timer_hour= new byte[8];
		timer_min= new byte[8];
		sv3= new byte[8];
		// Copies the cached slots into local arrays so that edits stay local until Synchronize
		// confirms the write.
		for(int i=0;i<8;i++)
		{
			timer_hour[i]=MyApplication.ret[23+i*2];
			timer_min[i]=MyApplication.ret[24+i*2];
			sv3[i]=MyApplication.ret[39+i];
        }
		setListener();
	}

	@Override
	protected void onResume() {
	
		// Redraws every slot text from the arrays on each resume.
		initView();
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 switch (keyCode) {
		 	//当为返回键时进行特殊处理，其他无需特殊处理
		 	case KeyEvent.KEYCODE_BACK:
	
		 	// The back key attempts the write instead of closing; the screen closes only through
		 	// the finish() calls reached from Synchronize.
		 	Synchronize();
		 return true;
		 }
	 
		 return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putByteArray("timer_hour", timer_hour);
		outState.putByteArray("timer_min", timer_min);
		outState.putByteArray("sv3", sv3);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	
		timer_hour=savedInstanceState.getByteArray("timer_hour");
		timer_min=savedInstanceState.getByteArray("timer_min");
		sv3=savedInstanceState.getByteArray("sv3");
		super.onRestoreInstanceState(savedInstanceState);
	}	

	private void findView()
	{
		mFinish=(RelativeLayout)findViewById(R.id.finish);
		mRefresh=(RelativeLayout)findViewById(R.id.refresh);	
		spinner = (Spinner)findViewById(R.id.spinner1);
		txt_timer1 = (TextView)findViewById(R.id.txt_timer1);
		txt_timer2 = (TextView)findViewById(R.id.txt_timer2);
		txt_timer3 = (TextView)findViewById(R.id.txt_timer3);
		txt_timer4 = (TextView)findViewById(R.id.txt_timer4);
		txt_timer5 = (TextView)findViewById(R.id.txt_timer5);
		txt_timer6 = (TextView)findViewById(R.id.txt_timer6);
		txt_timer7 = (TextView)findViewById(R.id.txt_timer7);
		txt_timer8 = (TextView)findViewById(R.id.txt_timer8);
		txt_sv31 = (TextView)findViewById(R.id.txt_sv1);
		txt_sv32 = (TextView)findViewById(R.id.txt_sv2);
		txt_sv33 = (TextView)findViewById(R.id.txt_sv3);
		txt_sv34 = (TextView)findViewById(R.id.txt_sv4);
		txt_sv35 = (TextView)findViewById(R.id.txt_sv5);
		txt_sv36 = (TextView)findViewById(R.id.txt_sv6);
		txt_sv37 = (TextView)findViewById(R.id.txt_sv7);
		txt_sv38 = (TextView)findViewById(R.id.txt_sv8);			
	}
	private void initView()
	{
		
		String[] timer = new String[8];
		// Maps loop_backup to a spinner position: 1 to 3 become 0 to 2 (3 gives "1234567"), and
		// any value above 3 falls back to position 0.
		if((loop_backup-1)>2 )
		{
			spinner.setSelection(0);
		}
		else
		{
			spinner.setSelection(loop_backup-1);
		}
		for(int i=0;i<8;i++)
		{
			// The hour is unpadded and the minute is padded to two digits, so hour 7 and minute 5
			// give "7:05".
			timer[i]=Integer.toString(timer_hour[i]);
			timer[i]=timer[i]+":";
			String temp_time=Integer.toString(timer_min[i]);
			if(temp_time.length()==1)
			{
				temp_time="0"+temp_time;
			}
			timer[i]=timer[i]+temp_time;
		}
		txt_timer1.setText(timer[0]);
		txt_timer2.setText(timer[1]);
		txt_timer3.setText(timer[2]);
		txt_timer4.setText(timer[3]);
		txt_timer5.setText(timer[4]);
		txt_timer6.setText(timer[5]);
		txt_timer7.setText(timer[6]);
		txt_timer8.setText(timer[7]);
		for(int i=0;i<8;i++)
		{
			byte sv=sv3[i];
			// Half-degree units become one decimal: 45 gives 22 with remainder 1, shown as "22.5";
			// 44 gives "22.0".
			if(sv%2==0)
			{
				timer[i]=sv/2+".0";
			}
			else
			{
				timer[i]=sv/2+".5";
			}
			timer[i]=timer[i]+getString(R.string.Centigrade);
		}
		txt_sv31.setText(timer[0]);
		txt_sv32.setText(timer[1]);
		txt_sv33.setText(timer[2]);
		txt_sv34.setText(timer[3]);
		txt_sv35.setText(timer[4]);
		txt_sv36.setText(timer[5]);
		txt_sv37.setText(timer[6]);
		txt_sv38.setText(timer[7]);
	}
	private void setting_timer()
	{
		// Opens in 24-hour mode on the slot's current time. On confirm it stores the picked time
		// in the arrays and writes the same "H:MM" text into txt_timer.
		new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
				timer_hour[txt_no]=(byte)hourOfDay;
				timer_min[txt_no]=(byte)minute;
				String timer=Integer.toString(hourOfDay);
				timer=timer+":";
				String temp_time=Integer.toString(minute);
				if(temp_time.length()==1)
				{
					temp_time="0"+temp_time;
				}
				timer=timer+temp_time;
				txt_timer.setText(timer);
			}
		
		}, timer_hour[txt_no], timer_min[txt_no], true)
		.show();
	}
	private void setting_sv3()
	{
		builder=new Builder(mContext);
		builder.setTitle(R.string.advance_setting_title);
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);
		final TextView txt_set_temp = (TextView)layout.findViewById(R.id.txt_pv);
		// set_temp is seeded from the slot, so confirming without changes writes back the same
		// value.
		set_temp=sv3[txt_no];
		if(set_temp%2==0)
		{
		txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
		}
		else
		{
			txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
		}
		builder.setView(layout);
		seekbar = (SeekBar)layout.findViewById(R.id.seekBar1);
		img_temp_sub=(ImageView)layout.findViewById(R.id.img_temp_sub);
		img_temp_add=(ImageView)layout.findViewById(R.id.img_temp_add);		
		// Normal path: the setpoint lies inside the limits, or it is 0 while the limits are
		// ordered.
		if( ( ((sv3[txt_no]>=(svl*2))&&(sv3[txt_no]<=(svh*2)))||((sv3[txt_no]==0)&&(svh>=svl)) ))
		{
			if(sv3[txt_no]!=0)
			{
				// Progress is the offset from the lower limit. With svl 5 and svh 30 the max is
				// 50, and sv3 of 45 gives progress 35.
				seekbar.setMax((svh-svl)*2);	
				seekbar.setProgress(sv3[txt_no]-(svl*2));
				seekbar.setEnabled(true);
			}
			else
			{
				// A zero setpoint starts with the seekbar disabled at 0 while the text shows 0.0;
				// the add button re-enables it.
				seekbar.setMax((svh-svl)*2);	
				seekbar.setProgress(0);
				seekbar.setEnabled(false);
			}
		}
		else
		{ 
			// Out-of-range or inverted limits: the message collects each problem found. The svh
			// and svl fields are then replaced with 99 and 5 for this dialog and later ones until
			// Refresh or a restart reloads them, which gives a max of 188.
			String sv_abort="";
			if((sv3[txt_no]<(svl*2)))
			{
				sv_abort=sv_abort+getString(R.string.remind_sv)+(float)sv3[txt_no]/2+getString(R.string.remind_sv_svlerror)+svl+getString(R.string.remind_sv_degree);
			}
			if((sv3[txt_no]>(svh*2)))
			{
				sv_abort=sv_abort+getString(R.string.remind_sv)+(float)sv3[txt_no]/2+getString(R.string.remind_sv_svherror)+svh+getString(R.string.remind_sv_degree);
			}
			if(svh<svl)
			{
				sv_abort=sv_abort+getString(R.string.remind_svh_error)+svh+getString(R.string.remind_svh_svlerror)+svl+getString(R.string.remind_sv_degree);
			}
			sv_abort=sv_abort+getString(R.string.remind_reset);
			
            android.app.AlertDialog.Builder sv_warn = new android.app.AlertDialog.Builder(mContext).setTitle(getString(R.string.remind_title));
            sv_warn.setMessage(sv_abort);	
            sv_warn.setPositiveButton(getString(R.string.yes),null);//如果点击了确定按钮，那么什么都不做，关闭提示框
            sv_warn.create().show();  
            svh=99;
            svl=5;
			seekbar.setMax((svh-svl)*2);	
			seekbar.setProgress(sv3[txt_no]-(svl*2));
			seekbar.setEnabled(true);	
		}
		img_temp_sub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                
				// Progress plus svl*2 recovers half degrees. Above the lower limit the value steps
				// down by one; at the limit it jumps to 0 and the bar is disabled. For example,
				// svl 5 with progress 0 gives 10, which becomes 0 and shows "0.0".
				float progress = seekbar.getProgress(); 
				set_temp=(int)(progress+svl*2);				
        		if(set_temp>(svl*2))//如果温度大于svl
        		{
        			//温度--
        			set_temp--;
        			seekbar.setProgress((int)progress-1);
        		}
        		else//如果温度小于svl，则直接设置为0.0
        		{
        			set_temp=0;
        			seekbar.setProgress(0);
        			seekbar.setEnabled(false);       
        		} 
        		if(set_temp%2==0)
        		{
        			txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
        		}
        		else
        		{
        			txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
        		}
        		
			}
		});
		img_temp_add.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
               
				// From the disabled state the value starts one below the lower limit with progress
				// -1, so one step lands on svl*2 at progress 0. With svl 5 this goes from 9 to 10
				// and shows "5.0". Steps stop at svh*2.
				float progress=-1;
				set_temp=svl*2-1;
				if(seekbar.isEnabled())
	            {
					progress=seekbar.getProgress();
	            	set_temp=(int) (progress+(svl*2));
	            }
	            else
	            {
	            	seekbar.setEnabled(true);
	            }
				//只有温度低于svh时才自增
                if((set_temp<(svh*2)))
                {
                	//温度++
                	set_temp++;
                	seekbar.setProgress((int)progress+1);
                	 if(set_temp%2==0)
                	 {
                 		 txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
                 	 }
                 	 else
                 	 {
                 		 txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
                 	 }
                }
			}
		});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
	
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			  
				
			}
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {			    
               
                // Android also calls this for programmatic setProgress changes, so set_temp is
                // recomputed from the bar whenever the progress moves.
                float progress = arg1; 
                set_temp=(int)(progress+svl*2);
                
                if(set_temp%2==0)
                {
                	txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
                }
                else
                {
                	txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
                }
			}
		});
		builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String svText;
				
				// Commits set_temp to the slot and to its text; nothing reaches the device until
				// Synchronize.
				if(set_temp%2==0)
				{
					svText=set_temp/2+".0";
				}
				else
				{
					svText=set_temp/2+".5";
				}
				svText=svText+getString(R.string.Centigrade);
				sv3[txt_no]=(byte)set_temp;
				txt_sv3.setText(svText);		     			     
			}
		});		
		builder.create().show();
	}
	private void Refresh()
	{
		// Sends a fixed request. On a valid reply it parses the same offsets as onCreate and
		// replaces any unsent local edits.
		JsonObject json= openSdkPackaging.passThrough(selectDeviceMac,"010300000016c404");	
		int code = json.get("code").getAsInt();
		if(code==0)
		{
			System.out.println("设备查询成功");
			String replyHex = json.get("data").getAsString();	
            // Two hex characters make one byte, so "1a" becomes 26.
            ret =new byte[replyHex.length()/2];
    		for(int i=0;i<replyHex.length()/2;i++)
    		{
    			ret[i]=(byte) Integer.parseInt(replyHex.substring(i*2,i*2+2),16);
    		}
    		// The CRC is computed over all but the last two bytes and compared with those two
    		// bytes read low byte first; a reply ending 0x34, 0x12 must give 0x1234.
    		if(MyApplication.Modbus_CRC16(ret,ret.length-2)==(((ret[ret.length-1]&0x00ff)<<8)|ret[ret.length-2]&0x00ff))
    		{
    			System.out.println("校验正确");
    			loop =(byte) (ret[7]&0x0f);
    			loop_backup =(byte) ((ret[7]>>4)&0x0f);
    			sen =ret[8];
    			svh=ret[11];
    			svl=ret[12];
    			timer_hour= new byte[8];
    			timer_min= new byte[8];
    			sv3= new byte[8];
    			for(int i=0;i<8;i++)
    			{
    				timer_hour[i]=ret[23+i*2];
    				timer_min[i]=ret[24+i*2];
    				sv3[i]=ret[39+i];
                }
    			initView();
    		}
    		else
    		{
    			System.out.println("设备查询失败");  	
    	    	// The same failure dialog is shown for a CRC mismatch here and for a nonzero
    	    	// result code below.
    	    	Builder query_fail = new Builder(mContext).setTitle(R.string.control_device_query_fail);       
    	  	    query_fail.setPositiveButton(getString(R.string.yes),null);//如果点击了确定按钮，那么什么都不做，关闭提示框
    	  	    query_fail.create().show();
    		}	
		}
		else
		{  			
			System.out.println("设备查询失败");  	
	    	Builder query_fail = new Builder(mContext).setTitle(R.string.control_device_query_fail);       
	  	    query_fail.setPositiveButton(getString(R.string.yes),null);//如果点击了确定按钮，那么什么都不做，关闭提示框
	  	  	query_fail.create().show();
		}
	}
	private void Synchronize()
	{
		// A Modbus function 6 frame writing one register at address 2 (bytes 2 and 3), with the
		// value in bytes 4 and 5: the mode byte and sen. The array holds 10 bytes, but only the
		// first 8 are sent.
		byte[] temp = new byte[10];      
		temp[0]=1;
		temp[1]=6;
		temp[2]=0;
		temp[3]=2;
		if(loop!=0)
		{
			// Spinner position 1 gives mode 2: 0x22 when loop is nonzero and 0x20 when it is zero,
			// so a zero low nibble stays zero.
			temp[4]=(byte) (((spinner.getSelectedItemId()+1)<<4)|(spinner.getSelectedItemId()+1));    
		}
		else
		{
			temp[4]=(byte) ((spinner.getSelectedItemId()+1)<<4);    
		}
		temp[5]=sen;    
		// The Modbus CRC goes on the wire low byte first.
		temp[6]=(byte) (MyApplication.Modbus_CRC16(temp,6)&0x00ff);
		temp[7]=(byte) ((MyApplication.Modbus_CRC16(temp,6)>>8)&0x00ff);
		String cmdHex="";
		for(int i=0;i<8;i++)
		{
			// The &0x00ff stops sign extension, so byte -1 becomes "ff". Single-digit values are
			// padded, so 6 becomes "06".
			String byteHex=Integer.toHexString(temp[i]&0x00ff);
            if(byteHex.length()==1)
            { 
            	cmdHex=cmdHex+"0";
            }
            cmdHex=cmdHex+byteHex;
		}	    	   
		JsonObject json= openSdkPackaging.passThrough(selectDeviceMac,cmdHex);	
		int code = json.get("code").getAsInt();
		if(code==0)
		{
			System.out.println("模式切换成功");  			
			String replyHex = json.get("data").getAsString();
			ret =new byte[replyHex.length()/2];
    		for(int i=0;i<replyHex.length()/2;i++)
    		{
    			ret[i]=(byte) Integer.parseInt(replyHex.substring(i*2,i*2+2),16);
    		}
    		if(MyApplication.Modbus_CRC16(ret,ret.length-2)==(((ret[ret.length-1]&0x00ff)<<8)|ret[ret.length-2]&0x00ff))
    		{
    			System.out.println("模式切换,校验正确");
    			// The mode write was accepted, so the cached byte 7 is rebuilt to match the
    			// device.
    			loop_backup =(byte) (spinner.getSelectedItemId()+1);
    			if(loop!=0)
    			{
    				loop=loop_backup;
    			}
    			// temp[7] serves only as scratch here, before temp is replaced by the next frame.
    			temp[7]=(byte) (loop|(loop_backup<<4));
    			MyApplication.ret[7]=temp[7];
    			// A Modbus function 16 frame writing 12 registers from address 10 with 24 data
    			// bytes: eight hour/minute pairs, then eight setpoints. That is 7 header bytes, 24
    			// data bytes and 2 CRC bytes, 33 in total.
    			temp = new byte[33];      
    			temp[0]=1;
    			temp[1]=16;
    			temp[2]=0;
    			temp[3]=10;    			
    			temp[4]=0;    
    			temp[5]=12;    
    			temp[6]=24;
    			temp[7]=timer_hour[0];
    			temp[8]=timer_min[0];
    			temp[9]=timer_hour[1];
    			temp[10]=timer_min[1];
    			temp[11]=timer_hour[2];
    			temp[12]=timer_min[2];
    			temp[13]=timer_hour[3];
    			temp[14]=timer_min[3];
    			temp[15]=timer_hour[4];
    			temp[16]=timer_min[4];
    			temp[17]=timer_hour[5];
    			temp[18]=timer_min[5];
    			temp[19]=timer_hour[6];
    			temp[20]=timer_min[6];
    			temp[21]=timer_hour[7];
    			temp[22]=timer_min[7];
    			temp[23]=sv3[0];
    			temp[24]=sv3[1];
    			temp[25]=sv3[2];
    			temp[26]=sv3[3];
    			temp[27]=sv3[4];
    			temp[28]=sv3[5];
    			temp[29]=sv3[6];
    			temp[30]=sv3[7];    	 
    			temp[31]=(byte) (MyApplication.Modbus_CRC16(temp,31)&0x00ff);
    			temp[32]=(byte) ((MyApplication.Modbus_CRC16(temp,31)>>8)&0x00ff);
    			cmdHex="";
    			for(int i=0;i<33;i++)
    			{
    				String byteHex=Integer.toHexString(temp[i]&0x00ff);
    	            if(byteHex.length()==1)
    	            { 
    	            	cmdHex=cmdHex+"0";
    	            }
    	            cmdHex=cmdHex+byteHex;
    			}
    			System.out.println(cmdHex);
    			json= openSdkPackaging.passThrough(selectDeviceMac,cmdHex);	
    			code = json.get("code").getAsInt();
    			if(code==0)
    			{
    				System.out.println("参数写入成功");  			
    				replyHex = json.get("data").getAsString();
    				ret =new byte[replyHex.length()/2];
    	    		for(int i=0;i<replyHex.length()/2;i++)
    	    		{
    	    			ret[i]=(byte) Integer.parseInt(replyHex.substring(i*2,i*2+2),16);
    	    		}
    	    		if(MyApplication.Modbus_CRC16(ret,ret.length-2)==(((ret[ret.length-1]&0x00ff)<<8)|ret[ret.length-2]&0x00ff))
    	    		{
    	    			System.out.println("校验正确");
    	    			// Register n sits at cache byte 3+2n, so registers 10 to 21 land at bytes
    	    			// 23 to 46. The cache is updated only after the reply CRC passes, and then
    	    			// the screen closes.
    	    			MyApplication.ret[23]=timer_hour[0];
    	    			MyApplication.ret[24]=timer_min[0];
    	    			MyApplication.ret[25]=timer_hour[1];
    	    			MyApplication.ret[26]=timer_min[1];
    	    			MyApplication.ret[27]=timer_hour[2];
    	    			MyApplication.ret[28]=timer_min[2];
    	    			MyApplication.ret[29]=timer_hour[3];
    	    			MyApplication.ret[30]=timer_min[3];
    	    			MyApplication.ret[31]=timer_hour[4];
    	    			MyApplication.ret[32]=timer_min[4];
    	    			MyApplication.ret[33]=timer_hour[5];
    	    			MyApplication.ret[34]=timer_min[5];
    	    			MyApplication.ret[35]=timer_hour[6];
    	    			MyApplication.ret[36]=timer_min[6];
    	    			MyApplication.ret[37]=timer_hour[7];
    	    			MyApplication.ret[38]=timer_min[7];
    	    			MyApplication.ret[39]=sv3[0];
    	    			MyApplication.ret[40]=sv3[1];
    	    			MyApplication.ret[41]=sv3[2];
    	    			MyApplication.ret[42]=sv3[3];
    	    			MyApplication.ret[43]=sv3[4];
    	    			MyApplication.ret[44]=sv3[5];
    	    			MyApplication.ret[45]=sv3[6];
    	    			MyApplication.ret[46]=sv3[7];
    	    			finish();
    	    			return;
    	    		}
    	    		// Both a CRC mismatch and a nonzero code fall through to the write-failure
    	    		// dialog below.
    	    		System.out.println("参数写入失败");
    			}
    			System.out.println("参数写入失败");  		
    	    	Builder write_fail = new Builder(mContext).setTitle(R.string.advance_setting_retry_title);       
    	    	write_fail.setPositiveButton(getString(R.string.advance_setting_retry),new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface arg0, int arg1) {
    					
    				}
    			});
    	    	// Cancel closes the screen; the mode written in the first step stays applied on
    	    	// the device.
    	    	write_fail.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
    	  	 		@Override
    				public void onClick(DialogInterface arg0, int arg1) {
    	  	 			finish();
    	  	 		}
    			});
    	    	write_fail.create().show();
    	    	return;
    		}
    		else
    		{
    			System.out.println("模式切换,校验失败"); 
    		}
		}
		// Reached when the mode write returns a nonzero code or its reply fails the CRC; in that
		// case the schedule block is not sent.
		System.out.println("模式切换失败");  
    	Builder query_fail = new Builder(mContext).setTitle(R.string.advance_setting_retry_title);       
  	    query_fail.setPositiveButton(getString(R.string.advance_setting_retry),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
  	  	query_fail.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
  	 		@Override
			public void onClick(DialogInterface arg0, int arg1) {
  	 			finish();
  	 		}
		});
  	  	query_fail.create().show();
	}
	private void setListener()
	{
		// The finish button and the back key both go through Synchronize.
		mFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Synchronize();
			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Refresh();
			}
		}); 
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){             
		    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		    	LinearLayout word= (LinearLayout)findViewById(R.id.txt_wordend);
		    	String selected =adapterView.getItemAtPosition(position).toString();
		    	// Hides txt_wordend for the "1234567" mode and shows it for the other two.
		    	if(selected.equalsIgnoreCase(loop_mode[2]))
		    	{
		    		word.setVisibility(View.INVISIBLE);
		    	}
		    	else if(selected.equalsIgnoreCase(loop_mode[0]))
		    	{
		    		word.setVisibility(View.VISIBLE);

		    	}		    	
		    	else
		    	{
		    		word.setVisibility(View.VISIBLE);	
		    	}
		    }  
		    public void onNothingSelected(AdapterView<?> arg0) {  
		    	
		    }  
		});  
		txt_timer1.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Each timer view pairs with its slot index. txt_no and txt_timer must both be set
				// before the picker opens, because its callback uses them.
				txt_no=0;
                
                txt_timer =(TextView)findViewById(R.id.txt_timer1);
                setting_timer();
			}
		});	
		txt_timer2.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=1;
                
                txt_timer =(TextView)findViewById(R.id.txt_timer2);
                setting_timer();
			}
		});	
		txt_timer3.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=2;
                 
                txt_timer =(TextView)findViewById(R.id.txt_timer3);
                setting_timer();
			}
		});	
		txt_timer4.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=3;
                
                txt_timer =(TextView)findViewById(R.id.txt_timer4);
                setting_timer();
			}
		});	
		txt_timer5.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=4;
                 
                txt_timer =(TextView)findViewById(R.id.txt_timer5);
                setting_timer();
			}
		});	
		txt_timer6.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=5;
                
                txt_timer =(TextView)findViewById(R.id.txt_timer6);
                setting_timer();
			}
		});	
		txt_timer7.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=6;
                 
                txt_timer =(TextView)findViewById(R.id.txt_timer7);
                setting_timer();
			}
		});	
		txt_timer8.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=7;
                 
                txt_timer =(TextView)findViewById(R.id.txt_timer8);
                setting_timer();
			}
		});	
		txt_sv31.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=0;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv1);
                // The label prefix is chosen per slot; slots 7 and 8 use differently named string
                // resources.
                set_temps = getString(R.string.setting_set_temps1);
                setting_sv3();
			}
		});	
		txt_sv32.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=1;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv2);
                set_temps = getString(R.string.setting_set_temps2);
                setting_sv3();
			}
		});	
		txt_sv33.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=2;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv3);
                set_temps = getString(R.string.setting_set_temps3);
                setting_sv3();
			}
		});	
		txt_sv34.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=3;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv4);
                set_temps = getString(R.string.setting_set_temps4);
                setting_sv3();
			}
		});	
		txt_sv35.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=4;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv5);
                set_temps = getString(R.string.setting_set_temps5);
                setting_sv3();
			}
		});	
		txt_sv36.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=5;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv6);
                set_temps = getString(R.string.setting_set_temps6);
                setting_sv3();
			}
		});	
		txt_sv37.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=6;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv7);
                set_temps = getString(R.string.setting_set_temps_no1);
                setting_sv3();
			}
		});	
		txt_sv38.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no=7;
                txt_sv3 =(TextView)findViewById(R.id.txt_sv8);
                set_temps = getString(R.string.setting_set_temps_no2);
                setting_sv3();
			}
		});	
}
}
