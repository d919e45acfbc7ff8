package org.vallavik.util;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * Static access to the stored preferences (java.util.prefs) and the application-data folder
 * of each program.
 */
public class VallaVikPrefs {

	/**
	 * The user preferences node of a program, org/vallavik/{program}.
	 * @param program program name, e.g. "GingerALE"
	 * @return the node
	 */
	public static Preferences getVallaVikNode(String program) {
		// A path relative to the user root; node() creates nodes that are missing.
		return Preferences.userRoot().node("org/vallavik/" + program);
	}

	/**
	 * The hidden application-data folder of a program, ~/.vallavik/{program}, made when missing.
	 * @param program program name, e.g. "GingerALE"
	 * @return the folder's path
	 */
	public static String getVallaVikPath(String program) {
		File dir = new File(System.getProperty("user.home"), ".vallavik" + File.separator + program);
		// A failed mkdirs is only reported: the path is returned anyway, and callers may find no
		// folder there.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			System.err.println("VallaVikPrefs.getVallaVikPath: could not make " + dir);
		}
		return dir.getAbsolutePath();
	}
}
