package org.vallavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Kernel width from subject count (Eickhoff 2009) and one-sided p to z.
 */
public class MetaAnalysisToolsTest {

	@Test
	public void fwhmFromSubjectCount() {
		assertEquals(19.07, MetaAnalysisTools.getFwhmBySubject(1), 0.01);
		assertEquals(10.00, MetaAnalysisTools.getFwhmBySubject(10), 0.01);
		// no subject information counts as one subject
		assertEquals(MetaAnalysisTools.getFwhmBySubject(1), MetaAnalysisTools.getFwhmBySubject(-1), 0);
		// FWHM to sigma, also from the preferences' text field, which must not throw
		assertEquals(4.2466, MetaAnalysisTools.getSTD("10"), 1e-4);
		// Text that is not a number gives a width of 0 or less instead of an exception.
		assertTrue(MetaAnalysisTools.getSTD("ten") <= 0);
	}

	@Test
	public void pToZ() {
		// the three ranges of the approximation: central, tail, far tail
		assertEquals(0, MetaAnalysisTools.getZ(0.5), 1e-12);
		assertEquals(1.644854, MetaAnalysisTools.getZ(0.05), 1e-6);
		assertEquals(7.034484, MetaAnalysisTools.getZ(1e-12), 1e-6);
		assertEquals(-1.644854, MetaAnalysisTools.getZ(0.95), 1e-6);
		// The ends of the range give an infinite z, not NaN.
		assertEquals(Double.POSITIVE_INFINITY, MetaAnalysisTools.getZ(0), 0);
		assertEquals(Double.NEGATIVE_INFINITY, MetaAnalysisTools.getZ(1), 0);
		// a permutation p is floored at 1/n
		assertEquals(3.090232, MetaAnalysisTools.getZ(0, 1000), 1e-6);
		// A p above 1/n passes through unchanged.
		assertEquals(1.644854, MetaAnalysisTools.getZ(0.05, 1000), 1e-6);
	}
}
