/*
 * Holds a NIfTI image's voxels next to the header it extends, in a typed array chosen by the
 * header's data type code (1 binary, 2 byte, 4 short, 8 int, 16 float, 64 double). Reading takes
 * 348 header bytes, then extension bytes up to the header's offset. It then calls initImage to
 * allocate the array and setVoxelBytes to fill it voxel by voxel. Writing calls checkOffset so the
 * offset equals 348 plus the extension length, then emits header, extension and per-voxel bytes,
 * gzipped when isCompressed accepts the file name. A cached nonzero-voxel count, -1 when unknown,
 * is updated by the voxel setters and recomputed lazily.
 */
package org.vallavik.image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.OpenResource;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;

public class NiftiImage extends NiftiHeader {

    /**
     * Bytes written straight after the header; their length fixes the voxel offset at 348 +
     * length. Four bytes is the shortest length setExtension accepts.
     */
    private byte[] extension = { 1, 0, 0, 0 };
    /**
     * Voxel arrays: initImage allocates only the one whose type test matches the data type, and
     * setImage clears the rest first, so readers pick the first non-null array.
     */
    private boolean[] imageBoolean;
    private byte[] imageByte = null;
    private short[] imageShort = null;
    private int[] imageInt;
    private float[] imageFloat = null;
    private double[] imageDouble;
    /**
     * Recorded by setFile and the file and resource readers; save takes its own File and does not
     * consult this.
     */
    private File path;

    /**
     * Number of nonzero voxels, or -1 when unknown; getNonZeroVoxels rescans on -1, and code that
     * cannot track the change resets it to -1.
     */
    private int nonZeroVoxels;

    /**
     * No voxel array exists yet, so getVoxelCount returns -1 until initImage or setImage supplies
     * one.
     */
    public NiftiImage() {
	super();
	imageInt = null;
	imageDouble = null;
	nonZeroVoxels = -1;
    }

    /**
     * Only the header bytes are taken; this image starts with no voxel array and the default
     * extension.
     */
    public NiftiImage(NiftiHeader hdr) {
	this();
	setBytes(hdr.getBytes());
    }

    public NiftiImage(NiftiImage nii) {
	this();
	copy(nii, this);
    }

    /**
     * Header bytes, extension and every non-null voxel array are copied into fresh arrays, so the
     * two images share no storage. The cached count is carried over because the copied voxels are
     * identical.
     */
    public static void copy(NiftiImage nii, NiftiImage copy) {
	copy.setBytes(nii.getBytes());

	if (nii.extension != null) {
	    int length = nii.extension.length;
	    copy.extension = new byte[length];
	    System.arraycopy(nii.extension, 0, copy.extension, 0, length);
	}

	if (nii.imageBoolean != null) {
	    int length = nii.imageBoolean.length;
	    copy.imageBoolean = new boolean[length];
	    System
		.arraycopy(nii.imageBoolean, 0, copy.imageBoolean, 0,
			   length);
	}

	if (nii.imageByte != null) {
	    int length = nii.imageByte.length;
	    copy.imageByte = new byte[length];
	    System.arraycopy(nii.imageByte, 0, copy.imageByte, 0, length);
	}

	if (nii.imageDouble != null) {
	    int length = nii.imageDouble.length;
	    copy.imageDouble = new double[length];
	    System
		.arraycopy(nii.imageDouble, 0, copy.imageDouble, 0,
			   length);
	}

	if (nii.imageFloat != null) {
	    int length = nii.imageFloat.length;
	    copy.imageFloat = new float[length];
	    System.arraycopy(nii.imageFloat, 0, copy.imageFloat, 0, length);
	}

	if (nii.imageInt != null) {
	    int length = nii.imageInt.length;
	    copy.imageInt = new int[length];
	    System.arraycopy(nii.imageInt, 0, copy.imageInt, 0, length);
	}

	if (nii.imageShort != null) {
	    int length = nii.imageShort.length;
	    copy.imageShort = new short[length];
	    System.arraycopy(nii.imageShort, 0, copy.imageShort, 0, length);
	}

	// A null source path makes getAbsoluteFile throw; the empty catch leaves the target's path as
	// it was.
	try {
	    copy.path = nii.path.getAbsoluteFile();
	} catch (Exception e) {
	}
	copy.nonZeroVoxels = nii.nonZeroVoxels;
    }

