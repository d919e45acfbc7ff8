package org.vallavik.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;

/**
 * getALE2 run as its main runs it (cli, then start), once per threshold path, on foci
 * made for the purpose: four experiments, three with a focus near (0,0,10), one with two close
 * foci. The written images are checked voxel by voxel.
 */
public class GetALE2Test {

	/**
	 * D's two foci lie 2 mm apart, which the non-additive run relies on.
	 */
	private static final String FOCI = "// Reference=Talairach\n// A\n// Subjects=12\n0 0 10\n14 -14 24\n\n"
			+ "// B\n// Subjects=15\n2 0 10\n-14 14 0\n\n// C\n// Subjects=10\n0 2 12\n-12 -12 -4\n\n"
			+ "// D\n// Subjects=8\n10 10 20\n12 10 20\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File foci, box;

	/**
	 * The foci, and a mask file in Talairach space, small so that runs are quick: a 2 mm grid
	 * from -22 to 22 mm around (0,0,10), 1s within 20 mm of that point.
	 */
	@Before
	public void setUp() throws Exception {
		foci = tmp.newFile("foci.txt");
		Files.write(foci.toPath(), FOCI.getBytes());
		// 23 voxels of 2 mm per axis from (-22,-22,-12): x and y run -22..22 and z -12..32,
		// centred on (0,0,10).
		NiftiImage mask = NiftiImage.newBounds(0, 0, 0, 22, 22, 22);
		mask.setDimensions(23, 23, 23, 2f);
		mask.setAffineOffset(-22, -22, -12);
		mask.setExtension("Reference=Talairach\n");
		for (int v = 0; v < mask.getVoxelCount(); v++) {
			org.vallavik.util.Foci f = mask.getVoxel(v);
			// Keeps voxels whose every coordinate is within 20 mm of (0,0,10), zeroing the outer
			// layer.
			if (Math.abs(f.x) > 20 || Math.abs(f.y) > 20 || Math.abs(f.z - 10) > 20)
				mask.setVoxel(v, (byte) 0);
		}
		box = new File(tmp.getRoot(), "box.nii");
		mask.save(box);
	}

	/** main's steps, with a view that also says when finish() has written the images. */
	private void run(String... options) throws Exception {
		List<String> args = new ArrayList<String>();
		args.add(foci.getPath());
		args.addAll(Arrays.asList(options));
		getALE2 ale = new getALE2();
		ale.cli(args.toArray(new String[0]));
		// The text view still gets every message, as under main.
		TextView text = new TextView(ale);
		CountDownLatch written = new CountDownLatch(1);
		ale.setView(m -> {
			text.update(m);
			// finish() has written the images once isDone holds, so the first message after that
			// releases the latch.
			if (ale.isDone())
				written.countDown();
		});
		ale.start();
		assertTrue("no result", written.await(60, TimeUnit.SECONDS));
	}

	private float[] read(String name) {
		NiftiImage nii = NiftiImage.readNiftiImage(new File(tmp.getRoot(), name));
		// Images may be stored as another type, so all are compared as floats.
		return nii.isFloatImage() ? nii.getFloatImage() : nii.convertToFloatImage();
	}

	/** A value from the extension that thresholding writes, e.g. "pN" from <pN>1e-5</pN>. */
	private float tag(String image, String tag) {
		String ext = NiftiImage.readNiftiImage(new File(tmp.getRoot(), image)).getExtensionString();
		// +2 skips the angle brackets. A missing tag makes the end index -1, and substring throws.
		int start = ext.indexOf("<" + tag + ">") + tag.length() + 2;
		return Float.parseFloat(ext.substring(start, ext.indexOf("</" + tag + ">")));
	}

	/** The union of getActivationMap's maps of the experiments. */
	private float[] unionOfMaps(File maskFile, boolean additive) {
		NiftiImage mask = NiftiImage.readNiftiImage(maskFile);
		FociList list = new FociList();
		list.read(foci);
		double[] q = new double[mask.getVoxelCount()];
		// Start at 1 and multiply by 1 - map, giving union = 1 - product of (1 - map). Maps of 0.5
		// and 0.2 give 1 - 0.5*0.8 = 0.6.
		Arrays.fill(q, 1);
		for (int e = 0; e < list.getCount(); e++) {
			getActivationMap m = new getActivationMap();
			m.initThread(null, mask, list, e);
			m.setUnion(additive);
			// Runs in this thread rather than as a started thread.
			m.run();
			float[] map = m.getResult().getFloatImage();
			for (int v = 0; v < q.length; v++)
				q[v] *= 1 - map[v];
		}
		float[] u = new float[q.length];
		for (int v = 0; v < q.length; v++)
			u[v] = (float) (1 - q[v]);
		return u;
	}

