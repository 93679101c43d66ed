/*
 * Covers the device list screen: rows built from simulated thermostats, its three refresh paths,
 * opening a control screen, the edit menu's rename, lock and delete, drag reordering, and quit.
 * Each test starts a list through open, which keeps the activity in main for the row, list and
 * menu helpers. Results are checked in three places: the laid-out rows, the thermostat data read
 * back through openSdkPackaging, and lists read back with FileManager under DVConstants keys. Some
 * saved lists are checked only after pause and stop, which is why tests drive the lifecycle by
 * hand.
 */
package com.EvtaTix.heat;

import static com.EvtaTix.heat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.data.FileManager;
import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;

/** The device list: rows, refresh, open, rename, lock, delete, reorder, quit (J4-J10). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by open and replaced on each call, so the helpers act on the latest list screen.
	 */
	private MainActivity main;

	private ActivityController<MainActivity> open(String... macs) {
		ActivityController<MainActivity> c = start(macs);
		main = c.get();
		return c;
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.device_list_view);
	}

	// Row i as laid out on the screen
	private View row(int i) {
		// getChildAt counts laid-out children only, so i equals the list position only while the
		// list is not scrolled.
		return list().getChildAt(i);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean locked(View row) {
		return row.findViewById(R.id.view_item_lock).getVisibility() == View.VISIBLE;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<DeviceInfo> saved(String key) throws Exception {
		// The cast is unchecked, so a wrong stored type shows up only when an element is used.
		return (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(key);
	}

	private static String macs(ArrayList<DeviceInfo> list) {
		StringBuilder s = new StringBuilder();
		for (DeviceInfo d : list)
			s.append(d.mac).append(' ');
		// The MACs are joined by single spaces and trimmed, so the result can be compared with
		// equals to a space-separated order.
		return s.toString().trim();
	}

	// Long press on row i, then item of the edit menu
	private void menu(int i, int item) {
		// Calls the long-click listener directly, with no touch. As the tests use them, menu item
		// 0 renames, 1 toggles the lock and 2 deletes.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(i), i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(1);
	}

	private static void yes() {
		// Presses the positive button of the latest dialog, so it must follow at once the dialog
		// it confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(5);
	}

	@Test
	public void deviceListShowsEachThermostatAndRefreshes() throws Exception {
		open(GENERAL, HYBRID, RF);
		assertEquals(3, list().getChildCount());
		View r = row(0);
		// probed name over the saved one (the MAC)
		assertEquals("Living room", text(r, R.id.view_item_name));
		assertEquals(GENERAL, text(r, R.id.view_item_mac));
		assertEquals(R.drawable.s_local, image(r, R.id.view_item_state));
		// R1: room 45, set 42 half degrees
		assertEquals(45 * 256 + 42, register(GENERAL, 1));
		assertEquals("Room 22.5°C", text(r, R.id.view_item_room_temp));
		assertEquals("Set 21.0°C", text(r, R.id.view_item_set_temp));
		assertEquals(R.drawable.power_on_off, image(r, R.id.view_item_power));
		assertEquals("General", text(r, R.id.view_item_type));
		assertFalse(locked(r));
		assertEquals("Office", text(row(1), R.id.view_item_name));
		assertEquals("Hybrid", text(row(1), R.id.view_item_type));
		assertEquals("RF", text(row(2), R.id.view_item_type));
		// setpoint 22.0, iv_refresh
		write(GENERAL, 1, 44);
		main.findViewById(R.id.iv_refresh).performClick();
		idle(5);
		assertEquals("Set 22.0°C", text(row(0), R.id.view_item_set_temp));
		assertEquals("Room 22.5°C", text(row(0), R.id.view_item_room_temp));
		// power off, txt_refresh
		write(GENERAL, 0, 16);
		main.findViewById(R.id.txt_refresh).performClick();
		idle(5);
		assertEquals(R.drawable.power_on_off_gray, image(row(0), R.id.view_item_power));
		// locked by another phone: the swipe's probe shows it
		openSdkPackaging.ChangeNameOrLock(GENERAL, "Living room", 1);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
		// SwipeRefreshLayout keeps its listener in a private field, which is read by reflection to
		// run the swipe's refresh without a gesture.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
		idle(5);
		assertTrue(locked(row(0)));
		// The lock found by the probe is also written to the list saved under DEVICE_KEY.
		assertEquals(1, saved(DVConstants.DEVICE_KEY).get(0).lock);
	}

	@Test
	public void openQueriesTheDeviceAndFailsWithItsCode() throws Exception {
		open(GENERAL, HYBRID);
		list().performItemClick(row(0), 0, 0);
		idle(3);
		assertEquals(ControlDeviceGeneral.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening a row stores its MAC in MyApplication.selectDeviceMac.
		assertEquals(GENERAL, MyApplication.selectDeviceMac);
		list().performItemClick(row(1), 1, 1);
		idle(3);
		assertEquals(ControlDeviceHybrid.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// offline: -3 dialog, the row's offline icon and no temperatures
		setState(GENERAL, "OFF_LINE");
		// A new list is started after the state change, so the rows are built from an offline
		// thermostat.
		open(GENERAL);
		View r = row(0);
		assertEquals(R.drawable.s_off_line, image(r, R.id.view_item_state));
		assertEquals("Room --°C", text(r, R.id.view_item_room_temp));
		assertEquals("Set --°C", text(r, R.id.view_item_set_temp));
		list().performItemClick(r, 0, 0);
		idle(3);
		assertEquals(main.getString(R.string.probe_list_code_error_3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void renameIsKeptByThermostatSavedListAndHistory() throws Exception {
		ActivityController<MainActivity> c = open(GENERAL);
		menu(0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.name)).setText("Hall");
		yes();
		assertEquals("Hall", text(row(0), R.id.view_item_name));
		assertEquals("Hall", openSdkPackaging.probeList().get(0).name);
		assertEquals("Hall", saved(DVConstants.HISTORY_KEY).get(0).name);
		// HISTORY_KEY already holds the new name above, while DEVICE_KEY is checked only after
		// stop.
		c.pause().stop();
		assertEquals("Hall", saved(DVConstants.DEVICE_KEY).get(0).name);
	}

	@Test
	public void lockAndUnlock() throws Exception {
		ActivityController<MainActivity> c = open(GENERAL);
		menu(0, 1);
		yes();
		assertTrue(locked(row(0)));
		c.pause().stop();
		assertEquals(1, saved(DVConstants.DEVICE_KEY).get(0).lock);
		// restart and resume rebuild the rows before the lock is toggled back.
		c.restart().resume();
		idle(5);
		menu(0, 1);
		yes();
		assertFalse(locked(row(0)));
		assertEquals(0, openSdkPackaging.probeList().get(0).lock);
		c.pause().stop();
		assertEquals(0, saved(DVConstants.DEVICE_KEY).get(0).lock);
	}

	@Test
	public void deleteDropsRowAndSavedEntry() throws Exception {
		open(GENERAL, HYBRID);
		menu(0, 2);
		yes();
		assertEquals(1, list().getChildCount());
		assertEquals(HYBRID, text(row(0), R.id.view_item_mac));
		assertEquals(HYBRID, macs(saved(DVConstants.DEVICE_KEY)));
	}

	@Test
	public void dragReordersRowsAndSavedList() throws Exception {
		ActivityController<MainActivity> c = open(GENERAL, HYBRID);
		View menu = main.findViewById(R.id.rel_drag_menu);
		TextView mode = (TextView) main.findViewById(R.id.txt_drag_menu);
		menu.performClick();
		// FLAG is static, so its value carries over to later code in the same process.
		assertTrue(DragListView.FLAG);
		assertEquals(main.getString(R.string.main_change_move), mode.getText().toString());
		menu.performClick();
		assertFalse(DragListView.FLAG);
		assertEquals(main.getString(R.string.main_change_edit), mode.getText().toString());
		// The third click turns move mode back on before the drag.
		menu.performClick();
		// press row 0, move over row 1, release
		ListView lv = list();
		assertEquals(2, lv.getChildCount());
		// Press on row 0, move over row 1, release there.
		touch(lv, MotionEvent.ACTION_DOWN, 0);
		touch(lv, MotionEvent.ACTION_MOVE, 1);
		touch(lv, MotionEvent.ACTION_UP, 1);
		idle(1);
		assertEquals(GENERAL, text(row(1), R.id.view_item_mac));
		assertEquals(HYBRID + " " + GENERAL, macs(MyApplication.DeviceList));
		// "Find devices" as Android runs it (the list pauses, the probe screen resumes, the list stops),
		// add the RF thermostat (row 2 of the history), back
		main.findViewById(R.id.ll_probe).performClick();
		c.pause();
		ActivityController<ProbeDeviceActivity> probe = Robolectric.buildActivity(ProbeDeviceActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		c.stop();
		idle(1);
		ListView found = (ListView) probe.get().findViewById(R.id.device_list_view);
		found.performItemClick(found.getChildAt(2), 2, 2);
		idle(1);
		yes();
		// probe pauses, then the list restarts and resumes, then probe stops, in the order Android
		// uses when going back.
		probe.pause();
		c.restart().resume();
		probe.stop();
		idle(5);
		String order = HYBRID + " " + GENERAL + " " + RF;
		assertEquals(RF, text(row(2), R.id.view_item_mac));
		assertEquals(GENERAL, text(row(1), R.id.view_item_mac));
		assertEquals(order, macs(MyApplication.DeviceList));
		c.pause().stop();
		// A new list screen is started with no MACs; GENERAL still being row 1 shows the order was
		// read back from what was saved.
		open();
		assertEquals(GENERAL, text(row(1), R.id.view_item_mac));
		assertEquals(order, macs(saved(DVConstants.DEVICE_KEY)));
	}

	// A touch at the middle of row i as laid out
	private static void touch(ListView lv, int action, int i) {
		View r = lv.getChildAt(i);
		long t = SystemClock.uptimeMillis();
		// The y coordinate is the row's top plus half its height, in list coordinates; the event
		// is recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, r.getWidth() / 2, r.getTop() + r.getHeight() / 2, 0);
		lv.dispatchTouchEvent(e);
		e.recycle();
		idle(1);
	}

	@Test
	@SuppressWarnings("removal")
	public void quitSavesTheListAndExits() throws Exception {
		open(GENERAL);
		main.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.is_quit), shadowOf(d).getMessage());
		// The saved list is deleted first, so its return below proves that quitting saved it.
		assertTrue(new java.io.File(main.getFilesDir(), DVConstants.DEVICE_KEY).delete());
		final int[] status = {-1};
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything so the old manager can be set back; checkExit records
		// the code and throws, turning System.exit into an exception the test catches.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			yes();
			// Reached only if confirming did not call System.exit.
			fail("no exit");
		} catch (SecurityException e) {
		} finally {
			// The previous manager is restored whether or not exit was called.
			System.setSecurityManager(old);
		}
		// The app must exit with status 0.
		assertEquals(0, status[0]);
		assertEquals(GENERAL, macs(saved(DVConstants.DEVICE_KEY)));
	}
}
