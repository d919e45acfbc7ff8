package org.vallavik.image;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.util.Foci;

/**
 * The rule the NiftiUtils flags rest on: the voxel index to mm mapping (sform, else qform) with
 * its way back, on grid and off it.
 */
public class NiftiHeaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexAndMmRoundTripAndOffGrid() throws Exception {
		NiftiHeader sform = NiftiHeader.readHeader(NiftiTestFiles.floatImage(tmp.newFile("s.nii")));
		// srow null: this image has only a qform.
		NiftiHeader qform = NiftiHeader.readHeader(NiftiTestFiles.write(tmp.newFile("q.nii"),
				ByteOrder.LITTLE_ENDIAN, 16, 0, null));
		// voxel (1,2,1) = 1 + 4*2 + 20*1: x and, for the turned qform, y run downwards
		assertEquals("88,-122,-70", sform.getVoxel(29).getString(","));
		// qform: x = 90 - 2*1 = 88, y = 126 - 2*2 = 122, z = -72 + 2*1 = -70.
		assertEquals("88,122,-70", qform.getVoxel(29).getString(","));
		for (NiftiHeader h : new NiftiHeader[] { sform, qform }) {
			// 60 = 4*5*3 voxels, the whole image.
			for (int i = 0; i < 60; i++) {
				Foci f = h.getVoxel(i);
				assertEquals(i, h.getIndex(f));
				assertEquals(i, h.getNearestIndex(f));
				// a voxel covers [position, position + 2 mm) along each mm axis
				assertEquals(i, h.getIndex(new Foci(f.x + 1.9f, f.y + 1f, f.z + 1.5f)));
				// The nearest voxel takes offsets under 1 mm either way.
				assertEquals(i, h.getNearestIndex(new Foci(f.x - 0.9f, f.y + 0.9f, f.z - 0.9f)));
			}
		}
		// off the grid: before the first voxel, past the last (not wrapped onto the next row)
		assertEquals(-1, sform.getIndex(new Foci(92, -126, -72)));
		// x 82 mm would be column 4 of a 4-wide row; wrapping would give the first voxel of the
		// next row.
		assertEquals(-1, sform.getIndex(new Foci(82, -124, -72)));
		// z -67 mm lies 1 mm past the centre of the last slice, at -68 mm.
		assertEquals(-1, sform.getNearestIndex(new Foci(90, -126, -67)));
	}
}