	/**
	 * ALE, P and Z of a run: ALE is the union of the maps, highest where foci coincide, zero
	 * outside the mask; p falls as ALE rises, is 1 at ALE 0, and z is the z of p.
	 */
	private void checkUnthresholded(File maskFile) {
		float[] ale = read("foci_ALE.nii"), p = read("foci_PVal.nii"), z = read("foci_Z.nii");
		float[] union = unionOfMaps(maskFile, true);
		NiftiImage mask = NiftiImage.readNiftiImage(maskFile);
		int top = 0;
		List<Integer> in = new ArrayList<Integer>();
		for (int v = 0; v < ale.length; v++) {
			assertEquals(union[v], ale[v], 1e-6);
			// On ties, the lowest index stays top.
			if (ale[v] > ale[top])
				top = v;
			if (!mask.isVoxelZero(v))
				in.add(v);
			else
				assertEquals(0f, ale[v], 0f);
			if (ale[v] == 0)
				assertEquals(1f, p[v], 0f);
			assertEquals(MetaAnalysisTools.getZ(p[v]), z[v], 1e-4);
		}
		assertTrue(mask.getVoxel(top).getDistance(new org.vallavik.util.Foci(0, 0, 10)) < 3);
		// In-mask voxels in rising ALE; p must never rise along that order.
		in.sort((a, b) -> Float.compare(ale[a], ale[b]));
		for (int k = 1; k < in.size(); k++)
			assertTrue(p[in.get(k)] <= p[in.get(k - 1)]);
		assertTrue(p[top] < 1e-4);
	}

	/**
	 * The thresholded ALE keeps exactly the voxels that pass (p at or below pMax, or ALE above
	 * aleMin), with their ALE; the thresholded Z and the clusters cover the same voxels.
	 */
	private int checkThresholded(String prefix, float pMax, float aleMin) {
		float[] ale = read("foci_ALE.nii"), p = read("foci_PVal.nii"), z = read("foci_Z.nii");
		float[] ta = read(prefix + "_ALE.nii"), tz = read(prefix + "_Z.nii"), cl = read(prefix + "_clust.nii");
		int kept = 0;
		for (int v = 0; v < ale.length; v++) {
			// Both conditions must hold. On the p paths, aleMin 0 drops zero-ALE voxels; for FWE,
			// pMax 1 leaves only the ALE cut.
			boolean pass = ale[v] > aleMin && p[v] <= pMax;
			assertEquals(pass ? ale[v] : 0f, ta[v], 0f);
			assertEquals(pass ? z[v] : 0f, tz[v], 0f);
			// Cluster labels are non-zero on exactly the passing voxels.
			assertEquals(pass, cl[v] != 0);
			if (pass)
				kept++;
		}
		assertTrue(kept > 0);
		return kept;
	}

	/** Voxels per cluster label. */
	private Map<Integer, Integer> clusters(String name) {
		Map<Integer, Integer> sizes = new HashMap<Integer, Integer>();
		for (float c : read(name))
			if (c != 0)
				sizes.merge((int) c, 1, Integer::sum);
		return sizes;
	}

	@Test
	public void uncorrectedPWithMaskFile() throws Exception {
		run("-p=0.01", "-mask=" + box.getPath());
		checkUnthresholded(box);
		checkThresholded("foci_p0.01", 0.01f, 0f);
	}

	/** -pID=: the image keeps the voxels at or below the FDR p its extension records. */
	@Test
	public void falseDiscoveryRate() throws Exception {
		run("-pID=0.05", "-mask=" + box.getPath());
		float p = tag("foci_pID0.05_ALE.nii", "pID");
		assertTrue(p > 0 && p < 0.05f);
		checkThresholded("foci_pID0.05", p, 0f);
	}

	@Test
	public void minimumClusterVolume() throws Exception {
		run("-p=0.01", "-minVol=100", "-mask=" + box.getPath());
		float[] p = read("foci_PVal.nii"), ta = read("foci_p0.01_ALE.nii");
		int passing = 0, kept = 0;
		for (int v = 0; v < p.length; v++) {
			if (p[v] <= 0.01f && p[v] < 1)
				passing++;
			if (ta[v] != 0) {
				kept++;
				assertTrue(p[v] <= 0.01f);
			}
		}
		// Some passing voxels must fall in clusters under 100 mm^3 and be dropped.
		assertTrue(kept > 0 && kept < passing);
		for (int size : clusters("foci_p0.01_clust.nii").values())
			assertTrue(size * 8 >= 100);
	}

	@Test
	public void nonAdditiveWithoutPValues() throws Exception {
		run("-nonadd", "-noPVal", "-p=0.01", "-mask=" + box.getPath());
		float[] ale = read("foci_ALE.nii"), nonadd = unionOfMaps(box, false), add = unionOfMaps(box, true);
		float gap = 0;
		for (int v = 0; v < ale.length; v++) {
			assertEquals(nonadd[v], ale[v], 1e-6);
			gap = Math.max(gap, add[v] - ale[v]);
		}
		assertTrue("the two close foci of D count once", gap > 1e-4);
		// -noPVal writes the ALE image alone, so no P, Z or thresholded files appear.
		assertEquals(1, tmp.getRoot().list((d, n) -> n.startsWith("foci_")).length);
	}