    /**
     * Creates a byte image covering the given box, with every voxel set to 1
     */
    public static NiftiImage newBounds(int x0, int y0, int z0, int x1,
	int y1, int z1) {
	// Each coordinate pair is swapped so the corners may come in any order; the box is inclusive,
	// e.g. x0=5, x1=2 becomes 2..5 and dimX = 4.
	if (x0 > x1) {
	    int tmp = x0;
	    x0 = x1;
	    x1 = tmp;
	}
	if (y0 > y1) {
	    int tmp = y0;
	    y0 = y1;
	    y1 = tmp;
	}
	if (z0 > z1) {
	    int tmp = z0;
	    z0 = z1;
	    z1 = tmp;
	}
	int dimX = x1 - x0 + 1;
	int dimY = y1 - y0 + 1;
	int dimZ = z1 - z0 + 1;
	NiftiImage nii = new NiftiImage();
	nii.setDimensions(dimX, dimY, dimZ, 1.0f);
	nii.setUnits((byte) 2);
	// Type 2 is the byte type, which the setVoxel(int, byte) loop below requires.
	nii.setDataType((short) 2);
	nii.setDescription("Image based on ROI from (" + x0 + "," + y0
	    + "," + z0 + ") to (" + x1 + "," + y1 + "," + z1 + ")");
	nii.setOneFile(true);
	nii.setRotationalOffset(x0, y0, z0);
	nii.setAffineOffset(x0, y0, z0);
	nii.resetScaling();
	// Dimensions are set again immediately before initImage, which sizes the array from them.
	nii.setDimensions(dimX, dimY, dimZ, 1.0f);
	nii.initImage();
	int length = nii.getVoxelCount();
	byte b = 1;
	// The constructor left nonZeroVoxels at -1, so these setVoxel calls skip the count
	// bookkeeping.
	for (int i = 0; i < length; i++) {
	    try {
		nii.setVoxel(i, b);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	nii.setMinMax(0.0f, 1.0f);
	return nii;
    }

    /**
     * Records the file location so that we can retrieve it later
     */
    public void setFile(File f) {
	path = f;
    }

    /**
     * Retrieves the recorded file location
     */
    public File getFile() {
	return path;
    }

    /**
     * Returns the path to the NIFTI file, if known
     */
    public String getPath() {
	if (path == null)
	    return null;
	return path.getPath();
    }

    /**
     * Returns the name of the NIFTI file, if known
     */
    public String getName() {
	if (path == null)
	    return null;
	return path.getName();
    }

    /**
     * Returns true where a voxel is nonzero. Returns null when no array matches the data type,
     * because getVoxelCount is then -1.
     */
    public boolean[] getMask() {
	int length = getVoxelCount();
	if (length < 0) {
	    return null;
	}
	boolean[] mask = new boolean[length];
	for (int i = 0; i < length; i++) {
	    mask[i] = !isVoxelZero(i);
	}
	return mask;
    }

    /**
     * Tests the first non-null array in a fixed order and reports true when none exists. NaN is
     * not equal to 0, so a NaN voxel counts as nonzero.
     */
    public boolean isVoxelZero(int index) {
	if (imageBoolean != null)
	    return !imageBoolean[index];
	if (imageByte != null)
	    return imageByte[index] == 0;
	if (imageShort != null)
	    return imageShort[index] == 0;
	if (imageInt != null)
	    return imageInt[index] == 0;
	if (imageFloat != null)
	    return imageFloat[index] == 0;
	if (imageDouble != null)
	    return imageDouble[index] == 0;
	return true;
    }

    /**
     * Encodes one stored voxel for writing: one byte for binary and byte images, ByteConverter
     * encodings for the wider types, and null if no array is held.
     */
    private byte[] getVoxelBytes(int i) {
	if (imageBoolean != null) {
	    if (imageBoolean[i])
		return new byte[] { 1 };
	    return new byte[] { 0 };
	}
	if (imageByte != null)
	    return new byte[] { imageByte[i] };

	if (imageShort != null)
	    return ByteConverter.getBytes(imageShort[i]);

	if (imageInt != null)
	    return ByteConverter.getBytes(imageInt[i]);

	if (imageFloat != null)
	    return ByteConverter.getBytes(imageFloat[i]);

	if (imageDouble != null)
	    return ByteConverter.getBytes(imageDouble[i]);

	return null;
    }

    /**
     * The byte array must hold exactly getBits()/8 bytes; for a 16-bit short image, a 4-byte array
     * is rejected with a message and the voxel is left untouched.
     */
    private void setVoxelBytes(int i, byte[] b) {
	if (b == null || b.length < 1) {
	    System.err.println("NiftiImage.setVoxelBytes: byte[] null or empty");
	    return;
	}
	int bits = getBits();
	if (b.length < bits / 8) {
	    System.err.println("NiftiImage.setVoxelBytes: byte["
		+ b.length + "] < " + bits + " bits");
	    return;
	}
	if (b.length != bits / 8) {
	    System.err.println("NiftiImage.setVoxelBytes: byte["
		+ b.length + "] != " + bits + " bits");
	    return;
	}
	if (isUnrecognizedType()) {
	    System.err
		.println("NiftiImage.setVoxelBytes: voxel bytes not saved - unknown data type");
	    return;
	}
	// The old value is not compared, so the cached count can no longer be trusted.
	nonZeroVoxels = -1; // not maintained
	if (isBinaryImage()) {
	    imageBoolean[i] = (b[0] != 0);
	    return;
	}
	if (isByteImage()) {
	    imageByte[i] = b[0];
	    return;
	}
	if (isShortImage()) {
	    // Integer types are byte-swapped before decoding, while float and double are decoded first
	    // and the value is swapped afterwards.
	    if (needsSwap)
		b = ByteConverter.swap(b);
	    imageShort[i] = ByteConverter.getShort(b, 0);
	    return;
	}
	if (isIntegerImage()) {
	    if (needsSwap)
		b = ByteConverter.swap(b);
	    imageInt[i] = ByteConverter.getInt(b, 0);
	    return;
	}
	if (isFloatImage()) {
	    imageFloat[i] = ByteConverter.getFloat(b, 0);
	    if (needsSwap)
		imageFloat[i] = ByteConverter.swap(imageFloat[i]);
	    return;
	}
	if (isDoubleImage()) {
	    imageDouble[i] = ByteConverter.getDouble(b, 0);
	    if (needsSwap)
		imageDouble[i] = ByteConverter.swap(imageDouble[i]);
	    return;
	}
    }

    /**
     * Requires a byte image whose array is allocated; the index is not checked, so an out-of-range
     * index raises ArrayIndexOutOfBoundsException. A known count moves only on zero/nonzero
     * changes: with a count of 10, writing 5 over 0 gives 11, and writing 7 over 3 leaves 10.
     */
    public void setVoxel(int index, byte b) throws Exception {
	if (!isByteImage()) {
	    throw new Exception(
		"NiftiImage.setVoxel: not a byte image");
	}
	if (imageByte == null) {
	    throw new Exception(
		"NiftiImage.setVoxel: image is not initialized");
	}
	if (nonZeroVoxels != -1 && imageByte[index] == 0 && b != 0)
	    nonZeroVoxels++;
	if (nonZeroVoxels != -1 && imageByte[index] != 0 && b == 0)
	    nonZeroVoxels--;
	imageByte[index] = b;
    }

    /**
     * Same checks and count bookkeeping as the byte version, for short images.
     */
    public void setVoxel(int index, short s) throws Exception {
	if (!isShortImage()) {
	    throw new Exception(
		"NiftiImage.setVoxel: not a short image");
	}
	if (imageShort == null) {
	    throw new Exception(
		"NiftiImage.setVoxel: image is not initialized");
	}
	if (nonZeroVoxels != -1 && imageShort[index] == 0 && s != 0)
	    nonZeroVoxels++;
	if (nonZeroVoxels != -1 && imageShort[index] != 0 && s == 0)
	    nonZeroVoxels--;
	imageShort[index] = s;
    }

    /**
     * Same checks and count bookkeeping as the byte version, for int images.
     */
    public void setVoxel(int index, int i) throws Exception {
	if (!isIntegerImage()) {
	    throw new Exception(
		"NiftiImage.setVoxel: not an integer image");
	}
	if (imageInt == null) {
	    throw new Exception(
		"NiftiImage.setVoxel: image is not initialized");
	}
	if (nonZeroVoxels != -1 && imageInt[index] == 0 && i != 0)
	    nonZeroVoxels++;
	if (nonZeroVoxels != -1 && imageInt[index] != 0 && i == 0)
	    nonZeroVoxels--;
	imageInt[index] = i;
    }

    /**
     * Same checks and count bookkeeping as the byte version. Because NaN != 0, writing NaN over
     * zero raises the count, matching isVoxelZero.
     */
    public void setVoxel(int index, float f) throws Exception {
	if (!isFloatImage()) {
	    throw new Exception(
		"NiftiImage.setVoxel: " + getTypeName()
		    + " image, not a float image");
	}
	if (imageFloat == null) {
	    throw new Exception(
		"NiftiImage.setVoxel: image is not initialized");
	}
	if (nonZeroVoxels != -1 && imageFloat[index] == 0 && f != 0)
	    nonZeroVoxels++;
	if (nonZeroVoxels != -1 && imageFloat[index] != 0 && f == 0)
	    nonZeroVoxels--;
	imageFloat[index] = f;
    }

    /**
     * Same checks and count bookkeeping as the byte version, for double images.
     */
    public void setVoxel(int index, double d) throws Exception {
	if (!isDoubleImage()) {
	    throw new Exception(
		"NiftiImage.setVoxel: not a double image");
	}
	if (imageDouble == null) {
	    throw new Exception(
		"NiftiImage.setVoxel: image is not initialized");
	}
	if (nonZeroVoxels != -1 && imageDouble[index] == 0 && d != 0)
	    nonZeroVoxels++;
	if (nonZeroVoxels != -1 && imageDouble[index] != 0 && d == 0)
	    nonZeroVoxels--;
	imageDouble[index] = d;
    }

    /**
     * Takes a value in scaled units, widens min/max to include it, then stores (value - intercept)
     * / slope, rounded for byte, short and int types. With slope 2 and intercept 10, a value of 30
     * gives raw 10, stored as byte 10.
     */
    public void setVoxelFloatValue(int index, float value)
	throws Exception {
	if (!isInit()) {
	    throw new Exception(
		"NiftiImage.setVoxelFloatValue: image is not initialized");
	}

	// The zero test must read the voxel before it is overwritten below.
	boolean isZero = isVoxelZero(index);
	if (nonZeroVoxels != -1 && isZero && value != 0)
	    nonZeroVoxels++;
	if (nonZeroVoxels != -1 && !isZero && value == 0)
	    nonZeroVoxels--;

	float min = getMin();
	float max = getMax();
	// The range only grows outward, and infinities and NaN never widen it.
	if (value > max && Float.isFinite(value)) {
	    setMinMax(min, value);
	}
	if (value < min && Float.isFinite(value)) {
	    setMinMax(value, max);
	}

	// Remove constant and multiplier
	float rawValue = value;
	// A NaN value skips the inverse scaling and is stored as NaN; for integer types,
	// Math.round(NaN) gives 0.
	if(!Float.isNaN(value)) {
	    rawValue = (value-getScalingIntercept())/getScalingSlope();
	}

	short datatype = getDataType();
	// The Long.MIN_VALUE sentinel survives only for non-integer types, where it is used in the
	// diagnostic print alone.
	long roundedValue = Long.MIN_VALUE;
	if(datatype == 2 || datatype == 4 || datatype == 8) {
	    roundedValue = Math.round(rawValue);
	}
	switch (getDataType()) {
	case 1:
	    if(rawValue == 0)
		imageBoolean[index] = false;
	    else if(rawValue == 1)
		imageBoolean[index] = true;
	    else {
		System.err.println("setVoxelFloatValue: unusual binary value "+rawValue);
		imageBoolean[index] = true;
	    }
	    break;
	// Out-of-range values are reported but still cast. For example, 200 is stored as byte -56,
	// which getVoxelFloatValue reads back as 200 because it treats bytes as unsigned.
	case 2:
	    if(roundedValue < 0 || roundedValue > 255)
		System.err.println("setVoxelFloatValue: unusual byte value "+rawValue);
	    imageByte[index] = (byte) roundedValue;
	    break;
	case 4:
	    if(roundedValue < Short.MIN_VALUE || roundedValue > Short.MAX_VALUE)
		System.err.println("setVoxelFloatValue: unusual short value "+rawValue);
	    imageShort[index] = (short) roundedValue;
	    break;
	case 8:
	    if(roundedValue < Integer.MIN_VALUE || roundedValue > Integer.MAX_VALUE)
		System.err.println("setVoxelFloatValue: unusual integer value "+rawValue);
	    imageInt[index] = (int) roundedValue;
	    break;
	// The float raw value is widened to double, so a double image gains no precision through this
	// path.
	case 64:
	    imageDouble[index] = rawValue;
	    break;
	// Any type other than 1, 2, 4, 8 or 64 writes to the float array.
	default:
	    imageFloat[index] = rawValue;
	}
	// Reports any voxel whose stored value differs from the scaled one, i.e. whenever slope or
	// intercept alter it.
	if (value != 0 && rawValue != value)
	    System.out.println("NiftiImage.setVoxel: "
		+ index + "\t" + value + "\t" + rawValue + " " + roundedValue);
    }

    /**
     * getIndex maps the focus coordinates to a flat voxel index.
     */
    public int getVoxelIntValue(Foci foci) {
	return getVoxelIntValue(getIndex(foci));
    }

    /**
     * Zero voxels return 0 at once. Byte, short and int types return the stored value without
     * scaling, while float and double pass through getVoxelFloatValue and so are scaled. A type
     * matching no case, or an exception, leaves Integer.MIN_VALUE.
     */
    public int getVoxelIntValue(int index) {
	if (isVoxelZero(index))
	    return 0;
	int value = Integer.MIN_VALUE;
	try {
	    switch (getDataType()) {
	    case 1:
		// the only zero voxels are black voxels
		value = 1;
		break;
	    case 2:
		value = imageByte[index] & 0xFF; // unsigned, as getVoxelFloatValue reads it
		break;
	    case 4:
		value = imageShort[index];
		break;
	    case 8:
		value = imageInt[index];
		break;
	    case 16:
	    case 64:
		float floatValue = getVoxelFloatValue(index);
		// NaN maps to 0. Nonzero fractions are pushed away from zero (0.3 to 1, -0.4 to -1), so a
		// nonzero voxel never reads as 0.
		if (Float.isNaN(floatValue)) {
		    value = 0;
		    break;
		}
		if (0 < floatValue && floatValue < 1) {
		    value = 1;
		    break;
		}
		if (-1 < floatValue && floatValue < 0) {
		    value = -1;
		    break;
		}
		// Values beyond the int range clamp to its ends; otherwise Math.round applies, e.g. 2.5 to
		// 3.
		if (0 < floatValue && floatValue > Integer.MAX_VALUE) {
		    value = Integer.MAX_VALUE;
		    break;
		}
		if (floatValue < 0 && floatValue < Integer.MIN_VALUE) {
		    value = Integer.MIN_VALUE;
		    break;
		}
		value = Math.round(floatValue);
		break;
	    }
	} catch (Exception e) {
	}
	return value;
    }

    public float getVoxelFloatValue(Foci foci) {
	return getVoxelFloatValue(getIndex(foci));
    }

    /**
     * Reads the stored value for the data type, then returns value * slope + intercept. With slope
     * 0.5 and intercept 1, a short of 8 gives 5. An unknown type, or any exception such as a null
     * array or bad index, yields NaN, which is returned unscaled.
     */
    public float getVoxelFloatValue(int index) {
	float value;
	try {
	    switch (getDataType()) {
	    case 1:
		if (imageBoolean[index])
		    value = 1;
		else
		    value = 0;
		break;
	    case 2:
		int temp = imageByte[index];
		// convert signed byte to unsigned byte
		if (temp < 0)
		    temp = temp + 256;
		value = (float) temp;
		break;
	    case 4:
		value = (float) imageShort[index];
		break;
	    case 8:
		value = (float) imageInt[index];
		break;
	    case 16:
		value = imageFloat[index];
		break;
	    case 64:
		value = (float) imageDouble[index];
		break;
	    default:
		value = Float.NaN;
	    }
	} catch (Exception e) {
	    value = Float.NaN;
	}
	if (Float.isNaN(value))
	    return value;

	// Apply constant and multiplier
	value = value * getScalingSlope() + getScalingIntercept();

	return value;
    }

    /**
     * Fills the array with scaled values and switches the type to 16 first, because
     * setImage(float[]) refuses other types. The returned array is the one now held as the image,
     * not a copy.
     */
    public float[] convertToFloatImage() {
	int length = getVoxelCount();
	float[] floats = new float[length];
	for (int i = 0; i < length; i++) {
	    floats[i] = getVoxelFloatValue(i);
	}
	setDataType((short) 16);
	setImage(floats);
	return floats;
    }

    @Override
    public Foci getVoxel(int index) {
	// The header supplies the coordinates; only the value is filled in here, already scaled.
	Foci f = super.getVoxel(index);
	f.value = getVoxelFloatValue(index);
	return f;
    }

    public void printBoundingBox() {
	Foci boundsMin = getBoundsMin();
	Foci boundsMax = getBoundsMax();
	System.err.println(getName() + " bounding box: " + boundsMin
	    + " to " + boundsMax);
    }

    /**
     * A count of -1 triggers a full scan; after that, the count is served from the cache until
     * something resets it.
     */
    public int getNonZeroVoxels() {
	if (nonZeroVoxels == -1)
	    countNonZeroVoxels();
	return nonZeroVoxels;
    }

    private void countNonZeroVoxels() {
	int tally = 0;
	int voxels = getVoxelCount();
	for (int i = 0; i < voxels; i++) {
	    if (!isVoxelZero(i)) {
		tally++;
	    }
	}
	nonZeroVoxels = tally;
    }

    public FociList getNonZeroVoxelList() {
	return NiftiUtils.getNonZeroVoxelList(this);
    }

    /**
     * Returns the length of the array matching the data type. Returns -1 when that array is
     * missing, even if an array of another type is held.
     */
    @Override
    public int getVoxelCount() {
	int length = -1;
	if (imageBoolean != null && isBinaryImage())
	    length = imageBoolean.length;
	if (imageByte != null && isByteImage())
	    length = imageByte.length;
	if (imageShort != null && isShortImage())
	    length = imageShort.length;
	if (imageInt != null && isIntegerImage())
	    length = imageInt.length;
	if (imageFloat != null && isFloatImage())
	    length = imageFloat.length;
	if (imageDouble != null && isDoubleImage())
	    length = imageDouble.length;
	return length;
    }

    /**
     * These getters return the live arrays; writes made through them bypass the cached nonzero
     * count.
     */
    public boolean[] getBinaryImage() {
	return imageBoolean;
    }

    public byte[] getByteImage() {
	return imageByte;
    }

    public short[] getShortImage() {
	return imageShort;
    }

    public int[] getIntegerImage() {
	return imageInt;
    }

    public float[] getFloatImage() {
	return imageFloat;
    }

    public double[] getDoubleImage() {
	return imageDouble;
    }

    /**
     * Returns true when the array for the declared type is present. Otherwise it prints which
     * arrays are loaded, plus the type code and name, to standard output and returns false.
     */
    public boolean matchesDataType() {
	int datatype = getDataType();
	boolean matches;
	if (imageBoolean != null && 1 == datatype) {
	    matches = true;
	} else if (imageByte != null && 2 == datatype) {
	    matches = true;
	} else if (imageShort != null && 4 == datatype) {
	    matches = true;
	} else if (imageInt != null && 8 == datatype) {
	    matches = true;
	} else if (imageFloat != null && 16 == datatype) {
	    matches = true;
	} else if (imageDouble != null && 64 == datatype) {
	    matches = true;
	} else {
	    matches = false;
	}
	if (matches)
	    return true;
	String images = "";
	if (imageBoolean != null)
	    images += "boolean ";
	if (imageByte != null)
	    images += "byte ";
	if (imageShort != null)
	    images += "short ";
	if (imageInt != null)
	    images += "int ";
	if (imageFloat != null)
	    images += "float ";
	if (imageDouble != null)
	    images += "double ";
	String type;
	switch (datatype) {
	case 1:
	    type = "binary";
	    break;
	case 2:
	    type = "byte";
	    break;
	case 4:
	    type = "short";
	    break;
	case 8:
	    type = "int";
	    break;
	case 16:
	    type = "float";
	    break;
	case 64:
	    type = "double";
	    break;
	default:
	    type = "unknown";
	}

	System.out.println("image data loaded: " + images);
	System.out.println("datatype=" + datatype + " (" + type + ")");
	return false;
    }

    private int calcVoxels() {
	short[] dim = getDimensions();
	// assuming dim[0] <= 3
	if (dim[1] < 0 || dim[2] < 0 || dim[3] < 0)
	    return -1;
	// Multiplying in long catches overflow: 256 * 256 * 200 = 13,107,200 passes, while a product
	// above Integer.MAX_VALUE yields -1.
	long count = (long) dim[1] * dim[2] * dim[3];
	if (count > Integer.MAX_VALUE)
	    return -1;
	return (int) count;
    }

    /**
     * Reads at most size bytes in chunks of up to 8192, stopping quietly at end of stream, so the
     * result may be short. It is zero-padded to at least 4 bytes. For a size of 20000, the reads
     * are 8192, 8192 and 3616.
     */
    private static byte[] readBytes(InputStream in, int size)
	throws IOException {
	ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, 8192));
	byte[] chunk = new byte[8192];
	int remaining = size;
	while (remaining > 0) {
	    int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
	    if (n < 0)
		break;
	    buf.write(chunk, 0, n);
	    remaining -= n;
	}
	byte[] result = buf.toByteArray();
	if (result.length < 4)
	    result = Arrays.copyOf(result, 4);
	return result;
    }

