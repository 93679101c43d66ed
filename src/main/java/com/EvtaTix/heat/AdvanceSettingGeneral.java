/*
 * Shows and edits a heating device's advanced parameters: three choice lists and five numeric
 * values, first loaded from the cached MyApplication.ret reply. Each change is sent on a worker
 * thread as an 8-byte Modbus write-single-register frame. The frame is hex-encoded and passed
 * through openSdkPackaging.passThrough to the device picked by MAC. A reply with a matching CRC
 * updates the cached byte fields, and myHandler then refreshes the view on the main thread; any
 * other outcome posts setFail, which shows a toast. Several registers carry two settings, so a
 * write re-sends the partner value from those fields, and txt_no ties a tapped row to its dialog,
 * frame and refresh.
 */
package com.EvtaTix.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.google.gson.JsonObject;

// 高级设置页面
public class AdvanceSettingGeneral extends Activity {

	private Context mContext = this;
	/**
	 * Last reply decoded from hex; each worker thread replaces it before checking its CRC.
	 */
	private byte[] ret;
	private Spinner spinner_sen;
	private Spinner spinner_fre;
	private Spinner spinner_poweron;
	private TextView txt_osv;
	private TextView txt_dif;
	private TextView txt_svh;
	private TextView txt_svl;
	private TextView txt_adj;
	private RelativeLayout mfinish;

	private ImageView img_temp_sub;
	private ImageView img_temp_add;
	/**
	 * Set by the row click listeners; setting_temp's dialog writes to its own local label of the
	 * same name instead.
	 */
	TextView txt_set_temp;
	private SeekBar seekbar1;// 进度条
	/**
	 * Which numeric row is being edited: 0 osv, 1 dif, 2 svh, 3 svl, 4 adj. The dialog, the write
	 * thread and handler case 5 all read it.
	 */
	int txt_no;
	/**
	 * Value chosen in the dialog, in degrees except for adj, which is in half degrees.
	 */
	int set_temp;
	String set_temps;
	private BLNetwork mBlNetwork;
	static String selectDeviceMac;

	/**
	 * Cached register bytes. A write sends both bytes of a register, so the half not being changed
	 * comes from here, and a field changes only after a reply with a valid CRC.
	 */
	private byte loop_misc;
	private byte sen;
	private byte osv;
	private byte dif;
	private byte svh;
	private byte svl;
	private byte adj;
	private byte fre;
	private byte poweron;

	/**
	 * setSelection in initUI leads to one onItemSelected call per spinner; each flag swallows that
	 * first call so that opening the page writes nothing.
	 */
	boolean isInitSen = true;
	boolean isInitFre = true;
	boolean isInitPon = true;

