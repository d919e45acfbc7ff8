package org.talairach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The label look-up through the members GingerData calls: the bundled placeholder atlas.
 */
public class DatabaseTest {

	@Test
	public void looksUpLabelsOfTheBundledAtlas() {
		Database tal = new Database();
		tal.load("talairach.nii");
		assertTrue(tal.loaded);
		assertArrayEquals(new String[] { "Left Cerebrum", "White Matter" }, tal.getLabel(-40, -16, 12, false));
		assertArrayEquals(new String[] { "Right Cerebrum", "Gray Matter" }, tal.getLabel(66, -16, 12, false));
		// gray only: a white-matter point 4 mm from the gray shell takes the shell's label
		assertArrayEquals(new String[] { "Left Cerebrum", "Gray Matter" }, tal.getLabel(-58, -16, 12, true));
		assertNull(tal.getLabel(-40, -16, 12, true));
		assertNull(tal.getLabel(200, 0, 0, false));
	}
}
