package org.vallavik.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.vallavik.meta.GingerPrefs;
import org.vallavik.util.Foci;

/**
 * Each bundled mask loads as the code loads it, is recognised by its voxel count, names its
 * space in the extension and holds mm (0,0,0).
 */
public class BundledMasksTest {

	@Test
	public void bundledMasksLoadAndAreRecognised() {
		String[][] masks = {
			{ "Tal_wb", "Talairach (80 x 96 x 70)", "Talairach" },
			{ "Tal_wb_dil", "Talairach (80 x 96 x 70)", "Talairach" },
			{ "Tal_gray", "Talairach (80 x 96 x 70)", "Talairach" },
			{ "MNI_wb", "MNI (77 x 96 x 79)", "MNI" },
			{ "MNI_wb_dil", "MNI (77 x 96 x 79)", "MNI" },
			{ "MNI_gray", "MNI (77 x 96 x 79)", "MNI" },
			{ "MNI152_wb", "MNI152 (91 x 109 x 91)", "MNI" },
			{ "MNI152_wb_dil", "MNI152 (91 x 109 x 91)", "MNI" } };
		for (String[] m : masks) {
			NiftiImage nii = NiftiImage.readNiftiResource(m[0] + ".nii");
			assertNotNull(m[0], nii);
			int n = nii.getNonZeroVoxels();
			assertEquals(m[0], m[1], GingerPrefs.getCoordinateSystem(n));
			if (!m[0].endsWith("gray"))
				assertEquals(m[0], GingerPrefs.getMaskVoxels(m[0]), n);
			assertEquals(m[0], "Reference=" + m[2] + "\n", nii.getExtensionString());
			assertFalse(m[0], nii.isVoxelZero(nii.getIndex(new Foci(0, 0, 0))));
			assertTrue(m[0], nii.isByteImage());
		}
	}
}
