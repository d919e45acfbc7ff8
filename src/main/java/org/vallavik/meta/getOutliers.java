package org.vallavik.meta;

import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;

/**
 * Finds the foci of a list that fall outside a mask: off its grid or on a zero voxel. run() works
 * on the caller's thread; the window then lists the result, one line per focus.
 */
public class getOutliers {

	private NiftiImage mask;
	private FociList foci;
	/**
	 * Empty until run(), so getSize and getLabel report 0 foci before it.
	 */
	private String[] lines = new String[0];

	/**
	 * Sets the mask the foci are judged against.
	 */
	public void setMask(NiftiImage mask) {
		this.mask = mask;
	}

	/**
	 * Sets the foci to judge.
	 */
	public void setFoci(FociList foci) {
		this.foci = foci;
	}

	/**
	 * Collects the foci outside the mask, with one line per focus: its coordinates and the
	 * comment of its experiment.
	 */
	public void run() {
		FociList outliers = NiftiUtils.getFociOutsideMask(foci, mask);
		// Sized by the flat count; the loops visit each focus of each experiment once, so n ends
		// at exactly outliers.size().
		lines = new String[outliers.size()];
		int n = 0;
		for (int e=0; e<outliers.getCount(); e++) {
			for (int l=0; l<outliers.getCount(e); l++) {
				Foci f = outliers.getFoci(e, l);
				lines[n++] = f.getString(", ", 1) + "\t" + outliers.getComment(e);
			}
		}
	}

	/**
	 * Returns the number of foci outside the mask.
	 */
	public int getSize() {
		return lines.length;
	}

	/**
	 * Returns the heading of the outlier list.
	 */
	public String getLabel() {
		return lines.length + " foci outside the mask (x, y, z and experiment):";
	}

	/**
	 * Returns the line for outlier i: its coordinates and its experiment's comment.
	 */
	public String getFocus(int i) {
		// i runs from 0 to getSize() - 1.
		return lines[i];
	}
}
