/*
 * Stores settings in bamboo.properties in the working directory, loading it lazily on first use. A
 * missing or unreadable file leaves an empty set, so every read returns the Not Set! sentinel, and
 * each write saves the whole set back to the file.
 */
package Common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class CPrefs {
	static final String FILE = "bamboo.properties";
	static Properties prefs;

	/**
	 * Synchronized so concurrent first calls load the file only once.
	 */
	static synchronized Properties prefs() {
		if (prefs == null) {
			prefs = new Properties();
			try (FileInputStream in = new FileInputStream(FILE)) {
				prefs.load(in);
			} catch (IOException e) {
				CLog.log("No " + FILE + " yet: every pref is Not Set!");
			}
		}
		return prefs;
	}
	public static String getStringPref(String name) {
		return prefs().getProperty(name, "Not Set!");
	}
	public static boolean getBooleanPref(String name) {
		String value = getStringPref(name);
		// Accepts true or yes in any case; the Not Set! sentinel and anything else give false.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
	}
	public static synchronized void setStringPref(String name, String value) {
		prefs().setProperty(name, value);
		// Writing through prefs() first ensures the stored file keeps previously loaded keys, not
		// just the new one.
		try (FileOutputStream out = new FileOutputStream(FILE)) {
			prefs.store(out, "Bamboo prefs");
		} catch (IOException e) {
			CLog.logStackTrace(e);
		}
	}
}
