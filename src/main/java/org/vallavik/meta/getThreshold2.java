package org.vallavik.meta;

import java.util.Arrays;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

/**
 * getThreshold2 takes an ALE image, a Pr(>ALE) image, a mask, and a parameter indicating
 * the method of thresholding to perform.
 */
public class getThreshold2 extends ProgressThread implements View {

	/**
	 * Images are set by initThread(); init() clears them so that a reused instance never carries
	 * results from an earlier run.
	 */
	private NiftiImage mask, ale, pval;
	private float minALE;
	private float fdr, pThreshold;
	private int method; // of thresholding
	private int minVolume; // minimum cluster size
	
	private boolean diagonals = false, helper = false;
	
	private int zPermutations = 0; // if positive, save as Z instead of ALE
			
	private getFDR gfdr;
	private getThreshold gthresh;
	private getClustersOnly gclust;
	private float fractionFDR, fractionThresh, fractionClust;
	
	private float minThreshValue = 0f; // minimum above threshold
	private int volumeAboveThreshold = 0;
	private NiftiImage threshImage;
	
	private NiftiImage clustImage;
	private int[] clustSizes; // in voxels 
	
	// if phrased as command line
	private String threshPrefix, clustPrefix;
	
	/**
	 * The constructor that returns immediately.  Use initThread to configure the ProgressThread for execution.
	 */
	public getThreshold2() { 
		super();
		setThreadName("getThreshold2");
		setProgressString("Thresholding: %");
	}

	/**
	 * Command-line entry point: cli() parses arguments and initialises the thread, and start()
	 * then runs the steps.
	 */
	public static void main(String[] args) {
		getThreshold2 t = new getThreshold2();
		t.cli(args);
		t.start();
	}
	
