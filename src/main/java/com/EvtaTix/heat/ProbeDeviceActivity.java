/*
 * Lists the devices the SDK has probed on the network (the history list) and lets the user add
 * them to the saved device list. Each onResume reloads both lists through FileManager, then
 * probeList merges new probe results into the history by MAC and writes it back. It also copies
 * names into MyApplication.DeviceList and queues a message that dismisses the loading dialog. A
 * tap adds a history entry to the saved list unless its MAC is already there; a long press removes
 * one entry and the clean button empties the history. The adapter reads HistoryList directly, so
 * each change is followed by notifyDataSetChanged.
 */
package com.EvtaTix.heat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.data.FileManager;
import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.DialogUtil;

import java.io.IOException;
import java.util.ArrayList;

public class ProbeDeviceActivity extends AppCompatActivity
{
	private RelativeLayout mFinish;
	private RelativeLayout mRefresh;
	private RelativeLayout mClean;
	private ListView listView;
	private ArrayList<DeviceInfo> HistoryList = new ArrayList<>() ;
	private ArrayList<DeviceInfo> DeviceList = new ArrayList<>();
	private ProbeListAdapter mAdapter;
	private Dialog progressbarDialog;
	static String selectDeviceMac;
	private Context mContext = this;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the activity is recreated from saved state, the whole process is killed instead of
		// restoring it.
		if(null!=savedInstanceState)
		{
			Process.killProcess(Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
		setContentView(R.layout.device_list_layout);
		selectDeviceMac = MyApplication.selectDeviceMac;
		findView();
		// The dialog is only shown by the refresh button; its dismissal comes through myHandler.
		progressbarDialog = DialogUtil.createLoadingDialog(mContext, getString(R.string.loading_dialog));
		setListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The lists are reloaded on every resume, so additions made elsewhere show up. A
			// failed read or a null result falls back to an empty list.
			HistoryList = (ArrayList<DeviceInfo>)FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);//历史设备列表
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(HistoryList==null)
		{
			HistoryList = new ArrayList<>() ;
		}
		try {
			DeviceList = (ArrayList<DeviceInfo>)FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);//所有设备
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(DeviceList == null)
		{
			DeviceList = new ArrayList<>();
		}
		probeList();
	}
	public void findView()
	{
		mFinish = (RelativeLayout)findViewById(R.id.finish);
		mRefresh = (RelativeLayout)findViewById(R.id.btn_refresh);
		mClean = (RelativeLayout)findViewById(R.id.btn_clean);
		listView = (ListView)findViewById(R.id.device_list_view);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		mAdapter = new ProbeListAdapter();
		listView.setAdapter(mAdapter);
	}
	public void  probeList()
	{
		// Merge by MAC: the inner loop does not break, so every history entry with that MAC is
		// updated in place. Example: history [A, B] probed as [B', C] becomes [A, B with B' data,
		// C].
		ArrayList<DeviceInfo> probedList = openSdkPackaging.probeList();

		for(int i=0;i<probedList.size();i++)
		{
			DeviceInfo device = probedList.get(i);
			boolean notInHistory= true;
			for(int q=0;q<HistoryList.size();q++)
			{
				if(device.getMac().equals(HistoryList.get(q).getMac()))//更新辨识到的新数据
				{
					HistoryList.get(q).setName(device.getName());
					HistoryList.get(q).setKey(device.getKey());
					HistoryList.get(q).setLock(device.getLock());
					HistoryList.get(q).setPassword(device.getPassword());
					HistoryList.get(q).setSubdevice(device.getSubdevice());
					HistoryList.get(q).setType(device.getType());
					notInHistory = false;
				}
			}
			if(notInHistory)
				HistoryList.add(device);
		}
		// The history is written back after every probe, even when nothing changed.
		FileManager.writeObjectToFile(DVConstants.HISTORY_KEY,HistoryList);//刷新最新数据

		// Only the in-memory MyApplication.DeviceList gets the new names; nothing is written to
		// DEVICE_KEY here.
		if(MyApplication.DeviceList!=null&&MyApplication.DeviceList.size()>0)
		{
			for(int i=0;i<probedList.size();i++)//更新设备列表名称
			{
				DeviceInfo device = probedList.get(i);
				for(int q=0;q<MyApplication.DeviceList.size();q++)
				{
					if(device.getMac().equals(MyApplication.DeviceList.get(q).getMac()))
					{
						MyApplication.DeviceList.get(q).setName(device.getName());
					}
				}
			}
		}
		//更新列表
		mAdapter.notifyDataSetChanged();
		// The message is queued on the main thread. When the refresh button calls this, the
		// dismiss therefore runs after onClick has returned and show() has already been called.
		myHandler.sendEmptyMessage(0x0101);
	}
	Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0x0101:
					progressbarDialog.dismiss();
					break;
				default:
					break;
			}
		}
	};
	public void setListener()
	{
		mFinish.setOnClickListener(new OnClickListener()
        {
			//关闭页面
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mRefresh.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				progressbarDialog.setCancelable(true);
				probeList();
				Toast.makeText(mContext, getString(R.string.refresh_hint), Toast.LENGTH_LONG).show();
				progressbarDialog.show();
			}
		});
		mClean.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog dlg = new AlertDialog.Builder(mContext)
						.setTitle(R.string.hint)
						.setMessage(R.string.delete_device_hint2)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the history is cleared and saved; the saved device list is
								// left untouched.
								HistoryList.clear();
								FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
								mAdapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				dlg.show();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(getString(R.string.add));
				// The prompt is the device name followed by the joinlist string.
				builder.setMessage(HistoryList.get(position).getName()+getString(R.string.joinlist));
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String mac = HistoryList.get(position).getMac();
						// An empty saved list skips the duplicate check. Otherwise the MAC is
						// compared with each saved entry's mac field.
						if(DeviceList.size()!= 0)
						{
							boolean alreadyAdded = false;
							for(int i=0;i<DeviceList.size();i++)
							{
								if(mac.equals(DeviceList.get(i).mac))
								{
									alreadyAdded = true;
									break;
								}
							}
							if(alreadyAdded)
							{
								Toast.makeText(mContext, getString(R.string.been_added), Toast.LENGTH_SHORT).show();
							}
							else
							{
								// The same DeviceInfo object is now in both lists until the next
								// onResume reloads them from file.
								DeviceList.add(HistoryList.get(position));
								FileManager.writeObjectToFile(DVConstants.DEVICE_KEY,DeviceList);
								Toast.makeText(mContext, getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							DeviceList.add(HistoryList.get(position));
							FileManager.writeObjectToFile(DVConstants.DEVICE_KEY,DeviceList);
							Toast.makeText(mContext, getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   final int pos, long id) {
				AlertDialog dlg = new AlertDialog.Builder(mContext)
						.setTitle(R.string.hint)
						.setMessage(R.string.delete_device_hint)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes by list position from the history only; a device already
								// in the saved list stays there.
								HistoryList.remove(pos);
								FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
								mAdapter.notifyDataSetChanged();
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				dlg.show();
				// Returning true consumes the long press, so the item-click add dialog does not
				// also open.
				return true;
			}
		});
	}
	/**
	 * The row count follows HistoryList. getItem and getItemId return fixed values, and every row
	 * view is inflated fresh rather than reusing convertView.
	 */
	public class ProbeListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return HistoryList.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.device_list_item_layout, null);
			TextView NameTV = (TextView) view.findViewById(R.id.device_name);
			TextView MessageTV = (TextView) view.findViewById(R.id.qr_message);
			NameTV.setText(HistoryList.get(position).getName());
			MessageTV.setText(HistoryList.get(position).getMac());
			return view;
		}
	}
}
