/*
 * Edits the time schedule through its screen and checks the thermostat's registers, read back
 * through the SDK. From a started app's control screen, the test opens the schedule and changes a
 * switch time with the time picker, a setpoint with the slider dialog and the week mode with the
 * spinner. It then closes the screen and compares registers. Reopening shows the edit. With the
 * thermostat off line, back must raise a retry dialog whose negative button closes the screen.
 */
package com.EvtaTix.heat;

import static com.EvtaTix.heat.TestSupport.GENERAL;
import static com.EvtaTix.heat.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J16: the time schedule, opened by a long press on the day strip of the control screen. */
@RunWith(RobolectricTestRunner.class)
public class TimeScheduleSettingActivityTest {
	/**
	 * Order counts: shows joins the eight times, then the eight setpoints.
	 */
	private static final int[] TIMES = { R.id.txt_timer1, R.id.txt_timer2, R.id.txt_timer3, R.id.txt_timer4,
			R.id.txt_timer5, R.id.txt_timer6, R.id.txt_timer7, R.id.txt_timer8, R.id.txt_sv1, R.id.txt_sv2,
			R.id.txt_sv3, R.id.txt_sv4, R.id.txt_sv5, R.id.txt_sv6, R.id.txt_sv7, R.id.txt_sv8 };

	/** The 8 switch times, the 8 setpoints and the week mode the screen shows. */
	private static String shows(Activity s) {
		StringBuilder b = new StringBuilder();
		for (int id : TIMES)
			b.append(((TextView) s.findViewById(id)).getText()).append(' ');
		return b.append(((Spinner) s.findViewById(R.id.spinner1)).getSelectedItem()).toString();
	}

	@Test
	public void schedule() throws Exception {
		Activity control = ControlDeviceGeneralTest.open(TestSupport.start(GENERAL).get(), 0, ControlDeviceGeneral.class);
		Activity s = AdvanceSettingTest.press(control, R.id.time_schedule, TimeScheduleSettingActivity.class);
		assertEquals("6:00 8:00 11:30 13:30 17:00 22:00 23:00 23:30 21.0°C 17.0°C 21.0°C 17.0°C 21.0°C 17.0°C "
				+ "17.0°C 17.0°C 12345,67", shows(s));
		// another user moves the first switch time to 9:00; refresh re-reads it
		TestSupport.write(GENERAL, 10, 0x0900);
		s.findViewById(R.id.refresh).performClick();
		// second time to 7:05
		s.findViewById(R.id.txt_timer2).performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(7, 5);
		// updateTime only moves the picker; the positive button hands the time to the screen.
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// third setpoint: slide to 23.0 (progress 36 over svl 5), then + to 23.5
		s.findViewById(R.id.txt_sv3).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(36);
		d.findViewById(R.id.img_temp_add).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) s.findViewById(R.id.spinner1)).setSelection(2);
		// Idling lets the spinner's selection listener and any work it posted run before the
		// check.
		TestSupport.idle(1);
		String edited = "9:00 7:05 11:30 13:30 17:00 22:00 23:00 23:30 21.0°C 17.0°C 23.5°C 17.0°C 21.0°C 17.0°C "
				+ "17.0°C 17.0°C 1234567";
		assertEquals(edited, shows(s));
		s.findViewById(R.id.finish).performClick();
		assertTrue(s.isFinishing());
		// R2: mode 3 active and kept, sensor 0; R10, R11; R19 = sv3[2], sv3[3]
		assertEquals(0x3300, register(GENERAL, 2));
		assertEquals(0x0900, register(GENERAL, 10));
		assertEquals(0x0705, register(GENERAL, 11));
		assertEquals(47 << 8 | 34, register(GENERAL, 19));

		// reopened, it shows what was written; the thermostat then goes off line and back fails
		s = AdvanceSettingTest.press(control, R.id.time_schedule, TimeScheduleSettingActivity.class);
		assertEquals(edited, shows(s));
		// From here on, every pass-through to this thermostat returns -3 until it is restarted in
		// another state.
		TestSupport.offline(GENERAL);
		// Counted first, so the check below proves that exactly one new dialog appeared.
		int shown = ShadowDialog.getShownDialogs().size();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertFalse(s.isFinishing());
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.advance_setting_retry_title), shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(1);
		assertTrue(s.isFinishing());
	}
}
