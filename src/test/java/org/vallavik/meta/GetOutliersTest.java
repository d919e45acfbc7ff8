package org.vallavik.meta;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;

/**
 * Foci outside a mask of 1 mm voxels from -10 to 10 mm: on a zero voxel or off the grid. Where
 * a voxel's edges lie is NiftiHeaderTest's.
 */
public class GetOutliersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTheFociOnZeroVoxelsAndOffTheGrid() throws Exception {
		NiftiImage mask = NiftiImage.newBounds(-10, -10, -10, 10, 10, 10);
		mask.setVoxelFloatValue(mask.getIndex(new Foci(0, 0, 0)), 0);
		File f = tmp.newFile();
		Files.writeString(f.toPath(), "// one\n0.5 0.5 0.5\n5 5 5\n\n// two\n30 0 0\n-3 2 1\n");
		FociList foci = new FociList();
		foci.read(f);
		getOutliers out = new getOutliers();
		out.setMask(mask);
		out.setFoci(foci);
		out.run();
		assertEquals(2, out.getSize());
		assertEquals("0.5, 0.5, 0.5\tone", out.getFocus(0));
		assertEquals("30, 0, 0\ttwo", out.getFocus(1));
		assertTrue(out.getLabel().startsWith("2 foci outside the mask"));
	}
}
