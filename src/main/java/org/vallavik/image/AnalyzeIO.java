package org.vallavik.image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.StringUtilities;

/**
 * Utility class for handling IO with Analyze files: header and binary images.
 *
 */
public class AnalyzeIO {

	//-------------------------
	// public access methods
	//-----------------------
	
	/**
	 * Create a new AnalyzeHeader object with some default values.
	 * The caller must set the dimensions of the image and
	 * the scaling factors.
	 * @return a new AnalyzeHeader
	 */
	public static AnalyzeHeader newHeader() {
		AnalyzeHeader hdr = new AnalyzeHeader();
	    // 348 is the total header length, made up of the 40 + 108 + 200 bytes that readHeader
	    // reads back.
	    hdr.hk.sizeof_hdr = 348;
	    hdr.hk.extents = 16384;
	    hdr.hk.regular = 114;
	    hdr.hk.hkey_un0 = 0;
	    // dim[0] = 4 gives the number of dimensions in use; dim[4] = 1 makes the image a single 3D
	    // volume.
	    hdr.dime.dim[0] = 4;
	    hdr.dime.dim[4] = 1;       // frame count 
	    hdr.fromString(hdr.dime.vox_units, "mm.");
	    hdr.fromString(hdr.dime.cal_units, "pixels");
	    hdr.dime.pixdim[0] = 4;
	    // With slope 1.0, stored voxel values are taken as they are, with no scaling.
	    hdr.dime.funused1  = 1.0f;           // Slope Scale
	    hdr.dime.glmax     = 1;
	    hdr.dime.glmin     = 0;
	    hdr.dh.orient      = 3;
		return hdr;
	}
	
	/**
	 * Create a new analyze header with desired dimension and scaling information
	 * and write it to disk.
	 * @return 0, or the negative code of writeHeader when the header can't be written
	 */
	public static int writeHeader(String fileName, int xdim, int ydim, int zdim, int talX, int talY, int talZ,
			float pixDimX, float pixDimY, float pixDimZ, short bitsPerPixel, float max, float min, short datatype) {
		
		AnalyzeHeader hdr = newHeader();
		// The casts wrap quietly, so a size above 32767 gives a negative dim, which voxelCount
		// later rejects.
		hdr.dime.dim[1] = (short)xdim;
		hdr.dime.dim[2] = (short)ydim;
		hdr.dime.dim[3] = (short)zdim;
		hdr.dime.datatype = datatype;
		hdr.dime.bitpix = bitsPerPixel;
		hdr.dime.pixdim[1] = pixDimX;
		hdr.dime.pixdim[2] = pixDimY;
		hdr.dime.pixdim[3] = pixDimZ;
		hdr.dime.cal_max = max;
		hdr.dime.cal_min = min;
		// Each talairach origin coordinate is stored in a single byte, at every other index 0, 2
		// and 4, so values outside -128..127 wrap.
		hdr.dh.originator[0] = (byte)talX;
		hdr.dh.originator[2] = (byte)talY;
		hdr.dh.originator[4] = (byte)talZ;
		
		// Only the root of fileName is passed, and writeHeader(String, ...) adds ".hdr" to it. Any
		// extension the caller gave, such as ".img", is therefore replaced by ".hdr".
		String root = StringUtilities.getFileRoot(fileName);
		return AnalyzeIO.writeHeader(root, hdr);
	}
	
	
	/**
	 * Write a 1D array of doubles to a file. Data is formatted as IEEE binary
	 * using BufferedOutputStream class.
	 * @param path Path/name of the file to be written.
	 * @param image 1-dimensional data array.
	 */
	public static int writeImage(String path, double[] image) {

		FileOutputStream fout;
		byte[] b;
		ByteConverter bc = new ByteConverter();
		
		BufferedOutputStream bout;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -1;
		}
		try {
			// Each element is converted by ByteConverter, so byte order and width are decided
			// there. Nothing is written to state the type, so the reader has to be given a header
			// whose bitpix matches.
			for (int i = 0; i < image.length; i++) {
				b = bc.getBytes(image[i]);
				bout.write(b);
			}
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		return 0;
		
	}
	
