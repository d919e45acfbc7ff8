package org.vallavik.meta;

import java.io.File;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.ByteConverter;
import org.vallavik.util.FileLoaderThread;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

/**
 * Computes ALE, P value and Z score images from a foci list, calculating the
 * activation maps in parallel threads.
 */
public class getALE2 extends ProgressThread implements View {

	private boolean debug2 = false;

	private NiftiImage maskNii; // mask image

	private int nVoxelsInMask, nVoxelsTotal; // how many in mask, how many in
												// everything

	private FociList foci = null; // experiments/foci

	private int nFoci; // number of foci

	private getActivationMap[] maps; // one activation map per experiment

	private int nExp, // number of experiments
			nStarted, // number of maps started
			nDone, // number of maps completed
			nRunning, // number of maps being calculated
			maxThreads; // maximum number of simultaneously running

	private double maxPossibleUnion = 0.0;

	private File[] mapsOnDisk; // existing/temporary map files

	private boolean useUnion; // use union or sum of maps

	private int[] interesting = null; // these indices are stored independently

	private float[][] expInteresting = null; // each experiment's values for
												// interesting voxels

	private int[] maskHash; // index of 3D voxel for every voxel in this volume

	private byte[] byteBuffer; // store a map, here

	private float[] ale; // image of scores, before converted to nifti

	private boolean NO_P_VALUES = false; // set true: only calculate ALE images

	private boolean NO_ALE_MAPS = false; // set true: don't save activation maps to disk

	private double binSize = 0.00001; // P Value bin size, smaller = slower +
										// more accurate

	private NiftiImage aleImage, // the underlying ALE value
			pvalImage, // P value of this ALE
			zImage; // Z-score of these P values
	private String aleName, pvalName, zName;

	private NiftiImage threshAleImage, // ALE value above a threshold
			threshZImage, // Z-score above a threshold
			threshClustImage; // int index of each cluster (if above min size)
	private String threshAleName, threshZName, threshClustName;

	private int thresholdMethod = 0;

	private float thresholdValue; // magnitude of the threshold

	private getThreshold2 thresh2; // the threshold thread, if not permuting

	private int clusterSize = 1; // minimum volume of an acceptable cluster

	private getThresholdByPermutation threshByPerm; // permutation threshold thread, or null

	private int permutations = 0; // number of permutations, or 0

	private int clusterFormingMethod = 0;

	private float clusterFormingValue; // threshold of voxels included in a cluster

	private int[] clustSizes;

	// weighting on progress indicator
	private double weightMap, weightUnion, weightHisto, weightFile, weightALE, weightP,
			weightThreshold;

	private HistogramQueue histoQueue; // counts numbers of each ALE value

	private boolean histoStarted = false; // ensure histo thread only started once

	private FileLoaderThread fileLoader; // load written maps into queue

	private UnionQueue unionQueue; // add maps as they're available

	/**
	 * Main method for running ALE stand-alone
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		getALE2 ale = new getALE2();
		ale.cli(args);
		ale.start();
	}

	/**
	 * default constructor
	 */
	public getALE2() {
		this.setThreadName("getAle");
		this.setProgressString("ALE: %");
	}

