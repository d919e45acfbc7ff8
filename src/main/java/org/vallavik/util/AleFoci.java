/*
 * Adds a double t to Foci; toString appends it after getString's output, separated by a space.
 */
package org.vallavik.util;

public class AleFoci extends Foci {
	public double t;

	public AleFoci() {
		super();
	}

	public String toString() {
		String sep = ",";
		return getString(sep) + " " + t;
	}
}
