/*
 * Drives the window program through GingerALE.doAction, its buttons and the dialogs they open.
 * Each test then checks what the action leaves behind: window text, stored preferences, output
 * files, messages and the current step. Every test starts from preferences cleared into a new
 * temporary folder. tearDown resets the static switches that some tests turn on and closes every
 * window, because statics and windows outlive a test in the same JVM. open, read and
 * messageShowing are the shared steps for loading foci, reading outputs and spotting a shown
 * message.
 */
package org.vallavik.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.vallavik.meta.GingerTestHelper.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talairach.ConvertFociDialog;
import org.vallavik.gui.JFloatField;
import org.vallavik.gui.MessageDialog;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.FociList;

/**
 * The window program's actions, each through GingerALE's actions and the dialogs
 * they open, and the rules the window rests on.
 */
public class GingerWindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private GingerPrefs prefs;

	/**
	 * freshPrefs points the output folder, the current folder and the update site at tmp. It also
	 * sets the 0.001 threshold that appears in output names such as study_p0.001.
	 */
	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		prefs = freshPrefs(dir);
	}

	@After
	public void tearDown() throws Exception {
		GingerALE.debug = false;
		GingerALE.showRDNA = false;
		GingerPrefDialog.showUserChosenFWHM = false;
		closeAll();
	}

	/**
	 * Eight experiments of five foci each, which makes 40 foci in Talairach space.
	 */
	private File study() throws Exception {
		return foci(dir, "study.txt", 0, 8, "Talairach");
	}

	/**
	 * Waits for the foci summary line. frame throws a checked exception, so a failure just polls
	 * again.
	 */
	private static void open(GingerALE g, File foci) throws Exception {
		act(g, "Open Foci");
		choose(foci);
		waitFor(() -> {
			try {
				return text(frame(g)).contains(" Foci, ");
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static boolean messageShowing() {
		for (Window w : Window.getWindows()) {
			if (w instanceof MessageDialog && w.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The stored mask, space and thresholds show; the update check runs only when ticked. */
	@Test
	public void startShowsStoredSettingsAndChecksForUpdatesOnlyWhenTicked() throws Exception {
		// These values are stored before the window is built, so the window must read them when it
		// starts.
		prefs.setMask(false, true, true, true);
		prefs.setThresholdMethod(5);
		prefs.setThresholdValue(0.05f);
		prefs.setThresholdPermutations(77);
		prefs.setCheckForUpdates(true);
		// freshPrefs makes the temp folder the update site, so this is the file the check reads;
		// 99.0 is a newer version, so the check offers it.
		Files.write(new File(dir, "version.txt").toPath(), "99.0\n".getBytes());
		GingerFrame f = frame(new GingerALE());
		// The message appears while the window is starting, so it has to be answered before
		// anything else.
		assertTrue(answer("OK").contains("GingerALE 99.0 is available"));
		waitFor(() -> text(f).contains("MNI152_wb.nii"));
		assertTrue(text(f).contains("\nMNI152\n"));
		assertEquals(5, f.getThresholdMethod());
		assertEquals(0.05f, f.getThresholdValue(), 1e-6);
		assertEquals(77, f.getThresholdPermutations());
		// Print Headers exists only when debug is on.
		assertNull(item(f, "Print Headers"));
		closeAll();
		prefs.setCheckForUpdates(false);
		// A second start with the check turned off: after 500 ms, no message may be showing.
		new GingerALE();
		Thread.sleep(500);
		assertFalse(messageShowing());
	}

	/** Empty, duplicate, subject-less, outside and unreadable foci, then the space offer. */
	@Test
	public void openFociAnswersItsChecks() throws Exception {
		String s = read(foci(dir, "good.txt", 0, 4, "Talairach"));
		// The text of Study 0, which is appended again below to make a duplicate.
		String first = s.substring(s.indexOf("// Study 0"), s.indexOf("\n\n// Study 1"));
		File bad = new File(dir, "bad.txt");
		// Appends an experiment with no coordinates, the duplicate of Study 0, an experiment with
		// no Subjects line, and an Outside experiment of two far foci followed by a line that is
		// not a focus.
		Files.write(bad.toPath(), (s + "\n// Empty\n// Subjects=5\n\n" + first + "\n\n// No subjects\n"
				+ "-40\t-20\t50\n40\t-60\t-10\n\n// Outside\n// Subjects=9\n0\t0\t150\n76\t-110\t-50\nnot a focus\n")
				.getBytes());
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		act(g, "Open Foci");
		choose(bad);
		// The messages come in this order; Remove Experiments drops the experiment without
		// coordinates.
		assertTrue(answer("Remove Experiments").contains("one experiment without any coordinates"));
		assertTrue(answer("OK").contains("appear to be duplicates"));
		assertTrue(answer("OK").contains("could not find subject information"));
		String outliers = answer("OK");
		// off the grid, and on a voxel outside the mask
		assertTrue(outliers, outliers.contains("2 foci outside the mask") && outliers.contains("not a focus"));
		// Foci: 4x5 + 5 duplicate + 2 without subjects + 2 outside = 29. Experiments: 4+1+1+1 = 7,
		// so only the empty experiment is gone.
		waitFor(() -> text(f).contains("29 Foci, 7 Experiments"));
		act(g, "Open Foci");
		choose(foci(dir, "mni.txt", 0, 3, "MNI"));
		// Taking the MNI offer switches the mask and stores the new space.
		assertTrue(answer("Change to MNI").contains("Foci are using MNI"));
		waitFor(() -> text(f).contains("MNI152_wb.nii"));
		assertEquals("MNI", prefs.getReferenceSpace());
	}

	/** Clearing the foci blanks the label and disables Start ALE. */
	@Test
	public void clearFociBlanksTheInput() throws Exception {
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		open(g, study());
		assertTrue(enabled(f, "Start ALE"));
		act(g, "Clear Foci");
		waitFor(() -> !enabled(f, "Start ALE"));
		assertFalse(text(f).contains("Foci, "));
		// Clearing the foci returns the program to the foci step.
		assertEquals(GingerALE.STEP_FOCI, g.getCurrentStep());
	}

	/**
	 * Space and mask size change the mask, choices are stored and shown after a restart, a
	 * negative FWHM stays open.
	 */
	@Test
	public void preferencesChangeTheMaskAndRefuseANegativeFwhm() throws Exception {
		// Shows the FWHM field; tearDown resets this static.
		GingerPrefDialog.showUserChosenFWHM = true;
		prefs.userChosenFWHM(true);
		File out = tmp.newFolder("out");
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		act(g, "Show Preferences");
		GingerPrefDialog d = waitWindow(GingerPrefDialog.class, x -> true);
		click(d, "More Inclusive (Dilated 4mm)");
		// Clicking Z Score Image turns the stored Z choice off, which is checked at the end.
		click(d, "Z Score Image");
		click(d, "Choose Output Directory");
		choose(out);
		// Takes the first enabled float field to be the FWHM field.
		JFloatField fwhm = find(d, JFloatField.class, JFloatField::isEnabled);
		SwingUtilities.invokeAndWait(() -> fwhm.setText("-5"));
		// Closing with -5 leaves the field red and the dialog open. Closing with 12 saves the
		// settings and updates the mask name in the window.
		SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> Color.RED.equals(fwhm.getBackground()));
		assertTrue(d.isShowing());
		SwingUtilities.invokeAndWait(() -> fwhm.setText("12"));
		SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> text(f).contains("Tal_wb_dil2.nii"));
		closeAll();
		// A new start shows the stored mask-size choice as selected.
		GingerALE again = new GingerALE();
		GingerFrame f2 = frame(again);
		act(again, "Show Preferences");
		GingerPrefDialog d2 = waitWindow(GingerPrefDialog.class, x -> true);
		assertTrue(find(d2, AbstractButton.class, x -> x.getText().startsWith("More Inclusive")).isSelected());
		// plain MNI has no mask dilated twice
		click(d2, "MNI");
		SwingUtilities.invokeLater(() -> d2.dispatchEvent(new WindowEvent(d2, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> text(f2).contains("MNI_wb_dil.nii"));
		// Every choice was stored: the space, Z off, FWHM 12 and the output folder.
		assertEquals("MNI", prefs.getReferenceSpace());
		assertFalse(prefs.saveZScores());
		assertEquals(12, prefs.getFWHM(), 1e-6);
		assertEquals(out.getAbsolutePath(), prefs.getOutputDir());
	}

	/** P and cluster FWE runs write every output, the menu saves the history, Cancel stops. */
	@Test
	public void aleWritesImagesTablesAndHistoryAndCancelStops() throws Exception {
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		open(g, study());
		click(f, "Start ALE");
		waitDone(f, new File(dir, "study_p0.001_peaks.tsv"));
		// A run at the default p threshold writes these images as well as the peaks and cluster
		// text.
		for (String s : new String[] { "ALE", "P", "Z", "BF", "lnBF", "p0.001_ALE", "p0.001_clust" }) {
			assertTrue(s, new File(dir, "study_" + s + ".nii").exists());
		}
		assertTrue(read(new File(dir, "study_p0.001_clust.txt")).contains("Cluster Analysis"));
		assertEquals(1000, find(f, JProgressBar.class, x -> true).getValue());
		File history = new File(dir, "history.txt");
		act(g, "Save Data History");
		choose(history);
		waitFor(history::exists);
		// The file can exist before it is fully written; the pause lets the writing finish.
		Thread.sleep(300);
		assertTrue(read(history).contains("Number of experiments         = 8"));

		// The threshold fields are Swing state, so they are set on the event thread. Method 4,
		// 0.05 and 5 permutations give the C0.05_p0.001_5perm names.
		SwingUtilities.invokeAndWait(() -> {
			f.setThresholdMethod(4);
			f.setThresholdValue(0.05f);
			f.setThresholdPermutations(5);
		});
		click(f, "Start ALE");
		waitDone(f, new File(dir, "study_C0.05_p0.001_5perm_peaks.tsv"));
		assertTrue(read(new File(dir, "study_C0.05_p0.001_5perm_clust.txt")).contains("Cluster-level"));

		// 100000 permutations keep the run going long enough to cancel it. While it runs, the
		// button reads Cancel, and a second click stops the run.
		SwingUtilities.invokeAndWait(() -> f.setThresholdPermutations(100000));
		click(f, "Start ALE");
		AbstractButton start = find(f, AbstractButton.class, x -> "Start ALE".equals(x.getName()));
		waitFor(() -> "  Cancel  ".equals(start.getText()));
		Thread.sleep(500);
		click(f, "Start ALE");
		waitFor(() -> "Start ALE".equals(start.getText()));
		// A cancelled run goes back to the ALE step and writes no ALE image for its settings.
		assertEquals(GingerALE.STEP_ALE, g.getCurrentStep());
		Thread.sleep(500);
		assertFalse(new File(dir, "study_C0.05_p0.001_100000perm_ALE.nii").exists());
	}

	/** The foci as an image, once there are foci. */
	@Test
	public void fociImageWritesTheFoci() throws Exception {
		GingerALE g = new GingerALE();
		// Foci Image stays disabled until foci are loaded.
		assertFalse(enabled(frame(g), "Foci Image"));
		open(g, study());
		File out = new File(dir, "image.nii");
		act(g, "Foci Image");
		choose(out);
		// Polls until the image can be read and has over 30 nonzero voxels, not just until the
		// file is present.
		waitFor(() -> {
			NiftiImage n = out.exists() ? NiftiImage.readNiftiImage(out) : null;
			return n != null && n.getNonZeroVoxels() > 30;
		});
		// on the mask's grid, each voxel counting the foci in it
		NiftiImage n = NiftiImage.readNiftiImage(out);
		assertEquals("80x96x70", n.getDimensionString());
		float sum = 0;
		for (int v = 0; v < n.getVoxelCount(); v++) {
			sum += n.getVoxelFloatValue(v);
		}
		// 40 is eight experiments of five foci, so every focus is counted.
		assertEquals(40, sum, 0);
	}

	/** The current foci converted from Talairach to MNI, and a file browsed to back again. */
	@Test
	public void convertFociWritesTheOtherSpace() throws Exception {
		GingerALE g = new GingerALE();
		open(g, study());
		act(g, "Convert");
		ConvertFociDialog d = waitWindow(ConvertFociDialog.class, x -> true);
		click(d, "Convert");
		assertTrue(answer("OK").contains("Wrote 40 foci"));
		FociList in = new FociList();
		in.read(new File(dir, "study.txt"));
		FociList out = new FociList();
		out.read(new File(dir, "study_mni.txt"));
		assertTrue(out.getReferenceMNI() && !out.getReferenceTalairach());
		assertEquals(40, out.size());
		// A y shift of more than 1 mm shows that the coordinates were converted, not copied.
		assertTrue(Math.abs(in.getFoci(0).y - out.getFoci(0).y) > 1);
		// Browsing to the MNI file and converting again writes study_mni_tal.txt, with y back to
		// within 0.01 mm of the original.
		click(d, "Browse...");
		choose(new File(dir, "study_mni.txt"));
		click(d, "Convert");
		assertTrue(answer("OK").contains("Wrote 40 foci"));
		FociList back = new FociList();
		back.read(new File(dir, "study_mni_tal.txt"));
		assertTrue(back.getReferenceTalairach() && !back.getReferenceMNI());
		assertEquals(in.getFoci(0).y, back.getFoci(0).y, 0.01);
	}

	/** The About box. */
	@Test
	public void aboutShowsTheVersion() throws Exception {
		act(new GingerALE(), "Show About");
		assertTrue(answer("OK").contains("GingerALE 1.0"));
	}

	/** The tick is stored; ticking checks now and says what it found. */
	@Test
	public void checkForUpdatesStoresTheTickAndReports() throws Exception {
		GingerFrame f = frame(new GingerALE());
		// The site has no version.txt yet, so the check cannot reach it, but the tick is still
		// stored.
		click(f, "Check For Updates");
		assertTrue(answer("OK").contains("Could not reach"));
		assertTrue(prefs.getCheckForUpdates());
		// With 1.0 on the site, the next click unticks and shows nothing; the click after that
		// ticks again and reports the latest version.
		Files.write(new File(dir, "version.txt").toPath(), "1.0\n".getBytes());
		click(f, "Check For Updates");
		waitFor(() -> !prefs.getCheckForUpdates());
		assertFalse(messageShowing());
		click(f, "Check For Updates");
		assertTrue(answer("OK").contains("latest version"));
	}

	/** Quit stores the window's place and size, and the next start uses them. */
	@Test
	public void quitStoresTheWindowBounds() throws Exception {
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		SwingUtilities.invokeAndWait(() -> f.setBounds(40, 50, 640, 480));
		try {
			// A security manager that allows everything except exit turns System.exit into a
			// SecurityException. JDKs that refuse to install one skip the test through Assume.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission p) {
				}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
		} catch (UnsupportedOperationException e) {
			Assume.assumeNoException(e);
		}
		try {
			// Quit is called on the test thread so that its exception reaches the catch below.
			g.doAction("Quit");
			fail("no exit");
		} catch (SecurityException e) {
			// System.exit was reached
		} finally {
			// Removing the manager is allowed because checkPermission permits everything; doing it
			// in finally keeps other tests from running under it.
			System.setSecurityManager(null);
		}
		// The bounds were stored before the exit, and a new window starts with them.
		assertArrayEquals(new int[] { 40, 50, 640, 480 }, prefs.getWindowProperties());
		closeAll();
		assertEquals(new Rectangle(40, 50, 640, 480), frame(new GingerALE()).getBounds());
	}

	/** With debug set, Test Output reports a bad output folder; Print Headers is there. */
	@Test
	public void debugMenuTestsTheOutputFolder() throws Exception {
		GingerALE.debug = true;
		// A plain file is given as the output folder.
		prefs.setOutputDir(tmp.newFile("plain").getPath());
		GingerALE g = new GingerALE();
		assertNotNull(item(frame(g), "Print Headers"));
		act(g, "Test Output");
		assertTrue(answer("OK").contains("Output path is not a directory"));
	}

	/** With showRDNA set, a bad and a good experiment table, then RDNA and its history. */
	@Test
	public void rdnaRunsOnAnExperimentTable() throws Exception {
		// The static showRDNA adds the RDNA controls; tearDown resets it.
		GingerALE.showRDNA = true;
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		open(g, study());
		click(f, "Start ALE");
		waitFor(() -> enabled(f, "Start RDNA"));
		// With RDNA shown, the run enables Start RDNA, and the test expects no cluster text next
		// to it.
		assertFalse(new File(dir, "study_p0.001_clust.txt").exists());
		File table = new File(dir, "table.txt");
		// A 3x3 table of integers; the words file below is refused because it is not an integer
		// matrix.
		Files.write(table.toPath(), "3\t2\t0\n2\t2\t1\n0\t1\t4\n".getBytes());
		File notTable = new File(dir, "words.txt");
		Files.write(notTable.toPath(), "a b\nc\n".getBytes());
		act(g, "Open expTable");
		choose(notTable);
		assertTrue(answer("OK").contains("matrix of integers"));
		act(g, "Open expTable");
		choose(table);
		waitFor(() -> g.getCurrentStep() == GingerALE.STEP_RDNA);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// RDNA prints its result to System.out, so the output is captured here and restored in
		// finally.
		System.setOut(new PrintStream(printed, true));
		try {
			click(f, "Start RDNA");
			AbstractButton rdna = find(f, AbstractButton.class, x -> "Start RDNA".equals(x.getName()));
			waitFor(() -> new File(dir, "table_rdna.txt").exists() && "Start RDNA".equals(rdna.getText()));
		} finally {
			System.setOut(console);
		}
		assertEquals(GingerALE.STEP_DONE, g.getCurrentStep());
		// the result on the console: its frequency and the subnet
		assertTrue(printed.toString(), printed.toString().contains("getRdna: subnet, frequency 1\n1\t1\t0\n"));
	}

	/** In a contrast, saveSettings stores under the contrast keys and leaves the single ones. */
	@Test
	public void contrastSettingsAreStoredApart() throws Exception {
		GingerALE g = new GingerALE();
		GingerFrame f = frame(g);
		click(f, "Contrast Studies");
		// The values are set in contrast mode on the event thread; saveSettings is then called
		// directly on the test thread.
		SwingUtilities.invokeAndWait(() -> {
			f.setThresholdValue(0.02f);
			f.setContrastPermutations(321);
		});
		g.saveSettings();
		assertEquals(0.02f, prefs.getContrastThresholdValue(), 1e-6);
		assertEquals(321, prefs.getPermutations());
		// The single-study threshold keeps the 0.001 set by freshPrefs.
		assertEquals(0.001f, prefs.getThresholdValue(), 1e-6);
		click(f, "Single Study");
		SwingUtilities.invokeAndWait(() -> { });
		// Switching back shows the single-study value, while the contrast value stays stored.
		assertEquals(0.001f, f.getThresholdValue(), 1e-6);
		assertEquals(0.02f, prefs.getContrastThresholdValue(), 1e-6);
	}
}
