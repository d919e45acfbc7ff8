package org.vallavik.meta;

import java.io.File;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.FociList;
import org.vallavik.util.ProgressThread;

/**
 * Step 11: an image on the mask's grid whose voxels count the foci that fall in them (0 where
 * there are none). finish() writes it to the output file.
 */
public class getFociImage extends ProgressThread {

	private FociList foci;
	private NiftiImage mask;
	private NiftiImage result;
	private File output;

	/**
	 * A thread named "getFociImage"; initThread gives it its work.
	 */
	public getFociImage() {
		setThreadName("getFociImage");
		setProgressString("Foci Image: %");
	}

	/**
	 * Sets the view told of progress, the foci and the mask whose grid the image takes.
	 */
	public void initThread(View v, FociList foci, NiftiImage mask) {
		setView(v);
		this.foci = foci;
		this.mask = mask;
	}

	/**
	 * Sets the file finish() writes.
	 */
	public void setOutput(File f) {
		output = f;
	}

	/**
	 * Makes the foci image, then tells the view it is done.
	 */
	@Override
	public void run() {
		// Progress 0 is shown before the tally, which gives no progress of its own until it
		// returns.
		setProgress(0);
		updateUI();
		result = NiftiUtils.tallyImage(mask, foci);
		setDone();
		updateUI();
	}

	/**
	 * Writes the foci image to the output file.
	 */
	@Override
	public void finish() {
		// Needs result from run(). A nonzero result from save is a failed write, reported on
		// stderr only.
		if (result.save(output) != 0)
			System.err.println("getFociImage.finish: unable to save " + output);
	}
}
