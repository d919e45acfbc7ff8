package org.vallavik.util;

/**
 * Static helpers on rectangular [row][column] arrays.
 */
public class MatrixTools {

	/**
	 * @return a deep copy
	 */
	public static int[][] copy(int[][] m) {
		int[][] c = new int[m.length][];
		// clone of a primitive row copies its values, so the copy shares nothing with m; ragged
		// rows keep their lengths.
		for (int i = 0; i < m.length; i++) c[i] = m[i].clone();
		return c;
	}

	/**
	 * @return a deep copy
	 */
	public static float[][] copy(float[][] m) {
		float[][] c = new float[m.length][];
		for (int i = 0; i < m.length; i++) c[i] = m[i].clone();
		return c;
	}

	/**
	 * @return a deep copy
	 */
	public static double[][] copy(double[][] m) {
		double[][] c = new double[m.length][];
		for (int i = 0; i < m.length; i++) c[i] = m[i].clone();
		return c;
	}

	/**
	 * @return an int array of the same shape, each value truncated
	 */
	public static int[][] toInteger(float[][] m) {
		int[][] c = new int[m.length][];
		for (int i = 0; i < m.length; i++) {
			c[i] = new int[m[i].length];
			// The cast truncates toward zero: -2.7 gives -2, NaN gives 0, and values beyond the
			// int range clamp to its ends.
			for (int j = 0; j < m[i].length; j++) c[i][j] = (int) m[i][j];
		}
		return c;
	}

	/**
	 * @return a double array of the same shape and values
	 */
	public static double[][] toDouble(int[][] m) {
		double[][] c = new double[m.length][];
		for (int i = 0; i < m.length; i++) {
			c[i] = new double[m[i].length];
			for (int j = 0; j < m[i].length; j++) c[i][j] = m[i][j];
		}
		return c;
	}

	/**
	 * @return a float array of the same shape and values
	 */
	public static float[][] toFloat(double[][] m) {
		float[][] c = new float[m.length][];
		for (int i = 0; i < m.length; i++) {
			c[i] = new float[m[i].length];
			for (int j = 0; j < m[i].length; j++) c[i][j] = (float) m[i][j];
		}
		return c;
	}

	/**
	 * @return whether m is square and m[i][j] equals m[j][i]
	 */
	public static boolean isSymmetric(double[][] m) {
		for (int i = 0; i < m.length; i++) {
			// Non-square arrays return here, so the next loops never index past a row.
			if (m[i].length != m.length) return false;
		}
		for (int i = 0; i < m.length; i++) {
			// j < i visits each pair once and skips the diagonal; a NaN off the diagonal never
			// equals its mirror, so it gives false.
			for (int j = 0; j < i; j++) {
				if (m[i][j] != m[j][i]) return false;
			}
		}
		return true;
	}

	/**
	 * @return the transpose of a rectangular array
	 */
	public static double[][] transpose(double[][] m) {
		// Column count is taken from row 0; an empty array gives an empty result.
		int rows = m.length, cols = rows == 0 ? 0 : m[0].length;
		double[][] t = new double[cols][rows];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) t[j][i] = m[i][j];
		}
		return t;
	}

	/**
	 * @return the matrix product a·b (a's column count equals b's row count)
	 */
	public static double[][] multiply(double[][] a, double[][] b) {
		// inner comes from b, so each row of a needs at least b.length entries.
		int n = a.length, inner = b.length, cols = inner == 0 ? 0 : b[0].length;
		double[][] c = new double[n][cols];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < cols; j++) {
				double sum = 0;
				for (int k = 0; k < inner; k++) sum += a[i][k] * b[k][j];
				c[i][j] = sum;
			}
		}
		return c;
	}

	/**
	 * Prints the array to stdout, one row a line, values separated by tabs.
	 */
	public static void print(int[][] m) {
		for (int[] row : m) {
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < row.length; j++) line.append(j > 0 ? "\t" : "").append(row[j]);
			System.out.println(line);
		}
	}

	/**
	 * Prints the array to stdout, one row a line, values separated by tabs.
	 */
	public static void print(double[][] m) {
		for (double[] row : m) {
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < row.length; j++) line.append(j > 0 ? "\t" : "").append(row[j]);
			System.out.println(line);
		}
	}

	/**
	 * Parses every cell as an int.
	 * @param cells rows of text cells
	 * @return the numbers, or null when cells is null or a cell is not an integer
	 */
	public static int[][] getIntegerMatrix(String[][] cells) {
		if (cells == null) return null;
		int[][] m = new int[cells.length][];
		for (int i = 0; i < cells.length; i++) {
			m[i] = new int[cells[i].length];
			for (int j = 0; j < cells[i].length; j++) {
				try {
					m[i][j] = Integer.parseInt(cells[i][j]);
				} catch (NumberFormatException e) {
					System.err.println("MatrixTools.getIntegerMatrix: not an integer: " + cells[i][j]);
					// The first bad cell gives null, with no partial result; parseInt does not
					// trim, so " 3" is not an integer.
					return null;
				}
			}
		}
		return m;
	}
}
