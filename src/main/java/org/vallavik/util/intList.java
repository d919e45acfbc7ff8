package org.vallavik.util;

import java.util.Arrays;

/**
 * Growable list of ints: one set of equivalent cluster labels, whose first element is the
 * representative label.
 */
public class intList {

	/**
	 * Starts with room for 4, so the doubling in add never doubles a zero length.
	 */
	private int[] values = new int[4];
	private int size = 0;

	/**
	 * @return the number of elements
	 */
	public int size() {
		return size;
	}

	/**
	 * @param i index, 0 for the first element
	 * @return element i
	 */
	public int getAt(int i) {
		return values[i];
	}

	/**
	 * @param v a value
	 * @return whether the list holds v
	 */
	public boolean has(int v) {
		for (int i = 0; i < size; i++) {
			if (values[i] == v) return true;
		}
		return false;
	}

	/**
	 * Appends v at the end.
	 * @param v the value to append
	 */
	public void add(int v) {
		// Capacity doubles when full: 4, 8, 16.
		if (size == values.length) values = Arrays.copyOf(values, 2 * size);
		values[size++] = v;
	}

	/**
	 * @return element 0, the representative label
	 */
	public int getFirst() {
		return getAt(0);
	}
}
