/*
 * Drives the control screen for one device. Device state is kept in a cached register block
 * (MyApplication.ret); initView decodes it into static fields and draws it. Power, mode, lock,
 * clock, type, speed and set-point changes go out as Modbus frames through
 * openSdkPackaging.passThrough. Each network call runs on a new worker thread and posts message
 * codes to myHandler or myHandler2, so views change only on the UI thread. Frames are built byte
 * by byte, sealed with MyApplication.Modbus_CRC16 low byte first, and sent as lowercase hex. A
 * reply counts only after it is hex-decoded and its trailing CRC matches, and most successful
 * writes then start Refresh to re-read the device.
 */
package com.EvtaTix.heat;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.Dialog.ActionSheetDialog;
import com.EvtaTix.heat.view.Dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.EvtaTix.heat.view.Dialog.ActionSheetDialog.SheetItemColor;
import com.EvtaTix.heat.view.SeekArc;
import com.google.gson.JsonObject;

import java.util.Calendar;

/**
 * One screen per selected device; every command, query and redraw below reads the static fields
 * and the MyApplication.ret cache, so the cache layout is the contract between them.
 */
public class ControlDeviceHybrid extends Activity {
    private Context mContext;
    /**
     * Target of every passThrough call, copied from MyApplication.selectDeviceMac in onCreate; a
     * later change to the application field reaches this screen only when it is created again.
     */
    public static String selectDeviceMac;

    private ImageView img_power, img_mode, img_lock, img_type, img_speed, img_temp_sub, img_temp_add, img_valve;
    private TextView txt_set_temp, txt_set_temp0, txt_mode, txt_time, txt_week;
    private ImageView time_schedule;
    private ProgressBar progressbar;
    private RelativeLayout mFinish, mRefresh;
    private SeekArc myArcView;
    /**
     * Control rows that disable() and enable() switch together; ll_power is left out of that set,
     * so the power row keeps working while the rest is greyed out.
     */
    LinearLayout ll_misc, ll_power, ll_mode, ll_setting, ll_lock,
            ll_time, ll_bottom, ll_type, ll_speed, ll_all;

    private TextView tv_title;

    /**
     * Decoded device state, overwritten by every initView from MyApplication.ret. The UI thread
     * writes these fields and the command threads read them to build frames; several command
     * threads also write them after a checked reply.
     */
    public static int remote, power, fnc, fnh, anl, valve, rtd_open,
            temp_manual, pv, sv, loop, loop_backup, sen, dhp,
            dif, svh, svl, sc, fre, poweron, dly, type,
            speed, rtc_hour, rtc_min, rtc_sec, rtc_week, hard_ver,
            soft_ver;
    /**
     * Eight-entry arrays that initView replaces (not refills) on each call; disp_time_schedule
     * reads timer_hour[1] to timer_hour[4] to colour the timeline.
     */
    public static byte timer_hour[], timer_min[], sv3[];

    /**
     * Message codes for myHandler, used there as case labels, so each must stay final with a
     * constant initializer and differ from the others; in the groups numbered 1 to 3, the 3 is the
     * failure toast.
     */
    final int progress_msg = 0x1111;

    /**
     * power_msg1 is posted after a switch-off is confirmed and power_msg2 after a switch-on.
     */
    final int power_msg1 = 0x0101;//图标变暗
    final int power_msg2 = 0x0102;//正常显示
    final int power_msg3 = 0x0103;

    /**
     * loop_msg1 shows manual mode, loop_msg2 shows automatic mode, loop_msg3 reports a failed mode
     * write.
     */
    final int loop_msg1 = 0x0201;
    final int loop_msg2 = 0x0202;
    final int loop_msg3 = 0x0203;

    final int sv_msg1 = 0x0301;
    final int sv_msg2 = 0x0302;
    final int sv_msg3 = 0x0303;

    /**
     * refresh_msg1 follows a query whose reply passed the CRC check; refresh_msg3 follows every
     * failed query.
     */
    final int refresh_msg1 = 0x0401;
    final int refresh_msg2 = 0x0402;
    final int refresh_msg3 = 0x0403;

    final int remote_msg1 = 0x0501;
    final int remote_msg2 = 0x0502;
    final int remote_msg3 = 0x0503;

    final int time_msg1 = 0x0701;
    final int time_msg2 = 0x0702;
    final int time_msg3 = 0x0703;

    /**
     * speed_msg and type_msg carry the new value in arg1, which the handler passes to
     * switchSpeedImg or switchTypeImg.
     */
    final int speed_msg = 0x0801;
    final int type_msg = 0x0802;
    final int speedfail_msg = 0x0803;
    final int typefail_msg = 0x0804;

    /**
     * Written by Refresh: true only after a reply whose CRC matched, false after a service error
     * or a CRC mismatch.
     */
    boolean IsQuerySuccessed = true;//记录查询是否成功

