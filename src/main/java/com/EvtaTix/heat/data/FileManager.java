/*
 * Saves and loads one serialized object per file name in the files directory of
 * MyApplication.context. Each call opens, uses and closes its own stream, so nothing is cached
 * between calls. Reads pass failures on to the caller, while writes only print them.
 */
package com.EvtaTix.heat.data;

import com.EvtaTix.heat.modbus.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Stores objects by name in the app's files dir with Java serialization. */
public class FileManager {
	/**
	 * Relies on MyApplication.onCreate having run, because that is where context is set.
	 */
	private static File file(String name) {
		return new File(MyApplication.context.getFilesDir(), name);
	}

	/** A missing file throws FileNotFoundException, so the caller keeps what it had. */
	public static Object readObjectFromFile(String name) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// A stored class that cannot be loaded is reported as an IOException, so callers need
			// only one catch.
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public static void writeObjectToFile(String name, Object obj) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