    /**
     * Allocates the voxel array sized by calcVoxels. A zero count only warns and still allocates
     * an empty array, while a negative count returns with nothing allocated.
     */
    private void initImage() {
	int length = calcVoxels();
	if (length == 0) {
	    System.err.println("NiftiImage.initImage - dimensions are zero");
	} else if (length < 0) {
	    System.err.println("NiftiImage.initImage - voxel count is "
		+ length);
	    return;
	}
	// guess the data type from the bit count
	if (isUnrecognizedType()) {
	    short datatype = getDataType();
	    int bits = getBits();
	    if (bits == 1)
		setDataType((short) 1);
	    if (bits == 8)
		setDataType((short) 2);
	    if (bits == 16)
		setDataType((short) 4);
	    if (bits == 32)
		setDataType((short) 16);
	    if (bits == 64)
		setDataType((short) 64);
	    System.err
		.println("NiftiImage.initImage - Unrecognized data type: "
		    + datatype + ", " + ByteConverter.getBinary(datatype));
	    System.err.print("NiftiImage.initImage - Interpreted as ");
	    if (isBinaryImage())
		System.err.println("binary");
	    if (isByteImage())
		System.err.println("byte");
	    if (isShortImage())
		System.err.println("short");
	    if (isIntegerImage())
		System.err.println("int");
	    if (isFloatImage())
		System.err.println("float");
	    if (isDoubleImage())
		System.err.println("double");
	}
	if (isBinaryImage())
	    imageBoolean = new boolean[length];
	if (isByteImage())
	    imageByte = new byte[length];
	if (isShortImage())
	    imageShort = new short[length];
	if (isIntegerImage())
	    imageInt = new int[length];
	if (isFloatImage())
	    imageFloat = new float[length];
	if (isDoubleImage())
	    imageDouble = new double[length];
    }

