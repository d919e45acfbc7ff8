package org.vallavik.meta;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Step 9: getClique on the table, then getSubnets on its result; done, and says so once, when
 * getSubnets is. No caller reads the results, so getRdna keeps none.
 */
public class GetRdnaTest {

	@Test
	public void endsDoneOnceAfterItsChildren() throws Exception {
		// experiments 0-2 share clusters with each other, 3 only one with 2
		int[][] table = {{0, 2, 2, 0}, {2, 0, 2, 0}, {2, 2, 0, 1}, {0, 0, 1, 0}};
		StringBuilder heard = new StringBuilder();
		getRdna r = new getRdna();
		r.setView(m -> heard.append(r.isDone() ? "done " : ""));
		r.init(table, 0.001f, 0f);
		r.start();
		for (int i=0; i<250 && !r.isDone(); i++) Thread.sleep(20);
		assertTrue(r.isDone());
		Thread.sleep(50);
		assertEquals("done ", heard.toString());
		assertEquals(1, r.getProgress(), 0);
	}
}
