package org.vallavik.image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.Foci;

/**
 * One 348-byte NIfTI-1 header: data type, dimensions, voxel sizes, value range, scaling,
 * description, intent, units, magic and the voxel index to mm mapping (the sform when
 * sform_code &gt; 0, else the qform). The bytes are held in ByteConverter order; needsSwap
 * tells whether the bytes given to setBytes were in the opposite order.
 */
public class NiftiHeader {

	/** True when the bytes given to setBytes were in the opposite order to ByteConverter */
	boolean needsSwap = false;

	private byte[] hdr = new byte[348];

	/**
	 * A writable default header: sizeof_hdr 348, magic "n+1", vox_offset 352, scl_slope 1,
	 * qfac (pixdim[0]) 1.
	 */
	public NiftiHeader() {
		putInt(0, 348);
		putFloat(76, 1f);
		setOneFile(true);
		// 352 is the 348-byte header plus the 4 extension bytes that come before the voxels in a
		// one-file image.
		setOffset(352);
		putFloat(112, 1f);
	}

	/**
	 * Returns a copy of the 348 header bytes, in ByteConverter order.
	 */
	public byte[] getBytes() {
		return hdr.clone();
	}

	/**
	 * Takes a copy of the 348 header bytes; when sizeof_hdr does not read as 348 the bytes are in
	 * the other order, needsSwap is set and every number is swapped into ByteConverter order.
	 */
	public void setBytes(byte[] b) {
		// copyOf cuts a longer array at 348 and pads a shorter one with zeros.
		hdr = Arrays.copyOf(b, 348);
		// sizeof_hdr is 348 in either byte order, so any other value read in ByteConverter order
		// is taken as swapped. A short read padded with zeros also lands here.
		needsSwap = getInt(0) != 348;
		if (!needsSwap)
			return;
		// the numeric fields as {start, end, size}; the char fields in between stay as they are
		int[][] fields = { { 0, 4, 4 }, { 32, 36, 4 }, { 36, 38, 2 }, { 40, 56, 2 }, { 56, 68, 4 },
				{ 68, 76, 2 }, { 76, 120, 4 }, { 120, 122, 2 }, { 124, 148, 4 }, { 252, 256, 2 },
				{ 256, 328, 4 } };
		// Each field is swapped in its own width: bytes 40 to 56 (dim) are eight 2-byte swaps, and
		// 76 to 120 are eleven 4-byte swaps. descrip, aux_file and the single-byte fields stay as
		// they are.
		for (int[] f : fields) {
			for (int i = f[0]; i < f[1]; i += f[2]) {
				byte[] s = ByteConverter.swap(Arrays.copyOfRange(hdr, i, i + f[2]));
				System.arraycopy(s, 0, hdr, i, f[2]);
			}
		}
	}

	/**
	 * Returns vox_offset, where the voxels start.
	 */
	public int getOffset() {
		// vox_offset is stored as a float and cut to an int here, so 352.0 reads back as 352.
		return (int) getFloat(108);
	}

	/**
	 * Sets vox_offset.
	 */
	public void setOffset(int offset) {
		putFloat(108, offset);
	}

	/**
	 * Returns the NIfTI datatype code.
	 */
	public short getDataType() {
		return getShort(70);
	}

	/**
	 * Sets the datatype code and the matching bitpix.
	 */
	public void setDataType(short type) {
		putShort(70, type);
		// Any other type code leaves bitpix as it was.
		switch (type) {
		case 1:
			putShort(72, (short) 1);
			break;
		case 2:
			putShort(72, (short) 8);
			break;
		case 4:
			putShort(72, (short) 16);
			break;
		case 8:
		case 16:
			putShort(72, (short) 32);
			break;
		case 64:
			putShort(72, (short) 64);
			break;
		}
	}

	/**
	 * Returns bitpix, the bits per voxel.
	 */
	public short getBits() {
		return getShort(72);
	}

	/** True for datatype 1 */
	public boolean isBinaryImage() {
		return getDataType() == 1;
	}

	/** True for datatype 2 */
	public boolean isByteImage() {
		return getDataType() == 2;
	}