	/**
	 * parses command line args for a command line version of the tool
	 * 
	 * @param args
	 */
	protected void cli(String[] args) {
		if ((args == null) || (args.length < 1)) {
			System.err.println("getALE2 usage:");
			System.err.println("\tFoci_Text - name of text file with foci data");
			System.err.println("optional parameters:");
			System.err.println("\t-mask=Mask_Image");
			System.err.println("\t-ale=ALE_Prefix");
			System.err.println("\t-pval=PVal_Prefix");
			System.err.println("\t-nonadd - use Turkeltaub's nonadditive method");
			System.err.println("\t-noPVal - don't create a P value result image");
			System.err.println("Thresholding Method, chose at most one:");
			System.err.println("(If none chosen, no thresholded image will be saved)");
			System.err.println("\t-p=value - Uncorrected P Value");
			System.err.println("\t-pN=value - FDR pN Value");
			System.err.println("\t-pID=value - FDR pID Value");
			System.err.println("Permutation-Based Thresholding Method:");
			System.err.println("\t-perm=Number of Permutations");
			System.err.println("\t-fwe=value - Family-wise Error Rate");
			System.err.println("\t-clust=value - Cluster-level Inference Rate");
			System.err.println("Minimum Clust Volume (mm^3):");
			System.err.println("\t(Appropriate with all methods except Cluster-level Inference)");
			System.err.println("\t-minVol=value - Cubic millimeters of the smallest allowed cluster");
			System.exit(0);
		}

		/* get the foci text */
		String fociName = args[0];
		String maskName = "Tal_wb.nii";
		String defaultName = fociName;
		if (defaultName.endsWith(".txt"))
			defaultName = defaultName.substring(0, defaultName.length() - 4);

		aleName = defaultName + "_ALE";
		pvalName = defaultName + "_PVal";
		zName = defaultName + "_Z";
		threshAleName = null;
		threshZName = null;
		threshClustName = null;

		int threshMethod = 0;
		boolean additive = true;
		String threshValueS = "";
		String permS = "";
		String permThreshS = "";
		int permMethod = 0;
		String minVolS = "";

		// read command line options
		int i;
		String lower;
		for (i = 1; i < args.length; i++) {
			// Options match case-insensitively, but values are cut from the original argument, so
			// file names keep their case.
			lower = args[i].toLowerCase();

			if (lower.startsWith("-mask=")) {
				maskName = args[i].substring(6);
				continue;
			}

			if (lower.startsWith("-ale=")) {
				aleName = args[i].substring(5);
				continue;
			}

			if (lower.startsWith("-pval=")) {
				pvalName = args[i].substring(6);
				continue;
			}

			if (lower.startsWith("-z=")) {
				zName = args[i].substring(3);
				continue;
			}

			if (lower.startsWith("-thresh=")) {
				threshAleName = args[i].substring(8);
				continue;
			}

			if (lower.startsWith("-threshz=")) {
				threshZName = args[i].substring(9);
				continue;
			}

			if (lower.startsWith("-nopval")) {
				NO_P_VALUES = true;
				continue;
			}

			if (lower.startsWith("-nonadd")) {
				additive = false;
				continue;
			}

			// Of -p, -pN and -pID, the last one given wins; the same holds for -fwe and -clust.
			if (lower.startsWith("-p=")) {
				threshValueS = args[i].substring(3);
				threshMethod = 1;
				continue;
			}

			if (lower.startsWith("-pid=")) {
				threshValueS = args[i].substring(5);
				threshMethod = 3;
				continue;
			}

			if (lower.startsWith("-pn=")) {
				threshValueS = args[i].substring(4);
				threshMethod = 2;
				continue;
			}

			if (lower.startsWith("-perm=")) {
				permS = args[i].substring(6);
				continue;
			}

			if (lower.startsWith("-fwe=")) {
				permThreshS = args[i].substring(5);
				permMethod = 5;
				continue;
			}

			if (lower.startsWith("-clust=")) {
				permThreshS = args[i].substring(7);
				permMethod = 4;
				continue;
			}

			if (lower.startsWith("-minvol=")) {
				minVolS = args[i].substring(8);
				continue;
			}

			System.err.println("unknown parameter: " + args[i]);
		}

		// parse somewhat-risky CLI arguments
		float threshValue = 0;
		float permThreshValue = 0;
		int nPerm = 0;
		int nMM = 0;

		if (threshMethod != 0) {
			try {
				threshValue = Float.parseFloat(threshValueS);
			} catch (Exception e) {
				System.err.println("unable to read thresholding value: " + threshValueS);
				threshMethod = 0;
			}
		}

		// Permutation thresholding needs both a readable value and a readable -perm count, and
		// either one failing disables it.
		if (permMethod != 0) {
			try {
				permThreshValue = Float.parseFloat(permThreshS);
			} catch (Exception e) {
				System.err.println("unable to read thresholding value: " + permThreshS);
				permMethod = 0;
			}

			try {
				nPerm = Integer.parseInt(permS);
			} catch (Exception e) {
				System.err.println("unable to read permutation threshold value: " + permS);
				permMethod = 0;
			}
		}

		// A value below 1 becomes 1. An unreadable value leaves 0, which sets no minimum volume.
		if (!"".equals(minVolS)) {
			try {
				nMM = Integer.parseInt(minVolS);
				if (nMM < 1) {
					System.err.println("min volume must be a positive number");
					nMM = 1;
				}
			} catch (Exception e) {
				System.err.println("unable to read min cluster volume: " + minVolS);
				nMM = 0;
			}
		}

		// check and set default names of cluster files
		String threshDefault = defaultName;
		if (threshMethod != 0) {
			threshDefault += "_" + MetaAnalysisTools.getThreshName(threshMethod, threshValue);
		}
		if (permMethod != 0) {
			threshDefault += "_" + MetaAnalysisTools.getThreshName(permMethod, permThreshValue);
			threshDefault += "_" + MetaAnalysisTools.getPermutationName(nPerm);
		}
		if (threshAleName == null) {
			threshAleName = threshDefault + "_ALE";
		}
		if (threshZName == null) {
			threshZName = threshDefault + "_Z";
		}
		if (threshClustName == null) {
			threshClustName = threshDefault + "_clust";
		}

		// require nifti extensions on the images
		maskName = NiftiImage.appendExtension(maskName);
		aleName = NiftiImage.appendExtension(aleName);
		pvalName = NiftiImage.appendExtension(pvalName);
		zName = NiftiImage.appendExtension(zName);
		threshAleName = NiftiImage.appendExtension(threshAleName);
		threshZName = NiftiImage.appendExtension(threshZName);
		threshClustName = NiftiImage.appendExtension(threshClustName);

		/* get the foci */
		File fociFile = new File(fociName);
		if (!fociFile.exists()) {
			System.err.println("unable to find foci text: " + fociName);
			System.exit(0);
		}

		FociList list = new FociList();
		list.read(fociFile);
		if (list.size() < 1) {
			System.err.println("unable to read foci text: " + fociName);
			System.exit(0);
		}

		/* get the mask */
		NiftiImage mask = NiftiImage.readNiftiImage(maskName);
		if (mask == null) {
			mask = NiftiImage.readNiftiResource(maskName);
		}
		if (mask == null) {
			System.err.println("unable to read mask image: " + maskName);
			System.exit(0);
		}

		// check for reference matching
		String refMask = "";
		String tag = "Reference=";
		String ext = mask.getExtensionString();
		// The reference is the text after "Reference=" up to the next newline or the end. A
		// mismatch with the foci only prints a warning.
		if ((ext != null) && (ext.indexOf(tag) != -1)) {
			int start = ext.indexOf(tag) + tag.length();
			refMask = ext.substring(start, (ext + "\n").indexOf("\n", start));
		}

		String refFoci = list.getReferenceSpace();
		if (refFoci != null) {
			if (!refMask.equals(refFoci)) {
				System.err.println("Warning: mask reference space does not match foci reference space");
			}
		}

		// initialize a text view
		TextView text = new TextView(this);

		/* initialize the thread */
		this.initThread(text, mask, list);
		this.setNonAdditive(!additive);

		// Permutation settings replace any plain threshold method. In that case -p, -pN or -pID
		// only serves as the cluster-forming threshold for -clust.
		if (permMethod != 0) {
			String grayName;
			// The gray-matter mask follows the mask's reference space, and anything not ending in
			// Talairach uses the MNI mask.
			if (refMask.endsWith("Talairach")) {
				grayName = "Tal_gray.nii";
			} else
				grayName = "MNI_gray.nii";

			NiftiImage graymask = NiftiImage.readNiftiImage(grayName);
			if (graymask == null)
				graymask = NiftiImage.readNiftiResource(grayName);

			if (graymask == null) {
				System.err.println("unable to read mask image: " + grayName);
				System.exit(0);
			}

			// Must come before setThresholdPermutations, whose progress weights replace the ones
			// set here.
			this.setThresholdMethod(permMethod, permThreshValue);
			if (permMethod == 5)
				this.setThresholdPermutations(nPerm, graymask);

			if (permMethod == 4)
				this.setThresholdPermutations(nPerm, graymask, threshMethod, threshValue);

		} else if (threshMethod != 0) {
			this.setThresholdMethod(threshMethod, threshValue);
		}

		if (nMM > 0) {
			this.setThresholdClusterMM(nMM);
		}
	}

