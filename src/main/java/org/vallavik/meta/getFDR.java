package org.vallavik.meta;

import java.util.Arrays;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.ProgressThread;

/**
 * False discovery rate thresholds of the p values inside a mask (Genovese 2002). With the V
 * in-mask p values sorted, p(1) &lt;= ... &lt;= p(V): pID is the largest p(i) &lt;= q i / V, and pN
 * the largest p(i) &lt;= q i / (V c(V)) with c(V) = 1 + 1/2 + ... + 1/V. Each is 0 when no p
 * value passes.
 */
public class getFDR extends ProgressThread {

	/** FDR threshold for independent or positively dependent tests. */
	public double pID = 0;
	/** FDR threshold for any dependence between tests. */
	public double pN = 0;

	private NiftiImage mask;
	private NiftiImage pval;
	private float q;

	/**
	 * A thread named "getFDR"; initThread gives it its work.
	 */
	public getFDR() {
		setThreadName("getFDR");
		setProgressString("FDR: %");
	}

	/**
	 * @param v the view told of progress and completion
	 * @param mask voxels that are non-zero here are counted
	 * @param pval the p-value image, on the mask's grid
	 * @param q the false discovery rate
	 */
	public void initThread(View v, NiftiImage mask, NiftiImage pval, float q) {
		setView(v);
		this.mask = mask;
		this.pval = pval;
		this.q = q;
	}

	/**
	 * Collects and sorts the in-mask p values, sets pID and pN, then tells the view it is done.
	 */
	@Override
	public void run() {
		boolean[] inMask = mask.getMask();
		float[] p = new float[inMask.length];
		int nVoxels = 0;
		for (int i = 0; i < inMask.length; i++) {
			if (inMask[i]) p[nVoxels++] = pval.getVoxelFloatValue(i);
		}
		if (isCancelled()) return;
		setProgress(0.5);
		updateUI();

		// Trimmed to the in-mask count before sorting; otherwise the unused zeros would sort to
		// the front.
		p = Arrays.copyOf(p, nVoxels);
		Arrays.sort(p);
		double cV = 0;
		// c(V) is the harmonic sum: V 4 gives 1 + 1/2 + 1/3 + 1/4 = 2.083.
		for (int j = 1; j <= nVoxels; j++) cV += 1.0 / j;
		pID = 0;
		pN = 0;
		// The scan keeps the last p(i) that passes, so a failing p in between does not end it: q
		// 0.05 with sorted p 0.001, 0.02, 0.03, 0.5 gives bounds 0.0125, 0.025, 0.0375, 0.05 and
		// pID 0.03. With no in-mask voxel both stay 0.
		for (int i = 1; i <= nVoxels; i++) {
			double value = p[i - 1];
			if (value <= q * i / nVoxels) pID = value;
			if (value <= q * i / (nVoxels * cV)) pN = value;
		}
		if (debug) System.err.println("getFDR.run: " + nVoxels + " voxels, q=" + q + " pID=" + pID + " pN=" + pN);

		setDone();
		updateUI();
	}
}
