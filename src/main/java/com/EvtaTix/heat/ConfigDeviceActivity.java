/*
 * Collects a network name and password and sends them as one easy_config JSON command through
 * MyApplication.ConfigNetwork on a worker thread, then shows the reply's code in a toast. onCreate
 * fills the name field from getWifiSsid and builds the loading dialog once. The start button shows
 * that dialog and starts the thread, which posts message 0x0101 with the code in arg1. myHandler
 * then dismisses the same dialog on the main thread and picks the success or failure text, so the
 * dialog must exist before the first tap.
 */
package com.EvtaTix.heat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.view.DialogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Wi-Fi set-up of a new thermostat: sends the router's SSID and password with the SDK's
 * easy_config command. A thermostat that joins the network then shows on the probe screen.
 */
public class ConfigDeviceActivity extends Activity {
	private Context mContext = this;
	private RelativeLayout mFinish;
	private EditText edt_ssid;
	private EditText edt_password;
	private Button btn_start;
	private Dialog progressbarDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config_device);
		mFinish = (RelativeLayout) findViewById(R.id.finish);
		edt_ssid = (EditText) findViewById(R.id.edt_ssid);
		edt_password = (EditText) findViewById(R.id.edt_password);
		btn_start = (Button) findViewById(R.id.btn_start);
		edt_ssid.setText(getWifiSsid());
		progressbarDialog = DialogUtil.createLoadingDialog(mContext, getString(R.string.config_loading));
		mFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String ssid = edt_ssid.getText().toString();
				final String password = edt_password.getText().toString();
				// Only an empty name is refused; an empty password is sent unchanged.
				if (ssid.length() == 0) {
					Toast.makeText(mContext, getString(R.string.config_ssid_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				progressbarDialog.show();
				new Thread() {
					@Override
					public void run() {
						// The SDK call waits for the thermostat, so it runs here and reports
						// back only through myHandler.
						JsonObject in = new JsonObject();
						in.addProperty("command", "easy_config");
						in.addProperty("ssid", ssid);
						in.addProperty("password", password);
						String out = MyApplication.ConfigNetwork.requestDispatch(in.toString());
						// The reply must be a JSON object with an integer code: 0 counts as
						// success, and any other value is put into the failure text.
						int code = JsonParser.parseString(out).getAsJsonObject().get("code").getAsInt();
						// arg1 carries the code from the worker thread to the handler; arg2 is not
						// used.
						myHandler.obtainMessage(0x0101, code, 0).sendToTarget();
					}
				}.start();
			}
		});
	}

	/**
	 * Built with the no-argument constructor while the activity is created, so it is bound to the
	 * main thread's looper and handleMessage may touch the dialog and toasts.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0x0101) {
				progressbarDialog.dismiss();
				if (msg.arg1 == 0)
					Toast.makeText(mContext, getString(R.string.config_success), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(mContext, getString(R.string.config_fail, msg.arg1), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The phone's current Wi-Fi name without its quotes; empty when there is none or it is hidden
	 * ("<unknown ssid>" without the location permission).
	 */
	private String getWifiSsid() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if (ssid == null || ssid.equals("<unknown ssid>"))
			return "";
		// Android reports a named network wrapped in double quotes, and those are stripped: "Home"
		// becomes Home. The length check matters because a lone quote both starts and ends with a
		// quote, and substring(1, 0) would throw.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}
}
