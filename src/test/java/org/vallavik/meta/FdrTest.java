package org.vallavik.meta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.vallavik.image.NiftiImage;

/**
 * FDR thresholds (Genovese 2002) on a known list of p values: pID = largest p(i) &lt;= q i / V,
 * pN the same with q / (1 + 1/2 + ... + 1/V); only voxels inside the mask count.
 */
public class FdrTest {

	private static final float[] P = { 0.216f, 0.001f, 0.042f, 0.008f, 0.06f, 0.039f, 0.205f, 0.041f,
			0.074f, 0.212f, 0.00001f };

	private static getFDR fdr(float q) throws Exception {
		NiftiImage mask = NiftiImage.newBounds(0, 0, 0, P.length - 1, 0, 0);
		mask.setVoxelFloatValue(P.length - 1, 0); // the last p value is outside the mask
		NiftiImage pval = NiftiImage.newBounds(0, 0, 0, P.length - 1, 0, 0);
		pval.setDataType((short) 16);
		pval.setImage(P.clone());
		getFDR f = new getFDR();
		f.initThread(null, mask, pval, q);
		f.start();
		f.join(10000);
		return f;
	}

	@Test
	public void pIDAndPNOfKnownListAndZeroWhenNothingPasses() throws Exception {
		getFDR f = fdr(0.05f);
		assertEquals(0.008f, (float) f.pID, 0f); // 0.008 <= 0.05*2/10; 0.039 > 0.05*3/10
		assertEquals(0.001f, (float) f.pN, 0f); // 0.008 > 0.05*2/(10*2.929)
		f = fdr(0.001f);
		assertEquals(0, f.pID, 0);
		assertEquals(0, f.pN, 0);
	}
}