    /**
     * True only when the array for the current data type is allocated.
     */
    private boolean isInit() {
	if (isBinaryImage())
	    return imageBoolean != null;
	if (isByteImage())
	    return imageByte != null;
	if (isShortImage())
	    return imageShort != null;
	if (isIntegerImage())
	    return imageInt != null;
	if (isFloatImage())
	    return imageFloat != null;
	if (isDoubleImage())
	    return imageDouble != null;
	return false;
    }

    /**
     * Allocates the array when missing, then zeroes whichever arrays match the current type.
     */
    public void setVoxelsToZero() {
	if (!isInit()) {
	    initImage();
	}
	if (isBinaryImage())
	    Arrays.fill(imageBoolean, false);
	if (isByteImage())
	    Arrays.fill(imageByte, (byte) 0);
	if (isShortImage())
	    Arrays.fill(imageShort, (short) 0);
	if (isIntegerImage())
	    Arrays.fill(imageInt, 0);
	if (isFloatImage())
	    Arrays.fill(imageFloat, 0f);
	if (isDoubleImage())
	    Arrays.fill(imageDouble, 0.);
    }

    /**
     * Drops every voxel array so that the one setImage stores afterwards is the only one held.
     */
    private void clearImage() {
	imageBoolean = null;
	imageByte = null;
	imageShort = null;
	imageInt = null;
	imageFloat = null;
	imageDouble = null;
	nonZeroVoxels = -1;
    }

