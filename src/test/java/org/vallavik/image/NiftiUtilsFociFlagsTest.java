/*
 * Runs NiftiUtils flags that print figures through NiftiTestFiles.run and checks the returned
 * text. Before each test, a float image and a foci text are written fresh into a temporary folder,
 * so no test sees another's files.
 */
package org.vallavik.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NiftiUtils flags that print figures: -dist, -fociIn/-fociOut, -printVox, -printStats and
 * -weightedPeak, on the 4x5x3 float image whose voxel i holds i.
 */
public class NiftiUtilsFociFlagsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String image, foci;

	@Before
	public void files() throws Exception {
		image = NiftiTestFiles.floatImage(tmp.newFile("a.nii")).getPath();
		// The foci text holds two studies split by a blank line, four foci in all; the first two
		// lie 4 mm apart along y.
		foci = NiftiTestFiles.text(tmp.newFile("foci.txt"), "// Reference=MNI\n// study A\n// Subjects=10\n"
				+ "88 -124 -70\n88 -120 -70\n\n// study B\n// Subjects=12\n0 0 0\n90 -126 -72\n").getPath();
	}

	@Test
	public void distances() {
		String[] lines = NiftiTestFiles.run("-dist", foci).split("\n");
		// The header lists every focus in file order, each followed by a tab.
		assertEquals("Distances\t88,-124,-70\t88,-120,-70\t0,0,0\t90,-126,-72\t", lines[0]);
		// Row of the first focus: 0.0 to itself and 4.0 to 88,-120,-70, since |-124 - -120| = 4.
		assertTrue(lines[1], lines[1].startsWith("88,-124,-70\t0.0\t4.0\t"));
		// One header plus one row per focus gives 1 + 4 = 5 lines.
		assertEquals(5, lines.length);
	}

	@Test
	public void fociInsideAndOutside() {
		// voxels 25 and 33 are non-zero; 0,0,0 is off the grid and voxel 0 holds 0
		String in = NiftiTestFiles.run("-fociIn", foci, image);
		String out = NiftiTestFiles.run("-fociOut", foci, image);
		assertTrue(in, in.contains("88\t-124\t-70\n88\t-120\t-70\n"));
		assertFalse(in, in.contains("0\t0\t0") || in.contains("90\t-126"));
		assertTrue(out, out.contains("0\t0\t0\n90\t-126\t-72\n"));
		assertFalse(out, out.contains("88\t"));
	}

	@Test
	public void printVoxelsWithinMask() throws Exception {
		String shorts = NiftiTestFiles.write(tmp.newFile("s.nii"), ByteOrder.BIG_ENDIAN, 4, 1,
				NiftiTestFiles.SROW).getPath();
		StringBuilder floats = new StringBuilder(), ints = new StringBuilder();
		// Starts at 1 because the mask is the image itself, and voxel 0 holds 0, so only voxels
		// 1..59 are printed.
		for (int i = 1; i < 60; i++) {
			floats.append((float) i).append('\t');
			ints.append(2 * i + 1).append('\t');
		}
		String out = NiftiTestFiles.run("-printVox", image, image, shorts);
		// the image name goes to stderr before its row
		assertTrue(out, out.contains("a.nii\n" + floats + "\n"));
		assertTrue(out, out.contains("s.nii\n" + ints + "\n"));
		// a mask alone prints its non-zero voxels, 8 mm positions for each 2 mm voxel
		out = NiftiTestFiles.run("-printVox", image);
		// A 2 mm voxel covers 2x2x2 = 8 one-millimetre positions, so 59 voxels give 472 lines; the
		// minus 1 drops the leading "//" line.
		assertEquals(59 * 8, out.split("\n").length - 1);
		assertTrue(out, out.startsWith("//\n88\t-126\t-72\n88\t-126\t-71\n"));
	}

	@Test
	public void printStats() {
		// 59 voxels times 8 mm^3 gives 472.0, and the mean of 1..59 is 30.0.
		assertEquals("dimensions 4x5x3, 59 non-zero voxels, 472.0 mm^3 non-zero volume, max 59.0, "
				+ "min 1.0, avg 30.0, center (86.92, -121.46, -69.1)\n", NiftiTestFiles.run("-printStats", image));
	}

	@Test
	public void weightedPeak() {
		String out = NiftiTestFiles.run("-weightedPeak", image, "88", "-124", "-70", "3");
		assertTrue(out, out.contains("equilibrium after 4 steps!"));
		assertTrue(out, out.contains("max  = 36.142857 at 87.97,-123.32,-68.72"));
	}
}
