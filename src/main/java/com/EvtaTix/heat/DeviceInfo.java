/*
 * A plain data holder for one thermostat. Gson fills it from the SDK's probe list, and
 * openSdkPackaging.addDevice turns it back into JSON, so the field names double as the JSON keys.
 * serialVersionUID is fixed so that files already written by FileManager still read after the
 * class is rebuilt.
 */
package com.EvtaTix.heat;

import java.io.Serializable;

/**
 * One thermostat as the SDK knows it. The saved list and the probe history hold these and are
 * stored with FileManager, hence Serializable.
 */
public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String mac;
	public String name;
	public int lock;
	public String key;
	public int password;
	public int subdevice;
	public int type;

	public String getMac() {
		return mac;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getLock() {
		return lock;
	}
	public void setLock(int lock) {
		this.lock = lock;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public int getPassword() {
		return password;
	}
	public void setPassword(int password) {
		this.password = password;
	}
	public int getSubdevice() {
		return subdevice;
	}
	public void setSubdevice(int subdevice) {
		this.subdevice = subdevice;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
