package org.vallavik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Label equivalences: condense merges lists that share any label, not only a first one, into
 * disjoint lists ordered by their first (smallest) label.
 */
public class IntTreeTest {

	private static String lists(intTree t) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < t.size(); i++) {
			intList l = t.getAt(i);
			for (int j = 0; j < l.size(); j++) s.append(j == 0 ? "[" : ",").append(l.getAt(j));
			s.append("]");
		}
		return s.toString();
	}

	@Test
	public void condenseMergesThroughAnyLabel() {
		intTree t = new intTree();
		t.include(new int[] { 5, 9 });
		t.include(new int[] { 2, 3 });
		t.include(new int[] { 1, 3 }); // shares 3 with [2,3], which no list starts with
		t.include(new int[] { 4, 9 });
		t.include(new int[] { 1, 7 }); // [1,3] takes 7
		t.include(new int[] { 6, 8 });
		// include joins only lists with the same first label, so [4,9] and [5,9] stay apart.
		assertEquals("[1,3,7][2,3][4,9][5,9][6,8]", lists(t));
		// [1,3,7] and [2,3] join through 3, and [4,9] and [5,9] through 9; [6,8] stays alone.
		t.condense();
		assertEquals("[1,2,3,7][4,5,9][6,8]", lists(t));
	}
}
