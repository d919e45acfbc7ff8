/*
 * Labels connected clusters of non-zero voxels and writes a cluster-index image. run makes one
 * raster scan and gives each voxel a provisional label from already-visited neighbours, recording
 * clashing labels as equivalent in an intTree. getLookupTable then merges those equivalences.
 * Clusters with fewer voxels than the minimum are dropped, that minimum being fixed from a volume
 * or derived from a fraction of the labelled voxels. The remaining clusters are renumbered 1..n
 * from largest to smallest, and voxels of dropped clusters are zeroed in the image returned by
 * getThresholdedImage. Progress is reported in three equal phases.
 */
package org.vallavik.meta;

import java.util.Arrays;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;
import org.vallavik.util.intList;
import org.vallavik.util.intTree;

public class getClustersOnly extends ProgressThread implements View {

	private NiftiImage original;
	private NiftiImage clusterImage;
	private String outputName;
	private int nSteps;
	/**
	 * One third of the progress bar per phase: scanning, merging labels and sorting clusters.
	 */
	private double fraction;
	private double imageSize;
	private int minVoxels  = 1;
	private int volumeAboveThreshold = 0;
	/**
	 * true checks 13 earlier neighbours (26-connectivity); false checks only the 3 face neighbours
	 * (6-connectivity).
	 */
	private boolean diagonals  = true;
	private float voxelVolume = 0;
	/**
	 * Zero means the fixed minVoxels is used; a value in (0,1) makes run derive the minimum from
	 * the labelled voxel count.
	 */
	private float recommendedFraction = 0;
	private int[] clusterSizes; 
	
	public getClustersOnly() {
        setThreadName("getClustersOnly");
	}
	
	public void setDiagonals(boolean b) {
		diagonals = b;
	}
	
	private void initThread(View v, NiftiImage nii) {
		
		setView(v);
		
		if (nii == null) {
			System.out.println("getClusters.setImage(NiftiImage): can't set a null image");
			// Setting stop makes run return before doing any work.
			stop = true;
			return;
		}
		
		original = new NiftiImage(nii);
		clusterImage = new NiftiImage(nii);
		// In the NIfTI standard, datatype 8 is 32-bit signed integer, matching the int labels
		// written in run.
		clusterImage.setDataType((short) 8);
		clusterImage.setDescription(MetaAnalysisTools.CLUSTER_DESCRIPTION);
		clusterImage.setIntent((short) 0, "Clusters");

		imageSize = nii.getVoxelCount();
		nSteps = 3;
		fraction = (float) 1/nSteps;
		
		stop = false;
		minVoxels  = 1;
		
		voxelVolume = nii.getVoxelVolume();
	}
	
	
	public void initThread(View v, NiftiImage nii, int minClusterVol) {
		initThread(v, nii);
		// Volume is converted to voxels by rounding up; for example, 100 mm³ with 8 mm³ voxels
		// gives ceil(12.5) = 13.
		minVoxels = (int) Math.ceil( minClusterVol / voxelVolume );
		
		if (minVoxels < 1) {
			System.err.println("getClustersOnly: min cluster volume must be a positive number");
			minVoxels = 1;
		}
	}
	
	public void initThread(View v, NiftiImage nii, float recommended) {
		initThread(v, nii);
		recommendedFraction = recommended;

		// Values outside the open interval (0,1) are rejected, and a one-voxel minimum is used
		// instead.
		if (recommendedFraction <= 0 || recommendedFraction >= 1) {
			System.err.println("getClustersOnly: unexpected min cluster recommended value " + recommended);
			minVoxels = 1;
			recommendedFraction = 0;
		}
	}
	
	public NiftiImage getThresholdedImage() {
		return original;
	}
	
	public NiftiImage getClustersImage() {
		return clusterImage;
	}
	
	public int[] getClusterVoxelCounts() {
		return clusterSizes;
	}
	
	@Override
	public void update(String message) {
		// get called by the communicating view
	}
	
	public static void main(String[] args) {
		getClustersOnly clust = new getClustersOnly();
		clust.cli(args);
		clust.start();
	}
	
