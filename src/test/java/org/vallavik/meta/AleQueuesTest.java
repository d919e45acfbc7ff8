package org.vallavik.meta;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.vallavik.util.ProgressThread;

/**
 * The rule under the ALE's p values: the histogram null distribution against a null computed
 * directly, with the message contract (one message after done).
 */
public class AleQueuesTest {

	private static final float[][] MAPS = { { 0f, 0.1f, 0.2f, 0.5f }, { 0.3f, 0f, 0f, 0.1f },
			{ 0.2f, 0.4f, 0f, 0f } };

	/** Runs the queue on the maps; returns how many messages came once it was done. */
	private static int feed(ProgressThread q, Consumer<float[]> add, List<String> messages)
			throws InterruptedException {
		// This is an array so the lambda can count. The contract is exactly one message once
		// isDone holds.
		int[] afterDone = { 0 };
		q.setView(m -> {
			messages.add(m);
			if (q.isDone())
				afterDone[0]++;
		});
		q.start();
		for (float[] m : MAPS)
			add.accept(m);
		// If the queue has not finished within 10 s, the count is checked regardless.
		q.join(10000);
		return afterDone[0];
	}

	@Test
	public void pValuesMatchDirectNull() throws Exception {
		HistogramQueue histo = new HistogramQueue();
		// Three maps of four voxels each.
		histo.initThread(null, MAPS.length, 4);
		// 0.79 = 1 - (1-0.5)(1-0.3)(1-0.4), the largest ALE the null can reach.
		histo.allocateMemory(1 - 0.5 * 0.7 * 0.6, 0.001);
		List<String> messages = new ArrayList<String>();
		assertEquals(1, feed(histo, histo::add, messages));
		assertEquals("histogram", messages.get(0));

		// null: one voxel drawn independently from each map, all 4^3 draws equally likely
		List<Double> nulls = new ArrayList<Double>();
		for (float a : MAPS[0])
			for (float b : MAPS[1])
				for (float c : MAPS[2])
					nulls.add(1 - (1 - (double) a) * (1 - (double) b) * (1 - (double) c));

		double[] p = histo.getPValues();
		for (double u : nulls) {
			int atLeast = 0;
			for (double n : nulls)
				if (n >= u - 1e-9)
					atLeast++;
			// The tolerance lets values equal up to rounding count as at least u.
			assertEquals("p at ALE " + u, atLeast / 64.0, p[histo.getBin((float) u)], 1e-9);
		}
		assertEquals(1.0, p[histo.getBin(0f)], 1e-9);
		// clamped beyond the highest bin
		assertEquals(p.length - 1, histo.getBin(2f));
	}
}
