/*
 * Drives the three advanced settings screens under Robolectric. Each test starts MainActivity for
 * one mac from TestSupport, opens that device's control screen and long-presses ll_setting. It
 * then changes spinners and dialog fields, and checks both the registers TestSupport reports for
 * that mac and the texts on screen. pick and edit idle after every single change, so each write
 * completes before the next begins. garbled makes replies come back corrupted and checks that
 * failures leave the shown text alone.
 */
package com.EvtaTix.heat;

import static com.EvtaTix.heat.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
		// Cleared after the class so that other test classes keep Robolectric's default spinner.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Long-presses view id of a screen and returns the screen that opens, of class cls. */
	static <T extends Activity> T press(Activity screen, int id, Class<T> cls) {
		screen.findViewById(id).performLongClick();
		return TestSupport.follow(screen, cls);
	}

	/** Picks position p on each spinner as a user does, one write at a time. */
	private static void pick(Activity a, int[] ids, int[] p) {
		for (int i = 0; i < ids.length; i++) {
			((Spinner) a.findViewById(ids[i])).setSelection(p[i]);
			// Idling between picks lets each write and its reply finish before the next spinner
			// changes.
			TestSupport.idle(3);
		}
	}

	/** Taps the field, then the dialog's button (or moves its seek bar to progress -b), then confirms. */
	private static void edit(Activity a, int field, int b) {
		a.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A positive b is a view id to click; zero or less is a seek bar progress of -b, so -6
		// sets progress 6.
		if (b > 0)
			d.findViewById(b).performClick();
		else
			((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(-b);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(3);
	}

	/** With each reply garbled on its way back, a spinner pick and a dialog edit show the failure and keep the text. */
	private static void garbled(Activity a, int spinner, int p, int field) {
		TestSupport.Sdk sdk = TestSupport.Sdk.use();
		sdk.garble = true;
		String shown = texts(a, field);
		String fail = a.getString(R.string.advance_setting_retry_title2);
		pick(a, new int[] { spinner }, new int[] { p });
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion fails if the dialog edit shows no toast of its own, rather
		// than reading the spinner's.
		ShadowToast.reset();
		edit(a, field, R.id.img_temp_add);
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		assertEquals(shown, texts(a, field));
		sdk.undo();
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
		TestSupport.write(mac, 2, 0x1102);
		Activity a = press(ControlDeviceGeneralTest.open(main, 0, ControlDeviceGeneral.class), R.id.ll_setting,
				AdvanceSettingGeneral.class);
		assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_sen)).getSelectedItemPosition());
		pick(a, new int[] { R.id.spinner_sen, R.id.spinner_fre, R.id.spinner_poweron }, new int[] { 1, 1, 0 });
		// Picking sensor 1 changes only the low byte from 0x02 to 0x01; the high byte 0x11 written
		// before opening is kept.
		assertEquals(0x1101, register(mac, 2));
		assertEquals(0x0100, register(mac, 6));
		int add = R.id.img_temp_add, sub = R.id.img_temp_sub;
		edit(a, R.id.txt_osv, add);
		edit(a, R.id.txt_dif, add);
		edit(a, R.id.txt_svh, sub);
		edit(a, R.id.txt_svl, add);
		edit(a, R.id.txt_adj, -6);
		// Two settings share one register: 46 << 8 | 3 is 0x2E03, 46 in the high byte for txt_osv
		// and 3 in the low byte for txt_dif, as the texts below expect.
		assertEquals(46 << 8 | 3, register(mac, 3));
		assertEquals(34 << 8 | 6, register(mac, 4));
		// Read as a signed byte, 0xfc is -4, and the expected txt_adj text -2.0 °C is half of it.
		assertEquals(0xfc, register(mac, 5));
		assertEquals("46 °C|3 °C|34 °C|6 °C|-2.0 °C",
				texts(a, R.id.txt_osv, R.id.txt_dif, R.id.txt_svh, R.id.txt_svl, R.id.txt_adj));
		garbled(a, R.id.spinner_fre, 0, R.id.txt_osv);
	}

	@Test
	public void hybrid() throws Exception {
		String mac = TestSupport.HYBRID;
		Activity a = press(ControlDeviceGeneralTest.open(TestSupport.start(mac).get(), 0, ControlDeviceHybrid.class),
				R.id.ll_setting, AdvanceSettingHybrid.class);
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
		// on a slow LAN, fre and then at once poweron: the poweron write waits and resends the new fre
		TestSupport.Sdk sdk = TestSupport.Sdk.use();
		sdk.delay = 300;
		((Spinner) a.findViewById(R.id.spinner_fre)).setSelection(0);
		// Only the main looper is idled between the two picks, so poweron is picked while the
		// delayed fre write is still under way.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) a.findViewById(R.id.spinner_poweron)).setSelection(1);
		TestSupport.idle(10);
		sdk.undo();
		// Earlier fre 1 and poweron 0 gave 0x0100, so fre sits in the high byte. Here fre 0 and
		// poweron 1 must give 0x0001; a poweron write that carried the old fre would leave 0x0101.
		assertEquals(0x0001, register(mac, 6));
		garbled(a, R.id.spinner_fre, 1, R.id.txt_dhp);
	}

	@Test
	public void rf() throws Exception {
		String mac = TestSupport.RF;
		Activity a = press(ControlDeviceGeneralTest.open(TestSupport.start(mac).get(), 0, ControlDeviceGeneral.class),
				R.id.ll_setting, AdvanceSettingRF.class);
		// R0 hi 0x10: key-lock mode 1
		assertEquals(1, ((Spinner) a.findViewById(R.id.spinner_loc)).getSelectedItemPosition());
		pick(a, new int[] { R.id.spinner_loc, R.id.spinner_fre, R.id.spinner_poweron }, new int[] { 2, 0, 0 });
		// High byte 0x20 for lock mode 2, against 0x10 for mode 1 when the screen opened.
		assertEquals(0x2001, register(mac, 0));
		assertEquals(0, register(mac, 6));
		int add = R.id.img_temp_add;
		edit(a, R.id.txt_dif, add);
		edit(a, R.id.txt_svh, R.id.img_temp_sub);
		edit(a, R.id.txt_svl, add);
		edit(a, R.id.txt_adj, -7);
		// The high byte 3 shows as 1.5 °C in txt_dif below, half a degree per unit.
		assertEquals(3 << 8 | 44, register(mac, 7));
		assertEquals(34 << 8 | 6, register(mac, 4));
		// 0xfd is -3 as a signed byte, and -1.5 °C, half of it, is the expected txt_adj text.
		assertEquals(0xfd, register(mac, 5));
		assertEquals("1.5 °C|34 °C|6 °C|-1.5 °C", texts(a, R.id.txt_dif, R.id.txt_svh, R.id.txt_svl, R.id.txt_adj));
		garbled(a, R.id.spinner_fre, 1, R.id.txt_dif);
	}
}