	/**
	 * Set the mask and the list of foci. Must be called before starting
	 * thread.
	 * 
	 * @param v
	 * @param mask
	 * @param fociList
	 */
	public void initThread(View v, NiftiImage mask, FociList fociList) {
		this.initThread(v, mask, null, fociList, null);
	}
	
	public void initThread(View v, NiftiImage mask, FociList fociList, File[] existingMaps) {
		this.initThread(v, mask, null, fociList, existingMaps);
	}

	public void initThread(View v, NiftiImage mask, int[] hash, FociList fociList) {
		this.initThread(v, mask, hash, fociList, null);
	}

	/**
	 * Set the mask and the list of foci. Must be called before starting
	 * thread.
	 * 
	 * @param v
	 * @param mask
	 * @param hash
	 * @param fociList
	 * @param existingMaps
	 */
	private void initThread(View v, NiftiImage mask, int[] hash, FociList fociList,
			File[] existingMaps) {
		// Foci and mask must be set before the map files and queues below, which are sized from
		// nExp, nVoxelsTotal and nVoxelsInMask.
		this.setView(v);
		this.foci = fociList;
		this.nExp = fociList.getCount();
		this.nFoci = fociList.getSize();

		this.maskNii = mask;
		if (hash != null) {
			this.maskHash = hash;
		} else {
			// maskHash holds one full-volume index per mask voxel, and a supplied hash skips
			// recomputing it.
			this.maskHash = NiftiUtils.getMaskHash(mask);
		}
		this.nVoxelsTotal = maskNii.getVoxelCount();
		this.nVoxelsInMask = maskHash.length;

		maps = new getActivationMap[nExp];
		if (existingMaps != null) {
			this.setMapFiles(existingMaps);
		} else {
			this.setMapFiles(createMapFiles(foci));
		}

		// weight to indicate map and union are notably faster
		double sumALE = 1 + nFoci;
		// Maps cost about one unit per focus and the union one unit. For example, 99 foci give
		// weightMap 0.99 and weightUnion 0.01.
		weightMap = (double) nFoci / sumALE;
		weightUnion = 1.0 / sumALE;

		// adjust the importance of writing out each image to disk
		// use sqr root of histo time, for most variation in #exp & #vox
		// disk operations change a lot over different systems
		double slowDisk = 1000.0;
		// With 10 experiments and 250000 mask voxels, sumP = 10000 + 500, so weightHisto is about
		// 0.048 and weightFile about 0.952.
		double sumP = (double) nExp * slowDisk + Math.sqrt((double) nVoxelsInMask);
		weightHisto = Math.sqrt((double) nVoxelsInMask) / sumP;
		weightFile = (double) nExp * slowDisk / sumP;

		// usual relative weights on threaded and non-threaded progress
		if (NO_P_VALUES) {
			weightALE = 1.0;
			weightP = 0.0;
			weightThreshold = 0.0;
		} else {
			weightALE = 0.25;
			weightP = 0.75;
			weightThreshold = 0.00;
		}

		// number of threads
		this.nStarted = 0;
		this.nRunning = 0;
		this.nDone = 0;
		this.maxThreads = 1;

		unionQueue = new UnionQueue();
		unionQueue.initThread(this, nExp, nVoxelsTotal);
		unionQueue.setDebug(debug);

		histoQueue = new HistogramQueue();
		histoQueue.initThread(this, nExp, nVoxelsInMask);
		histoQueue.setDebug(debug);

		fileLoader = new FileLoaderThread();
		fileLoader.initThread(this, mapsOnDisk, histoQueue, maskHash);
		fileLoader.setDebug(debug);
		
		if (debug) {
			if (fileLoader.storeMapsAsImages()) {
				System.err.println("getALE2: saving maps as images, no byte buffer");
			} else {
				System.err.println("getALE2: saving maps as voxels, using byte buffer " + byteBuffer.length + " bytes");
			}
		}
	}

	/**
	 * Generates or finds files that will hold the activation maps, in the
	 * "activationMaps" directory if it exists, otherwise as temporary files.
	 * 
	 * @param list
	 *            original foci
	 * @return array of File objects for the maps
	 */
	private File[] createMapFiles(FociList list) {
		int nExp = list.getCount();
		File[] files = new File[nExp];

		try {

			File mapDirectory = new File("activationMaps");
			// Maps in activationMaps are named by list and experiment index and outlive the run,
			// so a later run with the same list can reuse them. Temporary files are removed at
			// exit instead.
			if (mapDirectory.exists() && mapDirectory.isDirectory()) {
				
				for (int e = 0; e < nExp; e++)
					files[e] = new File(mapDirectory, list.getName() + "_" + e + ".nii.gz");
				
			} else {
				
				for (int e = 0; e < nExp; e++) {
					files[e] = File.createTempFile(list.getName(), ".dat");
					files[e].deleteOnExit(); // clean up
				}
			}

		} catch (Exception io) {
			// On failure the remaining entries stay null.
			io.printStackTrace();
		}

		return files;
	}

	public File[] getMapFiles() {
		return mapsOnDisk;
	}

	public void setMapFiles(File[] maps) {
		mapsOnDisk = maps;
		for (int e = 0; debug2 && (e < mapsOnDisk.length); e++)
			System.out.println("map " + e + ": " + mapsOnDisk[e].getAbsolutePath());
		
		// During initThread the loader does not exist yet and receives the files when it is built;
		// later calls hand the new files on.
		if (fileLoader != null) {
			fileLoader.setFiles(mapsOnDisk);
		}
		
		if (!FileLoaderThread.isMapAnImage(maps)) {
			// Four bytes per mask voxel, used only by writeMapToDisk; image-format maps never need
			// it. nVoxelsInMask must already be set, which is why initThread sets the counts
			// before calling this.
			byteBuffer = new byte[4 * nVoxelsInMask];
		}
	}

	// set this option to skip saving the activation maps to disk
	public void setRandomALE() {
		NO_ALE_MAPS = true;
	}

