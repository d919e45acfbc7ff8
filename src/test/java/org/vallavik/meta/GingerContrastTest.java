/*
 * Makes the contrast inputs once, as a user would. makeInputs runs single-data-set ALE on two
 * generated foci files, merges their foci in contrast mode, cuts one experiment off the merge, and
 * runs ALE on the merged and the cut files. The tests share these files through dir and pooled.
 * One checks the merged foci; the others open thresholded ALE images as two pools plus the pooled
 * set, answer the input checks and run the permutation contrast.
 */
package org.vallavik.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.vallavik.meta.GingerTestHelper.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;

/**
 * The contrast of two data sets in the window and Merge Foci. The inputs are made as a
 * user makes them: thresholded ALE images of the window's own single-data-set runs, and the
 * pooled foci from Merge Foci.
 */
public class GingerContrastTest {

	/**
	 * The folder lasts for the whole class, so the files made in makeInputs stay available to
	 * every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File dir;
	private static File pooled;

	/** Runs the single-data-set ALE of a foci file in the window. */
	private static void ale(GingerALE g, File foci) throws Exception {
		act(g, "Open Foci");
		choose(foci);
		String name = foci.getName().replace(".txt", "");
		// The window lists a loaded file by its base name on a line of its own. frame throws a
		// checked exception that the supplier cannot pass on, so a failure simply polls again.
		waitFor(() -> {
			try {
				return text(frame(g)).contains(name + "\n");
			} catch (Exception e) {
				return false;
			}
		});
		click(frame(g), "Start ALE");
		// The p0.001 in the name comes from the threshold that freshPrefs sets.
		waitDone(frame(g), new File(dir, name + "_p0.001_peaks.tsv"));
	}

	private static File image(String name) {
		return new File(dir, name + "_p0.001_ALE.nii");
	}

