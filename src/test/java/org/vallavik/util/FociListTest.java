package org.vallavik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The foci text file reader and writer, and the duplicate rules the contrast and the window rest
 * on.
 */
public class FociListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A list from foci text lines. */
	private static FociList list(String... lines) {
		FociList l = new FociList();
		l.read(lines);
		return l;
	}

	/** Experiment named c with the given foci, as foci text lines ending in a blank line. */
	private static String exp(String c, float... xyz) {
		// Every experiment gets 10 subjects, so the tests turn only on the foci.
		String s = "// " + c + "\n// Subjects=10\n";
		for (int i = 0; i < xyz.length; i += 3) s += xyz[i] + " " + xyz[i + 1] + " " + xyz[i + 2] + "\n";
		return s + "\n";
	}

	private static FociList list(String text) {
		return list(text.split("\n"));
	}

	@Test
	public void readsExperimentsSubjectsSpaceAndErrors() throws Exception {
		File f = tmp.newFile("study.txt");
		// Tabs separate like spaces, a run of blank lines ends one experiment, and an experiment
		// may have no foci.
		Files.write(f.toPath(), ("// Reference=MNI\n\n"
				+ "// Smith 2005\n// Subjects=12\n10\t-20\t30\n-4.5 5 6\n\n\n"
				+ "// Jones 2007: no subject count\n1 2 3\nnot a focus\n1 2\n"
				+ "// Empty study\n// Subjects=8\n\n"
				+ "// Brown 2010\n// Subjects=20\n0 0 0\n").getBytes());
		FociList l = new FociList();
		l.read(f);
		// Four experiments: the extra blank line after Smith makes none.
		assertEquals(4, l.getCount());
		assertEquals(2, l.getCount(0));
		assertEquals(0, l.getCount(2));
		assertEquals("Jones 2007: no subject count", l.getComment(1));
		assertEquals(12, l.getSubjectsByExperiment(0));
		// An experiment with no Subjects line gives -1.
		assertEquals(-1, l.getSubjectsByExperiment(1));
		assertEquals(-4.5f, l.getFoci(1).x, 0f);
		assertEquals("MNI", l.getReferenceSpace());
		// Unreadable lines are gathered in order and joined by newlines.
		assertEquals("not a focus\n1 2", l.getReadErrors());
		assertNull(list("1 2 3").getReferenceSpace());
	}

	@Test
	public void toStringAndWriteReadBack() throws Exception {
		FociList l = list("// Reference=Talairach\n" + exp("A", 1.25f, -2, 3, 4, 5, 6)
				+ "// B\n7 8 9\n\n// Empty\n// Subjects=3\n\n//\n0.1 -0.2 1000\n");
		assertEquals(4, l.getCount());
		FociList back = list(l.toString().split("\n"));
		assertEquals(l, back);
		assertEquals(l.toString(), back.toString());
		assertEquals("B", back.getComment(1));
		assertEquals(0, back.getCount(2));
		assertEquals(-1, back.getSubjectsByExperiment(3));
		assertEquals(0.1f, back.getFoci(3, 0).x, 0f);
		assertEquals("Talairach", back.getReferenceSpace());
		assertNull(back.getReadErrors());

		File f = tmp.newFile("pooled.txt");
		l.write(f);
		FociList read = new FociList();
		read.read(f);
		assertEquals(l, read);
		assertEquals(l.toString(), read.toString());
	}

	private static final String A = exp("A", 10, 10, 10, 20, 20, 20);
	private static final String B = exp("B", -30, 0, 5);
	private static final String C = exp("C", 0, 40, 0, 1, 1, 1);
	/** A moved by half a millimetre, foci swapped */
	private static final String A2 = exp("A again", 20.5f, 20, 20, 10, 10.5f, 10);

	@Test
	public void duplicatesWithinAndAcrossLists() {
		FociList l = list(A + B + A2 + C + A);
		// With true, each experiment points to its next later match within the tolerance, foci in
		// any order; with false, only exact copies match. The last in a chain gets -1.
		assertArrayEquals(new int[] { 2, -1, 4, -1, -1 }, l.getDuplicateIndices(true));
		assertArrayEquals(new int[] { 4, -1, -1, -1, -1 }, l.getDuplicateIndices(false));
		assertFalse(l.isUniqueSet(true));
		assertTrue(list(A + B + C).isUniqueSet(true));
		assertTrue(list(A + A2).isUniqueSet(false));
		// against itself an experiment does not match itself
		assertArrayEquals(new int[] { 2, -1, 0, -1, 0 }, l.getDuplicateIndices(l, true));
		// against another list: index of the match there, or -1
		FociList other = list(C + A2);
		assertArrayEquals(new int[] { 1, -1, 1, 0, 1 }, l.getDuplicateIndices(other, true));
		assertArrayEquals(new int[] { -1, -1, 1, 0, -1 }, l.getDuplicateIndices(other, false));
		// an experiment with a focus more than the tolerance away is not a duplicate
		assertTrue(list(A + exp("far", 10, 10, 10, 22, 20, 20)).isUniqueSet(true));
	}
}