	// set this option to only calculate the ALE image, without P values
	public void setALEOnly() {
		NO_P_VALUES = true;
		thresholdMethod = 0;
		// usual relative weights on threaded and non-threaded progress
		double sum = 1 + nFoci;
		weightMap = (double) nFoci / sum;
		weightUnion = 1.0 / sum;
		weightHisto = 0.0;
		weightFile = 0.0;
		weightThreshold = 0.0;
	}

	public void setThresholdMethod(int method, float value) {
		weightALE = 0.2;
		weightP = 0.75;
		weightThreshold = 0.05;

		thresholdMethod = method;
		thresholdValue = value;
	}

	public void setThresholdClusterMM(int volume) {
		clusterSize = volume;
	}

	private void initThresholdByPermutation(int nPermutations, NiftiImage grayMask) {
		permutations = nPermutations;
		if (permutations == 0) {
			threshByPerm = null;
			return;
		}

		// threshByPerm.initThread uses maskNii and foci, so initThread must have run first.
		threshByPerm = new getThresholdByPermutation();
		threshByPerm.initThread(this, maskNii, foci, null, null);
		threshByPerm.setGrayMaskAndThreshold(grayMask, 0.1f);

		// usual relative weights on threaded and non-threaded progress
		double sum = 1 + nExp + nPermutations;
		// Permutation runs dominate. For example, 10 experiments and 1000 permutations give sum
		// 1011, weightThreshold about 0.989 and weightALE about 0.001.
		weightALE = 1.0 / sum;
		weightP = (double) nExp / sum;
		weightThreshold = (double) nPermutations / sum;
	}

	public void setThresholdPermutations(int nPermutations, NiftiImage grayMask) {
		thresholdMethod = 5;

		initThresholdByPermutation(nPermutations, grayMask);
	}

	public void setThresholdPermutations(int nPermutations, NiftiImage grayMask,
			int clusterFormingMethod, float clusterFormingValue) {
		thresholdMethod = 4;

		this.clusterFormingMethod = clusterFormingMethod;
		this.clusterFormingValue = clusterFormingValue;
		initThresholdByPermutation(nPermutations, grayMask);
	}

	/**
	 * allows user to store individual voxels whose per-experiment values they
	 * want to plot below results.
	 * 
	 * @param hash
	 */
	public void setInterestingVoxels(int[] hash) {
		interesting = hash;
		int nVoxels = interesting.length;

		System.out.println("Saving " + nVoxels + " interesting voxels");

		// Sized by nExp, so this must be called after initThread.
		expInteresting = new float[nExp][nVoxels];
	}

	public float[][] getInterestingVoxels() {
		return expInteresting;
	}

	// larger bin size, for faster calculation of P values
	public void setMinimumBinSize() {
		// This is 100 times the default bin width of 0.00001.
		binSize = 0.001;
	}

	// the histograms require loop over total voxels, so better to
	// wait til all maps are complete. This only gets started once.
	private synchronized void initHistograms() {
		if (debug2) {
			System.err.println("getALE2: init histogram with " + maxPossibleUnion);
		}
		// Checked under the lock so the histogram and file loader threads start only once, even
		// when several finished maps reach here.
		if (histoStarted)
			return;

		histoStarted = true;
		// With NO_P_VALUES no histogram runs, so finishUnion creates the images instead of
		// finishHistogram.
		if (NO_P_VALUES)
			return;
		
		// maxPossibleUnion is complete here because every map has already passed finishMap.
		histoQueue.allocateMemory(maxPossibleUnion, binSize);
		histoQueue.start(); // one thread, listens to file loaders
		fileLoader.start(); // loads saved maps into the histogram queue
		setProgressString("P Values: %");
	}

	/**
	 * getActivationMaps thread will calculate modelled-activation probability
	 * for all foci, calculating for each voxel individually. Since this is done
	 * for many values, the threads are spun off individually.
	 * 
	 * @param max
	 */
	public void setMaxThreads(int max) {
		maxThreads = max;
		if (debug2)
			System.err.println("getALE2: max threads " + maxThreads);
	}

	/**
	 * @param useMax
	 *            true if using Turkeltaub et al.'s more accurate method
	 */
	public void setNonAdditive(boolean useMax) {
		useUnion = !useMax;
	}

	/**
	 * @return true if using Turkeltaub et al.'s more accurate method
	 */
	public boolean isNonAdditiveMethod() {
		return !useUnion;
	}

	// reference to current threshold object, null if using
	// permutation
	public getThreshold2 getThresholdObject() {
		return thresh2;
	}

	// if permutation threshold object, null otherwise
	public getThresholdByPermutation getThreshPermObject() {
		return threshByPerm;
	}

	public double[] getFWHM() {
		double[] fwhm = new double[nExp];
		for (int i = 0; i < nExp; i++)
			fwhm[i] = foci.getFWHM(i);

		return fwhm;
	}

	public int[] getSubjects() {
		int[] subj = new int[nExp];
		for (int i = 0; i < nExp; i++)
			subj[i] = foci.getSubjectsByExperiment(i);

		return subj;
	}

	/**
	 * @return name of the foci file used for this calculation
	 */
	public String getFociName() {
		if (foci != null)
			return foci.getName();

		return null;
	}

	/**
	 * @return number of foci, or zero if none
	 */
	public int getFociCount() {
		if (foci == null)
			return 0;

		return foci.size();
	}

	/*
	 * main algorithm begins here
	 */
	public void run() {
		if (maskNii == null) {
			System.err.println("getALE2 - missing the mask image");
			this.finish();
			return;
		}

		unionQueue.start(); //starts listening immediately

		// start activation maps threads
		// some maps may be already completed,
		// check whether they store the results as image files or
		// byte buffers.
		boolean storeMapsAsImages = fileLoader.storeMapsAsImages();
		for (int i = 0; i < nExp; i++) {
			// Only image-format maps are reused from disk. Temporary byte files exist as soon as
			// they are created, so without this check they would always look finished.
			if (storeMapsAsImages && mapsOnDisk[i].exists()) {
				maps[i] = null;
			} else {
				maps[i] = new getActivationMap();
				maps[i].setUnion(useUnion);
				maps[i].setDebug(debug);
			}
		}

		// start the first batch of threads
		for (int i = 0; i < maxThreads; i++)
			startNextThread();
	}

