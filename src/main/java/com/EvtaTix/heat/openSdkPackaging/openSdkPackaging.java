/*
 * Builds one JSON command per operation, hands it as a string to an SDK's requestDispatch and
 * parses the reply back into a JsonObject. Every call except InitBLSmartHomeAPI goes through send
 * to mBlNetwork. InitBLSmartHomeAPI goes to ConfigNetwork and ignores the reply. The SDK fields in
 * MyApplication must be set before any of these run.
 */
package com.EvtaTix.heat.openSdkPackaging;

import android.content.Context;

import com.EvtaTix.heat.DeviceInfo;
import com.EvtaTix.heat.modbus.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * The screens' calls into the SDK objects in MyApplication: each sends one JSON command and
 * returns the answer, which always has "code" (0 success, negative otherwise, -100 time out).
 */
public class openSdkPackaging {
	private static final Gson gson = new Gson();

	private static JsonObject send(JsonObject in) {
		return JsonParser.parseString(MyApplication.mBlNetwork.requestDispatch(in.toString())).getAsJsonObject();
	}

	/**
	 * A null mac leaves the key out, for commands that concern no single device.
	 */
	private static JsonObject command(String command, String mac) {
		JsonObject in = new JsonObject();
		in.addProperty("command", command);
		if (mac != null)
			in.addProperty("mac", mac);
		return in;
	}

	public static void NetworkInit(Context context) {
		send(command("network_init", null));
	}

	public static void InitBLSmartHomeAPI() {
		MyApplication.ConfigNetwork.requestDispatch(command("init", null).toString());
	}

	/** Hands a saved device (mac, name, key, ...) to the SDK so it can be reached. */
	public static void addDevice(DeviceInfo device) {
		// Gson writes every non-null field of DeviceInfo under its own name, so device_add
		// receives mac, name, key and the int fields alongside the command.
		JsonObject in = gson.toJsonTree(device).getAsJsonObject();
		in.addProperty("command", "device_add");
		send(in);
	}

	/** NOT_INIT, LOCAL, REMOTE or OFF_LINE. */
	public static String getDeviceState(String mac) {
		// Assumes the reply carries a string state; the caller gets just that string and no code.
		return send(command("device_state", mac)).get("state").getAsString();
	}

	/** The devices found on the LAN; empty when none answered. */
	public static ArrayList<DeviceInfo> probeList() {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		JsonObject out = send(command("probe_list", null));
		// On any non-zero code the list stays empty, so a failed probe looks the same as a network
		// with no devices.
		if (out.get("code").getAsInt() == 0) {
			JsonArray array = out.getAsJsonArray("list");
			for (JsonElement e : array)
				list.add(gson.fromJson(e, DeviceInfo.class));
		}
		return list;
	}

	/** Sends a Modbus frame (hex) to the device; on code 0, "data" holds the reply (hex). */
	public static JsonObject passThrough(String mac, String hex) {
		JsonObject in = command("passthrough", mac);
		in.addProperty("data", hex);
		return send(in);
	}

	/** Renames and locks (1) or unlocks (0) the device. */
	public static JsonObject ChangeNameOrLock(String mac, String name, int lock) {
		JsonObject in = command("device_update", mac);
		in.addProperty("name", name);
		in.addProperty("lock", lock);
		return send(in);
	}
}