	@Override
	public void cli(String[] args) {
		
		if (args == null || args.length < 1) {
			System.out.println("required arguments: ALE_Image");
			System.out.println("optional arguments: -min=(volume in mm^3), -out=(output name)");
			System.exit(0);
			return;
		}
		
		TextView text = new TextView(this);
		debug = false;
		// args[0] is always the image; -out= and -min= may appear anywhere and are case-sensitive,
		// with later ones winning.
		String imageName = args[0];
		outputName = NiftiImage.removeExtension(imageName) + "_clust";
		String minVol = "1";
		
		for (String s : args) {
			if (s.startsWith("-out=")) outputName = s.substring(5);
			if (s.startsWith("-min=")) minVol = s.substring(5);
		}
		
		if (!NiftiImage.hasExtension(outputName)) outputName = NiftiImage.appendExtension(outputName);
		
		NiftiImage image = NiftiImage.readNiftiImage(imageName);
		
		if (image == null) {
			System.out.println("unable to read image: " + imageName);
			System.exit(0);
			return;
		}
		
		int vol = 1;
		
		try {
			vol = Integer.parseInt(minVol);
		} catch (Exception e) {
			System.out.println("unable to parse integer: " + minVol);
			System.exit(0);
			return;
		}
		
		initThread(text, image, vol);
	}
	
	@Override
	public void finish() {
		clusterImage.save(outputName);
	}
	
