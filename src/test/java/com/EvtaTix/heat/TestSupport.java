/*
 * Helpers the tests share: starting the app, running the main looper and shaping what the
 * thermostats hold. start, follow and idle alternate real 100 ms sleeps with looper idling, so
 * worker threads run and what they post is then handled. setState, hold and mute write an edited
 * thermostats file to a temp file and point the system property heat.devices at it. The SDK reads
 * that file when it is next created; start and restart then clear the property, so later SDK
 * starts use the default file. write and register go through the app's pass-through, and Sdk wraps
 * the current SDK.
 */
package com.EvtaTix.heat;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.data.FileManager;
import com.EvtaTix.heat.modbus.MyApplication;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.DragListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.broadlink.blnetwork.BLNetwork;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Steps the tests share: the app's start as a user runs it, the main looper, the thermostats' registers. */
final class TestSupport {
	/** The thermostats of stubs/devices.json: general, hybrid, RF, and one waiting for Wi-Fi. */
	static final String GENERAL = "02:1a:7b:00:00:01", HYBRID = "02:1a:7b:00:00:02", RF = "02:1a:7b:00:00:03",
			NEW = "02:1a:7b:00:00:04";

	private TestSupport() {
	}

	/** Lets worker threads run for n tenths of a second, running what they post to the main looper. */
	static void idle(int n) {
		// Each round takes about 100 ms of wall time, so idle(3) gives worker threads some 300 ms.
		for (int i = 0; i < n; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Starts the app as a user who agreed to location, with these devices saved by an earlier run, and
	 * follows the splash screen into the device list.
	 */
	static ActivityController<MainActivity> start(String... macs) {
		DragListView.FLAG = false;
		ArrayList<DeviceInfo> saved = new ArrayList<DeviceInfo>();
		for (String mac : macs) {
			DeviceInfo device = new DeviceInfo();
			device.mac = mac;
			device.name = mac;
			saved.add(device);
		}
		// With no macs nothing is written, so whatever an earlier step saved stays.
		if (macs.length > 0)
			FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, saved);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Cleared once the splash screen is built, so only SDK starts up to this point read a file
		// that setState pointed at.
		System.clearProperty("heat.devices");
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			idle(1);
			next = shadowOf(loading).getNextStartedActivity();
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		idle(3);
		return main;
	}

	/** The next start reads stubs/devices.json with the thermostat mac in this state (LOCAL, OFF_LINE ...). */
	static void setState(String mac, String state) throws Exception {
		JsonObject lan = lan();
		thermostat(lan, mac).addProperty("state", state);
		use(lan);
	}

	/** The thermostat holds value in register k as its own (a write leaves its status bits): the SDK restarts. */
	static void hold(String mac, int k, int value) throws Exception {
		JsonObject lan = lan();
		JsonArray register = new JsonArray();
		// Stored as [high, low]: 0x0900 gives [9, 0].
		register.add(value >> 8);
		register.add(value & 0xff);
		thermostat(lan, mac).getAsJsonArray("registers").set(k, register);
		use(lan);
		restart(mac);
	}

	/** The thermostat stops answering a read of 23 registers (it has 22): the SDK restarts. */
	static void mute(String mac) throws Exception {
		JsonObject lan = lan();
		// Index 22 is the last of 23 entries. A read of all 23 then runs past the 22 left and gets
		// no reply, so the pass-through fails with -100.
		thermostat(lan, mac).getAsJsonArray("registers").remove(22);
		use(lan);
		restart(mac);
	}

	private static JsonObject lan() throws Exception {
		// Always reads the default file, never one set earlier, so two edits before one SDK start
		// do not combine: only the last one counts.
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/devices.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static JsonObject thermostat(JsonObject lan, String mac) {
		for (JsonElement t : lan.getAsJsonArray("thermostats"))
			if (t.getAsJsonObject().get("mac").getAsString().equals(mac))
				return t.getAsJsonObject();
		throw new IllegalArgumentException(mac);
	}

	// The next SDK start reads lan
	private static void use(JsonObject lan) throws Exception {
		File file = File.createTempFile("devices", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), lan.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("heat.devices", file.getPath());
	}

	/** Builds the screen that from started (waiting up to 5 s for it), which must be of class expected. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = null;
		// Runs up to 50 rounds of 100 ms. If nothing starts, next stays null and the following
		// line throws a NullPointerException.
		for (int i = 0; i < 50 && next == null; i++) {
			idle(1);
			next = shadowOf(from).getNextStartedActivity();
		}
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(expected, next).setup().get();
		idle(3);
		return a;
	}

	/** The thermostat drops off the LAN: the SDK restarts with it OFF_LINE and it is added again. */
	static void offline(String mac) throws Exception {
		// After the restart, an added MAC whose state is OFF_LINE reads OFF_LINE, so its
		// pass-throughs return -3.
		setState(mac, "OFF_LINE");
		restart(mac);
	}

	// The SDK restarts with the thermostats file as set, and the thermostat mac is added again
	private static void restart(String mac) {
		// A new SDK rereads the thermostats file and knows no added MAC, which is why the MAC is
		// added again below.
		MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(MyApplication.context.getFilesDir().toString(), null);
		System.clearProperty("heat.devices");
		DeviceInfo device = new DeviceInfo();
		device.mac = mac;
		openSdkPackaging.addDevice(device);
	}

	/** Writes register k of the thermostat with a Modbus 06 frame, behind the screens' back. */
	static void write(String mac, int k, int value) {
		// The frame holds slave 1, function 6, register k as a single address byte (so k stays
		// below 256), then the value high byte first, then two CRC bytes filled in below. For k =
		// 10 and value 0x0900 the frame begins 01 06 00 0a 09 00.
		byte[] f = { 1, 6, 0, (byte) k, (byte) (value >> 8), (byte) value, 0, 0 };
		int crc = MyApplication.Modbus_CRC16(f, 6);
		// The CRC covers the first six bytes and is stored low byte first.
		f[6] = (byte) crc;
		f[7] = (byte) (crc >> 8);
		StringBuilder hex = new StringBuilder();
		for (byte b : f)
			hex.append(String.format("%02x", b & 0xff));
		// The code is 0 only when the thermostat answered. Off line, not added or silent give -3,
		// -2 or -100.
		assertEquals(0, openSdkPackaging.passThrough(mac, hex.toString()).get("code").getAsInt());
	}

	/** Register k of the thermostat as hi*256+lo, read with a Modbus frame through the SDK. */
	static int register(String mac, int k) {
		String data = openSdkPackaging.passThrough(mac, "01030000001705c4").get("data").getAsString();
		// The reply's hex opens with slave, function and byte count in six digits. Register k then
		// fills digits 6+4k to 10+4k, for example digits 14 to 17 for k = 2.
		return Integer.parseInt(data.substring(6 + 4 * k, 10 + 4 * k), 16);
	}

	/**
	 * The app's SDK as a phone runs it: a pass-through on the main thread throws, as Android's network
	 * calls do; each one takes delay ms, and with garble set its reply's last byte is changed. undo()
	 * gives the app its SDK back.
	 */
	static final class Sdk extends BLNetwork {
		/**
		 * Holds the SDK that was current when this was built. undo puts it back, and every
		 * non-pass-through command is passed to it.
		 */
		private final BLNetwork lan = MyApplication.mBlNetwork;
		int delay;
		boolean garble;

		static Sdk use() {
			Sdk sdk = new Sdk();
			MyApplication.mBlNetwork = sdk;
			return sdk;
		}

		void undo() {
			MyApplication.mBlNetwork = lan;
		}

		@Override
		public String requestDispatch(String jsonIn) {
			if (!jsonIn.contains("\"passthrough\""))
				return lan.requestDispatch(jsonIn);
			// Checked on the calling thread, so a pass-through made from a UI callback fails here
			// as it would on a phone.
			if (Looper.myLooper() == Looper.getMainLooper())
				throw new NetworkOnMainThreadException();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			JsonObject out = JsonParser.parseString(lan.requestDispatch(jsonIn)).getAsJsonObject();
			if (garble && out.has("data")) {
				String data = out.get("data").getAsString();
				// Swaps the last byte between 00 and 01, so the reply's CRC no longer matches: a
				// reply ending in c4 ends in 00 instead.
				out.addProperty("data", data.substring(0, data.length() - 2) + (data.endsWith("00") ? "01" : "00"));
			}
			return out.toString();
		}
	}
}
