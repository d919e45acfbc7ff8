package org.vallavik.util;

/**
 * Converts numbers to and from bytes in one fixed order, little-endian (least significant byte
 * first), as NIfTI files commonly are; the swaps reverse the byte order of a value.
 */
public class ByteConverter {

	/**
	 * Returns the 2 bytes of s.
	 */
	public static byte[] getBytes(short s) {
		// The cast keeps the low 8 bits, so index 0 holds the least significant byte: 0x1234 gives
		// {0x34, 0x12}.
		return new byte[] { (byte) s, (byte) (s >> 8) };
	}

	/**
	 * Returns the 4 bytes of i.
	 */
	public static byte[] getBytes(int i) {
		return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
	}

	/**
	 * Returns the 4 bytes of the IEEE bits of f.
	 */
	public static byte[] getBytes(float f) {
		return getBytes(Float.floatToRawIntBits(f));
	}

	/**
	 * Returns the 8 bytes of the IEEE bits of d.
	 */
	public static byte[] getBytes(double d) {
		long l = Double.doubleToRawLongBits(d);
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (l >> (8 * i));
		}
		return b;
	}

	/**
	 * Reads a short from the 2 bytes at off.
	 */
	public static short getShort(byte[] b, int off) {
		// The high byte is left unmasked: its sign extension lands above bit 15, which the cast to
		// short drops.
		return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
	}

	/**
	 * Reads an int from the 4 bytes at off.
	 */
	public static int getInt(byte[] b, int off) {
		// Lower bytes are masked so a negative byte does not fill higher bits with ones; the top
		// byte needs no mask, as shifting by 24 pushes any extension out.
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16)
				| (b[off + 3] << 24);
	}

	/**
	 * Reads a float from the 4 bytes at off.
	 */
	public static float getFloat(byte[] b, int off) {
		return Float.intBitsToFloat(getInt(b, off));
	}

	/**
	 * Reads a double from the 8 bytes at off.
	 */
	public static double getDouble(byte[] b, int off) {
		long l = 0;
		for (int i = 7; i >= 0; i--) {
			// Built from the last byte down, so b[off] ends as the lowest 8 bits.
			l = (l << 8) | (b[off + i] & 0xff);
		}
		return Double.longBitsToDouble(l);
	}

	/**
	 * Returns a new array with the bytes of b in reverse order.
	 */
	public static byte[] swap(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/**
	 * Reverses the byte order of s.
	 */
	public static short swap(short s) {
		return Short.reverseBytes(s);
	}

	/**
	 * Reverses the byte order of i.
	 */
	public static int swap(int i) {
		return Integer.reverseBytes(i);
	}

	/**
	 * Reverses the byte order of the raw bits of f.
	 */
	public static float swap(float f) {
		return Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(f)));
	}

	/**
	 * Reverses the byte order of the raw bits of d.
	 */
	public static double swap(double d) {
		return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(d)));
	}

	/**
	 * Returns the 16 bits of s as a string of 0s and 1s, most significant first.
	 */
	public static String getBinary(short s) {
		String bits = Integer.toBinaryString(s & 0xffff);
		return "0000000000000000".substring(bits.length()) + bits;
	}
}