    /**
     * Runs once per creation; findView must come before setListener, which attaches listeners to
     * the views findView looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates this activity from saved state, the whole process is ended
        // rather than restored, so this screen only ever starts from a fresh process.
        if (savedInstanceState != null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.control_device_hybrid);
        mContext = ControlDeviceHybrid.this;
        // Must be set before any listener can run, because the command threads read
        // selectDeviceMac when they build their passThrough call.
        selectDeviceMac = MyApplication.selectDeviceMac;
        findView();
        setListener();

    }

    @Override
    protected void onResume() {
        // Cached values from MyApplication.ret are drawn first, then the device is queried on
        // its own thread.
        initView();
        // Each resume starts a new query thread; nothing stops two queries overlapping, and each
        // posts its own result message.
        Thread refresh = new Thread() {
            public void run() {
                Refresh();
            }
        };
        refresh.start();
        super.onResume();
    }

    //根据风速图标选择
    private void switchSpeedImg(int speed) {
        // Maps the low nibble of byte 18 to an icon: 1 low, 2 middle, 3 high, 4 auto; any other
        // value, 0 included, leaves the current icon in place.
        switch (speed) {
            case 1:
                img_speed.setImageResource(R.drawable.wind_low);
                break;
            case 2:
                img_speed.setImageResource(R.drawable.wind_middle);
                break;
            case 3:
                img_speed.setImageResource(R.drawable.wind_high);
                break;
            case 4:
                img_speed.setImageResource(R.drawable.wind_auto);
                break;

        }
    }

    //刷新机组状态，并将返回信息赋值给MyApplication.ret[]
    private void Refresh() {//刷新机组状态

        // Runs on a worker thread because passThrough blocks. The spinner appears first, and the
        // result reaches the UI only through messages: refresh_msg1 on a checked reply, otherwise
        // a myHandler2 error message followed by refresh_msg3.
        myHandler.sendEmptyMessage(progress_msg);
        // Sends the fixed query frame as hex. The reply JSON must hold an integer "code" and, when
        // the code is 0, a hex string "data".
        JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
        int errorCode = reply.get("code").getAsInt();
        if (errorCode == 0) {//请求设备信息返回信息正确
            System.out.println("设备查询成功");
            // isOff is cleared as soon as the service answers with code 0, before the CRC is
            // checked, so a CRC failure still leaves the screen out of the offline state.
            isOff = false;

            String data = reply.get("data").getAsString();

            System.out.println(data);
            // Every two hex characters make one byte, e.g. "0103" gives {0x01, 0x03}; an odd last
            // character is dropped. The decoded reply must hold at least the two CRC bytes used
            // below.
            byte[] ret = new byte[data.length() / 2];
            for (int i = 0; i < data.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
            }
            // The CRC covers every byte but the last two, which carry the checksum low byte first:
            // trailing bytes 0x34 then 0x12 are compared against 0x1234.
            int crc = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            int crc_h = 0x0000;
            int crc_l = 0x0000;
            crc_h = ((int) ret[ret.length - 1] & 0x00ff);
            crc_l = ((int) ret[ret.length - 2] & 0x00ff);

            if (crc == (crc_h << 8 | crc_l)) {//校验正确
                System.out.println("校验正确");
                IsQuerySuccessed = true;
                isOff = false;
                // Only bytes 3 to 48 are cached, at the same indexes, so MyApplication.ret keeps
                // the reply's layout and initView can use reply offsets directly. If either array
                // is too short, the exception ends the copy, the bytes already copied stay, and
                // the redraw is still posted.
                try {
                    for (int i = 3; i <= 48; i++) {//ret[0]是地址码，ret[1]是功能码，ret[2]是显示有效位长度，ret[3]是...
                        MyApplication.ret[i] = ret[i];//ret[3]是第一位。
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The redraw happens on the UI thread: refresh_msg1 calls initView, which
                // re-decodes every static field from the updated cache.
                myHandler.sendEmptyMessage(refresh_msg1);
                return;
            } else {//校验错误
                IsQuerySuccessed = false;
                System.out.println("设备查询失败");
                // sendEmptyMessage leaves arg1 at 0, which matches none of the known codes, so
                // myHandler2 shows the generic query-failure dialog.
                myHandler2.sendEmptyMessage(259);
            }
        } else {//请求设备信息返回信息错误
            IsQuerySuccessed = false;
            System.out.println("设备查询失败");
            // The service error code travels in arg1; myHandler2 turns -3, -7 and -100 into a
            // disabled screen and any other code into a dialog.
            myHandler2.obtainMessage(260, errorCode, 0).sendToTarget();
        }
        // Reached after either failure branch, so a failed query shows both the myHandler2 result
        // and the refresh failure toast.
        myHandler.sendEmptyMessage(refresh_msg3);
    }


    private void findView() {
        ll_all = (LinearLayout) findViewById(R.id.ll_all);

        mFinish = (RelativeLayout) findViewById(R.id.finish);
        mRefresh = (RelativeLayout) findViewById(R.id.refresh);
        progressbar = (ProgressBar) findViewById(R.id.progressBar1);
        txt_set_temp0 = (TextView) findViewById(R.id.txt_set_temp111);
        txt_set_temp = (TextView) findViewById(R.id.txt_set_temp);
        time_schedule = (ImageView) findViewById(R.id.time_schedule);

        ll_misc = (LinearLayout) findViewById(R.id.ll_misc);
        ll_power = (LinearLayout) findViewById(R.id.ll_power);
        ll_mode = (LinearLayout) findViewById(R.id.ll_mode);
        ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
        ll_lock = (LinearLayout) findViewById(R.id.ll_lock);
        ll_time = (LinearLayout) findViewById(R.id.ll_time);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ll_type = (LinearLayout) findViewById(R.id.ll_type);
        ll_speed = (LinearLayout) findViewById(R.id.ll_speed);

        img_power = (ImageView) findViewById(R.id.img_power);
        img_mode = (ImageView) findViewById(R.id.img_mode);
        txt_mode = (TextView) findViewById(R.id.txt_mode);
        img_lock = (ImageView) findViewById(R.id.img_lock);
        img_type = (ImageView) findViewById(R.id.img_type);
        img_speed = (ImageView) findViewById(R.id.img_speed);
        img_temp_sub = (ImageView) findViewById(R.id.img_temp_sub);
        img_temp_add = (ImageView) findViewById(R.id.img_temp_add);
        txt_time = (TextView) findViewById(R.id.txt_time);
        txt_week = (TextView) findViewById(R.id.txt_week);
        img_valve = (ImageView) findViewById(R.id.img_valve);
        tv_title = (TextView) findViewById(R.id.title);

        myArcView = (SeekArc) findViewById(R.id.myArcView);
        // The arc has no size until the first layout pass, so the text sizes are set in a listener
        // that removes itself before doing any work and therefore runs once; the pre-Jelly Bean
        // branch uses the older name of the same removal call.
        myArcView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            myArcView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            myArcView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        int width = myArcView.getWidth();
                        int height = myArcView.getHeight();
                        // Text scales with the arc's shorter side, with integer division before
                        // the float factor. For min_side 400, the small label gets 400*22/200 =
                        // 44, times 0.6 = 26.4 px. The set temperature gets 400*66/360 = 73, times
                        // 0.8 = 58.4 px for country CN, otherwise 400*55/380 = 57, times 0.8 =
                        // 45.6 px.
                        int min_side = width < height ? width : height;
                        System.out.println("GlobalLayoutListener:" + width);
                        System.out.println("GlobalLayoutListener:" + height);

                        txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX, min_side * 22 / 200 * 0.6f);

                        txt_set_temp.getPaint();
                        String country = getResources().getConfiguration().locale.getCountry();
                        if (country.equals("CN"))
                            txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, min_side * 66 / 360 * 0.8f);
                        else
                            txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, min_side * 55 / 380 * 0.8f);
                    }
                });
    }

/**
 * Built while the activity is constructed on the UI thread, so it binds to that thread's looper
 * and every branch may touch views; worker threads post codes here instead of changing views
 * themselves.
 */
Handler myHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            // progress_msg shows the spinner and hides the refresh button. Every other branch
            // hides the spinner again, so each command thread posts progress_msg first and its
            // result code later.
            case progress_msg:
                progressbar.setVisibility(View.VISIBLE);
                mRefresh.setVisibility(View.GONE);
                break;
            case power_msg1:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                // Only the icon and the valve indicator change here; the controls stay enabled
                // until the following Refresh reaches initView, which calls disable.
                img_power.setImageResource(R.drawable.power2_off);
                img_valve.setVisibility(View.GONE);
                break;
            case power_msg2:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                img_power.setImageResource(R.drawable.btn_power);
                // The valve indicator shows only when bit 4 of the flag byte was set at the last
                // decode.
                if (valve == 0)
                    img_valve.setVisibility(View.GONE);
                else
                    img_valve.setVisibility(View.VISIBLE);
                break;
            case power_msg3:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, getString(R.string.control_device_poweron_fail), Toast.LENGTH_SHORT).show();
                break;

            case loop_msg1:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                img_mode.setImageResource(R.drawable.btn_hand);
                txt_mode.setText(R.string.control_device_hand);
                // The timeline is redrawn because manual mode (loop 0) draws every hour as a grey
                // outline while automatic mode colours the scheduled hours.
                disp_time_schedule();
                break;
            case loop_msg2:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                img_mode.setImageResource(R.drawable.auto3);
                txt_mode.setText(R.string.control_device_auto);
                disp_time_schedule();
                break;
            case loop_msg3:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.control_device_mode_fail, Toast.LENGTH_SHORT).show();
                break;

            case sv_msg1:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                break;
            case sv_msg2:
                break;
            case sv_msg3:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.control_device_sv_fail, Toast.LENGTH_SHORT).show();
                break;

            // initView runs first and redraws every control from the fresh cache; hiding the
            // spinner afterwards keeps it visible until the redraw is done.
            case refresh_msg1:
                initView();
                progressbar.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                break;
            case refresh_msg2:
                break;
            case refresh_msg3:
                progressbar.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, getString(R.string.control_device_refresh_fail), Toast.LENGTH_SHORT).show();
                break;

            case remote_msg1:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                img_lock.setImageResource(R.drawable.off);
                break;
            case remote_msg2:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                img_lock.setImageResource(R.drawable.on);
                break;
            case remote_msg3:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, getString(R.string.control_device_lock_fail), Toast.LENGTH_SHORT).show();
                break;

            case time_msg1:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);

                // Minutes below 10 get a leading zero so 9:05 isn't shown as 9:5; the hour is
                // never padded, so seven o'clock shows as "7:05".
                if (rtc_min < 10)
                    txt_time.setText(rtc_hour + ":0" + rtc_min);
                else
                    txt_time.setText(rtc_hour + ":" + rtc_min);

                // rtc_week runs from 1 for Monday to 7 for Sunday, the same numbering ll_time
                // sends; any other value keeps the previous text.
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
                Toast.makeText(mContext, R.string.control_device_time_suc, Toast.LENGTH_SHORT).show();
                break;
            case time_msg2:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                break;
            case time_msg3:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.control_device_time_fail, Toast.LENGTH_SHORT).show();
                break;
            case speed_msg:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);

                // arg1 holds the speed that was just written, not a value read back from the
                // device.
                switchSpeedImg(msg.arg1);
                break;
            case speedfail_msg:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, getString(R.string.control_device_speed_fail), Toast.LENGTH_SHORT).show();
                break;
            case type_msg:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                switchTypeImg(msg.arg1);
                break;
            case typefail_msg:
                progressbar.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, getString(R.string.control_device_type_fail), Toast.LENGTH_SHORT).show();
                break;

        }

    }
};

