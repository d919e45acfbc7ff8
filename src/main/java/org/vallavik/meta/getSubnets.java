package org.vallavik.meta;

import org.vallavik.util.MatrixTools;
import org.vallavik.util.ProgressThread;

/** this class extends the ProgressThread class and finds subnets
 * within a coOcurrence table based on a given mask
 *
 */
public class getSubnets extends ProgressThread {

	/**
	 * When set, run() prints the mask before building the subnet.
	 */
	private boolean debug = false;

	private int[][] co = null;
	private float threshold;
	private float[][] clique;
	private int frequency = 0;
	private int[][] subnet;
	
	/** Creates a new instance of getSubnets */
	public getSubnets() {
		setThreadName("getSubnets");
	}

	public void init(int[][] cooccurrence, float[][] clique, float threshold) {
		co = MatrixTools.copy(cooccurrence);
		this.threshold = threshold;
		this.clique = clique;
	}

	public int getFrequency() {
		return frequency;
	}

	public int[][] getSubnet() {
		return subnet;
	}

	/**
	 * Marks row i when its clique weight is at least 1/n. For example, with 4 rows the cut is
	 * 0.25, so weights 0.4, 0.3, 0.2 and 0.1 mark the first two rows.
	 */
	private static int[][] getMask(float[][] clique) {
		int[][] mask = MatrixTools.toInteger(clique);
		float oneovern = 1f/clique.length;
		for (int i=0; i<mask.length; i++)
			if (clique[i][0] >= oneovern)
				mask[i][0] = 1;
			else
				mask[i][0] = 0;
		return mask;
	}

	/**
	 * Marks the largest weights until their running sum reaches the threshold. For example,
	 * weights 0.5, 0.3 and 0.2 with threshold 0.7 mark two rows, since 0.5 + 0.3 = 0.8.
	 */
	private static int[][] getMask(float[][] clique, float threshold) {
		float[][] sort = MatrixTools.copy(clique);
		for (int i=0; i<sort.length; i++)
			for (int j=0; j<sort.length-1; ++j)
				if (sort[j][0] < sort[j+1][0]) {
					float temp = sort[j][0];
					sort[j][0] = sort[j+1][0];
					sort[j+1][0] = temp;
				}

		// Only the shape is used here; column 0 is cleared below.
		int[][] mask = MatrixTools.toInteger(clique);
		for (int i=0; i<mask.length; i++) {
			mask[i][0] = 0;
		}

		float sum = 0f;
		for (int i=0; sum<threshold && i<clique.length; i++) {
			sum += sort[i][0];
			for (int j=0; j<clique.length; j++) {
				// The mask check makes each sorted value claim a different row, so equal weights
				// are not assigned to the same row twice.
				if (clique[j][0] == sort[i][0] &&
					mask[j][0] == 0)
				{
					mask[j][0] = 1;
					break;
				}
			}
		}
		return mask;
	}

	public void run() {
		// input is a cooccurrence matrix

		if (co == null) {
			System.out.println("getSubnets: CoOccurrence is null");
			subnet = null;
			setDone();
			updateUI();
			return;
		}
		if (clique == null) {
			System.out.println("getSubnets: clique is null");
			subnet = null;
			setDone();
			updateUI();
			return;
		}
		subnet = MatrixTools.copy(co);

		// Integer.MAX_VALUE is a sentinel. If no cell is kept, it stays unchanged and the result
		// is zeroed out below.
		frequency = Integer.MAX_VALUE; // this is the smallest frequency in the new subnet

		// if the threshold is greater than zero, then use threshold masking,
		// if the threshold is zero or less, then use single minimum masking

		int[][] mask;
		if (threshold > 0)
			mask = getMask(clique, threshold);
		else
			mask = getMask(clique);

		if (debug) {
			System.out.println("subnet mask:");
			MatrixTools.print(mask);
			System.out.println();
		}

		// find co-occurrences between the coordinates
		// in the current area
		for (int i=0; i<subnet.length; i++)
			for (int j=0; j<subnet[0].length; j++) {
				float progress = (float) (i*co.length +j)/(co.length*co.length);
				setProgress(progress);
				updateUI();

				if (co[i][j] == 0)
					subnet[i][j] = 0;
				else
					if (mask[i][0] != 0 && mask[j][0] != 0) {
						subnet[i][j] = 1;
						if (co[i][j] < frequency)
							frequency = co[i][j];
					}
					else {
						// This only changes the private copy made in init(), not the caller's
						// matrix.
						co[i][j] = 0;
						subnet[i][j] = 0;
					}
			}

		// if the frequency never changed its original value (max Int) then zero out
		if (frequency == Integer.MAX_VALUE) {
			frequency = 0;
			subnet = null;
			System.out.println("getSubnets: zeroed out");
		}

		setDone();
		updateUI();
	}
}
