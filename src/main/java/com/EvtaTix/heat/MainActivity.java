/*
 * Main device-list screen of a heating-controller app. It loads a saved device list and a probe
 * history from files, merges fresh probe results into both, and shows one row per saved device.
 * Each row starts with placeholder values. One RefreshTask per device then fills it by polling the
 * device through openSdkPackaging.passThrough, checking a Modbus CRC16 and decoding temperatures,
 * power and type from the reply. Tapping a row runs the same poll on a worker thread into the
 * shared MyApplication.ret buffer and, through myHandler, opens a control screen. Long press
 * offers rename, lock toggle and delete, and DeviceList is written to file on pause, on exit,
 * after probes and after deletes.
 */
package com.EvtaTix.heat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.Voice.SelectAreaActivity;
import com.EvtaTix.heat.data.FileManager;
import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.DialogUtil;
import com.EvtaTix.heat.view.DragListAdapter;
import com.EvtaTix.heat.view.DragListView;
import com.EvtaTix.heat.view.OnResultInterface;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Passed to DragListAdapter as its OnResultInterface (see saveResult), and acts as the swipe
 * layout's OnRefreshListener for the pull-to-refresh gesture.
 */
public class MainActivity extends AppCompatActivity implements OnResultInterface, SwipeRefreshLayout.OnRefreshListener {

    private TextView txt_refresh;
    private RelativeLayout ivRefresh;
    private DragListView listView;
    private TextView txt_change;
    private RelativeLayout rel_change;
    private LinearLayout ll_probe, ll_config, ll_voice;
    private static int position;

    /**
     * History of probed devices, persisted under HISTORY_KEY. Probing adds and updates entries,
     * and this class removes none from the in-memory list.
     */
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<DeviceInfo>();
    /**
     * Devices shown as rows, persisted under DEVICE_KEY. Refresh builds row i of devices from
     * entry i, and item clicks, long presses and deletes index both lists with the same position.
     * This class reorders, edits and removes entries here but adds no new device.
     */
    private ArrayList<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();