	@Test
	public void familyWiseErrorByPermutation() throws Exception {
		// Two permutations keep the run short.
		run("-perm=2", "-fwe=0.05");
		float aleMin = tag("foci_FWE0.05_2perm_ALE.nii", "ale");
		checkThresholded("foci_FWE0.05_2perm", 1f, aleMin);
	}

	@Test
	public void clusterLevelByPermutation() throws Exception {
		run("-perm=2", "-clust=0.05", "-p=0.001");
		float minVol = tag("foci_p0.001_C0.05_2perm_ALE.nii", "minVol");
		float[] p = read("foci_PVal.nii"), ta = read("foci_p0.001_C0.05_2perm_ALE.nii");
		for (int v = 0; v < p.length; v++)
			if (ta[v] != 0)
				assertTrue(p[v] <= 0.001f);
		Map<Integer, Integer> sizes = clusters("foci_p0.001_C0.05_2perm_clust.nii");
		assertFalse(sizes.isEmpty());
		for (int size : sizes.values())
			assertTrue(size * 8 >= minVol);
	}

	/** Runs getALE2's main in a child JVM working in dir, as a user runs it; returns its output. */
	private static String runIn(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", new File(getALE2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				getALE2.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = File.createTempFile("getALE2", ".log");
		log.deleteOnExit();
		// Output goes to a file, so the child never blocks on a full pipe; a run over 60 s is
		// killed.
		Process proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		if (!proc.waitFor(60, TimeUnit.SECONDS))
			proc.destroyForcibly();
		return new String(Files.readAllBytes(log.toPath()));
	}

	/**
	 * With an activationMaps folder the maps are kept there as images, a permutation run leaves
	 * them alone, and a later run takes them instead of computing them again. The images read
	 * back give the same ALE and P as raw temporary maps (this JVM's folder has no
	 * activationMaps). A kept map cut short ends a run, which says so and writes nothing.
	 */
	@Test
	public void activationMapsFolder() throws Exception {
		File maps = tmp.newFolder("activationMaps");
		String out = runIn(tmp.getRoot(), "foci.txt", "-perm=2", "-fwe=0.05", "-mask=box.nii");
		assertFalse(out, out.contains("NOT starting map"));
		// One kept map per experiment.
		assertEquals(4, maps.list().length);
		float[] first = read("foci_ALE.nii");
		assertTrue(new File(tmp.getRoot(), "foci_ALE.nii").delete());

		out = runIn(tmp.getRoot(), "foci.txt", "-mask=box.nii");
		// The kept map is read instead of computed, and the ALE must match the first run's.
		assertTrue(out, out.contains("NOT starting map 3"));
		float[] p = read("foci_PVal.nii");
		assertTrue(Arrays.equals(first, read("foci_ALE.nii")));
		run("-mask=" + box.getPath());
		assertTrue(Arrays.equals(first, read("foci_ALE.nii")));
		assertTrue(Arrays.equals(p, read("foci_PVal.nii")));
		// The kept file is named after the foci file and the experiment index.
		float[] map = NiftiImage.readNiftiImage(new File(maps, "foci.txt_3.nii.gz")).getFloatImage();
		FociList list = new FociList();
		list.read(foci);
		getActivationMap m = new getActivationMap();
		m.initThread(null, NiftiImage.readNiftiImage(box), list, 3);
		m.setUnion(true);
		m.run();
		assertTrue(Arrays.equals(m.getResult().getFloatImage(), map));

		File kept = new File(maps, "foci.txt_3.nii.gz");
		byte[] raw;
		try (InputStream in = new GZIPInputStream(new FileInputStream(kept))) {
			raw = in.readAllBytes();
		}
		try (OutputStream o = new GZIPOutputStream(new FileOutputStream(kept))) {
			// Rewritten as valid gzip whose content is 100 bytes short.
			o.write(raw, 0, raw.length - 100);
		}
		// Deleted so the check below shows that the failed run wrote no ALE.
		assertTrue(new File(tmp.getRoot(), "foci_ALE.nii").delete());
		out = runIn(tmp.getRoot(), "foci.txt", "-mask=box.nii");
		assertTrue(out, out.contains("unable to read activationMaps/foci.txt_3.nii.gz"));
		assertFalse(new File(tmp.getRoot(), "foci_ALE.nii").exists());
	}

	@Test
	public void missingFociAndUnreadableP() throws Exception {
		String out = runIn(tmp.getRoot(), "missing.txt", "-p=abc");
		assertTrue(out, out.contains("unable to read thresholding value: abc"));
		assertTrue(out, out.contains("unable to find foci text: missing.txt"));
		// Only foci.txt and box.nii from setUp remain, so nothing was written.
		assertEquals(2, tmp.getRoot().list().length);
	}
}
