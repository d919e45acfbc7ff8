package org.vallavik.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

/**
 * Each tool run as its main runs it (cli, then start), on images made for the
 * purpose, with the written output checked voxel by voxel.
 */
public class ToolJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An n x n x n grid of 1 mm voxels, voxel 0 at mm (0,0,0): all 1s, or the given floats. */
	private static NiftiImage image(int n, float[] values) {
		// An n x n x n grid, indexed x + n*y + n*n*z by every test below.
		NiftiImage nii = NiftiImage.newBounds(0, 0, 0, n - 1, n - 1, n - 1);
		if (values != null) {
			// Code 16 is the NIfTI 32-bit float type, so the image holds floats for the values set
			// next.
			nii.setDataType((short) 16);
			nii.setImage(values);
		}
		return nii;
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String save(NiftiImage nii, String name) {
		nii.save(new File(path(name)));
		return path(name);
	}

	private static float[] read(String name) {
		NiftiImage nii = NiftiImage.readNiftiImage(name);
		// Masks come back in whatever type they were saved in; converting lets every check compare
		// floats.
		return nii.isFloatImage() ? nii.getFloatImage() : nii.convertToFloatImage();
	}

	/** Starts a thread set up by its cli and waits until its TextView has called finish(). */
	private static void run(ProgressThread t) throws InterruptedException {
		// Counted down once, on the first view update after which the thread reports itself done.
		CountDownLatch finished = new CountDownLatch(1);
		TextView text = new TextView(t);
		// The view is set before start, so no update, and so no finish, can be missed.
		t.setView(m -> {
			text.update(m);
			if (t.isDone()) finished.countDown();
		});
		t.start();
		// A tool that never finishes fails here after 20 seconds instead of blocking the test run.
		assertTrue("no result", finished.await(20, TimeUnit.SECONDS));
	}

	/**
	 * getActivationMap: nearest focus by default, union with -union; kernel width from 10 subjects. The mask's
	 * reference entry is its extension's last text, with no newline after it.
	 */
	@Test
	public void activationMapOfOneExperiment() throws Exception {
		NiftiImage maskImage = image(9, null);
		maskImage.setExtension("Reference=Talairach");
		String mask = save(maskImage, "mask.nii");
		String foci = path("foci.txt");
		try (FileWriter w = new FileWriter(foci)) {
			// Experiment 0 has one focus on the centre voxel (4,4,4); experiment 1 has two, each 2
			// mm from the centre along x.
			w.write("// Reference=Talairach\n// first\n// Subjects=10\n4 4 4\n\n"
					+ "// second\n// Subjects=10\n2 4 4\n6 4 4\n");
		}
		// Sigma from the 10.0026 mm FWHM, using FWHM = 2 sqrt(2 ln 2) sigma: about 4.248 mm.
		double sigma = 10.0026 / (2 * Math.sqrt(2 * Math.log(2)));
		// Height of the 3-D normal density, about 8.28e-4; with 1 mm voxels that is one voxel's
		// value.
		double peak = 1 / (Math.pow(2 * Math.PI, 1.5) * Math.pow(sigma, 3));
		double q2 = peak * Math.exp(-4 / (2 * sigma * sigma)); // 2 mm from a focus
		double q4 = peak * Math.exp(-16 / (2 * sigma * sigma)); // 4 mm
		// centre is voxel (4,4,4), index 364; onFocus is (2,4,4), a focus of experiment 1.
		int centre = 4 + 9 * 4 + 81 * 4, onFocus = centre - 2;

		getActivationMap nonAdd = new getActivationMap();
		// -exp=1 picks the second experiment; the first would put peak, not q2, at the centre.
		nonAdd.cli(new String[] { foci, "-mask=" + mask, "-exp=1" });
		run(nonAdd);
		float[] ma = read(path("foci_MA_1.nii"));
		assertEquals(peak, ma[onFocus], peak * 1e-4);
		// Nearest focus only: the centre is 2 mm from both foci but takes q2 once.
		assertEquals(q2, ma[centre], q2 * 1e-4);

		getActivationMap union = new getActivationMap();
		union.cli(new String[] { foci, "-mask=" + mask, "-exp=1", "-union", "-gzip", "-out=" + path("u") });
		run(union);
		ma = read(path("u.nii.gz"));
		// Union is 1 - (1 - a)(1 - b) over the foci; from onFocus the other focus is 4 mm away.
		assertEquals(peak + q4 * (1 - peak), ma[onFocus], peak * 1e-4);
		assertEquals(1 - (1 - q2) * (1 - q2), ma[centre], q2 * 1e-4);
	}

	/** getThreshold: exactly the ALE voxels whose p value is at most the threshold stay. */
	@Test
	public void thresholdKeepsPassingVoxels() throws Exception {
		float[] ale = new float[27], p = new float[27];
		for (int i = 0; i < 27; i++) {
			// ALE values are all above 0, so a kept voxel never looks like a cleared one.
			ale[i] = (i + 1) / 100f;
			// p rises evenly from 0 to 0.1, so roughly the lower half passes 0.05.
			p[i] = i * 0.1f / 26;
		}
		String aleName = save(image(3, ale), "ale.nii");
		save(image(3, p), "p.nii");
		getThreshold t = new getThreshold();
		t.cli(new String[] { aleName, path("p.nii"), "0.05", "-out=" + path("t") });
		run(t);
		float[] kept = read(path("t.nii"));
		// Delta 0: passing voxels must keep their ALE value exactly and the rest must be 0.
		for (int i = 0; i < 27; i++) assertEquals(p[i] <= 0.05f ? ale[i] : 0f, kept[i], 0f);
		assertEquals(MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION,
				NiftiImage.readNiftiImage(path("t.nii")).getDescription());
	}

	/**
	 * getThreshold2: FDR pN, clusters without diagonals, -min= dropping single voxels; and the Z image of a
	 * p-value image.
	 */
	@Test
	public void threshold2FdrClustersAndZ() throws Exception {
		int n = 6;
		float[] p = new float[n * n * n], ale = new float[p.length];
		java.util.Arrays.fill(p, 0.5f);
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 2; y++)
				for (int x = 0; x < 2; x++) p[x + n * y + n * n * z] = 1e-4f; // block of 8
		// diagonal (2,2,1) meets the block only by a corner at (1,1,0) and an edge at (1,1,1);
		// single (4,4,4) touches nothing.
		int diagonal = 2 + n * 2 + n * n, single = 4 + n * 4 + n * n * 4;
		p[diagonal] = p[single] = 1e-4f;
		for (int i = 0; i < p.length; i++) ale[i] = 1 - p[i];
		String mask = save(image(n, null), "mask.nii");
		String aleName = save(image(n, ale), "ale.nii");
		String pName = save(image(n, p), "p.nii");

		getThreshold2 t = new getThreshold2();
		// Without diagonals both extra voxels are clusters of one, which -min=2 drops.
		t.cli(new String[] { aleName, pName, "0.05", "-pN", "-noDiagonals", "-min=2", "-mask=" + mask });
		run(t);
		assertEquals(1e-4f, t.getChosenThreshold(), 0f); // 10 voxels pass, 0.5 does not
		// With no -out, output names follow the ALE file: ale_thresh and ale_clust.
		float[] thresh = read(path("ale_thresh.nii")), clust = read(path("ale_clust.nii"));
		for (int i = 0; i < p.length; i++) {
			boolean inBlock = p[i] < 0.5f && i != diagonal && i != single;
			assertEquals(inBlock ? ale[i] : 0f, thresh[i], 0f);
			// The block is the only cluster left, so all its voxels are labelled 1.
			assertEquals(inBlock ? 1f : 0f, clust[i], 0f);
		}

		// Given only a p image, cli writes its Z image itself; no thread is started.
		new getThreshold2().cli(new String[] { pName });
		float[] z = read(path("p_Z.nii.gz"));
		// p = 1e-4 gives z of about 3.719; p = 0.5 gives 0.
		assertEquals(3.7190, z[0], 1e-3);
		assertEquals(0, z[n * n * n - 1], 1e-6);
	}

	/** getClustersOnly: labels of a random image, some at the grid's edges, against a flood fill. */
	@Test
	public void clustersNumberedBySize() throws Exception {
		int n = 10;
		float[] img = new float[n * n * n];
		// Fixed seed, so the image and its clusters are the same on every run.
		Random random = new Random(3);
		for (int i = 0; i < img.length; i++) img[i] = random.nextFloat() < 0.3f ? 1 : 0;
		String name = save(image(n, img), "img.nii");
		getClustersOnly c = new getClustersOnly();
		// -min=3 drops clusters of fewer than 3 voxels.
		c.cli(new String[] { name, "-min=3", "-out=" + path("c") });
		run(c);
		assertEquals(MetaAnalysisTools.CLUSTER_DESCRIPTION,
				NiftiImage.readNiftiImage(path("c.nii")).getDescription());
		float[] labels = read(path("c.nii"));

		// flood fill over the faces, edges and corners: the 13 steps either way are all 26 neighbours
		int[][] steps = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 1, 1, 0 }, { 1, 0, 1 }, { 0, 1, 1 }, { 1, 1, 1 },
				{ 1, -1, 0 }, { 1, 0, -1 }, { 0, 1, -1 }, { 1, 1, -1 }, { 1, -1, 1 }, { -1, 1, 1 } };
		// Cluster numbers start at 1 and can reach the voxel count, so size has one extra slot.
		int[] cluster = new int[img.length], size = new int[img.length + 1];
		int found = 0;
		for (int start = 0; start < img.length; start++) {
			if (img[start] == 0 || cluster[start] != 0) continue;
			cluster[start] = ++found;
			ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
			queue.add(start);
			while (!queue.isEmpty()) {
				int v = queue.poll();
				size[found]++;
				for (int[] s : steps)
					for (int sign = -1; sign <= 1; sign += 2) {
						int x = v % n + sign * s[0], y = v / n % n + sign * s[1], z = v / (n * n) + sign * s[2];
						int w = x + n * y + n * n * z;
						// Bounds are tested first, so img and cluster are read only inside the
						// grid.
						if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n || img[w] == 0 || cluster[w] != 0)
							continue;
						cluster[w] = found;
						queue.add(w);
					}
			}
		}
		// rank: larger first, ties by first voxel in scan order (found is in that order)
		int[] rank = new int[found + 1];
		for (int a = 1; a <= found; a++) {
			// Clusters under 3 voxels keep rank 0, as do empty voxels through cluster 0, matching
			// their label 0.
			if (size[a] < 3) continue;
			rank[a] = 1;
			for (int b = 1; b <= found; b++)
				if (size[b] >= 3 && (size[b] > size[a] || (size[b] == size[a] && b < a))) rank[a]++;
		}
		for (int i = 0; i < img.length; i++) assertEquals("voxel " + i, rank[cluster[i]], labels[i], 0f);
	}
}
