/*
 * Checks the cluster statistics against values worked out by hand. make fills ALE, P and Z images
 * on a 61x5x5 grid with two labelled clusters, reads a foci file of three experiments and loads
 * the Talairach database. run executes getClustersStats as a thread and waits for it. The tests
 * then read its tab-separated rows, its experiment table and the history lines it appends, first
 * with full input, then with an all-zero label image, then with some images or the foci left null.
 */
package org.vallavik.meta;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talairach.Database;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;

/**
 * Cluster statistics of two made-up clusters on a 1 mm grid (x -30..30, y -2..2, z 8..12).
 */
public class GetClustersStatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every voxel starts at zero, so only the voxels that put writes belong to a cluster; the
	 * caller chooses the data type code.
	 */
	private static NiftiImage image(short type) {
		NiftiImage nii = NiftiImage.newBounds(-30, -2, 8, 30, 2, 12);
		nii.setDataType(type);
		nii.setVoxelsToZero();
		return nii;
	}

	private static void set(NiftiImage nii, int x, int y, int z, float v) throws Exception {
		nii.setVoxelFloatValue(nii.getIndex(new Foci(x, y, z)), v);
	}

	/** Cluster 1: a 3x3x3 cube round (-21,0,10), ALE 0.02, 0.05 at the centre. Cluster 2: x 1..5 on (y 0, z 10). */
	private NiftiImage ale, pval, z, clusters;
	private FociList foci;
	private Database db;

	/**
	 * With empty true the label image stays all zero while ALE, P and Z keep the same values, so
	 * no cluster is found. It must run before run, which reads every field it sets.
	 */
	private void make(boolean empty) throws Exception {
		ale = image((short) 16);
		pval = image((short) 16);
		z = image((short) 16);
		clusters = image((short) 8);
		// ALE along x 1..5. The 0.03 at x 1 and the 0.04 at x 5 are two peaks on either side of
		// the 0.005 dip. The weights sum to 0.095, and x times weight sums to
		// 0.03+0.02+0.015+0.04+0.2 = 0.305.
		float[] line = {0.03f, 0.01f, 0.005f, 0.01f, 0.04f};
		for (int x=-22; x<=-20; x++)
			for (int y=-1; y<=1; y++)
				for (int k=9; k<=11; k++)
					put(x, y, k, x == -21 && y == 0 && k == 10 ? 0.05f : 0.02f, 1, empty);
		for (int x=1; x<=5; x++)
			put(x, 0, 10, line[x-1], 2, empty);
		// Experiment one has a focus in each cluster, since x 3 lies on the line. Experiment two's
		// -20.5 0.5 10.2 falls in the cube. Experiment three's 10 0 10 is a zero voxel and its 0 0
		// -40 lies below z 8, so it adds to no cluster.
		File f = tmp.newFile("foci.txt");
		Files.writeString(f.toPath(), "// Reference=Talairach\n// one\n// Subjects=10\n-21 0 10\n3 0 10\n\n"
				+ "// two\n// Subjects=12\n-20.5 0.5 10.2\n\n// three\n// Subjects=8\n10 0 10\n0 0 -40\n");
		foci = new FociList();
		foci.read(f);
		db = new Database();
		db.load("talairach.nii");
	}

	/**
	 * P is 0.5 minus ALE and Z is 100 times ALE, so the cube centre gives P 0.45 and Z 5.
	 */
	private void put(int x, int y, int k, float a, int label, boolean empty) throws Exception {
		set(ale, x, y, k, a);
		set(pval, x, y, k, 0.5f - a);
		set(z, x, y, k, 100 * a);
		if (!empty) set(clusters, x, y, k, label);
	}

	/**
	 * Asserting isDone after the 5 s join fails the test if the thread hangs, instead of letting
	 * it read half-built results.
	 */
	private static getClustersStats run(FociList foci, NiftiImage a, NiftiImage p, NiftiImage z,
			NiftiImage clusters, Database db) throws Exception {
		getClustersStats s = new getClustersStats();
		s.initThread(null, foci, a, p, z, clusters, db);
		s.start();
		s.join(5000);
		assertTrue(s.isDone());
		return s;
	}

	@Test
	public void twoClustersGiveOneRowPerExtremum() throws Exception {
		make(false);
		getClustersStats s = run(foci, ale, pval, z, clusters, db);
		String[] rows = s.getTabbedResult();
		assertEquals(4, rows.length);
		assertEquals("Cluster #\tVolume (mm^3)\tWeighted Center x\tWeighted Center y\tWeighted Center z"
				+ "\tExtremum x\tExtremum y\tExtremum z\tALE\tP\tZ\tLabel\tContributing Experiments", rows[0]);
		String[] r1 = rows[1].split("\t");
		// The cube holds 27 voxels of 1 mm^3 and is symmetric round its 0.05 centre, so its
		// weighted centre and its extremum are both (-21,0,10).
		assertEquals(Arrays.asList("1", "27", "-21", "0", "10", "-21", "0", "10"), Arrays.asList(r1).subList(0, 8));
		assertEquals(0.05f, Float.parseFloat(r1[8]), 1e-6);
		assertEquals(0.45f, Float.parseFloat(r1[9]), 1e-6);
		assertEquals(5f, Float.parseFloat(r1[10]), 1e-5);
		assertEquals("1, 2", r1[12]);
		// cluster 2 has two maxima, the higher first; centre x = sum(x*ale)/sum(ale) = 0.305/0.095
		String[] r2 = rows[2].split("\t"), r3 = rows[3].split("\t");
		// 0.305/0.095 = 3.2105, which is shown as 3.21.
		assertEquals(Arrays.asList("2", "5", "3.21", "0", "10", "5", "0", "10"), Arrays.asList(r2).subList(0, 8));
		assertEquals(0.04f, Float.parseFloat(r2[8]), 1e-6);
		assertEquals(Arrays.asList("2", "5", "3.21", "0", "10", "1", "0", "10"), Arrays.asList(r3).subList(0, 8));
		assertEquals("1", r3[12]);
		// Entry [i][j] is 1 where experiments i+1 and j+1 share a cluster. One and two share the
		// cube, and three meets neither cluster.
		assertArrayEquals(new int[][] {{0, 1, 0}, {1, 0, 0}, {0, 0, 0}}, s.getExperimentTable());
		ArrayList<String> history = new ArrayList<String>();
		s.addStatistics(history);
		assertEquals("Number of Clusters            = 2", history.get(0));
		assertTrue(history.contains("Volume                        = 27 mm^3"));
	}

	@Test
	public void emptyClusterImageGivesHeaderOnly() throws Exception {
		make(true);
		getClustersStats s = run(foci, ale, pval, z, clusters, db);
		assertEquals(1, s.getTabbedResult().length);
		assertArrayEquals(new int[3][3], s.getExperimentTable());
		ArrayList<String> history = new ArrayList<String>();
		s.addStatistics(history);
		assertEquals(Arrays.asList("Number of Clusters            = 0"), history);
	}

	@Test
	public void nullImagesLeaveTheirColumnsOut() throws Exception {
		make(false);
		// contrast: no ALE image, the centre is weighted by Z
		String[] rows = run(foci, null, pval, z, clusters, db).getTabbedResult();
		assertTrue(rows[0].contains("\tExtremum z\tP\tZ\tLabel"));
		// Z is 100 times ALE, so weighting by Z gives the same centre, 3.21.
		assertEquals(Arrays.asList("3.21", "0", "10", "5", "0", "10"), Arrays.asList(rows[2].split("\t")).subList(2, 8));
		// With the ALE column gone, Z moves to column 9: 100 x 0.04 = 4 at x 5.
		assertEquals(4f, Float.parseFloat(rows[2].split("\t")[9]), 1e-5);
		// conjunction: no P, no Z, no foci
		rows = run(null, ale, null, null, clusters, db).getTabbedResult();
		assertTrue(rows[0].contains("\tExtremum z\tALE\tLabel"));
		assertEquals(4, rows.length);
		// With no foci, Contributing Experiments (index 10, after ALE and Label) is empty; the -1
		// limit keeps that trailing empty field in the split.
		assertEquals("", rows[1].split("\t", -1)[10]);
	}
}