	@Override
    public void run() {
		
		if (stop || original == null) return;
		
		float[] image = original.getFloatImage();
		// Float data is used directly; other types are converted to a float array first.
		if (image == null && original.getDataType() != 16) {
			image = original.convertToFloatImage();
		}
		
		int[]   clusterValues = new int[image.length];
		
		short[] dim = original.getDimensions();
		// dim[1..3] are the x, y and z sizes, following the NIfTI dim layout.
		int x = dim[1];
		int y = dim[2];
		int z = dim[3];
		
		if (x*y*z != image.length) {
			System.out.println("image not the proper size");
			return;
		}
		
		setProgressString("Scanning for clusters: %");
		
		/* to find clusters - scan horizontally, line by line
		 *   if current point is zero, cluster index is 0
		 *   if current point is not zero,
		 *      if a neighbor has a non-zero cluster index, then it gets that same cluster index
		 *      else, make up a new index
		 *   if more than one direction has a cluster index value and they aren't the same number, keep track of that union
		 */
		
		intTree tree = new intTree();
		
		int d=0,e=0,f=0,g=0,h=0,l=0,m=0,n=0,o=0,p=0; // only used if diagonals == true
		int[] neighborLabels;
		
		if (!diagonals) neighborLabels = new int[3];
		else            neighborLabels = new int[13];
		
		int  nClusters = 0;
		for(int k=0; k<z; k++) {
			for(int j=0; j<y; j++) {
				
				if (isCancelled()) return;
				
				setProgress( fraction * (x*y*k + x*j) / imageSize );
				updateUI();
				
				for(int i=0; i<x; i++) {
					
					// x varies fastest, then y, then z.
					int index = x*y*k + x*j + i;
					clusterValues[index] = 0;
					
					if (image[index] == 0 || Float.isNaN(image[index])) {
					} else {
						
						float roundsToZero = 0.0000000001f;
						// Near-zero magnitudes are treated as background, and continue leaves
						// their label at 0.
						if (Math.abs(image[index]) < roundsToZero)  continue;
						
						// Only neighbours already visited in scan order are examined: the previous
						// voxel, the previous row and the previous slice, plus, when enabled, all
						// the diagonals among them (13 neighbours in all). A neighbour outside the
						// volume is replaced by the voxel itself, which is still labelled 0.
						int a = x*y*k + x*j + (i-1);
						int b = x*y*k + x*(j-1) + i;
						int c = x*y*(k-1) + x*j + i;
						
						if (diagonals) {
							d = x*y*k + x*(j-1) + (i-1);
							e = x*y*(k-1) + x*j + (i-1);
							f = x*y*(k-1) + x*(j-1) + i;
							g = x*y*(k-1) + x*(j-1) + (i-1);
							h = x*y*k + x*(j-1) + (i+1);
							l = x*y*(k-1) + x*j + (i+1);
							m = x*y*(k-1) + x*(j-1) + (i+1);
							n = x*y*(k-1) + x*(j+1) + (i-1);
							o = x*y*(k-1) + x*(j+1) + i;
							p = x*y*(k-1) + x*(j+1) + (i+1);
						}
						
						if (i==0) a = index;
						if (j==0) b = index;
						if (k==0) c = index;
						
						// Offsets that step past the volume's edge, including i+1 at x-1 and j+1
						// at y-1, are redirected to the voxel itself.
						if (diagonals) {
							if (i==0 || j==0) d = index;
							if (i==0 || k==0) e = index;
							if (j==0 || k==0) f = index;
							if (i==0 || j==0 || k==0) g = index;
							if (i==x-1 || j==0) h = index;
							if (i==x-1 || k==0) l = index;
							if (i==x-1 || j==0 || k==0) m = index;
							if (i==0 || j==y-1 || k==0) n = index;
							if (j==y-1 || k==0) o = index;
							if (i==x-1 || j==y-1 || k==0) p = index;
						}
						
						neighborLabels[0] = clusterValues[a];
						neighborLabels[1] = clusterValues[b];
						neighborLabels[2] = clusterValues[c];
						
						if (diagonals) {
							neighborLabels[3] = clusterValues[d];
							neighborLabels[4] = clusterValues[e];
							neighborLabels[5] = clusterValues[f];
							neighborLabels[6] = clusterValues[g];
							neighborLabels[7] = clusterValues[h];
							neighborLabels[8] = clusterValues[l];
							neighborLabels[9] = clusterValues[m];
							neighborLabels[10] = clusterValues[n];
							neighborLabels[11] = clusterValues[o];
							neighborLabels[12] = clusterValues[p];
						}
						
						int nonZeroCount = 0;
						
						for(int count=0; count<neighborLabels.length; count++) {
							if (neighborLabels[count] > 0) nonZeroCount++;
						}
						
						// A voxel with no labelled neighbour starts a new provisional label;
						// labels begin at 1, and 0 means background.
						if (nonZeroCount == 0) {
							nClusters++;
							clusterValues[index] = nClusters;
						} else {
							if (nonZeroCount > 1) {
								
								// Duplicate labels are zeroed pairwise so each distinct label is
								// counted once; for example, (3,0,3) leaves a single label 3.
								for(int count =0; count<neighborLabels.length-1; count++) {
									for (int count2 = count+1; count2<neighborLabels.length; count2++) {
										if (neighborLabels[count] == neighborLabels[count2]) {
											neighborLabels[count2] = 0;
										}
									}
								}
								
								nonZeroCount = 0;
								for(int count=0; count<neighborLabels.length; count++) if (neighborLabels[count] > 0) nonZeroCount++;
								
							}
							
							if (nonZeroCount == 1) {
								for(int count=0; count<neighborLabels.length; count++) {
									if (neighborLabels[count] > 0) {
										clusterValues[index] = neighborLabels[count];
										break;
									}
								}
							} else {
								
								int currentNeighbor = 0;
								int[] same = new int[nonZeroCount];
								
								for(int count=0; count<neighborLabels.length; count++) {
									if (neighborLabels[count] > 0) same[currentNeighbor++] = neighborLabels[count];
								}
								
								// With two or more distinct labels, the voxel takes the smallest;
								// for example, neighbours 5 and 2 give same = [2,5], the voxel
								// gets 2, and the pair is recorded as one cluster.
								Arrays.sort(same);
								
								tree.include(same);
								
								clusterValues[index] = same[0];
								
							}
						}
					}
				}
			}
		}
		
		setProgressString("Finding union of clusters: %");
		
		if (debug) {
			tree.print();
			System.out.println("condensing...");
		}
		
		tree.condense();
		
		if (debug) {
			tree.print();
		}
		
		// make a lookup table for relabeling the clusters
		int[] lookup = getLookupTable( tree, nClusters );
		
		if (debug) {
			System.out.println("lookup table:");
			for (int i = 0; i < lookup.length; i++) {
				System.out.print(lookup[i] + " ");
			}
			System.out.println();
		}
		
		// Indexed by representative label; entry 0 stays 0 because background voxels are skipped.
		int[] tally = new int[lookup.length];
		
		for(int i = 0; i < lookup.length; i++) {
			tally[i] = 0;
		}
		
		for(int index = 0; index < image.length; index++) {
			
			// Progress is updated once per slice.
			if (index % (x*y) == 0) {
				setProgress( fraction + fraction*index / imageSize );
				updateUI();
			}
			
			if (clusterValues[index] == 0) {
			} else {
				int value = clusterValues[index];
				clusterValues[index] = lookup[value];
				tally[clusterValues[index]]++;
			}
		}
		
		setProgressString("Sorting Clusters: %");
		setProgress( 2*fraction );
		updateUI();
		
		// make a recommended number of voxels based on a recommended percentage of the total volume
		if (recommendedFraction > 0) {
			
			int totalVoxels = 0;
			
			
			for(int i=0; i<tally.length; i++) totalVoxels += tally[i];
			
			// For example, a fraction of 0.05 and 1000 labelled voxels give floor(50)+1 = 51
			// voxels.
			minVoxels = (int) (Math.floor( recommendedFraction * totalVoxels )) + 1;
			
			volumeAboveThreshold = Math.round( totalVoxels * voxelVolume );
		}
		
		int realClusters = 0;
		lookup = new int[tally.length];
		
		// -1 marks a cluster that is kept but not yet ranked, and 0 marks one that is dropped;
		// lookup[0] stays 0 so background remains 0.
		for (int i=1; i<lookup.length; i++) {
			lookup[i] = -1;
			if (tally[i] < minVoxels) lookup[i] = 0;
			else realClusters++;
		}
		
		clusterSizes = new int[realClusters];
		
		// Selection by size: each pass ranks the largest unranked cluster. Because the comparison
		// is strict and starts from tally[0] = 0, ties go to the lower label; tallies (4,9,4) rank
		// as labels 2, 1, 3.
		for (int sort = 1; sort<=realClusters; sort++) {
			
			int maxIndex = 0;
			
			for (int j=1; j<lookup.length; j++) if (lookup[j] == -1) {
				if (tally[j] > tally[maxIndex]) maxIndex = j;
			}
			
			clusterSizes[sort-1] = tally[maxIndex];
			lookup[maxIndex] = sort;
		}
		
		/*
		 * relabel the clusters using the lookup table, zero voxels of clusters below the minimum size
		 */
		int voxelTally = 0;
		
		for (int i=0; i<clusterValues.length; i++) {
			int clust = clusterValues[i];
			if (clust != 0) {
				clusterValues[i] = lookup[clust];
				// A voxel whose cluster was dropped is cleared in the float image as well as in
				// the label image.
				if (clusterValues[i] == 0) image[i] = 0;
				else voxelTally++;
			}
		}
		
		// The volume counts only voxels in kept clusters, times the voxel volume, rounded.
		volumeAboveThreshold = Math.round( voxelVolume * voxelTally );
		
		clusterImage.setImage(clusterValues);
		clusterImage.setMinMax(0, realClusters);
		original.setImage(image);
		
		setDone();
        updateUI();
	}
	