	/**
	 * Invoked if the command line is used.  It will also initialize the thread.
	 * @param args
	 */
	@Override
	protected void cli(String[] args) {
		// look for pVal image only, saving out the Z image
		if (args==null || args.length != 1) {
			// Two arguments, like none, fall through to the usage text, because the ALE, P value
			// and FDR arguments are all required.
			if (args==null || args.length < 3) {
				System.err.println("\ngetThreshold2 usage:");
				System.err.println("\tALE_Image  - a NIfTI image");
				System.err.println("\tPVal_Image - a NIfTI image");
				System.err.println("\tFDR_Value  - false discovery rate");
				System.err.println("optional parameters:");
				System.err.println("\t-pN          use pN and FDR (default method)");
				System.err.println("\t-pID         use pID and FDR");
				System.err.println("\t-p           use Uncorrected P value threshold");
				System.err.println("\t-noDiagonals use more strict clustering algorithm");
				System.err.println("\t-min=Min_Vol_MM (integer)");
				System.err.println("\t-mask=Mask_Image");
				System.err.println("\t-z=#Permutations - saves thresholded Z image instead of ALE");
				System.err.println("\t-thresh=Thresholded_Image_Prefix");
				System.err.println("\t-clust=Cluster_Image_Prefix");
				
				System.exit(0);
			}
			String aleName = args[0];
			String pvalName = args[1];
			String thresholdS = args[2];
			String maskName = "Tal_wb.nii";
			String minString = "1";
			int method = 2; // pN
			boolean useDiag = true;
			// Default output names come from the ALE name, e.g. "study.nii" gives
			// "study_thresh.nii" and "study_clust.nii". They are set before the option loop so
			// that -thresh= and -clust= can override them.
			threshPrefix = aleName;
			threshPrefix = NiftiImage.removeExtension(threshPrefix);
			clustPrefix = threshPrefix + "_clust.nii";
			threshPrefix = threshPrefix + "_thresh.nii";
			String zPermS = "";
			for (int i=3; i<args.length; i++) {
				// Options are matched case-insensitively, but values are cut from the original
				// argument so file names keep their case. The substring offsets equal the option
				// lengths, e.g. 5 for "-min=".
				String lower = args[i].toLowerCase();
				if (lower.equals("-pid")) {
					method = 3;
				} else if (lower.equals("-pn")) {
					method = 2;
				} else if (lower.equals("-p")) {
					method = 1;		
				} else if (lower.startsWith("-min=")) {
					minString = args[i].substring(5);
				} else if (lower.startsWith("-mask=")) {
					maskName = args[i].substring(6);
				} else if (lower.startsWith("-thresh=")) {
					threshPrefix = args[i].substring(8);
				} else if (lower.startsWith("-clust=")) {
					clustPrefix = args[i].substring(7);
				} else if (lower.equals("-z")) {
					// A bare -z saves Z with 5000 permutations. If a -z= value cannot be parsed,
					// zPermutations falls back to 0 and ALE is saved instead.
					zPermS = "5000"; // by default
				} else if (lower.startsWith("-z=")) {
					zPermS = args[i].substring(3);
				} else if (lower.equals("-nodiagonals")) {
					useDiag = false;
				} else {
					System.err.println("unknown parameter: "+args[i]);
				}
			}
			maskName = NiftiImage.appendExtension(maskName);
			aleName = NiftiImage.appendExtension(aleName);
			pvalName = NiftiImage.appendExtension(pvalName);
			threshPrefix = NiftiImage.appendExtension(threshPrefix);
			clustPrefix = NiftiImage.appendExtension(clustPrefix);
			try {
				zPermutations = Integer.parseInt(zPermS);	
			} catch (Exception e) { 
				zPermutations = 0; // no image
				if (zPermS!=null && zPermS.length()>0) {
					System.err.println("unable to parse Z permutations: "+zPermS);
				}
			}
			
			NiftiImage mask = NiftiImage.readNiftiImage(maskName);
			if (mask==null) {
				// If the mask name is not a readable file, it is looked up as a bundled resource,
				// which is how the default whole-brain mask is found.
				mask = NiftiImage.readNiftiResource(maskName);				
			}
			if (mask==null) {
				System.err.println("unable to read mask image: "+maskName);
				System.exit(0);
			}
			NiftiImage ale = NiftiImage.readNiftiImage(aleName);
			if (ale==null) {
				System.err.println("unable to read ALE image: "+aleName);
				System.exit(0);
			}
			NiftiImage pval = NiftiImage.readNiftiImage(pvalName);
			if (pval==null) {
				System.err.println("unable to read PVal image: "+pvalName);
				System.exit(0);
			}
			if (!mask.sameDimensions(ale)) {
				System.err.println("dimensions of mask image ("+mask.getDimensionString()+") don't match ALE image ("+ale.getDimensionString()+")");
				System.exit(0);				
			}
			if (!mask.sameDimensions(pval)) {
				System.err.println("dimensions of mask image ("+mask.getDimensionString()+") don't match P value image ("+pval.getDimensionString()+")");
				System.exit(0);
			}
			
			String refMask = "", refALE = "", refPVal = "", tag = "Reference=";
			String ext = mask.getExtensionString();
			if (ext!=null && ext.indexOf(tag)!=-1) {
				int start = ext.indexOf(tag)+tag.length();
				refMask = ext.substring(start, (ext + "\n").indexOf("\n", start));
			}
			ext = ale.getExtensionString();
			if (ext!=null && ext.indexOf(tag)!=-1) {
				int start = ext.indexOf(tag)+tag.length();
				refALE = ext.substring(start, (ext + "\n").indexOf("\n", start));				
			}
			ext = pval.getExtensionString();
			if (ext!=null && ext.indexOf(tag)!=-1) {
				int start = ext.indexOf(tag)+tag.length();
				refPVal = ext.substring(start, (ext + "\n").indexOf("\n", start));				
			}			

			// A reference-space mismatch only warns. It is checked only when both headers carry a
			// Reference= tag.
			if (!refMask.equals("") && !refALE.equals("") && !refMask.equals(refALE)) {
				System.err.println("Warning: mask reference space does not match ALE image reference space");
			}
			if (!refMask.equals("") && !refPVal.equals("") && !refMask.equals(refPVal)) {
				System.err.println("Warning: mask reference space does not match P Value image reference space");
			}

			if (!ale.isFloatImage()) {
				System.err.println("Warning: ALE image is of unexpected type - "+ale.getTypeName());
			}
			if (!pval.isFloatImage()) {
				System.err.println("Warning: P value image is of unexpected type - "+pval.getTypeName());
			}
			
			float threshold;
			try {
				threshold = Float.parseFloat(thresholdS);
			} catch (Exception e) {
				System.err.println("unable to parse threshold: "+thresholdS);
				System.exit(0);
				// The return after System.exit lets the compiler treat threshold as definitely
				// assigned below; the same applies to min.
				return;
			}
			int min;
			try {
				min = Integer.parseInt(minString);
			} catch (Exception e) {
				System.err.println("unable to parse min cluster size: "+minString);
				System.exit(0);				
				return;
			}
			
			TextView text = new TextView(this);
			initThread(text, mask, ale, pval, method, threshold, min);
			setDiagonals(useDiag);
			
		} else { // if only the pval image, then convert it and save the Z image
			String name = args[0];
			NiftiImage pImage = NiftiImage.readNiftiImage(name);
			if (pImage==null || !pImage.isFloatImage()) {
				System.err.println("getThreshold2: "+name+" is not a floating point image");
				return;
			}
			final float[] pvalue = pImage.getFloatImage();
			int nBins = 0; // 0 = no binning
			final double binSize = 1e-9;
			double[] binMins = new double[nBins];
			double[] binMaxs = new double[nBins];
			int[] binCounts = new int[nBins];
			Arrays.fill(binMaxs, Double.MIN_VALUE);
			Arrays.fill(binMins, Double.MAX_VALUE);
			Arrays.fill(binCounts, 0);			
			
			final float[] zscore = new float[pvalue.length];
			// The range starts at 0, so the stored min/max always spans zero. Infinite Z values
			// are written to the image but kept out of that range.
			double minZ = 0, maxZ = 0;
			for (int i=0; i<pvalue.length; i++) {
				float p = pvalue[i];
				double z = MetaAnalysisTools.getZ(p);
				
				int bin = (int)Math.round(p/binSize);
				if (bin < nBins) {
					binCounts[bin]++;
					if (binMins[bin] > z) binMins[bin] = z;
					if (binMaxs[bin] < z) binMaxs[bin] = z;
				}				
				
				if (z > maxZ && !Double.isInfinite(z)) {
					maxZ = z;
				}
				if (z < minZ && !Double.isInfinite(z)) {
					minZ = z;
				}
				zscore[i] = (float)z;
			}
			for (int i=0; i<nBins; i++) {
				if (binCounts[i]==0) {
					System.out.println(i+" <= p <= "+(i+1)+" * "+binSize+"\t empty");
				} else {
					System.out.println(i+" <= p <= "+(i+1)+" * "+binSize+"\t"+binCounts[i]+"\t"+binMins[i]+"<=Z<="+binMaxs[i]);
				}
			}

			NiftiImage zImage = new NiftiImage(pImage);
			zImage.setImage(zscore);
			zImage.setMinMax((float)minZ, (float)maxZ);
			zImage.setIntent((short)5, "ALE"); // Z score intent
			zImage.setDescription(MetaAnalysisTools.Z_DESCRIPTION);
			String outName = NiftiImage.removeExtension(name)+"_Z";
			outName = NiftiImage.appendExtension(outName, true); // add gzip
			zImage.save(outName);
		}

	}
	
