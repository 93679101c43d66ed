/*
 * Shows and controls one heating device by sending Modbus RTU frames, as hex text, through
 * openSdkPackaging.passThrough. onResume first draws the screen from the shared register copy
 * MyApplication.ret, then runs Refresh on a worker thread; Refresh queries the device, copies the
 * reply into MyApplication.ret and posts refresh_msg1 so initView decodes and repaints. The power,
 * mode, key-lock, frost, clock and set-temperature controls each build a write frame on a new
 * thread, check the reply's CRC16, update the static fields and MyApplication.ret, and post a
 * message code to myHandler. Query failures go to myHandler2, which can switch the screen into an
 * offline state through isOff and disable().
 */
package com.EvtaTix.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.SeekArc;
import com.EvtaTix.heat.view.SeekArc.OnSeekArcChangeListener;
import com.google.gson.JsonObject;

import java.util.Calendar;

/**
 * Worker threads in this class never change views; they only send frames, update fields and
 * MyApplication.ret, and post message codes, and the handlers apply those codes to the views on
 * the main thread.
 */
public class ControlDeviceGeneral extends Activity {
	/**
	 * Set true for the offline (-3), reset (-7) and timeout (-100) query codes. While it is true,
	 * initView keeps the arc disabled and leaves the status text that disable() wrote. Only a
	 * query that returns code 0 in Refresh clears it.
	 */
	private boolean isOff;
	private TextView txt_set_temp,txt_set_temp0,txt_pv1,txt_mode,txt_time,txt_week;
	private ImageView time_schedule,img_power,img_mode,img_fre,img_lock,img_temp_sub,
	                  img_temp_add,img_valve;
	private RelativeLayout mFinish, mRefresh; 
	private TextView tv_title;
	LinearLayout ll_misc,ll_power,ll_mode,ll_setting,ll_fre,ll_lock,ll_time;
	private SeekArc myArcView;
	private ProgressBar progressbar;
	private Context mContext;
	
	/**
	 * Copied from MyApplication in onCreate; every passThrough call in this class addresses this
	 * device.
	 */
	public static  String selectDeviceMac;
	/**
	 * The fields from here to soft_ver are filled by initView from MyApplication.ret, and the
	 * control threads also change some of them after a confirmed write. They are static, so they
	 * are written on worker threads and read on the main thread.
	 */
	public static  int remote;
	public static  int power;
	public static  int valve;
	public static  int rtd_open;
	/**
	 * pv and sv count half degrees: sv 45 is shown as 22.5 (45/2 = 22, odd, so ".5"), and sv 44 as
	 * 22.0.
	 */
	public static  int pv;
	public static  int sv;
	public static  int loop;
	public static  int loop_backup;
	public static  int temp_manual;
	public static  int sen;
	public static  int osv;
	public static  int dif;
	/**
	 * svh and svl are whole degrees; initView doubles them (svl*2, svh*2) before comparing them
	 * with sv.
	 */
	public static  int svh;
	public static  int svl;
	public static  int sc;
	public static  int fre;
	public static  int poweron;
	public static  int pv2;
	public static  int rtc_hour;
	public static  int rtc_min;
	public static  int rtc_sec;
	public static  int rtc_week;
	/**
	 * Each array has eight entries filled from ret[23..46]; in this class only timer_hour[1] to
	 * timer_hour[4] are read, to colour the schedule bar.
	 */
	public static byte sv3[];//时间程序内容
	public static byte timer_hour[];
	public static byte timer_min[];
	
	//版本
	public static  int hard_ver;
	public static  int soft_ver;
	
	/**
	 * Starts the busy state: spinner shown, refresh button hidden.
	 */
	final int progress_msg=0x1111;
	
	/**
	 * Message codes: the high byte names the command (1 power, 2 mode, 3 set temperature, 4
	 * refresh, 5 key lock, 6 frost, 7 clock). The low byte 1 or 2 gives the success outcome, and 3
	 * means failure.
	 */
	final int power_msg1=0x101;
	final int power_msg2=0x102;
	final int power_msg3=0x103;
	
	final int loop_msg1=0x201;
	final int loop_msg2=0x202;
	final int loop_msg3=0x203;
	
	final int sv_msg1=0x301;
	final int sv_msg2=0x302;
	final int sv_msg3=0x303;
	
	final int refresh_msg1=0x401;
	final int refresh_msg2=0x402;
	final int refresh_msg3=0x403;
	
	final int remote_msg1=0x501;
	final int remote_msg2=0x502;
	final int remote_msg3=0x503;
	
	final int fre_msg1=0x601;
	final int fre_msg2=0x602;
	final int fre_msg3=0x603;
	
	final int time_msg1=0x701;
	final int time_msg2=0x702;
	final int time_msg3=0x703;
	
