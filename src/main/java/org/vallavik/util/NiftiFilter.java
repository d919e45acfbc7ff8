package org.vallavik.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.vallavik.image.NiftiHeader;

/**
 * File chooser filter for NIfTI images (.nii, .nii.gz), optionally only ALE images or only
 * p-value images, told apart by the description in their header.
 */
public class NiftiFilter extends FileFilter {

	private boolean aleOnly = false;
	private boolean pValOnly = false;
	private boolean oldFormat = false;

	/**
	 * Accepts folders and every NIfTI image.
	 */
	public NiftiFilter() {
	}

	/** Accepts only ALE images, thresholded or not. */
	public void setAleOnly() {
		aleOnly = true;
	}

	/** Accepts only p-value images. */
	public void setPValOnly() {
		pValOnly = true;
	}

	/**
	 * Also accepts the old format: ALE images with the old description, p-value files ending in
	 * "nii~".
	 */
	public void setOldFormat() {
		oldFormat = true;
	}

	/**
	 * @param f a file or folder
	 * @return true for folders and for the images this filter is set to
	 */
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		// Lowercased so ".NII" and ".Nii.Gz" match as well.
		String name = f.getName().toLowerCase();
		// Tested before the extension check, which "nii~" names would fail.
		if (oldFormat && pValOnly && name.endsWith(".nii~")) {
			return true;
		}
		if (!NiftiHeader.hasExtension(name)) {
			return false;
		}
		// Without a content filter no header is read, so listing a folder opens no files.
		if (!aleOnly && !pValOnly) {
			return true;
		}
		String d = NiftiHeader.readHeader(f).getDescription();
		// When both are set, pValOnly decides here, while getDescription shows the ALE label.
		if (pValOnly) {
			return MetaAnalysisTools.isPValDescription(d);
		}
		return MetaAnalysisTools.ALE_DESCRIPTION.equals(d)
				|| MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION.equals(d)
				|| (oldFormat && MetaAnalysisTools.isAleDescriptionOld(d));
	}

	/**
	 * @return the chooser's label for this filter
	 */
	@Override
	public String getDescription() {
		if (aleOnly) {
			return "ALE images (.nii, .nii.gz)";
		}
		if (pValOnly) {
			return "P value images (.nii, .nii.gz)";
		}
		return "NIfTI images (.nii, .nii.gz)";
	}
}
