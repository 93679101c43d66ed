/*
 * Shows and edits a heater controller's advanced settings, talking Modbus to the device selected
 * in MyApplication. On create it reads cached register bytes from MyApplication.ret into byte
 * fields. It then fills five two-choice spinners and six value labels from those fields and
 * attaches listeners. Each user change runs on a background thread, which builds an 8-byte
 * write-single-register frame (slave 1, function 6) and sends it as hex through
 * openSdkPackaging.passThrough. When the reply's CRC checks out, the thread stores the new value
 * in its field and posts to myHandler, which updates the widget on the main thread; failures post
 * setFail for a toast. A register holds two settings, one per byte, and a frame always resends the
 * other byte from its field, so the fields must keep mirroring the device.
 */
package com.EvtaTix.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.gson.JsonObject;
import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;

public class AdvanceSettingHybrid extends Activity{
	/**
	 * Field initialisers run on the activity instance, so mContext is the activity itself, used
	 * for toasts and the dialog builder.
	 */
	private Context mContext = this;
	private RelativeLayout mfinish;
	private Spinner spinner_fnc,spinner_fnh,spinner_anl,spinner_fre,spinner_poweron;
	private TextView txt_dhp,txt_dif,txt_svh,txt_svl,txt_adj,txt_dly;
	/**
	 * Holds the decoded reply of the most recent write; each write thread replaces it before
	 * checking the CRC.
	 */
	private byte[] ret;
	/**
	 * Bits 0 to 6 of register 0's low byte plus its whole high byte (remote); the three flag
	 * listeners rebuild register 0 from these fields.
	 */
	private byte  remote,power,fnc,fnh,anl,valve,rtd_open,temp_manual;		
	private byte dhp,dif,svh,svl,adj,fre,poweron,dly,others;
	/**
	 * Copied from MyApplication in onCreate; every write thread addresses passThrough to this
	 * device.
	 */
	static String selectDeviceMac;
	/**
	 * Value being edited in the dialog, in the setting's own units: degrees, half-degrees for adj
	 * and dif, seconds for dly.
	 */
	int  set_temp;
	/**
	 * One flag per spinner: the first onItemSelected after the listener is attached comes from
	 * initial layout, not the user, so it is swallowed instead of writing to the device.
	 */
	boolean isInitFre=true;
	boolean isInitPon=true;
	boolean isInitFnc=true;
	boolean isInitFnh=true;
	boolean isInitAnl=true;
	private SeekBar seekbar1;
	private ImageView img_temp_sub,img_temp_add;
	/**
	 * Selects which setting the dialog edits: 2 svh, 3 svl, 4 adj, 5 dhp, 6 dly, 7 dif. It is
	 * shared by setting_temp, the confirm thread and handler case 5.
	 */
	int txt_no;
	String set_temps;
	public static final int setFail = 0;
	TextView txt_set_temp;
	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views. Write threads report only through it.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Sent on any failed write: non-zero code from passThrough or a reply whose CRC does
			// not match.
			case setFail:
				Toast.makeText(mContext, getResources().getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
				break;
			// Cases 2, 3, 6, 7 and 800 each re-select one spinner to the position the device
			// confirmed, carried in the bundle under "position".
			case 2:
				spinner_fre.setSelection(msg.getData().getInt("position"));
				break;
			case 3:
				spinner_poweron.setSelection(msg.getData().getInt("position"));
				break;
			// A confirmed dialog write; txt_no picks which label to redraw from the field the
			// thread has just updated.
			case 5:
				switch (txt_no) {
				case 2:	
					txt_svh.setText(String.valueOf(svh)+" "+getString(R.string.Centigrade));
					break;
				case 3:
					txt_svl.setText(String.valueOf(svl)+" "+getString(R.string.Centigrade));				
					break;
				case 4:
					// adj is stored in half-degree units, so adj = -3 shows as -1.5.
					txt_adj.setText(adj/2f+" "+getString(R.string.Centigrade));
					break;
				case 5:
					
					txt_dhp.setText(String.valueOf(dhp)+" "+getString(R.string.Centigrade));
					break;
				case 6:
					txt_dly.setText(String.valueOf(dly)+" "+getString(R.string.sec));
					break;
				case 7:
					// dif is also half-degrees: dif = 5 shows 2.5.
					txt_dif.setText(dif/2f+" "+getString(R.string.Centigrade));
					break;
				}
				break;
			case 800:
				spinner_anl.setSelection(msg.getData().getInt("position"));
				break;
			case 6:
				spinner_fnc.setSelection(msg.getData().getInt("position"));
				break;
			case 7:
				spinner_fnh.setSelection(msg.getData().getInt("position"));
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three steps must run in this order: views are looked up, filled from the cache, and
		// only then given listeners, so initial selections reach the spinners before any listener
		// exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setting_hybrid);
		selectDeviceMac = MyApplication.selectDeviceMac;
		findViewMethod();
		initUI();
		setListener();
	}
	/**
	 * Binds the widget fields; the dif label lives under the id txt_dif2.
	 */
	private void findViewMethod(){
		mfinish = (RelativeLayout) findViewById(R.id.finish);
		spinner_fnc = (Spinner)findViewById(R.id.spinner_fnc);
		spinner_fnh = (Spinner)findViewById(R.id.spinner_fnh);
		spinner_anl = (Spinner)findViewById(R.id.spinner_anl);
		txt_dhp = (TextView)findViewById(R.id.txt_dhp);
		txt_dif = (TextView)findViewById(R.id.txt_dif2);
		txt_svh = (TextView)findViewById(R.id.txt_svh);
		txt_svl = (TextView)findViewById(R.id.txt_svl);
		txt_adj = (TextView)findViewById(R.id.txt_adj);
		spinner_fre=(Spinner)findViewById(R.id.spinner_fre);
		spinner_poweron=(Spinner)findViewById(R.id.spinner_poweron);
		txt_dly=(TextView)findViewById(R.id.txt_dly);
	
	}
	/**
	 * Loads every field from MyApplication.ret and shows it; nothing is sent to the device here.
	 */
	private void initUI(){
		// register 0 low byte holds the function flags, one bit each
		remote = MyApplication.ret[3];
		// Each flag is one bit: power bit 0, fnc 1, fnh 2, anl 3, valve 4, rtd_open 5, temp_manual
		// 6; bit 7 is not kept.
		power  = (byte) (MyApplication.ret[4] &1);
		fnc = (byte) (MyApplication.ret[4]>>1&1);
		fnh = (byte) (MyApplication.ret[4]>>2&1);
		anl = (byte) (MyApplication.ret[4]>>3&1);
		valve = (byte) (MyApplication.ret[4]>>4&1);
		rtd_open = (byte) (MyApplication.ret[4]>>5&1);
		temp_manual= (byte) (MyApplication.ret[4]>>6&1);
		
		// Register 3: dhp high byte, dif low byte; the dhp and dif dialogs both write register 3
		// and resend the other byte.
		dhp=MyApplication.ret[9];
		dif=MyApplication.ret[10];
		svh=MyApplication.ret[11];
		svl=MyApplication.ret[12];
		// ret[14] is register 5's low byte; ret[13] is not read and the adj write sends 0x00 as
		// the high byte.
		adj=MyApplication.ret[14]; 
		fre=MyApplication.ret[15];
		// Register 6 pairs fre (high) and poweron (low); register 7 pairs dly (high) with others
		// (low), which is kept only to be resent.
		poweron=MyApplication.ret[16];
		dly=MyApplication.ret[17];
		others=MyApplication.ret[18];
	
		String [] freItems = { 
								getString(R.string.advance_setting_fre1),
								getString(R.string.advance_setting_fre2) 
								};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,freItems);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);		//選擇清單的Style
		spinner_fre.setAdapter(adapter);
		// The stored byte is used directly as the spinner index, so it must be 0 or 1 for the two
		// items.
		spinner_fre.setSelection(fre);