	boolean IsQuerySuccessed=true;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * Every case except progress_msg ends the busy state by hiding the spinner and showing the
	 * refresh button again.
	 */
	Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// Only the power icon and the valve icon change here. The arc, buttons and text follow
			// when the Refresh started by the power thread posts refresh_msg1.
			case power_msg1://开关机成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_power.setImageResource(R.drawable.power2_off);
				img_valve.setVisibility(View.GONE);
				break;
			case power_msg2://开关机成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_power.setImageResource(R.drawable.btn_power);
				if(valve==0)
					img_valve.setVisibility(View.GONE);
				else
					img_valve.setVisibility(View.VISIBLE);
				break;
			case power_msg3://开关机失败
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_poweron_fail), Toast.LENGTH_SHORT).show();
				break;
			
				
			// Both mode outcomes redraw the schedule bar, because disp_time_schedule paints it
			// grey when loop is 0.
			case loop_msg1://手动成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_mode.setImageResource(R.drawable.btn_hand);
				txt_mode.setText(R.string.control_device_hand);
				disp_time_schedule();
				break;
			case loop_msg2://自动成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_mode.setImageResource(R.drawable.auto3);
				txt_mode.setText(R.string.control_device_auto);
				disp_time_schedule();
				break;
			case loop_msg3://手动模式转换不成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_mode_fail, Toast.LENGTH_SHORT).show();
				break;
				
			case sv_msg1:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
			case sv_msg3://设置温度不成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_sv_fail, Toast.LENGTH_SHORT).show();
				break;
			
				
			// initView reads MyApplication.ret, which Refresh filled just before posting this
			// code.
			case refresh_msg1://刷新成功
				initView();
				progressbar.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
			// Refresh posts this code after a failed query has already posted its own code to
			// myHandler2, so one failed query can show both a dialog and this toast.
			case refresh_msg3:
				progressbar.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_refresh_fail), Toast.LENGTH_SHORT).show();
				break;
				
			case remote_msg1://键盘锁设置成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_lock.setImageResource(R.drawable.off);
				break;
			case remote_msg2://键盘锁设置成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_lock.setImageResource(R.drawable.on);
				break;
			case remote_msg3://键盘锁设置不成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_lock_fail), Toast.LENGTH_SHORT).show();
				break;
			
			case fre_msg1://防冻设置成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_fre.setImageResource(R.drawable.cool_valid);
				break;
			case fre_msg2://防冻设置成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_fre.setImageResource(R.drawable.cool_valid2);
				break;
			case fre_msg3://防冻设置不成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_fre_fail), Toast.LENGTH_SHORT).show();
				break;
			
			// The clock thread has copied the phone's time into the rtc fields before posting
			// this, so the time just sent is shown. Minutes are padded and hours are not: hour 9
			// and minute 5 give "9:05".
			case time_msg1://时钟同步成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				if (rtc_min<10)
					txt_time.setText(rtc_hour+":0"+rtc_min);
				else
					txt_time.setText(rtc_hour+":"+rtc_min);
				// rtc_week runs from 1 (Monday) to 7 (Sunday); any other value leaves the weekday
				// text unchanged.
				switch (rtc_week) {
					case 1:
						txt_week.setText(R.string.week_mon);
						break;
					case 2:
						txt_week.setText(R.string.week_tue);
						break;
					case 3:
						txt_week.setText(R.string.week_wed);
						break;
					case 4:
						txt_week.setText(R.string.week_thu);
						break;
					case 5:
						txt_week.setText(R.string.week_fri);
						break;
					case 6:
						txt_week.setText(R.string.week_sat);
						break;
					case 7:
						txt_week.setText(R.string.week_sun);
						break;
				}
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_time_suc, Toast.LENGTH_SHORT).show();
				
				break;
			case time_msg2:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
			case time_msg3://时钟同步不成功
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_time_fail, Toast.LENGTH_SHORT).show();
				break;
				
				
			case progress_msg:
				progressbar.setVisibility(View.VISIBLE);
				mRefresh.setVisibility(View.GONE);
				break;
			}
		};
	};
	/**
	 * Turns failed queries into user feedback. arg1 carries the code that passThrough returned.
	 */
	Handler myHandler2=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// the code of the request that sent the message
			int errorCode=msg.arg1;
			switch (msg.what) {
			case 0x0101:
				progressbar.setVisibility(View.VISIBLE);
				break;
			case 0x0102://连接成功
				progressbar.setVisibility(View.GONE);
				initView();
				break;
			case 0x0103://连接失败
			{
				progressbar.setVisibility(View.GONE);
				String s = "";
				// Codes -3, -7 and -100 show no dialog. They write the reason into the large
				// temperature text, disable the controls, set isOff so initView keeps them
				// disabled, and return before the dialog is built. All other codes get a
				// one-button dialog.
				if (errorCode==-1) {
					s = getString(R.string.probe_list_code_error_1);
				}else if (errorCode==-2) {
					s = getString(R.string.probe_list_code_error_2);
				}else if (errorCode==-3) {
					disable(R.string.new_off_line);
					isOff=true;
					initView();
					return;
				}else if (errorCode==-4) {
					s = getString(R.string.probe_list_code_error_4);
				}else if (errorCode==-5) {
					s = getString(R.string.probe_list_code_error_5);
				}else if (errorCode==-6) {
					s = getString(R.string.probe_list_code_error_6);
				}else if (errorCode==-7) {
					disable(R.string.reset);
					isOff=true;
					initView();
					return;
				}else if (errorCode==-100) {//time out
					disable(R.string.time_out);
					isOff=true;
					initView();
					return;
				}
				else
					s = getString(R.string.control_device_query_fail);
				// The positive button has a null listener, so pressing it only dismisses the
				// dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.hint)
				.setMessage(s);
				dialog.setPositiveButton(getString(R.string.yes), null);
				dialog.create().show();
			}
				break;
			// Same code-to-text mapping as 0x0103; Refresh sends this code when passThrough itself
			// returned a non-zero code.
			case 0x0104://连接失败
			{
				progressbar.setVisibility(View.GONE);
				String s = "";
				if (errorCode==-1) {
					s = getString(R.string.probe_list_code_error_1);
				}else if (errorCode==-2) {
					s = getString(R.string.probe_list_code_error_2);
				}else if (errorCode==-3) {
					disable(R.string.new_off_line);
					isOff=true;
					initView();
					return;
				}else if (errorCode==-4) {
					s = getString(R.string.probe_list_code_error_4);
				}else if (errorCode==-5) {
					s = getString(R.string.probe_list_code_error_5);
				}else if (errorCode==-6) {
					s = getString(R.string.probe_list_code_error_6);
				}else if (errorCode==-7) {
					disable(R.string.reset);
					isOff=true;
					initView();
					return;
				}else if (errorCode==-100) {//time out
					disable(R.string.time_out);
					isOff=true;
					initView();
					return;
				}else
					s = getString(R.string.control_device_query_fail);
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.hint)
				.setMessage(s);
				dialog.setPositiveButton(getString(R.string.yes), null);
				dialog.create().show();
			}
				break;	
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the system recreates this activity with saved state, the whole process is ended, so
		// the screen never resumes from a saved Bundle.
		if (savedInstanceState != null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
		
		// The title feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.control_device_general);
		mContext=ControlDeviceGeneral.this;
		
		selectDeviceMac=MyApplication.selectDeviceMac;
		
		// findView must run before setListener, which attaches listeners to the views it looks up.
		// initView in onResume also depends on them.
		findView();
		setListener();
	}

	protected void onResume() {
		// Cached values in MyApplication.ret draw the screen at once. Refresh then queries the
		// device on its own thread and posts the outcome through the handlers.
		initView();
		new Thread() {
			public void run() {
				Refresh();
			}
		}.start();
		super.onResume();
	}
	
	/**
	 * Runs on a worker thread. It sends a fixed query frame and, when the code is 0, turns the
	 * reply's hex text into bytes, checks the CRC, copies the register bytes into
	 * MyApplication.ret and posts refresh_msg1. Any failure posts to myHandler2 first and then
	 * refresh_msg3 to myHandler.
	 */
	private void Refresh(){
		myHandler.sendEmptyMessage(progress_msg);
		JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,"01030000001705c4");
	   	
		// errorCode goes to myHandler2 with the message, so a request that finishes later does not
		// change what it shows.
		int errorCode=jsonObject.get("code").getAsInt();
		if(errorCode==0){
			System.out.println("设备查询成功");
			isOff=false;
			String data=jsonObject.get("data").getAsString();
			System.out.println(data);
			// Two hex characters make one byte: the text "0103" becomes {0x01, 0x03}. An odd last
			// character is dropped by the integer division.
			byte[] ret=new byte[data.length()/2];
			for(int i=0;i<data.length()/2;i++){
				ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
			}
			
			// The CRC is computed over all bytes except the last two. It is compared with those
			// two bytes read low byte first, so a tail of 0x12, 0x34 stands for 0x3412.
			if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
				System.out.println("校验正确");
				IsQuerySuccessed=true;
				isOff=false;
				//返回的数据不定，用了异常避免
				try {
					// Bytes 0 to 2 (address, function and byte count of a Modbus read reply) are
					// skipped. Index 48 is the last byte initView reads. If the reply is shorter,
					// the exception ends the copy partway, and the later entries keep their
					// previous values.
					for(int i=3;i<=48;i++){
						MyApplication.ret[i]=ret[i];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				myHandler.sendEmptyMessage(refresh_msg1);
				return;
			}else{
				IsQuerySuccessed=false;
				System.out.println("设备查询失败");
				// On a CRC mismatch, no error code reaches myHandler2 (arg1 is 0), so the user
				// sees the generic query-failure text.
				myHandler2.sendEmptyMessage(0x0103);
			}
			
		}else{
			IsQuerySuccessed=false;
			System.out.println("设备查询失败");
			myHandler2.obtainMessage(0x0104, errorCode, 0).sendToTarget();
		}
		myHandler.sendEmptyMessage(refresh_msg3);
	}

	/**
	 * Looks up every view this class uses and sizes the temperature texts once the arc has been
	 * laid out.
	 */
	private void findView() {
		mFinish = (RelativeLayout) findViewById(R.id.finish);
		mRefresh = (RelativeLayout) findViewById(R.id.refresh);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);
		
		txt_set_temp0=(TextView) findViewById(R.id.txt_set_temp111);
		txt_set_temp=(TextView) findViewById(R.id.txt_set_temp);
		txt_pv1=(TextView) findViewById(R.id.txt_set_temp1);
		
		time_schedule=(ImageView) findViewById(R.id.time_schedule);
		ll_misc=(LinearLayout) findViewById(R.id.ll_misc);
		ll_power=(LinearLayout) findViewById(R.id.ll_power);
		ll_mode=(LinearLayout) findViewById(R.id.ll_mode);
		ll_setting=(LinearLayout) findViewById(R.id.ll_setting);
		ll_fre=(LinearLayout) findViewById(R.id.ll_fre);
		ll_lock=(LinearLayout) findViewById(R.id.ll_lock);
		ll_time=(LinearLayout) findViewById(R.id.ll_time);
		
		img_power=(ImageView) findViewById(R.id.img_power);
		img_mode=(ImageView) findViewById(R.id.img_mode);
		txt_mode=(TextView) findViewById(R.id.txt_mode);
		img_fre=(ImageView) findViewById(R.id.img_fre);
		img_lock=(ImageView) findViewById(R.id.img_lock);
		img_temp_sub=(ImageView) findViewById(R.id.img_temp_sub);
		img_temp_add=(ImageView) findViewById(R.id.img_temp_add);
		txt_time=(TextView) findViewById(R.id.txt_time);
		txt_week=(TextView) findViewById(R.id.txt_week);
		img_valve=(ImageView) findViewById(R.id.img_valve);
		tv_title=(TextView) findViewById(R.id.title);
		
		myArcView = (SeekArc) findViewById(R.id.myArcView); 
		/*获取组件大小*/  
		ViewTreeObserver vto=myArcView.getViewTreeObserver();  
		// The listener removes itself first, so its size code runs only once, after the first
		// layout, when getWidth and getHeight are no longer 0. Below API 16 only the older removal
		// method exists.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {  
		    public void onGlobalLayout() {  
		        if (Build.VERSION.SDK_INT<16) {  
		            myArcView.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
		        }else{  
		            myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(this);  
		        }  
        int width=myArcView.getWidth();
        int height=myArcView.getHeight();
        int side=Math.min(width, height);
        System.out.println("GlobalLayoutListener:"+width);
        System.out.println("GlobalLayoutListener:"+height);
        // Sizes are in pixels from the arc's shorter side. The integer product is divided before
        // the float factor is applied: with side 360, 360*22/200 = 39, times 0.6 gives 23.4 px.
        // The CN branch gives 66*0.8 = 52.8 px, and the other branch gives 360*55/380 = 52, times
        // 0.8 = 41.6 px.
        txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX, side*22/200*0.6f); 
        if(getResources().getConfiguration().locale.getCountry().equals("CN"))
        	txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, side*66/360*0.8f); 
        else
        	txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, side*55/380*0.8f); 
        txt_pv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, side*22/200*0.6f); 
        
		    }  
		});
	}
	
	/**
	 * Decodes MyApplication.ret into the static fields and repaints the whole screen from them. It
	 * needs findView to have run and ret to hold at least 49 bytes. It is called from onResume,
	 * from refresh_msg1 and from the offline branches of myHandler2.
	 */
	private void initView() {
		remote=MyApplication.ret[3];
		// ret[4] is a bit field: 0x31 gives power 1 (bit 0), valve 1 (bit 4), rtd_open 1 (bit 5)
		// and temp_manual 0 (bit 6).
		power=MyApplication.ret[4]&0x01;
		valve=(MyApplication.ret[4]>>4)&0x01;
		rtd_open=(MyApplication.ret[4]>>5)&0x01;
		temp_manual=(MyApplication.ret[4]>>6)&0x01;
		// Only pv and sv are masked to 0..255. The other single-byte fields keep Java's signed
		// byte, so register values above 127 read as negative.
		pv=MyApplication.ret[5]&0xff;
		sv=MyApplication.ret[6]&0xff;
		// The low nibble of ret[7] is the current mode and the high nibble the stored automatic
		// mode: 0x21 gives loop 1 and loop_backup 2. The & 0x0f also removes the sign bits that >>
		// spreads from a negative byte.
		loop=MyApplication.ret[7]&0x0f;
		loop_backup=(MyApplication.ret[7]>>4)&0x0f;
		sen=MyApplication.ret[8];
		osv=MyApplication.ret[9];
		dif=MyApplication.ret[10];
		svh=MyApplication.ret[11];
		svl=MyApplication.ret[12];
		sc=MyApplication.ret[14];
		fre=MyApplication.ret[15];
		poweron=MyApplication.ret[16];
		pv2=MyApplication.ret[18];
		rtc_hour=MyApplication.ret[19];
		rtc_min=MyApplication.ret[20];
		rtc_sec=MyApplication.ret[21];
		rtc_week=MyApplication.ret[22];
		
		// New arrays are made on each call, so a reference taken earlier keeps the old contents.
		sv3=new byte[8];
		timer_hour=new byte[8];
		timer_min=new byte[8];
		timer_hour[0]=MyApplication.ret[23];
		timer_min[0]=MyApplication.ret[24];
		timer_hour[1]=MyApplication.ret[25];
		timer_min[1]=MyApplication.ret[26];
		timer_hour[2]=MyApplication.ret[27];
		timer_min[2]=MyApplication.ret[28];
		timer_hour[3]=MyApplication.ret[29];
		timer_min[3]=MyApplication.ret[30];
		timer_hour[4]=MyApplication.ret[31];
		timer_min[4]=MyApplication.ret[32];
		timer_hour[5]=MyApplication.ret[33];
		timer_min[5]=MyApplication.ret[34];
		timer_hour[6]=MyApplication.ret[35];
		timer_min[6]=MyApplication.ret[36];
		timer_hour[7]=MyApplication.ret[37];
		timer_min[7]=MyApplication.ret[38];
		sv3[0]=MyApplication.ret[39];
		sv3[1]=MyApplication.ret[40];
		sv3[2]=MyApplication.ret[41];
		sv3[3]=MyApplication.ret[42];
		sv3[4]=MyApplication.ret[43];
		sv3[5]=MyApplication.ret[44];
		sv3[6]=MyApplication.ret[45];
		sv3[7]=MyApplication.ret[46];
		
		hard_ver=MyApplication.ret[47];
		soft_ver=MyApplication.ret[48];
		
		myArcView.setArcColor(getResources().getColor(R.color.arc_color));
		myArcView.setBlue(false);
		
		progressbar.setVisibility(View.GONE);
		
		txt_pv1.setVisibility(View.GONE);
		
		// With svl 5 and svh 35, sv is accepted from 10 to 70. The arc then spans (35-5)*2 = 60
		// steps, and sv 45 sits at progress 45-10 = 35. sv 0 is also accepted when svh >= svl, but
		// the arc is left disabled at progress 0.
		if((sv>=svl*2 && sv<=svh*2) || (sv==0&&svh>=svl)){//正常取值范围
			if(sv!=0){
				myArcView.setMax((svh-svl)*2);
				myArcView.setProgress(sv-svl*2);
				myArcView.setEnabled(true);
			}else{
				myArcView.setMax((svh-svl)*2);
				myArcView.setProgress(0);
				myArcView.setEnabled(false);
			}
		}else{
			// The dialog gets one sentence for each range rule that fails. svh and svl are then
			// overwritten with 99 and 5 in the static fields, so the arc, the plus and minus
			// buttons and Set_Temp_Thread use 5 to 99 degrees until the next initView reads the
			// device values again.
			String remind = "";
			if(sv<svl*2){
				remind = remind + getString(R.string.remind_sv)+(float)sv/2+getString(R.string.remind_sv_svlerror)+svl+getString(R.string.remind_sv_degree);
			}
			if(sv>svh*2){
				remind = remind + getString(R.string.remind_sv)+(float)sv/2+getString(R.string.remind_sv_svherror)+svh+getString(R.string.remind_sv_degree);
			}
			if(svh<svl){
				remind = remind + getString(R.string.remind_svh_error)+svh + getString(R.string.remind_svh_svlerror)+svl+getString(R.string.remind_sv_degree);
			}
			
			remind = remind + getString(R.string.remind_reset);
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
			.setTitle(getString(R.string.remind_title));
			dialog.setMessage(remind);
			dialog.setPositiveButton(getString(R.string.yes), null);
			dialog.create().show();
			
			svh = 99;
			svl = 5;
			myArcView.setMax((svh-svl)*2);
			myArcView.setProgress(sv-svl*2);
			myArcView.setEnabled(true);
		}
		
		if(isOff){
			// offline, reset or timed out: the text that disable() put up stays, the arc stays off
			myArcView.setEnabled(false);
		}else if(power==0){
			// Powered off: the temperature text is replaced by the closed status, and disable()
			// turns off every control except the power button and the refresh button.
			disable(R.string.close);
			img_power.setImageResource(R.drawable.power2_off);
		}else{
			enable();
			if(sv%2==0)
				txt_set_temp.setText(sv/2+".0");
			else
				txt_set_temp.setText(sv/2+".5");
			img_power.setImageResource(R.drawable.btn_power);
		}
		if(valve==0)
			img_valve.setVisibility(View.GONE);
		else
			img_valve.setVisibility(View.VISIBLE);
		//显示模式
		if(loop==0){//手动
			// When the device reports automatic mode and temp_manual is 1, the hand icon is shown
			// with the automatic-with-manual-temperature text.
			img_mode.setImageResource(R.drawable.btn_hand);
			txt_mode.setText(R.string.control_device_hand);
		}else{//自动
			//如果有手动控温功能
			if(temp_manual==0){
				img_mode.setImageResource(R.drawable.auto3);
				txt_mode.setText(R.string.control_device_auto);
			}else{
				img_mode.setImageResource(R.drawable.btn_hand);
				txt_mode.setText(R.string.control_device_auto_temp);
			}
		
		}
		if(fre==0)
			img_fre.setImageResource(R.drawable.cool_valid);
		else
			img_fre.setImageResource(R.drawable.cool_valid2);
		if(remote==0)
			img_lock.setImageResource(R.drawable.off);
		else
			img_lock.setImageResource(R.drawable.on);
		
		// Hours are not padded and minutes are: hour 7 and minute 3 give "7:03".
		if (rtc_min<10)
			txt_time.setText(rtc_hour+":0"+rtc_min);
		else
			txt_time.setText(rtc_hour+":"+rtc_min);
		switch (rtc_week) {
			case 1:
				txt_week.setText(R.string.week_mon);
				break;
			case 2:
				txt_week.setText(R.string.week_tue);
				break;
			case 3:
				txt_week.setText(R.string.week_wed);
				break;
			case 4:
				txt_week.setText(R.string.week_thu);
				break;
			case 5:
				txt_week.setText(R.string.week_fri);
				break;
			case 6:
				txt_week.setText(R.string.week_sat);
				break;
			case 7:
				txt_week.setText(R.string.week_sun);
				break;
		}
		disp_time_schedule();
		tv_title.setText(MyApplication.selectDeviceName);
		
		//显示各项
		String spv=pv%2==0?pv/2+".0":pv/2+".5";
		String spv2=pv2%2==0?pv2/2+".0":pv2/2+".5";
		// sen picks what the arc and the extra line show. With 0 the arc shows pv. With 1 the arc
		// shows pv2 when rtd_open is 1, and otherwise the failure text with an arc value of 0.
		// With 2 the arc shows pv and the extra line shows pv2 or the failure text. The extra line
		// stays hidden while power is 0.
		if(sen==0){
			txt_pv1.setVisibility(View.GONE);
			// The arc position is taken relative to svl*2, the same scale as progress: pv 45 with
			// svl 5 is drawn at 35.
			myArcView.setTemp(pv-svl*2, ""+spv);
		}
		if(sen==1){
			if(rtd_open==1){
				txt_pv1.setVisibility(View.GONE);
				myArcView.setTemp(pv2-svl*2, ""+spv2);
			}else{
				if(power==0) txt_pv1.setVisibility(View.GONE);
				else txt_pv1.setVisibility(View.VISIBLE);
				txt_pv1.setText(getString(R.string.control_device_out_fail));
				myArcView.setTemp(0, "0");
			}
		}
		if(sen==2){
			if(rtd_open==1){
				if(power==0) txt_pv1.setVisibility(View.GONE);
				else txt_pv1.setVisibility(View.VISIBLE);
				txt_pv1.setText(getString(R.string.control_device_outtemp)+spv2+getString(R.string.Centigrade));
				myArcView.setTemp(pv-svl*2, ""+spv);
			}else{
				if(power==0) txt_pv1.setVisibility(View.GONE);
				else txt_pv1.setVisibility(View.VISIBLE);
				txt_pv1.setText(getString(R.string.control_device_out_fail));
				myArcView.setTemp(pv-svl*2, ""+spv);
			}
		}
	}
	
	/**
	 * Builds a new transparent bitmap the size of the time_schedule drawable and draws the day on
	 * it. The top half holds one bar per hour, and the bottom half holds labels every three hours
	 * with dots between them. The decoded drawable is used only for its size.
	 */
	private void disp_time_schedule(){
		Bitmap bitmap_original = BitmapFactory.decodeResource(getResources(), R.drawable.time_schedule);
		Bitmap bitmap_modify = Bitmap.createBitmap(bitmap_original.getWidth(), bitmap_original.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(bitmap_modify);  
		canvas.drawColor(Color.TRANSPARENT); 
		
		Paint paint = new Paint();
		// Hardware versions 64 to 127 use blue when the high nibble of pv2 is 2; every other case
		// uses orange.
		if(hard_ver>=64 && hard_ver<=127){//混合机
			if((pv2>>4)==2)
				paint.setColor(getResources().getColor(R.color.color_blue));
			else
				paint.setColor(Color.rgb(255, 142, 0));  
		}else paint.setColor(Color.rgb(255, 142, 0));
		
		float width=bitmap_original.getWidth();//图片宽度
		float height=bitmap_original.getHeight();//图片高度
		
		paint.setStyle(Paint.Style.STROKE);//不填充   
        paint.setStrokeWidth(0);  //线的宽度  
        paint.setStyle(Paint.Style.FILL);//实心  
		float x=width;
		float y=height/2.0f;//未标注区域
		// The width is split into 47 slots and only even slots are drawn, so hour h occupies slot
		// 2h. With a width of 470, hour 5 is the bar from x 100 to 110, from the top down to half
		// the height.
		for(int i=0;i<47;i++){
			//只显示整点
			if(i%2==1)
				continue;
			float xleft=x/47.0f*i;
			float xright=x/47.0f*(i+1);
			// In manual mode every bar is a grey hairline outline (stroke width 0), whatever the
			// timers hold.
			if(loop==0){//灰色
				paint.setColor(Color.rgb(153, 153, 153));
				paint.setStyle(Paint.Style.STROKE);//不填充
			}
			else{
				// An hour is yellow when it lies in [timer_hour[1], timer_hour[2]) or
				// [timer_hour[3], timer_hour[4]): with 6 and 9, hours 6, 7 and 8 are yellow.
				// Otherwise it is orange, or blue on the hybrid case from the top of the method.
				if(i/2>=timer_hour[1] && i/2<timer_hour[2])
					paint.setColor(Color.rgb(255, 245, 25));
				else if(i/2>=timer_hour[3] && i/2<timer_hour[4])
					paint.setColor(Color.rgb(255, 245, 25));
				else if(hard_ver>=64 && hard_ver<=127){//混合机
					if((pv2>>4)==2)
						paint.setColor(getResources().getColor(R.color.color_blue));
					else
						paint.setColor(Color.rgb(255, 142, 0));
				}
				else
					paint.setColor(Color.rgb(255, 142, 0));
			    paint.setStyle(Paint.Style.FILL);//实心
			}
		    canvas.drawRect(xleft, 0, xright, y, paint);
		}
		//绘制文字
		paint.setStyle(Paint.Style.FILL);//实心
		float radius=height/8.0f;//圆点半径
		// The text height is half the bitmap height, the same as the bars.
		paint.setTextSize(y);//字体大小
		for(int i=0;i<47;i++){
			//只显示整点
			if(i%2==1)
				continue;
			// Labels fall on slots 0, 6, ..., 42, which are hours 0, 3, ..., 21. From slot 20 on
			// (first at hour 12), each label is shifted half a slot to the left. The remaining
			// even slots get a dot centred in slot i+0.5, three quarters of the way down.
			if(i%6==0){//text
				if(i<20)
					canvas.drawText(Integer.toString(i/2), x/47.0f*i, height, paint);
				else
					canvas.drawText(Integer.toString(i/2), (float)(x/47.0f*(i-0.5)), height, paint);
			}
			else{//小圆点
				canvas.drawCircle((float)(x/47.0f*(i+0.5)), height/4.0f*3.0f, radius, paint);
			}
		}
		time_schedule.setImageBitmap(bitmap_modify);
	}
	
	/**
	 * Attaches every user action. Device writes run on new threads and report through myHandler.
	 * Long presses open other screens, and onResume refreshes the device when the user comes back.
	 */
	public void setListener() {
		mFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ControlDeviceGeneral.this.finish();
			}
		});

		// The refresh button runs the query off the main thread.
		mRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						Refresh();
					}
				}.start();
			}
		});

		// Lowers the setting by one half-degree step. At the floor svl*2 nothing changes, but the
		// current value is still sent. With svl 5 and progress 35, newSv goes from 45 to 44, the
		// arc moves to 34, and "22.0" is shown.
		img_temp_sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = myArcView.getProgress();
				int newSv = svl*2+progress;
				if (newSv > svl*2) {
					--newSv;
					myArcView.setProgress(--progress);
				}
				if (power == 0) {
					disable(R.string.close);
				} else {
					enable();
	
					if(newSv%2==0)
						txt_set_temp.setText(newSv/2+".0");
					else
						txt_set_temp.setText(newSv/2+".5");
					
				}
				// The thread reads the arc progress when it runs, so it sends whatever position
				// the arc holds at that moment.
				new Set_Temp_Thread().start();
			}
		});

		// Raises the setting by one step up to svh*2. When the arc is disabled, the start is one
		// step below the floor, so the first press lands exactly on svl*2: with svl 5, newSv goes
		// from 9 to 10, the progress becomes 0, and "5.0" is shown.
		img_temp_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress= -1,newSv= svl*2-1;
				if (myArcView.isEnabled()) {
					progress = myArcView.getProgress();
					newSv = svl*2+progress;
				}
				else{
					myArcView.setEnabled(true);
				}
				// Nothing is sent once newSv has reached svh*2.
				if(newSv < svh*2){
					newSv++;
					myArcView.setProgress(++progress);
					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();
		
						if(newSv%2==0)
							txt_set_temp.setText(newSv/2+".0");
						else
							txt_set_temp.setText(newSv/2+".5");
						
					}
					new Set_Temp_Thread().start();
				}
			}
		});
		
		// While the arc is dragged only the text follows the progress. The write to the device is
		// sent once, when the touch is released.
		myArcView.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {
				int progress = myArcView.getProgress();
				int newSv = svl*2+progress;
				if (power == 0) {
					disable(R.string.close);
				} else {
					enable();
	
					if(newSv%2==0)
						txt_set_temp.setText(newSv/2+".0");
					else
						txt_set_temp.setText(newSv/2+".5");
					
				}
				new Set_Temp_Thread().start();
			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {
			}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress,
					boolean fromUser) {
				if (fromUser) {
					int newSv = svl*2+progress;
					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();
		
						if(newSv%2==0)
							txt_set_temp.setText(newSv/2+".0");
						else
							txt_set_temp.setText(newSv/2+".5");
						
					}
				}
			}
		});
		
		//时间程序
		time_schedule.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View arg0) {
				// A long press opens TimeScheduleSettingActivity with no extras.
				Intent intent = new Intent();
				intent.setClass(mContext, TimeScheduleSettingActivity.class);
                mContext.startActivity(intent);
				return true;
			}
			
		});
		//开关机
		ll_power.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				System.out.println("电源按下");
				new Thread(){
					public void run() {
						// Frame 01 06 00 00 hi lo: write one register, address 0, high byte =
						// current key-lock value, low byte = the opposite power state. The
						// key-lock byte is resent unchanged because both values share this
						// register.
						myHandler.sendEmptyMessage(progress_msg);
						//01 06 0000 %xx %xx CRC
						byte[] Modbus_s1=new byte[10];//定义发送到目标主机的数据[]
						Modbus_s1[0]=0x01;
						Modbus_s1[1]=0x06;
						Modbus_s1[2]=0x00;
					    Modbus_s1[3]=0x00;
					    Modbus_s1[4]=(byte) remote;//键盘锁
					    if(power == 0)
						    Modbus_s1[5]=0x01;//运行
						else
							Modbus_s1[5]=0x00;//关机
					    // The CRC covers the first six bytes and is stored low byte first. The
					    // array has ten bytes, but only the first eight are encoded.
					    Modbus_s1[6]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)&0xff);
					    Modbus_s1[7]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)>>8&0xff);
					    
					    String Modbus_s2="";
					    // Each byte becomes two lowercase hex characters, so 0x06 becomes "06" and
					    // not "6". Eight bytes give 16 characters.
					    for(int i=0;i<8;i++){
						 String hex= Integer.toHexString(Modbus_s1[i]&0xFF);
						 if (hex.length() == 1) {     
				         hex = '0' + hex;     
				         }
						 Modbus_s2=Modbus_s2+hex;
					    }
					   
					    JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,Modbus_s2);
				    	int errorCode=jsonObject.get("code").getAsInt();
						if(errorCode==0){
							String data=jsonObject.get("data").getAsString();
							byte[] ret=new byte[data.length()/2];
							for(int i=0;i<data.length()/2;i++){
								ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
							}
							if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
								System.out.println("开关机,校验正确");
								// After a confirmed write, ret[4] is set to the whole byte 1 or 0,
								// which also zeroes its valve and sensor bits. The Refresh started
								// just after this replaces them with the device's values.
								if(power == 0){//0-1
									power=1;
									MyApplication.ret[4]=1;
									myHandler.sendEmptyMessage(power_msg2);//开关机成功
								}else{
									power=0;
									MyApplication.ret[4]=0;
									myHandler.sendEmptyMessage(power_msg1);//开关机成功
								}
								//刷新
								new Thread(){
									public void run() {
										Refresh();
									}
								}.start();
							
								return;
							}
							else{
								System.out.println("开关机,校验失败");
							}
						}
							// Reached on a non-zero code and on a CRC mismatch alike; both post
							// the same failure code.
							System.out.println("开关机失败");
						myHandler.sendEmptyMessage(power_msg3);
					
					}
				}.start();
			}
			
		});
		//模式
				ll_mode.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						System.out.println("模式按下");
						new Thread(){
							public void run() {
								myHandler.sendEmptyMessage(progress_msg);
								//01 06 0002 %xx %xx CRC
								byte[] Modbus_s1=new byte[10];//定义发送到目标主机的数据[]
								// Frame 01 06 00 02 hi lo: write register 2. The low nibble of the
								// high byte is the target mode, its high nibble keeps loop_backup,
								// and the low byte resends sen.
								Modbus_s1[0]=0x01;
								Modbus_s1[1]=0x06;
								Modbus_s1[2]=0x00;
							    Modbus_s1[3]=0x02;
							    // From manual, the device is switched to loop_backup. From
							    // automatic, it goes to manual (0) when temp_manual is 0, and
							    // otherwise it is set to loop_backup again. With loop_backup 2 and
							    // loop 0, the high byte is 0x22.
							    if(loop==0){
									Modbus_s1[4]=(byte) loop_backup;
								}else{
								  //如果有手动控温功能
								  if(temp_manual==0)   
									Modbus_s1[4]=0x00;
								  else
									Modbus_s1[4]=(byte) loop_backup;
								}
							    Modbus_s1[4]=(byte) (Modbus_s1[4]|(loop_backup<<4));
							    
							      
							    Modbus_s1[5]=(byte) sen;
							    Modbus_s1[6]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)&0xff);
							    Modbus_s1[7]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)>>8&0xff);
							    
							    String Modbus_s2="";
							    for(int i=0;i<8;i++){
								 String hex= Integer.toHexString(Modbus_s1[i]&0xFF);
								 if (hex.length() == 1) {     
						         hex = '0' + hex;     
						         }
								 Modbus_s2=Modbus_s2+hex;
							    }
							   
							    JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,Modbus_s2);
						    	int errorCode=jsonObject.get("code").getAsInt();
								if(errorCode==0){
									System.out.println("模式切换成功");
									String data=jsonObject.get("data").getAsString();
									byte[] ret=new byte[data.length()/2];
									for(int i=0;i<data.length()/2;i++){
										ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
									}
									if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
										System.out.println("模式切换,校验正确");
										// The same choice is mirrored into loop and ret[7] once
										// the device confirms, and a Refresh is then started.
										if(loop == 0){
											loop=loop_backup;
											MyApplication.ret[7]=(byte) (loop|(loop_backup<<4));
											myHandler.sendEmptyMessage(loop_msg2);//自动成功
										}else{
											//如果有手动控温功能
										    if(temp_manual==0){
										    	loop=0;//手动
												MyApplication.ret[7]=0;
												MyApplication.ret[7]=(byte) (loop|(loop_backup<<4));
												myHandler.sendEmptyMessage(loop_msg1);//手动成功
										    }else{
										    	loop=loop_backup;
												MyApplication.ret[7]=(byte) (loop|(loop_backup<<4));
									    		myHandler.sendEmptyMessage(loop_msg2);//自动成功
										    }
										}
										//刷新
										new Thread(){
											public void run() {
												Refresh();
											}
										}.start();
										
										return;
									}
									else{
										System.out.println("模式切换,校验失败");
									}
								}
									System.out.println("模式切换失败");
								myHandler.sendEmptyMessage(loop_msg3);//手动自动不成功
							
							}
						}.start();
					}
					
				});
				//系统设置
				ll_setting.setOnLongClickListener(new OnLongClickListener(){

					@Override
					public boolean onLongClick(View arg0) {
						Intent intent = new Intent();
						// hard_ver is masked to 0..255 before it is compared: 0 to 15 opens
						// AdvanceSettingGeneral, 64 to 79 AdvanceSettingHybrid, 128 to 143
						// AdvanceSettingRF, and any other value shows a toast.
						if(((hard_ver&0xff)>=0)&&((hard_ver&0xff)<=15)){//普通机
							intent.setClass(ControlDeviceGeneral.this, AdvanceSettingGeneral.class);
							ControlDeviceGeneral.this.startActivity(intent);
						}else if(((hard_ver&0xff)>=64)&&((hard_ver&0xff)<=79)){//混合机
							intent.setClass(ControlDeviceGeneral.this, AdvanceSettingHybrid.class);
							ControlDeviceGeneral.this.startActivity(intent);
						}else if(((hard_ver&0xff)>=128)&&((hard_ver&0xff)<=143)){
							intent.setClass(ControlDeviceGeneral.this, AdvanceSettingRF.class);
							ControlDeviceGeneral.this.startActivity(intent);
						}else{
							Toast.makeText(ControlDeviceGeneral.this,"unknown error", Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					
				});
				//键盘锁
				ll_lock.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						System.out.println("键锁按下");
						new Thread(){
							public void run() {
								myHandler.sendEmptyMessage(progress_msg);
								//01 06 0000 %xx %xx CRC
								byte[] Modbus_s1=new byte[10];//定义发送到目标主机的数据[]
								// Same register 0 as the power button, but here the high byte is
								// the opposite key-lock value and the low byte resends the current
								// power. On success only the fields and the icon change; no
								// Refresh is started.
								Modbus_s1[0]=0x01;
								Modbus_s1[1]=0x06;
								Modbus_s1[2]=0x00;
							    Modbus_s1[3]=0x00;
							    
							    if(remote==0)
							    	Modbus_s1[4]=0x01;
							    else
							    	Modbus_s1[4]=0x00;
							    Modbus_s1[5]=(byte) power;
							    
							    Modbus_s1[6]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)&0xff);
							    Modbus_s1[7]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)>>8&0xff);

							    String Modbus_s2="";
							    for(int i=0;i<8;i++){
								 String hex= Integer.toHexString(Modbus_s1[i]&0xFF);
								 if (hex.length() == 1) {     
						         hex = '0' + hex;     
						         }
								 Modbus_s2=Modbus_s2+hex;
							    }
							   
							    JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,Modbus_s2);
						    	int errorCode=jsonObject.get("code").getAsInt();
								if(errorCode==0){
									System.out.println("键盘锁设置成功");
									String data=jsonObject.get("data").getAsString();
									byte[] ret=new byte[data.length()/2];
									for(int i=0;i<data.length()/2;i++){
										ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
									}
									if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
										System.out.println("键盘锁设置,校验正确");
										if(remote == 0){
											remote = 1;
											MyApplication.ret[3]=1;
									    	myHandler.sendEmptyMessage(remote_msg2);//键盘锁设置成功
										}else{
											remote = 0;
											MyApplication.ret[3]=0;
											myHandler.sendEmptyMessage(remote_msg1);//键盘锁设置成功
										}
										
										return;
									}
									else{
										System.out.println("键盘锁设置,校验失败");
									}
								}
									System.out.println("键盘锁设置失败");
								myHandler.sendEmptyMessage(remote_msg3);//键盘锁设置不成功
							
							}
						}.start();
					}
					
				});
				//防冻
				ll_fre.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						System.out.println("键锁按下");
						new Thread(){
							public void run() {
								myHandler.sendEmptyMessage(progress_msg);
								//01 06 0006 %xx %xx CRC
								byte[] Modbus_s1=new byte[10];//定义发送到目标主机的数据[]
								// Frame 01 06 00 06 hi lo: the high byte of register 6 is the
								// opposite frost setting, and the low byte resends poweron. On
								// success only fre, ret[15] and the icon change.
								Modbus_s1[0]=0x01;
								Modbus_s1[1]=0x06;
								Modbus_s1[2]=0x00;
							    Modbus_s1[3]=0x06;
							    
							    if(fre==0)
							    	Modbus_s1[4]=0x01;
							    else
							    	Modbus_s1[4]=0x00;
							    Modbus_s1[5]=(byte) poweron;
							    
							    Modbus_s1[6]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)&0xff);
							    Modbus_s1[7]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)>>8&0xff);

							    String Modbus_s2="";
							    for(int i=0;i<8;i++){
								 String hex= Integer.toHexString(Modbus_s1[i]&0xFF);
								 if (hex.length() == 1) {     
						         hex = '0' + hex;     
						         }
								 Modbus_s2=Modbus_s2+hex;
							    }
							   
							    JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,Modbus_s2);
						    	int errorCode=jsonObject.get("code").getAsInt();
								if(errorCode==0){
									System.out.println("防冻设置成功");
									String data=jsonObject.get("data").getAsString();
									byte[] ret=new byte[data.length()/2];
									for(int i=0;i<data.length()/2;i++){
										ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
									}
									if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
										System.out.println("防冻设置,校验正确");
										if(fre == 0){
											fre = 1;
											MyApplication.ret[15]=1;
									    	myHandler.sendEmptyMessage(fre_msg2);//防冻设置成功
										}else{
											fre = 0;
											MyApplication.ret[15]=0;
											myHandler.sendEmptyMessage(fre_msg1);//防冻设置成功
										}
										
										return;
									}
									else{
										System.out.println("防冻设置,校验失败");
									}
								}
									System.out.println("防冻设置失败");
								myHandler.sendEmptyMessage(fre_msg3);//防冻设置不成功
							
							}
						}.start();
					}
					
				});
				//时钟按下
				ll_time.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						System.out.println("时钟同步按下");
						new Thread(){
							public void run() {
								myHandler.sendEmptyMessage(progress_msg);
								//01 10 0008 0002 04 时 分 秒 星期 CRC
								byte[] Modbus_s1=new byte[13];//定义发送到目标主机的数据[]
								// Frame 01 10 00 08 00 02 04 h m s w: write two registers starting
								// at address 8, four data bytes (hour, minute, second, weekday),
								// then a CRC over the first eleven bytes.
								Modbus_s1[0]=0x01;
								Modbus_s1[1]=0x10;
								Modbus_s1[2]=0x00;
							    Modbus_s1[3]=0x08;
							    Modbus_s1[4]=0x00;
							    Modbus_s1[5]=0x02;
							    Modbus_s1[6]=0x04;
							    // These locals hide the static rtc fields until the reply's CRC
							    // checks out.
							    int rtc_hour,rtc_min,rtc_sec,rtc_week;
							    Time t = new Time();
							    t.setToNow();
							    String msg="";
							    msg=msg+t.year+"年 ";
							    msg=msg+(t.month+1)+"月 ";
							    msg=msg+t.monthDay+"日 ";
							    msg=msg+t.hour+"h ";
							    msg=msg+t.minute+"m ";
							    msg=msg+t.second;
							    System.out.println("msg:"+msg);
							    Calendar calendar = Calendar.getInstance();
							    // Calendar numbers Sunday 1 to Saturday 7; this maps Monday to 1
							    // through Saturday to 6, and Sunday to 7, the numbering initView's
							    // weekday switch expects.
							    int dayofweek=calendar.get(Calendar.DAY_OF_WEEK);
							    if(dayofweek>=2)dayofweek=dayofweek-1;
							    else dayofweek=7;
							    rtc_hour=t.hour;
							    rtc_min=t.minute;
							    rtc_sec=t.second;
							    rtc_week=dayofweek;
							    Modbus_s1[7]=(byte) rtc_hour;//时
							    Modbus_s1[8]=(byte) rtc_min;//分
							    Modbus_s1[9]=(byte) rtc_sec;//秒
							    Modbus_s1[10]=(byte) rtc_week;//星期几
							    
							    Modbus_s1[11]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 11)&0xff);
							    Modbus_s1[12]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 11)>>8&0xff);
			    

							    String Modbus_s2="";
							    for(int i=0;i<13;i++){
								 String hex= Integer.toHexString(Modbus_s1[i]&0xFF);
								 if (hex.length() == 1) {     
						         hex = '0' + hex;     
						         }
								 Modbus_s2=Modbus_s2+hex;
							    }
							   
							    JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,Modbus_s2);
								int errorCode=jsonObject.get("code").getAsInt();
								if(errorCode==0){
									System.out.println("时钟同步成功");
									String data=jsonObject.get("data").getAsString();
									byte[] ret=new byte[data.length()/2];
									for(int i=0;i<data.length()/2;i++){
										ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
									}
									if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
										System.out.println("时钟同步,校验正确");
										    // Writes the sent time into the static fields, which
										    // time_msg1 then displays.
										    ControlDeviceGeneral.this.rtc_hour=rtc_hour;
										    ControlDeviceGeneral.this.rtc_min=rtc_min;
										    ControlDeviceGeneral.this.rtc_sec=rtc_sec;
										    ControlDeviceGeneral.this.rtc_week=rtc_week;
									    	myHandler.sendEmptyMessage(time_msg1);//时钟同步成功
									    	//刷新
											new Thread(){
												public void run() {
													Refresh();
												}
											}.start();
										
											return;
									}
									else{
										System.out.println("时钟同步,校验失败");
									}
								}
									System.out.println("时钟同步失败");
								myHandler.sendEmptyMessage(time_msg3);//时钟同步不成功
							
							}
						}.start();
					}
					
				});
	}
	
	/**
	 * Writes the set temperature: frame 01 06 00 01 00 v sets register 1 to v half-degrees, so
	 * 22.5 degrees is sent as 45 (0x2D). When the arc is disabled, v is 0. A confirmed write
	 * updates ret[6] and sv, then starts a Refresh.
	 */
	private class Set_Temp_Thread extends Thread{

		@Override
		public void run() {
			myHandler.sendEmptyMessage(progress_msg);
			//01 06 0001 00 %xx CRC
			boolean isEnabled = myArcView.isEnabled();
			int newSv=0;
			if(isEnabled)
				newSv=(myArcView.getProgress()+svl*2);
			
			byte[] Modbus_s1=new byte[10];//定义发送到目标主机的数据[]
			Modbus_s1[0]=0x01;
			Modbus_s1[1]=0x06;
			Modbus_s1[2]=0x00;

		    Modbus_s1[3]=0x01;
		    Modbus_s1[4]=0x00;
		    Modbus_s1[5]=(byte) newSv;
		    Modbus_s1[6]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)&0xff);
		    Modbus_s1[7]=(byte) (MyApplication.Modbus_CRC16(Modbus_s1, 6)>>8&0xff);
		    

		    String Modbus_s2="";
		    for(int i=0;i<8;i++){
			 String hex= Integer.toHexString(Modbus_s1[i]&0xFF);
			 if (hex.length() == 1) {     
	         hex = '0' + hex;     
	         }
			 Modbus_s2=Modbus_s2+hex;
		    }
		   
		    JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac,Modbus_s2);
			int errorCode=jsonObject.get("code").getAsInt();
			if(errorCode==0){
				System.out.println("设置温度成功");
				String data=jsonObject.get("data").getAsString();
				byte[] ret=new byte[data.length()/2];
				for(int i=0;i<data.length()/2;i++){
					ret[i]=(byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);
				}
				if((MyApplication.Modbus_CRC16(ret, ret.length-2))==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff)){
					System.out.println("设置温度响应,校验正确");
					MyApplication.ret[6]=(byte) newSv;
					sv = newSv;
					myHandler.sendEmptyMessage(sv_msg1);//设置温度成功
					//刷新
					new Thread(){
						public void run() {
							Refresh();
						}
					}.start();
					return;
				}
				else{
					System.out.println("设置温度响应,校验失败");
				}
			}
				System.out.println("设置温度失败");
			myHandler.sendEmptyMessage(sv_msg3);//设置温度失败
			
		}
	
	}
	/**
	 * Replaces the large temperature text with the given status string and disables every control
	 * except power and refresh. The arc is disabled too, so Set_Temp_Thread would send 0 until
	 * enable() runs.
	 */
	private void disable(int resId){
		txt_set_temp.setText(resId);
		txt_set_temp0.setVisibility(View.GONE);
		
		ll_misc.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_fre.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
				
		img_temp_add.setEnabled(false);
		
		myArcView.setEnabled(false);

		img_valve.setVisibility(View.GONE);
		
		time_schedule.setEnabled(false);
		
	}

	/**
	 * Reverses disable() and shows the valve icon again only when valve is set. The temperature
	 * text itself is written by the callers.
	 */
	private void enable() {
		
		ll_misc.setEnabled(true);
		txt_set_temp0.setVisibility(View.VISIBLE);
		ll_mode.setEnabled(true);
		ll_setting.setEnabled(true);
		ll_fre.setEnabled(true);
		ll_lock.setEnabled(true);
		ll_time.setEnabled(true);
		img_temp_sub.setEnabled(true);
				
		img_temp_add.setEnabled(true);
		
		myArcView.setEnabled(true);
		time_schedule.setEnabled(true);
		
		if(valve==0)
			img_valve.setVisibility(View.GONE);
		else
			img_valve.setVisibility(View.VISIBLE);

	}
}
