package org.vallavik.meta;

import java.util.ArrayList;
import java.util.Comparator;

import org.talairach.ConvertFociDialog;
import org.talairach.Database;
import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.ProgressThread;
import org.vallavik.util.StringUtilities;

/**
 * Step 8, cluster statistics. For each cluster (label value) of a cluster image: its volume, its
 * centre weighted by the ALE image (else the Z image, else unweighted), its extrema (local maxima
 * of that image within the cluster) with their values in the ALE, P and Z images that are given,
 * the Talairach label of each extremum, and the experiments with foci in it.
 */
public class getClustersStats extends ProgressThread {

	private FociList foci;
	private NiftiImage ale;
	private NiftiImage pval;
	private NiftiImage z;
	private NiftiImage clusters;
	private Database tal;
	private boolean grayOnly = false;
	private boolean mni = false;

	private ArrayList<String> rows = new ArrayList<String>();
	private ArrayList<String> summary = new ArrayList<String>();
	private int[][] experimentTable = new int[0][0];

	/**
	 * A thread named "getClustersStats"; initThread gives it its work.
	 */
	public getClustersStats() {
		setThreadName("getClustersStats");
		setProgressString("Cluster Statistics: %");
	}

	/**
	 * Sets the view, the foci, the ALE, P and Z images (any may be null), the cluster image and
	 * the label atlas.
	 */
	public void initThread(View v, FociList foci, NiftiImage ale, NiftiImage pval, NiftiImage z,
			NiftiImage clusters, Database tal) {
		setView(v);
		this.foci = foci;
		this.ale = ale;
		this.pval = pval;
		this.z = z;
		this.clusters = clusters;
		this.tal = tal;
	}

	/**
	 * With b set, extrema get the label of the nearest gray-matter voxel.
	 */
	public void setGrayOnly(boolean b) {
		grayOnly = b;
	}

	/**
	 * With b set, coordinates are MNI and are converted to Talairach before the label look-up.
	 */
	public void setMNI(boolean b) {
		mni = b;
	}

	/**
	 * Collects the statistics of every cluster, then tells the view it is done.
	 */
	@Override
	public void run() {
		setProgress(0);
		updateUI();
		int n = clusters == null ? 0 : clusters.getVoxelCount();
		int[] label = new int[n];
		int max = 0;
		for (int v=0; v<n; v++) {
			// Labels are rounded from floats; 0 and below are background and belong to no cluster.
			label[v] = Math.round(clusters.getVoxelFloatValue(v));
			if (label[v] > max) max = label[v];
		}
		// Indexed by label, so labels need not be consecutive; a missing label has count 0 and is
		// skipped below.
		int[] count = new int[max+1];
		for (int v=0; v<n; v++)
			if (label[v] > 0) count[label[v]]++;
		// hash[c] lists the voxels of cluster c in increasing index order.
		int[][] hash = new int[max+1][];
		for (int c=1; c<=max; c++) hash[c] = new int[count[c]];
		int[] filled = new int[max+1];
		for (int v=0; v<n; v++)
			if (label[v] > 0) hash[label[v]][filled[label[v]]++] = v;

		// foci of each experiment in each cluster
		int nExp = foci == null ? 0 : foci.getCount();
		int[][] fociIn = new int[max+1][nExp];
		for (int e=0; e<nExp; e++) {
			for (int l=0; l<foci.getCount(e); l++) {
				int v = clusters.getIndex(foci.getFoci(e, l));
				// A focus whose index falls outside 0 to n - 1 is not counted.
				if (v >= 0 && v < n && label[v] > 0) fociIn[label[v]][e]++;
			}
		}
		experimentTable = new int[nExp][nExp];

		// With the cluster image as weight, every voxel of a cluster weighs the same, so extrema
		// are decided by voxel order alone.
		NiftiImage weight = ale != null ? ale : z != null ? z : clusters;
		int nClusters = 0;
		for (int c=1; c<=max; c++) {
			// A stop ends the thread without setDone.
			if (stop) return;
			if (count[c] == 0) continue;
			nClusters++;
			// Rounded to whole mm^3: 10 voxels of 8 mm^3 give 80.
			int volume = Math.round(count[c] * clusters.getVoxelVolume());
			Foci centre = NiftiUtils.getWeightedCenter(weight, hash[c]);
			String exps = "";
			ArrayList<String> expLines = new ArrayList<String>();
			for (int e=0; e<nExp; e++) {
				if (fociIn[c][e] == 0) continue;
				// Experiments are numbered from 1 in the output.
				exps += (exps.length() == 0 ? "" : ", ") + (e+1);
				expLines.add("  Exp#" + (e+1) + " " + foci.getComment(e) + ": " + fociIn[c][e] + " foci");
				for (int f=0; f<nExp; f++)
					if (f != e && fociIn[c][f] > 0) experimentTable[e][f]++;
			}
			ArrayList<Integer> peaks = getExtrema(weight, label, c, hash[c]);
			for (int v : peaks) {
				Foci f = clusters.getVoxel(v);
				// Centre with 2 decimals, extremum with none; the columns must stay in the
				// header's order.
				String row = c + "\t" + volume + "\t" + centre.getString("\t", 2) + "\t" + f.getString("\t", 0);
				if (ale != null) row += "\t" + ale.getVoxelFloatValue(v);
				if (pval != null) row += "\t" + pval.getVoxelFloatValue(v);
				if (z != null) row += "\t" + z.getVoxelFloatValue(v);
				rows.add(row + "\t" + getLabel(f) + "\t" + exps);
			}
			summary.add("");
			summary.add("Cluster #" + c);
			summary.add("Volume                        = " + volume + " mm^3");
			summary.add("Weighted Center               = " + centre.getCoord(", ", 2));
			summary.add("Number of Extrema             = " + peaks.size());
			summary.add("Contributing Experiments      = " + expLines.size());
			summary.addAll(expLines);
			// Progress is by label value, so gaps in the labels make it jump.
			setProgress((double) c / max);
			updateUI();
		}
		// Put first only now, because the count is known only after the loop.
		summary.add(0, "Number of Clusters            = " + nClusters);
		setDone();
		updateUI();
	}

