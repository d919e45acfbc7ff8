/*
 * Runs NiftiUtils flags that create or rewrite image files, then reads each result back with
 * NiftiImage and checks its size, type, values or header text. Every file lives in a per-test
 * temporary folder; runIn runs a flag with that folder as working directory, so relative names and
 * derived output names resolve there.
 */
package org.vallavik.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.util.Foci;

/**
 * NiftiUtils flags that make or rewrite images: -new/-newImage, -resave, -setExt/-printExt,
 * -setDesc/-printDesc, -transform, -testHash, and a flag missing an argument.
 */
public class NiftiUtilsImageFlagsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newImage() throws Exception {
		String a = new File(tmp.getRoot(), "a.nii").getPath();
		String b = new File(tmp.getRoot(), "b.nii.gz").getPath();
		// Corners 0,0,0 and 9,9,9 are inclusive, giving 10 voxels per axis and 1000 non-zero byte
		// voxels, with the last index 999 at (9,9,9).
		NiftiTestFiles.run("-new", "0", "0", "0", "9", "9", "9", a);
		// The corners come high first here; 2 down to -2 still gives 5 per axis, 125 voxels, with
		// minimum bound (-2,-2,-2).
		NiftiTestFiles.run("-newImage", "2", "2", "2", "-2", "-2", "-2", b);
		NiftiImage ai = NiftiImage.readNiftiImage(a);
		assertEquals("10x10x10", ai.getDimensionString());
		assertTrue(ai.isByteImage());
		assertEquals(1000, ai.getNonZeroVoxels());
		assertEquals("(9,9,9)", ai.getVoxel(999).toString());
		try (FileInputStream in = new FileInputStream(b)) {
			assertEquals(0x1f, in.read()); // gzip
		}
		NiftiImage bi = NiftiImage.readNiftiImage(b);
		assertEquals("5x5x5", bi.getDimensionString());
		assertEquals(125, bi.getNonZeroVoxels());
		assertEquals("(-2,-2,-2)", bi.getBoundsMin().toString());
	}

	@Test
	public void resaveKeepsValuesAndSetsTheirRange() throws Exception {
		// big-endian shorts scaled to -200..-82: every value is negative
		File f = NiftiTestFiles.write(tmp.newFile("neg.nii.gz"), ByteOrder.BIG_ENDIAN, 4, -200,
				NiftiTestFiles.SROW);
		NiftiTestFiles.run("-resave", f.getPath());
		NiftiImage nii = NiftiImage.readNiftiImage(f);
		// The source was big-endian, yet the rewritten file reads back with no byte swap.
		assertFalse(nii.needsSwap);
		assertEquals(-200f, nii.getMin(), 0);
		// The values are 2i - 200 for i = 0..59, so the range runs from -200 at voxel 0 to -82 at
		// voxel 59.
		assertEquals(-82f, nii.getMax(), 0);
		for (int i = 0; i < 60; i++)
			assertEquals(2 * i - 200, nii.getVoxelFloatValue(i), 0);
	}

	@Test
	public void extensionAndDescription() throws Exception {
		File dir = tmp.getRoot();
		NiftiTestFiles.floatImage(new File(dir, "a.nii"));
		NiftiTestFiles.text(new File(dir, "ext.txt"), "Reference=MNI\nsecond line\n");
		NiftiTestFiles.text(new File(dir, "desc.txt"), "first\nsecond\n");
		// The output goes to a new file, ext_a.nii, and a.nii is left as it was.
		NiftiTestFiles.runIn(dir, "-setExt", "a.nii", "ext.txt");
		assertTrue(NiftiTestFiles.runIn(dir, "-printExt", "ext_a.nii").startsWith("Reference=MNI\nsecond line\n"));
		NiftiImage ext = NiftiImage.readNiftiImage(new File(dir, "ext_a.nii"));
		// After the extension is added, the image data must still start on a 16-byte boundary, and
		// voxel 59 must read back intact.
		assertEquals(0, ext.getOffset() % 16);
		assertEquals(59f, ext.getVoxelFloatValue(59), 0);
		NiftiTestFiles.runIn(dir, "-setDesc", "a.nii", "desc.txt");
		// The two description lines come back joined by one space.
		assertEquals("first second\n", NiftiTestFiles.runIn(dir, "-printDesc", "desc_a.nii"));
	}

	@Test
	public void transformOntoAnotherGrid() throws Exception {
		File dir = tmp.getRoot();
		// float values onto a byte grid keep their fractions
		NiftiImage a = NiftiImage.readNiftiImage(NiftiTestFiles.floatImage(new File(dir, "a.nii")));
		// A tiny fraction at voxel 30 shows whether values below one survive the move onto a byte
		// grid.
		a.setVoxelFloatValue(30, 9.28e-5f);
		a.save(new File(dir, "a.nii"));
		// The inclusive corners give 7 x 9 x 5 voxels: 84..90, -126..-118 and -72..-68.
		NiftiTestFiles.run("-new", "84", "-126", "-72", "90", "-118", "-68", new File(dir, "grid.nii").getPath());
		NiftiTestFiles.runIn(dir, "-transform", "a.nii", "grid.nii");
		NiftiImage t = NiftiImage.readNiftiImage(new File(dir, "dim_a.nii"));
		assertEquals("7x9x5", t.getDimensionString());
		assertEquals(9.28e-5f, t.getVoxelFloatValue(new Foci(86, -122, -70)), 0);
		assertEquals(59f, t.getVoxelFloatValue(new Foci(84, -118, -68)), 0);
		assertEquals(0f, t.getVoxelFloatValue(new Foci(90, -126, -72)), 0);
	}

	@Test
	public void testHashAndMissingArgument() throws Exception {
		String h = new File(tmp.getRoot(), "h.nii").getPath();
		// Corners 0,-15,0 to 9,0,9 give 10 x 16 x 10 = 1600 voxels, the count two of the hash
		// lines report.
		NiftiTestFiles.run("-new", "0", "-15", "0", "9", "0", "9", h);
		String out = NiftiTestFiles.run("-testHash", h);
		assertTrue(out, out.contains("h.nii 1600 'non-zero'"));
		assertTrue(out, out.contains("h.nii 1600 != 0"));
		assertTrue(out, out.contains("h.nii 1135 r < 5, d=10"));
		// -fociIn given only one name prints its usage line instead of running.
		assertEquals("fociIn requires a foci name and an image name\n", NiftiTestFiles.run("-fociIn", h));
	}
}
