/*
 * Exercises the control screen for general and RF thermostats against thermostats simulated by
 * TestSupport, whose registers are read with register and set with write. Each check follows one
 * path: a control is clicked or dragged, and click or drag waits for the write and the read after
 * it. Then both the thermostat's register and the redrawn screen are asserted. The hybrid test
 * reuses the static helpers here, so changing their waits or argument order affects both files.
 * Private SeekArc fields are read by name through reflection, so renaming them breaks these tests.
 */
package com.EvtaTix.heat;

import static com.EvtaTix.heat.TestSupport.GENERAL;
import static com.EvtaTix.heat.TestSupport.RF;
import static com.EvtaTix.heat.TestSupport.idle;
import static com.EvtaTix.heat.TestSupport.register;
import static com.EvtaTix.heat.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.view.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** J14, the general thermostat screen, and the rules it rests on (time out, offline, out of range, sen, CRC). */
@RunWith(RobolectricTestRunner.class)
public class ControlDeviceGeneralTest {
	/** Taps row `row` of the device list and opens the control screen the app starts for it. */
	static <T extends Activity> T open(MainActivity main, int row, Class<T> expected) {
		ListView list = (ListView) main.findViewById(R.id.device_list_view);
		// The row's laid-out child is passed as the clicked view, so row must be among the
		// children currently on screen; position and id are both row.
		list.performItemClick(list.getChildAt(row), row, row);
		return TestSupport.follow(main, expected);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int image(Activity a, int id) {
		// Compares drawables by the resource id Robolectric recorded when it created them, so
		// assertions name R.drawable values.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks a view and lets the write and the read after it finish. */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(4);
	}

	/** The activity the long press on view id starts. */
	static String longPress(Activity a, int id) {
		a.findViewById(id).performLongClick();
		// getNextStartedActivity takes the next started intent, so each long press must be
		// asserted before any other activity is started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** A drag on the arc from angle `from` to angle `to` (degrees, 0 at three o'clock, clockwise). */
	static void drag(SeekArc arc, double from, double to) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// The touch point lies one third of the width from the centre, in direction d. Because
			// Android's y axis points down, angles grow clockwise. For example, 270 gives (w/2,
			// h/2 - w/3), the top of the arc.
			double d = Math.toRadians(i == 0 ? from : to), r = arc.getWidth() / 3.0;
			long t = SystemClock.uptimeMillis();
			// Down uses from, while move and up both use to, so the arc sees one jump rather than
			// a path of points.
			arc.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], (float) (arc.getWidth() / 2.0 + r * Math.cos(d)),
					(float) (arc.getHeight() / 2.0 + r * Math.sin(d)), 0));
		}
		idle(4);
	}

	static Object field(Object o, String name) {
		// Reads a private field by name, such as max, temp, tempLabel or arcPaint, through
		// Robolectric's reflection helper.
		return ReflectionHelpers.getField(o, name);
	}

	@Test
	public void generalShowsRegistersAndEachControlChangesTheThermostat() {
		MainActivity main = TestSupport.start(GENERAL, RF).get();
		// the SDK throws, as a phone does, if the opening screen waits for the thermostat on the main thread
		TestSupport.Sdk sdk = TestSupport.Sdk.use();
		Activity a = open(main, 0, ControlDeviceGeneral.class);
		// The guard covers only the open; it is undone at once, so the clicks below run with the
		// usual SDK.
		sdk.undo();
		SeekArc arc = (SeekArc) a.findViewById(R.id.myArcView);
		// R1 45/42: room 22.5, set 21.0 on an arc of 5..35 (60 half degrees)
		assertEquals("21.0", text(a, R.id.txt_set_temp));
		// The arc counts in half degrees, so 5..35 gives (35 - 5) * 2 = 60 steps.
		assertEquals(60, field(arc, "max"));
		// Progress is the set point in half degrees above 5: (21.0 - 5) * 2 = 32.
		assertEquals(32, arc.getProgress());
		assertEquals(35f, field(arc, "temp"));
		assertEquals("22.5", field(arc, "tempLabel"));
		assertEquals(a.getString(R.string.control_device_auto), text(a, R.id.txt_mode));
		assertEquals(R.drawable.btn_power, image(a, R.id.img_power));
		assertEquals(R.drawable.off, image(a, R.id.img_lock));
		assertEquals(R.drawable.cool_valid, image(a, R.id.img_fre));
		assertEquals("14:30", text(a, R.id.txt_time));
		assertEquals(a.getString(R.string.week_wed), text(a, R.id.txt_week));
		assertEquals("Living room", text(a, R.id.title));

		click(a, R.id.ll_power);
		// Power is bit 0 of R0, and the mask ignores the register's other bits.
		assertEquals(0, register(GENERAL, 0) & 1);
		assertEquals(a.getString(R.string.close), text(a, R.id.txt_set_temp));
		assertEquals(R.drawable.power2_off, image(a, R.id.img_power));
		click(a, R.id.ll_power);
		assertEquals(1, register(GENERAL, 0) & 1);
		assertEquals("21.0", text(a, R.id.txt_set_temp));

		// auto (loop 1, backup 1) to manual: R2 hi 0x10
		click(a, R.id.ll_mode);
		assertEquals(0x10, register(GENERAL, 2) >> 8);
		assertEquals(a.getString(R.string.control_device_hand), text(a, R.id.txt_mode));

		click(a, R.id.img_temp_add);
		// The low byte of R1 is the set point in half degrees, so 43 is 21.5, one step above 42.
		assertEquals(43, register(GENERAL, 1) & 0xff);
		assertEquals("21.5", text(a, R.id.txt_set_temp));
		click(a, R.id.img_temp_sub);
		assertEquals(42, register(GENERAL, 1) & 0xff);
		assertEquals("21.0", text(a, R.id.txt_set_temp));

		// from the top (progress 30) to three o'clock: 225 of 270 degrees, progress 50, 30.0
		drag(arc, 270, 0);
		// 60 half degrees is 30.0, and progress 50 also gives 5 + 50 / 2 = 30.0, so register,
		// label and arc agree.
		assertEquals(60, register(GENERAL, 1) & 0xff);
		assertEquals("30.0", text(a, R.id.txt_set_temp));
		assertEquals(50, arc.getProgress());

		click(a, R.id.ll_lock);
		// Key lock is read from the high byte of R0.
		assertEquals(1, register(GENERAL, 0) >> 8);
		assertEquals(R.drawable.on, image(a, R.id.img_lock));
		click(a, R.id.ll_fre);
		// The ll_fre control shows up in the high byte of R6.
		assertEquals(1, register(GENERAL, 6) >> 8);
		assertEquals(R.drawable.cool_valid2, image(a, R.id.img_fre));

		// the clock changed on the thermostat: refresh reads it
		write(GENERAL, 8, 0x0705);
		// R8 holds the hour in its high byte and the minute in its low byte, so 0x0705 is shown as
		// 7:05 with no leading zero on the hour.
		click(a, R.id.refresh);
		assertEquals("7:05", text(a, R.id.txt_time));

		Time before = new Time();
		before.setToNow();
		click(a, R.id.ll_time);
		Time after = new Time();
		after.setToNow();
		int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), r8 = register(GENERAL, 8);
		// The phone's time is taken before and after the click, and R8 may match either value, so
		// a minute boundary during the write does not fail the test.
		assertTrue(r8 == (before.hour << 8 | before.minute) || r8 == (after.hour << 8 | after.minute));
		// R9's low byte is the weekday counted 1 for Monday to 7 for Sunday, converted from
		// Calendar's Sunday-first numbering. For example, Calendar.MONDAY (2) becomes 1 and SUNDAY
		// becomes 7.
		assertEquals(week == Calendar.SUNDAY ? 7 : week - 1, register(GENERAL, 9) & 0xff);
		// The label is R8 shown as the hour, a colon, and a two-digit minute.
		assertEquals((r8 >> 8) + ":" + String.format("%02d", r8 & 0xff), text(a, R.id.txt_time));

		assertEquals(TimeScheduleSettingActivity.class.getName(), longPress(a, R.id.time_schedule));
		assertEquals(AdvanceSettingGeneral.class.getName(), longPress(a, R.id.ll_setting));
		// the RF thermostat (hard_ver 129) opens the same screen, its settings are the RF ones
		Activity rf = open(main, 1, ControlDeviceGeneral.class);
		assertEquals("Bedroom", text(rf, R.id.title));
		// Row 1 shares the screen class with row 0, so only the settings screen it starts tells
		// the RF thermostat apart.
		assertEquals(AdvanceSettingRF.class.getName(), longPress(rf, R.id.ll_setting));
	}

	/** The controls that an offline, reset or silent thermostat turns off, with the screen's own (more); power stays on. */
	static void assertControlsOff(Activity a, int... more) {
		// The controls shared by every thermostat screen; the caller adds its own in more, which
		// may be empty.
		int[] ids = { R.id.ll_mode, R.id.ll_lock, R.id.ll_time, R.id.ll_setting, R.id.img_temp_add, R.id.img_temp_sub,
				R.id.time_schedule, R.id.myArcView };
		for (int[] group : new int[][] { ids, more })
			for (int id : group)
				assertFalse(a.getResources().getResourceEntryName(id), a.findViewById(id).isEnabled());
		assertTrue(a.findViewById(R.id.ll_power).isEnabled());
	}

	@Test
	public void silentOrOfflineThermostatDisablesTheControls() throws Exception {
		Activity a = open(TestSupport.start(GENERAL).get(), 0, ControlDeviceGeneral.class);
		// the thermostat stops answering: the SDK times out (-100), the label says so, no dialog
		TestSupport.mute(GENERAL);
		click(a, R.id.refresh);
		assertEquals(a.getString(R.string.time_out), text(a, R.id.txt_set_temp));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertControlsOff(a, R.id.ll_fre);
		// the SDK restarts and finds the thermostat off line
		TestSupport.offline(GENERAL);
		// Both states turn off the same controls, so only the label tells a silent thermostat from
		// an offline one.
		click(a, R.id.refresh);
		assertEquals(a.getString(R.string.new_off_line), text(a, R.id.txt_set_temp));
		assertControlsOff(a, R.id.ll_fre);
	}

	@Test
	public void setpointBelowTheLimitWarnsAndWidensTheArc() {
		Activity a = open(TestSupport.start(GENERAL).get(), 0, ControlDeviceGeneral.class);
		// Writes the whole of R1 as 8: the low byte is 8 half degrees, which is 4.0 and below the
		// lower limit of 5 named in the dialog.
		write(GENERAL, 1, 8);
		click(a, R.id.refresh);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.remind_title), shadowOf(dialog).getTitle().toString());
		assertEquals(a.getString(R.string.remind_sv) + "4.0" + a.getString(R.string.remind_sv_svlerror) + "5"
				+ a.getString(R.string.remind_sv_degree) + a.getString(R.string.remind_reset),
				shadowOf(dialog).getMessage().toString());
		SeekArc arc = (SeekArc) a.findViewById(R.id.myArcView);
		// The arc widens to (99 - 5) * 2 = 188 half-degree steps.
		assertEquals((99 - 5) * 2, field(arc, "max"));
		assertEquals("4.0", text(a, R.id.txt_set_temp));
	}

	@Test
	public void senPicksTheShownTemperature() throws Exception {
		Activity a = open(TestSupport.start(GENERAL).get(), 0, ControlDeviceGeneral.class);
		SeekArc arc = (SeekArc) a.findViewById(R.id.myArcView);
		TextView pv1 = (TextView) a.findViewById(R.id.txt_set_temp1);
		// sen 0: the room temperature 22.5, no extra text
		assertEquals("22.5", field(arc, "tempLabel"));
		assertEquals(View.GONE, pv1.getVisibility());
		// sen 1 with the floor sensor (rtd_open, kept by the thermostat): the floor temperature 20.0 on the arc
		TestSupport.hold(GENERAL, 0, 0x0031);
		// The low byte of R2 is sen, here 1; later writes use 0x1101 and 0x1102 for sen 1 and 2.
		write(GENERAL, 2, 0x1101);
		click(a, R.id.refresh);
		assertEquals("20.0", field(arc, "tempLabel"));
		assertEquals(30f, field(arc, "temp"));
		assertEquals(View.GONE, pv1.getVisibility());
		// power off and on writes R0 lo as 0 and 1: the thermostat keeps bits 4-6, the floor temperature stays
		click(a, R.id.ll_power);
		// 0x0031 with bit 0 cleared is 0x0030: power off changes bit 0 alone, and bits 4 and 5
		// stay.
		assertEquals(0x0030, register(GENERAL, 0));
		click(a, R.id.ll_power);
		assertEquals(0x0031, register(GENERAL, 0));
		assertEquals("20.0", field(arc, "tempLabel"));
		assertEquals(View.GONE, pv1.getVisibility());
		// sen 1 without it: the sensor fault
		TestSupport.hold(GENERAL, 0, 0x0011);
		write(GENERAL, 2, 0x1101);
		click(a, R.id.refresh);
		// With the floor sensor missing, the arc label is 0 and the fault text shows under it.
		assertEquals("0", field(arc, "tempLabel"));
		assertEquals(View.VISIBLE, pv1.getVisibility());
		assertEquals(a.getString(R.string.control_device_out_fail), pv1.getText().toString());
		// sen 2: the room temperature on the arc, the floor one as text
		TestSupport.hold(GENERAL, 0, 0x0031);
		write(GENERAL, 2, 0x1102);
		click(a, R.id.refresh);
		assertEquals("22.5", field(arc, "tempLabel"));
		assertEquals(a.getString(R.string.control_device_outtemp) + "20.0" + a.getString(R.string.Centigrade),
				pv1.getText().toString());
	}

	@Test
	public void modbusCrcOfKnownFrames() {
		// Modbus RTU sends the CRC low byte first, so the 0xC405 computed over the first six bytes
		// appears as 0x05 then 0xC4.
		byte[] f = { 1, 3, 0, 0, 0, 0x17, 0x05, (byte) 0xc4 };
		assertEquals(0xC405, MyApplication.Modbus_CRC16(f, 6));
		assertEquals(0, MyApplication.Modbus_CRC16(f, 8)); // a frame with its own CRC gives 0
		// Changing one byte from 0x17 to 0x16 changes the CRC to 0x04C4; only the first len bytes
		// are covered, as the 6-byte and 8-byte calls above show.
		assertEquals(0x04C4, MyApplication.Modbus_CRC16(new byte[] { 1, 3, 0, 0, 0, 0x16 }, 6));
	}
}
