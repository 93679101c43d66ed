/*
 * Drives the probe screen, reached through the main screen's probe button, and after each action
 * compares the shown rows with the lists FileManager saved. macs joins row MACs, a bar and saved
 * MACs into one string, so one assertion covers both screen and storage. yes confirms the latest
 * dialog and checks its toast, and open rebuilds the screen from the same intent to act as a
 * restart. The steps share the saved files, so each assertion rests on the ones before it.
 */
package com.EvtaTix.heat;

import static com.EvtaTix.heat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.data.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The probe screen (J11): history, add, second add, refresh, drop, clean, kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class ProbeDeviceActivityTest {
	private ProbeDeviceActivity probe;

	private ListView list() {
		return (ListView) probe.findViewById(R.id.device_list_view);
	}

	// The MACs of the rows, then of the saved list under key
	@SuppressWarnings("unchecked")
	private String macs(String key) throws Exception {
		StringBuilder s = new StringBuilder();
		// Rows come from the adapter rather than the laid-out children, so every item counts. Each
		// MAC is followed by a space, which is why the expected strings have a space before the
		// bar.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			s.append(((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.qr_message)).getText()).append(' ');
		s.append('|');
		// Each saved MAC gets a leading space, so an empty saved list leaves just the bar, as
		// after clean. A key that was never written makes readObjectFromFile throw.
		for (DeviceInfo d : (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(key))
			s.append(' ').append(d.mac);
		return s.toString();
	}

	private void yes(String toast) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		if (toast != null)
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private void addRow0(int toast) {
		list().performItemClick(list().getChildAt(0), 0, 0);
		idle(1);
		// Taps the first row and confirms. The expected toast tells a new device from one already
		// added.
		yes(probe.getString(toast));
	}

	private void open(Intent intent) {
		probe = Robolectric.buildActivity(ProbeDeviceActivity.class, intent).setup().get();
		idle(1);
	}

	@Test
	public void probeScreenListsAddsDropsAndCleansHistory() throws Exception {
		MainActivity main = start().get();
		main.findViewById(R.id.ll_probe).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		open(intent);
		// With MACs A, B and C, the rows give "A B C " and the saved part gives " A B C", so the
		// whole string reads "A B C | A B C".
		String all = GENERAL + " " + HYBRID + " " + RF + " ";
		assertEquals(all + "| " + all.trim(), macs(DVConstants.HISTORY_KEY));
		assertEquals("Living room", ((TextView) list().getChildAt(0).findViewById(R.id.device_name)).getText().toString());
		// add, then add the same again
		addRow0(R.string.successfully_added);
		addRow0(R.string.been_added);
		assertEquals(all + "| " + GENERAL, macs(DVConstants.DEVICE_KEY));
		// clean, then refresh finds all again
		probe.findViewById(R.id.btn_clean).performClick();
		yes(null);
		assertEquals("|", macs(DVConstants.HISTORY_KEY));
		probe.findViewById(R.id.btn_refresh).performClick();
		idle(1);
		assertEquals(probe.getString(R.string.refresh_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(all + "| " + all.trim(), macs(DVConstants.HISTORY_KEY));
		// drop the hybrid: a new screen reads the history first, the probe appends it again
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(1), 1, 1);
		yes(null);
		String two = GENERAL + " " + RF;
		assertEquals(two + " | " + two, macs(DVConstants.HISTORY_KEY));
		open(intent);
		assertEquals(two + " " + HYBRID + " | " + two + " " + HYBRID, macs(DVConstants.HISTORY_KEY));
	}
}
