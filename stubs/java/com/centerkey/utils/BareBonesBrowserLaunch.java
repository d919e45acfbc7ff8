/*
 * Stand-in for com.centerkey.utils.BareBonesBrowserLaunch, outside code that no package
 * registry serves. It hands the address to the desktop's browser through java.awt.Desktop, or
 * else to xdg-open, and says on the console when neither is there.
 */
package com.centerkey.utils;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens an address in the desktop's web browser.
 */
public class BareBonesBrowserLaunch {

	/**
	 * Opens the address in the default browser, or says on the console why it could not.
	 * @param url the address
	 */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			new ProcessBuilder("xdg-open", url).start();
		} catch (Exception e) {
			// Failure is only printed here; the public class shows a dialog.
			System.err.println("BareBonesBrowserLaunch.openURL: no browser to open " + url + " ("
					+ e.getMessage() + ")");
		}
	}
}
