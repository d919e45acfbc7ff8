package org.vallavik.meta;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.vallavik.gui.View;
import org.vallavik.util.ProgressThread;

/**
 * Consumer thread that takes the experiments' modelled activation maps as they finish and keeps
 * their probabilistic union, r = 1 - (1 - m1)(1 - m2)..., the ALE value of every voxel. It reports
 * as "union" after each map, and once more when the union of all maps is ready.
 */
public class UnionQueue extends ProgressThread {

	private LinkedBlockingQueue<float[]> queue = new LinkedBlockingQueue<float[]>();

	private int nMaps; // maps expected

	private int nVoxels; // values in every map

	private float[] result; // running union

	/**
	 * default constructor
	 */
	public UnionQueue() {
		this.setThreadName("union");
	}

	/**
	 * Sets the listener, the number of maps to expect and their length.
	 * 
	 * @param v
	 * @param nMaps
	 * @param nVoxels
	 */
	public void initThread(View v, int nMaps, int nVoxels) {
		this.setView(v);
		this.nMaps = nMaps;
		this.nVoxels = nVoxels;
		// A new zeroed array, so each initThread starts the union from 0.
		this.result = new float[nVoxels];
	}

	/**
	 * Queues one map; returns at once. Safe to call from any thread.
	 * 
	 * @param map
	 */
	public void add(float[] map) {
		queue.add(map);
	}

	/**
	 * @return the union of the maps, complete once isDone()
	 */
	public float[] getResult() {
		// The same array run() writes into, so before isDone() it holds a partial union.
		return result;
	}

	/**
	 * Folds in each map as it arrives, r += m(1 - r), until nMaps are done or stop is set.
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

			// Same as 1 - (1 - r)(1 - m): r 0.2 and m 0.5 give 0.6. The product does not depend on
			// the order in which the maps arrive.
			for (int i = 0; i < nVoxels; i++)
				result[i] += map[i] * (1.0f - result[i]);

			done++;
			this.setProgress((double) done / nMaps);
			updateUI();
		}

		this.setDone();
		updateUI();
	}
}