//初始化整个views
private void initView() {
    // Runs on the UI thread: from onResume, refresh_msg1 and myHandler2. Device register n sits in
    // reply bytes 3+2n and 4+2n, so register 0 is bytes 3 and 4, and register 7 is bytes 17 and
    // 18. Each write frame below targets one of these registers.
    remote = MyApplication.ret[3];
    // Byte 4 is a flag set: bit 0 power, then fnc, fnh, anl, valve, rtd_open and temp_manual in
    // bits 1 to 6. For example 0x11 gives power 1 and valve 1, with the rest 0. The power and lock
    // frames rebuild this byte in the same bit order.
    power = MyApplication.ret[4] & 0x00000001;
    fnc = MyApplication.ret[4] >> 1 & 0x00000001;
    fnh = MyApplication.ret[4] >> 2 & 0x00000001;
    anl = MyApplication.ret[4] >> 3 & 0x00000001;
    valve = MyApplication.ret[4] >> 4 & 0x00000001;
    rtd_open = MyApplication.ret[4] >> 5 & 0x00000001;
    temp_manual = MyApplication.ret[4] >> 6 & 0x00000001;
    // pv and sv are read unsigned (0 to 255) in half-degree steps, so sv 45 means 22.5 degrees.
    pv = MyApplication.ret[5] & 0xff;
    sv = MyApplication.ret[6] & 0xff;
    // Byte 7 splits into the current loop in the low nibble (0 is manual) and loop_backup in the
    // high nibble, the non-zero loop that the mode button switches back to.
    loop = MyApplication.ret[7] & 0x0f;
    loop_backup = MyApplication.ret[7] >> 4 & 0x0f;
    // sen to dly are taken as signed bytes with no scaling; byte 13 is not decoded. svh and svl
    // are whole-degree limits, unlike the half-degree sv.
    sen = MyApplication.ret[8];
    dhp = MyApplication.ret[9];
    dif = MyApplication.ret[10];
    svh = MyApplication.ret[11];
    svl = MyApplication.ret[12];
    sc = MyApplication.ret[14];
    fre = MyApplication.ret[15];
    poweron = MyApplication.ret[16];
    dly = MyApplication.ret[17];
    // Byte 18 packs type in its upper four bits and speed in its lower four; chooseType and
    // chooseSpeed write it back in the same packing together with dly in byte 17.
    type = MyApplication.ret[18] >> 4;
    speed = MyApplication.ret[18] & 0x0f;
    // Bytes 19 to 22 are registers 8 and 9, the same four values the clock-sync frame writes:
    // hour, minute, second, week.
    rtc_hour = MyApplication.ret[19];
    rtc_min = MyApplication.ret[20];
    rtc_sec = MyApplication.ret[21];
    rtc_week = MyApplication.ret[22];

    sv3 = new byte[8];
    timer_hour = new byte[8];
    timer_min = new byte[8];

    // Hour and minute pairs alternate from byte 23: entry k takes ret[23+2k] and ret[24+2k], so
    // entry 7 takes ret[37] and ret[38].
    timer_hour[0] = MyApplication.ret[23];
    timer_min[0] = MyApplication.ret[24];
    timer_hour[1] = MyApplication.ret[25];
    timer_min[1] = MyApplication.ret[26];
    timer_hour[2] = MyApplication.ret[27];
    timer_min[2] = MyApplication.ret[28];
    timer_hour[3] = MyApplication.ret[29];
    timer_min[3] = MyApplication.ret[30];
    timer_hour[4] = MyApplication.ret[31];
    timer_min[4] = MyApplication.ret[32];
    timer_hour[5] = MyApplication.ret[33];
    timer_min[5] = MyApplication.ret[34];
    timer_hour[6] = MyApplication.ret[35];
    timer_min[6] = MyApplication.ret[36];
    timer_hour[7] = MyApplication.ret[37];
    timer_min[7] = MyApplication.ret[38];

    // sv3 entry k is ret[39+k]; the bytes are kept raw.
    sv3[0] = MyApplication.ret[39];
    sv3[1] = MyApplication.ret[40];
    sv3[2] = MyApplication.ret[41];
    sv3[3] = MyApplication.ret[42];
    sv3[4] = MyApplication.ret[43];
    sv3[5] = MyApplication.ret[44];
    sv3[6] = MyApplication.ret[45];
    sv3[7] = MyApplication.ret[46];

    // hard_ver decides which advanced-settings screen the long press on ll_setting opens.
    hard_ver = MyApplication.ret[47];
    soft_ver = MyApplication.ret[48];

    switchSpeedImg(speed);
    switchTypeImg(type);

    progressbar.setVisibility(View.GONE);

    // The set point is accepted when it lies in svl*2 to svh*2, or when it is 0 and the limits are
    // ordered. With svl 5 and svh 35 the accepted range is 10 to 70; sv 80 fails and builds one
    // warning line showing 40.0 against 35.
    if (!(sv >= svl * 2 && sv <= svh * 2 || (sv == 0 && svh >= svl))) {
        String warning = "";
        if (sv < svl * 2) {
            warning = getString(R.string.remind_sv) + sv / 2f
                    + getString(R.string.remind_sv_svlerror) + svl
                    + getString(R.string.remind_sv_degree);
        }
        if (sv > svh * 2) {
            warning = warning + getString(R.string.remind_sv) + sv / 2f
                    + getString(R.string.remind_sv_svherror) + svh
                    + getString(R.string.remind_sv_degree);
        }
        if (svh < svl) {
            warning = warning + getString(R.string.remind_svh_error) + svh
                    + getString(R.string.remind_svh_svlerror) + svl
                    + getString(R.string.remind_sv_degree);
        }
        // All reasons that apply are joined in one message, and the reset hint is always appended
        // at the end.
        warning = warning + getString(R.string.remind_reset);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.remind_title));
        builder.setMessage(warning);
        builder.setPositiveButton(getString(R.string.yes), null);
        builder.create().show();

        // Fallback limits for drawing the arc. svh and svl are static, so this also changes the
        // bounds used by the buttons, the arc listener and Set_Temp_Thread until the next initView
        // reads bytes 11 and 12 again. Here max becomes 188, and sv 80 gives progress 70.
        svh = 99;
        svl = 5;
        myArcView.setMax((svh - svl) * 2);
        myArcView.setProgress(sv - svl * 2);

        myArcView.setEnabled(true);
    } else if (sv != 0) {
        myArcView.setMax((svh - svl) * 2);
        myArcView.setProgress(sv - svl * 2);
        myArcView.setEnabled(true);
    } else {
        myArcView.setMax((svh - svl) * 2);
        myArcView.setProgress(0);
        myArcView.setEnabled(false);
    }

    if (isOff) {
        // offline, reset or timed out: the text that disable() put up stays, the arc stays off
        myArcView.setEnabled(false);
    } else if (power == 0) {//关机
        disable(R.string.close);
        img_power.setImageResource(R.drawable.power2_off);
    } else {//开机
        enable();
        // Half-degree units become text: sv 45 shows "22.5" and sv 44 shows "22.0".
        if (sv % 2 == 0)
            txt_set_temp.setText(sv / 2 + ".0");
        else
            txt_set_temp.setText(sv / 2 + ".5");
        img_power.setImageResource(R.drawable.btn_power);
    }

    if (valve == 0)
        img_valve.setVisibility(View.GONE);
    else
        img_valve.setVisibility(View.VISIBLE);

    // Three mode states: loop 0 is manual; a non-zero loop with temp_manual 0 is automatic; a
    // non-zero loop with temp_manual 1 shows the hand icon with the auto-temp text. ll_mode cycles
    // between them using the same two tests.
    if (loop == 0) {
        img_mode.setImageResource(R.drawable.btn_hand);
        txt_mode.setText(R.string.control_device_hand);
    } else if ((temp_manual == 0)) {
        img_mode.setImageResource(R.drawable.auto3);
        txt_mode.setText(R.string.control_device_auto);
    } else {
        img_mode.setImageResource(R.drawable.btn_hand);
        txt_mode.setText(R.string.control_device_auto_temp);
    }


    if (remote == 0)
        img_lock.setImageResource(R.drawable.off);
    else
        img_lock.setImageResource(R.drawable.on);

    if (rtc_min < 10)
        txt_time.setText(rtc_hour + ":0" + rtc_min);
    else
        txt_time.setText(rtc_hour + ":" + rtc_min);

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

    // Redrawn on every decode because loop, type and timer_hour may all have changed.
    disp_time_schedule();

    tv_title.setText(MyApplication.selectDeviceName);

    String pv_text = "";
    float pv_value = 0.0f;
    if (pv % 2 == 0) {
        pv_text = pv / 2 + ".0";
        pv_value = pv;
    } else {
        pv_text = pv / 2 + ".5";
        pv_value = pv;
    }

    // The arc gets the measured value on its own scale, half degrees above the lower limit: pv 50
    // with svl 5 gives 40, labelled "25.0".
    myArcView.setTemp(pv_value - svl * 2, pv_text);
}

