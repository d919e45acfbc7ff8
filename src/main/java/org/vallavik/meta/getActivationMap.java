/*
 * Builds a modelled activation map for one experiment's foci. For every voxel inside a mask, it
 * computes a Gaussian probability from the foci and stores it in a float image built from the mask
 * image. cli parses the flags, loads the mask (a bundled resource or a user image) and the foci
 * text, then calls initThread. initThread captures the mask flags, voxel volume and the standard
 * deviation derived from the experiment's FWHM. run fills the image, and finish saves it to the
 * name cli chose. By default only the nearest focus sets a voxel's value; in union mode each
 * focus's probability p is merged as total += p*(1-total).
 */
package org.vallavik.meta;

import java.io.File;
import java.util.ArrayList;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

public class getActivationMap extends ProgressThread {
	
	/**
	 * One flag per voxel from the mask image; run computes values only where it is true and writes
	 * 0 elsewhere.
	 */
	private boolean[] mask;
	/**
	 * Count of masked voxels, used as the denominator of the progress fraction.
	 */
	private int nonZeroVoxels;
	private float voxelVolume;
	private FociList foci = null;
	/**
	 * Experiment index into foci; initThread resets it to 0.
	 */
	private int exp = 0;
	private double fwhm = 0;
	private double std = 0;
	private NiftiImage nifti;
	private float[] image;
	/**
	 * Running extremes of the computed values, written into the image header. min starts at 1, so
	 * it only moves when some value falls below 1.
	 */
	private double max = 0;
	private double min = 1;
	private String outName;
	private boolean unionNotMax = false;
	
	public getActivationMap() {
		setThreadName("getActivationMap");
		setProgressString("MAM: %");
	}
	
	public NiftiImage getResult() {
		return nifti;
	}
	
	public void setUnion(boolean useUnion) {
		unionNotMax = useUnion;
	}
	
	
	private static void usage() {
		System.err.println("getActivationMap usage:");
		System.err.println("\tFoci_Text - name of text file with foci data");
		System.err.println("optional parameters:");
		System.err.println("\t-mni       \t: Use GingerALE's mask in MNI space");
		System.err.println("\t-expanded  \t: Use GingerALE's 2mm dilated mask");
		System.err.println("\t-mask=Image\t: Use your own image.  Overrides previous mask options.");
		System.err.println("\t-gzip      \t: Compress the output image");
		System.err.println("\t-union    \t: Uses older union method instead of non-additive method");
		System.err.println("\t-out=ALE_Prefix");
	}
	
	public static void main(String[] args) {
		getActivationMap am = new getActivationMap();
		am.cli(args);
		am.start();
	}
	