	/**
	 * Write a 1D array of floats to a file. Data is formatted as
	 * IEEE binary using BufferedOutputStream class.
	 * @param path Path/name of the file to be written.
	 * @param image 1-dimensional data array.
	 */
	public static int writeImage(String path, float[] image) {
		
		FileOutputStream fout;
		byte[] b;
		ByteConverter bc = new ByteConverter();
		
		BufferedOutputStream bout;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -1;
		}
		
		try {
			for (int i = 0; i < image.length; i++) {
				b = bc.getBytes(image[i]);
				bout.write(b);
			}
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		
		return 0;
		
	}
	
	/**
	 * Write a 1D array of ints to a file. Data is formatted as
	 * binary using BufferedOutputStream class.
	 * @param path Path/name of the file to be written.
	 * @param image 1-dimensional data array.
	 */
	public static int writeImage(String path, int[] image) {
		
		FileOutputStream fout;
		byte[] b;
		ByteConverter bc = new ByteConverter();
		
		BufferedOutputStream bout;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -1;
		}
		
		try {
			for (int i = 0; i < image.length; i++) {
				b = bc.getBytes(image[i]);
				bout.write(b);
			}
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		
		return 0;
		
	}
	
	/**
	 * Write a 1D array of shorts to a file. Data is formatted as
	 * binary using BufferedOutputStream class.
	 * @param path Path/name of the file to be written.
	 * @param image 1-dimensional data array.
	 */
	public static int writeImage(String path, short[] image) {
		
		FileOutputStream fout;
		byte[] b;
		ByteConverter bc = new ByteConverter();
		
		BufferedOutputStream bout;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -1;
		}
		
		try {
			for (int i = 0; i < image.length; i++) {
				b = bc.getBytes(image[i]);
				bout.write(b);
			}
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		
		return 0;
		
	}
	
	/**
	 * Write a 1D array of bytes to a file. Data is written as-is
	 * using BufferedOutputStream class.
	 * @param path String containing path/name of the file to be written.
	 * @param image 1-dimensional data array.
	 */
	public static int writeImage(String path, byte[] image) {
		
		FileOutputStream fout;
		
		BufferedOutputStream bout;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -1;
		}
		
		try {
			bout.write(image);
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		
		return 0;
		
	}
	
	
	/**
	 * Write a 3D array of floats to a file. Data is written as IEEE binary. Data
	 * are written in X-least significant order.
	 * @param path String containing path/name of the file to be written.
	 * @param image 3-dimensional data array.
	 */
	public static int writeImage(String path, float[][][] image) {
		
		FileOutputStream fout;
		byte[] b;
		ByteConverter bc = new ByteConverter();
		
		BufferedOutputStream bout;
		int totalBytes;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
			
			totalBytes = 0;
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			// Returns -10 when the file cannot be opened, which differs from the -1 used by the 1D
			// writers. A failed write still returns -2.
			return -10;
		}
		
		try {
			// The output is written with X varying fastest, then Y, then Z: the innermost loop
			// runs over the first index. All rows are taken to be as long as image[0] and
			// image[0][0]. An empty outer array throws outside the try block, because image[0] is
			// evaluated there first.
			for (int k = 0; k < image[0][0].length; k++) {
				for (int j = 0; j < image[0].length; j++) {
					for (int i = 0; i < image.length; i++) {
						b = bc.getBytes(image[i][j][k]);
						bout.write(b);
						totalBytes += b.length;
					}
				}
			}
			System.out.println(totalBytes + " bytes written");
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		
		return 0;
		
	}
	
