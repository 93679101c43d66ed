/*
 * Runs the hybrid thermostat screen through the general test's helpers, asserting each control by
 * the register it writes and by what the screen redraws. choose opens a bottom sheet and taps one
 * of its items. Unit type and fan speed land in R7's low byte, with the type in the high nibble
 * and the speed in the low one, while R7's high byte must stay 10. The type loop also checks the
 * arc colour and whether the fan control is shown. The test ends by muting the thermostat and
 * checking that the hybrid-only controls turn off along with the shared ones.
 */
package com.EvtaTix.heat;

import static com.EvtaTix.heat.ControlDeviceGeneralTest.click;
import static com.EvtaTix.heat.ControlDeviceGeneralTest.drag;
import static com.EvtaTix.heat.ControlDeviceGeneralTest.field;
import static com.EvtaTix.heat.ControlDeviceGeneralTest.image;
import static com.EvtaTix.heat.ControlDeviceGeneralTest.longPress;
import static com.EvtaTix.heat.ControlDeviceGeneralTest.text;
import static com.EvtaTix.heat.TestSupport.HYBRID;
import static com.EvtaTix.heat.TestSupport.idle;
import static com.EvtaTix.heat.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.EvtaTix.heat.view.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J15, the hybrid thermostat screen: J14's controls plus unit type and fan speed sheets. */
@RunWith(RobolectricTestRunner.class)
public class ControlDeviceHybridTest {
	/** Opens the sheet of view id and taps its item i (0 first). */
	static void choose(Activity a, int id, int i) {
		a.findViewById(id).performClick();
		// Lets the sheet dialog show before it is looked up as the latest dialog.
		idle(1);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_content)).getChildAt(i).performClick();
		idle(4);
	}

	@Test
	public void hybridShowsRegistersAndEachControlChangesTheThermostat() throws Exception {
		MainActivity main = TestSupport.start(HYBRID).get();
		// the SDK throws, as a phone does, if the opening screen waits for the thermostat on the main thread
		TestSupport.Sdk sdk = TestSupport.Sdk.use();
		Activity a = ControlDeviceGeneralTest.open(main, 0, ControlDeviceHybrid.class);
		sdk.undo();
		SeekArc arc = (SeekArc) a.findViewById(R.id.myArcView);
		// R1 46/44: room 23.0, set 22.0; R2 manual; R7 lo 0x31: heating, low speed
		assertEquals("22.0", text(a, R.id.txt_set_temp));
		assertEquals(60, field(arc, "max"));
		// (22.0 - 5) * 2 = 34 half-degree steps.
		assertEquals(34, arc.getProgress());
		assertEquals("23.0", field(arc, "tempLabel"));
		assertEquals(a.getString(R.string.control_device_hand), text(a, R.id.txt_mode));
		assertEquals(R.drawable.type_hot, image(a, R.id.img_type));
		assertEquals(R.drawable.wind_low, image(a, R.id.img_speed));
		assertEquals(R.drawable.off, image(a, R.id.img_lock));
		assertEquals("14:30", text(a, R.id.txt_time));
		assertEquals(a.getString(R.string.week_wed), text(a, R.id.txt_week));
		assertEquals("Office", text(a, R.id.title));

		// power keeps the other flags of R0 lo (0x13: power, fnc, valve)
		click(a, R.id.ll_power);
		// 0x13 with bit 0 cleared is 0x12: only the power bit changes.
		assertEquals(0x12, register(HYBRID, 0) & 0xff);
		assertEquals(a.getString(R.string.close), text(a, R.id.txt_set_temp));
		click(a, R.id.ll_power);
		assertEquals(0x13, register(HYBRID, 0) & 0xff);
		assertEquals("22.0", text(a, R.id.txt_set_temp));
		// manual to the kept program 1: R2 hi 0x11
		click(a, R.id.ll_mode);
		assertEquals(0x11, register(HYBRID, 2) >> 8);
		assertEquals(a.getString(R.string.control_device_auto), text(a, R.id.txt_mode));
		click(a, R.id.img_temp_add);
		assertEquals(45, register(HYBRID, 1) & 0xff);
		click(a, R.id.img_temp_sub);
		assertEquals(44, register(HYBRID, 1) & 0xff);
		drag(arc, 270, 0);
		// The same drag as the general test gives 60 half degrees, 30.0.
		assertEquals(60, register(HYBRID, 1) & 0xff);
		assertEquals("30.0", text(a, R.id.txt_set_temp));
		// key lock: R0 hi 1, the flags of R0 lo stay (0x13)
		click(a, R.id.ll_lock);
		assertEquals(0x0113, register(HYBRID, 0));
		assertEquals(R.drawable.on, image(a, R.id.img_lock));
		TestSupport.write(HYBRID, 8, 0x0705);
		click(a, R.id.refresh);
		assertEquals("7:05", text(a, R.id.txt_time));
		click(a, R.id.ll_time);
		// Whatever time was written, the label must match R8 as hour:two-digit minute.
		assertEquals(text(a, R.id.txt_time), (register(HYBRID, 8) >> 8) + ":" + String.format("%02d", register(HYBRID, 8) & 0xff));

		// fan speed item i is speed i+1, unit type item i is type i+2; R7 lo = type<<4 | speed, R7 hi dly 10 stays
		int[] speeds = { R.drawable.wind_low, R.drawable.wind_middle, R.drawable.wind_high, R.drawable.wind_auto };
		for (int i = 0; i < 4; i++) {
			choose(a, R.id.ll_speed, i);
			// The type stays 3 through this loop. For i = 0 the expected value is 10 << 8 | 3 << 4
			// | 1 = 0x0A31.
			assertEquals(10 << 8 | 3 << 4 | (i + 1), register(HYBRID, 7));
			assertEquals(speeds[i], image(a, R.id.img_speed));
		}
		int[] types = { R.drawable.type_cold, R.drawable.type_hot, R.drawable.type_floor_heating, R.drawable.type_hot_floor_heating };
		for (int i = 0; i < 4; i++) {
			choose(a, R.id.ll_type, i);
			// The speed is still 4 from the last pass of the speed loop, so the two loops must run
			// in this order. For i = 2 the value is 10 << 8 | 4 << 4 | 4 = 0x0A44.
			assertEquals(10 << 8 | (i + 2) << 4 | 4, register(HYBRID, 7));
			assertEquals(types[i], image(a, R.id.img_type));
			// cooling draws the cold arc; floor heating has no fan
			assertEquals(a.getResources().getColor(i == 0 ? R.color.cold_color : R.color.arc_color),
					((Paint) field(arc, "arcPaint")).getColor());
			// Only item 2, type 4, hides the fan speed control.
			assertEquals(i == 2 ? View.GONE : View.VISIBLE, a.findViewById(R.id.ll_speed).getVisibility());
		}

		assertEquals(TimeScheduleSettingActivity.class.getName(), longPress(a, R.id.time_schedule));
		assertEquals(AdvanceSettingHybrid.class.getName(), longPress(a, R.id.ll_setting));

		// the thermostat stops answering: the SDK times out (-100), the label says so, no dialog
		TestSupport.mute(HYBRID);
		click(a, R.id.refresh);
		assertEquals(a.getString(R.string.time_out), text(a, R.id.txt_set_temp));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// On the hybrid screen, type and speed join the shared controls that a silent thermostat
		// turns off.
		ControlDeviceGeneralTest.assertControlsOff(a, R.id.ll_type, R.id.ll_speed);
	}
}