	/**
	 * Message code for every failed write; successes use 1, 2, 3 and 5.
	 */
	public static final int setFail = 0x00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setting_general);

		// The network handle and device MAC come from the application object. The three calls must
		// run in this order, because initUI and setListener use the views that findViewMethod
		// looks up.
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;
		findViewMethod();
		initUI();
		setListener();
	}

	private void initUI() {
		// Byte pairs match the write frames below: 7 and 8 form register 2, 9 and 10 register 3,
		// 11 and 12 register 4, 14 the low byte of register 5, and 15 and 16 register 6.
		loop_misc = MyApplication.ret[7];
		sen = MyApplication.ret[8];// 感应片选择
		osv = MyApplication.ret[9];
		dif = MyApplication.ret[10];
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		adj = MyApplication.ret[14];

		fre = MyApplication.ret[15];

		poweron = MyApplication.ret[16];

		// 感应片设置
		String[] array_sen = { getString(R.string.advance_setting_sen1),
				getString(R.string.advance_setting_sen2),
				getString(R.string.advance_setting_sen3) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				R.layout.simple_spinner_item, array_sen);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_sen.setAdapter(adapter);
		// The stored byte is used directly as the list index, so it must be 0 to 2 here and 0 to 1
		// for the other two lists.
		spinner_sen.setSelection(sen);

		txt_osv.setText(osv + " " + getString(R.string.Centigrade));
		txt_dif.setText(dif + " " + getString(R.string.Centigrade));
		txt_svh.setText(svh + " " + getString(R.string.Centigrade));
		txt_svl.setText(svl + " " + getString(R.string.Centigrade));
		// adj is in half degrees, so a stored 3 shows as 1.5.
		txt_adj.setText(adj / 2.0f + " " + getString(R.string.Centigrade));

		// 除霜时间
		String[] array_fre = { getString(R.string.advance_setting_fre1),
				getString(R.string.advance_setting_fre2) };
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, array_fre);
		adapter1.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fre.setAdapter(adapter1);
		spinner_fre.setSelection(fre);

		// 开机设定
		String[] array_poweron = { getString(R.string.advance_setting_poweron1),
				getString(R.string.advance_setting_poweron2) };
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, array_poweron);
		adapter2.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_poweron.setAdapter(adapter2);
		spinner_poweron.setSelection(poweron);
	}

	private void findViewMethod() {
		mfinish = (RelativeLayout) findViewById(R.id.finish);

		spinner_sen = (Spinner) findViewById(R.id.spinner_sen);

		txt_osv = (TextView) findViewById(R.id.txt_osv);
		txt_dif = (TextView) findViewById(R.id.txt_dif);
		txt_svh = (TextView) findViewById(R.id.txt_svh);
		txt_svl = (TextView) findViewById(R.id.txt_svl);
		txt_adj = (TextView) findViewById(R.id.txt_adj);

		spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
	}

	private void setListener() {

		mfinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 感应片设置
		spinner_sen.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {

				if (isInitSen) {
					isInitSen = false;
				} else {
					// Runs off the main thread because passThrough waits for the device; results
					// reach the view only through myHandler.
					new Thread() {
						public void run() {
							byte[] data = new byte[10];
							// Frame: slave 1, function 6 (write single register), register 0x0002.
							// The cached loop_misc is re-sent as the high byte, and the chosen
							// index goes in the low byte.
							data[0] = 0x01;
							data[1] = 0x06;
							data[2] = 0x00;
							data[3] = 0x02;
							// 数据
							data[4] = loop_misc;
							data[5] = (byte) position;

							// 校验
							data[6] = (byte) (MyApplication.Modbus_CRC16(data,
									6) & 0xff);
							data[7] = (byte) (MyApplication.Modbus_CRC16(data,
									6) >> 0x08 & 0xff);

							// 转字符串
							String data_cmd = "";
							int nn;
							// Two lowercase hex digits per byte, padded, so 0x06 becomes "06" and
							// 0xff becomes "ff", giving a 16-character command.
							for (nn = 0; nn < 8; nn++) {
								String hex = Integer.toHexString(data[nn]
										& 0xff);
								if (hex.length() == 0x01) {
									data_cmd += "0";
								}
								data_cmd += hex;
							}

							JsonObject result = openSdkPackaging.passThrough(
									selectDeviceMac, data_cmd);
							// Any code other than 0 skips the switch and reaches the setFail after
							// it.
							int code = result.get("code").getAsInt();
							switch (code) {
							case 0:
								data_cmd = result.get("data").getAsString();
								int i = 0;
								// Two hex digits per byte; the last two bytes are the reply's CRC,
								// low byte first, checked against the CRC of everything before
								// them.
								ret = new byte[data_cmd.length() / 2];
								for (i = 0; i < data_cmd.length() / 2; i++) {
									ret[i] = (byte) Integer.parseInt(
											data_cmd.substring(i * 2, i * 2 + 2),
											16);
								}

								int crc = MyApplication.Modbus_CRC16(ret,
										ret.length - 2);
								int low = ret[ret.length - 2] & 0xff;
								int high = ret[ret.length - 1] & 0xff;
								// Only a matching CRC counts as success. The cache is updated here
								// on the worker thread, and the position is carried to the main
								// thread in message 1.
								if (crc == ((high << 8) | low)) {
									sen = (byte) position;

									// 启用线程与程序主线程通话
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									msg.setData(bundle);
									myHandler.sendMessage(msg);// handler调用获取数据
									return;
								} else {
									myHandler.sendEmptyMessage(setFail);
								}
								break;
							}

							// Reached when the code is non-zero or the CRC check failed.
							myHandler.sendEmptyMessage(setFail);

						};
					}.start();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 除霜时间设置
		spinner_fre.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {

				if (isInitFre) {
					isInitFre = false;
				} else {
					new Thread() {
						public void run() {
							// One write at a time: a frame resends the other half of its
							// register from the cache, which the write before it updates
							// only when its reply comes back.
							synchronized (AdvanceSettingGeneral.this) {
							byte[] data = new byte[10];
							data[0] = 0x01;
							data[1] = 0x06;
							data[2] = 0x00;
							// Register 6 holds the defrost choice in the high byte and the
							// power-on choice in the low byte; the cached poweron fills the other
							// half.
							data[3] = 0x06;
							// 数据
							data[4] = (byte) position;
							data[5] = poweron;

							// 校验
							data[6] = (byte) (MyApplication.Modbus_CRC16(data,
									6) & 0xff);
							data[7] = (byte) (MyApplication.Modbus_CRC16(data,
									6) >> 0x08 & 0xff);

							// 转字符串
							String data_cmd = "";
							int nn;
							for (nn = 0; nn < 8; nn++) {
								String hex = Integer.toHexString(data[nn]
										& 0xff);
								if (hex.length() == 0x01) {
									data_cmd += "0";
								}
								data_cmd += hex;
							}

							JsonObject result = openSdkPackaging.passThrough(
									selectDeviceMac, data_cmd);
							int code = result.get("code").getAsInt();
							switch (code) {
							case 0:
								data_cmd = result.get("data").getAsString();
								int i = 0;
								ret = new byte[data_cmd.length() / 2];
								for (i = 0; i < data_cmd.length() / 2; i++) {
									ret[i] = (byte) Integer.parseInt(
											data_cmd.substring(i * 2, i * 2 + 2),
											16);
								}

								int crc = MyApplication.Modbus_CRC16(ret,
										ret.length - 2);
								int low = ret[ret.length - 2] & 0xff;
								int high = ret[ret.length - 1] & 0xff;
								if (crc == ((high << 8) | low)) {
									fre = (byte) position;

									// 启用线程与程序主线程通话
									Message msg = new Message();
									msg.what = 2;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									msg.setData(bundle);
									myHandler.sendMessage(msg);// handler调用获取数据
									return;
								} else {
									myHandler.sendEmptyMessage(setFail);
								}
								break;
							}

							myHandler.sendEmptyMessage(setFail);

							}
						};
					}.start();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 开机设定
		spinner_poweron.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {

				if (isInitPon) {
					isInitPon = false;
				} else {
					new Thread() {
						public void run() {
							synchronized (AdvanceSettingGeneral.this) {
							byte[] data = new byte[10];
							data[0] = 0x01;
							data[1] = 0x06;
							data[2] = 0x00;
							// Same register 6 as the defrost list, so the cached fre fills the
							// high byte here.
							data[3] = 0x06;
							// 数据
							data[4] = fre;
							data[5] = (byte) position;

							// 校验
							data[6] = (byte) (MyApplication.Modbus_CRC16(data,
									6) & 0xff);
							data[7] = (byte) (MyApplication.Modbus_CRC16(data,
									6) >> 0x08 & 0xff);

							// 转字符串
							String data_cmd = "";
							int nn;
							for (nn = 0; nn < 8; nn++) {
								String hex = Integer.toHexString(data[nn]
										& 0xff);
								if (hex.length() == 0x01) {
									data_cmd += "0";
								}
								data_cmd += hex;
							}

							JsonObject result = openSdkPackaging.passThrough(
									selectDeviceMac, data_cmd);
							int code = result.get("code").getAsInt();
							switch (code) {
							case 0:
								data_cmd = result.get("data").getAsString();
								int i = 0;
								ret = new byte[data_cmd.length() / 2];
								for (i = 0; i < data_cmd.length() / 2; i++) {
									ret[i] = (byte) Integer.parseInt(
											data_cmd.substring(i * 2, i * 2 + 2),
											16);
								}

								int crc = MyApplication.Modbus_CRC16(ret,
										ret.length - 2);
								int low = ret[ret.length - 2] & 0xff;
								int high = ret[ret.length - 1] & 0xff;
								if (crc == ((high << 8) | low)) {
									poweron = (byte) position;

									// 启用线程与程序主线程通话
									Message msg = new Message();
									msg.what = 3;
									Bundle bundle = new Bundle();
									bundle.putInt("position", position);
									msg.setData(bundle);
									myHandler.sendMessage(msg);// handler调用获取数据
									return;
								} else {
									myHandler.sendEmptyMessage(setFail);
								}
								break;
							}

							myHandler.sendEmptyMessage(setFail);

							}
						};
					}.start();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		txt_osv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each row sets the selector, its label and the dialog prefix before opening the
				// dialog, which reads all three.
				txt_no = 0;
				txt_set_temp = (TextView) findViewById(R.id.txt_osv);
				set_temps = getString(R.string.advance_setting_settemp);
				setting_temp();
			}
		});

		// 回差量设置
		txt_dif.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 1;
				txt_set_temp = (TextView) findViewById(R.id.txt_dif);
				set_temps = getString(R.string.advance_setting_settemp1);
				setting_temp();
			}
		});

		// 上限温度设置
		txt_svh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 2;
				txt_set_temp = (TextView) findViewById(R.id.txt_svh);
				set_temps = getString(R.string.advance_setting_settemp2);
				setting_temp();
			}
		});

		// 下限温度设置
		txt_svl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 3;
				txt_set_temp = (TextView) findViewById(R.id.txt_svl);
				set_temps = getString(R.string.advance_setting_settemp3);
				setting_temp();
			}
		});

		// 校正值
		txt_adj.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 4;
				txt_set_temp = (TextView) findViewById(R.id.txt_adj);
				set_temps = getString(R.string.advance_setting_settemp4);
				setting_temp();
			}
		});
	}

	/**
	 * Builds the edit dialog for the row in txt_no. The slider and the minus and plus buttons all
	 * set set_temp and the dialog label, and the positive button writes set_temp to the device.
	 */
	private void setting_temp() {

		// dialog参数设置
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); // 先得到构造器
		builder.setTitle(getString(R.string.advance_setting_title)); // 设置标题
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.sv_alertdialog2, null);
		// The listeners below capture this dialog label, not the page field of the same name.
		TextView txt_set_temp = (TextView) layout.findViewById(R.id.txt_pv);
		seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);

		// Slider progress is offset from the value. Rows 0, 2 and 3 span 5 to 99 (progress 0 to
		// 94), dif spans 1 to 9, and adj spans -10 to 10 half degrees (progress 0 to 20). For
		// example, osv 30 starts at progress 25.
		switch (txt_no) {
		case 0:
			set_temp = osv;
			seekbar1.setMax(99 - 5);
			seekbar1.setProgress(set_temp - 5);

			break;

		case 1:// 设置回差量
			set_temp = dif;
			seekbar1.setMax(9 - 1);
			seekbar1.setProgress(dif - 1);
			break;

		case 2:// 设置上限温度
			set_temp = svh;
			seekbar1.setMax(99 - 5);
			seekbar1.setProgress(svh - 5);

			break;

		case 3:// 设置下限温度
			set_temp = svl;
			seekbar1.setMax(99 - 5);
			seekbar1.setProgress(svl - 5);
			break;

		case 4:// 校正值
			set_temp = adj;
			seekbar1.setMax(10 - (-10));
			seekbar1.setProgress((adj + 10));
			break;
		}

		// Only adj is halved for display.
		if (txt_no < 4) {
			txt_set_temp.setText(set_temps + set_temp
					+ getString(R.string.Centigrade));
		} else if (txt_no == 4) {
			txt_set_temp.setText(set_temps + set_temp / 2.0f
					+ getString(R.string.Centigrade));
		}
		builder.setView(layout);

		img_temp_sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A press steps the slider down one unless it is already at 0. setProgress
				// notifies the change listener below, which recomputes set_temp from the new
				// position; on row 0, progress 25 becomes 24, which is 29 degrees.
				int x = seekbar1.getProgress();
				switch (txt_no) {
				case 0:
					set_temp = osv + x;
					if (set_temp > osv) {
						set_temp--;
						seekbar1.setProgress(x - 1);
					} else {
						// At the bottom of the slider the value is pinned to the row's minimum.
						set_temp = 5;
						seekbar1.setProgress(0);
					}

					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 1:// 设置回差量
					set_temp = dif + x;
					if (set_temp > dif) {
						set_temp--;
						seekbar1.setProgress(x - 1);
					} else {
						set_temp = 1;
						seekbar1.setProgress(0);
					}

					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 2:// 设置上限温度
					set_temp = svh + x;
					if (set_temp > svh) {
						set_temp--;
						seekbar1.setProgress(x - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}

					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 3:// 设置下限温度
					set_temp = svl + x;
					if (set_temp > svl) {
						set_temp--;
						seekbar1.setProgress(x - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}

					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 4:// 校正值
					set_temp = adj * 2 + x;
					if (set_temp > adj * 2) {
						set_temp--;
						seekbar1.setProgress(x - 1);
					} else {
						set_temp = -10;
						seekbar1.setProgress(0);
					}

					txt_set_temp.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));

					break;

				}

			}

		});

		img_temp_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Turns progress back into a value and steps up unless the row's maximum is
				// reached. For example, dif at progress 7 is 8 and becomes 9 at progress 8; a
				// further press does nothing.
				switch (txt_no) {
				case 0:
					int y = seekbar1.getProgress();
					set_temp = y + 5;
					if (set_temp < 99) {
						set_temp++;
						seekbar1.setProgress(y + 1);
						txt_set_temp.setText(set_temps + set_temp
								+ getString(R.string.Centigrade));
					}

					break;

				case 1:// 设置回差量
					y = seekbar1.getProgress();
					set_temp = y + 1;
					if (set_temp < 9) {
						set_temp++;
						seekbar1.setProgress(y + 1);
						txt_set_temp.setText(set_temps + set_temp
								+ getString(R.string.Centigrade));
					}

					break;

				case 2:// 设置上限温度
					y = seekbar1.getProgress();
					set_temp = y + 5;
					if (set_temp < 99) {
						set_temp++;
						seekbar1.setProgress(y + 1);
						txt_set_temp.setText(set_temps + set_temp
								+ getString(R.string.Centigrade));
					}

					break;

				case 3:// 设置下限温度
					y = seekbar1.getProgress();
					set_temp = y + 5;
					if (set_temp < 99) {
						set_temp++;
						seekbar1.setProgress(y + 1);
						txt_set_temp.setText(set_temps + set_temp
								+ getString(R.string.Centigrade));
					}

					break;

				case 4:// 校正值
					y = seekbar1.getProgress();
					// Progress 10 means 0; one press gives progress 11, shown as 0.5.
					set_temp = y - 10;
					if (set_temp < 10) {
						set_temp++;
						seekbar1.setProgress(y + 1);
						txt_set_temp.setText(set_temps + set_temp / 2.0f
								+ getString(R.string.Centigrade));
					}

					break;
				}

			}
		});

		// 滑动条
		seekbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps progress to the stored value with the same offsets used to set the slider
				// up; for adj, progress 13 gives 3, shown as 1.5.
				switch (txt_no) {
				case 0:
					set_temp = 5 + progress;
					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 1:// 设置回差量
					set_temp = 1 + progress;
					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 2:// 设置上限温度
					set_temp = 5 + progress;
					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 3:// 设置下限温度
					set_temp = 5 + progress;
					txt_set_temp.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
					break;

				case 4:// 校正值
					set_temp = progress - 10;
					txt_set_temp.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));
					break;
				}

			}
		});

		// 在对话框控件里面添加一个按钮，并设置事件。
		builder.setPositiveButton(getString(R.string.advance_setting_complete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The chosen value is sent on a worker thread, so the dialog closes
						// without waiting for the reply.
						new Thread() {
							public void run() {
								byte[] data = new byte[10];
								data[0] = 0x01;
								data[1] = 0x06;
								data[2] = 0x00;
								// Picks the register and fills the other half from the cache: osv
								// and dif share register 3, svh and svl share register 4, and adj
								// is the low byte of register 5 with 0 above it. For example, dif
								// 4 with osv 30 sends 01 06 00 03 1e 04 plus the CRC.
								switch (txt_no) {
								case 0:
									data[3] = 0x03;
									data[4] = (byte) set_temp;
									data[5] = dif;
									break;

								case 1:// 设置回差量
									data[3] = 0x03;
									data[4] = osv;
									data[5] = (byte) set_temp;
									break;

								case 2:// 设置上限温度
									data[3] = 0x04;
									data[4] = (byte) set_temp;
									data[5] = svl;
									break;

								case 3:// 设置下限温度
									data[3] = 0x04;
									data[4] = svh;
									data[5] = (byte) set_temp;
									break;

								case 4:// 校正值
									data[3] = 0x05;
									data[4] = 0x00;
									// The cast keeps a negative adj as its two's-complement byte,
									// so -4 is sent as fc.
									data[5] = (byte) set_temp;
									break;

								}

								// 校验
								data[6] = (byte) (MyApplication.Modbus_CRC16(
										data, 6) & 0xff);
								data[7] = (byte) (MyApplication.Modbus_CRC16(
										data, 6) >> 0x08 & 0xff);

								// 转字符串
								String data_cmd = "";
								int nn;
								for (nn = 0; nn < 8; nn++) {
									String hex = Integer
											.toHexString(data[nn] & 0xff);
									if (hex.length() == 0x01) {
										data_cmd += "0";
									}
									data_cmd += hex;
								}

								JsonObject result = openSdkPackaging.passThrough(
										selectDeviceMac, data_cmd);
								int code = result.get("code").getAsInt();
								switch (code) {
								case 0:
									data_cmd = result.get("data").getAsString();
									int i = 0;
									ret = new byte[data_cmd.length() / 2];
									for (i = 0; i < data_cmd.length() / 2; i++) {
										ret[i] = (byte) Integer.parseInt(
												data_cmd.substring(i * 2,
														i * 2 + 2), 16);
									}

									// 校验
									int crc = MyApplication.Modbus_CRC16(ret,
											ret.length - 2);
									int low = ret[ret.length - 2] & 0xff;
									int high = ret[ret.length - 1] & 0xff;
									if (crc == ((high << 8) | low)) {

										// Only a reply with a valid CRC updates the edited field,
										// so a later write of the paired value re-sends the
										// confirmed one.
										switch (txt_no) {
										case 0:
											osv = (byte) set_temp;
											break;

										case 1:// 设置回差量
											dif = (byte) set_temp;
											break;

										case 2:// 设置上限温度
											svh = (byte) set_temp;
											break;

										case 3:// 设置下限温度
											svl = (byte) set_temp;
											break;

										case 4:// 校正值
											adj = (byte) set_temp;
											break;

										}

										// Message 5 refreshes the page row named by txt_no.
										myHandler.sendEmptyMessage(5);

										return;
									} else {
										myHandler
												.sendEmptyMessage(AdvanceSettingGeneral.setFail);
									}// 校验失败

									break;
								}
								// Reached when the code is non-zero or the CRC check failed.
								myHandler
										.sendEmptyMessage(AdvanceSettingGeneral.setFail);
							}
						}.start();

					}
				});
		// 创建对话框
		AlertDialog ad = builder.create();
		// 显示
		ad.show();

	}

	// 主线程接收到线程中数据
	Handler myHandler = new Handler() {

		// Runs on the main thread, where this Handler was created; after a write, views change
		// only here.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case setFail:
				Toast.makeText(mContext,
						getResources().getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT)
						.show();
				break;

			case 1:
				// 修改感应片设置
				spinner_sen.setSelection(msg.getData().getInt("position"));
				break;

			case 2:
				// 修改除霜时间设置
				spinner_fre.setSelection(msg.getData().getInt("position"));
				break;
			case 3:
				// 开机设定
				spinner_poweron.setSelection(msg.getData().getInt("position"));
				break;

			case 5:
				// Reads txt_no as it is now, which names the row edited in the dialog that sent
				// the write.
				switch (txt_no) {
				case 0:
					txt_osv.setText(osv + " " + getString(R.string.Centigrade));
					break;

				case 1:// 回差量
					txt_dif.setText(dif + " " + getString(R.string.Centigrade));
					break;

				case 2:// 上限温度
					txt_svh.setText(svh + " " + getString(R.string.Centigrade));
					break;

				case 3:// 下限温度
					txt_svl.setText(svl + " " + getString(R.string.Centigrade));
					break;

				case 4:// 校正值
					txt_adj.setText(adj / 2.0f + " "
							+ getString(R.string.Centigrade));
					break;
				}
				break;
			}
		};
	};

}