	/** True for datatype 4 */
	public boolean isShortImage() {
		return getDataType() == 4;
	}

	/** True for datatype 8 */
	public boolean isIntegerImage() {
		return getDataType() == 8;
	}

	/** True for datatype 16 */
	public boolean isFloatImage() {
		return getDataType() == 16;
	}

	/** True for datatype 64 */
	public boolean isDoubleImage() {
		return getDataType() == 64;
	}

	/**
	 * True when the datatype is none of binary, byte, short, int, float and double.
	 */
	public boolean isUnrecognizedType() {
		return !(isBinaryImage() || isByteImage() || isShortImage() || isIntegerImage()
				|| isFloatImage() || isDoubleImage());
	}

	/**
	 * Returns the name of the datatype for messages.
	 */
	public String getTypeName() {
		switch (getDataType()) {
		case 1:
			return "binary";
		case 2:
			return "byte";
		case 4:
			return "short";
		case 8:
			return "int";
		case 16:
			return "float";
		case 64:
			return "double";
		}
		return "unknown type " + getDataType();
	}

	/**
	 * Returns a copy of dim[8]: dim[0] is the number of dimensions, dim[1..3] the grid size.
	 */
	public short[] getDimensions() {
		short[] dim = new short[8];
		for (int i = 0; i < 8; i++) {
			dim[i] = getShort(40 + 2 * i);
		}
		return dim;
	}

	/**
	 * Sets a 3D grid of x by y by z voxels of vox mm on each side.
	 */
	public void setDimensions(int x, int y, int z, float vox) {
		// dim[0] is 3 and dims 4 to 7 are 1; sizes above 32767 wrap in the short cast.
		short[] dim = { 3, (short) x, (short) y, (short) z, 1, 1, 1, 1 };
		for (int i = 0; i < 8; i++) {
			putShort(40 + 2 * i, dim[i]);
		}
		for (int i = 1; i < 4; i++) {
			putFloat(76 + 4 * i, vox);
		}
	}

	/**
	 * Returns the grid size, e.g. "91x109x91".
	 */
	public String getDimensionString() {
		short[] dim = getDimensions();
		return dim[1] + "x" + dim[2] + "x" + dim[3];
	}

	/**
	 * True when both grids have the same size.
	 */
	public boolean sameDimensions(NiftiHeader other) {
		short[] a = getDimensions();
		short[] b = other.getDimensions();
		return a[1] == b[1] && a[2] == b[2] && a[3] == b[3];
	}

	/**
	 * Returns the number of voxels in the grid.
	 */
	public int getVoxelCount() {
		short[] dim = getDimensions();
		// The shorts are multiplied as int: 91 * 109 * 91 = 902629, far past any short.
		return dim[1] * dim[2] * dim[3];
	}

	/**
	 * Returns a copy of pixdim[8]; [1..3] are the voxel sizes in mm.
	 */
	public float[] getVoxelSizes() {
		float[] pixdim = new float[8];
		for (int i = 0; i < 8; i++) {
			pixdim[i] = getFloat(76 + 4 * i);
		}
		return pixdim;
	}

	/**
	 * Returns the volume of one voxel in mm^3.
	 */
	public float getVoxelVolume() {
		// abs, as a voxel size may be stored negative.
		return Math.abs(getFloat(80) * getFloat(84) * getFloat(88));
	}

	/** Returns cal_min, the lowest value of the image */
	public float getMin() {
		return getFloat(128);
	}

	/** Returns cal_max, the highest value of the image */
	public float getMax() {
		return getFloat(124);
	}

	/**
	 * Sets cal_min and cal_max.
	 */
	public void setMinMax(float min, float max) {
		putFloat(128, min);
		putFloat(124, max);
	}

	/**
	 * Returns scl_slope; 0 means no scaling and comes back as 1.
	 */
	public float getScalingSlope() {
		float slope = getFloat(112);
		// A slope of 0 means the voxels are not scaled.
		if (slope == 0)
			return 1f;
		return slope;
	}

	/**
	 * Returns scl_inter; 0 when scl_slope is 0 (no scaling).
	 */
	public float getScalingIntercept() {
		if (getFloat(112) == 0)
			return 0f;
		return getFloat(116);
	}

