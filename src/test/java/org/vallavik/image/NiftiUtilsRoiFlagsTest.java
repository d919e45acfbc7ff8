/*
 * Runs the NiftiUtils sphere flags on the float image whose voxel i holds i, using radii and
 * centres chosen so the voxel indices inside each sphere are known. The checks show which flags
 * write a new file, which rewrite their input, and which keep or zero the voxels outside the
 * sphere.
 */
package org.vallavik.image;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NiftiUtils sphere flags -roiSphere, -saveManyROI, -addManyROI and -maskSphere on the 4x5x3
 * float image whose voxel i holds i. A 2.5 mm sphere at voxel 25 (88,-124,-70) holds voxels
 * 5, 21, 24, 25, 26, 29 and 45; a 1 mm one at (84,-118,-68) holds voxel 59.
 */
public class NiftiUtilsRoiFlagsTest {

	/**
	 * Indices inside the 2.5 mm sphere, checked both where the sphere is set to 1 and where only
	 * the sphere is kept.
	 */
	private static final int[] SPHERE = { 5, 21, 24, 25, 26, 29, 45 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private String spheres;

	@Before
	public void files() throws Exception {
		dir = tmp.getRoot();
		// Each line holds x y z and a radius; the blank line between the two spheres is part of
		// the input.
		spheres = NiftiTestFiles.text(new File(dir, "spheres.txt"), "88 -124 -70 2.5\n\n84 -118 -68 1\n").getPath();
	}

	private NiftiImage read(String name) {
		return NiftiImage.readNiftiImage(new File(dir, name));
	}

	@Test
	public void roiSphere() throws Exception {
		String a = NiftiTestFiles.floatImage(new File(dir, "a.nii")).getPath();
		NiftiTestFiles.run("-roiSphere", a, "88", "-124", "-70", "2.5", new File(dir, "roi.nii").getPath());
		NiftiImage roi = read("roi.nii");
		// Voxels inside the sphere become 1, while those outside, such as 30 and 59, keep their
		// own values.
		for (int v : SPHERE)
			assertEquals(1f, roi.getVoxelFloatValue(v), 0);
		assertEquals(30f, roi.getVoxelFloatValue(30), 0);
		assertEquals(59f, roi.getVoxelFloatValue(59), 0);
	}

	@Test
	public void saveManyRoiWritesOneImagePerSphere() throws Exception {
		String a = NiftiTestFiles.floatImage(new File(dir, "a.nii")).getPath();
		NiftiTestFiles.run("-saveManyROI", a, spheres);
		// Each output name is built from the image's base name, the centre and the radius.
		NiftiImage first = read("a_88,-124,-70_2.5.nii");
		NiftiImage second = read("a_84,-118,-68_1.nii");
		assertEquals(1f, first.getVoxelFloatValue(25), 0);
		assertEquals(59f, first.getVoxelFloatValue(59), 0);
		// The second sphere leaves voxel 25 alone, so each file carries only its own sphere.
		assertEquals(25f, second.getVoxelFloatValue(25), 0);
		assertEquals(1f, second.getVoxelFloatValue(59), 0);
	}

	@Test
	public void addManyRoiRewritesTheImage() throws Exception {
		// A gzipped name is used here, and the same path is read back after the run, showing the
		// image is rewritten in place.
		String a = NiftiTestFiles.floatImage(new File(dir, "a.nii.gz")).getPath();
		NiftiTestFiles.run("-addManyROI", a, spheres);
		NiftiImage nii = read("a.nii.gz");
		assertEquals(1f, nii.getVoxelFloatValue(25), 0);
		assertEquals(1f, nii.getVoxelFloatValue(59), 0);
		assertEquals(30f, nii.getVoxelFloatValue(30), 0);
	}

	@Test
	public void maskSphereOfABigEndianImage() throws Exception {
		String a = NiftiTestFiles.write(new File(dir, "a.nii"), ByteOrder.BIG_ENDIAN, 8, 0, NiftiTestFiles.SROW).getPath();
		NiftiTestFiles.run("-maskSphere", a, "88", "-124", "-70", "2.5", new File(dir, "m.nii").getPath());
		NiftiImage m = read("m.nii");
		for (int v : SPHERE)
			assertEquals(v, m.getVoxelFloatValue(v), 0);
		// Only the seven sphere voxels stay non-zero, so the minimum and maximum become 5 and 45,
		// the extremes of SPHERE.
		assertEquals(SPHERE.length, m.getNonZeroVoxels());
		assertEquals(5f, m.getMin(), 0);
		assertEquals(45f, m.getMax(), 0);
	}
}
