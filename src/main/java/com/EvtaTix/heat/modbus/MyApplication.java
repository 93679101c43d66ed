/*
 * Holds the static state the screens share: the app context set in onCreate, the two SDK objects,
 * the device list and the selected device. Modbus_CRC16 computes the checksum that goes on Modbus
 * frames.
 */
package com.EvtaTix.heat.modbus;

import android.app.Application;
import android.content.Context;

import com.EvtaTix.heat.DeviceInfo;

import java.util.ArrayList;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

/** The application: holds what the screens share, and the Modbus CRC. */
public class MyApplication extends Application {
	public static Context context;
	public static BLNetwork mBlNetwork;
	public static BLSmartHomeAPI ConfigNetwork;
	public static ArrayList<DeviceInfo> DeviceList;
	public static String selectDeviceMac;
	public static String selectDeviceName;
	// The last read reply: 01 03 2e, 23 registers (46 bytes), CRC
	public static byte[] ret = new byte[51];

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity starts, so static users such as FileManager can reach the files
		// directory.
		context = this;
	}

	/** Modbus CRC-16 of the first len bytes (init 0xFFFF, poly 0xA001); sent low byte first. */
	public static int Modbus_CRC16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			// Masking with 0xff keeps a negative Java byte from setting the high bits of crc; only
			// its low 8 bits enter.
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}
}