	/**
	 * Sets slope 1 and intercept 0.
	 */
	public void resetScaling() {
		putFloat(112, 1f);
		putFloat(116, 0f);
	}

	/**
	 * Returns descrip, cut at the first NUL.
	 */
	public String getDescription() {
		return getString(148, 80);
	}

	/**
	 * Sets descrip (at most 80 characters, NUL-padded).
	 */
	public void setDescription(String s) {
		putString(148, 80, s);
	}

	/**
	 * Sets intent_code and intent_name (at most 16 characters).
	 */
	public void setIntent(short code, String name) {
		putShort(68, code);
		putString(328, 16, name);
	}

	/**
	 * Sets xyzt_units (2 = mm).
	 */
	public void setUnits(byte units) {
		hdr[123] = units;
	}

	/**
	 * Sets magic: "n+1" for header and voxels in one file, else "ni1".
	 */
	public void setOneFile(boolean oneFile) {
		putString(344, 4, oneFile ? "n+1" : "ni1");
	}

	/**
	 * Sets the qform offset (qoffset_x/y/z, the mm of voxel 0) and a qform_code of 1.
	 */
	public void setRotationalOffset(int x, int y, int z) {
		putFloat(268, x);
		putFloat(272, y);
		putFloat(276, z);
		// qform_code sits at byte 252; quatern_b, c and d are left as they are.
		putShort(252, (short) 1);
	}

