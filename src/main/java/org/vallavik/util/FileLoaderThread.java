package org.vallavik.util;

import java.io.File;
import java.nio.file.Files;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.meta.HistogramQueue;
import org.vallavik.meta.UnionQueue;

/**
 * Reads stored activation maps, either raw files of 4-byte floats (one per mask voxel) or NIfTI
 * images (the activationMaps folder), and hands each one, as its values at the mask voxels, to the
 * queue it was given. It reports as "fileLoader" after each map, and once more when all are read.
 */
public class FileLoaderThread extends ProgressThread {

	private File[] files; // the stored maps

	private HistogramQueue histoQueue; // where each map goes, when it is a histogram queue

	private UnionQueue unionQueue; // where each map goes, when it is a union queue

	private int[] maskHash; // full-volume index of every mask voxel

	/**
	 * default constructor
	 */
	public FileLoaderThread() {
		this.setThreadName("fileLoader");
	}

	/**
	 * Sets the listener, the maps, the histogram queue that takes them and the mask voxels.
	 * 
	 * @param v
	 * @param files
	 * @param q
	 * @param maskHash
	 */
	public void initThread(View v, File[] files, HistogramQueue q, int[] maskHash) {
		this.histoQueue = q;
		this.initThread(v, files, maskHash);
	}

	/**
	 * Sets the listener, the maps, the union queue that takes them and the mask voxels.
	 * 
	 * @param v
	 * @param files
	 * @param q
	 * @param maskHash
	 */
	public void initThread(View v, File[] files, UnionQueue q, int[] maskHash) {
		this.unionQueue = q;
		this.initThread(v, files, maskHash);
	}

	private void initThread(View v, File[] files, int[] maskHash) {
		this.setView(v);
		this.files = files;
		this.maskHash = maskHash;
	}

	/**
	 * Replaces the maps to read.
	 * 
	 * @param files
	 */
	public void setFiles(File[] files) {
		this.files = files;
	}

	/**
	 * @param files
	 * @return true when the maps are NIfTI images (.nii or .nii.gz), false for raw files; judged
	 *         by the first file that is not null
	 */
	public static boolean isMapAnImage(File[] files) {
		for (File f : files) {
			if (f != null) {
				String name = f.getName().toLowerCase();
				// Only the first non-null file decides, so all maps are read the same way; an
				// array of only nulls counts as raw.
				return name.endsWith(".nii") || name.endsWith(".nii.gz");
			}
		}
		return false;
	}

	/**
	 * @return true when this thread's maps are NIfTI images
	 */
	public boolean storeMapsAsImages() {
		return isMapAnImage(files);
	}

	/**
	 * Reads each map in turn and queues its mask values, until all are read or stop is set.
	 */
	@Override
	public void run() {
		boolean images = this.storeMapsAsImages();
		int n = files.length;
		for (int k = 0; k < n; k++) {
			// A new array per map, so a queued map is never overwritten by the next one.
			float[] values = new float[maskHash.length];
			try {
				if (images) {
					NiftiImage nii = NiftiImage.readNiftiImage(files[k]);
					for (int i = 0; i < maskHash.length; i++)
						values[i] = nii.getVoxelFloatValue(maskHash[i]);
				} else {
					byte[] b = Files.readAllBytes(files[k].toPath());
					for (int i = 0; i < maskHash.length; i++)
						values[i] = ByteConverter.getFloat(b, 4 * i);
				}
			} catch (Exception e) {
				System.err.println("FileLoaderThread.run: unable to read map " + files[k]);
				e.printStackTrace();
				// A failed map ends the run without setDone, so no done report follows.
				return;
			}
			if (histoQueue != null)
				histoQueue.add(values);
			else
				unionQueue.add(values);

			// k + 1 of n: the last map gives 1.0; the cast keeps this from being integer division.
			this.setProgress((double) (k + 1) / n);
			updateUI();
			// stop is checked after the map is queued, so a map already read is still delivered.
			if (stop)
				return;
		}

		this.setDone();
		updateUI();
	}
}