	@Override
	protected void cli(String[] args) {
		if (args == null || args.length < 1) {
			usage();
			System.exit(0);
		}
		
		ArrayList<String> argList = new ArrayList<String>(args.length);
		String userMask  = null;
		boolean talairach    = true;
		boolean small_mask  = true;
		boolean union = false;
		String filename = null;
		boolean gzip = false;
		String expIndexS = "";
		
		// Flags are matched case-insensitively, but the value after '=' is taken from the original
		// argument, so file names keep their case.
		for(String s : args) {
			String lower = s.toLowerCase();
			if (lower.equals("-mni")) talairach = false;
			else if (lower.equals("-expanded")) small_mask = false;
			else if (lower.equals("-gzip")) gzip = true;
			else if (lower.startsWith("-mask="))	userMask = s.substring(6);
			else if (lower.startsWith("-out="))  filename = s.substring(5);
			else if (lower.startsWith("-exp="))  expIndexS = s.substring(5);
			else if (lower.equals("-union")) union = true;
			else if (lower.equals("-tal")) {}
			else if (lower.startsWith("-"))	System.err.println("unknown parameter: " + s);
			else 							argList.add(s);
		}
		if (argList.isEmpty()) {
			usage();
			System.exit(0);
		}
		// Exactly one non-flag argument is allowed, and it names the foci text file.
		if (argList.size() > 1) {
			System.err.println("too many input files: " + argList);
			System.exit(0);
		}
		
		String fociName = argList.get(0);
		
		NiftiImage mask = null;
		String maskName = null;
		
		// get the mask image file
		if (userMask == null) {
			// The resource name is built from the flags, e.g. "-mni -expanded" gives
			// "MNI152_wb_dil.nii", and no flags give "Tal_wb.nii".
			if (talairach) maskName = "Tal_wb";
			else           maskName = "MNI152_wb";
			if (!small_mask) maskName += "_dil";
			maskName += ".nii";
			mask = NiftiImage.readNiftiResource(maskName);
		} else {
			maskName = userMask;
			// A user mask named without an extension gets the default NIfTI extension appended
			// before reading.
			if (!NiftiImage.hasExtension(maskName)) maskName = NiftiImage.appendExtension(maskName);
			mask = NiftiImage.readNiftiImage(maskName);
		}
		
		if (mask == null) {
			System.err.println("unable to read mask image: " + maskName);
			System.exit(0);
		}
		
		// get the foci text file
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
		
		// parse the experiment index, defaulting to the first experiment
		int expIndex = 0;
		try {
			// With no -exp flag expIndexS is empty, so parseInt throws and the index falls back to
			// 0. A non-numeric -exp value takes the same path, and a warning is printed when the
			// file holds more than one experiment.
			expIndex = Integer.parseInt(expIndexS);
		} catch (Exception e) {
			if (list.getCount() > 1) {
				System.err.println("Warning: only the first experiment of " + list.getCount() + " will be used from " + fociName);
			}
			expIndex = 0;
		}
		
		// determine the output image name
		String aleName = null;
		if (filename == null) {
			aleName = fociName;
			// Default output names: "study.txt" gives "study_ALE", and with -exp=2 it gives
			// "study_MA_2", before the extension is added.
			if (aleName.endsWith(".txt")) aleName = aleName.substring(0,aleName.length()-4);
			if (expIndexS.length() > 0) aleName += "_MA_" + expIndex;
			else aleName += "_ALE";
			aleName = NiftiImage.appendExtension(aleName, gzip);
		} else {
			aleName = NiftiImage.removeExtension(filename);
			aleName = NiftiImage.appendExtension(aleName, gzip);
		}
		
		String refMask = "";
		String tag = "Reference=";
		String ext = mask.getExtensionString();
		
		// The mask reference space is read from a "Reference=" entry in the header extension, up
		// to the next newline or the end of the text.
		if (ext != null && ext.indexOf(tag) != -1) {
			int start = ext.indexOf(tag) + tag.length();
			// Appending "\n" to the search text means indexOf always finds an end, at worst
			// ext.length(), which is still a valid end index for substring on ext.
			refMask = ext.substring( start, (ext + "\n").indexOf("\n", start) );
		}
		
		String refFoci = list.getReferenceSpace();
		// refMask starts as "" and is never null, so a mask without a Reference entry still
		// triggers the warning whenever the foci file names a space.
		if (refFoci != null && refMask != null && !refMask.equals(refFoci)) {
			System.err.println("Warning: " + fociName + " reference space (" + refFoci + ") does not match mask reference space (" + refMask + ")");
		}
		
		// set the parameters
		initThread(new TextView(this), mask, list, expIndex);
		setUnion(union);
		
		outName = aleName;
	}
	
	/**
	 * Returns false only when allocation runs out of memory; fields assigned before that point
	 * keep their new values.
	 */
	public boolean initThread(View v, NiftiImage maskImage, FociList fociList, int expIndex) {
		try {
			this.setView(v);
			this.setThreadName("getActivationMap " + expIndex);
			this.mask = maskImage.getMask();
			this.nonZeroVoxels = maskImage.getNonZeroVoxels();
			this.voxelVolume = maskImage.getVoxelVolume();
			
			// With several experiments, a FociList is built from expIndex; a single-experiment
			// list is used as given.
			if (fociList.getCount() > 1) foci = new FociList(fociList, expIndex);
			else						   foci = fociList;
			
			exp   = 0;
			fwhm  = foci.getFWHM(exp);
			std   = MetaAnalysisTools.getSTD(fwhm);
			// One float per mask entry, so image indices line up with mask indices and with
			// nifti.getVoxel.
			image = new float[mask.length];
			nifti = new NiftiImage(maskImage);
			// In the NIfTI standard, datatype 16 is 32-bit float and intent 1001 is an estimate.
			nifti.setDataType((short) 16);
			nifti.setIntent((short) 1001, "ALE");
			
			return true;
			
		} catch (OutOfMemoryError e) {
			System.err.println("OutOfMemory - unable to init");
			return false;
		}
	}
	