    /**
     * The data type must already match, or the call is rejected with nothing changed. A length
     * that disagrees with the dimensions is only reported, and the array is stored anyway, by
     * reference.
     */
    public void setImage(boolean[] b) {
	if (getDataType() != 1) {
	    System.err
		.println("NiftiImage.setImage(boolean[]) - bad data type");
	    return;
	}
	clearImage();
	if (b == null || b.length != calcVoxels()) {
	    System.err
		.println("NiftiImage.setImage(boolean[]) - bad dimensions");
	}
	imageBoolean = b;
	nonZeroVoxels = -1;
    }

    public void setImage(byte[] b) {
	if (getDataType() != 2) {
	    System.err
		.println("NiftiImage.setImage(byte[]) - bad data type");
	    return;
	}
	clearImage();
	if (b == null || b.length != calcVoxels()) {
	    System.err.println("NiftiImage.setImage(byte[]) - bad dimensions");
	}
	imageByte = b;
	nonZeroVoxels = -1;
    }

    /**
     * When needsSwap is set, values are swapped in place, which also alters the caller's array.
     */
    public void setImage(short[] b) {
	if (getDataType() != 4) {
	    System.err
		.println("NiftiImage.setImage(short[]) - bad data type");
	    return;
	}
	clearImage();
	if (b == null || b.length != calcVoxels()) {
	    System.err
		.println("NiftiImage.setImage(short[]) - bad dimensions");
	}
	imageShort = b;
	for (int i = 0; needsSwap && i < imageShort.length; i++) {
	    imageShort[i] = ByteConverter.swap(imageShort[i]);
	}
	nonZeroVoxels = -1;
    }