	@BeforeClass
	public static void makeInputs() throws Exception {
		dir = tmp.getRoot();
		freshPrefs(dir);
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		// Seeds and study numbers 0..7 and 100..107 give two different sets, each of eight
		// experiments and 40 foci.
		ale(g, foci(dir, "A.txt", 0, 8, "Talairach"));
		ale(g, foci(dir, "B.txt", 100, 8, "Talairach"));
		click(f, "Contrast Studies");
		act(g, GingerALE.ACTION_OPEN_POOL1);
		choose(image("A"));
		act(g, GingerALE.ACTION_OPEN_POOL2);
		choose(image("B"));
		waitFor(() -> text(f).contains("B_p0.001_ALE\n"));
		pooled = new File(dir, "pooled.txt");
		act(g, "Merge Foci");
		choose(pooled);
		waitFor(pooled::exists);
		// The file can exist before its writing ends; the pause lets the writing finish before the
		// file is read.
		Thread.sleep(300);
		String s = new String(Files.readAllBytes(pooled.toPath()));
		// Cutting at the last blank line drops the final experiment, which leaves a pooled set one
		// experiment short.
		Files.write(new File(dir, "part.txt").toPath(), s.substring(0, s.lastIndexOf("\n\n")).getBytes());
		// Back in single mode, the pooled and the cut foci each get their own thresholded ALE
		// image, which the contrast uses as its pooled input.
		click(f, "Single Study");
		ale(g, pooled);
		ale(g, new File(dir, "part.txt"));
		closeAll();
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/** Merge Foci wrote the pooled foci, read back as the merge of the two. */
	@Test
	public void mergeFociWritesThePooledFoci() {
		FociList a = new FociList();
		a.read(new File(dir, "A.txt"));
		FociList b = new FociList();
		b.read(new File(dir, "B.txt"));
		FociList p = new FociList();
		p.read(pooled);
		assertEquals(16, p.getCount());
		assertEquals(FociList.merge(a, b), p);
	}

	/** The input checks, then the contrast with its images, tables and three histories. */
	@Test
	public void contrastChecksItsInputsAndWritesEveryOutput() throws Exception {
		// Clears the stored settings so that values from the other test do not carry over; the 20
		// permutations reappear as 20perm in the output names.
		GingerPrefs prefs = freshPrefs(dir);
		prefs.setPermutations(20);
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		click(f, "Contrast Studies");
		act(g, GingerALE.ACTION_OPEN_POOL1);
		// The unthresholded ALE image from A's run is refused, and pool 1 is then opened again
		// with the thresholded image.
		choose(new File(dir, "A_ALE.nii"));
		assertTrue(answer("OK").contains("unthresholded"));
		act(g, GingerALE.ACTION_OPEN_POOL1);
		choose(image("A"));
		act(g, GingerALE.ACTION_OPEN_POOL2);
		choose(image("B"));
		File small = new File(dir, "small.nii");
		// Bounds 0..9 on each axis, marked as thresholded: the image passes that check and is
		// refused only because its grid differs from the pools'.
		NiftiImage n = NiftiImage.newBounds(0, 0, 0, 9, 9, 9);
		n.setDescription(MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION);
		n.save(small);
		act(g, GingerALE.ACTION_OPEN_EXTRA);
		choose(small);
		assertTrue(answer("OK").contains("do not match"));
		assertFalse(enabled(f, "Start ALE"));
		act(g, GingerALE.ACTION_OPEN_EXTRA);
		// The cut set lacks one of the pools' experiments, so it is refused as well.
		choose(image("part"));
		assertTrue(answer("OK").contains("were not found in the pooled data"));
		act(g, GingerALE.ACTION_OPEN_EXTRA);
		choose(image("pooled"));
		assertTrue(answer("OK").contains("fifteen"));
		// The pooled set has 16 experiments, while each pool shows 40 foci from 8 experiments.
		waitFor(() -> text(f).contains("16 Experiments, "));
		assertTrue(text(f).contains("40 Foci, 8 Experiments, "));
		click(f, "Start ALE");
		String ab = "A_p0.001_ALE_gt_B_p0.001_ALE";
		String ba = "B_p0.001_ALE_gt_A_p0.001_ALE";
		String conj = "A_p0.001_ALE_conj_B_p0.001_ALE";
		// The conjunction's peaks table is the file waited for as the sign that the run has ended.
		waitDone(f, new File(dir, conj + "_p0.01_20perm_peaks.tsv"));
		// Runs nothing; it returns once the event thread has handled the work queued before it.
		SwingUtilities.invokeAndWait(() -> { });
		// Each name joins the two inputs with gt or conj, then adds the p0.01 threshold and the
		// permutation count.
		for (String s : new String[] { ab + "_ALE.nii", ba + "_ALE.nii", conj + "_ALE.nii",
				ab + "_P_20perm.nii", ba + "_Z_20perm.nii", ab + "_p0.01_20perm_Z.nii",
				ba + "_p0.01_20perm_clust.nii", conj + "_p0.01_20perm_clust.nii",
				ab + "_p0.01_20perm_peaks.tsv", ba + "_p0.01_20perm_clust.txt",
				conj + "_p0.01_20perm_clust.txt" }) {
			assertTrue(s, new File(dir, s).exists());
		}
		String history = new String(Files.readAllBytes(new File(dir, ab + "_p0.01_20perm_clust.txt").toPath()));
		assertTrue(history.contains("Permutations                  = 20"));
		history = new String(Files.readAllBytes(new File(dir, ba + "_p0.01_20perm_clust.txt").toPath()));
		assertTrue(history.contains("File of P values              = " + ba + "_P_20perm.nii"));
	}

	/** The contrast with the ALE images turned off in the preferences: the histories are written all the same. */
	@Test
	public void contrastWithoutALEImagesWritesItsHistories() throws Exception {
		GingerPrefs prefs = freshPrefs(dir);
		prefs.setPermutations(10);
		// With ALE images turned off, the run still ends with the peaks table and still writes the
		// histories.
		prefs.saveALE(false);
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		click(f, "Contrast Studies");
		act(g, GingerALE.ACTION_OPEN_POOL1);
		choose(image("A"));
		act(g, GingerALE.ACTION_OPEN_POOL2);
		choose(image("B"));
		act(g, GingerALE.ACTION_OPEN_EXTRA);
		choose(image("pooled"));
		assertTrue(answer("OK").contains("fifteen"));
		click(f, "Start ALE");
		String ab = "A_p0.001_ALE_gt_B_p0.001_ALE";
		waitDone(f, new File(dir, "A_p0.001_ALE_conj_B_p0.001_ALE_p0.01_10perm_peaks.tsv"));
		SwingUtilities.invokeAndWait(() -> { });
		String history = new String(Files.readAllBytes(new File(dir, ab + "_p0.01_10perm_clust.txt").toPath()));
		assertTrue(history.contains("Permutations                  = 10"));
	}
}