/**
 * Type 2 uses the blue theme (setBlue(true)), and 3 to 5 use the default theme. The speed row is
 * hidden only for type 4. Any other value changes nothing.
 */
private void switchTypeImg(int type) {
    switch (type) {
        case 2:
            img_type.setImageResource(R.drawable.type_cold);
            ll_all.setBackgroundResource(R.drawable.control_device_bg2);
            ll_bottom
                    .setBackgroundResource(R.drawable.control_device_top_bg2);
            myArcView.setArcColor(getResources().getColor(R.color.cold_color));
            myArcView.setBlue(true);
            ll_speed.setVisibility(View.VISIBLE);
            break;
        case 3:
            img_type.setImageResource(R.drawable.type_hot);
            ll_all.setBackgroundResource(R.drawable.control_device_bg);
            ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
            myArcView.setArcColor(getResources().getColor(R.color.arc_color));
            myArcView.setBlue(false);
            ll_speed.setVisibility(View.VISIBLE);
            break;
        case 4:
            img_type.setImageResource(R.drawable.type_floor_heating);
            ll_all.setBackgroundResource(R.drawable.control_device_bg);
            ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
            myArcView.setArcColor(getResources().getColor(R.color.arc_color));
            myArcView.setBlue(false);
            ll_speed.setVisibility(View.GONE);
            break;
        case 5:
            img_type.setImageResource(R.drawable.type_hot_floor_heating);
            ll_all.setBackgroundResource(R.drawable.control_device_bg);
            ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
            myArcView.setArcColor(getResources().getColor(R.color.arc_color));
            myArcView.setBlue(false);
            ll_speed.setVisibility(View.VISIBLE);
            break;
    }
}

//设置时间进度表
private void disp_time_schedule() {
    // Draws a 24-hour strip into a new bitmap the size of the time_schedule drawable: bars on the
    // top half, hour labels and dots below. It reads timer_hour, so initView must have filled that
    // array first.
    Bitmap bitmap_clock = BitmapFactory.decodeResource(getResources(),
            R.drawable.time_schedule);
    Bitmap bitmap_time_schedule = Bitmap.createBitmap(
            bitmap_clock.getWidth(), bitmap_clock.getHeight(),
            Bitmap.Config.ARGB_8888);
    Canvas canvas_time_schedule = new Canvas(bitmap_time_schedule);
    canvas_time_schedule.drawColor(Color.TRANSPARENT);

    Paint paint = new Paint();
    if (type == 2)
        paint.setColor(getResources().getColor(R.color.color_blue));
    else
        paint.setColor(Color.rgb(255, 142, 0));
    float picture_width = bitmap_clock.getWidth();
    float picture_height = bitmap_clock.getHeight();
    float bar_height = picture_height / 2;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0);
    paint.setStyle(Paint.Style.FILL);
    // The width is split into 47 equal slots and only even slots are drawn, giving 24 bars with
    // gaps. Slot i stands for hour i/2; for example, slot 14 draws hour 7 from 14/47 to 15/47 of
    // the width.
    for (int i = 0; i < 47; i++) {
        if (i % 2 == 1)
            continue;
        float bar_left = (picture_width / 47f * i);
        float bar_right = (picture_width / 47f * (i + 1));
        // In manual mode every hour is a grey outline. Otherwise hours in [timer_hour[1],
        // timer_hour[2]) or [timer_hour[3], timer_hour[4]) are yellow and the rest take the theme
        // colour: timer_hour[1] 6 and timer_hour[2] 9 light hours 6, 7 and 8.
        if (loop == 0) {
            paint.setColor(Color.rgb(153, 153, 153));
            paint.setStyle(Paint.Style.STROKE);
        } else {
            if (((i / 2) >= timer_hour[1] && (i / 2) < timer_hour[2])) {
                paint.setColor(Color.rgb(255, 245, 25));
            } else if (((i / 2) >= timer_hour[3] && (i / 2) < timer_hour[4])) {
                paint.setColor(Color.rgb(255, 245, 25));
            } else if (type == 2)
                paint.setColor(getResources().getColor(R.color.color_blue));
            else
                paint.setColor(Color.rgb(255, 142, 0));

            paint.setStyle(Paint.Style.FILL);
        }
        canvas_time_schedule.drawRect(bar_left, 0, bar_right, bar_height, paint);
    }
    // Labels and dots keep the colour the last bar left on the paint (hour 23); only the style is
    // reset to fill.
    paint.setStyle(Paint.Style.FILL);
    float circle_r = picture_height / 8;
    paint.setTextSize(picture_height / 2);
    // Every sixth slot, hours 0, 3, ... 21, gets its number on the bottom edge, and from hour 12
    // on the label starts half a slot earlier. Every other even slot gets a dot of radius height/8
    // at three-quarter height, centred on the slot.
    for (int i = 0; i < 47; i++) {
        if (i % 2 == 1)
            continue;
        if (i % 6 == 0) {
            if (i < 20)
                canvas_time_schedule
                        .drawText(
                                Integer.toString(i / 2),
                                (picture_width / 47f * i),
                                picture_height, paint);
            else
                canvas_time_schedule
                        .drawText(
                                Integer.toString(i / 2),
                                (float) (picture_width / 47f * (i - 0.5)),
                                picture_height, paint);
        } else
            canvas_time_schedule.drawCircle(
                    (float) (picture_width / 47f * (i + 0.5)),
                    picture_height * 3 / 4, circle_r, paint);
    }
    time_schedule.setImageBitmap(bitmap_time_schedule);

}

