package org.vallavik.meta;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Step 9: getClique on the table, then getSubnets on its result; done when getSubnets is.
 */
public class GetRdnaTest {

	@Test
	public void endsDoneWithTheCliqueAndSubnetOfItsChildren() throws Exception {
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

		getClique c = new getClique();
		c.init(table, 0.001f);
		c.run();
		getSubnets s = new getSubnets();
		s.init(table, c.getResult(), 0f);
		s.run();
		assertArrayEquals(c.getResult(), r.cliqueResult);
		assertArrayEquals(s.getSubnet(), r.subnet);
		assertEquals(s.getFrequency(), r.frequency);
		assertArrayEquals(new int[][] {{0, 1, 1, 0}, {1, 0, 1, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}}, r.subnet);
		assertEquals(2, r.frequency);
	}
}