	/**
	 * Stores supplied variables, but must invoked initThread() for actual changes to take effect.
	 * @param view
	 * @param mask
	 */
	private void init(View view, NiftiImage mask) {
		setView(view);
		this.mask = mask;
		this.ale = this.pval = null;
		this.threshImage = this.clustImage = null;
		this.clustSizes = null;
		this.method = 0;
		// -1 marks a threshold that the chosen method does not use.
		this.minALE = this.fdr = this.pThreshold = -1;
		this.minVolume = 0;
		this.fractionFDR = this.fractionThresh = this.fractionClust = 0f;
	}
	
	/**
	 * Initialize with ALE and P value images, the method of thresholding, the threshold value (pN, pID, p, minALE)
	 * and minimum cluster size.
	 * @param view
	 * @param mask
	 * @param ale
	 * @param pval
	 * @param method
	 * @param value
	 * @param minVolume
	 */
	public void initThread(View view, NiftiImage mask, 
			NiftiImage ale, NiftiImage pval, int method, float value, int minVolume) {		
		init(view, mask);		
		this.ale = ale;
		this.pval = pval;
		this.minVolume = minVolume;
		this.method = method;
		
		// The three progress fractions sum to 1 for each method, so the overall progress runs from
		// 0 to 1 across the chained steps. Any method number not listed leaves all fractions at 0.
		switch(method) {
		case 0: // no threshold, only clusters
			fractionClust = 1f;
			break;
		case 1: // uncorrected p
			pThreshold = value;
			fractionThresh = 0.5f;
			fractionClust = 0.5f;
			break;
		case 2: // pN
		case 3: // pID
			fdr = value; // if pN or pID, then value is chosen FDR
			fractionFDR = 0.5f;
			fractionThresh = 0.25f;
			fractionClust = 0.25f;
			break;
		case 6: // minimum ALE value
			minALE = value;
			fractionThresh = 0.2f;
			fractionClust = 0.8f;
			break;
		default:
			System.err.println("getThreshold2: unexpected thresholding method");
			break;
		}
	}
	
