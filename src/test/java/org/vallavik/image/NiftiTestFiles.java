package org.vallavik.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Images and runs for the NiftiUtils tests: NIfTI-1 files written byte by byte as another tool
 * writes them, and NiftiUtils.main run in this JVM or, for flags that write beside the working
 * directory, in a child JVM started in a given folder.
 */
class NiftiTestFiles {

	/** The 4x5x3 grid of 2 mm voxels used by the tests: x runs from 90 down to 84 mm. */
	static final float[][] SROW = { { -2, 0, 0, 90 }, { 0, 2, 0, -126 }, { 0, 0, 2, -72 } };

	/**
	 * Writes a 4x5x3 image, voxel i holding raw value i (of NIfTI data type 16 float, 8 int, or 4
	 * short with slope 2 and the given intercept), in the given byte order. With srow null only
	 * the qform is set: a 180 degree turn about z with qoffset (90,126,-72).
	 */
	static File write(File f, ByteOrder order, int type, float inter, float[][] srow)
			throws Exception {
		boolean asShort = type == 4;
		// The 348-byte header plus 4 extension bytes puts the data at 352; allocate zero-fills, so
		// the extension flag and unset fields stay 0.
		ByteBuffer b = ByteBuffer.allocate(352 + 60 * (asShort ? 2 : 4)).order(order);
		// sizeof_hdr, which readers also use to find the byte order.
		b.putInt(0, 348);
		// dim[0] = 3 dimensions of 4, 5 and 3; unused dims are 1.
		short[] dim = { 3, 4, 5, 3, 1, 1, 1, 1 };
		for (int i = 0; i < 8; i++)
			b.putShort(40 + 2 * i, dim[i]);
		// datatype at 70 and bitpix at 72.
		b.putShort(70, (short) type).putShort(72, (short) (asShort ? 16 : 32));
		for (int i = 0; i < 4; i++)
			b.putFloat(76 + 4 * i, i == 0 ? 1 : 2);
		// vox_offset 352, scl_slope 2 for short and 0 otherwise, then scl_inter. In NIfTI a slope
		// of 0 means no scaling.
		b.putFloat(108, 352).putFloat(112, asShort ? 2 : 0).putFloat(116, inter);
		putText(b, 148, "other tool");
		// qform_code 1.
		b.putShort(252, (short) 1);
		if (srow == null) {
			// quatern_d = 1 with b = c = 0 is the 180 degree turn about z, then qoffset x, y, z.
			b.putFloat(264, 1).putFloat(268, 90).putFloat(272, 126).putFloat(276, -72);
		} else {
			// sform_code 4, then srow_x, srow_y and srow_z from byte 280.
			b.putShort(254, (short) 4);
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 4; c++)
					b.putFloat(280 + 16 * r + 4 * c, srow[r][c]);
		}
		// "n+1" magic: header and data in one file.
		putText(b, 344, "n+1");
		for (int i = 0; i < 60; i++) {
			if (asShort)
				b.putShort(352 + 2 * i, (short) i);
			else if (type == 8)
				b.putInt(352 + 4 * i, i);
			else
				b.putFloat(352 + 4 * i, i);
		}
		// A name ending in ".gz" gets gzip-compressed.
		try (OutputStream out = f.getName().endsWith(".gz")
				? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	private static void putText(ByteBuffer b, int off, String s) {
		// One byte per char, so only ASCII text is written as is.
		for (int i = 0; i < s.length(); i++)
			b.put(off + i, (byte) s.charAt(i));
	}

	/** The little-endian float image on the srow grid. */
	static File floatImage(File f) throws Exception {
		return write(f, ByteOrder.LITTLE_ENDIAN, 16, 0, SROW);
	}

	static File text(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Runs NiftiUtils.main here and returns what it printed to stdout and stderr.
	 */
	static String run(String... args) {
		// Both streams are restored in finally, even when main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, so nothing stays buffered when the streams are put back.
		PrintStream p = new PrintStream(buf, true);
		System.setOut(p);
		System.setErr(p);
		try {
			NiftiUtils.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/**
	 * Runs NiftiUtils.main in a child JVM working in dir, as a user runs it, and returns its
	 * output.
	 */
	static String runIn(File dir, String... args) throws Exception {
		// The class path is the folder or jar that NiftiUtils was loaded from.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", new File(NiftiUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				NiftiUtils.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output, with stderr merged in, is read to the end before waitFor, so a full pipe cannot
		// block the child.
		String output = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return output;
	}
}
