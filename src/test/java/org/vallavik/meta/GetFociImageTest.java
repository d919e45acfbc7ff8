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
 * Step 11: the foci image on the mask's grid, saved by finish() when the view hears it is done.
 */
public class GetFociImageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void marksExactlyTheFociVoxels() throws Exception {
		File txt = tmp.newFile("foci.txt");
		Files.writeString(txt.toPath(), "// one\n1 2 3\n-5 -5 -5\n\n// two\n1.5 2.5 3.9\n20 0 0\n");
		FociList foci = new FociList();
		foci.read(txt);
		NiftiImage mask = NiftiImage.newBounds(-5, -5, -5, 5, 5, 5);
		File out = new File(tmp.getRoot(), "foci.nii");
		getFociImage g = new getFociImage();
		// as the window does: save on the message that follows setDone()
		g.initThread(m -> { if ("getFociImage".equals(m) && g.isDone()) g.finish(); }, foci, mask);
		g.setOutput(out);
		g.start();
		g.join(5000);
		assertTrue(g.isDone());
		NiftiImage nii = NiftiImage.readNiftiImage(out);
		assertEquals(mask.getDimensionString(), nii.getDimensionString());
		assertEquals(2, nii.getNonZeroVoxels());
		assertEquals(2, nii.getVoxelFloatValue(nii.getIndex(new Foci(1, 2, 3))), 0);
		assertEquals(1, nii.getVoxelFloatValue(nii.getIndex(new Foci(-5, -5, -5))), 0);
	}
}