    /**
     * Same rules as the short version, swapping int values in place when needsSwap is set.
     */
    public void setImage(int[] b) {
	if (getDataType() != 8) {
	    System.err
		.println("NiftiImage.setImage(int[]) - bad data type");
	    return;
	}
	clearImage();
	if (b == null || b.length != calcVoxels()) {
	    System.err.println("NiftiImage.setImage(int[]) - bad dimensions");
	}
	imageInt = b;
	for (int i = 0; needsSwap && i < imageInt.length; i++) {
	    imageInt[i] = ByteConverter.swap(imageInt[i]);
	}
	nonZeroVoxels = -1;
    }

    /**
     * Same type check, clearing and by-reference store as the other setImage overloads.
     */
    public void setImage(float[] b) {
	if (getDataType() != 16) {
	    System.err.println("NiftiImage.setImage(float[]) - bad data type");
	    return;
	}
	clearImage();
	if (b == null || b.length != calcVoxels()) {
	    System.err
		.println("NiftiImage.setImage(float[]) - bad dimensions");
	}
	imageFloat = b;
	if (needsSwap) {
	    System.err.println("NiftiImage.setImage(float[]) should be swapping");
	} else
	    for (int i = 0; needsSwap && i < imageFloat.length; i++) {
		imageFloat[i] = ByteConverter.swap(imageFloat[i]);
	    }
	nonZeroVoxels = -1;
    }

