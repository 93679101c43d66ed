/*
 * Part of the stand-in for the vendor Wi-Fi SDK (BLNetwork, BLSmartHomeAPI), which no registry
 * serves: the LAN it reaches. It holds the router and the thermostats of a JSON file (system
 * property heat.devices, else env HEAT_DEVICES, else stubs/devices.json), read again at each
 * BLNetwork.getInstanceBLNetwork, and answers Modbus RTU (slave 1; functions 03, 06, 10; CRC-16
 * low byte first) from each thermostat's 23 registers, given in the file as [high byte, low byte].
 * The registers hold what 06 and 10 write, but what the thermostat keeps itself: the measured room
 * temperature (R1 high byte) and the status bits 4-6 of R0's low byte (valve, rtd_open, temp_manual).
 * Callers hold the lock of this class.
 */
package cn.com.broadlink.blnetwork;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class SimulatedLan {
	/** A thermostat: state is LOCAL, REMOTE (reachable, not probed), OFF_LINE or CONFIG (no Wi-Fi yet). */
	public static class Thermostat {
		public String mac, name, key, state;
		public int type, lock, password;
		int[][] registers;
	}

	public static SimulatedLan lan;
	public String ssid, password;
	public List<Thermostat> thermostats;

	public static synchronized void load() {
		String path = System.getProperty("heat.devices");
		if (path == null)
			path = System.getenv("HEAT_DEVICES");
		if (path == null)
			path = "stubs/devices.json";
		try {
			Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
			try {
				lan = new Gson().fromJson(in, SimulatedLan.class);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the thermostats file " + path, e);
		}
	}

	public static Thermostat find(String mac) {
		for (Thermostat t : lan.thermostats)
			if (t.mac.equals(mac))
				return t;
		return null;
	}

	/** The thermostat's reply to a frame (hex), or null where it stays silent: bad CRC, other slave or function. */
	public static String answer(Thermostat t, String hex) {
		byte[] f = new byte[hex.length() / 2];
		for (int i = 0; i < f.length; i++)
			f[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		int n = f.length;
		if (n < 8 || f[0] != 1 || crc(f, n - 2) != ((f[n - 2] & 0xff) | (f[n - 1] & 0xff) << 8))
			return null;
		int[][] r = t.registers;
		int addr = (f[2] & 0xff) << 8 | (f[3] & 0xff), count = (f[4] & 0xff) << 8 | (f[5] & 0xff);
		byte[] out;
		if (f[1] == 0x03 && n == 8 && addr + count <= r.length) {
			out = new byte[5 + 2 * count];
			out[2] = (byte) (2 * count);
			for (int k = 0; k < count; k++) {
				out[3 + 2 * k] = (byte) r[addr + k][0];
				out[4 + 2 * k] = (byte) r[addr + k][1];
			}
		} else if (f[1] == 0x06 && n == 8 && addr < r.length) {
			write(r, addr, f[4], f[5]);
			out = new byte[8];
		} else if (f[1] == 0x10 && addr + count <= r.length && (f[6] & 0xff) == 2 * count && n == 9 + 2 * count) {
			for (int k = 0; k < count; k++)
				write(r, addr + k, f[7 + 2 * k], f[8 + 2 * k]);
			out = new byte[8];
		} else
			return null;
		// 06 echoes the request, 10 answers its first six bytes; both fit under the read reply
		if (f[1] != 0x03)
			System.arraycopy(f, 0, out, 0, 6);
		out[0] = 1;
		out[1] = f[1];
		int c = crc(out, out.length - 2);
		out[out.length - 2] = (byte) c;
		out[out.length - 1] = (byte) (c >> 8);
		StringBuilder s = new StringBuilder();
		for (byte b : out)
			s.append(String.format("%02x", b & 0xff));
		return s.toString();
	}

	// Register 1's high byte (room temperature) and register 0's status bits 4-6 are measured: writes leave them
	private static void write(int[][] r, int k, byte hi, byte lo) {
		if (k != 1)
			r[k][0] = hi & 0xff;
		r[k][1] = k == 0 ? (r[0][1] & 0x70) | (lo & 0x8f) : lo & 0xff;
	}

	private static int crc(byte[] b, int len) {
		int c = 0xFFFF;
		for (int i = 0; i < len; i++) {
			c ^= b[i] & 0xff;
			for (int j = 0; j < 8; j++)
				c = (c & 1) != 0 ? (c >> 1) ^ 0xA001 : c >> 1;
		}
		return c;
	}
}