//设置界面上的各按钮添加响应
public void setListener() {
    // Every handler that talks to the device starts its own thread because passThrough blocks; the
    // threads read the static fields when they run, not when the click happens.
    mFinish.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    });
    mRefresh.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            Thread refresh = new Thread() {
                public void run() {
                    Refresh();
                }
            };
            refresh.start();
        }
    });
    img_temp_sub.setOnClickListener(new OnClickListener() {//设定温度减
        public void onClick(View v) {
            // Progress is sv minus svl*2, and this button lowers it by one half-degree step but
            // never below svl*2. With svl 5 and progress 0, temp is 10 and nothing changes, yet
            // the frame below is still sent.
            int sv_temp = myArcView.getProgress();
            int temp = sv_temp + svl * 2;
            if (temp > svl * 2) {
                temp--;
                myArcView.setProgress(sv_temp - 1);
            }
            if (power == 0)
                disable(R.string.close);
            else {
                enable();

                if (temp % 2 == 0)
                    txt_set_temp.setText(temp / 2 + ".0");
                else
                    txt_set_temp.setText(temp / 2 + ".5");
            }
            // Set_Temp_Thread reads the value back from the arc itself, so the arc must already
            // hold the new progress here.
            Thread set_temp = new Set_Temp_Thread();
            set_temp.start();
        }
    });
    img_temp_add.setOnClickListener(new OnClickListener() {//设定温度加
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public void onClick(View v) {
            // When the arc is disabled (sv was 0 at the last draw), the press enables it and
            // starts one step below the floor. temp svl*2-1 and sv_temp -1 become svl*2 and
            // progress 0 after the step, e.g. temp 10 shown as "5.0".
            int temp = svl * 2 - 1;
            int sv_temp = -1;
            if (!myArcView.isEnabled()) {
                myArcView.setEnabled(true);
            } else {
                sv_temp = myArcView.getProgress();
                temp = sv_temp + svl * 2;
            }
            // Only values below svh*2 step up and send a frame; at the ceiling the press does
            // nothing.
            if (temp < svh * 2) {
                temp++;
                myArcView.setProgress(sv_temp + 1);

                if (power == 0)
                    disable(R.string.close);
                else {
                    enable();

                    if (temp % 2 == 0)
                        txt_set_temp.setText(temp / 2 + ".0");
                    else
                        txt_set_temp.setText(temp / 2 + ".5");
                }
                Thread set_temp = new Set_Temp_Thread();
                set_temp.start();
            }
        }
    });
    myArcView
            .setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                // A single frame goes out when a drag ends; onProgressChanged below only updates
                // the text, so dragging doesn't send one frame per step.
                public void onStopTrackingTouch(SeekArc seekArc) {
                    int sv_temp = myArcView.getProgress();
                    int temp = sv_temp + svl * 2;

                    if (power == 0)
                        disable(R.string.close);
                    else {
                        enable();

                        if (temp % 2 == 0)
                            txt_set_temp.setText(temp / 2 + ".0");
                        else
                            txt_set_temp.setText(temp / 2 + ".5");
                    }
                    Thread set_temp = new Set_Temp_Thread();
                    set_temp.start();
                }

                public void onStartTrackingTouch(SeekArc seekArc) {
                }

                public void onProgressChanged(SeekArc seekArc,
                                              int progress, boolean fromUser) {
                    // fromUser skips the setProgress calls made by initView and the buttons, which
                    // set their own text.
                    if (fromUser) {
                        int temp = progress + svl * 2;

                        if (power == 0)
                            disable(R.string.close);
                        else {
                            enable();
                            if (temp % 2 == 0)
                                txt_set_temp.setText(temp / 2 + ".0");
                            else
                                txt_set_temp.setText(temp / 2 + ".5");
                        }
                    }
                }
            });
    time_schedule.setOnLongClickListener(new OnLongClickListener() {
        public boolean onLongClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, TimeScheduleSettingActivity.class);
            startActivity(intent);
            return true;
        }
    });
    ll_power.setOnClickListener(new OnClickListener() {//开关机
        public void onClick(View v) {
            System.out.println("电源按下");
            Thread powerThread = new Thread() {
                public void run() {
                    myHandler.sendEmptyMessage(progress_msg);
                    // Frame for register 0, which holds remote and the flag byte. Byte 4 keeps the
                    // lock state; byte 5 inverts bit 0 from the current power and rebuilds bits 1
                    // to 6 from the decoded flags. Only the first 8 of the 10 bytes are used.
                    byte txbuff[] = new byte[10];//设置发送的信息
                    txbuff[0] = 0x01;
                    txbuff[1] = 0x06;
                    txbuff[2] = 0;
                    txbuff[3] = 0;
                    txbuff[4] = (byte) remote;
                    int fnc_bit = fnc << 1;
                    int fnh_bit = fnh << 2;
                    int anl_bit = anl << 3;
                    int valve_bit = valve << 4;
                    int rtd_open_bit = rtd_open << 5;
                    int temp_manual_bit = temp_manual << 6;

                    if (power == 0) {
                        txbuff[5] = (byte) (1 | fnc_bit | fnh_bit | anl_bit | valve_bit | rtd_open_bit | temp_manual_bit);
                    } else {
                        txbuff[5] = (byte) (0 | fnc_bit | fnh_bit | anl_bit | valve_bit | rtd_open_bit | temp_manual_bit);
                    }
                    String hex = "";
                    //前6字节计算CRC，只发送8字节
                    int crc = MyApplication.Modbus_CRC16(txbuff, 6);
                    // The CRC goes out low byte first, the same order in which reply CRCs are
                    // checked.
                    txbuff[6] = (byte) (crc & 0x00ff);
                    txbuff[7] = (byte) ((crc >> 8) & 0x00ff);

                    // Each byte becomes two lowercase hex digits, zero-padded, so the 8 bytes give
                    // 16 characters; 0x06 becomes "06", not "6".
                    for (int i = 0; i < 8; i++) {
                        String st = Integer.toHexString(txbuff[i] & 0x00ff);
                        if (st.length() == 1) hex = hex + "0";
                        hex += st;
                    }
                    JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
                    int errorCode = reply.get("code").getAsInt();
                    if (errorCode == 0) {//请求设备信息返回信息正确
                        String data = reply.get("data").getAsString();
                        byte[] ret = new byte[data.length() / 2];
                        for (int i = 0; i < data.length() / 2; i++) {
                            ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                        }
                        int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                        int crc_h = 0x0000;
                        int crc_l = 0x0000;

                        crc_h = ((int) ret[ret.length - 1] & 0x00ff);
                        crc_l = ((int) ret[ret.length - 2] & 0x00ff);

                        // On a checked reply, power and cached byte 4 flip locally so the icon
                        // changes at once; the Refresh started afterwards re-reads the device's
                        // actual state.
                        if (crc1 == (crc_h << 8 | crc_l)) {
                            System.out.println("开关机,校验正确");
                            if (power == 0) {
                                power = 1;
                                MyApplication.ret[4] = (byte) (1 | fnc_bit | fnh_bit | anl_bit | valve_bit | rtd_open_bit | temp_manual_bit);
                                myHandler.sendEmptyMessage(power_msg2);
                            } else {
                                power = 0;
                                MyApplication.ret[4] = (byte) (0 | fnc_bit | fnh_bit | anl_bit | valve_bit | rtd_open_bit | temp_manual_bit);
                                myHandler.sendEmptyMessage(power_msg1);
                            }
                            Thread refresh = new Thread() {
                                public void run() {
                                    Refresh();
                                }
                            };
                            refresh.start();
                            return;
                        }
                        System.out.println("开关机,校验失败");
                    }
                    System.out.println("开关机失败");
                    // Any failure, whether a service error or a CRC mismatch, ends here with the
                    // failure toast and no local change.
                    myHandler.sendEmptyMessage(power_msg3);
                }
            };
            powerThread.start();
        }
    });
    ll_mode.setOnClickListener(new OnClickListener() {//模式改变
        public void onClick(View v) {
            System.out.println("模式按下");
            Thread loopThread = new Thread() {
                public void run() {
                    myHandler.sendEmptyMessage(progress_msg);
                    String hex = "";
                    int crc;
                    byte txbuff[] = new byte[10];
                    txbuff[0] = 0x01;
                    txbuff[1] = 0x06;
                    txbuff[2] = 0x00;
                    txbuff[3] = 0x02;
                    // Frame for register 2: byte 4 is the loop byte, byte 5 resends sen. With
                    // loop_backup 2, manual (loop 0) sends 0x02|0x20 = 0x22. Auto with temp_manual
                    // 0 sends 0x20, which is manual. Auto with temp_manual 1 sends 0x22.
                    if (loop == 0)
                        txbuff[4] = (byte) loop_backup;
                    else if (temp_manual == 0)
                        txbuff[4] = 0;
                    else
                        txbuff[4] = (byte) loop_backup;
                    // The compound assignment narrows the int back to a byte, so the high nibble
                    // always keeps loop_backup.
                    txbuff[4] |= loop_backup << 4;
                    txbuff[5] = (byte) sen;
                    crc = MyApplication.Modbus_CRC16(txbuff, 6);
                    txbuff[6] = (byte) (crc & 0x00ff);
                    txbuff[7] = (byte) ((crc >> 8) & 0x00ff);

                    for (int i = 0; i < 8; i++) {
                        String st = Integer.toHexString(txbuff[i] & 0x00ff);
                        if (st.length() == 1) hex = hex + "0";
                        hex += st;
                    }
                    JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
                    int errorCode = reply.get("code").getAsInt();
                    if (errorCode == 0) {//请求设备信息返回信息正确
                        System.out.println("模式切换成功");
                        String data = reply.get("data").getAsString();
                        byte[] ret = new byte[data.length() / 2];
                        for (int i = 0; i < data.length() / 2; i++) {
                            ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                        }
                        int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                        int crc_h = 0x0000;
                        int crc_l = 0x0000;
                        crc_h = ((int) ret[ret.length - 1] & 0x00ff);
                        crc_l = ((int) ret[ret.length - 2] & 0x00ff);

                        if (crc1 == (crc_h << 8 | crc_l)) {
                            System.out.println("模式切换,校验正确");
                            // The same three-way test as when the frame was built picks the local
                            // result; cached byte 7 is set to the byte that was sent, so a redraw
                            // before Refresh finishes already shows the new mode.
                            if (loop == 0) {
                                loop = loop_backup;
                                MyApplication.ret[7] = (byte) (loop_backup << 4 | loop);
                                myHandler.sendEmptyMessage(loop_msg2);
                            } else if (temp_manual == 0) {
                                loop = 0;
                                MyApplication.ret[7] = 0;
                                MyApplication.ret[7] = (byte) (loop_backup << 4 | loop);
                                myHandler.sendEmptyMessage(loop_msg1);
                            } else {
                                loop = loop_backup;
                                MyApplication.ret[7] = (byte) (loop_backup << 4 | loop);
                                myHandler.sendEmptyMessage(loop_msg2);
                            }
                            Thread refresh = new Thread() {
                                public void run() {
                                    Refresh();
                                }
                            };
                            refresh.start();
                            return;
                        }
                        System.out.println("模式切换,校验失败");
                    }
                    System.out.println("模式切换失败");
                    myHandler.sendEmptyMessage(loop_msg3);
                }
            };
            loopThread.start();
        }
    });
    ll_setting.setOnLongClickListener(new OnLongClickListener() {
        public boolean onLongClick(View v) {
            Intent intent = new Intent();
            // hard_ver is read unsigned and checked by range: 0x00–0x0F opens the general screen,
            // 0x40–0x4F the hybrid one, 0x80–0x8F the RF one; any other value only shows a toast.
            if ((hard_ver & 0xff) >= 0x00 && (hard_ver & 0xff) <= 0x0f) {
                intent.setClass(mContext, AdvanceSettingGeneral.class);
                startActivity(intent);

            } else if ((hard_ver & 0xff) >= 0x40
                    && (hard_ver & 0xff) <= 0x4f) {
                intent.setClass(mContext, AdvanceSettingHybrid.class);
                startActivity(intent);

            } else if ((hard_ver & 0xff) >= 0x80
                    && (hard_ver & 0xff) <= 0x8f) {
                intent.setClass(mContext, AdvanceSettingRF.class);
                startActivity(intent);
            } else
                Toast.makeText(mContext, "unknown error", Toast.LENGTH_SHORT).show();
            return true;
        }
    });
    ll_lock.setOnClickListener(new OnClickListener() {//键锁
        public void onClick(View v) {
            System.out.println("键锁按下");
            Thread remoteThread = new Thread() {
                public void run() {
                    myHandler.sendEmptyMessage(progress_msg);
                    byte txbuff[] = new byte[10];//设置发送的信息
                    txbuff[0] = 0x01;
                    txbuff[1] = 0x06;
                    txbuff[2] = 0;
                    txbuff[3] = 0;

                    // Same register as the power frame: byte 4 toggles the lock and byte 5 resends
                    // the current flag byte, power included, so only the lock changes.
                    if (remote == 0) {
                        txbuff[4] = 1;
                    } else {
                        txbuff[4] = 0;
                    }
                    txbuff[5] = (byte) (power | fnc << 1 | fnh << 2 | anl << 3 | valve << 4 | rtd_open << 5 | temp_manual << 6);

                    String hex = "";
                    int crc = MyApplication.Modbus_CRC16(txbuff, 6);
                    txbuff[6] = (byte) (crc & 0x00ff);
                    txbuff[7] = (byte) ((crc >> 8) & 0x00ff);

                    for (int i = 0; i < 8; i++) {
                        String st = Integer.toHexString(txbuff[i] & 0x00ff);
                        if (st.length() == 1) hex = hex + "0";
                        hex += st;
                    }
                    JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
                    int errorCode = reply.get("code").getAsInt();
                    if (errorCode == 0) {//请求设备信息返回信息正确
                        System.out.println("键盘锁设置成功");
                        String data = reply.get("data").getAsString();
                        byte[] ret = new byte[data.length() / 2];
                        for (int i = 0; i < data.length() / 2; i++) {
                            ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                        }
                        int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                        int crc_h = 0x0000;
                        int crc_l = 0x0000;
                        crc_h = ((int) ret[ret.length - 1] & 0x00ff);
                        crc_l = ((int) ret[ret.length - 2] & 0x00ff);

                        // No Refresh follows a lock change; only cached byte 3 and the static
                        // remote are updated.
                        if (crc1 == (crc_h << 8 | crc_l)) {
                            System.out.println("键盘锁设置,校验正确");
                            if (remote == 0) {
                                remote = 1;
                                MyApplication.ret[3] = (byte) 1;
                                myHandler.sendEmptyMessage(remote_msg2);
                            } else {
                                remote = 0;
                                MyApplication.ret[3] = (byte) 0;
                                myHandler.sendEmptyMessage(remote_msg1);
                            }
                            return;
                        }
                        System.out.println("键盘锁设置,校验失败");
                    }
                    System.out.println("键盘锁设置失败");
                    myHandler.sendEmptyMessage(remote_msg3);
                }
            };
            remoteThread.start();
        }
    });
    ll_time.setOnClickListener(new OnClickListener() {//设置时间
        public void onClick(View v) {
            System.out.println("时钟同步按下");
            Thread rtc = new Thread() {
                public void run() {
                    myHandler.sendEmptyMessage(progress_msg);
                    String hex = "";
                    int crc;
                    // Write-multiple frame (function 0x10) from register 8 for 2 registers and 4
                    // data bytes: hour, minute, second, week, then 2 CRC bytes, 13 in all. Reply
                    // bytes 19 to 22 read the same fields back.
                    byte txbuff[] = new byte[13];
                    txbuff[0] = 0x01;
                    txbuff[1] = 0x10;
                    txbuff[2] = 0x00;
                    txbuff[3] = 0x08;
                    txbuff[4] = 0x00;
                    txbuff[5] = 0x02;
                    txbuff[6] = 0x04;

                    Time t = new Time();
                    t.setToNow(); // 取得系统时间。
                    // Built only for the log line; the frame uses t and week directly.
                    String nowtime = (t.year) + "年 " + (t.month + 1) + "月 "
                            + t.monthDay + "日 " + (t.hour) + "h " + (t.minute)
                            + "m " + (t.second);
                    System.out.println("msg:" + nowtime);

                    // Calendar counts Sunday as 1 through Saturday as 7. The shift gives Monday 1
                    // to Saturday 6 and Sunday 7, the numbering initView expects: Wednesday 4
                    // becomes 3, Sunday 1 becomes 7.
                    int week = Calendar.getInstance()
                            .get(Calendar.DAY_OF_WEEK);
                    if (week >= Calendar.MONDAY)
                        week--;
                    else
                        week = 7;

                    txbuff[7] = (byte) t.hour;
                    txbuff[8] = (byte) t.minute;
                    txbuff[9] = (byte) t.second;
                    txbuff[10] = (byte) week;
                    crc = MyApplication.Modbus_CRC16(txbuff, txbuff.length - 2);
                    txbuff[txbuff.length - 2] = (byte) (crc & 0x00ff);
                    txbuff[txbuff.length - 1] = (byte) ((crc >> 8) & 0x00ff);

                    // The loop covers the whole 13-byte buffer, CRC included, so the hex string is
                    // 26 characters long.
                    for (byte b : txbuff) {
                        String st = Integer.toHexString(b & 0x00ff);
                        if (st.length() == 1) hex = hex + "0";
                        hex += st;
                    }
                    JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
                    int errorCode = reply.get("code").getAsInt();
                    if (errorCode == 0) {//请求设备信息返回信息正确
                        System.out.println("时钟同步成功");
                        String data = reply.get("data").getAsString();
                        byte[] ret = new byte[data.length() / 2];
                        for (int i = 0; i < data.length() / 2; i++) {
                            ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                        }
                        int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                        int crc_h = 0x0000;
                        int crc_l = 0x0000;
                        crc_h = ((int) ret[ret.length - 1] & 0x00ff);
                        crc_l = ((int) ret[ret.length - 2] & 0x00ff);

                        if (crc1 == (crc_h << 8 | crc_l)) {
                            System.out.println("时钟同步,校验正确");
                            // The local clock fields take the sent values so time_msg1 shows them
                            // at once; the Refresh started next re-reads them from the device.
                            rtc_hour = t.hour;
                            rtc_min = t.minute;
                            rtc_sec = t.second;
                            rtc_week = week;

                            myHandler.sendEmptyMessage(time_msg1);
                            Thread refresh = new Thread() {
                                public void run() {
                                    Refresh();
                                }
                            };
                            refresh.start();
                            return;
                        }
                        System.out.println("时钟同步,校验失败");
                    }
                    System.out.println("时钟同步失败");
                    myHandler.sendEmptyMessage(time_msg3);
                }
            };
            rtc.start();
        }
    });
    ll_type.setOnClickListener(new OnClickListener() {//设置种类
        public void onClick(View v) {
            // Each of the four sheet items passes its own which value to chooseType, which stores
            // which + 1 as the type.
            new ActionSheetDialog(mContext).builder().setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setTitle(getString(R.string.mode_selection))
                    .addSheetItem(getString(R.string.wind_disc_cooling_mode),
                            SheetItemColor.Blue, R.drawable.type_cold,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    chooseType(which);
                                }
                            })
                    .addSheetItem(getString(R.string.wind_disk_heating_mode),
                            SheetItemColor.Blue, R.drawable.type_hot,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    chooseType(which);
                                }
                            })
                    .addSheetItem(getString(R.string.floor_heating_type),
                            SheetItemColor.Blue,
                            R.drawable.type_floor_heating,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    chooseType(which);
                                }
                            })
                    .addSheetItem(
                            getString(R.string.heating_mode_of_wind_disk_floor_heating),
                            SheetItemColor.Blue,
                            R.drawable.type_hot_floor_heating,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    chooseType(which);
                                }
                            }).show();

        }
    });
    ll_speed.setOnClickListener(new OnClickListener() {//设置风速
        public void onClick(View v) {
            // Each sheet item passes its which value straight to chooseSpeed, which sends it as
            // the speed nibble.
            new ActionSheetDialog(mContext)
                    .builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setTitle(getString(R.string.wind_speed))
                    .addSheetItem(getString(R.string.low_speed),
                            SheetItemColor.Blue, R.drawable.wind_low,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {

                                    chooseSpeed(which);
                                }
                            })
                    .addSheetItem(getString(R.string.middle_speed),
                            SheetItemColor.Blue, R.drawable.wind_middle,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {

                                    chooseSpeed(which);
                                }
                            })
                    .addSheetItem(getString(R.string.high_speed),
                            SheetItemColor.Blue, R.drawable.wind_high,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {

                                    chooseSpeed(which);
                                }
                            })
                    .addSheetItem(getString(R.string.auto_speed),
                            SheetItemColor.Blue, R.drawable.wind_auto,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {

                                    chooseSpeed(which);
                                }
                            }).show();

        }
    });

}

