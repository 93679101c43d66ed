/*
 * Shows a splash screen with the app version and a fading logo, then moves on to MainActivity once
 * the saved devices are ready. On Android P or later, if either location permission is missing, a
 * popup asks for it, and init() runs only after the request is granted. Otherwise init() runs at
 * once. It sets up the BroadLink SDK objects, registers every stored device with the SDK wrapper
 * and starts a timer. The timer task polls device states on a background thread and posts to
 * myHandler, which cancels the timer and opens MainActivity on the main thread.
 */
package com.EvtaTix.heat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.DVconstant.DVRequestID;
import com.EvtaTix.heat.agreement.PrivacyPolicy;
import com.EvtaTix.heat.agreement.UserLicenseAgreement;
import com.EvtaTix.heat.data.FileManager;
import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
	private ImageView imageView;
	private View mPopView;
	private PopupWindow mPopupWindow;
	ArrayList<DeviceInfo> deviceArrayList;
	Timer mTimer = null;
	InputCheckTimerTask mTask;
	int state_no;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		mContext = LoadingActivity.this;
		TextView versionName = (TextView) findViewById(R.id.versionNmae);
		// getVersionName returns null on failure, which string concatenation shows as
		// "Version:null".
		versionName.setText("Version:" + this.getVersionName(mContext));
		imageView = (ImageView) findViewById(R.id.imageView1);
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.alpha_anim);
		imageView.startAnimation(animation);
		deviceArrayList = new ArrayList<DeviceInfo>();
		deviceArrayList.clear();
		// Both location permissions must be granted; if either one is missing, the popup is shown
		// instead of calling init().
		int fineLocation = ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION);
		int coarseLocation = ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if(fineLocation!= PackageManager.PERMISSION_GRANTED||coarseLocation!= PackageManager.PERMISSION_GRANTED){
				InitPopWindow(0);
				// The popup is shown one second later, after onCreate has returned, rather than
				// during it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mPopupWindow.showAtLocation(mPopView, Gravity.CENTER,0 ,30);
					}
				},1000);
			}else{
				init();
			}
		} else {
			init();
		}
	}

	private void init() {
		// The BLNetwork instance is handed the app's private files directory path.
		MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(getApplicationContext().getFilesDir().toString(),null);
		openSdkPackaging.NetworkInit(mContext);
		MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(this);
		openSdkPackaging.InitBLSmartHomeAPI();
		try {
			// If the read throws, the empty list built in onCreate is kept; a null result is
			// replaced just below. Either way, later code can call size() without a null check.
			deviceArrayList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
			Log.e("LoadingActivity","deviceArrayList="+(deviceArrayList==null?null:deviceArrayList.size()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (deviceArrayList == null) {
			deviceArrayList = new ArrayList<DeviceInfo>();
		}
		if (deviceArrayList.size() != 0)// 1.设备列表从文件中读取，2.检测列表，如果设备不为空则去添加设备
		{
			if (deviceArrayList.size() > 0) {
				for (int i = 0; i < deviceArrayList.size(); i++) {
					// Each saved device is registered with the SDK so the timer task can ask for
					// its state by MAC.
					openSdkPackaging.addDevice(deviceArrayList.get(i));
				}
			}
		}
		mTask = new InputCheckTimerTask();
		if (mTimer == null)
			mTimer = new Timer();
		state_no = 0;
		// The first check runs 3000 ms after scheduling and then every 1000 ms. state_no is reset
		// so the five-tick limit in the task counts from this schedule.
		mTimer.schedule(mTask, 3000, 1000);
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there even though
	 * sendMessages is called from the Timer thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Only a message carrying DVRequestID.MESSAGE under DVConstants.KEY starts the screen
			// change; cancelling the timer stops further ticks.
			if (msg.getData().getInt(DVConstants.KEY) == DVRequestID.MESSAGE) {
				mTimer.cancel();
				Intent intent = new Intent();
				intent.setClass(mContext, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};
	private void sendMessages() {
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(DVConstants.KEY,DVRequestID.MESSAGE);
		msg.setData(b);
		msg.sendToTarget();
	}
	private class InputCheckTimerTask extends TimerTask {
		@Override
		public void run() {
			// state_no counts ticks: tick n runs at 3000 + (n-1)*1000 ms.
			state_no++;
			boolean notInit;
			Log.e("state_no", "state_no" + state_no);
			if (deviceArrayList.size() > 0)
			{
				int i;
				for (i = 0; i < deviceArrayList.size(); i++) {
					// The loop breaks at the first device still reporting "NOT_INIT", which leaves
					// i below the list size.
					notInit = openSdkPackaging.getDeviceState(deviceArrayList.get(i).getMac()).equals("NOT_INIT");
					if (notInit)// 设备尚未初始化，继续等待
					{
						break;
					}
				}
				// Example: a device stuck at NOT_INIT keeps i short, so the main page opens on
				// tick 6 (state_no 6 > 5), about 8 s after scheduling.
				if (i == deviceArrayList.size() || state_no > 5)// 所有设备都已查询到，或等待超过5次后，进入主页面
				{
					sendMessages();
				}
			} else {
				// With no saved devices there is nothing to wait for, so the main page opens on
				// the first tick, about 3 s in.
				sendMessages();
			}
		}
	}
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// These request codes match the ones passed to requestPermissions in InitPopWindow. Only
		// the first grant result is checked, and on denial the popup stays up after the toast.
		switch (requestCode){
			case 9527:// 读取手机状态权限
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					mPopupWindow.dismiss();
					init();
				} else{
					Toast.makeText(mContext, "User unauthorizes", Toast.LENGTH_SHORT).show();
				}
				break;
			case 9528:// 定位权限
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					mPopupWindow.dismiss();
					init();
				} else{
					Toast.makeText(mContext, "User unauthorizes,Unable to get wifi ssid", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
	public static synchronized String getVersionName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * pos chooses what the agree button requests: 0 asks for both location permissions under code
	 * 9528, 1 asks for phone state under 9527. onCreate passes 0.
	 */
	private void InitPopWindow(final int pos) {
		mPopView = getLayoutInflater().inflate(R.layout.popup_permissions, null);
		mPopupWindow = new PopupWindow(mPopView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Touches outside the popup are passed to it, so it can close without a choice being made.
		mPopupWindow.setOutsideTouchable(true);
		mPopView.findViewById(R.id.agree).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (pos) {
							case 0:
								ActivityCompat.requestPermissions(LoadingActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},9528);
								break;
							case 1:
								ActivityCompat.requestPermissions(LoadingActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE},9527);
								break;
							default:
								break;
						}
					}
				});
		mPopView.findViewById(R.id.no_agree).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining only shows a toast; init() is not called, so the app stays on
						// this screen.
						Toast.makeText(mContext, getString(R.string.user_not_authorized3), Toast.LENGTH_SHORT).show();
					}
				});
		mPopView.findViewById(R.id.agreement).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent();
						intent1.setClass(mContext, UserLicenseAgreement.class);
						startActivity(intent1);
					}
				});
		mPopView.findViewById(R.id.privacy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent();
						intent1.setClass(mContext, PrivacyPolicy.class);
						startActivity(intent1);
					}
				});
	}
}
