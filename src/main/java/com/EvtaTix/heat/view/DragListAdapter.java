/*
 * Binds each row's map to view_drag_list_item by fixed keys. device_name and device_mac are
 * Strings, room_temp and set_temp are format arguments, and power_on and device_state are drawable
 * ids. DVType indexes TYPE_NAMES, and device_lock equal to 1 shows the lock icon. The adapter
 * keeps the caller's list itself, so move reorders the caller's data and dragEnd hands back that
 * same list.
 */
package com.EvtaTix.heat.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvtaTix.heat.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * One row per device map of MainActivity. DragListView moves rows with move() while dragging and
 * calls dragEnd() on release, which hands the rows in their new order to the OnResultInterface.
 */
public class DragListAdapter extends BaseAdapter {
	// Words for DVType: 0 unknown (not read yet or the read failed), 1 general, 2 RF, 3 hybrid.
	private static final int[] TYPE_NAMES = {R.string.view_type_unknown, R.string.view_type_general,
			R.string.view_type_rf, R.string.view_type_hybrid};

	private Context context;
	private ArrayList<Map<String, Object>> list;
	private OnResultInterface onResultInterface;

	public DragListAdapter(Context context, ArrayList<Map<String, Object>> list, OnResultInterface onResultInterface) {
		this.context = context;
		this.list = list;
		this.onResultInterface = onResultInterface;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes whenever move shifts it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and every field below is set again, so nothing from the
		// row's previous device is left behind.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.view_drag_list_item, parent, false);
		Map<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.view_item_name)).setText((String) map.get("device_name"));
		((TextView) convertView.findViewById(R.id.view_item_mac)).setText((String) map.get("device_mac"));
		((TextView) convertView.findViewById(R.id.view_item_room_temp)).setText(context.getString(R.string.view_room_temp, map.get("room_temp")));
		((TextView) convertView.findViewById(R.id.view_item_set_temp)).setText(context.getString(R.string.view_set_temp, map.get("set_temp")));
		((ImageView) convertView.findViewById(R.id.view_item_power)).setImageResource((Integer) map.get("power_on"));
		((ImageView) convertView.findViewById(R.id.view_item_state)).setImageResource((Integer) map.get("device_state"));
		((TextView) convertView.findViewById(R.id.view_item_type)).setText(TYPE_NAMES[(Integer) map.get("DVType")]);
		// equals on a boxed 1 means a missing or null device_lock hides the icon instead of
		// throwing.
		convertView.findViewById(R.id.view_item_lock).setVisibility(Integer.valueOf(1).equals(map.get("device_lock")) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Moves the row at from to index to; the rows between shift by one.
	 */
	public void move(int from, int to) {
		// remove shifts later rows up before add inserts, so to is an index into the shortened
		// list: with rows A B C D, move(0, 2) gives B C A D.
		list.add(to, list.remove(from));
		notifyDataSetChanged();
	}

	/**
	 * The drag is over: hand the rows in their new order to the listener.
	 */
	public void dragEnd() {
		onResultInterface.saveResult(list);
	}
}