	@Override
	public void run() {
		// Each focus contributes norm * exp(d² * exp_norm), with exp_norm = -1/(2σ²). Both are
		// computed before the std check, but they are unused when run returns on a non-positive
		// std.
		double norm = MetaAnalysisTools.getNormalization(std, voxelVolume);
		double exp_norm = -0.5/(std*std);
		int nFoci = foci.getCount(exp);
		
		if (std <= 0) {
			System.err.println("getActivationMap - invalid standard deviation (" + std + ")");
			return;
		}
		
		if (debug) System.err.println(getThreadName() + " has " + nFoci + " foci, fwhm=" + fwhm + " std=" + std + " union=" + unionNotMax);
		
		int nonZeroSum = 0;
		
		for(int m=0; m<mask.length; m++) {
			if(!mask[m]) {
				image[m] = 0;
			} else {
				
				// A stop request returns at once, leaving the image unset and setDone uncalled.
				if (stop) return;
				setProgress( (double) nonZeroSum++ / nonZeroVoxels );
				updateUI();
				
				// The flat index is turned into a coordinate in the same units as the foci x, y
				// and z.
				Foci voxel = nifti.getVoxel(m);
				double totalProbability = 0;
				double minDistanceSquared = Double.MAX_VALUE;
				
				for(int f = 0; f < nFoci; f++) {
					Foci currentFoci = foci.getFoci(exp, f);
					
					double dx = currentFoci.x - voxel.x;
					double dy = currentFoci.y - voxel.y;
					double dz = currentFoci.z - voxel.z;
					double dSquared = (dx*dx+dy*dy+dz*dz);
					
					if(unionNotMax) {
						double prob = Math.exp(dSquared * exp_norm) * norm;
						// Union merges as 1 - Π(1-pᵢ); for example, p = 0.5 and 0.5 gives 0.5,
						// then 0.5 + 0.5*0.5 = 0.75.
						totalProbability += prob * (1 - totalProbability);
					} else {
						// exp of a negative argument falls as distance grows, so the nearest focus
						// gives the largest probability, and only its squared distance is kept.
						if(dSquared < minDistanceSquared) {
							minDistanceSquared = dSquared;
						}
					}
				}
				
				if(!unionNotMax) {
					// With no foci, minDistanceSquared stays at Double.MAX_VALUE and the
					// exponential evaluates to 0.
					totalProbability = Math.exp(minDistanceSquared * exp_norm) * norm;
				}
				
				if (totalProbability > max) max = totalProbability;
				if (totalProbability < min) min = totalProbability;
				
				image[m] = (float) totalProbability;
				
			}
		}
		
		nifti.setImage(image);
		nifti.setMinMax((float) min, (float) max);
		setDone();
		updateUI();
		
	}
	
	public static double getNonAdditiveMaxValue(FociList list) {
		// The default voxel volume is 8, the size of a 2×2×2 voxel.
		return getNonAdditiveMaxValue(list, 8);
	}
	
	/**
	 * Adds up, union-style, each experiment's value at distance zero (its normalization); two
	 * experiments of 0.1 give 0.1 + 0.1*0.9 = 0.19.
	 */
	public static double getNonAdditiveMaxValue(FociList list, int voxelVolume) {
		int nExp = list.getCount();
		double value = 0;
		for (int e = 0; e < nExp; e++) {
			double std = MetaAnalysisTools.getSTD( list.getFWHM(e) );
			
			double expValue = MetaAnalysisTools.getNormalization(std, voxelVolume);
			value += expValue * (1.0 - value);
		}
		return value;
	}
	
	@Override
	public void finish() {
		if (nifti == null) System.err.println("getActivationMap.finish null image");
		if (outName == null) System.err.println("getActivationMap.finish null file name");
		nifti.save(new File(outName));
	}
}
