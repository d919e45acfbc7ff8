package org.vallavik.util;

/**
 * A point in millimetres (x, y, z) with a float value: a focus of an experiment, or a voxel
 * position with its value.
 */
public class Foci {
	/** coordinates in mm */
	public float x, y, z;
	/** voxel value or weighted average */
	public float value;

	/**
	 * A point at the origin with value 0.
	 */
	public Foci() {
	}

	/**
	 * A point at the given coordinates with value 0.
	 */
	public Foci(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * @return the Euclidean distance to o in mm
	 */
	public float getDistance(Foci o) {
		double dx = x - o.x;
		double dy = y - o.y;
		double dz = z - o.z;
		// Differences are squared in double, then the root is cast back to float.
		return (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	/**
	 * @return true when this point is within radius mm of center
	 */
	public boolean isInsideSphere(Foci center, float radius) {
		// The boundary counts as inside: a point exactly radius mm away returns true.
		return getDistance(center) <= radius;
	}

	/**
	 * @return true when this point lies in the box spanned by a and b (bounds included)
	 */
	public boolean isBetween(Foci a, Foci b) {
		return between(x, a.x, b.x) && between(y, a.y, b.y) && between(z, a.z, b.z);
	}

	private static boolean between(float v, float a, float b) {
		// min and max let a and b be any two opposite corners.
		return v >= Math.min(a, b) && v <= Math.max(a, b);
	}

	/**
	 * @return the coordinates joined by sep, whole values without a decimal point, e.g. "10,-4.5,0"
	 */
	public String getString(String sep) {
		return format(x) + sep + format(y) + sep + format(z);
	}

	/**
	 * @return the coordinates joined by sep, each rounded to the given decimals
	 */
	public String getString(String sep, int decimals) {
		return StringUtilities.round(x, decimals) + sep + StringUtilities.round(y, decimals) + sep
				+ StringUtilities.round(z, decimals);
	}

	/**
	 * @return the coordinates joined by "," and rounded to the given decimals
	 */
	public String getString(int decimals) {
		return getString(",", decimals);
	}

	/**
	 * @return the rounded coordinates in parentheses, e.g. "(10, -4.5, 0)" for sep ", "
	 */
	public String getCoord(String sep, int decimals) {
		return "(" + getString(sep, decimals) + ")";
	}

	/**
	 * @return the coordinates in parentheses, e.g. "(10,-4.5,0)"
	 */
	public String toString() {
		return "(" + getString(",") + ")";
	}

	/**
	 * Whole values print without a decimal point; others as Float prints them, so the text reads
	 * back to the same float.
	 */
	private static String format(float v) {
		// 10.0f prints "10" and -4.5f "-4.5"; -0.0f passes the test and prints "0", NaN fails it
		// and prints "NaN".
		if (v == (int) v) return Integer.toString((int) v);
		return Float.toString(v);
	}
}