//选择type(制冷/制热/地暖/制热地暖)
private void chooseType(int which) {
    // Writes register 7: byte 4 resends dly unchanged, byte 5 puts the new type in the high nibble
    // and the current speed in the low one. For example which 1 with speed 2 gives type 2 and byte
    // 0x22.
    Log.e("which", "which=" + which);
    Thread settype = new Thread() {
        @Override
        public void run() {
            myHandler.sendEmptyMessage(progress_msg);
            String hex = "";
            byte txbuff[] = new byte[10];
            txbuff[0] = 0x01;
            txbuff[1] = 0x06;
            txbuff[2] = 0x00;
            txbuff[3] = 0x07;
            txbuff[4] = (byte) dly;
            // type is set before the frame is sent, so it holds the new value even when the write
            // fails, until the next initView reads byte 18 again.
            type = which + 1;
            txbuff[5] = (byte) ((type) << 4 | speed);
            int crc = MyApplication.Modbus_CRC16(txbuff, 6);
            txbuff[6] = (byte) (crc & 0x00ff);
            txbuff[7] = (byte) ((crc >> 8) & 0x00ff);
            for (int i = 0; i < 8; i++) {
                String st = Integer.toHexString(txbuff[i] & 0x00ff);
                if (st.length() == 1) hex = hex + "0";
                hex += st;
            }
            JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
            int errorCode = reply.get("code").getAsInt();
            if (errorCode == 0) {//请求设备信息返回信息正确
                String data = reply.get("data").getAsString();
                byte[] ret = new byte[data.length() / 2];
                for (int i = 0; i < data.length() / 2; i++) {
                    ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                }
                int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                int crc_h = 0x0000;
                int crc_l = 0x0000;
                crc_h = ((int) ret[ret.length - 1] & 0x00ff);
                crc_l = ((int) ret[ret.length - 2] & 0x00ff);

                // On a checked reply the icons and theme switch through type_msg, then Refresh
                // reloads the cache, including byte 18.
                if (crc1 == (crc_h << 8 | crc_l)) {
                    Message msg = new Message();
                    msg.what = type_msg;
                    msg.arg1 = type;
                    myHandler.sendMessage(msg);
                    Thread refresh = new Thread() {
                        public void run() {
                            Refresh();
                        }
                    };
                    refresh.start();
                    return;
                }
            }
            myHandler.sendEmptyMessage(typefail_msg);
        }
    };
    settype.start();
}