	public int getVolumeAboveThreshold() {
		return volumeAboveThreshold;
	}
	
	/**
	 * Starts as identity. For each stored list, any later list whose first element appears in it
	 * is folded in and removed. Every member of each surviving list is then mapped to that list's
	 * first element; for example, [2,5] and [5,7] become [2,5,7], so 5 and 7 map to 2.
	 */
	private int[] getLookupTable(intTree tree, int nClusters) {
		
		int[] lookup = new int[nClusters+1];
		
		for (int i=0; i<=nClusters; i++) {
			lookup[i] = i;
		}
		
		int length = tree.size();
		for (int i=0; i<length; i++) {
			intList list = tree.getAt(i);
			
			for (int j=1; j<list.size(); j++) {
				int next = list.getAt(j);
				
				if (tree.has(next)) {
					intList current = tree.getByFirst(next);
					
					for (int k=1; k<current.size(); k++) {
						int move = current.getAt(k);
						if (!list.has(move)) list.add(move);
					}
					
					tree.remove(next);
					
					// Refreshing length after a removal keeps the outer loop bound matching the
					// shrunken tree.
					length = tree.size();
				}
			}
		}
		
		for (int i=0; i<tree.size(); i++) {
			
			intList list = tree.getAt(i);
			int first = list.getFirst();
			
			for (int j=0; j<list.size(); j++) {
				int current = list.getAt(j);
				lookup[current] = first;
			}
		}
		
		return lookup;
	}
}
