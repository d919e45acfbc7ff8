package org.vallavik.meta;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.vallavik.gui.View;
import org.vallavik.util.ProgressThread;

/**
 * Consumer thread that builds the null distribution of ALE values from the histograms of the
 * experiments' activation maps (Eickhoff et al. 2009): each map's in-mask values are binned, and
 * the distribution of the union of one random voxel from every map is built one map at a time.
 * The p value of an ALE bin is the chance of a null ALE value in that bin or above. It reports as
 * "histogram" after each map, and once more when the distribution is complete.
 */
public class HistogramQueue extends ProgressThread {

	private LinkedBlockingQueue<float[]> queue = new LinkedBlockingQueue<float[]>();

	private int nMaps; // maps expected

	private int nVoxelsInMask; // values in every map

	private double binSize; // width of a bin of ALE values

	private int nBins; // bins from 0 to the highest possible ALE

	private double[] histogram; // null distribution: chance of each bin

	private int maxBin; // highest bin the distribution reaches so far

	/**
	 * default constructor
	 */
	public HistogramQueue() {
		this.setThreadName("histogram");
	}

	/**
	 * Sets the listener, the number of maps to expect and their length (the mask voxels).
	 * 
	 * @param v
	 * @param nMaps
	 * @param nVoxelsInMask
	 */
	public void initThread(View v, int nMaps, int nVoxelsInMask) {
		this.setView(v);
		this.nMaps = nMaps;
		this.nVoxelsInMask = nVoxelsInMask;
	}

	/**
	 * Makes the bins, enough to hold ALE values up to maxValue. Must be called before starting the
	 * thread.
	 * 
	 * @param maxValue
	 *            highest possible ALE value
	 * @param binSize
	 *            width of a bin
	 */
	public void allocateMemory(double maxValue, double binSize) {
		this.binSize = binSize;
		// One bin more than maxValue / binSize so that maxValue itself, rounded to its nearest
		// bin, still has one: maxValue 0.5 with binSize 0.0001 gives 5001 bins, 0 to 5000.
		this.nBins = (int) Math.ceil(maxValue / binSize) + 1;
		this.histogram = new double[nBins];
		// before any map, the union is 0 everywhere
		this.histogram[0] = 1.0;
		this.maxBin = 0;
	}

	/**
	 * Queues one map's in-mask values; returns at once. Safe to call from any thread.
	 * 
	 * @param maskValues
	 */
	public void add(float[] maskValues) {
		queue.add(maskValues);
	}

	/**
	 * @param ale
	 * @return the bin of this ALE value, clamped to the bins there are
	 */
	public int getBin(float ale) {
		return this.getBin((double) ale);
	}

	private int getBin(double value) {
		// Rounding makes bin b hold the values within half a bin of b * binSize; anything below 0
		// or past the top goes to the end bins.
		int bin = (int) Math.round(value / binSize);
		if (bin < 0)
			return 0;
		if (bin >= nBins)
			return nBins - 1;
		return bin;
	}

	/**
	 * @return for every bin, the chance of a null ALE value in that bin or above
	 */
	public double[] getPValues() {
		double[] p = new double[nBins];
		double sum = 0.0;
		// Summed from the top down, so p[b] is the mass of bins b to nBins - 1.
		for (int b = nBins - 1; b >= 0; b--) {
			sum += histogram[b];
			p[b] = sum;
		}
		// divided by the total, which rounding keeps off 1, so the lowest bin has p exactly 1
		for (int b = nBins - 1; b >= 0; b--)
			p[b] /= p[0];
		return p;
	}

	/**
	 * Folds in each map's histogram as it arrives, until nMaps are done or stop is set.
	 */
	@Override
	public void run() {
		int done = 0;
		while (done < nMaps) {
			if (stop)
				return;

			float[] map;
			try {
				// The timed wait lets the loop see stop every 100 ms when no map comes; on stop or
				// interrupt the thread ends without setDone.
				map = queue.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (map == null)
				continue;

			// histogram of this map, as chances over the mask voxels
			double[] h = new double[nBins];
			// Each map must hold at least nVoxelsInMask values; each adds 1 / nVoxelsInMask, so h
			// sums to 1 up to rounding.
			for (int i = 0; i < nVoxelsInMask; i++)
				h[this.getBin(map[i])] += 1.0 / nVoxelsInMask;

			// Indices of the non-empty bins of h, so the fold below skips empty bins.
			int nFilled = 0;
			int[] filled = new int[nBins];
			for (int b = 0; b < nBins; b++)
				if (h[b] > 0.0)
					filled[nFilled++] = b;

			// union of a value from the distribution so far and one from this map
			double[] folded = new double[nBins];
			int newMax = 0;
			// Bins above maxBin are all 0, so the fold stops there.
			for (int a = 0; a <= maxBin; a++) {
				if (histogram[a] == 0.0)
					continue;
				double va = a * binSize;
				for (int j = 0; j < nFilled; j++) {
					int b = filled[j];
					double vb = b * binSize;
					// Union of two bin values, 1 - (1 - va)(1 - vb): 0.2 and 0.3 give 0.44. Every
					// pair is binned again, so rounding builds up with each map.
					int bin = this.getBin(va + vb - va * vb);
					folded[bin] += histogram[a] * h[b];
					if (bin > newMax)
						newMax = bin;
				}
			}
			histogram = folded;
			maxBin = newMax;

			done++;
			this.setProgress((double) done / nMaps);
			updateUI();
		}

		this.setDone();
		updateUI();
	}
}