    /**
     * Same rules as the short version, swapping double values in place when needsSwap is set.
     */
    public void setImage(double[] b) {
	if (getDataType() != 64) {
	    System.err
		.println("NiftiImage.setImage(double[]) - bad data type");
	    return;
	}
	clearImage();
	if (b == null || b.length != calcVoxels()) {
	    System.err
		.println("NiftiImage.setImage(double[]) - bad dimensions");
	}
	imageDouble = b;
	for (int i = 0; needsSwap && i < imageDouble.length; i++) {
	    imageDouble[i] = ByteConverter.swap(imageDouble[i]);
	}
	nonZeroVoxels = -1;
    }

    /**
     * Null or arrays shorter than 4 bytes are refused. Otherwise the offset becomes 348 + length
     * and a zero first byte is set to 1. The array is stored by reference, so that change also
     * reaches the caller.
     */
    public void setExtension(byte[] b) {
	if (b == null) {
	    System.err.println("NiftiImage.setExtension: null extension");
	    return;
	}
	if (b.length < 4) {
	    System.err
		.println("NiftiImage.setExtension: invalid extension, length = "
		    + b.length);
	    return;
	}
	extension = b;
	setOffset(348 + extension.length);
	if (extension[0] == 0) {
	    System.err
		.println("NiftiImage.setExtension: setting first extension byte to 1");
	    extension[0] = 1;
	}
    }

    /**
     * A null string restores the default four-byte extension.
     */
    public void setExtension(String s) {
	byte[] b;
	if (s == null)
	    b = new byte[] { 1, 0, 0, 0 };
	else
	    b = getExtensionBytes(s);
	setExtension(b);
    }

    public String getExtensionString() {
	return getExtensionString(extension);
    }

    /**
     * Text is read from byte 12 onward, and up to 15 trailing zero bytes are trimmed. The default
     * 4-byte extension gives start 12 past the end, so the exception path returns null.
     */
    private static String getExtensionString(byte[] ext) {
	try {
	    int start = 12;
	    int size = ext.length - start;
	    for (int i = 1; i < 16
		&& ext[ext.length - i] == 0; i++) {
		size--;
	    }
	    return new String(ext, start, size);
	} catch (Exception e) {
	}
	return null;
    }

    /**
     * The layout is 4 leading bytes with the first set to 1, then the size, then the code, then
     * the text from byte 12. The size is the text length plus 8, rounded up to a multiple of 16,
     * and the array has size + 4 bytes. For "abc", 11 rounds to 16, giving a 20-byte array that
     * getExtensionString trims back to "abc".
     */
    public static byte[] getExtensionBytes(String ext) {
	// the 4-byte esize and 4-byte ecode precede the text; the size is
	// padded to a multiple of 16
	int length = ext.length() + 8;
	int size = length / 16;
	if (length % 16 != 0)
	    size++;
	size = size * 16;
	byte[] extensions = new byte[size + 4];
	byte[] num = ByteConverter.getBytes(0);
	for (int i = 0; i < 4; i++) {
	    extensions[i] = num[i];
	}
	extensions[0] = 1; // make sure
	num = ByteConverter.getBytes(size);
	for (int i = 0; i < 4; i++) {
	    extensions[i + 4] = num[i];
	}
	num = ByteConverter.getBytes(4); // ecode
	for (int i = 0; i < 4; i++) {
	    extensions[i + 8] = num[i];
	}
	for (int i = 0; i < ext.length(); i++) {
	    // Only the low 8 bits of each char are kept.
	    extensions[i + 12] = (byte) ext.charAt(i);
	}
	return extensions;
    }

    /**
     * Keeps the header offset consistent with the extension so that readers find the voxels where
     * they were written.
     */
    private void checkOffset() {
	int offset = getOffset();
	if (offset != 348 + extension.length) {
	    offset = 348 + extension.length;
	    setOffset(offset);
	    System.out.println("changed offset to " + offset);
	}
    }

    /**
     * The order is fixed: header, extension, then voxels in index order, which is the order
     * readNiftiImage consumes them in.
     */
    private void writeNiftiBytes(OutputStream out) throws Exception {
	checkOffset();
	out.write(getBytes());
	out.write(extension);
	int length = getVoxelCount();
	for (int i = 0; i < length; i++) {
	    out.write(getVoxelBytes(i));
	}
    }

    public byte[] getNiftiBytes() {
	checkOffset();
	// The byte count is only the buffer's initial capacity; the returned array's length comes from
	// what was actually written. Any failure returns null.
	int nBytes = getOffset() + getVoxelCount()
	    * getBits() / 8;
	ByteArrayOutputStream baos = new ByteArrayOutputStream(nBytes);
	try {
	    writeNiftiBytes(baos);
	    baos.flush();
	    baos.close();
	} catch (Exception e) {
	    System.err.println("NiftiImage.getNiftiBytes(): ");
	    System.err.println(e.getMessage());
	    return null;
	}
	return baos.toByteArray();
    }

