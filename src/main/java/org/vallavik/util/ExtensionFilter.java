package org.vallavik.util;

import java.io.File;
import java.util.ArrayList;

/**
 * File filter by name ending (".txt", ".nii.gz"), for file choosers and File.listFiles.
 * Directories are always accepted, so a chooser can move through them.
 */
public class ExtensionFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter {

	private ArrayList<String> extensions = new ArrayList<String>();
	private String description = "";

	/**
	 * A filter with no endings: it accepts only directories until addExtension is called.
	 */
	public ExtensionFilter() {
	}

	/**
	 * @param ext the accepted name ending, e.g. ".txt"
	 * @param description the label shown in the chooser
	 */
	public ExtensionFilter(String ext, String description) {
		addExtension(ext);
		this.description = description;
	}

	/**
	 * @param ext another accepted name ending; compared without regard to case
	 */
	public void addExtension(String ext) {
		// Stored in lower case, and accept lowers the name too, so ".NII" and ".nii" accept the
		// same files.
		extensions.add(ext.toLowerCase());
	}

	/**
	 * @return true for directories and for names ending in an added extension
	 */
	@Override
	public boolean accept(File f) {
		// Through java.io.FileFilter this also makes File.listFiles return subdirectories.
		if (f.isDirectory()) return true;
		String name = f.getName().toLowerCase();
		for (String ext : extensions) {
			// A plain ending match: ".gz" would also accept "a.nii.gz".
			if (name.endsWith(ext)) return true;
		}
		return false;
	}

	/**
	 * @return the label shown in the chooser
	 */
	@Override
	public String getDescription() {
		return description;
	}
}
