/*
 * Mutable float triple whose toString prints each whole-valued component without a fractional
 * part.
 */
package org.vallavik.util;

public class XyzCoordinates {
  public float x, y, z;

  public XyzCoordinates() {}

  public XyzCoordinates(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public String toString() {
    String ret = "";
    String sep = ",";
    // A zero remainder marks a whole number, so x = 3.0f prints 3 while 2.5f prints 2.5, giving
    // e.g. (3,2.5,-1).
    if((x % 1) == 0)
      ret += (int)x;
    else
      ret += x;
    ret += sep;
    if((y % 1) == 0)
      ret += (int)y;
    else
      ret += y;
    ret += sep;
    if((z % 1) == 0)
      ret += (int)z;
    else
      ret += z;
    return "(" + ret + ")";
  }
}