//选择风速
private void chooseSpeed(final int s) {
    // Uses the same register as chooseType: byte 5 keeps the current type and puts s in the low
    // nibble, so type 3 with s 4 gives 0x34.
    Thread speedThread = new Thread() {
        @Override
        public void run() {
            myHandler.sendEmptyMessage(progress_msg);
            String hex = "";
            byte txbuff[] = new byte[10];
            txbuff[0] = 0x01;
            txbuff[1] = 0x06;
            txbuff[2] = 0x00;
            txbuff[3] = 0x07;
            txbuff[4] = (byte) dly;
            // speed changes before the send. On success no Refresh follows and cached byte 18
            // keeps its old value; only the icon changes through speed_msg.
            speed = s;
            txbuff[5] = (byte) ((type) << 4 | speed);
            int crc = MyApplication.Modbus_CRC16(txbuff, 6);
            txbuff[6] = (byte) (crc & 0x00ff);
            txbuff[7] = (byte) ((crc >> 8) & 0x00ff);
            for (int i = 0; i < 8; i++) {
                String st = Integer.toHexString(txbuff[i] & 0x00ff);
                if (st.length() == 1) hex = hex + "0";
                hex += st;
            }
            JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
            int errorCode = reply.get("code").getAsInt();
            if (errorCode == 0) {//请求设备信息返回信息正确
                String data = reply.get("data").getAsString();
                byte[] ret = new byte[data.length() / 2];
                for (int i = 0; i < data.length() / 2; i++) {
                    ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                }
                int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                int crc_h = 0x0000;
                int crc_l = 0x0000;
                crc_h = ((int) ret[ret.length - 1] & 0x00ff);
                crc_l = ((int) ret[ret.length - 2] & 0x00ff);

                if (crc1 == (crc_h << 8 | crc_l)) {
                    Message msg =new Message();
                    msg.what = speed_msg;
                    msg.arg1 = speed;
                    myHandler.sendMessage(msg);
                    return;
                }
                System.out.println("防冻设置,校验失败");
            }
            System.out.println("防冻设置失败");
            myHandler.sendEmptyMessage(speedfail_msg);
        }
    };
    speedThread.start();
}