//---------------------------------------------------------------------------------------------------------------//			
		String [] poweronItems = { 
				getString(R.string.advance_setting_poweron1),
				getString(R.string.advance_setting_poweron2) 
				};
	
		adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,poweronItems);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);		//選擇清單的Style
		spinner_poweron.setAdapter(adapter);
		spinner_poweron.setSelection(poweron);
//---------------------------------------------------------------------------------------------------------------//			
		String[] flagItems = {
								getString(R.string.advance_setting_fre1),
								getString(R.string.advance_setting_fre2) 
							};
		adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,flagItems);					
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);		//選擇清單的Style
		spinner_fnc.setAdapter(adapter);
		spinner_fnc.setSelection(fnc);		
		adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,flagItems);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);		//選擇清單的Style
		spinner_fnh.setAdapter(adapter);
		spinner_fnh.setSelection(fnh);				
		adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,flagItems);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);		//選擇清單的Style
		spinner_anl.setAdapter(adapter);
		spinner_anl.setSelection(anl);	
		
		txt_svh.setText(String.valueOf(svh)+" "+getString(R.string.Centigrade));
		txt_svl.setText(String.valueOf(svl)+" "+getString(R.string.Centigrade));
		// adj/2f is float division, so odd values keep their half: adj = 7 gives 3.5.
		txt_adj.setText(adj/2f+" "+getString(R.string.Centigrade));
		double difDegrees;
		// Integer division drops the half, so odd values add it back: dif = 5 gives 5/2 = 2, plus
		// 0.5, so 2.5; dif = 4 gives 2.0.
		if(dif%2==0)
			difDegrees = dif/2;
		else
			difDegrees = dif/2+0.5;
		txt_dif.setText(difDegrees+" "+getString(R.string.Centigrade));
		txt_dhp.setText(String.valueOf(dhp)+" "+getString(R.string.Centigrade));
		txt_dly.setText(String.valueOf(dly)+" "+getString(R.string.sec));

	}
	/**
	 * Wires the back button, the five spinners (each an immediate device write) and the six labels
	 * (each opening the edit dialog).
	 */
	private void setListener(){
		mfinish.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}});		
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,final int position, long id) {
					// Swallows the layout-time callback; later selections are user changes.
					if(isInitFre){
						isInitFre=false;
						return;
					}
					// Network work runs off the main thread; the spinner keeps showing the user's
					// choice until the handler confirms or a failure toast appears.
					new Thread(){
						public void run() {
							// One write at a time: a frame resends the other half of its
							// register from the cache, which the write before it updates
							// only when its reply comes back.
							synchronized (AdvanceSettingHybrid.this) {
							// Modbus write single register: slave 1, function 6, register 6
							byte[] message=new byte[10];
							message[0]=0x01;
							message[1]=0x06;
							message[2]=0x00;
							message[3]=0x06;
							// New fre goes in the high byte and the cached poweron in the low
							// byte, so poweron is rewritten unchanged: position 1 with poweron 0
							// gives 01 06 00 06 01 00.
							message[4]=(byte)position;
							message[5]=poweron;
							// CRC covers the first six bytes and is appended low byte first; the
							// array has 10 slots but only the first 8 are sent.
							message[6] = (byte) (MyApplication.Modbus_CRC16(message, 6) & 0xff);
							message[7] = (byte) (MyApplication.Modbus_CRC16(message, 6) >>8& 0xff);
							String strHex = "";
							String tempStr;
							// Each byte becomes two lowercase hex digits, zero-padded: 0x06 gives
							// "06", and masking with 0xff makes a negative byte such as -10 give
							// "f6".
							for (int i = 0; i < 8; i++) {
								tempStr = Integer.toHexString(message[i] & 0xff);
								if (tempStr.length() == 1)
									strHex += "0";
								strHex += tempStr;
							}

							JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, strHex);
							// A "code" of 0 means the pass-through worked and "data" holds the
							// device reply as hex.
							if (result.get("code").getAsInt() == 0) {
								strHex = result.get("data").getAsString();
								ret = new byte[strHex.length() / 2];
								// Rebuilds bytes from each pair of hex digits; parseInt yields 0
								// to 255 and the cast folds values above 127 to negative bytes.
								for (int i = 0; i < strHex.length() / 2; i++) {
									ret[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
								}
								// The reply's last two bytes are its CRC, low byte first, so they
								// are joined as high shl 8 or low before comparing with a CRC over
								// the rest.
								if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8
										| (ret[ret.length - 2] & 0xff))) {
									// The cache is only updated after the device confirms, so
									// later frames that resend this byte carry the confirmed
									// value.
									fre = (byte)position;
									Message msg = new Message();
									msg.what=2;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									msg.setData(bundle);
									myHandler.sendMessage(msg);
									return;
								}
								myHandler.sendEmptyMessage(setFail);
							}
							myHandler.sendEmptyMessage(setFail);
							}
						}
					}.start();									
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Mirror of the fre listener for register 6, with the new value in the low byte and cached
		// fre in the high byte.
		spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,final int position, long id) {
					if(isInitPon){
						isInitPon=false;
						return;
					}
					new Thread(){
						public void run() {
							synchronized (AdvanceSettingHybrid.this) {
							byte[] message=new byte[10];
							message[0]=0x01;
							message[1]=0x06;
							message[2]=0x00;
							message[3]=0x06;
							// Cached fre keeps register 6's high byte unchanged.
							message[4]=fre;
							message[5]=(byte)position;
							message[6] = (byte) (MyApplication.Modbus_CRC16(message, 6) & 0xff);
							message[7] = (byte) (MyApplication.Modbus_CRC16(message, 6) >>8& 0xff);
							String strHex = "";
							String tempStr;
							for (int i = 0; i < 8; i++) {
								tempStr = Integer.toHexString(message[i] & 0xff);
								if (tempStr.length() == 1)
									strHex += "0";
								strHex += tempStr;
							}

							JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, strHex);
							if (result.get("code").getAsInt() == 0) {
								strHex = result.get("data").getAsString();
								ret = new byte[strHex.length() / 2];
								for (int i = 0; i < strHex.length() / 2; i++) {
									ret[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
								}
								if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8
										| (ret[ret.length - 2] & 0xff))) {
									poweron = (byte)position;
									Message msg = new Message();
									msg.what=3;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									msg.setData(bundle);
									myHandler.sendMessage(msg);
									return;
								}
								myHandler.sendEmptyMessage(setFail);
							}
							myHandler.sendEmptyMessage(setFail);
							}
						}
					}.start();										
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Writes register 0 with bit 1 (fnc) set to the new position and every other flag taken
		// from its cached field.
		spinner_fnc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,final int position, long id) {
				if(isInitFnc){
					isInitFnc=false;
					return;
				}
				new Thread(){
					public void run() {
						synchronized (AdvanceSettingHybrid.this) {
						byte[] message = new byte[10];
						message[0] = 0x01;
						message[1] = 0x06;
						message[2] = 0x00;
						message[3] = 0x00;
						// Register 0's high byte is resent as read.
						message[4] = remote;
						// Example: power 1, anl 1, fnh 0, other flags 0 and position 1 give 1 | 2
						// | 8 = 0x0B.
						message[5] = (byte) ((anl << 3) | (valve << 4) | (rtd_open << 5) | (temp_manual << 6)
								| (power | (position << 1 | (fnh << 2))));
						message[6] = (byte) (MyApplication.Modbus_CRC16(message, 6) & 0xff);
						message[7] = (byte) (MyApplication.Modbus_CRC16(message, 6) >> 8 & 0xff);
						String strHex = "";
						String tempStr;
						for (int i = 0; i < 8; i++) {
							tempStr = Integer.toHexString(message[i] & 0xff);
							if (tempStr.length() == 1)
								strHex += "0";
							strHex += tempStr;
						}

						JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, strHex);
						if (result.get("code").getAsInt() == 0) {
							strHex = result.get("data").getAsString();
							ret = new byte[strHex.length() / 2];
							for (int i = 0; i < strHex.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8
									| (ret[ret.length - 2] & 0xff))) {
								// Updating fnc here keeps the fnh and anl writes from undoing this
								// change.
								fnc = (byte)position;
								Message msg = new Message();
								msg.what=6;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								msg.setData(bundle);
								myHandler.sendMessage(msg);
								return;
							}
							myHandler.sendEmptyMessage(setFail);
						}
						myHandler.sendEmptyMessage(setFail);
						}
					}					
				}.start();							
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Same as the fnc write but the new position goes into bit 2 and cached fnc into bit 1.
		spinner_fnh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,final int position, long id) {
				if(isInitFnh){
					isInitFnh=false;
					return;
				}
				new Thread(){
					public void run() {						
						synchronized (AdvanceSettingHybrid.this) {
								byte[] message = new byte[10];
								message[0] = 0x01;
								message[1] = 0x06;
								message[2] = 0x00;
								message[3] = 0x00;
								message[4] = remote;
								message[5] = (byte) ((anl << 3) | (valve << 4) | (rtd_open << 5) | (temp_manual << 6)
										| (power | (fnc << 1 | (position << 2))));
								message[6] = (byte) (MyApplication.Modbus_CRC16(message, 6) & 0xff);
								message[7] = (byte) (MyApplication.Modbus_CRC16(message, 6) >> 8 & 0xff);
								String strHex = "";
								String tempStr;
								for (int i = 0; i < 8; i++) {
									tempStr = Integer.toHexString(message[i] & 0xff);
									if (tempStr.length() == 1)
										strHex += "0";
									strHex += tempStr;
								}

								JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, strHex);
								if (result.get("code").getAsInt() == 0) {
									strHex = result.get("data").getAsString();
									ret = new byte[strHex.length() / 2];
									for (int i = 0; i < strHex.length() / 2; i++) {
										ret[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
									}
									if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8
											| (ret[ret.length - 2] & 0xff))) {
										fnh = (byte)position;
										Message msg = new Message();
										msg.what=7;
										Bundle bundle = new Bundle();
										bundle.putInt("position", position);
										msg.setData(bundle);
										myHandler.sendMessage(msg);
										return;
									}
									myHandler.sendEmptyMessage(setFail);
								}
								myHandler.sendEmptyMessage(setFail);
						}
						}					
				}.start();
							
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Same register 0 write with the new position in bit 3 (anl).
		spinner_anl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,final int position, long id) {
				if(isInitAnl){
					isInitAnl=false;
					return;
				}
				new Thread(){
					public void run() {
						synchronized (AdvanceSettingHybrid.this) {
							byte[] message = new byte[10];
							message[0] = 0x01;
							message[1] = 0x06;
							message[2] = 0x00;
							message[3] = 0x00;
							message[4] = remote;
							message[5] = (byte) ((position << 3) | (valve << 4) | (rtd_open << 5) | (temp_manual << 6)
									| (power | (fnc << 1 | (fnh << 2))));
							message[6] = (byte) (MyApplication.Modbus_CRC16(message, 6) & 0xff);
							message[7] = (byte) (MyApplication.Modbus_CRC16(message, 6) >> 8 & 0xff);
							String strHex = "";
							String tempStr;
							for (int i = 0; i < 8; i++) {
								tempStr = Integer.toHexString(message[i] & 0xff);
								if (tempStr.length() == 1)
									strHex += "0";
								strHex += tempStr;
							}
							
							JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, strHex);
							if (result.get("code").getAsInt() == 0) {
								strHex = result.get("data").getAsString();
								ret = new byte[strHex.length() / 2];
								for (int i = 0; i < strHex.length() / 2; i++) {
									ret[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
								}
								if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8
										| (ret[ret.length - 2] & 0xff))) {
									anl = (byte)position;
									Message msg = new Message();
									msg.what=800;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									msg.setData(bundle);
									myHandler.sendMessage(msg);
									return;
								}
								myHandler.sendEmptyMessage(setFail);
							}
							myHandler.sendEmptyMessage(setFail);
						}
						}					
				}.start();
							
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	
		// Each label sets txt_no, the label view and the prompt text before opening the dialog,
		// because setting_temp and its listeners read all three.
		txt_svh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txt_no=2;
				txt_set_temp = (TextView)findViewById(R.id.txt_svh);
				set_temps = getString(R.string.advance_setting_settemp2);
				setting_temp();
			}
			
		});
		txt_svl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txt_no=3;
				txt_set_temp = (TextView)findViewById(R.id.txt_svl);
				set_temps = getString(R.string.advance_setting_settemp3);
				setting_temp();
			}
			
		});
		txt_adj.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txt_no=4;
				txt_set_temp = (TextView)findViewById(R.id.txt_adj);
				set_temps = getString(R.string.advance_setting_settemp4);
				setting_temp();
			}
			
		});
		txt_dhp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txt_no=5;
				txt_set_temp = (TextView)findViewById(R.id.txt_dhp);
				set_temps = getString(R.string.advance_setting_settemp5);
				setting_temp();
			}
			
		});
		txt_dly.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txt_no=6;
				txt_set_temp = (TextView)findViewById(R.id.txt_dly);
				set_temps = getString(R.string.advance_setting_settemp6);
				setting_temp();
			}
			
		});
		txt_dif.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				txt_no=7;
				txt_set_temp = (TextView)findViewById(R.id.txt_dif2);
				set_temps = getString(R.string.advance_setting_dif_text);
				setting_temp();
			}
			
		});

	}
	/**
	 * Builds a dialog with a seek bar and minus/plus buttons for the setting chosen by txt_no,
	 * then writes the confirmed value. The bar's progress is always the value minus a fixed
	 * offset.
	 */
	private void setting_temp(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext); 
		dialog.setTitle(getString(R.string.advance_setting_title));
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate( R.layout.sv_alertdialog2, null);
		final TextView txt_set_temp2 = (TextView)layout.findViewById(R.id.txt_pv);			
		seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);		
		img_temp_sub = (ImageView)layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView)layout.findViewById(R.id.img_temp_add);
		// Ranges: svh and svl progress 0 to 94 for 5 to 99 degrees; adj 0 to 20 for -10 to 10
		// half-degrees; dhp 0 to 4 for 1 to 5; dly 0 to 99 seconds; dif 0 to 8 for 1 to 9
		// half-degrees.
		switch (txt_no) {
		case 2:		
			set_temp=svh;
			seekbar1.setMax(94);
			seekbar1.setProgress(svh-5);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
			break;
		case 3:
			set_temp=svl;
			seekbar1.setMax(94);
			seekbar1.setProgress(svl-5);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
			break;
		case 4:
			set_temp=adj;
			seekbar1.setMax(20);
			// adj is shifted up by 10 since progress cannot be negative: adj = -4 gives progress
			// 6.
			seekbar1.setProgress(adj+10);
			txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));
			break;
		case 5:
			set_temp=dhp;
			seekbar1.setMax(4);
			seekbar1.setProgress(dhp-1);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
			break;
		case 6:
			set_temp=dly;
			seekbar1.setMax(99);
			seekbar1.setProgress(dly);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.sec));
			break;
		case 7:
			set_temp=dif;
			seekbar1.setMax(8);
			seekbar1.setProgress(dif-1);
			txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));
			break;
	
		}
		
		dialog.setView(layout);	
		img_temp_sub.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Steps the bar down by one; each test below is true exactly when progress is
				// above zero, and at zero the value is pinned to the range minimum.
				int progress = seekbar1.getProgress() ;			
				switch (txt_no) {
				case 2:
					set_temp =svh+progress;
					if(set_temp >svh){
						set_temp--;
						seekbar1.setProgress(progress-1);
					}else
					{
						set_temp =5;
						seekbar1.setProgress(0);
					}
					
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 3:
					set_temp =svl+progress;
					if(set_temp>svl){
						set_temp--;
						seekbar1.setProgress(progress-1);
					}else
					{
						set_temp =5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					
					break;
				case 4:
					// adj*2 + progress exceeds adj*2 only when progress is positive; at zero the
					// minimum -10 half-degrees is used.
					set_temp =(adj*2)+progress;
					if(set_temp>adj*2){
						set_temp--;
						seekbar1.setProgress(progress-1);
					}else
					{
						set_temp =-10;
						seekbar1.setProgress(0);
					}
						
					txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));									
					
					break;
				
				case 5:
					set_temp =dhp+progress;
					if(set_temp >dhp){
						set_temp--;
						seekbar1.setProgress(progress-1);
					}else
					{
						set_temp =1;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				
				case 6:
					set_temp =dly+progress;
					if(set_temp >dly){
						set_temp--;
						seekbar1.setProgress(progress-1);
					}else
					{
						set_temp =0;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.sec));
					break;
				
				case 7:
					// progress + 1 > 1 again means progress above zero; otherwise dif stays at its
					// minimum of 1.
					set_temp =progress+1;
					if(set_temp >1){					
						set_temp--;
						seekbar1.setProgress(progress-1);						
					}else
					{
						set_temp =1;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));									
					break;				
				}	
			}
		});
		// Steps the bar up by one, doing nothing at the top of the range.
		img_temp_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int progress = seekbar1.getProgress() ;
				switch (txt_no) {
				case 2:
					
					// The value is rebuilt from progress: progress 93 gives 98, which is below 99,
					// so it becomes 99 with progress 94; at progress 94 nothing changes.
					set_temp = 5+progress;
					if(set_temp <99){
						set_temp++;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					break;
				case 3:
					
					set_temp = 5+progress;
					if(set_temp <99){
						set_temp++;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					
					break;
				case 4:
					
					// progress - 10 below 10 stops at progress 20, i.e. +10 half-degrees (5.0).
					set_temp = progress-10;
					if(set_temp <10){
						set_temp++;
						seekbar1.setProgress(progress+1);
						
						txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));
					}					
					break;
			
				case 5:
					
					set_temp = progress+1;
					if(set_temp <5){
						set_temp++;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					break;
				
				case 6:
					
					set_temp = progress;
					if(set_temp <99){
						set_temp++;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.sec));
					}
					break;
					
				case 7:
					
					set_temp = progress+1;
					// Upper bound 9 half-degrees (progress 8); here the text is redrawn even when
					// already at the limit.
					if(set_temp <9){
						set_temp++;
						seekbar1.setProgress(progress+1);				
					}		
					txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));
					break;
				}	
			}
		});
		// Attached after the initial setProgress, so it only sees later changes; it maps progress
		// back to set_temp with the same offsets.
		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				switch (txt_no) {
				case 2:
					set_temp =5+progress ;
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = 5+progress;
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));					
					break;
				case 4:
					set_temp = -10+progress ;
					txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));
					break;
			
				case 5:
					set_temp = 1+progress ;
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				
				case 6:
					set_temp = progress ;
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.sec));
					break;
				
				case 7:
					set_temp = 1+progress;
					
					txt_set_temp2.setText(set_temps+set_temp/2f+getString(R.string.Centigrade));
					break;
				}
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}	
		});
		// Confirming sends set_temp to the device off the main thread; cancelling or dismissing
		// sends nothing.
		dialog.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() { 
		    public void  onClick(DialogInterface dialoginterface, int i) {
		 		new Thread(){
		    		public void run() {		    		
						// register address and value layout depend on the edited setting
						byte[] message=new byte[10];
						message[0] = 0x01;
						message[1] = 0x06;
						message[2] = 0x00;
						// Register and byte depend on the setting, and the partner byte of the
						// same register comes from its cached field: svh and svl share register 4,
						// dhp and dif register 3, dly and others register 7, adj is register 5's
						// low byte.
						switch (txt_no) {
						case 2:
							message[3] = 0x04;
							message[4] = (byte) set_temp;
							message[5] = svl;
							break;
						case 3:
							message[3] = 0x04;
							message[4] = svh;
							message[5] = (byte) set_temp;
							break;
						case 4:
							message[3] = 0x05;
							message[4] = 0x00;
							// Negative half-degree values cast to their two's-complement byte: -10
							// is sent as 0xF6 and reads back as -10 from the signed field.
							message[5] = (byte) set_temp;
							break;
						case 5:
							message[3] = 0x03;
							message[4] = (byte) set_temp;
							message[5] = dif;
							break;
						case 6:
							message[3] = 0x07;
							message[4] = (byte) set_temp;
							message[5] = others;
							break;
						case 7:
							message[3] = 0x03;
							message[4] = dhp;
							message[5] = (byte) set_temp;
							break;
						}
						
						message[6] = (byte) (MyApplication.Modbus_CRC16(message, 6) & 0xff);
						message[7] = (byte) (MyApplication.Modbus_CRC16(message, 6) >> 8 & 0xff);
						String strHex = "";
						String tempStr;
						for (int i = 0; i < 8; i++) {
							tempStr = Integer.toHexString(message[i] & 0xff);
							if (tempStr.length() == 1)
								strHex += "0";
							strHex += tempStr;
						}
						JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, strHex);
						if (result.get("code").getAsInt() == 0) {
							strHex = result.get("data").getAsString();
							ret = new byte[strHex.length() / 2];
							for (int i = 0; i < strHex.length() / 2; i++) {
								ret[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
							}
							if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == ((ret[ret.length - 1] & 0xff) << 8
									| (ret[ret.length - 2] & 0xff))) {
									// Only a confirmed write updates the field, so the partner
									// byte resent by the next write to that register is the
									// device's value.
									switch (txt_no) {
									case 2: 
										svh = (byte)set_temp;												
										break;
									case 3:
										svl = (byte)set_temp;											
										break;
									case 4:
										adj = (byte)set_temp;									
										break;
									case 5:
										dhp = (byte)set_temp;									
										break;
									case 6:
										dly = (byte)set_temp;									
										break;
									case 7:
										dif = (byte)set_temp;									
										break;
									}								
									// Redraws the label chosen by txt_no from the field just
									// updated.
									myHandler.sendEmptyMessage(5);
									return;
							}
							myHandler.sendEmptyMessage(setFail);
						}
						myHandler.sendEmptyMessage(setFail);
					}
		 		}.start();
		    }
		});
		dialog.create().show();
	}

}