	/**
	 * Sets the sform to the voxel sizes on the diagonal with voxel 0 at mm (x,y,z), and a
	 * sform_code of 1.
	 */
	public void setAffineOffset(int x, int y, int z) {
		int[] offset = { x, y, z };
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// The diagonal is read from pixdim[1..3] as it stands now, so setDimensions must
				// come before this.
				putFloat(280 + 16 * r + 4 * c, r == c ? getFloat(80 + 4 * r) : 0f);
			}
			putFloat(292 + 16 * r, offset[r]);
		}
		putShort(254, (short) 1);
	}

	/**
	 * Returns a new Foci at the mm position of the voxel with the given flat index (x fastest).
	 */
	public Foci getVoxel(int index) {
		short[] dim = getDimensions();
		// x runs fastest: in a 91x109x91 grid, index 9920 is voxel (1, 0, 1).
		int[] g = { index % dim[1], (index / dim[1]) % dim[2], index / (dim[1] * dim[2]) };
		double[][] m = getAffine();
		float[] mm = new float[3];
		for (int r = 0; r < 3; r++) {
			mm[r] = (float) (m[r][0] * g[0] + m[r][1] * g[1] + m[r][2] * g[2] + m[r][3]);
		}
		return new Foci(mm[0], mm[1], mm[2]);
	}

	/**
	 * Returns the flat index of the voxel holding the mm position of f, taking a voxel to cover
	 * [position, position + size) along each mm axis; -1 when it is off the grid.
	 */
	public int getIndex(Foci f) {
		return getIndex(f, false);
	}

	/**
	 * Returns the flat index of the voxel nearest to the mm position of f; -1 when it is off the
	 * grid.
	 */
	public int getNearestIndex(Foci f) {
		return getIndex(f, true);
	}

	/**
	 * Returns the lowest mm corner of the grid.
	 */
	public Foci getBoundsMin() {
		return getBounds(true);
	}

	/**
	 * Returns the highest mm corner of the grid.
	 */
	public Foci getBoundsMax() {
		return getBounds(false);
	}

	/**
	 * Prints the header fields.
	 */
	public void out(PrintStream out) {
		out.println("sizeof_hdr: " + getInt(0) + (needsSwap ? " (swapped)" : ""));
		out.println("dim: " + Arrays.toString(getDimensions()));
		out.println("datatype: " + getDataType() + " (" + getTypeName() + "), bitpix: " + getBits());
		out.println("pixdim: " + Arrays.toString(getVoxelSizes()));
		out.println("vox_offset: " + getFloat(108));
		out.println("scl_slope: " + getFloat(112) + ", scl_inter: " + getFloat(116));
		out.println("cal_min: " + getMin() + ", cal_max: " + getMax());
		out.println("xyzt_units: " + hdr[123]);
		out.println("descrip: " + getDescription());
		out.println("intent_code: " + getShort(68) + ", intent_name: " + getString(328, 16));
		out.println("qform_code: " + getShort(252) + ", quatern_bcd: " + getFloat(256) + " "
				+ getFloat(260) + " " + getFloat(264) + ", qoffset: " + getFloat(268) + " "
				+ getFloat(272) + " " + getFloat(276));
		out.println("sform_code: " + getShort(254));
		for (int r = 0; r < 3; r++) {
			out.println("srow_" + "xyz".charAt(r) + ": " + getFloat(280 + 16 * r) + " "
					+ getFloat(284 + 16 * r) + " " + getFloat(288 + 16 * r) + " "
					+ getFloat(292 + 16 * r));
		}
		out.println("magic: " + getString(344, 4));
	}

	/**
	 * True when the name ends in ".gz".
	 */
	public static boolean isCompressed(String name) {
		return name.endsWith(".gz");
	}

	/**
	 * True when the name ends in ".nii" or ".nii.gz".
	 */
	public static boolean hasExtension(String name) {
		return name.endsWith(".nii") || name.endsWith(".nii.gz");
	}

	/**
	 * Adds ".nii" unless the name already ends in ".nii" or ".nii.gz".
	 */
	public static String appendExtension(String name) {
		if (hasExtension(name))
			return name;
		return name + ".nii";
	}

	/**
	 * Adds ".nii.gz" when gzip is true, else ".nii".
	 */
	public static String appendExtension(String name, boolean gzip) {
		return name + (gzip ? ".nii.gz" : ".nii");
	}

	/**
	 * Strips a trailing ".nii.gz" or ".nii".
	 */
	public static String removeExtension(String name) {
		if (name.endsWith(".nii.gz"))
			return name.substring(0, name.length() - 7);
		if (name.endsWith(".nii"))
			return name.substring(0, name.length() - 4);
		return name;
	}

	/**
	 * Reads the header of a .nii or .nii.gz file; on failure prints why and returns a default
	 * header.
	 */
	public static NiftiHeader readHeader(File f) {
		NiftiHeader header = new NiftiHeader();
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			// Gzip is chosen by the name alone; a ".gz" name on plain data throws, and the default
			// header is returned.
			InputStream data = isCompressed(f.getName()) ? new GZIPInputStream(in) : in;
			header.setBytes(data.readNBytes(348));
		} catch (Exception e) {
			System.err.println("NiftiHeader.readHeader: can't read " + f + " " + e.getMessage());
		}
		return header;
	}

	/**
	 * Returns the voxel to mm mapping as 3 rows of 4: the srow when sform_code &gt; 0, else the
	 * quaternion rotation, pixdim (z times qfac) and qoffset.
	 */
	private double[][] getAffine() {
		double[][] m = new double[3][4];
		// sform_code at byte 254 decides which mapping is used.
		if (getShort(254) > 0) {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 4; c++) {
					m[r][c] = getFloat(280 + 16 * r + 4 * c);
				}
			}
			return m;
		}
		double b = getFloat(256), c = getFloat(260), d = getFloat(264);
		double a = Math.sqrt(Math.max(0, 1 - b * b - c * c - d * d));
		double[][] rot = { { a * a + b * b - c * c - d * d, 2 * (b * c - a * d), 2 * (b * d + a * c) },
				{ 2 * (b * c + a * d), a * a + c * c - b * b - d * d, 2 * (c * d - a * b) },
				{ 2 * (b * d - a * c), 2 * (c * d + a * b), a * a + d * d - b * b - c * c } };
		// A qfac (pixdim[0]) below 0 flips the z column. Only b, c and d are stored, and a follows
		// from them; the max keeps rounding from going below 0.
		double[] size = { getFloat(80), getFloat(84), getFloat(88) * (getFloat(76) < 0 ? -1 : 1) };
		for (int r = 0; r < 3; r++) {
			for (int col = 0; col < 3; col++) {
				m[r][col] = rot[r][col] * size[col];
			}
			m[r][3] = getFloat(268 + 4 * r);
		}
		return m;
	}

	/**
	 * Maps the mm position of f back to the grid: rounded when nearest, else to the voxel whose
	 * position is at or below f along each mm axis; -1 when off the grid.
	 */
	private int getIndex(Foci f, boolean nearest) {
		double[][] m = getAffine();
		double[] p = { f.x - m[0][3], f.y - m[1][3], f.z - m[2][3] };
		// inverse of the 3x3 part by cofactors
		double[][] inv = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// inv[c][r] is the cofactor of m[r][c], and the cyclic indices give its sign. inv
				// is the adjugate, and dividing by det below makes it the inverse.
				inv[c][r] = m[(r + 1) % 3][(c + 1) % 3] * m[(r + 2) % 3][(c + 2) % 3]
						- m[(r + 1) % 3][(c + 2) % 3] * m[(r + 2) % 3][(c + 1) % 3];
			}
		}
		// det is expanded along row 0. A grid with a zero voxel size gives det 0, and u then comes
		// out infinite or NaN.
		double det = m[0][0] * inv[0][0] + m[0][1] * inv[1][0] + m[0][2] * inv[2][0];
		short[] dim = getDimensions();
		int index = 0;
		// z is taken first, so index = (z * dimY + y) * dimX + x, the order getVoxel takes apart.
		for (int c = 2; c >= 0; c--) {
			double u = (inv[c][0] * p[0] + inv[c][1] * p[1] + inv[c][2] * p[2]) / det;
			// the mm axis this grid axis mostly runs along tells whether mm grows with the index
			int r = 0;
			for (int k = 1; k < 3; k++) {
				if (Math.abs(m[k][c]) > Math.abs(m[r][c]))
					r = k;
			}
			// Where mm falls as the index grows, the voxel covering [mm, mm + size) is the next
			// one up, hence ceil. With size -2 and voxel 0 at 90, mm 89 gives u 0.5 and voxel 1,
			// which sits at 88. The 1e-4 keeps a position on a voxel that computes as 2.99999 in
			// voxel 3.
			double g;
			if (nearest)
				g = Math.floor(u + 0.5);
			else if (m[r][c] > 0)
				g = Math.floor(u + 1e-4);
			else
				g = Math.ceil(u - 1e-4);
			// Written as a negation so that NaN also gives -1.
			if (!(g >= 0 && g < dim[c + 1]))
				return -1;
			index = index * dim[c + 1] + (int) g;
		}
		return index;
	}

	/**
	 * Returns the per-axis lowest (min) or highest mm over the first and last voxel.
	 */
	private Foci getBounds(boolean min) {
		Foci a = getVoxel(0);
		short[] dim = getDimensions(); // not getVoxelCount: NiftiImage makes it count loaded voxels
		Foci b = getVoxel(dim[1] * dim[2] * dim[3] - 1);
		if (min)
			return new Foci(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
		return new Foci(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
	}

	private short getShort(int off) {
		return ByteConverter.getShort(hdr, off);
	}

	private int getInt(int off) {
		return ByteConverter.getInt(hdr, off);
	}

	private float getFloat(int off) {
		return ByteConverter.getFloat(hdr, off);
	}

	private void putShort(int off, short s) {
		System.arraycopy(ByteConverter.getBytes(s), 0, hdr, off, 2);
	}

	private void putInt(int off, int i) {
		System.arraycopy(ByteConverter.getBytes(i), 0, hdr, off, 4);
	}

	private void putFloat(int off, float f) {
		System.arraycopy(ByteConverter.getBytes(f), 0, hdr, off, 4);
	}

	private String getString(int off, int length) {
		int end = off;
		while (end < off + length && hdr[end] != 0)
			end++;
		// ISO-8859-1 turns each byte into one char.
		return new String(hdr, off, end - off, StandardCharsets.ISO_8859_1);
	}

	private void putString(int off, int length, String s) {
		// Cleared first so a shorter string leaves no tail of the old one. A string of the full
		// length gets no NUL, and getString then stops at the length.
		Arrays.fill(hdr, off, off + length, (byte) 0);
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, hdr, off, Math.min(b.length, length));
	}
}