	/**
	 * start next map, or the histogram calculation once all maps are done
	 */
	private synchronized void startNextThread() {
		// Called once per thread slot by run and again after every finished map, so the histogram
		// branch can be reached more than once. initHistograms guards against a second start.
		if (nStarted < nExp) { // unstarted maps, dynamically allocate the work
			this.startNextMap();
		} else if (nDone == nExp) { // finish existing maps
			this.initHistograms();
		} else {
			// main thread will ignore updates from threads that finish
			if (debug)
				System.err.println("getALE2: started all threads");
		}
	}

	/**
	 * starts next map only if new thread can run
	 */
	private synchronized void startNextMap() {
		// don't overload the chip
		if ((nStarted >= nExp) || (nRunning >= maxThreads))
			return;

		int mapIndex = nStarted;
		getActivationMap m = maps[mapIndex];
		if (m == null) {
			System.out.println("NOT starting map " + mapIndex);
			// No thread runs for a map already on disk. finishMap reads it back and calls
			// startNextThread itself, so consecutive stored maps are handled one after another
			// within this call.
			nStarted++; // map already on disk, no thread needed
			nRunning++; // finishMap counts it off
			this.finishMap(mapIndex);

		} else {
			if (debug2)
				System.err.println("getALE2: starting #" + mapIndex);

			boolean okay = m.initThread(this, maskNii, foci, mapIndex);
			// The map is not counted as started, so the same index is tried again the next time a
			// running map finishes and calls startNextThread. maxThreads drops to the number now
			// running, so the retry waits for one of them.
			if (!okay) { // out of memory
				if (nRunning > 0) {
					setMaxThreads(nRunning);
				} else {
					setMaxThreads(1);
				}
				System.err.println("Out of memory starting #" + mapIndex);
				System.err.println("changing maxThreads to " + maxThreads);
				return;
			}

			nStarted++; // map thread actually has begun
			nRunning++;
			m.start();
			this.computeProgress();
		}
	}

	/**
	 * asks this thread and all of its helper threads to stop.
	 */
	public void stopPlease() {
		super.stopPlease();
		for (int i = 0; ((maps != null) && (i < nExp)); i++) {
			if (maps[i] != null)
				maps[i].stopPlease();
		}
		if (unionQueue != null)
			unionQueue.stopPlease();

		if (histoQueue != null)
			histoQueue.stopPlease();

		if (fileLoader != null)
			fileLoader.stopPlease();

		if (thresh2 != null)
			thresh2.stopPlease();

		if (threshByPerm != null)
			threshByPerm.stopPlease();
	}

	public void setDebug(boolean debug) {
		super.setDebug(debug);
		for (int i = 0; i < nExp; i++) {
			if (maps[i] != null)
				maps[i].setDebug(debug);
		}
		if (unionQueue != null)
			unionQueue.setDebug(debug);

		if (histoQueue != null)
			histoQueue.setDebug(debug);

		if (fileLoader != null)
			fileLoader.setDebug(debug);

		if (thresh2 != null)
			thresh2.setDebug(debug);

		if (threshByPerm != null)
			threshByPerm.setDebug(debug);
	}

	/**
	 * other threads call this method when their progress changes or they have
	 * finished. Updates the progress and moves on to the next step when a
	 * step is done.
	 */
	public synchronized void update(String message) {
		// Updates arriving after stopPlease are ignored, so no further stage starts.
		if (this.stop)
			return;

		this.computeProgress();
		// Map threads report as "getActivationMap" followed by a space and their index, which
		// updateMap parses.
		if (message.contains("getActivationMap")) {
			this.updateMap(message);

		} else if (message.equals("union")) {
			// finished current unification method
			if (unionQueue.isDone()) {
				this.finishUnion();
			}

		} else if (message.equals("histogram")) {
			// updated histograms with current map
			if (histoQueue.isDone()) {
				this.finishHistogram();
			}
			
		} else if (message.equals("fileLoader")) {
			// nothing to do, the histogram reports when it is finished
			
		} else if (message.equals("getThreshold2")) {
			// finished thresholding, finish thresholded images
			if (threshByPerm != null) {
				// Both threshold threads send the same "getThreshold2" message, so whichever one
				// exists and reports done finishes the thresholding.
				if (threshByPerm.isDone()) {
					this.finishThresholding();
				}
			}
			if (thresh2 != null) {
				if (thresh2.isDone()) {
					this.finishThresholding();
				}
			}

		} else {
			System.err.println("getALE2.update() Unknown message - " + message);
		}
	}

