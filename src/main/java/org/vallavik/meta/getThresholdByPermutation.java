package org.vallavik.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

/**
 * Permutation thresholding.
 * permute foci locations
 * build null distribution
 * threshold the ALE image
 * <br>Threshold method 4 is cluster-level FWE, method 5 is FWE by maximum ALE.
 */
public class getThresholdByPermutation extends ProgressThread implements View
   {

   /** record only the largest cluster of each permutation, or all clusters. */
   private boolean MAX_ONLY = true;
   private boolean equilibrium = false;
   private boolean allowStoppingEarly = false;
   private int lastSizeIndex;
   /** first guess at number needed before equilibrium.
    * if we want 0.01 then we should have at least 100 */
   private int equilibriumCheck = 10;
   /**
    * Ring buffer of recent minimum cluster sizes in voxels. It is sized in run() and filled with
    * -1 until it is written.
    */
   private int[] lastSizes;
   private FociList foci;
   private NiftiImage mask;
   private NiftiImage aleImage;
   private NiftiImage pvalImage;
   private int[] maskHash;
   private float voxelVolume = 0f;
   private int thresholdMethod = 0;
   private float thresholdValue = 0.0f;
   private int clusterFormingMethod = 1;
   private float clusterFormingValue = 0.001f;
   private int nPermutations = 1000;
   private boolean nonAdd = true;
   /** current ALE being constructed */
   private getALE2 ale;
   /** current threshold being constructed */
   private getThreshold2 gthresh;
   private Random randy;
   /** voxel indices available for random foci placement */
   private int[] grayHash;
   /** current permutation; -1 for the initial step */
   private int iteration;
   /** used for FWE correction by cluster size */
   private ArrayList<Integer> sizeDistribution;
   /** used for FWE correction by max ALE - of entire image */
   private ArrayList<Float> aleMaxDistribution;
   /** cached cluster voxel counts from thresholded image */
   private int[] realSizes = null;
   /** number of voxels required to qualify as a cluster (or minimum volume/image voxel volume) */
   private int minClusterVoxels;
   /** minimum volume of voxel clusters (in mm3) - default/min = 1 */
   private int minClusterVolume;
   /** measure of thresholded size */
   private int volumeAboveThreshold = 0;
   /** results ALE value threshold */
   private float minAleThreshold = 0.0f;
   /** thresholded image results */
   private NiftiImage threshImage;
   /** cluster id image results */
   private NiftiImage clustImage;
   private String threshPrefix;
   private String clustPrefix;

   public getThresholdByPermutation()
      {
      setThreadName("getThreshold2");
      setProgressString("Thresholding: %");
      }

   /** @param args cli */
   public static void main(String[] args)
      {
      getThresholdByPermutation t = new getThresholdByPermutation();
      t.cli(args);
      t.start();
      }

   protected void cli(String[] args)
      {
      System.err.println("getThresholdByPermutation: command-line not yet supported");
      }

   /**
    * prepare for a run
    */
   public void initThread(View view, NiftiImage mask, FociList f, NiftiImage ale, NiftiImage pval)
      {
      setView(view);
      foci = f;
      randy = new Random(System.currentTimeMillis()); // clock entropy
      this.mask = mask;
      maskHash = NiftiUtils.getMaskHash(mask);
      voxelVolume = mask.getVoxelVolume();
      aleImage = ale;
      pvalImage = pval;
      threshImage = null;
      clustImage = null;

      aleMaxDistribution = new ArrayList<Float>(nPermutations);
      sizeDistribution = new ArrayList<Integer>(nPermutations);
      lastSizeIndex = 0;
      equilibrium = false;
      // -1 marks an extra first step. For method 4 it thresholds the real ALE image to get the
      // real cluster sizes before any permutation runs.
      iteration = -1; // hack for initial extra step to get minimum cluster voxel count
      minClusterVoxels = 1; // minimum - 1 voxel
      minClusterVolume = 1; // minimum - 1 cubic mm
      }

   /**
    * new random thru clone etc.
    * will sequentially replace current foci with recombined random
    */
   private FociList getRandomFoci(FociList f)
      {
      // The copy keeps the list's size and per-focus structure, and each focus is then replaced by
      // an independent random voxel. Every permutation therefore has the same number of foci as
      // the real data.
      FociList random = new FociList(f);
      // A name of its own keeps getALE2 from taking the real data's maps in activationMaps as this
      // permutation's maps, and from deleting them afterwards.
      random.setName("permutation");
      for (int fid = 0; fid < random.size(); fid++)
         {
         Foci rnd = getRandomFoci();
         random.setFoci(fid, rnd);
         }
      return random;
      }

   /**
    * produce one new random location.
    * @see #setGrayMaskAndThreshold(NiftiImage, float)
    */
   private Foci getRandomFoci()
      {
      int r;
      if (grayHash == null)
         {
         // If setGrayMaskAndThreshold was never called, random foci are drawn from every non-zero
         // mask voxel. This is computed once and cached.
         grayHash = NiftiUtils.getMaskNonZero(mask);
         System.out.println("getThresholdByPermutation: WARNING - using mask as gray " + grayHash.length);
         }
      r = randy.nextInt(grayHash.length); // pick random
      return mask.getVoxel(grayHash[r]);
      }

   // debug only
   private void testRandomFoci(NiftiImage nii)
      {
      int count;
      String name = nii.getName();
      int[] hashAbove = NiftiUtils.getMaskAbove(nii, 0.100f);
      int[] hashNonZ = NiftiUtils.getMaskNonZero(nii);
      System.err.println("testRandomFoci " + name + ", >0 " + hashNonZ.length + ", >0.1f " + hashAbove.length);
      count = 0;
      for (int i = 0; i < grayHash.length; i++)
         {
         int index = grayHash[i];
         Foci f = mask.getVoxel(index);
         if (f.value > 0)	count++;
         }
      System.err.println("ThreshByPerm.randomFoci: " + count + " of " + grayHash.length + " valid");
      }

   public void update(String message)
      {
      int actualPermutations = nPermutations;		// living in the present
      int actualIteration = iteration;				//
      if (thresholdMethod == 5)
         {
         actualPermutations++;
         }
      else	{
         actualIteration++;
         actualPermutations += 2;
         // == 0 on first run, == 1 on first position result update (getThreshold2)
         }
      double iterationProgress;
      // The first and last steps run a getThreshold2 rather than an ALE, so their progress comes
      // from gthresh.
      if (!isFirstStep() && !isLastStep())	iterationProgress = ale.getProgress();
      else	iterationProgress = gthresh.getProgress();
      // Progress covers every step of the run. For method 4 there are nPermutations plus two
      // threshold passes, and iteration starts at -1, so it is shifted up by one. For example,
      // 1000 permutations at iteration 9 with the ALE half done gives (0.5 + 10) / 1002. Method 5
      // has no initial threshold pass, so only the final one is added.
      double prog = (iterationProgress + (float) actualIteration) / (float) actualPermutations;

      // ignore updates from an ALE of another iteration
      if (message.toLowerCase().startsWith("getale"))
         {
         try
            {
            // ALE threads are named "getALE <iteration>". The number after the space is compared
            // with the current iteration so that late messages from a previous permutation's ALE
            // cannot advance the loop twice.
            int index = message.indexOf(" ");
            String valString = message.substring(index + 1, message.length());
            if (iteration != Integer.parseInt(valString))
               {
               if (debug)	System.err.println("iteration " + iteration + " " + message);
               return; // avoid double start
               }
            }
         catch (Exception e)
            {
            System.err.println("getThresholdByPermutation.update(\"" + message + "\") iteration " + iteration);
            }
         setProgress(prog);
         updateUI();
         if (ale.isDone()) finishIteration();
         }
      else if ("getThreshold2".equals(message))
         {
         setProgress(prog);
         updateUI();
         // On the first step of method 4 the real data threshold feeds back into the loop. On the
         // last step it produces the results.
         if (gthresh.isDone())
            {
            if (isLastStep())
               {
               finishResults();
               }
            else if (isFirstStep())
               {
               finishIteration();
               }
            }
         }
      else	System.err.println("getThresholdByPermutation.update(\"" + message + "\") - unknown message");
      }

   private boolean isFirstStep()	{	return iteration == -1; }

   /**
    * Equilibrium can end the permutations before nPermutations is reached. The final threshold
    * then uses the distribution gathered so far.
    */
   private boolean isLastStep()	{	return iteration >= nPermutations || equilibrium;	}

   private void startIteration()
      {
      if (thresholdMethod == 4) // cluster-level FWE
         {
         if (isFirstStep())
            {
            startThreshold();
            }
         else if (isLastStep())
            {
            startThreshold();
            }
         else
            {
            startALE();
            }
         }
      else if (thresholdMethod == 5) // FWE by maximum ALE
         {
         if (isFirstStep())
            {
            // Method 5 needs no initial real-data threshold, so it skips straight to permutation
            // 0.
            iteration = 0;
            }
         if (!isLastStep())
            {
            startALE();
            }
         else
            {
            startThreshold();
            }
         }
      }

   private void startALE()
      {
      if (stop)
         {
         return;
         }
      FociList random = getRandomFoci(foci);
      if (GingerALE.forceMatlabSimon)
         random = NiftiUtils.forceMATLAB(random, mask); // preserve fid number
      ale = new getALE2();
      ale.initThread(this, mask, maskHash, random);
      ale.setNonAdditive(nonAdd);
      ale.setMinimumBinSize();
      ale.setThreadName("getALE " + iteration);

      int nThreads = Runtime.getRuntime().availableProcessors();
      ale.setMaxThreads(nThreads);

      if (thresholdMethod == 5)
         {
         // For max-ALE FWE, only the ALE map is needed from each permutation, because only its
         // maximum is recorded.
         ale.setALEOnly();
         ale.setRandomALE();
         }
      else if (thresholdMethod == 4)
         {
         // For cluster FWE, each permutation is thresholded with the same cluster-forming rule as
         // the real data, so null cluster sizes are comparable.
         ale.setThresholdMethod(clusterFormingMethod, clusterFormingValue);
         }
      else	System.out.println("getThresholdByPermutation.startALE - unexpected threshold option");

      ale.start();
      if (debug)
         System.err.println(iteration + " ALE using " + nThreads + " threads");
      }

   private void startThreshold()
      {
      if (thresholdMethod == 5 && !isLastStep())
         {
         System.out.println("getThresholdByPermutation.startThreshold - unexpected FWE iteration " + iteration);
         return;
         }
      if (thresholdMethod == 4 && !isFirstStep() && !isLastStep())
         {
         System.out.println("getThresholdByPermutation.startThreshold - unexpected cluster iteration " + iteration);
         return;
         }
      gthresh = new getThreshold2();
      if (thresholdMethod == 5)
         {
         // threshold at the ALE value taken from the max-ALE null distribution
         int method = 6;
         float value = getALEThreshold();
         int minVol = getMinClusterVolume();
         // If the FWE threshold is at or above the real image maximum, no voxel survives.
         if (value >= aleImage.getMax()) System.err.println("FWE " + value + " >= ALE max " + aleImage.getMax());
         gthresh.initThread(this, mask, aleImage, pvalImage, method, value, minVol);
         }
      if (thresholdMethod == 4)
         {
         if (isFirstStep())
            {
            // Using one voxel's volume as the minimum keeps every cluster in the initial real-data
            // pass, including single-voxel clusters. The full list of real sizes is then available
            // for the equilibrium check.
            int minVol = (int) (1f * voxelVolume); // shortcut
            gthresh.initThread(this, mask, aleImage, pvalImage, clusterFormingMethod, clusterFormingValue, minVol);
            }
         if (isLastStep())
            {
            // set threshold based on cluster size
            gthresh.initThread(this, mask, threshImage, getMinClusterVolume());
            }
         }
      gthresh.setHelperThread();
      gthresh.start();
      }

   private void finishIteration()
      {
      if (isLastStep())
         {
         System.out.println("getThresholdByPermutation.finishIteration - called on last step?");
         return;
         }
      if (thresholdMethod == 5 && !isFirstStep())
         {
         float max = ale.getAleImage().getMax();
         aleMaxDistribution.add(max);
         if (debug)
            {
            System.err.println(iteration + " adding " + max + " -> " + getALEThreshold());
            printDistribution(aleMaxDistribution);
            }
         }
      if (thresholdMethod == 4)
         {
         if (isFirstStep())
            {
            threshImage = gthresh.getResult();
            realSizes = gthresh.getClusterVoxelCounts();
            }
         else
            {
            int[] clusterSizes = ale.getClusterVoxelCounts();
            // only 1 iteration stored per permutation
            Integer max = 0;
            if (clusterSizes.length > 0)
               {
               // Relies on getALE2 returning cluster counts largest first.
               max = clusterSizes[0]; // largest cluster first
               }
            if (MAX_ONLY)
               {
               sizeDistribution.add(max);
               }
            else	// all cluster sizes rather than max
               {
               for (int clusterSize : clusterSizes)
                  sizeDistribution.add(clusterSize);
               }
            minClusterVoxels = getClusterSizeThreshold();
            // Voxel counts are converted to mm3 for getThreshold2. For example, 42 voxels of 8 mm3
            // each gives 336.
            minClusterVolume = Math.round(minClusterVoxels * voxelVolume);
            if (allowStoppingEarly)
               {
               // lastSizes is a ring buffer of the most recent minimum cluster sizes, sized in
               // run(). Entries stay -1 until the buffer is filled.
               lastSizes[lastSizeIndex++] = minClusterVoxels;
               lastSizeIndex %= lastSizes.length;
               checkForEquilibrium();
               }

            if (debug)
               {
               if (MAX_ONLY)
                  System.err.println(iteration + " adding " + max + " -> " + minClusterVoxels);
               else	System.err.println(iteration + " adding " + clusterSizes.length + "[] -> " + minClusterVoxels);
               printDistribution(sizeDistribution);
               }
            }
         }

      // The counter is advanced before startIteration, so isLastStep sees the completed count.
      iteration++;

      // The finished ALE's binned data is released before the next permutation allocates its own.
      if (ale != null)	ale.delete(); // remove binned volume from memory
      startIteration();
      }

   /**
    * estimate equilibration and set boolean.
    * standard deviation of the recent minClusterVoxels history
    * against the gap to the next larger and next smaller real cluster size
    */
   private void checkForEquilibrium()
      {
      // The check waits until the ring buffer holds one full window of real values.
      if (iteration < lastSizes.length)		return;
      if (!allowStoppingEarly)     return;
      float mean = 0;
      for (int i = 0; i < lastSizes.length; i++)
         mean += lastSizes[i];
      mean /= (float) lastSizes.length;
      float std = 0;
      for (int i = 0; i < lastSizes.length; i++)
         {
         float diff = lastSizes[i] - mean;
         std += diff * diff;
         }
      std /= (float) lastSizes.length;
      std = (float) Math.sqrt(std);
      float diff = 3 * std;
      int prev = -1;
      int next = -1;
      // realSizes is treated as descending. prev becomes the smallest real cluster still above the
      // current minimum, and next the largest real cluster below it.
      for (int i = 0; realSizes != null && i < realSizes.length; i++)
         {
         if (realSizes[i] > minClusterVoxels)	prev = realSizes[i];
         if (realSizes[i] < minClusterVoxels && next == -1)
            {
            next = realSizes[i];
            break;
            }
         }
      // Equilibrium means more permutations are unlikely to change which real clusters survive.
      // The current minimum must sit more than three standard deviations away from both
      // neighbouring real sizes. If there is no real cluster on either side, equilibrium is never
      // declared.
      if (prev != -1 && next != -1)
         if (prev - minClusterVoxels > diff && minClusterVoxels - next > diff)
            {
            equilibrium = true;
            }
      if (debug)
         {
         System.err.println(prev + " > " + minClusterVoxels + " > " + next + ", std=" + std);
         if (equilibrium)	System.err.println("equilibrium!");
         }
      }

   /**
    * debug only.
    */
   private void printDistribution(ArrayList<? extends Number> list)
      {
      System.err.println("step #" + iteration + " with " + list.size() + " values: ");
      int count = 0;
      Number lastVal = null;
      for (Number n : list)
         {
         if (!n.equals(lastVal))
            {
            if (count > 0)
               {
               if (count > 1)
                  {
                  System.err.print(lastVal + " x" + count + ", ");
                  }
               else	System.err.print(lastVal + ", ");
               }
            lastVal = n;
            count = 1;
            }
         else	count++;
         }
      if (count > 1)
         {
         System.err.println(lastVal + " x" + count);
         }
      else	System.err.println(lastVal);
      }

   /**
    * Turns an FWE alpha into a zero-based index in an ascending-sorted null distribution. For
    * alpha 0.05 and 10 values: 0.95 * 10 = 9.5, floored to 9, giving index 8. Results below zero
    * are clamped to 0, so very small distributions still return the smallest value.
    */
   private int getIndexFromFWE(float threshold, int size)
      {
      threshold = 1 - threshold; // 5% becomes 95%
      int ordinal = (int) Math.floor(threshold * size);
      int index = ordinal - 1; // ordinal to zero-based index
      if (index < 0) index = 0;
      return index;
      }

   private int getClusterSizeThreshold()
      {
      int nClusters = sizeDistribution.size();
      if (nClusters == 0)	return 1;
      // Sorting happens in place on the shared list. Later permutations append to it and it is
      // sorted again on the next call.
      Collections.sort(sizeDistribution);
      int index = getIndexFromFWE(thresholdValue, nClusters);
      // The value at the FWE index is the largest null cluster that still counts as chance, so a
      // real cluster must be at least one voxel bigger. For example, a 95th-percentile null size
      // of 41 voxels gives a minimum of 42.
      return sizeDistribution.get(index) + 1; // minimum threshold is one more than the best failing one
      }

   private float getALEThreshold()
      {
      int size = aleMaxDistribution.size();
      // With no permutations recorded yet, this returns the smallest positive float, which
      // excludes almost nothing.
      if (size == 0)	return Float.MIN_VALUE; // no permutations yet
      Collections.sort(aleMaxDistribution);
      int index = getIndexFromFWE(thresholdValue, size);
      // minimum threshold is one more than the best failing one, but in this case we do not add an additional bin
      minAleThreshold = aleMaxDistribution.get(index);
      return minAleThreshold;
      }

   private void finishResults()
      {
      threshImage = gthresh.getResult();
      clustImage = gthresh.getClustersImage();
      volumeAboveThreshold = gthresh.getVolumeAboveThreshold(); // set in getThreshold2

      if (debug)
         {
         int[] clusterSizes = gthresh.getClusterVoxelCounts();
         System.err.println("Thresholded Image Cluster Sizes (voxels):");
         for (int i = 0; i < clusterSizes.length; i++)
            System.err.print(clusterSizes[i] + "\t");
         if (clusterSizes.length == 0) System.err.print("None");
         System.err.println();
         testRandomFoci(mask);
         }
      // add meta attribute data
      String extThresh = "";
      switch (thresholdMethod)
         {
      case 4:
         extThresh += "<cluster>" + thresholdValue + "</cluster>";
         extThresh += "<permutations>" + nPermutations + "</permutations>";
         String clusterForming = MetaAnalysisTools.getThreshName(clusterFormingMethod, clusterFormingValue);
         extThresh += "<formingMethod>" + clusterForming + "</formingMethod>";
         break;
      case 5:
         extThresh += "<fwe>" + thresholdValue + "</fwe>";
         extThresh += "<permutations>" + nPermutations + "</permutations>";
         extThresh += "<ale>" + minAleThreshold + "</ale>";
         break;
      default:
         // not meta thresholded
         }
      // This is the minimum cluster volume in mm3 for the extension metadata.
      float volume = getMinClusterVolume();
      if (volume > 0f) extThresh += "<minVol>" + volume + "</minVol>";
      String ext = threshImage.getExtensionString();
      // The threshold metadata is appended only when the image already carries an extension
      // string.
      if (ext != null)
         {
         threshImage.setExtension(ext + extThresh + "\n");
         threshImage.setDescription(MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION);
         }
      ext = clustImage.getExtensionString();
      if (ext != null)
         {
         clustImage.setExtension(ext + extThresh + "\n");
         clustImage.setDescription(MetaAnalysisTools.CLUSTER_DESCRIPTION);
         }
      setDone();
      updateUI();
      }

   /** for graceful exits */
   public void stopPlease()
      {
      if (ale != null)
         {
         ale.stopPlease();
         }
      if (gthresh != null)
         {
         gthresh.stopPlease();
         }
      super.stopPlease();
      }

   /**
    * Short central controller.
    * @see #initThread(View, NiftiImage, FociList, NiftiImage, NiftiImage)
    */
   public void run()
      {
      if (isCancelled())	return; // expired tracker
      if (mask == null || foci == null || aleImage == null)	return;
      // Method 4 needs the p-value image for the initial cluster-forming threshold.
      if (thresholdMethod == 4 && pvalImage == null)	return;
      // minimum 1 cluster forming position
      // or 1 alpha position for FWE
      int resolution = Math.round(1 / thresholdValue);
      int fraction = nPermutations / 10;
      equilibriumCheck = Math.max(resolution, fraction);
      // set memory for last 10% or resolution (minValue)
      lastSizes = new int[equilibriumCheck];
      Arrays.fill(lastSizes, -1);
      startIteration();
      updateUI();
      }

   public void setImages(NiftiImage ale, NiftiImage pval)
      {
      aleImage = ale;
      pvalImage = pval;
      }

   /**
    * make a set of replacement mask coordinates based on a threshold of another image,
    * used for random foci placement.
    * when forcing MATLAB behaviour the non-zero mask voxels are used instead.
    * @see #getRandomFoci()
    * @see #startALE()
    * @param g mask for random foci placement.
    */
   public void setGrayMaskAndThreshold(NiftiImage g, float threshold)
      {
      // When matching MATLAB behaviour, the supplied image and threshold are ignored, and foci are
      // placed on all non-zero voxels of the analysis mask.
      if (GingerALE.forceMatlabSimon)
         {
         g = mask;
         grayHash = NiftiUtils.getMaskNonZero(g);
         }
      else
         {
         // The threshold image is expected to share the mask's voxel indexing, because indices in
         // grayHash are looked up through mask.getVoxel.
         grayHash = NiftiUtils.getMaskAbove(g, threshold);
         }

      if (debug)
         {
         System.out.println("getThresholdByPermutation.setGrayMaskAndThreshold " + threshold + ", " + grayHash.length + " voxels");
         testRandomFoci(g);
         }
      }

   /**
    * experimental. if not set, on by default
    */
   public void setNonAdditive(boolean nonAdditive)
      {
      this.nonAdd = nonAdditive;
      }

   public int getPermutations()	{	return nPermutations;	}

   public int getIterations()	{	return iteration;	}

   public int getThresholdMethod()	{	return thresholdMethod;	}

   public float getThresholdValue()	{	return thresholdValue;	}

   /**
    * pass into ALEs
    */
   public int getClusterFormingMethod()	{	return clusterFormingMethod;	}

   public float getClusterFormingValue()	{	return clusterFormingValue;	}

   public void setThresholdMethod(int method, float value, int permutations)
      {
      thresholdMethod = method;
      thresholdValue = value;
      nPermutations = permutations;
      }

   /**
    * for FWE cluster correction.
    * clusterFormingMethod gets set based on this.
    */
   public void setClusterFormingThreshold(int method, float value)
      {
      clusterFormingMethod = method;
      clusterFormingValue = value;
      }

   public int getVolumeAboveThreshold()
      {
      return volumeAboveThreshold;
      }

   /**
    * minimum volume is 1mm3 and can be set
    */
   public void setClusterMinVolume(int mmCubed)
      {
      // voxelVolume is set in initThread, so this must be called after it. Earlier calls are ignored.
      if (voxelVolume < 1f)
         {
         System.err.println("getThresholdByPermutation.setClusterMinVolume - image voxel volume undefined");
         return;
         }
      minClusterVolume = mmCubed;
      // The volume is rounded to whole voxels. For example, 100 mm3 with 8 mm3 voxels gives 12.5,
      // which becomes 13.
      minClusterVoxels = Math.round(mmCubed / voxelVolume);
      System.err.println("getThreshByPerm: setting min cluster volume " + minClusterVolume + "mm " + minClusterVoxels + " voxels");
      }

   /** in mm3 */
   public int getMinClusterVolume()	{	return minClusterVolume;	}

   /**
    * ALE threshold found by the FWE permutations.
    * @see #minAleThreshold
    * @see #finishResults()
    */
   public float getMinThresholdedValue() {	return minAleThreshold;	}

   /**
    * @see #finishResults()
    * @return thresholded image, but not cluster image */
   public NiftiImage getResult()
      {
      return threshImage;
      }

   public NiftiImage getClustersImage()
      {
      return clustImage;
      }

   public void finish()
      {
      NiftiImage nii;
      nii = getResult();
      nii.save(threshPrefix);
      nii = getClustersImage();
      nii.save(clustPrefix);
      }

   }
