/*
 * Stands in for cn.com.broadlink.smarthome.BLSmartHomeAPI of the vendor Wi-Fi SDK, which no
 * registry serves: the Wi-Fi set-up of new thermostats, over the LAN of BLNetwork's stand-in
 * (SimulatedLan; read here only when BLNetwork.getInstanceBLNetwork has not read it yet).
 *   {"command":"init"}                                  -> {"code":0}
 *   {"command":"easy_config","ssid":s,"password":p}     -> {"code":0} when s and p are the router's
 *       (every CONFIG thermostat then joins the LAN as LOCAL), else {"code":-100,"msg":"time out"}
 * Other commands: {"code":-1,"msg":"unknown command"}.
 */
package cn.com.broadlink.smarthome;

import android.content.Context;

import cn.com.broadlink.blnetwork.SimulatedLan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Each getInstanceBLNetwork call returns a new instance, but all of them share the one
 * SimulatedLan, and requestDispatch reads and changes it under the SimulatedLan class lock, so
 * every instance sees the same thermostats.
 */
public class BLSmartHomeAPI {
	public static BLSmartHomeAPI getInstanceBLNetwork(Context context) {
		synchronized (SimulatedLan.class) {
			if (SimulatedLan.lan == null)
				SimulatedLan.load();
		}
		return new BLSmartHomeAPI();
	}

	public String requestDispatch(String jsonIn) {
		JsonObject in = JsonParser.parseString(jsonIn).getAsJsonObject();
		JsonObject out = new JsonObject();
		String command = in.get("command").getAsString();
		int code = 0;
		String msg = null;
		synchronized (SimulatedLan.class) {
			if (command.equals("init")) {
			} else if (command.equals("easy_config")) {
				if (SimulatedLan.lan.ssid.equals(in.get("ssid").getAsString())
						&& SimulatedLan.lan.password.equals(in.get("password").getAsString())) {
					for (SimulatedLan.Thermostat t : SimulatedLan.lan.thermostats)
						if (t.state.equals("CONFIG"))
							t.state = "LOCAL";
				} else {
					code = -100;
					msg = "time out";
				}
			} else {
				code = -1;
				msg = "unknown command";
			}
		}
		out.addProperty("code", code);
		if (msg != null)
			out.addProperty("msg", msg);
		return out.toString();
	}
}
