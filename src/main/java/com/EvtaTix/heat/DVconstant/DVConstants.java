/*
 * Holds string constants only, so the screens spell Bundle extras, JSON fields and FileManager
 * file names the same way.
 */
package com.EvtaTix.heat.DVconstant;

/** Keys shared by the screens: Bundle and JSON keys, and the names of the stored lists. */
public class DVConstants {
	public static final String KEY = "key";
	public static final String CODE = "code";
	public static final String DATA = "data";
	// File names of the saved device list and the probe history
	public static final String DEVICE_KEY = "device_list";
	public static final String HISTORY_KEY = "history_list";
}