    private Dialog progressbarDialog;
    private SwipeRefreshLayout mSwipeLayout;
    private DragListAdapter adapter = null;
    /**
     * Row maps backing the adapter, keyed by device_lock, device_name, device_mac, set_temp,
     * room_temp, power_on, DVType and device_state. RefreshTask finds its row by the device_mac
     * value.
     */
    ArrayList<Map<String, Object>> devices ;
    /**
     * Result code of the last Query. It is written on the worker thread and read by myHandler to
     * choose the text shown for message 260.
     */
    private int errorCode = 0;
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Created with the activity on the main thread, so it handles messages there. REFRESH_COMPLETE
     * probes, rebuilds the rows and then stops the swipe spinner. The spinner stops as soon as the
     * RefreshTasks are started, not when they finish.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    probe_and_update_List();
                    Refresh();
                    mSwipeLayout.setRefreshing(false);
                    break;

            }
        }
    };
    Context mContext;
    /**
     * Device chosen by the last row tap. myHandler copies its MAC and name into MyApplication
     * before a control screen opens.
     */
    private static DeviceInfo selectedDevice;
    private static String selectDeviceMac;
    private static String selectDeviceName;
    /**
     * Position of the row under the last long press. The nested dialog listeners read it when they
     * are clicked, not when they are created.
     */
    int editPosition;

    /**
     * If a saved state is present, the process is killed here instead of rebuilding the screen
     * from it. Otherwise the views are bound, the loading dialog is made and the adapter is wired
     * to the empty devices list. Data arrives later, from onResume.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null != savedInstanceState){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        setContentView(R.layout.activity_main);
        mContext = this;
        findView();
        progressbarDialog = DialogUtil.createLoadingDialog(mContext,getString(R.string.loading_dialog));
        devices = new ArrayList<Map<String, Object>>();
        // The adapter holds the same devices list that Refresh and RefreshTask change, so those
        // methods call notifyDataSetChanged instead of handing over a new list.
        adapter = new DragListAdapter(mContext, devices, this);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        setListener();
    }

    /**
     * Reloads both lists from file on every resume. A read that throws leaves the previous list in
     * place, and a null result is replaced with an empty list, so later code can index both lists
     * without null checks. MyApplication.DeviceList is given this same list object before probing
     * and the row rebuild.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        try {
            DeviceList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("DeviceList","DeviceList="+(DeviceList==null?null:DeviceList.size()));
        try {
            HistoryList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(DeviceList==null){
            DeviceList =new ArrayList<DeviceInfo>();
        }
        if(HistoryList==null){
            HistoryList =new ArrayList<DeviceInfo>();
        }
        MyApplication.DeviceList = DeviceList;
        probe_and_update_List();
        Refresh();

        super.onResume();
    }

    /**
     * Saves DeviceList so that reordering from saveResult and in-memory name or lock changes are
     * on disk once the activity is paused.
     */
    @Override
    protected void onPause() {
        //持久化设备列表至硬盘
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getString(R.string.is_quit));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // System.exit skips onPause, so the device list is saved here before the process
                // ends.
                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                System.exit(0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Besides binding views, registers this activity as the swipe layout's refresh listener and
     * sets its spinner colour.
     */
    private void findView() {
        txt_refresh = (TextView) findViewById(R.id.txt_refresh);
        ivRefresh = (RelativeLayout) findViewById(R.id.iv_refresh);

        listView = (DragListView) findViewById(R.id.device_list_view);

        ll_probe = (LinearLayout) findViewById(R.id.ll_probe);
        ll_config = (LinearLayout) findViewById(R.id.ll_config);
        ll_voice = (LinearLayout) findViewById(R.id.ll_voice);

        txt_change = (TextView) findViewById(R.id.txt_drag_menu);
        rel_change = (RelativeLayout) findViewById(R.id.rel_drag_menu);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.progress_color);
    }

    /**
     * For each device returned by probeList, copies name, key, lock, password, subdevice and type
     * onto every DeviceList and HistoryList entry with the same MAC. A probed MAC missing from
     * HistoryList is appended, but DeviceList never gains entries here. Runs synchronously on the
     * calling thread. Example: probing A and B with DeviceList [A] and HistoryList [] updates A in
     * DeviceList and leaves HistoryList as [A, B].
     */
    public void probe_and_update_List() {
        ArrayList<DeviceInfo> list = openSdkPackaging.probeList();
        for(int a = 0;a< list.size();a++){
            DeviceInfo deviceInfo = list.get(a);
            for(int b=0;b<DeviceList.size();b++){
                if(deviceInfo.getMac().equals(DeviceList.get(b).getMac())){
                    DeviceList.get(b).setName(deviceInfo.getName());
                    DeviceList.get(b).setKey(deviceInfo.getKey());
                    DeviceList.get(b).setLock(deviceInfo.getLock());
                    DeviceList.get(b).setPassword(deviceInfo.getPassword());
                    DeviceList.get(b).setSubdevice(deviceInfo.getSubdevice());
                    DeviceList.get(b).setType(deviceInfo.getType());

                }
            }
            // Cleared by any MAC match, so a probed device is appended only when no history entry
            // shares its MAC.
            boolean notInHistory = true;
            for(int c=0;c<HistoryList.size();c++){
                if(deviceInfo.getMac().equals(HistoryList.get(c).getMac())){
                    HistoryList.get(c).setName(deviceInfo.getName());
                    HistoryList.get(c).setKey(deviceInfo.getKey());
                    HistoryList.get(c).setLock(deviceInfo.getLock());
                    HistoryList.get(c).setPassword(deviceInfo.getPassword());
                    HistoryList.get(c).setSubdevice(deviceInfo.getSubdevice());
                    HistoryList.get(c).setType(deviceInfo.getType());

                    notInHistory = false;
                }
            }
            if(notInHistory){
                HistoryList.add(deviceInfo);
            }
            // The history file is rewritten after each probed device, so n results mean n writes,
            // and an empty probe means none.
            FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
        }

        // DeviceList is written even when nothing was probed.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
    }

    /**
     * Polls the selected device with a fixed passThrough request, on the worker thread started by
     * a row tap. The reply hex is unpacked into the shared MyApplication.ret, and then one message
     * goes to myHandler: 258 when the CRC matches, 259 when it does not, 260 when the SDK code is
     * non-zero. errorCode is stored first so that case 260 can pick its text.
     */
    public void Query() {
        JsonObject out = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
        errorCode = out.get(DVConstants.CODE).getAsInt();
        if (errorCode == 0) {
            String Data = out.get(DVConstants.DATA).getAsString();
            // Each pair of hex characters becomes one byte. "0A" gives 10, and "FF" gives 255,
            // stored as -1 after the cast. An odd trailing character is dropped by the integer
            // division.
            for (int a = 0; a < Data.length()/2 ; a++) {
                MyApplication.ret[a] = (byte) Integer.parseInt(Data.substring(a * 2, a * 2 + 2), 16);
            }
            // The CRC covers every byte except the last two, which hold the received CRC low byte
            // first. With 5 bytes, the CRC is computed over ret[0..2] and compared with ret[4] <<
            // 8 | ret[3]. The & 0xff masks stop sign extension for bytes above 127.
            int crc = MyApplication.Modbus_CRC16(MyApplication.ret, (Data.length()/2) - 2);
            int crcHigh = (MyApplication.ret[Data.length()/2 - 1]&0xff) << 8;
            int receivedCrc = crcHigh | (MyApplication.ret[Data.length()/2 - 2]&0xff);
            if (crc == receivedCrc) {
                System.out.println("校验正确");
                myHandler.sendEmptyMessage(258);
            }else {
                System.out.println("设备查询失败");
                myHandler.sendEmptyMessage(259);
            }
        } else {
            System.out.println("设备查询失败");
            myHandler.sendEmptyMessage(260);
        }
    }

    /**
     * Built on the main thread, so it gets Query's messages there and may touch dialogs and start
     * activities. Each message first publishes DeviceList and the selected MAC and name into
     * MyApplication statics. 257 shows the loading dialog; 258, 259 and 260 dismiss it and then
     * open a control screen or show an error.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MyApplication.DeviceList = DeviceList;
            MyApplication.selectDeviceMac = selectDeviceMac;
            MyApplication.selectDeviceName = selectDeviceName;
            byte hard_ver = MyApplication.ret[47];
            switch (msg.what) {
                case 258:
                    progressbarDialog.dismiss();
                    // Both branches of this bit test choose the screen by the same hard_ver
                    // ranges. 64 to 79 opens ControlDeviceHybrid, and any other value, including 0
                    // to 15 and 128 to 143, opens ControlDeviceGeneral. For a hard_ver byte of
                    // -70, & 0xff gives 186, which falls to the last else.
                    if ((MyApplication.ret[4]&0x01)!=0) {
                        if ((hard_ver&0xff) >= 0 && (hard_ver&0xff) <= 15) {
                            Intent ControlDeviceGeneralActivity = new Intent(mContext, ControlDeviceGeneral.class);
                            MainActivity.this.startActivity(ControlDeviceGeneralActivity);
                        } else if ((hard_ver&0xff) >= 64 && (hard_ver&0xff) <= 79) {
                            Intent ControlDeviceHybridActivity = new Intent(mContext, ControlDeviceHybrid.class);
                            MainActivity.this.startActivity(ControlDeviceHybridActivity);
                        } else if ((hard_ver&0xff) >= 128 && (hard_ver&0xff) <= 143) {
                            Intent ControlDeviceGeneralActivity = new Intent(mContext, ControlDeviceGeneral.class);
                            MainActivity.this.startActivity(ControlDeviceGeneralActivity);
                        } else {
                            Intent ControlDeviceGeneralActivity = new Intent(mContext, ControlDeviceGeneral.class);
                            MainActivity.this.startActivity(ControlDeviceGeneralActivity);
                        }
                    } else {
                        if ((hard_ver&0xff) >= 0 && (hard_ver&0xff) <= 15) {
                            Intent ControlDeviceGeneralActivity = new Intent(mContext, ControlDeviceGeneral.class);
                            MainActivity.this.startActivity(ControlDeviceGeneralActivity);
                        } else if ((hard_ver&0xff) >= 64 && (hard_ver&0xff) <= 79) {
                            Intent ControlDeviceHybridActivity = new Intent(mContext, ControlDeviceHybrid.class);
                            MainActivity.this.startActivity(ControlDeviceHybridActivity);
                        } else if ((hard_ver&0xff) >= 128 && (hard_ver&0xff) <= 143) {
                            Intent ControlDeviceGeneralActivity = new Intent(mContext, ControlDeviceGeneral.class);
                            MainActivity.this.startActivity(ControlDeviceGeneralActivity);
                        } else {
                            Intent ControlDeviceGeneralActivity = new Intent(mContext, ControlDeviceGeneral.class);
                            MainActivity.this.startActivity(ControlDeviceGeneralActivity);
                        }
                    }
                    break;
                case 260:
                    progressbarDialog.dismiss();

                    String str;
                    // Codes -1 to -7 each map to their own string, and any other non-zero code
                    // gets the generic query failure text.
                    if (errorCode == -1) {
                        str = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        str = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        str = getString(R.string.probe_list_code_error_3);
                    } else if (errorCode == -4) {
                        str = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        str = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        str = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        str = getString(R.string.probe_list_code_error_7);
                    } else {
                        str = getString(R.string.control_device_query_fail);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(str);
                    builder.setPositiveButton(getString(R.string.yes), null);
                    builder.create().show();
                    break;
                case 259:
                    progressbarDialog.dismiss();

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(R.string.control_device_query_fail);
                    builder1.setPositiveButton(getString(R.string.yes), null);
                    builder1.create().show();
                    break;
                case 257:
                    progressbarDialog.show();
                    break;
            }
        }
    };

    /**
     * Edits the history file's copy, not the in-memory HistoryList. When isDelete is false, every
     * entry with the MAC is renamed; in both cases the file is rewritten once per matching entry.
     * Nothing is written when the read gives null, an empty list or no match. Read errors reach
     * the caller as IOException.
     */
    private void updateProbeDeviceList(String mac, String name, boolean isDelete) throws IOException {
        @SuppressWarnings("unchecked")
        ArrayList<DeviceInfo> history = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        if (history != null && history.size() > 0) {
            for (int a = 0; a < history.size(); a++) {
                if (history.get(a).getMac().equals(mac)) {
                    if (!isDelete) {
                        history.get(a).setName(name);
                    }
                    FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, history);
                }
            }
        }
    }

    /**
     * Rebuilds every row from DeviceList with placeholders ("--°C", gray power icon, DVType 0,
     * init state icon). It then starts one RefreshTask per device on the thread-pool executor, so
     * the polls run in parallel and each fills its own row when done. Nothing happens when
     * DeviceList is empty.
     */
    public void Refresh() {
        if(DeviceList.size()>0) {
            Map<String, Object> map;
            devices.clear();
            for (int a = 0; a < DeviceList.size(); a++) {
                map = new HashMap<String, Object>();
                DeviceInfo deviceInfo = DeviceList.get(a);
                // Any non-zero lock shows as 1, so the row only sees locked or unlocked.
                if (deviceInfo.lock == 0) {
                    map.put("device_lock", 0);
                } else {
                    map.put("device_lock", 1);
                }
                map.put("device_name", deviceInfo.getName());
                map.put("device_mac", deviceInfo.getMac());

                map.put("set_temp", "--°C");
                map.put("room_temp", "--°C");
                map.put("power_on", R.drawable.power_on_off_gray);
                map.put("DVType", 0);
                map.put("device_state", R.drawable.s_init);
                devices.add(map);
                adapter.notifyDataSetChanged();
            }
            for (int a = 0; a < DeviceList.size(); a++) {
                new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceList.get(a).getMac());
            }
        }
    }

    /**
     * Wires every tap target on the screen. Both refresh controls probe and rebuild, and only the
     * icon also shows a toast.
     */
    private void setListener() {
        txt_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probe_and_update_List();
                Refresh();
            }
        });
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probe_and_update_List();
                Refresh();
                Toast.makeText(MainActivity.this, getString(R.string.refresh_hint), Toast.LENGTH_LONG).show();
            }
        });
        rel_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DragListView.FLAG is a static field read outside this class. The label text and
                // the swipe layout's enabled state are flipped together with it, and swipe refresh
                // is off while FLAG is true.
                if (DragListView.FLAG) {
                    DragListView.FLAG = false;
                    txt_change.setText(R.string.main_change_edit);
                    mSwipeLayout.setEnabled(true);
                } else {
                    DragListView.FLAG = true;
                    txt_change.setText(R.string.main_change_move);
                    mSwipeLayout.setEnabled(false);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
                // Message 257 is only queued here, so this tap's dialog is not yet shown when
                // isShowing is checked. The early return fires only while the dialog from an
                // earlier tap is still up.
                myHandler.sendEmptyMessage(257);
                if(progressbarDialog!=null && progressbarDialog.isShowing()){
                    return;
                }
                // The selection is stored in statics before the thread starts, because Query reads
                // selectDeviceMac on that thread.
                selectedDevice = DeviceList.get(itemPosition);
                selectDeviceMac = selectedDevice.getMac();
                selectDeviceName = selectedDevice.getName();
                // passThrough runs off the main thread here, and its result comes back only
                // through myHandler.
                new Thread(){
                    @Override
                    public void run() {
                        Query();
                    }
                }.start();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
                System.out.println("长按");
                // The menu has three items: rename, lock or unlock depending on the current lock,
                // and delete. which is the item index 0, 1 or 2.
                editPosition = itemPosition;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.main_edit) + DeviceList.get(editPosition).mac);
                String txt;
                if(DeviceList.get(editPosition).lock == 0){
                    txt = getString(R.string.main_lock);
                }else{
                    txt = getString(R.string.main_unlock);
                }
                // Gives the nested listener a variable it can capture. It holds the lock or unlock
                // label chosen above and is reused in the failure toast.
                String finalTxt = txt;
                builder.setItems(new String[]{getString(R.string.main_modify), txt, getString(R.string.main_delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                final LinearLayout haveEditText_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.modify_device_name, null);
                                final TextView tv_name = (TextView) haveEditText_layout.findViewById(R.id.name);
                                tv_name.setText(DeviceList.get(editPosition).name);
                                new AlertDialog.Builder(mContext)
                                        .setTitle(getString(R.string.main_modify) + "\n" + DeviceList.get(editPosition).mac)
                                        .setView(haveEditText_layout)
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The current lock is passed along with the new
                                                // name. On code 0, the new name goes into DeviceList
                                                // and the history file and the rows are rebuilt. The
                                                // device file is written later, by onPause or a
                                                // probe.
                                                JsonObject out = openSdkPackaging.ChangeNameOrLock(DeviceList.get(editPosition).mac, tv_name.getText().toString(), DeviceList.get(editPosition).getLock());
                                                if ((out.get(DVConstants.CODE).getAsInt() == 0)) {
                                                    DeviceList.get(editPosition).setName(tv_name.getText().toString());
                                                    try {
                                                        updateProbeDeviceList(DeviceList.get(editPosition).mac, tv_name.getText().toString(), false);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Refresh();
                                                } else {
                                                    Toast.makeText(mContext,R.string.main_modify_fail,Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).setNegativeButton(getString(R.string.cancel), null).create().show();
                                break;
                            case 1:
                                new AlertDialog.Builder(mContext)
                                        .setTitle(finalTxt + "\n" + DeviceList.get(editPosition).mac)
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                JsonObject out;
                                                // The request asks for the opposite of the stored
                                                // lock: 0 sends 1, and any other value sends 0. Only
                                                // after code 0 is the local lock flipped the same
                                                // way and the rows rebuilt. On failure the list is
                                                // unchanged and a toast names the action.
                                                int lock = DeviceList.get(editPosition).lock;
                                                if(lock == 0){
                                                    out = openSdkPackaging.ChangeNameOrLock(DeviceList.get(editPosition).mac,DeviceList.get(editPosition).name,1);
                                                }else{
                                                    out = openSdkPackaging.ChangeNameOrLock(DeviceList.get(editPosition).mac,DeviceList.get(editPosition).name,0);
                                                }

                                                if ((out.get(DVConstants.CODE).getAsInt()==0)) {
                                                    if(DeviceList.get(editPosition).lock == 0){
                                                        DeviceList.get(editPosition).setLock(1);
                                                    }else{
                                                        DeviceList.get(editPosition).setLock(0);
                                                    }
                                                    Refresh();
                                                }else{
                                                    Toast.makeText(mContext,finalTxt+getString(R.string.fail),Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).setNegativeButton(getString(R.string.cancel), null).create().show();
                                break;
                            case 2:
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.main_delete) + "\n" + DeviceList.get(editPosition).mac);
                                // The confirm handler comes from setPositiveButton below and uses
                                // editPosition as it stands when the button is clicked.
                                setPositiveButton(builder);
                                setNegativeButton(builder).create().show();

                                break;
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });
        ll_probe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ProbeDeviceActivity.class);
                startActivity(intent);
            }
        });
        ll_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ConfigDeviceActivity.class);
                startActivity(intent);
            }
        });
        ll_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, SelectAreaActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Delete confirm. The row is removed from devices and the adapter is reattached.
     * updateProbeDeviceList is then called with isDelete true, which keeps history entries as they
     * are and rewrites the file. Finally the entry leaves DeviceList, which is saved. The MAC is
     * read from DeviceList before the remove call, because afterwards editPosition points at a
     * different device or past the end.
     */
    private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
        return builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("单击了【确定】按钮！");
                devices.remove(editPosition);
                listView.setAdapter(adapter);
                try {
                    updateProbeDeviceList(DeviceList.get(editPosition).mac,"",true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                DeviceList.remove(editPosition);
                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
            }
        });
    }

    /**
     * Cancel handler that only logs; AlertDialog closes itself after a button click.
     */
    private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
        return builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("单击了【取消】按钮！");
            }
        });
    }

    /**
     * Reorders DeviceList to match the given rows, matching each row to the first DeviceList entry
     * with the same device_mac. Devices with no matching row are dropped, and two rows with one
     * MAC add that device twice. Example: rows B, A with DeviceList [A, B, C] leave [B, A]. The
     * list object is cleared and refilled in place, so MyApplication.DeviceList, which holds the
     * same object after onResume, sees the new order.
     */
    @Override
    public void saveResult(ArrayList<Map<String, Object>> map) {
        ArrayList<DeviceInfo> orderedDevices = new  ArrayList<DeviceInfo>();
        for (int a = 0; a < map.size(); a++) {
            for (int b = 0; b < DeviceList.size(); b++) {
                if (DeviceList.get(b).getMac().equals(map.get(a).get("device_mac").toString())) {
                    orderedDevices.add(DeviceList.get(b));
                    break;
                }
            }
        }
        DeviceList.clear();
        for (DeviceInfo s : orderedDevices) {
            DeviceList.add(s);
        }
    }

    /**
     * Posts REFRESH_COMPLETE with no delay, so the probe and rebuild run on the main thread after
     * this gesture callback returns.
     */
    @Override
    public void onRefresh() {
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 0);
    }

    //AsyncTask设置的是三个参数
    //Params：任务要执行的异步后台动作的数据类型
    //Progress：这里没有用到，设置为Void
    //Result：返回值的数据类型
    private class RefreshTask extends AsyncTask<String, Void, JsonObject> {
        /**
         * MAC of the polled device, kept so onPostExecute can find its row. Each task instance
         * polls one device.
         */
        String mac;
        @Override
        protected void onPreExecute() {
            //在执行异步任务之前的操作
            super.onPreExecute();

        }
        /**
         * Runs on a pool thread and sends the same request string as Query.
         */
        @Override
        protected JsonObject doInBackground(String... params) {
            mac = params[0];
            return openSdkPackaging.passThrough(params[0], "01030000001705c4");
        }
        /**
         * Runs on the main thread and updates only the row whose device_mac equals this task's
         * MAC. A null reply changes nothing, and a reply failing the CRC leaves the placeholders
         * set by Refresh. A non-zero code updates only the state icon: -7 shows s_remote2, and
         * other codes use getDeviceState.
         */
        @Override
        protected void onPostExecute(JsonObject out) {
            super.onPostExecute(out);
            Log.e("out","out="+out);
            if(out != null){
                int errorCode = out.get(DVConstants.CODE).getAsInt();
                if (errorCode == 0 ) {
                    String Data = out.get(DVConstants.DATA).getAsString();
                    // A fresh byte array per task, unlike Query's shared MyApplication.ret, so
                    // parallel tasks cannot overwrite each other's bytes.
                    byte[] ret = new byte[Data.length()/2];
                    for (int a = 0; a < Data.length()/2 ; a++) {
                        ret[a] = (byte) Integer.parseInt(Data.substring(a * 2, a * 2 + 2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, (Data.length()/2) - 2);
                    int crcHigh = (ret[Data.length()/2 - 1]&0xff) << 8;
                    int receivedCrc = crcHigh | (ret[Data.length()/2 - 2]&0xff);
                    if (crc == receivedCrc) {
                        for (Map<String, Object> map : devices) {
                            if (map.get("device_mac").equals(mac)) {
                                int setpoint = ret[6]&0xff;
                                byte hard_ver = ret[47];
                                // s_local is set first and then replaced by the getDeviceState
                                // mapping. NOT_INIT, LOCAL and REMOTE have their own icons, and
                                // any other state shows the offline icon.
                                map.put("device_state", R.drawable.s_local);
                                String devicestate = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                if(devicestate.equals("NOT_INIT")){
                                    map.put("device_state", R.drawable.s_init);
                                }else if(devicestate.equals("LOCAL")){
                                    map.put("device_state", R.drawable.s_local);
                                }else if(devicestate.equals("REMOTE")){
                                    map.put("device_state", R.drawable.s_remote);
                                }else {
                                    map.put("device_state", R.drawable.s_off_line);
                                }

                                String setpointText = "";
                                // Raw values count half degrees. Raw 45 gives 45 / 2 = 22 with
                                // remainder 1, so "22.5°C"; raw 44 gives "22.0°C".
                                setpointText = (setpoint % 2) == 0 ? (setpoint / 2) + ".0°C" : (setpoint / 2) + ".5°C";
                                map.put("set_temp", setpointText);

                                int roomTemp = ret[5]&0xff;
                                int floorTemp = ret[18]&0xff;
                                // mode keeps the signed byte, so only raw values 0, 1 and 2 match
                                // the checks below. A byte of 0x80 or above becomes negative and
                                // matches none.
                                int mode = ret[8];
                                // Shift binds tighter than &, so this is bit 5 of ret[4]. Masking
                                // with 1 removes any sign extension from the shift.
                                int rtd_open = (ret[4] >> 5 & 0x01);
                                String roomTempText = "";
                                String floorTempText = "";
                                // Bit 0 of ret[4] picks the power icon, and a clear bit shows the
                                // gray one.
                                if ((ret[4]&0x01) == 0) {
                                    map.put("power_on", R.drawable.power_on_off_gray);
                                } else {
                                    map.put("power_on", R.drawable.power_on_off);
                                }

                                // Mode 0 shows ret[5]. Mode 1 shows ret[18] only when bit 5 of
                                // ret[4] is set. Mode 2 shows ret[5] when that bit is set and
                                // ret[18] otherwise, writing a raw 0 as "0°C". Any other case
                                // keeps the row's previous room_temp, which starts as "--°C".
                                roomTempText = (roomTemp % 2) == 0 ? (roomTemp / 2) + ".0°C" : (roomTemp / 2) + ".5°C";
                                floorTempText = (floorTemp % 2) == 0 ? (floorTemp / 2) + ".0°C" : (floorTemp / 2) + ".5°C";

                                //按模式与ret[4]第5位选择显示的设定温度
                                if (mode == 0x00) {
                                    map.put("room_temp", roomTempText);
                                }

                                if ((mode == 0x01) && (rtd_open==0x01)) {
                                    map.put("room_temp", floorTempText);
                                }

                                if (mode == 0x02) {
                                    if (rtd_open == 0x01) {
                                        if (roomTemp == 0) {
                                            map.put("room_temp", "0°C");
                                        } else {
                                            map.put("room_temp", roomTempText);
                                        }
                                    } else {
                                        if (floorTemp == 0) {
                                            map.put("room_temp", "0°C");
                                        } else {
                                            map.put("room_temp", floorTempText);
                                        }
                                    }
                                }

                                // hard_ver ranges map to DVType: 0 to 15 gives 1, 64 to 79 gives
                                // 3, 128 to 143 gives 2, and anything else gives 1. Example: byte
                                // -128 masks to 128, giving DVType 2.
                                if ((hard_ver&0xff) >= 0 && (hard_ver&0xff) <= 15) {
                                    map.put("DVType", 1);
                                } else if ((hard_ver&0xff) >= 64 && (hard_ver&0xff) <= 79) {
                                    map.put("DVType", 3);
                                } else if ((hard_ver&0xff) >= 128 && (hard_ver&0xff) <= 143) {
                                    map.put("DVType", 2);
                                } else {
                                    map.put("DVType", 1);
                                }
                            }
                        }
                        // Called once after the loop, even when no row has this MAC.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    for (Map<String, Object> map : devices) {
                        if (map.get("device_mac").equals(mac)) {
                            // -7 sets the s_remote2 icon without asking getDeviceState. Any other
                            // code maps the state string the same way as the success path.
                            if (errorCode == -7) {
                                map.put("device_state", R.drawable.s_remote2);
                            } else{
                                String devicestate = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                Log.e("getDeviceState","state"+devicestate);
                                if(devicestate.equals("NOT_INIT")){
                                    map.put("device_state", R.drawable.s_init);
                                }else if(devicestate.equals("LOCAL")){
                                    map.put("device_state", R.drawable.s_local);
                                }else if(devicestate.equals("REMOTE")){
                                    map.put("device_state", R.drawable.s_remote);
                                }else {
                                    map.put("device_state", R.drawable.s_off_line);
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
