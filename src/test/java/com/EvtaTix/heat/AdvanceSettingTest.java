package com.EvtaTix.heat;

import static com.EvtaTix.heat.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17-J19: the advanced settings screens, opened by a long press on ll_setting of the control screen. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceSettingTest {
	// Robolectric's spinner calls the listener on every setSelection, even of the shown item, so the
	// screens' handlers, which set the written item again, would write on and on
	@BeforeClass
	public static void realSpinner() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinner() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Taps the first row of the device list and returns the control screen it opens. */
	static Activity control(MainActivity main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.device_list_view);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return follow(main);
	}

	/** Long-presses view id of a screen and returns the screen that opens. */
	static Activity press(Activity screen, int id) throws Exception {
		screen.findViewById(id).performLongClick();
		return follow(screen);
	}

	@SuppressWarnings("unchecked")
	static Activity follow(Activity from) throws Exception {
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			TestSupport.idle(1);
			next = shadowOf(from).getNextStartedActivity();
		}
		Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
				.setup().get();
		TestSupport.idle(2);
		return a;
	}

	/** Picks position p on each spinner as a user does, one write at a time. */
	private static void pick(Activity a, int[] ids, int[] p) {
		for (int i = 0; i < ids.length; i++) {
			((Spinner) a.findViewById(ids[i])).setSelection(p[i]);
			TestSupport.idle(3);
		}
	}

	/** Taps the field, then the dialog's button (or moves its seek bar to progress -b), then confirms. */
	private static void edit(Activity a, int field, int b) {
		a.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (b > 0)
			d.findViewById(b).performClick();
		else
			((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(-b);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(3);
	}

	/** The texts of these views, joined by "|". */
	private static String texts(Activity a, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
		return b.toString();
	}

	@Test
	public void general() throws Exception {
		String mac = TestSupport.GENERAL;
		MainActivity main = TestSupport.start(mac).get();
		// the thermostat's sensor is set to 2 before the screen opens
		openSdkPackaging.passThrough(mac, frame(2, 0x1102));
		Activity a = press(control(main), R.id.ll_setting);
		assertEquals(AdvanceSettingGeneral.class, a.getClass());
		assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_sen)).getSelectedItemPosition());
		pick(a, new int[] { R.id.spinner_sen, R.id.spinner_fre, R.id.spinner_poweron }, new int[] { 1, 1, 0 });
		assertEquals(0x1101, register(mac, 2));
		assertEquals(0x0100, register(mac, 6));
		int add = R.id.img_temp_add, sub = R.id.img_temp_sub;
		edit(a, R.id.txt_osv, add);
		edit(a, R.id.txt_dif, add);
		edit(a, R.id.txt_svh, sub);
		edit(a, R.id.txt_svl, add);
		edit(a, R.id.txt_adj, -6);
		assertEquals(46 << 8 | 3, register(mac, 3));
		assertEquals(34 << 8 | 6, register(mac, 4));
		assertEquals(0xfc, register(mac, 5));
		assertEquals("46 °C|3 °C|34 °C|6 °C|-2.0 °C",
				texts(a, R.id.txt_osv, R.id.txt_dif, R.id.txt_svh, R.id.txt_svl, R.id.txt_adj));
	}

	@Test
	public void hybrid() throws Exception {
		String mac = TestSupport.HYBRID;
		Activity a = press(control(TestSupport.start(mac).get()), R.id.ll_setting);
		assertEquals(AdvanceSettingHybrid.class, a.getClass());
		// R0 lo 0x13: power, fnc, valve; fnc off, fnh on, anl on give 0x1d
		pick(a, new int[] { R.id.spinner_fnc, R.id.spinner_fnh, R.id.spinner_anl, R.id.spinner_fre, R.id.spinner_poweron },
				new int[] { 0, 1, 1, 1, 0 });
		assertEquals(0x1d, register(mac, 0));
		assertEquals(0x0100, register(mac, 6));
		int add = R.id.img_temp_add;
		edit(a, R.id.txt_dhp, R.id.img_temp_sub);
		edit(a, R.id.txt_dif2, add);
		edit(a, R.id.txt_svh, add);
		edit(a, R.id.txt_svl, add);
		edit(a, R.id.txt_adj, -14);
		edit(a, R.id.txt_dly, add);
		assertEquals(1 << 8 | 3, register(mac, 3));
		assertEquals(36 << 8 | 6, register(mac, 4));
		assertEquals(4, register(mac, 5));
		assertEquals(11 << 8 | 49, register(mac, 7));
		assertEquals("1 °C|1.5 °C|36 °C|6 °C|2.0 °C|11 s",
				texts(a, R.id.txt_dhp, R.id.txt_dif2, R.id.txt_svh, R.id.txt_svl, R.id.txt_adj, R.id.txt_dly));
	}

	@Test
	public void rf() throws Exception {
		String mac = TestSupport.RF;
		Activity a = press(control(TestSupport.start(mac).get()), R.id.ll_setting);
		assertEquals(AdvanceSettingRF.class, a.getClass());
		// R0 hi 0x10: key-lock mode 1
		assertEquals(1, ((Spinner) a.findViewById(R.id.spinner_loc)).getSelectedItemPosition());
		pick(a, new int[] { R.id.spinner_loc, R.id.spinner_fre, R.id.spinner_poweron }, new int[] { 2, 0, 0 });
		assertEquals(0x2001, register(mac, 0));
		assertEquals(0, register(mac, 6));
		int add = R.id.img_temp_add;
		edit(a, R.id.txt_dif, add);
		edit(a, R.id.txt_svh, R.id.img_temp_sub);
		edit(a, R.id.txt_svl, add);
		edit(a, R.id.txt_adj, -7);
		assertEquals(3 << 8 | 44, register(mac, 7));
		assertEquals(34 << 8 | 6, register(mac, 4));
		assertEquals(0xfd, register(mac, 5));
		assertEquals("1.5 °C|34 °C|6 °C|-1.5 °C", texts(a, R.id.txt_dif, R.id.txt_svh, R.id.txt_svl, R.id.txt_adj));
	}

	/** A Modbus 06 frame writing value v to register k. */
	static String frame(int k, int v) {
		byte[] f = { 1, 6, 0, (byte) k, (byte) (v >> 8), (byte) v, 0, 0 };
		int crc = MyApplication.Modbus_CRC16(f, 6);
		f[6] = (byte) crc;
		f[7] = (byte) (crc >> 8);
		StringBuilder s = new StringBuilder();
		for (byte b : f)
			s.append(String.format("%02x", b & 0xff));
		return s.toString();
	}
}
