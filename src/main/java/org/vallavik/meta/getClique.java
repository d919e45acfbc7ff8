/*
 * Iteratively reweights a vector over the rows of a symmetric co-occurrence table. It starts
 * uniform at 1/n, and each step sets vᵢ ← vᵢ·(Av)ᵢ / (vᵀAv), which keeps the weights summing to 1
 * because Σ vᵢ(Av)ᵢ equals vᵀAv. It stops when the largest change falls below the threshold, or,
 * with a negative threshold, when the average repeats exactly. init must be called before run;
 * afterwards the getters expose the final weights, the first and last averages, and the iteration
 * count.
 */
package org.vallavik.meta;

import org.vallavik.util.MatrixTools;
import org.vallavik.util.ProgressThread;

public class getClique extends ProgressThread {

	private boolean debug = false;

	private double[][] coTable = null;
	private float threshold = 0.001f;

	private float[][] result = null;
	private double average;
	/**
	 * Stays negative until the first iteration stores its average here.
	 */
	private double firstAverage = -1;
	private int iterations = 0;

	public void init(int[][] coOccurrence, float threshold) {
		setThreadName("clique");
		this.threshold = threshold;
		// The integer counts are converted to doubles for the matrix products.
		coTable = MatrixTools.toDouble(coOccurrence);
	}

	public float[][] getResult() {
		return result;
	}

	public float getAverage() {
		return (float) average;
	}

	public float getFirstAverage() {
		return (float) firstAverage;
	}

	public int getCount() {
		return iterations;
	}

	@Override
    public void run() {

		if (coTable == null) {
			System.out.println("CoOccurrence Table is null");
            setDone();
            updateUI();
            return;
		}
		
		if (!MatrixTools.isSymmetric(coTable)) {
			System.out.println("CoOccurrence Table is not symmetric");
            setDone();
            updateUI();
            return;
		}
		
		int size = coTable.length;
		double fraction =  (double) 1/size;
		
		double[][] v0 = new double[size][1];
		for (int i=0; i<size; i++) {
			v0[i][0] = fraction;
		}

		if (debug) {
			System.out.println("\nclique starting with 1/" + size + " = " + fraction);
			System.out.println("clique threshold " + threshold + "\n");
		}
		
		double M[][], F[][], v1[][], vt[][];
		
		double maxDiff = 1;
		double lastAverage = 0;

		while (true) {
			iterations++;
			
			if (debug) System.out.println("clique iteration: " + iterations);
			
			vt = MatrixTools.transpose(v0);
			M = MatrixTools.multiply(coTable,v0);
			F = MatrixTools.multiply(vt,M);
			// vt is 1×n and M is n×1, so F is 1×1 and holds the weighted average vᵀAv.
			average = F[0][0];
			
			if (firstAverage < 0) firstAverage = average;
			
			if (debug) {
				System.out.println("clique M:");
				MatrixTools.print(M);
			
				System.out.println("clique F: " + average);
			}
			
			// stop with no result instead of dividing by zero and returning an array of NaN
			if (average == 0.0) {
				if (debug) System.out.println("clique stopping - average is zero");
				result = null;
				setDone();
	            updateUI();
				return;
			}
			
			// A negative threshold switches to exact-repeat stopping; lastAverage starts at 0, so
			// the first iteration never stops here.
			if (threshold < 0) {
				if (average == lastAverage) {
					if (debug) System.out.println("clique stopping - average haven't changed");
					break;
				} else {
					lastAverage = average;
				}
			}

			v1 = MatrixTools.copy(v0);
			for (int i=0; i<v1.length; i++) {
				// Example: A = [[1,0],[0,3]] and v = (0.5,0.5) give M = (0.5,1.5) and average 1,
				// so v becomes (0.25,0.75).
				v1[i][0] = v0[i][0] * M[i][0] / average;
			}

			if (debug) {
				System.out.println("clique v1:");
				MatrixTools.print(v1);
			}			
			
			maxDiff = 0;
			for (int i=0; i<v0.length; i++) {
				double current = Math.abs(v0[i][0] - v1[i][0]);
				if (current > maxDiff) maxDiff = current;
			}
			
			if (debug) System.out.println("clique max diff: " + maxDiff);

			v0 = v1;
			
			// With a non-negative threshold the loop has no iteration cap and ends only through
			// this test or a zero average.
			if (maxDiff < threshold) {
				if (debug) System.out.println("clique stopping - max diff is less than " + threshold);
				break;
			}
		}
		
		result = MatrixTools.toFloat(v0);
		
		setDone();
        updateUI();
    }

}