	/**
	 * Voxels of cluster c that no neighbour (of 26) in the cluster exceeds, highest first. Of
	 * equal neighbours only the first in voxel order counts.
	 */
	private static ArrayList<Integer> getExtrema(NiftiImage weight, int[] label, int c, int[] hash) {
		short[] dim = weight.getDimensions();
		int dx = dim[1], dy = dim[2], dz = dim[3];
		ArrayList<Integer> peaks = new ArrayList<Integer>();
		for (int v : hash) {
			// Index v = i + dx (j + dy k), x fastest: with dx 91 and dy 109, v 10000 is (81, 0,
			// 1).
			int i = v % dx, j = (v / dx) % dy, k = v / (dx * dy);
			float value = weight.getVoxelFloatValue(v);
			boolean peak = true;
			for (int dk=-1; dk<=1 && peak; dk++) {
				for (int dj=-1; dj<=1 && peak; dj++) {
					for (int di=-1; di<=1 && peak; di++) {
						int a = i + di, b = j + dj, d = k + dk;
						// Neighbours outside the grid are skipped, so a voxel on the border is
						// compared with fewer.
						if (a < 0 || b < 0 || d < 0 || a >= dx || b >= dy || d >= dz) continue;
						int u = a + dx * (b + dy * d);
						if (u == v || label[u] != c) continue;
						float other = weight.getVoxelFloatValue(u);
						// A voxel equal to an in-cluster neighbour of lower index is not a peak,
						// so two adjacent equal maxima give one peak.
						if (other > value || (other == value && u < v)) peak = false;
					}
				}
			}
			if (peak) peaks.add(v);
		}
		// List.sort is stable, so peaks of equal value keep voxel order.
		peaks.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer p, Integer q) {
				return Float.compare(weight.getVoxelFloatValue(q), weight.getVoxelFloatValue(p));
			}
		});
		return peaks;
	}

	/**
	 * The atlas label of a point, levels joined by ", ", or "" when it has none.
	 */
	private String getLabel(Foci f) {
		// MNI points are converted before the look-up; the extremum printed in the row stays in
		// the image's coordinates.
		Foci t = mni ? ConvertFociDialog.move(f, true) : f;
		String[] levels = tal.getLabel(t.x, t.y, t.z, grayOnly);
		return levels == null ? "" : String.join(", ", levels);
	}

	/**
	 * The peaks table: a header line, then one tab-separated line per extremum.
	 */
	public String[] getTabbedResult() {
		String header = "Cluster #\tVolume (mm^3)\tWeighted Center x\tWeighted Center y\tWeighted Center z"
				+ "\tExtremum x\tExtremum y\tExtremum z";
		if (ale != null) header += "\tALE";
		if (pval != null) header += "\tP";
		if (z != null) header += "\tZ";
		// Must match the column order of the rows built in run().
		header += "\tLabel\tContributing Experiments";
		ArrayList<String> lines = new ArrayList<String>(rows);
		lines.add(0, header);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Appends the cluster summary to a data history: the number of clusters, then per cluster its
	 * volume, weighted centre, number of extrema and the experiments with foci in it.
	 */
	public void addStatistics(ArrayList<String> list) {
		list.addAll(summary);
	}

	/**
	 * The experiments x experiments table: entry (i,j) counts the clusters holding foci of both
	 * experiment i and experiment j; the diagonal is 0.
	 */
	public int[][] getExperimentTable() {
		return experimentTable;
	}
}