	/**
	 * Write a 3D array of doubles to a file. Data is written as IEEE binary. Data
	 * are written in X-least significant order.
	 * @param path String containing path/name of the file to be written.
	 * @param image 3-dimensional data array.
	 */
	public static int writeImage(String path, double[][][] image) {
		
		FileOutputStream fout;
		byte[] b;
		ByteConverter bc = new ByteConverter();
		
		BufferedOutputStream bout;
		int totalBytes;
		try {
			fout = new FileOutputStream(new File(path));
			bout = new BufferedOutputStream(fout);
			
			totalBytes = 0;
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -10;
		}
		
		try {
			for (int k = 0; k < image[0][0].length; k++) {
				for (int j = 0; j < image[0].length; j++) {
					for (int i = 0; i < image.length; i++) {
						b = bc.getBytes(image[i][j][k]);
						bout.write(b);
						totalBytes += b.length;
					}
				}
			}
			System.out.println(totalBytes + " bytes written");
			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't write " + path);
			closeStream(bout);
			return -2;
		}
		
		return 0;
		
	}

	
	/**
	 * Write an AnalyzeHeader to a file. Data is written as 3 chunks (header key,
	 * image dimensions, data history). The given file name is used as is.
	 * @param file String containing path/name of the file to be written.
	 * @param header AnalyzeHeader to write.
	 */
	public static int writeTempHeader(String file, AnalyzeHeader header) {

		FileOutputStream fout;
		BufferedOutputStream bout;
		try {
			fout = new FileOutputStream(file);
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + file);
			return -1;
		}
		// The shared writer closes bout, so the stream cannot be used after this call.
		return writeHeader(bout, header);
	}
		
	/**
	 * Write an AnalyzeHeader to a file. Data is written as 3 chunks (header key,
	 * image dimensions, data history).
	 * The file extension ".hdr" is automatically added to the given path string.
	 * @param path String containing path/name of the file to be written.
	 * @param header AnalyzeHeader to write.
	 */
	public static int writeHeader(String path, AnalyzeHeader header) {
		
		FileOutputStream fout;
		BufferedOutputStream bout;
		try {
			// ".hdr" is appended without any check, so a path that already ends in ".hdr" becomes
			// "x.hdr.hdr".
			fout = new FileOutputStream(path + ".hdr");
			bout = new BufferedOutputStream(fout);
		}
		catch (Exception e) {
			System.out.println("WriteToFile: can't open " + path);
			return -1;
		}
		return writeHeader(bout, header);
	}

	private static int writeHeader(BufferedOutputStream bout, AnalyzeHeader header) {
		byte[] b;
		try {
			// The chunk order header key, image dimensions, data history is the on-disk layout
			// that readHeader expects: 40, 108 and 200 bytes.
			b = header.getHeaderKeyBytes();
			bout.write(b);

			b = header.getImageDimensionBytes();
			bout.write(b);

			b = header.getDataHistoryBytes();
			bout.write(b);

			bout.flush();
			bout.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			closeStream(bout);
			return -2;
		}

		return 0;
	}
	
	/**
	 * Read an AnalyzeHeader from the file at the given path.
	 * Returns null if the file does not exist or cannot be read.
	 */
	public static AnalyzeHeader readHeader(String path) {
		File f = new File(path);
		if (!f.exists()) 
		    return null;
		try {
			FileInputStream fis = new FileInputStream(path);
			return readHeader(new BufferedInputStream(fis));
		}
		catch (Throwable t) {
			System.out.println("readHeader: can't read file " + f.getName());
		}
		return null;
	}
	
	/**
	 * Read an AnalyzeHeader from the given stream and close the stream.
	 * Returns null if the stream is null or cannot be read.
	 */
	public static AnalyzeHeader readHeader(BufferedInputStream bin) {
		
		if (bin == null) return null;
		try {
			AnalyzeHeader header = new AnalyzeHeader();
			byte[] b = new byte[200];
			// The three reads fill the same 200-byte buffer with 40, 108 and 200 bytes, 348 in
			// total, matching sizeof_hdr in newHeader. After a shorter read, the bytes past that
			// length still hold data from the earlier chunk, so each setter must look at no more
			// than its own chunk length. The count returned by read is not checked, so a short
			// stream leaves older bytes in place and raises no error.
			bin.read(b, 0, 40);
			header.setHeaderKeyBytes(b);
			bin.read(b, 0, 108);
			header.setImageDimensionBytes(b);
			bin.read(b, 0, 200);
			header.setDataHistoryBytes(b);
			// This method closes the caller's stream, on success and on an exception.
			bin.close();
			return header;
		}
		catch (Exception e) {
			e.printStackTrace();
			closeStream(bin);
			return null;
		}
	}
	
	/**
	 * Read an image from a stream. Data is expected to be
	 * in binary. The size of the returned array is 
	 * in immediate agreement to the dimensions of the image
	 * given in the passed header (dim[1] * dim[2] * dim[3]).
	 * Upon success, returns the flattened data array. 
	 * Upon failure, returns null. 
	 * @param bin stream to read the image from.
	 * @param header AnalyzeHeader corresponding to the image.
	 * @return the image data, or null on error
	 */
	public static short[] readShortImage(BufferedInputStream bin, AnalyzeHeader header) {
	
		ByteConverter bc = new ByteConverter();
		short[] dim = header.dime.dim;
		int numVoxels = voxelCount(dim);
		short bits = header.dime.bitpix;
		int bytes = bits/8;
		float min = header.dime.cal_min;
		// Unlike the file-based readers, the stream variants do not compare the available data
		// with numVoxels*bytes, so a stream that ends early cannot be caught here.
		if (numVoxels < 0 || bytes < 0) {
			System.out.println("invalid image dimensions in header");
			return null;
		}

		short[] image = new short[numVoxels];
		
		try {
			double d;
			int j;
			short s;
			byte[] barr = new byte[bytes];
			for (int i = 0; i < numVoxels; i++) {
				// The number of bytes read is not checked, so near the end of the stream barr can
				// keep the previous voxel's bytes. A bytes value other than 1, 2, 4 or 8,
				// including 0, matches no branch and leaves the voxel at 0.
				bin.read(barr);
				if (bytes == 8) {
					d = bc.getDouble(barr,0);
					// Values are narrowed by a Java cast. A double is truncated toward zero and
					// saturates at the short range before the int-to-short step, while 4-byte ints
					// wrap; for example 70000 becomes 4464. An 8-bit voxel is read as unsigned, so
					// 0xFF gives 255.
					image[i] = (short)d;
				}
				else if (bytes == 4) {
					j = bc.getInt(barr, 0);
					image[i] = (short)j;
				}
				else if (bytes == 2) {
					s = bc.getShort(barr, 0);
					image[i] = s;
				}
				else if (bytes == 1) {
					image[i] = (short)(barr[0] & 0xFF);
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return image;
		
	}
		
	
	/**
	 * Read an image from a file. Data is expected to be
	 * in binary. The size of the returned array is 
	 * in immediate agreement to the dimensions of the image
	 * given in the passed header (dim[1] * dim[2] * dim[3]).
	 * Upon success, returns the flattened data array. 
	 * Upon failure, returns null. 
	 * @param path String containing path/name of the file to be
	 * 	read.
	 * @param header AnalyzeHeader corresponding to the image.
	 * @return the image data, or null on error
	 */
	public static short[] readShortImage(String path, AnalyzeHeader header) {

		FileInputStream fin;
		BufferedInputStream bin;
		ByteConverter bc = new ByteConverter();
		try {
			fin = new FileInputStream(new File(path));
			bin = new BufferedInputStream(fin);
			// available() is called only so that a failure here goes to the "can't open" path; its
			// result is not used.
			bin.available();
		}
		catch (Exception e) {
			System.out.println("ReadToFile: can't open " + path);
			return null;
		}

		short[] dim = header.dime.dim;
		int numVoxels = voxelCount(dim);
		short bits = header.dime.bitpix;
		int bytes = bits/8;
		float min = header.dime.cal_min;

		File file = new File(path);
		long size = file.length();
		// A size mismatch is only reported here; whether the read goes ahead is decided by the
		// check below.
		if (size != (long)numVoxels*bytes) {
			System.out.println("image is not of expected size (" + dim[1] + "," + dim[2] + "," + dim[3] + "," + bytes + ")");
		}
		// A file shorter than numVoxels*bytes is refused before anything is allocated. A longer
		// file is still read, with only the leading numVoxels voxels used. Math.max(bytes, 1)
		// keeps the check in force when bitpix is below 8 and bytes is 0; for example 10 voxels
		// then need at least 10 bytes.
		if (numVoxels < 0 || bytes < 0 || size < (long)numVoxels * Math.max(bytes, 1)) {
			closeStream(bin);
			return null;
		}


		short[] image = new short[numVoxels];
		
		try {
			double d;
			int j;
			short s;
			byte[] barr = new byte[bytes];
			for (int i = 0; i < numVoxels; i++) {
				bin.read(barr);
				if (bytes == 8) {
					d = bc.getDouble(barr,0);
					image[i] = (short)d;
				}
				else if (bytes == 4) {
					j = bc.getInt(barr, 0);
					image[i] = (short)j;
				}
				else if (bytes == 2) {
					s = bc.getShort(barr, 0);
					image[i] = s;
				}
				else if (bytes == 1) {
					image[i] = (short)(barr[0] & 0xFF);
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			closeStream(bin);
			return null;
		}
		closeStream(bin);

		return image;
		
	}
		
	
	/**
	 * Read an image from a file. Data is expected to be
	 * in binary. The size of the returned array is 
	 * in immediate agreement to the dimensions of the image
	 * given in the passed header (dim[1] * dim[2] * dim[3]).
	 * Upon success, returns the flattened data array. 
	 * Upon failure, returns null. 
	 * @param path String containing path/name of the file to be
	 * 	read.
	 * @param header AnalyzeHeader corresponding to the image.
	 * @return the image data, or null on error
	 */
	public static int[] readIntImage(String path, AnalyzeHeader header) {

		FileInputStream fin;
		BufferedInputStream bin;
		ByteConverter bc = new ByteConverter();
		try {
			fin = new FileInputStream(new File(path));
			bin = new BufferedInputStream(fin);
			bin.available();
		}
		catch (Exception e) {
			System.out.println("ReadToFile: can't open " + path);
			return null;
		}

		short[] dim = header.dime.dim;
		int numVoxels = voxelCount(dim);
		short bits = header.dime.bitpix;
		int bytes = bits/8;
		float min = header.dime.cal_min;

		File file = new File(path);
		long size = file.length();
		if (size != (long)numVoxels*bytes) {
			System.out.println("dimensions: (" + dim[1] + "," + dim[2] + "," + dim[3] + "," + bytes + ")");
			System.out.println("expected size: " + (long)numVoxels*bytes);
			System.out.println("actual size:   " + size);
		}
		if (numVoxels < 0 || bytes < 0 || size < (long)numVoxels * Math.max(bytes, 1)) {
			closeStream(bin);
			return null;
		}


		int[] image = new int[numVoxels];
		
		try {
			double d;
			int j;
			short s;
			byte[] barr = new byte[bytes];
			for (int i = 0; i < numVoxels; i++) {
				bin.read(barr);
				if (bytes == 8) {
					d = bc.getDouble(barr,0);
					image[i] = (int)d;
				}
				else if (bytes == 4) {
					j = bc.getInt(barr, 0);
					image[i] = j;
				}
				else if (bytes == 2) {
					s = bc.getShort(barr, 0);
					image[i] = s;
				}
				else if (bytes == 1) {
					// Byte voxels are taken as unsigned here too: 200 on disk stays 200.
					image[i] = barr[0] & 0xFF;
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			closeStream(bin);
			return null;
		}
		closeStream(bin);

		return image;
		
	}
		
	
	/**
	 * Read an image from a file. Data is expected to be
	 * in binary. The size of the returned array is 
	 * in immediate agreement to the dimensions of the image
	 * given in the passed header (dim[1] * dim[2] * dim[3]).
	 * Upon success, returns the flattened data array. 
	 * Upon failure, returns null. 
	 * @param path String containing path/name of the file to be
	 * 	read.
	 * @param header AnalyzeHeader corresponding to the image.
	 * @return the image data, or null on error
	 */
	public static float[] readImage(String path, AnalyzeHeader header) {

		FileInputStream fin;
		BufferedInputStream bin;
		ByteConverter bc = new ByteConverter();
		try {
			fin = new FileInputStream(new File(path));
			bin = new BufferedInputStream(fin);
			bin.available();
		}
		catch (Exception e) {
			System.out.println("ReadToFile: can't open " + path);
			return null;
		}

		short[] dim = header.dime.dim;
		int numVoxels = voxelCount(dim);
		short bits = header.dime.bitpix;
		int bytes = bits/8;
		float min = header.dime.cal_min;

		File file = new File(path);
		long size = file.length();
		if (size != (long)numVoxels*bytes) {
			System.out.println("dimensions: (" + dim[1] + "," + dim[2] + "," + dim[3] + "," + bytes + ")");
			System.out.println("expected size: " + (long)numVoxels*bytes);
			System.out.println("actual size:   " + size);
		}
		if (numVoxels < 0 || bytes < 0 || size < (long)numVoxels * Math.max(bytes, 1)) {
			closeStream(bin);
			return null;
		}


		float f;
		float[] image = new float[numVoxels];
		
		try {
			double d;
			int j;
			short s;
			byte[] barr = new byte[bytes];
			for (int i = 0; i < numVoxels; i++) {
				bin.read(barr);
				if (bytes == 8) {
					d = bc.getDouble(barr,0);
					image[i] = (float)d;
				}
				else if (bytes == 4) {
					// When bitpix is 32, this reader treats the data as IEEE float, while
					// readShortImage and readIntImage read the same width as int. The datatype
					// field is never checked, so the caller has to choose the reader that matches
					// the data.
					f = bc.getFloat(barr, 0);
					image[i] = f;
				}
				else if (bytes == 2) {
					s = bc.getShort(barr, 0);
					image[i] = s;
				}
				else if (bytes == 1) {
					image[i] = (float)(barr[0] & 0xFF);
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			closeStream(bin);
			return null;
		}
		closeStream(bin);

		return image;
		
	}
		
	/**
	 * Read a mask from a stream. Data is expected to be
	 * in binary. The size of the returned array is 
	 * in immediate agreement to the dimensions of the image
	 * given in the passed header (dim[1] * dim[2] * dim[3]).
	 * Upon success, returns the one-dimensional array of booleans,
	 * where each element of the array is the flattened 
	 * equivalent of a voxel of the three-dimensional image.
	 * An element is false if the corresponding voxel 
	 * is zero, true if non-zero. Upon failure, returns null. 
	 * @param bin stream to read the mask from.
	 * @param header AnalyzeHeader corresponding to the image.
	 * @return the mask, or null on error
	 */
	public static boolean[] readMask(BufferedInputStream bin, AnalyzeHeader header) {

		ByteConverter bc = new ByteConverter();
		if (bin == null || header == null ) {
			return null;
		}

		// Unlike the other readers, this one takes its dimensions from getDimensions() rather than
		// dime.dim directly.
		short[] dim = header.getDimensions();
		int numVoxels = voxelCount(dim);
		int bytes = header.dime.bitpix/8;
		if (numVoxels < 0 || bytes < 0) {
			System.out.println("invalid image dimensions in header");
			return null;
		}

		boolean[] mask = new boolean[numVoxels];
		double d;
		float f;
		short s;
		byte[] b = new byte[bytes];
		try {
			for (int i = 0; i < numVoxels; i++) {
				bin.read(b);
				if (bytes == 8) {
					d = bc.getDouble(b,0);
					// A voxel is true when it is non-zero. For floating data this also makes NaN
					// true, because NaN != 0.
					mask[i] = (d != 0);
				}
				else if (bytes == 4) {
					f = bc.getFloat(b, 0);
					mask[i] = (f != 0);
				}
				else if (bytes == 2) {
					s = bc.getShort(b, 0);
					mask[i] = (s != 0);
				}
				else if (bytes == 1) {
					mask[i] = (b[0] != 0);
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mask;

	}

	/**
	 * Returns dim[1]*dim[2]*dim[3], or -1 if any of the three is negative or the product exceeds
	 * Integer.MAX_VALUE - 8. The product is formed in long so that it cannot overflow first; for
	 * example 512*512*512 = 134217728 fits, while 2048*2048*1024 = 4294967296 returns -1. dim[4]
	 * (frames) is not included, so only the first volume is counted.
	 */
	private static int voxelCount(short[] dim) {
		if (dim[1] < 0 || dim[2] < 0 || dim[3] < 0) return -1;
		long n = (long)dim[1] * dim[2] * dim[3];
		// Values above Integer.MAX_VALUE - 8 are refused so the later new
		// short[]/int[]/float[]/boolean[] size stays below the largest array length the JVM
		// usually allows.
		if (n > Integer.MAX_VALUE - 8) return -1;
		return (int)n;
	}

	private static void closeStream(Closeable bin) {
		try {
			bin.close();
		}
		catch (Exception e) {
		}
	}

}
