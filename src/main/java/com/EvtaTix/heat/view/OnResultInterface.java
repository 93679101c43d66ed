/*
 * The callback of DragListAdapter.dragEnd, called once per finished drag with the adapter's own
 * list.
 */
package com.EvtaTix.heat.view;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives the list rows in their new order when a drag in DragListView ends.
 */
public interface OnResultInterface {
	void saveResult(ArrayList<Map<String, Object>> map);
}