/**
 * Replaces the temperature with the given text and disables everything but power and refresh, so a
 * switched-off or offline device can still be switched on or queried again. It doesn't touch
 * isOff; callers set that themselves.
 */
private void disable(int id) {
    txt_set_temp.setText(id);
    txt_set_temp0.setVisibility(View.GONE);
    ll_misc.setEnabled(false);
    ll_mode.setEnabled(false);
    ll_setting.setEnabled(false);
    ll_lock.setEnabled(false);
    ll_time.setEnabled(false);
    img_temp_sub.setEnabled(false);
    img_temp_add.setEnabled(false);
    myArcView.setEnabled(false);
    img_valve.setVisibility(View.GONE);

    time_schedule.setEnabled(false);
    ll_type.setEnabled(false);
    ll_speed.setEnabled(false);
}

/**
 * Reverses disable() but doesn't set the temperature text; every caller writes txt_set_temp right
 * after.
 */
private void enable() {
    ll_misc.setEnabled(true);
    txt_set_temp0.setVisibility(View.VISIBLE);
    ll_mode.setEnabled(true);
    ll_setting.setEnabled(true);
    ll_lock.setEnabled(true);
    ll_time.setEnabled(true);
    img_temp_sub.setEnabled(true);
    img_temp_add.setEnabled(true);
    myArcView.setEnabled(true);
    time_schedule.setEnabled(true);
    ll_type.setEnabled(true);
    ll_speed.setEnabled(true);

    // The valve indicator follows bit 4 of the last decoded flag byte.
    if (valve == 0)
        img_valve.setVisibility(View.GONE);
    else
        img_valve.setVisibility(View.VISIBLE);
}

/**
 * Sends the arc's current value as the new set point on a worker thread, then re-queries the
 * device on success.
 */
private class Set_Temp_Thread extends Thread {
    public void run() {
        myHandler.sendEmptyMessage(progress_msg);
        String hex = "";
        // The arc is read from the worker thread. When enabled, sv is progress + svl*2; when
        // disabled, 0 is sent. For svl 5 and progress 35, sv is 45 (22.5 degrees), sent as 0x2D.
        boolean setenable = myArcView.isEnabled();
        // This local sv shadows the static field, so the write-back below names the class to reach
        // the static one.
        int sv = 0;
        if (setenable) {
            int sv_temp = myArcView.getProgress();
            sv = sv_temp + svl * 2;
        }
        byte txbuff[] = new byte[10];
        int crc = 0;
        txbuff[0] = 0x01;
        txbuff[1] = 0x06;
        txbuff[2] = 0;
        txbuff[3] = 0x01;
        txbuff[4] = 0;
        // Frame for register 1: byte 4 is always 0 and byte 5 carries sv, matching cache bytes 5
        // and 6.
        txbuff[5] = (byte) sv;

        crc = MyApplication.Modbus_CRC16(txbuff, 6);
        txbuff[6] = (byte) (crc & 0x00ff);
        txbuff[7] = (byte) ((crc >> 8) & 0x00ff);

        for (int i = 0; i < 8; i++) {
            String st = Integer.toHexString(txbuff[i] & 0x00ff);
            if (st.length() == 1) hex = hex + "0";
            hex += st;
        }
        JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, hex);
        int errorCode = reply.get("code").getAsInt();
        if (errorCode == 0) {//请求设备信息返回信息正确
            System.out.println("设置温度成功");
            String data = reply.get("data").getAsString();
            byte[] ret = new byte[data.length() / 2];
            for (int i = 0; i < data.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
            }
            int crc1 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            int crc_h = 0x0000;
            int crc_l = 0x0000;
            crc_h = ((int) ret[ret.length - 1] & 0x00ff);
            crc_l = ((int) ret[ret.length - 2] & 0x00ff);
            if (crc1 == (crc_h << 8 | crc_l)) {

                System.out.println("设置温度响应,校验正确");
                // Cached byte 6 and the static sv change before Refresh runs, so a redraw in
                // between already shows the new set point.
                MyApplication.ret[6] = (byte) sv;
                ControlDeviceHybrid.sv = sv;
                myHandler.sendEmptyMessage(sv_msg1);

                Thread refresh = new Thread() {
                    public void run() {
                        Refresh();
                    }
                };
                refresh.start();
                return;
            }
            System.out.println("设置温度响应,校验失败");
        }
        System.out.println("设置温度失败");
        myHandler.sendEmptyMessage(sv_msg3);
    }
}

/**
 * True after myHandler2 shows an offline, reset or timeout state; initView then keeps the
 * disable() text and the arc disabled. Refresh clears it on any code-0 reply.
 */
private boolean isOff;
/**
 * 处理设备查询结果
 */
Handler myHandler2 = new Handler() {
    // Turns failed queries into UI. Codes -3, -7 and -100 disable the controls with an offline,
    // reset or timeout text and redraw with isOff set; other codes show a dialog with a matching
    // or generic message.
    @Override
    public void handleMessage(android.os.Message msg) {
        // the code of the request that sent the message
        int errorCode = msg.arg1;
        switch (msg.what) {
            // 257 only shows the spinner; 258 hides it and redraws like refresh_msg1.
            case 257:
                progressbar.setVisibility(View.VISIBLE);
                break;
            case 258://刷新设备信息成功
                progressbar.setVisibility(View.GONE);
                initView();
                break;
            case 259://校验失败
                progressbar.setVisibility(View.GONE);
                String errorText = "";
                if (errorCode == -1) {
                    errorText = getString(R.string.probe_list_code_error_1);
                } else if (errorCode == -2) {
                    errorText = getString(R.string.probe_list_code_error_2);
                } else if (errorCode == -3) {
                    // isOff must be set before initView runs, or its power branch would call
                    // enable() or disable(close) and replace the offline text; break skips the
                    // dialog.
                    disable(R.string.new_off_line);
                    isOff = true;
                    initView();
                    break;
                } else if (errorCode == -4) {
                    errorText = getString(R.string.probe_list_code_error_4);
                } else if (errorCode == -5) {
                    errorText = getString(R.string.probe_list_code_error_5);
                } else if (errorCode == -6) {
                    errorText = getString(R.string.probe_list_code_error_6);
                } else if (errorCode == -7) {
                    disable(R.string.reset);
                    isOff = true;
                    initView();
                    break;
                } else if (errorCode == -100) {
                    disable(R.string.time_out);
                    isOff = true;
                    initView();
                    break;
                } else {
                    errorText = getString(R.string.control_device_query_fail);
                }
                // The dialog has one confirm button with no listener, so it only closes.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(errorText);
                builder.setPositiveButton(getString(R.string.yes), null);
                builder.create().show();
                break;
            case 260://返回数据有错误时的处理
                progressbar.setVisibility(View.GONE);
                // errorText and builder are declared under case 259. A switch body is one scope, so
                // case 260 reuses them and assigns both before use.
                if (errorCode == -1) {
                    errorText = getString(R.string.probe_list_code_error_1);
                } else if (errorCode == -2) {
                    errorText = getString(R.string.probe_list_code_error_2);
                } else if (errorCode == -3) {
                    disable(R.string.new_off_line);
                    isOff = true;
                    initView();
                    break;
                } else if (errorCode == -4) {
                    errorText = getString(R.string.probe_list_code_error_4);
                } else if (errorCode == -5) {
                    errorText = getString(R.string.probe_list_code_error_5);
                } else if (errorCode == -6) {
                    errorText = getString(R.string.probe_list_code_error_6);
                } else if (errorCode == -7) {
                    disable(R.string.reset);
                    isOff = true;
                    initView();
                    break;
                } else if (errorCode == -100) {
                    disable(R.string.time_out);
                    isOff = true;
                    initView();
                    break;
                } else {
                    errorText = getString(R.string.control_device_query_fail);
                }
        builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(errorText);
                builder.setPositiveButton(getString(R.string.yes), null);
                builder.create().show();
                break;
        }
    }
    ;
};
}
