package org.vallavik.util;

/**
 * A program version such as "2.3.6", read from text (for example the body of an online
 * version.txt) and compared number by number.
 */
public class Version implements Comparable<Version> {

	private final String text;
	private final int[] numbers;

	/**
	 * Reads the dotted numbers of a version; surrounding white space is ignored and a part that
	 * is not a number counts as 0.
	 * @param text version text, e.g. "2.3.6\n"
	 */
	public Version(String text) {
		// text must not be null.
		this.text = text.trim();
		// split drops trailing empty parts, so "2.3." reads as 2.3; in "2.3.6-beta" the last part
		// is not a number, so it reads as 2.3.0.
		String[] parts = this.text.split("\\.");
		numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
	}

	/**
	 * Compares number by number; missing parts count as 0, so "2.3" equals "2.3.0".
	 * @return below 0 when this version is older than v, 0 when equal, above 0 when newer
	 */
	@Override
	public int compareTo(Version v) {
		// Missing parts count as 0, so "2.3" and "2.3.0" compare equal.
		int n = Math.max(numbers.length, v.numbers.length);
		for (int i = 0; i < n; i++) {
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < v.numbers.length ? v.numbers[i] : 0;
			if (a != b) {
				return Integer.compare(a, b);
			}
		}
		return 0;
	}

	/**
	 * @return the version text, trimmed
	 */
	@Override
	public String toString() {
		return text;
	}
}
