/*
 * Plain mutable holder for three integer coordinates plus a double t.
 */
package org.vallavik.util;

public class AleCoordinates {
	public int x, y, z;
	public double t;
}
