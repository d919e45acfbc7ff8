package org.vallavik.gui;

import java.io.File;

/**
 * Callbacks of the macOS application menu: quit, preferences, about, and files handed to the
 * program to print or open.
 */
public interface AppleMenuListener {

	/** Quit was chosen. */
	void menuQuit();

	/** Preferences was chosen. */
	void menuPrefs();

	/** About was chosen. */
	void menuAbout();

	/**
	 * Files to print.
	 * @param f the files
	 */
	void menuPrint(File[] f);

	/**
	 * Files to open.
	 * @param files the files
	 */
	void menuOpen(File[] files);
}