	/**
	 * Only clustering is required.
	 * @param view
	 * @param mask
	 * @param thresh
	 * @param min
	 */
	public void initThread(View view, NiftiImage mask,
			NiftiImage thresh, int min) {
		// threshImage must be set after the delegated call, because init() clears it.
		initThread(view, mask, null, null, 0, 0f, min);
		threshImage = thresh;
	}
	
	/**
	 * Whether clustering counts diagonal neighbours.  False by default.
	 * @param d
	 */
	public void setDiagonals(boolean d) {
		this.diagonals = d;
	}
	
	/**
	 * Invoked when there is no view supplied (i.e. no end-user directly working with the ProgressThread).
	 */
	public void setHelperThread() {
		helper = true;
	}
	
	/**
	 * Receives progress messages from the child threads and starts the next step when one is done.
	 */
	@Override
	public void update(String message) {
		if ("getFDR".equals(message)) {
			setProgress( fractionFDR * gfdr.getProgress() );
			updateUI();
			if (gfdr.isDone()) {
				finishFDR();
				startThreshold();
			}
		} else if ("getThreshold".equals(message)) {
			// For the methods without FDR, fractionFDR is 0, so e.g. uncorrected p maps threshold
			// progress to 0..0.5 and clustering to 0.5..1.
			setProgress( fractionFDR + fractionThresh * gthresh.getProgress() );
			updateUI();
			if (gthresh.isDone()) {
				finishThreshold();
				startClusters();
			}
		} else if ("getClustersOnly".equals(message)) {
			setProgress( fractionFDR + fractionThresh + fractionClust * gclust.getProgress() );
			updateUI();
			if (gclust.isDone()) {
				finishClusters();
			}			
		} else {
			System.err.println("getThreshold2.update(\""+message+"\") - unknown message");
		}
		
		
	}
	
	private void startFDR() {
		gfdr = new getFDR();
		gfdr.initThread(this, mask, pval, fdr);
		gfdr.start();
	}
	
	private void finishFDR() {
		// use pN or pID as threshold?
		if (method == 2) {
			pThreshold = (float)gfdr.pN;
		} else { // pID
			pThreshold = (float)gfdr.pID;
		}
	}
	
	private void startThreshold() {
		gthresh = new getThreshold();
		// Method 6 passes no P value image, so only the ALE values are compared with minALE.
		if (method == 6) { // by ALE value
			gthresh.initThread(this, ale, null, minALE);
		} else { // by pValue
			gthresh.initThread(this, ale, pval, pThreshold);
		}
		if (zPermutations > 0) {
			gthresh.setZPrecision(zPermutations); // permuting Z for significance level
		}
		gthresh.start();
	}
	
