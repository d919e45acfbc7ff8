package org.vallavik.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;

/**
 * The contrast of two thresholded data sets that share experiments, run as its main runs
 * it, and the check its command line makes on the inputs.
 */
public class ContrastJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * LEFT is active only in A, RIGHT only in B, and SHARED in both.
	 */
	private static final Foci LEFT = new Foci(-6, 0, 0), RIGHT = new Foci(6, 0, 0), SHARED = new Foci(0, 6, 0);

	/** n (up to 6) distinct experiments of 12 subjects with two foci near c; names start with tag. */
	private static String exps(String tag, Foci c, int n) {
		String s = "";
		for (int i = 0; i < n; i++)
			s += "// " + tag + i + "\n// Subjects=12\n" + (c.x + 2 * (i % 3) - 2) + " " + c.y + " " + (c.z + 2 * (i / 3) - 1)
					+ "\n" + c.x + " " + (c.y + 1) + " " + c.z + "\n\n";
		return s;
	}

	private static FociList list(String text) {
		FociList l = new FociList();
		l.read(text.split("\n"));
		return l;
	}

	/** An ALE image on a box of size x 21 x 21 mm: 0.01 within 4 mm of any of the list's foci. */
	private String image(FociList foci, String name, String description, int size) {
		// x runs from -10 to size-11, which is size voxels. With 21 the box is -10..10, like the
		// mask.
		NiftiImage nii = NiftiImage.newBounds(-10, -10, -10, size - 11, 10, 10);
		float[] v = new float[nii.getVoxelCount()];
		for (int i = 0; i < v.length; i++)
			for (int f = 0; f < foci.size(); f++)
				if (nii.getVoxel(i).getDistance(foci.getFoci(f)) <= 4) v[i] = 0.01f;
		// NIfTI type 16 is 32-bit float.
		nii.setDataType((short) 16);
		nii.setImage(v);
		nii.setMinMax(0, 0.01f);
		nii.setDescription(description);
		// The foci go into the extension; the pooled-set check below compares experiments read
		// from there.
		nii.setExtension(NiftiUtils.getFociString(foci));
		File f = new File(tmp.getRoot(), name);
		nii.save(f);
		return f.getPath();
	}

	private final FociList a = list(exps("left", LEFT, 6) + exps("shared", SHARED, 2));
	private final FociList b = list(exps("shared", SHARED, 2) + exps("right", RIGHT, 6));
	/**
	 * Experiments with the same name and foci count once: 6 + 2 + 6 = 14, as asserted below.
	 */
	private final FociList pooled = FociList.merge(a, b);

	private String[] args(String imageA, String imageB, String imageP) {
		File mask = new File(tmp.getRoot(), "mask.nii");
		NiftiImage.newBounds(-10, -10, -10, 10, 10, 10).save(mask);
		// -out1 and -out2 name the outputs, e.g. A_gt_B_Z_100perm_p0.05.nii.gz.
		return new String[] { imageA, imageB, imageP, "-mask=" + mask, "-perm=100", "-p=0.05", "-out1=A", "-out2=B" };
	}

	private String thresholded(FociList l, String name) {
		return image(l, name, MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION, 21);
	}

	@Test
	public void contrastFavoursTheDataSetActiveAlone() throws Exception {
		assertEquals(14, pooled.getCount());
		getALE2Contrast c = new getALE2Contrast();
		c.cli(args(thresholded(a, "A.nii"), thresholded(b, "B.nii"), thresholded(pooled, "P.nii")));
		// as main, but the images are taken from the thread rather than from the working directory
		CountDownLatch done = new CountDownLatch(1);
		c.setView(m -> {
			// The latch falls on the first message once the thread is done.
			if (c.isDone()) done.countDown();
		});
		c.start();
		assertTrue("no result", done.await(60, TimeUnit.SECONDS));

		NiftiImage ab = c.getAleImage(), conj = c.getConjunctionImage();
		NiftiImage zAB = c.getThresh1Image(), zBA = c.getThresh2Image();
		assertTrue(ab.getVoxelFloatValue(LEFT) > 0.005);
		assertTrue(ab.getVoxelFloatValue(RIGHT) < -0.005);
		// The B-A ALE image is the A-B one negated.
		assertEquals(-ab.getVoxelFloatValue(LEFT), c.getAle2Image().getVoxelFloatValue(LEFT), 0);
		assertEquals(-ab.getMax(), c.getAle2Image().getMin(), 0);
		assertTrue(zAB.getVoxelFloatValue(LEFT) > 1.6);
		assertEquals(0, zAB.getVoxelFloatValue(RIGHT), 0);
		assertEquals(0, zAB.getVoxelFloatValue(SHARED), 0);
		assertTrue(zBA.getVoxelFloatValue(RIGHT) > 1.6);
		assertEquals(0, zBA.getVoxelFloatValue(LEFT), 0);
		assertEquals(0.01f, conj.getVoxelFloatValue(SHARED), 0);
		assertEquals(0, conj.getVoxelFloatValue(LEFT), 0);
		assertEquals(0, conj.getVoxelFloatValue(RIGHT), 0);
		// (0,-9,9) is more than 4 mm from every focus, so no data set is active there and p is 1.
		assertEquals(1, c.getP1Image().getVoxelFloatValue(new Foci(0, -9, 9)), 0);
	}

	/**
	 * Runs main in its own JVM (its checks end the process) working in the temporary folder, and
	 * returns what it printed.
	 */
	private String main(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = getALE2Contrast.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The child works in the temporary folder, so its outputs and any activationMaps folder
		// resolve there.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// All output is read before waiting, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return out;
	}

	@Test
	public void contrastBesideAnActivationMapsFolder() throws Exception {
		// the maps are then kept there as images, and the permutations read them as such
		tmp.newFolder("activationMaps");
		main(args(thresholded(a, "A.nii"), thresholded(b, "B.nii"), thresholded(pooled, "P.nii")));
		NiftiImage zAB = NiftiImage.readNiftiImage(new File(tmp.getRoot(), "A_gt_B_Z_100perm_p0.05.nii.gz"));
		assertTrue(zAB.getVoxelFloatValue(LEFT) > 1.6);
		assertEquals(0, zAB.getVoxelFloatValue(RIGHT), 0);
	}

	@Test
	public void inputChecksAnswerWithTheirMessages() throws Exception {
		String imageA = thresholded(a, "A.nii"), imageB = thresholded(b, "B.nii");
		// right5 is left out. It is B's eighth experiment, after shared0, shared1 and
		// right0..right4, hence Exp#8.
		FociList missing = list(exps("left", LEFT, 6) + exps("shared", SHARED, 2) + exps("right", RIGHT, 5));
		String out = main(args(imageA, imageB, thresholded(missing, "P4.nii")));
		assertTrue(out, out.contains("Pooled data set did not contain one experiment from data set B:\nExp#8 right5"));
		// Too few arguments print the usage.
		out = main(imageA, imageB);
		assertTrue(out, out.contains("getALE2Contrast usage:"));
	}
}