	/**
	 * listens for the finish of an activation map. Once all the maps are
	 * finished, start the histograms.
	 * 
	 * @param message
	 */
	private synchronized void updateMap(String message) {
		int i;
		try {
			String prefix = "getActivationMap ";
			String intS = message.substring(prefix.length(), message.length());
			i = Integer.parseInt(intS);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (maps[i].isDone())
			this.finishMap(i);
	}

	/**
	 * Saves the activation map as an image, unless its file already exists.
	 * 
	 * @param index
	 * @param nii
	 */
	private void saveMap(int index, NiftiImage nii) {
		float max = nii.getMax();
		if (debug)
			System.err.println("getALE2.save " + index + ", max = " + max);

		try {
			// An existing map file is never overwritten.
			if (!mapsOnDisk[index].exists()) {
				this.writeMapToDiskGz(index, nii);
			} else {
				System.err.println("getALE2.saveMap - map " + index + " already exists - "
						+ "NEW MAP IS NOT SAVED");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the float values of the activation map, using 4-byte floats.
	 * 
	 * @param index
	 * @param image
	 */
	private void saveMap(int index, float[] image) {
		// Starts at the smallest positive float, so an all-zero map reports that value rather than
		// 0.
		float max = Float.MIN_VALUE;
		for (int i = 0; i < image.length; i++)
			if (image[i] > max)
				max = image[i];

		if (debug)
			System.err.println("getALE2.save " + index + " " + image.length + " voxels, max = "
					+ max);

		if (fileLoader.storeMapsAsImages()) {
			System.err.println("getALE2.saveMap(int, float[]) doesn't work with NiftiImage");
		} else {
			try {
				this.writeMapToDisk(index, image);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void writeMapToDiskGz(int index, NiftiImage map) {
		long time = System.currentTimeMillis();
		if (debug2) {
			System.err.println("getALE2: writing ALE #" + index);
		}

		map.save(mapsOnDisk[index]);

		if (debug2) {
			System.err.println("writeMapToDiskGz = " + (System.currentTimeMillis() - time) + "ms");
		}
	}

	/**
	 * write the values of the given map at every mask voxel to disk, for
	 * reading and incorporating into the ALE.
	 * 
	 * @param index
	 * @param values
	 * @throws Exception
	 */
	private synchronized void writeMapToDisk(int index, float[] values) throws Exception {
		if (maskHash == null) {
			System.err.println("getALE2: writing map, maskHash null");
		}

		long time = System.currentTimeMillis();

		byte[] voxel;
		for (int i = 0; i < nVoxelsInMask; i++) {
			// maskHash[i] is the full-volume index of the i-th mask voxel, and its float goes to
			// bytes 4*i to 4*i+3. A 1000-voxel mask fills 4000 bytes. The method is synchronized
			// because every map shares the one byteBuffer.
			voxel = ByteConverter.getBytes(values[maskHash[i]]);
			for (int j = 0; j < voxel.length; j++)
				byteBuffer[(4 * i) + j] = voxel[j];
		}
		NiftiUtils.writeBuffer(mapsOnDisk[index], byteBuffer);

		if (debug2) {
			System.err.println("writeMapToDisk = " + (System.currentTimeMillis() - time) + "ms");
		}
	}

	/**
	 * Progress bar is complex...
	 */
	private void computeProgress() {
		if (this.stop)
			return;

		double progA = this.getProgressALE();

		if (NO_P_VALUES) {
			this.setProgress(progA);
			updateUI();
			return;
		}

		double progP = this.getProgressP();
		double progT = this.getProgressThreshold();
		double progress = (progA * weightALE) + (progP * weightP) + (progT * weightThreshold);

		this.setProgress((float) progress);
		updateUI();
	}

	/**
	 * Progress of generating the ALE image
	 * 
	 * @return
	 */
	public float getProgressALE() {
		// average progress of all the calculating maps
		double progressMap = 0.0;
		for (int i = 0; i < nExp; i++) {
			double prog;
			if (maps[i] == null) {
				prog = 1.0; // no thread required
			} else {
				prog = maps[i].getProgress();
			}
			// Negative map progress adds nothing to the average.
			if (prog >= 0.0) {
				progressMap += prog;
			}
		}
		progressMap /= (double) nExp;

		// weight progress according to algorithm speed
		double progressUnion = 1.0;
		// finishUnion sets unionQueue to null, which then reads as complete.
		if (unionQueue != null) {
			progressUnion = unionQueue.getProgress();
		}

		// Negative progress from the queue counts as not started.
		if (progressUnion < 0.0)
			progressUnion = 0.0;

		double progress = (progressMap * weightMap) + (progressUnion * weightUnion);
		return (float) progress;
	}

	/**
	 * progress of calculating P values for ALE
	 * 
	 * @return
	 */
	public float getProgressP() {
		// weight progress according to algorithm speed
		double progressHisto = 1.0;
		double progressFile = 1.0;
		if (histoQueue != null) {
			progressHisto = histoQueue.getProgress();
		}
		if (fileLoader != null) {
			progressFile = fileLoader.getProgress();
		}

		if (progressHisto < 0.0)
			progressHisto = 0.0;
		if (progressFile < 0.0)
			progressFile = 0.0;

		// Weighted mean of file loading and histogram progress. After setALEOnly both weights are
		// 0, but computeProgress returns before calling this when NO_P_VALUES is set.
		double progress = (progressHisto * weightHisto + progressFile * weightFile)
				/ (weightHisto + weightFile);

		return (float) progress;
	}

	/**
	 * progress of calculating thresholds
	 * 
	 * @return
	 */
	public float getProgressThreshold() {
		if ((threshByPerm == null) && (thresh2 == null))
			return 0.0f;

		double progressThreshold = 1.0;
		if ((permutations > 0) && (threshByPerm != null)) {
			progressThreshold = threshByPerm.getProgress();

		} else if ((permutations == 0) && (thresh2 != null)) {
			progressThreshold = thresh2.getProgress();

		} else {
			System.err.println("getALE2.getProgressThreshold: unexpected option");
		}
		if (progressThreshold < 0.0)
			progressThreshold = 0.0;

		return (float) progressThreshold;
	}

	/*
	 * once done, examine result, deal with outofmemory, reference and notify
	 */
	private synchronized void finishMap(int index) {
		NiftiImage result = null;
		// A null slot here means the map was already on disk, as decided in run.
		if (maps[index] == null) {
			try {
				result = NiftiImage.readNiftiImage(mapsOnDisk[index]);
				System.out.println("finishMap[" + index + "] read map from image");
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			if (result == null) { // the run can't go on without this map
				System.err.println("getALE2.finishMap: unable to read " + mapsOnDisk[index]);
				this.stopPlease();
				return;
			}
		}

		if (result == null) {
			result = maps[index].getResult();
		}

		// Dropping the finished thread frees its memory, and getProgressALE then counts this slot
		// as complete.
		maps[index] = null;
		// Running probabilistic union of each map's maximum, 1 - (1 - a)(1 - b). Maxima 0.2 then
		// 0.5 give 0.2 + 0.5 * 0.8 = 0.6. The result bounds the highest ALE value and sizes the
		// histogram in initHistograms, so every map must pass here before the histograms start.
		maxPossibleUnion += result.getMax() * (1.0 - maxPossibleUnion);

		float[] values;
		try {
			values = result.getFloatImage();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return;
		}

		// For a sparse result, a full-volume array is built and only the listed non-zero voxels
		// are filled at their full-volume index. Every other voxel stays 0.
		if (values == null) { // a really large image
			FociList voxels = result.getNonZeroVoxelList();
			System.err.println("Converting byte image #" + index + " with " + voxels.size()
					+ " non-zero voxels");

			try {
				// the ALE union is not available until all maps are done
				values = new float[nVoxelsTotal];
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return;
			}

			for (int i = 0; i < voxels.size(); i++) {
				Foci f = voxels.get(i);
				values[maskNii.getIndex(f)] = 0.1f * f.value;
			}
		}

		// interesting holds full-volume voxel indices, and each experiment fills its own row of
		// expInteresting.
		if ((interesting != null) && (expInteresting != null)) {
			for (int i = 0; i < interesting.length; i++) {
				int voxIndex = interesting[i];
				expInteresting[index][i] = values[voxIndex];
			}
		}

		// The union queue gets every map, even when NO_ALE_MAPS skips saving it.
		unionQueue.add(values);
		
		if (!NO_ALE_MAPS) {
			if (fileLoader.storeMapsAsImages()) {
				this.saveMap(index, result);
			} else {
				this.saveMap(index, values);
			}
		}
		
		// The counters must change before startNextThread. Its nDone == nExp test starts the
		// histograms, and the nRunning < maxThreads test lets the next map start.
		nDone++;
		nRunning--;

		this.computeProgress();
		this.startNextThread();
	}

	/*
	 * once the union of the maps is finished, keep the ALE values and release
	 * the union queue. Without P values, images and thresholding follow now.
	 */
	private void finishUnion() {
		this.ale = unionQueue.getResult();
		unionQueue = null; // fully deleting the map

		// if no P Value image is generated, threshold now
		if (NO_P_VALUES) {
			// Without P values the images are made from the ALE alone. Forcing method 0 makes
			// startThresholding just mark the thread done.
			this.createImages();
			thresholdMethod = 0;
			this.startThresholding();
		}
		// the histogram may have finished before the union
		else if (histoQueue.isDone()) this.finishHistogram();
	}

	/*
	 * once we do histograms, we need to fill in each slot, to create images
	 */
	private void finishHistogram() {
		if (ale == null) return; // the union is not finished: finishUnion comes back here
		this.createImages();
		this.startThresholding();
	}

	/**
	 * once histograms and union are finished, create nii images
	 */
	private void createImages() {
		double[] histPVal = null;

		if (!NO_P_VALUES) {
			// get the results of the histogram
			histPVal = histoQueue.getPValues();
		}

		float[] pvalue = new float[ale.length];
		float[] zscore = new float[ale.length];

		float minAle = 1.0f, maxAle = -1.0f, minPVal = 1.0f, maxPVal = -1.0f, minZ = 1.0f, maxZ = -1.0f, minInf = 1.0f, maxInf = -1.0f;
		int nInf = 0;
		for (int i = 0; i < ale.length; i++) {
			if (ale[i] > maxAle)
				maxAle = ale[i];
			// The minimum ALE ignores zeros and negatives, and it stays 1.0 if no voxel is
			// positive.
			if (ale[i] < minAle && ale[i] > 0.0f)
				minAle = ale[i];

			// Without P values the P and Z arrays stay all zero, and their min and max keep their
			// starting values.
			if (!NO_P_VALUES) {
				int bin = histoQueue.getBin(ale[i]);
				double p = histPVal[bin];
				double z = MetaAnalysisTools.getZ(p);

				pvalue[i] = (float) p;
				zscore[i] = (float) z;

				if (pvalue[i] > maxPVal)
					maxPVal = pvalue[i];
				if (pvalue[i] < minPVal && pvalue[i] > 0.0f)
					minPVal = pvalue[i];

				// Non-finite Z values are left out of the Z range. Only those whose P is not
				// exactly 1 are counted as infinite for the debug line.
				if (!Float.isFinite(zscore[i])) {
					if (pvalue[i] != 1.0f) {
						nInf++;
						if (minInf > pvalue[i])
							minInf = pvalue[i];
						if (maxInf < pvalue[i])
							maxInf = pvalue[i];
					}
				} else {
					if (zscore[i] > maxZ) {
						maxZ = zscore[i];
					}
					if (zscore[i] < minZ) {
						minZ = zscore[i];
					}
				}
			}
		}
		if (debug) {
			System.err.println("getALE2: ALE " + minAle + " " + maxAle + "\t\tPVal " + minPVal
					+ " " + maxPVal + "\t\tZ " + minZ + " " + maxZ);
		}
		if (debug) {
			System.err.println("getALE2: " + nInf + " infinite Z voxels" + " - " + minInf + " "
					+ maxInf);
		}

		// construct nifti objects
		aleImage = new NiftiImage(maskNii);
		pvalImage = new NiftiImage(maskNii);
		zImage = new NiftiImage(maskNii);

		// 32-bit float data
		aleImage.setDataType((short) 16);
		pvalImage.setDataType((short) 16);
		zImage.setDataType((short) 16);

		aleImage.setImage(ale);
		pvalImage.setImage(pvalue);
		zImage.setImage(zscore);

		aleImage.setMinMax(minAle, maxAle);
		pvalImage.setMinMax(minPVal, maxPVal);
		zImage.setMinMax(minZ, maxZ);

		// intent codes: ALE estimate, P value, Z score
		aleImage.setIntent((short) 1001, "ALE");
		pvalImage.setIntent((short) 22, "ALE");
		zImage.setIntent((short) 5, "ALE");

		aleImage.setDescription(MetaAnalysisTools.ALE_DESCRIPTION);
		pvalImage.setDescription(MetaAnalysisTools.PVAL_DESCRIPTION);
		zImage.setDescription(MetaAnalysisTools.Z_DESCRIPTION);

		// All three images share one extension: the mask's own text, then the foci, then the
		// method.
		String extensionString = maskNii.getExtensionString();
		if (extensionString == null) {
			extensionString = "";
		}
		extensionString += NiftiUtils.getFociString(foci);
		
		String method = "";
		if (this.isNonAdditiveMethod()) {
			method = MetaAnalysisTools.ALE_METHOD_RANDOM_EFFECTS_NON_ADD;
		} else {
			method = MetaAnalysisTools.ALE_METHOD_RANDOM_EFFECTS;
		}
		extensionString += NiftiUtils.getMethodString(method);

		aleImage.setExtension(extensionString);
		pvalImage.setExtension(extensionString);
		zImage.setExtension(extensionString);

		// New images invalidate any earlier thresholded results.
		threshAleImage = null;
		threshZImage = null;
	}

	/**
	 * kicks off the thresholding, if there is one requested
	 */
	private void startThresholding() {
		// Codes as parsed by cli are 1 uncorrected P, 2 FDR pN, 3 FDR pID, 4 cluster-level
		// inference and 5 family-wise error. Codes 4 and 5 need threshByPerm from
		// setThresholdPermutations with a nonzero permutation count.
		switch (thresholdMethod) {
		case 1:
		case 2:
		case 3:
			threshByPerm = null;
			thresh2 = new getThreshold2();
			thresh2.initThread(this, maskNii, aleImage, pvalImage, thresholdMethod,
					thresholdValue, clusterSize);
			thresh2.start();
			break;

		case 4:
		case 5:
			thresh2 = null;
			setProgressString("Thresholding: %");
			threshByPerm.setImages(aleImage, pvalImage);
			threshByPerm.setThresholdMethod(thresholdMethod, thresholdValue, permutations);
			// Cluster-level inference uses the cluster-forming threshold instead of a minimum
			// cluster volume, matching the usage text.
			if (thresholdMethod == 4) {
				threshByPerm.setClusterFormingThreshold(clusterFormingMethod, clusterFormingValue);
			} else {
				threshByPerm.setClusterMinVolume(clusterSize);
			}
			threshByPerm.setNonAdditive(this.isNonAdditiveMethod());
			threshByPerm.start();
			break;

		default:
			this.setDone();
			updateUI();
		}
	}

	/**
	 * finishes thresholding
	 */
	private void finishThresholding() {
		if (thresh2 != null) {
			threshAleImage = thresh2.getResult();
			threshClustImage = thresh2.getClustersImage();
			clustSizes = thresh2.getClusterVoxelCounts();
		} else if (threshByPerm != null) {
			threshAleImage = threshByPerm.getResult();
			threshClustImage = threshByPerm.getClustersImage();
		} else {
			threshAleImage = null;
			threshZImage = null;
			threshClustImage = null;
			System.err.println("getALE2.finishThresholding - no thresholds are finished");
			return;
		}

		threshZImage = new NiftiImage(zImage);
		float val;
		// Float.MIN_VALUE is the smallest positive float, so zMax never falls below it. If no
		// finite Z in a cluster exceeds it, the check below resets it to 0.
		float zMin = Float.MAX_VALUE, zMax = Float.MIN_VALUE;
		for (int v = 0; v < ale.length; v++) {
			try {
				// Voxels outside every cluster are zeroed. The others keep the value threshZImage
				// was built with from zImage and only feed the min and max.
				if (threshClustImage.isVoxelZero(v)) {
					threshZImage.setVoxel(v, 0.0f);
				} else {
					val = zImage.getVoxelFloatValue(v);
					if (Float.isFinite(val)) {
						if (zMin > val) {
							zMin = val;
						}
						if (zMax < val) {
							zMax = val;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (zMin == Float.MAX_VALUE) {
			zMin = 0;
		}
		if (zMax == Float.MIN_VALUE) {
			zMax = 0;
		}
		threshZImage.setMinMax(zMin, zMax);

		this.setDone();
		updateUI();
	}

	/* fetch the image of scores */
	public NiftiImage getAleImage() {
		return aleImage;
	}

	/* fetch the image of P values */
	public NiftiImage getPValueImage() {
		return pvalImage;
	}

	/* fetch the image of Z scores */
	public NiftiImage getZScoreImage() {
		return zImage;
	}

	/* fetch the image of thresholded scores */
	public NiftiImage getThresholdedAleImage() {
		return threshAleImage;
	}

	/* fetch the image of thresholded Z scores */
	public NiftiImage getThresholdedZImage() {
		return threshZImage;
	}

	/* get cluster values */
	public NiftiImage getClusterImage() {
		return threshClustImage;
	}

	/* get cluster voxel counts */
	protected int[] getClusterVoxelCounts() {
		return clustSizes;
	}

	/* get the main result of this thread */
	public NiftiImage getResult() {
		if (threshAleImage == null)
			return aleImage;

		return threshAleImage;
	}

	@Override
	public void finish() {
		NiftiImage aleNii = this.getAleImage();
		aleNii.save(aleName);
		if (debug2)
			System.err.println("done with " + aleName);

		// Without P values only the ALE image is written, and a null image or name skips that
		// file.
		if (NO_P_VALUES) {
			return;
		}

		NiftiImage pvalNii = this.getPValueImage();
		if ((pvalNii != null) && (pvalName != null)) {
			pvalNii.save(pvalName);
			if (debug2)
				System.err.println("done with " + pvalName);
		}

		NiftiImage zNii = this.getZScoreImage();
		if ((zNii != null) && (zName != null)) {
			zNii.save(zName);
			if (debug2)
				System.err.println("done with " + zName);
		}

		NiftiImage threshAleNii = this.getThresholdedAleImage();
		if ((threshAleNii != null) && (threshAleName != null)) {
			threshAleNii.save(threshAleName);
			if (debug2)
				System.err.println("done with " + threshAleName);
		}

		NiftiImage threshZNii = this.getThresholdedZImage();
		if ((threshZNii != null) && (threshZName != null)) {
			threshZNii.save(threshZName);
			if (debug2)
				System.err.println("done with " + threshZName);
		}

		NiftiImage threshClustNii = this.getClusterImage();
		if ((threshClustNii != null) && (threshClustName != null)) {
			threshClustNii.save(threshClustName);
			if (debug2)
				System.err.println("done with " + threshClustName);
		}
	}

	public void delete() {
		this.setView(null);
		stopPlease();

		maskNii = null;
		maskHash = null;

		fileLoader = null;
		byteBuffer = null;

		unionQueue = null;
		histoQueue = null;

		foci = null;
		ale = null;

		aleImage = null;
		pvalImage = null;
		zImage = null;

		thresh2 = null;
		threshByPerm = null;

		threshAleImage = null;
		threshZImage = null;
		threshClustImage = null;
		clustSizes = null;

		for (int i = 0; ((maps != null) && (i < maps.length)); i++) {
			maps[i] = null;
		}
		maps = null;

		for (int i = 0; ((mapsOnDisk != null) && (i < mapsOnDisk.length)); i++) {
			// Deletes every map file, including those kept in activationMaps for reuse.
			mapsOnDisk[i].delete();
			mapsOnDisk[i] = null;
		}
		mapsOnDisk = null;
	}
}