	private void finishThreshold() {
		if (zPermutations > 0) {
			threshImage = gthresh.getZ();
		} else {
			threshImage = gthresh.getResult();
		}
		// With Z output, this is the minimum of the Z image rather than of the ALE image.
		minThreshValue = threshImage.getMin();
		volumeAboveThreshold = gthresh.getVolumeAboveThreshold();		
		
		// Helper threads skip adding header metadata. They still keep the thresholded image and
		// its volume.
		if (helper) return;
		String extThresh = "";
		switch(method) {
		case 1:
			extThresh += "<p>"+pThreshold+"</p>";
			break;
		case 2:
			extThresh += "<fdr>"+fdr+"</fdr>";
			extThresh += "<pN>"+pThreshold+"</pN>";
			break;
		case 3:
			extThresh += "<fdr>"+fdr+"</fdr>";
			extThresh += "<pID>"+pThreshold+"</pID>";
			break;
		case 6:
			extThresh += "<ale>"+minALE+"</ale>";
			break;
		default:
			break; // no thresholded image
		}
		if (minVolume > 0)
			extThresh += "<minVol>"+minVolume+"</minVol>";
		String ext = threshImage.getExtensionString();
		// The threshold settings are appended only to an existing extension. If there is none, the
		// image gets no extension.
		if (ext != null) {
			// need to add the new information to the existing extension
			threshImage.setExtension(ext+extThresh+"\n");			
		}
	}
	
	private void startClusters() {
		gclust = new getClustersOnly();		
		gclust.initThread(this, threshImage, minVolume);
		gclust.setDiagonals(diagonals);
		gclust.start();
	}
	
	private void finishClusters() {
		// Clustering with a minimum volume can change the thresholded image, so it and the volume
		// above threshold replace the values kept from the threshold step.
		threshImage = gclust.getThresholdedImage();
		clustImage = gclust.getClustersImage();
		clustSizes = gclust.getClusterVoxelCounts();
		volumeAboveThreshold = gclust.getVolumeAboveThreshold();
		// The results are assigned before setDone(), so anything reacting to completion reads the
		// final images.
		setDone();
		updateUI();		
	}
	
	/**
	 * If at any point, the process becomes a lengthy wait on other threads, then stopPlease must
	 * stop all child processes.
	 */
	@Override
	public void stopPlease() {
		// Child threads are created only when their step starts, so any of them may still be null.
		if (gfdr!=null) gfdr.stopPlease();
		if (gthresh!=null) gthresh.stopPlease();
		if (gclust!=null) gclust.stopPlease();
	}
	
	public int getThresholdMethod() {
		return method;
	}
	
	/**
	 * Starts the correct methods and listen for messages to update.
	 */
	@Override
	public void run() {
		if (isCancelled()) return;
		if (mask==null) return;
		
		// The clusters-only setup supplies threshImage without ALE or P value images. Every other
		// method needs both images.
		if ( (ale!=null && pval!=null)  || threshImage!=null ) {
			switch(method) {
			case 0: // no thresholding, only clustering
				startClusters();
				break;
			case 3:				
			case 2:			
				startFDR();
				break;
			case 1:
			case 6:
				startThreshold();
				break;
			default:
				System.err.println("getThreshold2.start: unexpected threshold method");				
			}
			updateUI();
		} else {
			System.out.println("getThreshold2.start - no initialized data");
		}
	}
	
	public float getFDR() {
		return fdr;
	}
	
	public float getChosenThreshold() {
		return pThreshold;
	}
	
	public float getMinThresholdedValue() {
		return minThreshValue;
	}
	
	public int getVolumeAboveThreshold() {
		return volumeAboveThreshold;
	}
	
	public NiftiImage getResult() {
		return threshImage;
	}
	
	public int getMinClusterVolume() {
		return minVolume;
	}
	
	public NiftiImage getClustersImage() {
		return clustImage;
	}
	
	protected int[] getClusterVoxelCounts() {
		return clustSizes;
	}
	
	@Override
	public void finish() {
		NiftiImage nii = getResult();
		// A null ALE means clusters only, with no thresholded image of its own to save. The output
		// prefixes are set only by cli().
		if (ale!=null) { // else only clusters were computed
			nii.save(threshPrefix);
		}
		nii = getClustersImage();
		nii.save(clustPrefix);				
	}
}
