/*
 * Stands in for cn.com.broadlink.blnetwork.BLNetwork of the vendor Wi-Fi SDK, which no registry
 * serves. One JSON-in, JSON-out call, over the thermostats of SimulatedLan:
 *   {"command":"network_init"}                          -> {"code":0}
 *   {"command":"probe_list"}                            -> {"code":0,"list":[{mac,name,type,lock,password,key,subdevice}]}
 *   {"command":"device_add","mac":m,...}                -> {"code":0}
 *   {"command":"device_state","mac":m}                  -> {"code":0,"state":"NOT_INIT"|"LOCAL"|"REMOTE"|"OFF_LINE"}
 *   {"command":"passthrough","mac":m,"data":hex}        -> {"code":0,"data":hex reply}
 *   {"command":"device_update","mac":m,"name":s,"lock":0|1} -> {"code":0}
 * Failures carry "msg": -1 unknown command, -2 device not added, -3 device off line, -100 time out
 * (the thermostat did not answer). Probe lists the LOCAL thermostats, and the SDK then knows them
 * as if added; a MAC not added reads NOT_INIT, one added but not in the file OFF_LINE.
 */
package cn.com.broadlink.blnetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

public class BLNetwork {
	/** The SDK's event callback; the app passes null. */
	public interface BLNetworkListener {
	}

	private final Set<String> added = new HashSet<String>();

	public static BLNetwork getInstanceBLNetwork(String filesDir, BLNetworkListener listener) {
		SimulatedLan.load();
		return new BLNetwork();
	}

	public String requestDispatch(String jsonIn) {
		JsonObject in = JsonParser.parseString(jsonIn).getAsJsonObject();
		JsonObject out = new JsonObject();
		String command = in.get("command").getAsString();
		String mac = in.has("mac") ? in.get("mac").getAsString() : null;
		int code = 0;
		String msg = null;
		synchronized (SimulatedLan.class) {
			SimulatedLan.Thermostat t = mac == null ? null : SimulatedLan.find(mac);
			if (command.equals("network_init")) {
			} else if (command.equals("probe_list")) {
				JsonArray list = new JsonArray();
				for (SimulatedLan.Thermostat d : SimulatedLan.lan.thermostats) {
					if (!d.state.equals("LOCAL"))
						continue;
					added.add(d.mac);
					JsonObject o = new JsonObject();
					o.addProperty("mac", d.mac);
					o.addProperty("name", d.name);
					o.addProperty("type", d.type);
					o.addProperty("lock", d.lock);
					o.addProperty("password", d.password);
					o.addProperty("key", d.key);
					o.addProperty("subdevice", 0);
					list.add(o);
				}
				out.add("list", list);
			} else if (command.equals("device_add")) {
				added.add(mac);
			} else if (command.equals("device_state")) {
				out.addProperty("state", state(mac, t));
			} else if (command.equals("passthrough") || command.equals("device_update")) {
				String state = state(mac, t);
				if (state.equals("NOT_INIT")) {
					code = -2;
					msg = "device not added";
				} else if (state.equals("OFF_LINE")) {
					code = -3;
					msg = "device off line";
				} else if (command.equals("device_update")) {
					t.name = in.get("name").getAsString();
					t.lock = in.get("lock").getAsInt();
				} else {
					String data = SimulatedLan.answer(t, in.get("data").getAsString());
					if (data == null) {
						code = -100;
						msg = "time out";
					} else
						out.addProperty("data", data);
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

	private String state(String mac, SimulatedLan.Thermostat t) {
		if (!added.contains(mac))
			return "NOT_INIT";
		return t == null || t.state.equals("CONFIG") ? "OFF_LINE" : t.state;
	}
}
