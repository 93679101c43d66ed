/*
 * Drives the list screen's set-up, probe and voice-area screens under Robolectric. Each outcome is
 * judged by the toast shown, by the MACs the probe screen lists, or by the list's checked row.
 * config and probed both go through open, which clicks a control on a MainActivity and builds the
 * activity that the click starts. The Wi-Fi tests read the network name and password from
 * stubs/devices.json, so that file must hold ssid and password keys. A right pair must bring the
 * new thermostat onto the probe list, and a wrong pair must leave it off.
 */
package com.EvtaTix.heat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.EvtaTix.heat.Voice.SelectAreaActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** J12 Wi-Fi set-up and J13 voice area, both opened from the device list. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAndVoiceTest {
	/** Clicks a control of the list screen and builds the screen it starts. */
	private static <T extends Activity> T open(MainActivity main, int id, Class<T> cls) {
		main.findViewById(id).performClick();
		return TestSupport.follow(main, cls);
	}

	/** Fills in the set-up screen, starts it and returns the toast it ends with. */
	private static String config(MainActivity main, String ssid, String password) {
		ConfigDeviceActivity config = open(main, R.id.ll_config, ConfigDeviceActivity.class);
		((EditText) config.findViewById(R.id.edt_ssid)).setText(ssid);
		((EditText) config.findViewById(R.id.edt_password)).setText(password);
		// The toast count is reset first so the check below counts only what this start produces.
		// Requiring exactly one toast means an error toast followed by a second toast fails the
		// test.
		ShadowToast.reset();
		config.findViewById(R.id.btn_start).performClick();
		// Lets queued work run before the toast is read, so the set-up's asynchronous result has
		// reached the screen.
		TestSupport.idle(5);
		assertEquals(1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	/** The MACs of the probe screen's rows. */
	private static String probed(MainActivity main) {
		ProbeDeviceActivity probe = open(main, R.id.ll_probe, ProbeDeviceActivity.class);
		ListView list = (ListView) probe.findViewById(R.id.device_list_view);
		StringBuilder s = new StringBuilder();
		// Each row is built through the adapter with no recycled view, so every row is covered,
		// including rows off screen. Each MAC is followed by a space, so callers use contains
		// rather than equals.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.qr_message)).getText())
					.append(' ');
		return s.toString();
	}

	private static JsonObject router() throws Exception {
		// The path is relative to the directory the tests run in, and the bytes are decoded as
		// UTF-8.
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/devices.json")), "UTF-8"))
				.getAsJsonObject();
	}

	@Test
	public void j12WifiSetup() throws Exception {
		MainActivity main = TestSupport.start().get();
		JsonObject lan = router();
		assertEquals(main.getString(R.string.config_success),
				config(main, lan.get("ssid").getAsString(), lan.get("password").getAsString()));
		assertTrue(probed(main).contains(TestSupport.NEW));
	}

	@Test
	public void wifiSetupFaults() throws Exception {
		MainActivity main = TestSupport.start().get();
		JsonObject lan = router();
		// No SSID: its toast only, no set-up sent (that would toast again)
		assertEquals(main.getString(R.string.config_ssid_empty), config(main, "", lan.get("password").getAsString()));
		// Wrong password: the SDK times out and the thermostat stays off the LAN
		assertEquals(main.getString(R.string.config_fail, -100), config(main, lan.get("ssid").getAsString(), "wrong"));
		String rows = probed(main);
		assertTrue(rows.contains(TestSupport.GENERAL));
		assertFalse(rows.contains(TestSupport.NEW));
	}

	@Test
	public void j13VoiceArea() {
		MainActivity main = TestSupport.start().get();
		SelectAreaActivity area = open(main, R.id.ll_voice, SelectAreaActivity.class);
		ListView list = (ListView) area.findViewById(R.id.area_list_view);
		// No area is checked before the first choice, so the later check of position 2 can only
		// come from the stored choice.
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
		// Position and id are both 2, and the clicked view is built from the adapter rather than
		// taken from the screen.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		area.findViewById(R.id.finish).performClick();
		assertTrue(area.isFinishing());
		// A new instance marks the area again
		area = open(main, R.id.ll_voice, SelectAreaActivity.class);
		assertEquals(2, ((ListView) area.findViewById(R.id.area_list_view)).getCheckedItemPosition());
	}
}