    /**
     * Returns 0 on success and -1 on failure. Gzip is chosen from the file name; if that check
     * throws, a plain file is written.
     */
    public int save(File f) {
	boolean gzip = false;
	try {
	    gzip = isCompressed(f.getName());
	} catch (Exception e) {
	    System.err
		.println("NiftiImage.save(File): can't tell if this should be gzipped");
	    e.printStackTrace();
	}
	try (FileOutputStream fout = new FileOutputStream(f)) {
	    BufferedOutputStream bos;
	    if (gzip) {
	        bos = new BufferedOutputStream(new GZIPOutputStream(fout));
	    } else {
	        bos = new BufferedOutputStream(fout);
	    }
	    writeNiftiBytes(bos);
	    bos.flush();
	    // Closing the buffered stream closes the gzip stream beneath it, which writes the
	    // compressed trailer.
	    bos.close();
	    return 0;
	} catch (Exception e) {
	    System.err.println("NiftiImage.save(File): ");
	    System.err.println(e.getMessage());
	    return -1;
	}
    }

    public int save(String path) {
	return save(new File(path));
    }

    public static NiftiImage readNiftiImage(String name) {
	return readNiftiImage(new File(name));
    }

    /**
     * Returns null for a missing file or any read error. If the stream reader returns null,
     * setFile throws, and the catch turns that into the logged null return.
     */
    public static NiftiImage readNiftiImage(File f) {
	if (!f.exists())
	    return null;
	boolean gzip = false;
	try {
	    gzip = isCompressed(f.getName());
	} catch (Exception e) {
	    System.err
		.println("NiftiImage.save(File): can't tell if this should be gzipped");
	    e.printStackTrace();
	}
	try (FileInputStream fis = new FileInputStream(f)) {
	    BufferedInputStream bis;
	    if (gzip) {
	        bis = new BufferedInputStream(
	    	    new GZIPInputStream(fis));
	    } else {
	        bis = new BufferedInputStream(fis);
	    }
	    NiftiImage nii = readNiftiImage(bis);
	    nii.setFile(f);
	    return nii;
	} catch (Exception t) {
	    System.err.println("readNiftiImage: can't read file "
		+ f.getAbsolutePath() + " " + t.getMessage());
	}
	return null;
    }

    /**
     * Loads an image from resources.
     */
    public static NiftiImage readNiftiResource(String name) {
	return readNiftiImage(new NiftiImage(), name);
    }

    /**
     * Loads an image from resources.
     */
    public static NiftiImage readNiftiImage(Object obj, String name) {
	BufferedInputStream bin;
	try {
	    bin = OpenResource.openStream(obj.getClass(), name);
	} catch (Exception e) {
	    return null;
	}
	NiftiImage nii = readNiftiImage(bin);
	try {
	    bin.close();
	} catch (Exception e) {
	}
	if (nii != null) {
	    nii.setFile(new File(name));
	}
	return nii;
    }

    public static NiftiImage readNiftiImage(byte[] array) {
	try {
	    ByteArrayInputStream in = new ByteArrayInputStream(array);
	    BufferedInputStream bin = new BufferedInputStream(in);
	    return readNiftiImage(bin);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Needs a full 348-byte header. Extension size is offset - 348, raised to at least 4, so an
     * offset of 352 reads 4 bytes and an offset of 0 also reads 4. Each voxel must supply exactly
     * bits/8 bytes, or an EOFException makes the method return null.
     */
    public static NiftiImage readNiftiImage(BufferedInputStream bin) {
	if (bin == null)
	    return null;
	NiftiImage nifti = new NiftiImage();
	try {
	    byte[] b = new byte[348];
	    if (bin.readNBytes(b, 0, b.length) < b.length)
		throw new EOFException("header ends early");
	    nifti.setBytes(b);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	int offset = nifti.getOffset();
	int size = offset - 348;
	if (size < 4)
	    size = 4;
	try {
	    nifti.extension = readBytes(bin, size);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	// initImage reads the dimensions and type from the header just loaded.
	nifti.initImage(); // builds array
	int nVoxels = nifti.getVoxelCount();
	int bytes = nifti.getBits() / 8;
	try {
	    byte[] b = new byte[bytes];
	    for (int i = 0; i < nVoxels; i++) {
		if (bin.readNBytes(b, 0, bytes) < bytes)
		    throw new EOFException("image data ends at voxel " + i + " of " + nVoxels);
		nifti.setVoxelBytes(i, b);
	    }
	    // setVoxelBytes has already swapped the values, so clearing the flag stops a later
	    // setImage from swapping them again.
	    nifti.needsSwap = false; // the voxels are now in native order
	    return nifti;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Appends the extension length and the length of each non-null voxel array to the header
     * printout, then a blank line.
     */
    @Override
    public void out(PrintStream out) {
	super.out(out);

	if (extension == null) {
	    out.println("extension bytes: " + "null");
	} else {
	    out.println("extension bytes: " + extension.length);
	}

	if (imageBoolean != null)
	    out.println("image (binary): " + imageBoolean.length);
	if (imageByte != null)
	    out.println("image (byte): " + imageByte.length);
	if (imageShort != null)
	    out.println("image (short): " + imageShort.length);
	if (imageInt != null)
	    out.println("image (int): " + imageInt.length);
	if (imageFloat != null)
	    out.println("image (float): " + imageFloat.length);
	if (imageDouble != null)
	    out.println("image (double): " + imageDouble.length);

	out.println();
    }

}
