/*
 * Builds contrast and conjunction images for two sets of foci and estimates voxelwise p values for
 * each direction of their difference by shuffling group labels. A chain of worker threads reports
 * back through update(). The two getALE2 runs go one after the other, and their per-experiment map
 * files are gathered into mapsTotal in pooled order. Then either all permutations run in memory on
 * a compact voxel table, or each permutation streams maps from disk through two union queues run
 * in turn. After the last permutation the A-minus-B, B-minus-A, conjunction, P and Z images are
 * built; a set threshold method runs three thresholders in turn before finish() saves everything.
 * cli() or initThread() must run before start(), because run() only launches the first worker they
 * create.
 */
package org.vallavik.meta;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.ByteConverter;
import org.vallavik.util.FileLoaderThread;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

/**
 * getALE2Contrast creates ALE and probability images for the contrast of two FociLists
 * 
 */
public class getALE2Contrast extends ProgressThread implements View
{
	/**
	 * Mask whose non-zero voxels define the analysis space; every output image is created as a
	 * copy of it.
	 */
	private NiftiImage maskNii;
	/**
	 * Number of non-zero mask voxels, which is the length of every in-mask array such as tally1,
	 * maskP1 and the float view of byteBuffer.
	 */
	private int nVoxelsInMask;
	/**
	 * Maps in-mask position i (0 to nVoxelsInMask-1) to a voxel index in full image arrays; every
	 * move between compact in-mask arrays and image arrays goes through it.
	 */
	private int[] maskHash;
	
	/**
	 * Header extension text for outputs that put group A first; extensionString2 lists the foci in
	 * B-first order for the B-minus-A outputs.
	 */
	private String extensionString1;
	private String extensionString2;
	
	private FociList foci1=null;
	private FociList foci2=null;
	private FociList fociPooled=null;
	/**
	 * nOverlap is nExp1 + nExp2 minus the pooled count, and nOnly1 and nOnly2 subtract half of it
	 * from each group.
	 */
	private int nExp1, nExp2, nExpTotal, nOnly1, nOnly2, nOverlap;
	/**
	 * Pooled positions of each group's experiments; null when the groups share nothing, in which
	 * case getIndex1 and getIndex2 use a plain A-then-B layout.
	 */
	private int[] expIndex1, expIndex2;
	
	/**
	 * thresh1 and thresh2 are dropped once the permutation masks exist; mask1Nii and mask2Nii are
	 * their byte masks widened by the pooled map.
	 */
	private NiftiImage thresh1, thresh2, threshPooled, threshConj, mask1Nii, mask2Nii;
	/**
	 * Each worker is nulled as soon as its maps are collected, and getProgressP treats both being
	 * null as the end of the ALE stage.
	 */
	private getALE2 gALE1=null, gALE2=null;
	private boolean useMax=false;
	/**
	 * One map file per pooled experiment, filled from both workers through getIndex1 and
	 * getIndex2.
	 */
	private File[] mapsTotal;
	
	private NiftiImage ale1, ale2;
	/**
	 * voxels[v][e] is experiment e's map value at compact voxel v; null means the permutations
	 * read the map files from disk instead.
	 */
	private float[][] voxels;
	/**
	 * Observed A minus B per compact voxel, recomputed from voxels; the reference difference for
	 * allPermutations.
	 */
	private float[] aleVoxels;
	/**
	 * Compact voxel row to in-mask position.
	 */
	private int[] voxelTable;
	/**
	 * Per compact voxel: 1 when only maskP1 holds, 2 when only maskP2 holds, 3 when both hold.
	 */
	private byte[] voxelPools;
	private UnionQueue union1, union2;
	private FileLoaderThread fileLoader1, fileLoader2;
	
	/**
	 * Default for callers that build the object directly; cli raises it to 5000 before reading
	 * options.
	 */
	private int nPermutations=100;
	/**
	 * Permutations finished so far; startPermutation ends the p stage when it equals
	 * nPermutations.
	 */
	private int permutation=0;
	/**
	 * Per in-mask voxel, how many permutations gave a difference at least as large (tally1) or at
	 * least as small (tally2) as the observed one; divided by nPermutations they become p values.
	 */
	private int[] tally1, tally2;
	/**
	 * In-mask voxels tested for A greater than B (maskP1) and for B greater than A (maskP2).
	 */
	private boolean[] maskP1, maskP2;
	/**
	 * Labels shuffled each permutation: label i decides which group map i of mapsTotal joins.
	 */
	private ArrayList<String> groups=null;
	/**
	 * When set, labels are rotated by one place after each permutation instead of being shuffled.
	 */
	private boolean fakeShuffle=false;
		
	/**
	 * Raw read buffer of nVoxelsInMask * 4 bytes; it is assigned only in loadVoxels, which is also
	 * the only caller of loadBuffer.
	 */
	private byte[] byteBuffer;
	
	/**
	 * 0 means no thresholding, 1 uncorrected p, 2 FDR pN, 3 FDR pID, as cli assigns them.
	 */
	private int thresholdMethod=0;
	private float thresholdValue=0.05f;
	private int thresholdClusterVolume=0;
	private getThreshold2 gthreshAB, gthreshBA, gthreshConj;
	/**
	 * Keep later threshold callbacks from starting the BA and conjunction thresholders twice.
	 */
	private boolean thresholdBStarted=false, thresholdCStarted=false;
	
	/**
	 * aleA and aleB hold the union results of the current permutation; ale is the observed A minus
	 * B over the whole image; conjunction is the voxelwise minimum of the two thresholded maps.
	 */
	private float[] aleA, aleB, ale, conjunction;
	private NiftiImage aleImageAB, aleImageBA, aleImageConj;
	private NiftiImage pImageAB, pImageBA, zImageAB, zImageBA;
	private NiftiImage zThreshAB, zThreshBA;
	private NiftiImage clustAB, clustBA, clustConj;
	
	/**
	 * Prefixes for saved file names; finish() saves nothing while either is null.
	 */
	private String prefixA = null;
	private String prefixB = null;
	
	public getALE2Contrast()
	{
		super();
		this.setThreadName("getAle");
		this.setProgressString("ALE: %");
	}
	
	/** Command Line Interface
	 * @param args
	 */
	public static void main(String[] args)
	{	
		getALE2Contrast sub = new getALE2Contrast();
		sub.cli(args);
		// run() only starts the first ALE worker; every later stage is started from update()
		// callbacks.
		sub.start();
	}
	
	private void usage()
	{
		System.err.println("getALE2Contrast usage:");
		System.err.println("\tALE_1      - name of ALE image file for data set 1");
		System.err.println("\tALE_2      - name of ALE image file for data set 2");
		System.err.println("\tALE_Pooled - name of ALE image file for pooled data sets");
		System.err.println("optional parameters:");
		System.err.println("\t-mask=Mask_Image");
		System.err.println("\t-perm=#Permutations - defaults to 5000");
		System.err.println("\t-foci1=Foci_Text - name of text file for data set 1");
		System.err.println("\t-foci2=Foci_Text - name of text file for data set 2");
		System.err.println("\t-out1=PrefixA - short name for data set 1");
		System.err.println("\t-out2=PrefixB - short name for data set 2");
		System.err.println("\t-nonadd - use Turkeltaub's nonadditive method");
		System.err.println("Thresholding Method, chose at most one:");
		System.err.println("(If none chosen, no thresholded image will be saved)");
		System.err.println("\t-p=value - Uncorrected P Value");
		System.err.println("\t-pN=value - FDR pN Value");
		System.err.println("\t-pID=value - FDR pID Value");
	}
	
	@Override
	protected void cli(String[] args)
	{
		// Copied into a Vector so options can be removed in place, which leaves only the
		// positional image names behind.
		Vector<String> argv = new Vector<String>(args.length);
		for (int i=0; args!=null && i<args.length; i++) argv.add(args[i]);
		// Fewer than three arguments cannot hold the three ALE image names.
		if (argv.size() < 3) {
			usage(); 
			return;
		}
		
		// Defaults set before parsing; the options below override them.
		String maskName="Tal_wb.nii";
		boolean additive=true;
		nPermutations=5000;
		
		String threshValueS="";
		int threshMethod=0;
		
		String out1=null, out2=null;
		String foci1=null, foci2=null, foci3=null;
		
		int i=0;
		// i only advances on positional arguments, because removing an option shifts the next
		// argument into slot i, so that argument is examined next.
		while (i < argv.size())
		{
			String item = argv.get(i);
			if (item.startsWith("-")) 
			{
				argv.remove(item);
				// Option names match without regard to case, but values are cut from the original
				// item, so file names keep their case.
				String lower = item.toLowerCase();
				if (lower.startsWith("-mask="))
				{
					maskName=item.substring(6);
				}
				else if (lower.startsWith("-foci1="))
				{
					foci1=item.substring(7);
				}
				else if (lower.startsWith("-foci2="))
				{
					foci2=item.substring(7);
				}
				else if (lower.startsWith("-foci3="))
				{
					foci3=item.substring(7);
				}
				else if (lower.startsWith("-out1="))
				{
					out1=item.substring(6);
				}
				else if (lower.startsWith("-out2="))
				{
					out2=item.substring(6);
				}
				else if (lower.startsWith("-perm"))
				{
					// For -perm=1000 this yields "1000"; without '=' indexOf returns -1, the whole
					// item is parsed, parsing fails and the program exits.
					String permS=item.substring(item.indexOf("=")+1);
					try
					{
						nPermutations=Integer.parseInt(permS);
					}
					catch (Exception e) {
						System.err.println("unable to read permuations: " + permS);
						e.printStackTrace();
						System.exit(0);
					}
				}
				else if (lower.startsWith("-nonadd"))
				{
					additive=false;
				}
				else if (lower.startsWith("-p="))
				{
					// "-p=" cannot catch "-pid=" or "-pn=", whose third character differs.
					threshValueS=item.substring(3);
					threshMethod=1;
				}
				else if (lower.startsWith("-pid="))
				{
					threshValueS=item.substring(5);
					threshMethod=3;
				}
				else if (lower.startsWith("-pn="))
				{
					threshValueS=item.substring(4);
					threshMethod=2;
				}
				else
				{
					System.err.println("unknown parameter: " + item);
				}
			}
			else i++;
		}
		
		// The only parameters which are left should be the ALE image names
		if (argv.size() != 3)
		{
			usage();
			return;
		}
		String image1 = argv.get(0);
		String image2 = argv.get(1);
		String imageP = argv.get(2);
		
		// Check for a valid threshold value
		float threshValue=0.05f;
		// An unreadable value turns thresholding off instead of aborting, so the run still writes
		// the unthresholded images.
		if (threshMethod != 0)
		{
			try {
			    threshValue=Float.parseFloat(threshValueS);
			} catch (Exception e) {
				System.err.println("unable to read thresholding value: " +
						threshValueS);
				threshMethod=0;
			}
		}
		
		// make sure we have the proper file extensions
		maskName  = NiftiImage.appendExtension(maskName);
		image1  = NiftiImage.appendExtension(image1);
		image2  = NiftiImage.appendExtension(image2);
		imageP  = NiftiImage.appendExtension(imageP);
				
		// Read the mask
		NiftiImage mask=NiftiImage.readNiftiImage(maskName);
		if (mask == null)
		{
			// When no file by that name can be read, the name is tried as a resource.
			mask = NiftiImage.readNiftiResource(maskName);
		}
		if (mask == null)
		{
			System.err.println("unable to read mask image: " + maskName);
			System.exit(0);
		}
		
		// Read the ALE Images
		NiftiImage nii1=NiftiImage.readNiftiImage(image1);
		if (nii1 == null)
		{
			System.err.println("unable to read input ALE image: " + image1);
			System.exit(0);
		}
		NiftiImage nii2=NiftiImage.readNiftiImage(image2);
		if (nii2 == null)
		{
			System.err.println("unable to read input ALE image: " + image2);
			System.exit(0);
		}
		NiftiImage niiP=NiftiImage.readNiftiImage(imageP);
		if (niiP == null)
		{
			System.err.println("unable to read pooled input ALE image: " + imageP);
			System.exit(0);
		}
		
		// Read foci lists
		FociList f1=null, f2=null, f3=null;
		// A foci text given on the command line takes precedence; foci stored in the ALE image are
		// read only when no text was given.
		if (foci1 != null)
		{
			if (!foci1.endsWith(".txt"))
			{
				foci1 += ".txt";
			}
			File f = new File(foci1);
			if (!f.exists())
			{
				System.err.println("unable to find foci text: " + foci1);
				System.exit(0);
			}
			f1 = new FociList();
			f1.read(f);
			// A file that exists but yields no foci is treated as unreadable.
			if (f1.size() < 1)
			{
    			System.err.println("unable to read foci text: " + foci1);
    			System.exit(0);
			}
		}
		
		if (foci2 != null)
		{
			if (!foci2.endsWith(".txt"))
			{
				foci2 += ".txt";
			}
			File f = new File(foci2);
			if (!f.exists())
			{
				System.err.println("unable to find foci text: " + foci2);
				System.exit(0);
			}
			f2 = new FociList();
			f2.read(f);
			if (f2.size() < 1)
			{
				System.err.println("unable to read foci text: " + foci2);
				System.exit(0);
			}
		}
		
		if (foci3 != null)
		{
			if (!foci3.endsWith(".txt"))
			{
				foci3 += ".txt";
			}
			File f = new File(foci3);
			if (!f.exists())
			{
				System.err.println("unable to find foci text: " + foci3);
				System.exit(0);
			}
			f3 = new FociList();
			f3.read(f);
			if (f3.size() < 1)
			{
				System.err.println("unable to read foci text: " + foci3);
				System.exit(0);
			}
		}
		
		// Fallback to foci stored in the ALE image's header extension.
		if (f1 == null) f1=NiftiUtils.getExtensionFoci(nii1);
		if (f1 == null || f1.size() < 1)
		{
			System.err.println("unable to read foci from input ALE image: " +
					image1);
			System.exit(0);
		}
		
		if (f2 == null) f2=NiftiUtils.getExtensionFoci(nii2);
		if (f2 == null || f2.size() < 1)
		{
			System.err.println("unable to read foci from input ALE image: " +
					image2);
			System.exit(0);
		}
		
		if (f3 == null) f3=NiftiUtils.getExtensionFoci(niiP);
		if (f3 == null || f3.size() < 1)
		{
			System.err.println("unable to read foci from input ALE image: " +
					imageP);
			System.exit(0);
		}
		
		// Validation ends the program before any worker is set up.
		String error=compareDatasets(f1, f2, f3);
		if (error != null)
		{
			System.err.println(error);
			System.exit(0);
		}
		
		// check prefix names
		if (out1 != null)
		{
			prefixA = out1;
		}
		else if (foci1 != null)
		{
			// Without -out1 the foci file name before ".txt" is used, so -foci1=faces becomes
			// faces.txt and prefixA becomes faces; otherwise the root of the ALE image name.
			prefixA = foci1.substring(0, foci1.indexOf(".txt"));
		}
		else
		{
			prefixA = MetaAnalysisTools.getDataRootName(image1);
		}
		if (out2 != null)
		{
			prefixB = out2;
		}
		else if (foci2 != null)
		{
			prefixB = foci2.substring(0,foci2.indexOf(".txt"));
		}
		else
		{
			prefixB = MetaAnalysisTools.getDataRootName(image2);
		}
		
		// compare mask space to foci spaces
		String refMask="";
		String tag="Reference=";
		String ext=mask.getExtensionString();
		// The reference space is the text after "Reference=" up to the next newline or the end. A
		// mismatch only warns.
		if ((ext != null) && (ext.indexOf(tag) != -1))
		{
			int start=ext.indexOf(tag) + tag.length();
			refMask=ext.substring(start, (ext + "\n").indexOf("\n", start));
		}
		// Each foci space is compared only when it is not null; a mask without the Reference= tag
		// leaves refMask empty, so any non-null foci space then prints the warning.
		String refFoci1=f1.getReferenceSpace();
		String refFoci2=f2.getReferenceSpace();
		if ((refFoci1 != null) && (refMask != null) && !refMask.equals(refFoci1))
		{
			System.err.println("Warning: mask reference space (" + refMask +
					") does not match foci1 reference space (" + refFoci1 + ")");
		}
		if ((refFoci2 != null) && (refMask != null) && !refMask.equals(refFoci2))
		{
			System.err.println("Warning: mask reference space (" + refMask +
					") does not match foci2 reference space (" + refFoci2 + ")");
		}
		
		TextView text=new TextView(this);
		// pool1, pool1ALE, pool2, pool2ALE, pooled, pooledALE
		initThread(text, mask, f1, nii1, f2, nii2, f3, niiP);
		// Applied after initThread so that setNonAdditive also reaches the two sub-ALE workers
		// that initThread created.
		if (threshMethod != 0)
		{
			setThresholdMethod(threshMethod, threshValue);
		}
		setNonAdditive(!additive);
	}
	
	/** Initializes a getAle thread
	 * @param v View to send messages to 
	 * @param mask mask image
	 * @param pool1 foci list for experiment group 1
	 * @param pool1ALE thresholded map for experiment group 1
	 * @param pool2 foci list for experiment group 2
	 * @param pool2ALE thresholded map for experiment group 2
	 * @param both foci list pooling experiment groups 1 and 2
	 * @param bothALE thresholded map for the pooled experiment groups
	 */
	public void initThread(View v, NiftiImage mask,
			FociList pool1, NiftiImage pool1ALE,
			FociList pool2, NiftiImage pool2ALE,
			FociList both, NiftiImage bothALE)
	{
		super.setView(v);
		thresh1 = pool1ALE;
		thresh2 = pool2ALE;
		threshPooled = bothALE;
		foci1 = pool1;
		foci2 = pool2;
		
		// A null pooled list is replaced by FociList.append of the two groups.
		if (both != null)
		{
			fociPooled = both;
		}
		else
		{
			fociPooled = FociList.append(foci1, foci2);
		}
		
		System.err.println("_____________ Foci 1:");
		System.err.println(foci1.toString());
		System.err.println("_____________ Foci 2:");
		System.err.println(foci2.toString());
		System.err.println("_____________ Foci P:");
		System.err.println(fociPooled.toString());
		
		nExp1 = foci1.getCount();
		nExp2 = foci2.getCount();
		nExpTotal = fociPooled.getCount();
		int nExpSum = nExp1 + nExp2;
		
		// experiments shared by both groups, need to find the duplicate experiments
		if (nExpSum != nExpTotal)
		{
			// A pooled count different from nExp1 + nExp2 means experiments are shared; the pooled
			// list is then rebuilt by an approximate merge and each group's experiments are
			// located in it.
			boolean debugSumVsTotal=true;
			if (debugSumVsTotal)
			{
    			System.err.println("getALE2Contrast: A + B > Pooled");
    			System.err.println("getALE2Contrast: " + nExp1 + " + " +
					nExp2 + " > " + nExpTotal);
			}
			
			boolean approximate=true;
			boolean match=false;
			FociList merged=FociList.merge(foci1, foci2, approximate);
			if (merged != null)
			{
				match = merged.equals(both);
			}
			
			if (debugSumVsTotal) {
				System.err.print("getALE2Contrast: merged foci does ");
				if (!match) System.err.print("NOT ");
				System.err.println("match pooled input foci");
			}
			
			// The merged list replaces the given pooled list even when they differ; match only
			// changes the message.
			fociPooled = merged;
			nExpTotal = fociPooled.getCount();
			
			// Example: 10 + 8 experiments with 15 pooled give nOverlap 3, and integer division
			// makes nOnly1 10 - 1 = 9 and nOnly2 8 - 1 = 7.
			nOverlap = nExpSum - nExpTotal;
			nOnly1 = nExp1 - nOverlap/2;
			nOnly2 = nExp2 - nOverlap/2;
			
			// now how the foci are sorted (reflecting loading order) is important
			int[] overlapIndex = foci2.getDuplicateIndices(foci1, approximate);
			int nonunique=0;
			for (int i=0; i<overlapIndex.length; i++)
			{
				if (overlapIndex[i] != -1) nonunique++;
			}
			
			if (debugSumVsTotal) System.err.println("getALE2Contrast: " +
					nonunique + " =? " + nOverlap);
			
			// expIndex1[i] is the pooled position of group 1 experiment i, which decides where its
			// map file lands in mapsTotal.
			expIndex1 = foci1.getDuplicateIndices(both, approximate);
			expIndex2 = foci2.getDuplicateIndices(both, approximate);
			for (int i=0; i<nExp1; i++)
			{
				if (debugSumVsTotal) System.out.println("exp1[" + i + "] = " + expIndex1[i]);
			}
			for (int i=0; i<nExp2; i++)
			{
				if (debugSumVsTotal) System.out.println("exp2[" + i + "] = " + expIndex2[i]);
			}
		}
		else {
			// Without overlap the default layout applies: group 1 at pooled positions 0 to
			// nExp1-1, group 2 right after.
			nOnly1 = foci1.getCount();
			nOnly2 = foci2.getCount();
			nOverlap = 0;
			expIndex1 = null;
			expIndex2 = null;
		}
		
		if (nOverlap == 0)
		{
			System.err.println("getALE2Contrast - no overlapping studies, " +
					nExp1 + " + " + nExp2 + " = " + nExpTotal);	
		}
		else {
			System.err.println("getALE2Contrast - " + nOverlap +
					" overlapping studies");
		}
		
		// can't store voxels, report number of megabytes saved to disk
		maskNii=mask;
		nVoxelsInMask=maskNii.getNonZeroVoxels();
		maskHash=NiftiUtils.getMaskHash(mask);
		// Example: 250000 in-mask voxels at 4 bytes give about 0.95 MB per map, so 50 experiments
		// need about 48 MB of map files.
		float mbPerMap=(nVoxelsInMask*4)/(1024f*1024f);
		float total=mbPerMap*nExpTotal;
		if (debug) System.err.println("ALE Contrast: " + total + " MB saved to disk (" +
				nExpTotal + "x" + mbPerMap + " MB)");
		// Filled by updateALE as each worker finishes.
		mapsTotal=new File[nExpTotal];
		
		// Each worker builds only its group's ALE image and per-experiment map files; an
		// OutOfMemoryError is printed and not rethrown.
		try {
			gALE1 = new getALE2();
			gALE1.initThread(this, mask, foci1);
			gALE1.setALEOnly();
			gALE1.setDebug(debug);
			gALE1.setNonAdditive(useMax);
			
			gALE2 = new getALE2();
			gALE2.initThread(this, mask, foci2);
			gALE2.setALEOnly();
			gALE2.setDebug(debug);
			gALE2.setNonAdditive(useMax);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		// Queues and loaders are created fresh for each disk-based permutation in
		// startPermutation.
		union1=null;
		union2=null;
		fileLoader1=null;
		fileLoader2=null;
    	
		if (!foci1.hasAllSubjectData() || !foci2.hasAllSubjectData())
    	{
			System.err.println("getALE2Contrast does not have complete subject data");
    	}
	}
	
	/** Set the number of permutations
	 * @param nPerm
	 */
	public void setPermutations(int nPerm) {
		// Must be set before permutations start, because p values divide tallies by this count.
		nPermutations=nPerm;
	}
	
	/** Get the number of permutations
	 * @return number of permutations
	 */
	public int getPermutations() {
		return nPermutations;
	}
	
	/** setThresholdMethod sets the thresholding method and maximum p-value
	 * @param method desired threshold method
	 * @param value p-value
	 * 
	 * Note: additional thresholding parameters may be set through the
	 * threshold's getThresholdObject(), such as MCC Threshold Method and FDR
	 * Statistical Dependence.
	 */
	public void setThresholdMethod(int method, float value)
	{
		// Discards thresholders and thresholded results, so the threshold-object getters return
		// null until startThreshold builds new ones.
		thresholdMethod=method;
		thresholdValue=value;
		gthreshAB=null;
		gthreshBA=null;
		gthreshConj=null;
		zThreshAB=null;
		zThreshBA=null;
		clustAB=null;
		clustBA=null;
		clustConj=null;
	}
	
	/** setThresholdClusterSize sets the minimum thresholding cluster size
	 * @param min minimum number of cluster voxels
	 */
	public void setThresholdClusterSize(int min)
	{
		// Same reset as setThresholdMethod, so a new cluster size takes effect at the next
		// startThreshold.
		thresholdClusterVolume=min;
		gthreshAB=null;
		gthreshBA=null;
		gthreshConj=null;
		zThreshAB=null;
		zThreshBA=null;
		clustAB=null;
		clustBA=null;
		clustConj=null;
	}
	
	/** Sets maximum number of threads; ignored by this class
	 * @param max Numer of maximum threads to execute concurrently
	 */
	public void setMaxThreads(int max)
	{
		// we'll use two independent getAle's and computePermutation
	}
	
	/** Turns on or off the Non Additive Method for Permutation Testing
	 * @param useMax setting to turn Turkeltaub's Nonadditive Method
	 * on or off.
	 */
	public void setNonAdditive(boolean useMax)
	{
		// Also forwarded to workers that already exist; workers created later read useMax in
		// initThread.
		this.useMax=useMax;
		if (gALE1 != null)
			gALE1.setNonAdditive(useMax);
		if (gALE2 != null)
			gALE2.setNonAdditive(useMax);
	}
	
	/** Determines if the Non Additive Method was used for Permutation Testing
	 * @return boolean indicating if nonadditive method is used
	 */
	public boolean isNonAdditiveMethod()
	{
		return useMax;
	}
	
	/** getThresholdObject returns a reference to threshold object
	 * @return the getThresholdObject
	 * 
	 * Note: this may be used to adjust the threshold method, P Value,
	 * threshold method, FDR statistical dependence and FDR trace factor 
	 */
	public getThreshold2 getThresholdObject()
	{
		// Null until startThreshold runs, and again after any threshold setting changes.
		return gthreshAB;
	}
	
	/** getThresholdObject returns a reference to threshold object
	 * @return the getThresholdObject
	 * 
	 * Note: this may be used to adjust the threshold method, P Value,
	 * threshold method, FDR statistical dependence and FDR trace factor 
	 */
	public getThreshold2 getThresholdObject2()
	{
		// Same lifetime as gthreshAB, for the B greater than A direction.
		return gthreshBA;
	}
	
	/** getThresholdObject returns a reference to threshold object
	 * @return the getThresholdObject
	 * 
	 * Note: this may be used to adjust the threshold method, P Value,
	 * threshold method, FDR statistical dependence and FDR trace factor 
	 */
	public getThreshold2 getThresholdObjectConj()
	{
		// Same lifetime as gthreshAB, for the conjunction.
		return gthreshConj;
	}
	
	
	/** getIndex1 returns the index of where the first group's experiments
	 * appear in the foci list and maps
	 * @param i index
	 * @return gALE1 index to use for foci1 and thresh1
	 */
	private int getIndex1(int i)
	{
		// Example with no overlap and nExp1 = 4: group 1 experiment 2 sits at pooled position 2,
		// and getIndex2(2) gives 4 + 2 = 6.
		if (expIndex1 == null) return i;
		return expIndex1[i];
	}

	/** getIndex2 returns the index of where the second group's experiments
	 * appear in the foci list and maps
	 * @param i index
	 * @return gALE2 index to use for foci2 and thresh2
	 */
	private int getIndex2(int i)
	{
		// With no overlap table, group 2 follows all nExp1 group 1 entries.
		if (expIndex2 == null) return nExp1 + i;
		return expIndex2[i];
	}

	/** Gets FWHM values for map generation
	 * @return array of FWHM values 
	 */
	public double[] getFWHM()
	{
		// Values come from the pooled list; the loops only cross-check them against each group
		// through the index mapping and warn on any exact mismatch.
		double[] fwhm = new double[nExpTotal];
		
		for (int i=0; i<nExpTotal; i++)
			fwhm[i] = fociPooled.getFWHM(i);
		
		boolean double_check=false;
		for (int i=0; i<nExp1; i++)
		{
			if (fwhm[getIndex1(i)] != foci1.getFWHM(i))
			{
				double_check=true;
			}
		}
		for (int i=0; i<nExp2; i++)
		{
			if (fwhm[getIndex2(i)] != foci2.getFWHM(i))
			{
				double_check=true;
			}
		}
		if (double_check)
			System.err.println("ALE Contrast: unexpected fwhm value");

		
		return fwhm;
	}
	
	private void initExtensionStrings()
	{
		// we really just want the reference space.
		String mask = maskNii.getExtensionString();
		// A mask without extension text contributes an empty string.
		if (mask == null) mask = "";
		
		String f1 = NiftiUtils.getFociString(foci1);
		String f2 = NiftiUtils.getFociString(foci2);
		
		String method="";
		// The method string records whether the non-additive setting was on.
		if (isNonAdditiveMethod())
		{
			method = MetaAnalysisTools.ALE_METHOD_RANDOM_EFFECTS_NON_ADD;
		}
		else
			method = MetaAnalysisTools.ALE_METHOD_RANDOM_EFFECTS;
		
		method = NiftiUtils.getMethodString(method);
		
		// The A-first order goes on A-minus-B images, the B-first order on B-minus-A images.
		extensionString1 = mask + f1 + f2 + method;
		extensionString2 = mask + f2 + f1 + method;
		
		String mask1 = NiftiUtils.getExtensionMask(thresh1);
		String mask2 = NiftiUtils.getExtensionMask(thresh2);
		String mask3 = NiftiUtils.getExtensionMask(threshPooled);
		if (mask1 == null) mask1 = "";
		if (mask2 == null) mask2 = "";
		if (mask3 == null) mask3 = "";
		// Differing mask text in the three thresholded maps only prints a warning.
		if (!mask1.equals(mask2) || !mask1.equals(mask3))
		{
			System.err.println("ALE Contrast: masks do not match");
			System.err.println("1:\n" + mask1 + "\n2:\n" + mask2 + "\n3:\n" + mask3);
		}
	}
	
	/** getFwhmByExperiment
	 * @param expIndex
	 * @return the FWHM in millimeters for a given experiment
	 */
	public double getFwhmByExperiment(int expIndex)
	{
		// Reads the pooled list, so expIndex is a pooled position.
		int nSubjects = fociPooled.getSubjectsByExperiment(expIndex);
		return MetaAnalysisTools.getFwhmBySubject(nSubjects);
	}
	
	/** getFociCount
	 * @return total number of foci
	 */
	public int getFociCount()
	{
		if (fociPooled == null) return 0;
		return fociPooled.size();
	}
	
	/** Runs the experiment threads
	 */
	@Override
	public void run()
	{
		// ALE->contrast->permutations->threshold
		
		if (gALE1 != null)
			gALE1.start();
		else System.err.println("GingerALE ALE Contrast: null start");
	}
	
	public float getProgressALE()
	{
		// A missing worker counts as finished (1.0), a negative progress as 0, and the mean is
		// weighted by experiment counts. Example: worker 1 gone, worker 2 at 0.5, nExp1 10 and
		// nExp2 30 give (10 + 15) / 40 = 0.625.
		double progressA1 = 1.0, progressA2 = 1.0;
		if (gALE1 != null) progressA1 = gALE1.getProgress();
		if (progressA1 < 0) progressA1 = 0.0;
		if (gALE2 != null) progressA2 = gALE2.getProgress();
		if (progressA2 < 0) progressA2 = 0.0;

		double progressALE = (progressA1*nExp1 + progressA2*nExp2)/
			(nExp1+nExp2);
		
		return (float) progressALE;
	}
	
	public float getProgressP()
	{
		// Permutation progress counts only once both ALE workers are nulled, that is after
		// updateALE has collected both sets of maps.
		if (gALE1 == null && gALE2 == null)
		{
			        double progressU1 = 1.0, progressU2 = 1.0;
					if (union1 != null) progressU1 = union1.getProgress();
					if (progressU1 < 0) progressU1 = 0.0;
					if (union2 != null) progressU2 = union2.getProgress();
					if (progressU2 < 0) progressU2 = 0.0;
	
					double progressUnion = (progressU1*nExp1 + progressU2*nExp2)/
						(nExp1+nExp2);
			
					// Example: 40 permutations done, current unions half finished, 100
					// permutations: (40 + 0.5) / 100 = 0.405.
					double progressPermutation = (permutation + progressUnion)/nPermutations;
			
			return (float)progressPermutation;
		}
		
		// ALE maps are still being generated
		return 0.0f;
	}
	
	public float getProgressThreshold()
	{
		// Each thresholder contributes a third of its own progress, so three at 1.0 sum to 1.0.
		if (gthreshAB != null && gthreshBA != null)
		{
			double progressT1 = 1.0, progressT2 = 1.0, progressTC = 1.0;
			if (gthreshAB != null) progressT1 = gthreshAB.getProgress()/3.0;
			if (progressT1 < 0) progressT1 = 0.0;
			if (gthreshBA != null) progressT2 = gthreshBA.getProgress()/3.0;
			if (progressT2 < 0) progressT2 = 0.0;
			if (gthreshConj != null) progressTC = gthreshConj.getProgress()/3.0;
			if (progressTC < 0) progressTC = 0.0;

			return (float)
				(progressT1+progressT2+progressTC);
		}
			
		// nothing to update at this point in the computation
		return 0.0f;
	}
	
	private void computeProgress()
	{
		if (stop) return;
		
		// Stage weights: ALE 10 percent, permutations 80 percent, thresholding 10 percent.
		double progress = (getProgressALE() * 0.1) +
			(getProgressP() * 0.8) +
			(getProgressThreshold() * 0.1);
		
		setProgress(progress);
		updateUI();
	}
	
	@Override
	public void stopPlease()
	{
		// Stops this thread and every child worker that currently exists; children already nulled
		// had finished.
		super.stopPlease();
		if (gALE1 != null) gALE1.stopPlease();
		if (gALE2 != null) gALE2.stopPlease();
		if (union1 != null) union1.stopPlease();
		if (union2 != null) union2.stopPlease();
		if (fileLoader1 != null) fileLoader1.stopPlease();
		if (fileLoader2 != null) fileLoader2.stopPlease();
	}
	
	@Override
	public synchronized void update(String message)
	{
		// Messages are ignored after a stop request; synchronized keeps callbacks from different
		// worker threads from running stage changes at the same time.
		if (stop) return;
		computeProgress();
		// threads should be checked before calling start()ing new ones
		// eg. near the end of their run() method
		if (message.equals("getAle"))
		{
			updateALE();
		}
		else if (message.equals("union"))
		{
			updateUnion();
		}
		else if (message.equals("fileLoader"))
		{
			// nothing to do, the union queues report completion
		}
		else if (message.equals("getThreshold2"))
		{
			updateThreshold();
		}
		else System.err.println("Uknown message: " + message);
	}
	
	/**
	 * updateALE: executes the permutation process when we have all of the maps
	 */
	private synchronized void updateALE()
	{
		// When gALE1 finishes its maps are placed and it is nulled, so this branch cannot fire
		// again, and gALE2 starts; the two workers never run together.
		if (gALE1 != null && gALE1.isDone())
		{
			File[] maps1=gALE1.getMapFiles();
			for (int i=0; i<nExp1; i++)
				mapsTotal[getIndex1(i)] = maps1[i];
			
			ale1 = gALE1.getAleImage();
			gALE1 = null;
			gALE2.start();
		}
		else if (gALE2 != null && gALE2.isDone())
		{
			File[] maps2=gALE2.getMapFiles();
			for (int i=0; i<nExp2; i++)
				mapsTotal[getIndex2(i)] = maps2[i];
			
			ale2 = gALE2.getAleImage();
			gALE2=null;
			
			// With voxels in memory every permutation runs right here on the calling thread;
			// otherwise only the first disk-based permutation starts and later ones follow from
			// union callbacks.
			initPermutations();
			if (voxels==null)
			{
				startPermutation();
			}
			else
			{
				allPermutations();
				finishP();
			}
		}
	}
	
	private synchronized void updateUnion()
	{
		// Union queues also run one at a time. union2 and fileLoader2 start only after union1
		// delivers its result.
		if (union1 != null && union1.isDone())
		{
			aleA=union1.getResult();
			union1=null;
			fileLoader1=null;
			
			union2.start();
			fileLoader2.start();
			return;
		}
		else if (union2 != null && union2.isDone())
		{
			aleB=union2.getResult();
			union2=null;
			fileLoader2=null;
			// Both group unions are done, so this permutation can be tallied; finishPermutation
			// then starts the next one.
			finishPermutation();
		}
	}
	
	private synchronized void updateThreshold()
	{
		// Thresholders run in order AB, BA, conjunction, each started by the callback of the one
		// before; the flags stop later callbacks from starting one again.
		if (!thresholdBStarted && gthreshAB != null && gthreshAB.isDone())
		{
			gthreshBA.start();
			thresholdBStarted=true;
		}
		else if (!thresholdCStarted && gthreshBA != null && gthreshBA.isDone())
		{
			gthreshConj.start();
			thresholdCStarted=true;
		}
		else if (thresholdBStarted && thresholdCStarted && gthreshConj != null && gthreshConj.isDone())
		{
			// Reached only after all three have been started and the conjunction thresholder is
			// done.
			finishThreshold();
		}
	}
	
	/**
	 * if we have memory, load voxels... see how many we need
	 */
	private void loadVoxels()
	{
		// These three images are only used at the end, to compare recomputed ALE values with the
		// loaded ones.
		float[] a1 = ale1.getFloatImage();
		float[] a2 = ale2.getFloatImage();
		float[] pooled = threshPooled.getFloatImage();
		
		// Only in-mask voxels in either permutation mask are stored, one row each.
		int nVoxels1=0, nVoxels2=0, nVoxelsTotal=0;
		for (int i=0; i<nVoxelsInMask; i++)
		{
			if (maskP1[i]) nVoxels1++;
			if (maskP2[i]) nVoxels2++;
			if (maskP1[i] || maskP2[i]) nVoxelsTotal++;
		}
		if (debug) System.err.println("ALE Contrast.loadVoxels: nVoxels1 " +
				nVoxels1 + " nVoxels2 " + nVoxels2 + " nVoxelsTotal " + nVoxelsTotal);

		// When memory is short every in-memory table is cleared, and voxels being null sends
		// updateALE down the disk-based path.
		boolean enough=checkMemory(nVoxelsTotal);
		if (!enough)
		{
			byteBuffer=null;
			voxelPools=null;
			voxelTable=null;
			aleVoxels=null;
			voxels=null;
			return;
		}

		float[] buffer=null;
		try {
			// Sized for one raw map of nVoxelsInMask floats; loadBuffer reuses it for every
			// experiment.
			byteBuffer = new byte[nVoxelsInMask*4];
			if (debug) System.err.println("ALE Contrast.loadVoxels: loading within-mask voxels only, " +
				byteBuffer.length + " bytes");
			voxelPools = new byte[nVoxelsTotal];
			voxelTable = new int[nVoxelsTotal];
			int index1=0, index2=0, indexTotal=0;
			// Builds the compact table: each voxel in either mask gets the next row, its in-mask
			// position and a pool code; the checks run in order, so a voxel in both masks ends
			// with code 3.
			for (int i=0; i<nVoxelsInMask; i++)
			{
				if (maskP1[i] || maskP2[i])
				{
					if (maskP1[i])
					{
						index1++;
						voxelPools[indexTotal] = 1;
					}
					if (maskP2[i])
					{
						index2++;
						voxelPools[indexTotal] = 2;
					}
					if (maskP1[i] && maskP2[i])
					{
						voxelPools[indexTotal] = 3;
					}
					voxelTable[indexTotal]=i;
					indexTotal++;
				}
			}
			
			// The counts must agree with the first pass; a difference is only reported.
			if (index1 != nVoxels1 || index2 != nVoxels2 || indexTotal != nVoxelsTotal) {
				System.err.println("loadVoxels: index1 " + index1 + " index2 " + index2 + " indexTotal " + indexTotal);
			}
			
			buffer=new float[nVoxelsInMask];
			voxels = new float[nVoxelsTotal][nExpTotal];
			aleVoxels = new float[nVoxelsTotal];
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			voxels=null; // as with too little memory: the permutations read the map files
			return;
		}
		
		// double check tables
		for (int v=0; v<nVoxelsTotal; v++)
		{
			// Recomputes each pool code from the masks and reports any row whose stored code
			// disagrees.
			int i = voxelTable[v];
			byte code=0;
			if (maskP1[i] && !maskP2[i]) code=1;
			if (!maskP1[i] && maskP2[i]) code=2;
			if (maskP1[i] && maskP2[i]) code=3;
			
			if (voxelPools[v] != code)
			{
				System.err.println("Voxel[" + v + "], maskHash[" + i + "], image[" + 
						maskHash[i] + "]");
			}
		}
		
		for (int e=0; e<nExpTotal; e++)
		{
			// Each map is read once and its values at the compact voxels are copied into column e;
			// rows follow the same mask order as voxelTable.
			loadBuffer(mapsTotal[e], buffer);
			int index=0;
			for (int v=0; v<nVoxelsInMask; v++)
			{
				if (maskP1[v] || maskP2[v])
				{
					voxels[index][e] = buffer[v];
					if (voxelTable[index] != v)
					{
						System.err.println("voxel " + v + " in mask of " + nVoxelsInMask +
								" != voxelTable[" + index + "] of " + voxelTable[index]);
					}
					index++;
				}
			}
		}
		
		// double check
		double sumDiff=0.0;
		for (int v=0; v<nVoxelsTotal; v++)
		{
			double aleA=0.0;
			double aleB=0.0;
			double aleP=0.0;
			// a += v * (1 - a) builds the union 1 - product(1 - v): values 0.2 and 0.5 give 0.2,
			// then 0.2 + 0.5 * 0.8 = 0.6.
			for (int i=0; i<nExp1; i++)
				aleA += voxels[v][getIndex1(i)] * (1.0 - aleA);
			for (int i=0; i<nExp2; i++)
				aleB += voxels[v][getIndex2(i)] * (1.0 - aleB);
			for (int i=0; i<nExpTotal; i++)
				aleP += voxels[v][i] * (1.0 - aleP);
			
			// Kept as the observed difference that allPermutations compares against.
			aleVoxels[v]=(float)(aleA - aleB);
			
			int index=maskHash[voxelTable[v]];
			float diff=(float)aleA - a1[index];
			sumDiff+=Math.abs(diff);
			diff=(float)aleB - a2[index];
			sumDiff+=Math.abs(diff);
			diff=(float)aleP - pooled[index];
			// Pooled values only count where the pooled image is non-zero.
			if (pooled[index] != 0) sumDiff += Math.abs(diff);
			diff=aleVoxels[v] - ale[index];
			sumDiff+=Math.abs(diff);
		}
		if (debug) System.err.println("ALE Contrast.loadVoxels: Average ALE error of " +
				sumDiff/(3f*nVoxelsTotal));
	}
	
	private boolean checkMemory(int nVoxels)
	{
	   Runtime runtime = Runtime.getRuntime();
	          
       long maxMemory = runtime.maxMemory(); 
       long allocatedMemory = runtime.totalMemory(); 
       long freeMemory = runtime.freeMemory(); 
       // Available heap is the free part of the current heap plus what the heap may still grow by.
       // Example: 100000 voxels times 50 experiments times 4 bytes need 20000000 bytes, about 19
       // MB.
       long available = freeMemory + (maxMemory - allocatedMemory);
       double toMB = 1.0/(1024*1024);
       long needed = (long)nVoxels*4*nExpTotal;
       if (debug)
       {
    	   System.out.print("ALE Contrast.loadVoxels: " + (int)(available*toMB) +
    	           " MB free, " + (int)(needed*toMB) + " MB needed");
    	   System.out.println(" (" + nVoxels + " voxels * " + nExpTotal +
    	   			" experiments * 4 bytes/voxel)");
       }
       // Only the voxels table is counted here, not the smaller arrays loadVoxels also allocates.
       return (needed < available);
	}
	
	private void initPermutations()
	{
    	setProgressString("P Values: %");
    	
    	// sanity check
    	for (int i=0; i<nExpTotal; i++)
    	{
    		// A null entry means an experiment's map was never placed; it is only reported.
    		if (mapsTotal[i] == null)
    		{
    			System.err.println("Map File[" + i + "] is null");
    		}
    	}
    	
		// nExp1 "A" labels followed by nExp2 "B" labels; with no overlap this is exactly one label
		// per pooled experiment.
		groups=new ArrayList<String>(nExpTotal);
		for (int i=0; i<nExp1; i++)
			groups.add("A");
		for (int i=0; i<nExp2; i++)
			groups.add("B");
		
		float[] a1 = ale1.getFloatImage();
		float[] a2 = ale2.getFloatImage();
		float[] t1 = thresh1.getFloatImage();
		float[] t2 = thresh2.getFloatImage();
		// The observed contrast and conjunction cover whole image arrays and must be built before
		// createMaskImages drops thresh1 and thresh2.
		ale = new float[a1.length];
		conjunction = new float[a1.length];
		for (int i=0; i<a1.length; i++)
		{
			ale[i] = a1[i]-a2[i];
			conjunction[i] = Math.min(t1[i], t2[i]);
		}
		
		tally1=new int[nVoxelsInMask];
		tally2=new int[nVoxelsInMask];
		Arrays.fill(tally1, 0);
		Arrays.fill(tally2, 0);
		maskP1=new boolean[nVoxelsInMask];
		maskP2=new boolean[nVoxelsInMask];
		// Must run before loadVoxels, which reads maskP1 and maskP2.
		createMaskImages();
		// check if we can load voxels and avoid reading maps for permutations
		loadVoxels();
		
		// Restarts the count that startPermutation and getProgressP rely on.
		permutation=0;
	}
	
	private void createMaskImages()
	{
		if (debug)
    	{
			System.err.println("ALE Contrast.createMask: input voxels " +
    		thresh1.getNonZeroVoxels() + " " +
    		thresh2.getNonZeroVoxels() + " " +
    		threshPooled.getNonZeroVoxels());
    	}
		
    	// Copies of the thresholded maps become byte masks, and voxels of the pooled map are added
    	// to both, so a voxel found in the pooled data is tested in both directions.
    	mask1Nii = new NiftiImage(thresh1);
    	mask2Nii = new NiftiImage(thresh2);
    	
    	// zero is background, 1 is within-mask val
    	NiftiUtils.convertToMaskByteImage(mask1Nii);
    	NiftiUtils.convertToMaskByteImage(mask2Nii);
    	
    	// add pooled mask
    	try {
			// Any exception while merging is printed, and the masks keep what was merged up to
			// that point.
			int nVoxels=threshPooled.getVoxelCount();
			byte b=1;
			for (int i=0; i<nVoxels; i++)
			{
				if (!threshPooled.isVoxelZero(i))
				{
					if (mask1Nii.isVoxelZero(i))
					{
						mask1Nii.setVoxel(i, b);
					}
					if (mask2Nii.isVoxelZero(i))
					{
						mask2Nii.setVoxel(i, b);
					}
				}
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// Projects both masks onto in-mask positions through maskHash.
    	for (int i=0; i<nVoxelsInMask; i++)
    	{
    		int index=maskHash[i];
    		maskP1[i]=(!mask1Nii.isVoxelZero(index));
    		maskP2[i]=(!mask2Nii.isVoxelZero(index));
    	}
    	
    	// we can save a ton of memory while doing the permutations
    	thresh1=null;
    	thresh2=null;
	}
	
	/**
	 * startPermutation - starts a permutation
	 */
	private synchronized void startPermutation()
	{
		// Ends the disk-based chain: the call made after the last permutation finishes the p stage
		// instead of starting another.
		if (permutation == nPermutations)
		{
			finishP();
			return;
		}
		
		// With fakeShuffle set the labels stay in order here; finishPermutation rotates them.
		if (!fakeShuffle)
			Collections.shuffle(groups);

		File[] filesA = new File[nExp1];
		File[] filesB = new File[nExp2];
		
		// Permutation: shuffled group assignments,
		// File Loader will mask maps,
		// a Union Queue runs for each shuffled group
		int indexA=0;
		int indexB=0;
		
		if (debug) System.err.print("permutation " + permutation + " ");
		
		// A "C" label would send a map to both groups; initPermutations creates only "A" and "B"
		// labels.
		for (int i=0; i<nExpTotal; i++) {
			String group = groups.get(i);
			System.err.print(group + " ");
			
			// Group A
			if ("A".equals(group) || "C".equals(group))
			{
				filesA[indexA++] = mapsTotal[i];
			}
			
			// Group B
			if ("B".equals(group) || "C".equals(group))
			{
				filesB[indexB++] = mapsTotal[i];
			}
		}
		System.out.println();
		
		// Each queue is given its group's experiment count and the in-mask length; each loader
		// reads its group's files and feeds its queue.
		union1 = new UnionQueue();
		union1.initThread(this, nExp1, nVoxelsInMask);
		union2 = new UnionQueue();
		union2.initThread(this, nExp2, nVoxelsInMask);
		union1.setDebug(debug);
		union2.setDebug(debug);
		
		fileLoader1 = new FileLoaderThread();
		fileLoader2 = new FileLoaderThread();
		fileLoader1.initThread(this, filesA, union1, maskHash);
		fileLoader2.initThread(this, filesB, union2, maskHash);
		fileLoader1.setDebug(debug);
		fileLoader2.setDebug(debug);
		
		// Only group A starts now; updateUnion starts group B once union1 is done, so the two
		// groups never load maps at the same time.
		union1.start();
		fileLoader1.start();
	}
	
	private synchronized void finishPermutation()
	{
		int n1=0, n2=0;
		// A result whose length differs from the mask count is read as a full image through
		// maskHash; otherwise it is indexed by in-mask position.
		boolean useHash=(aleA.length != nVoxelsInMask);
		if (aleA.length != aleB.length)
		{
			System.err.println("getALE2Contrast - unexpected ALE lengths, " +
					aleA.length + ", " + aleB.length);
		}
		for (int i=0; i<nVoxelsInMask; i++)
		{
			if (maskP1[i] || maskP2[i])
			{
				float modelledDiff;
				if (useHash)
				{
					modelledDiff = aleA[maskHash[i]]-aleB[maskHash[i]];
				}
				else
				{
					modelledDiff = aleA[i]-aleB[i];
				}
				
				// The observed A minus B, taken from the images, always read through maskHash.
				float trueDiff = ale[maskHash[i]];

				// only increment when mask voxel is one
				if (modelledDiff >= trueDiff && maskP1[i])
				{
					// Example: observed 0.02 and permuted 0.03 count only toward A greater than B;
					// a tie counts toward both where both masks hold.
					tally1[i]++;
					n1++;
				}
				if (modelledDiff <= trueDiff && maskP2[i])
				{
					tally2[i]++;
					n2++;
				}
			}
		}
		
		if (debug) System.out.println(
			"permutation " + permutation + " incremented " + n1 + ", " +
			n2 + " voxels");
		
		// Counting up before startPermutation is what lets it detect the end.
		permutation++;
		if (fakeShuffle)
		{
			// Rotation example: labels A, A, B become A, B, A.
			groups.add(groups.remove(0));
		}
		// Starting the next permutation from here chains the whole disk-based run through union
		// callbacks.
		startPermutation();
	}
	
	private void allPermutations() {
		// In-memory form of the disk-based chain: for each permutation and compact voxel both
		// unions are formed from the shuffled labels and compared with aleVoxels; tallies are
		// stored at in-mask positions through voxelTable.
		for (int p=0; p<nPermutations; p++)
		{
			if (!fakeShuffle) Collections.shuffle(groups);
			for (int v=0; v<voxels.length; v++)
			{
				double a1=0.0, a2=0.0;
				for (int e=0; e<nExpTotal; e++)
				{
					String group = groups.get(e);
					// Group A
					if ("A".equals(group) || "C".equals(group))
					{
						a1 += voxels[v][e] * (1.0-a1);
					}
					
					// Group B
					if ("B".equals(group) || "C".equals(group))
					{
						a2 += voxels[v][e] * (1.0-a2);
					}
				}
				
				float modelledDiff = (float)(a1-a2);
				float trueDiff = aleVoxels[v];

				int index=voxelTable[v];
				// Codes 1 and 3 are the voxels in maskP1, codes 2 and 3 those in maskP2, the same
				// tests finishPermutation makes with the masks.
				if (modelledDiff >= trueDiff && (voxelPools[v] == 1 || voxelPools[v] == 3))
					tally1[index]++;
				if (modelledDiff <= trueDiff && (voxelPools[v] == 2 || voxelPools[v] == 3))
					tally2[index]++;
			}
			// With both union queues null their progress counts as 1.0, so getProgressP reports (p
			// + 1) / nPermutations.
			permutation=p;
			computeProgress();
			if (fakeShuffle) groups.add(groups.remove(0));
		}
	}
	
	private synchronized void finishP()
	{
		// Images come first because the thresholders are handed the Z, P and conjunction images
		// built there.
		createImages();
		startThreshold();
	}
	
	private synchronized void startThreshold()
	{
		// 0: none, 1: p value, 2: FDR pN, 3: FDR pID
		switch (thresholdMethod)
		{
			// Without thresholding the run is marked done here.
			case 0:
				// no thresholding requested
				setDone();
				updateUI();
				return;
			case 1:
			case 2:
			case 3:
				gthreshAB=new getThreshold2();
				// AB thresholds the A greater than B Z and P images inside mask1Nii; BA does the
				// same for B greater than A inside mask2Nii.
				gthreshAB.initThread(this, mask1Nii, zImageAB, pImageAB, thresholdMethod,
        			thresholdValue, thresholdClusterVolume);

				gthreshBA=new getThreshold2();
				gthreshBA.initThread(this, mask2Nii, zImageBA, pImageBA, thresholdMethod,
					thresholdValue, thresholdClusterVolume);
				break;
			default:
				System.err.println("ALE Contrast.startThreshold: not quite implmented yet...");
				break;
		}
		
		gthreshConj=new getThreshold2();
		// The conjunction thresholder works on the conjunction ALE image inside mask1Nii.
		gthreshConj.initThread(this, mask1Nii, aleImageConj, 1);

		setProgressString("Thresholding: %");
		thresholdBStarted=false;
		thresholdCStarted=false;
		// Only AB starts; updateThreshold starts the other two in turn.
		gthreshAB.start();
	}
	
	private void finishThreshold()
	{
		// Collects thresholded Z and cluster images; the conjunction gives only a cluster image.
		zThreshAB = gthreshAB.getResult();
		clustAB = gthreshAB.getClustersImage();
		zThreshBA = gthreshBA.getResult();
		clustBA = gthreshBA.getClustersImage();
		clustConj = gthreshConj.getClustersImage();
		gthreshConj = null;
		setDone();
		updateUI();
	}
	
	public double getZ(double p)
	{
		// Converts a permutation p value to Z, passing the permutation count along.
		return MetaAnalysisTools.getZ(p, nPermutations);
	}
	
	private void createPImages()
	{
		// Voxels outside the tested masks keep p = 1 and z = 0.
		float[] pAB = new float[ale.length];
		float[] pBA = new float[ale.length];
		Arrays.fill(pAB, 1.0f);
		Arrays.fill(pBA, 1.0f);
		
		float[] zAB = new float[ale.length];
		float[] zBA = new float[ale.length];
		Arrays.fill(zAB, 0.0f);
		Arrays.fill(zBA, 0.0f);
		
		float minP1=1.0f, minP2=1.0f;
		for (int i=0; i<nVoxelsInMask; i++)
		{
			if (maskP1[i] || maskP2[i])
			{
				int index=maskHash[i];
    			if (maskP1[i])
    			{
    				// Example: a tally of 3 over 1000 permutations gives p = 0.003.
    				pAB[index] = (float)((double)tally1[i]/(double)nPermutations);
    				if (pAB[index] < minP1) minP1 = pAB[index];
    				zAB[index] = (float)getZ(pAB[index]);
    			}
    			if (maskP2[i])
    			{
    				pBA[index] = (float)((double)tally2[i]/(double)nPermutations);
    				if (pBA[index] < minP2) minP2 = pBA[index];
    				zBA[index] = (float)getZ(pBA[index]);
    			}
			}
		}
		
		pImageAB = new NiftiImage(maskNii);
		pImageBA = new NiftiImage(maskNii);
		zImageAB = new NiftiImage(maskNii);
		zImageBA = new NiftiImage(maskNii);
		
		pImageAB.setDataType((short)16);
		pImageBA.setDataType((short)16);
		zImageAB.setDataType((short)16);
		zImageBA.setDataType((short)16);
		
		pImageAB.setImage(pAB);
		pImageBA.setImage(pBA);
		zImageAB.setImage(zAB);
		zImageBA.setImage(zBA);
		
		// Display ranges: p from the smallest p found up to 1, Z from 0 up to the Z of that
		// smallest p.
		pImageAB.setMinMax(minP1,1.0f);
		pImageBA.setMinMax(minP2, 1.0f);
		zImageAB.setMinMax(0.0f,(float)getZ(minP1));
		zImageBA.setMinMax(0.0f,(float)getZ(minP2));
		
		pImageAB.setIntent((short)22, "ALE");
		pImageBA.setIntent((short)22, "ALE");
		zImageAB.setIntent((short)5, "ALE");
		zImageBA.setIntent((short)5, "ALE");
		pImageAB.setDescription(MetaAnalysisTools.PVAL_DESCRIPTION);
		pImageBA.setDescription(MetaAnalysisTools.PVAL_DESCRIPTION);
		zImageAB.setDescription(MetaAnalysisTools.Z_DESCRIPTION);
		zImageBA.setDescription(MetaAnalysisTools.Z_DESCRIPTION);
		pImageAB.setExtension(extensionString1);
		pImageBA.setExtension(extensionString2);
		zImageAB.setExtension(extensionString1);
		zImageBA.setExtension(extensionString2);
	}
	
	private boolean loadBuffer(File f, float[] buffer)
	{
		// Maps kept in activationMaps are images: their in-mask voxels, through maskHash.
		if (FileLoaderThread.isMapAnImage(new File[] { f }))
		{
			NiftiImage nii = NiftiImage.readNiftiImage(f);
			// A failed image read returns false before buffer is touched.
			if (nii == null) return false;
			for (int i=0; i<buffer.length; i++)
			{
				buffer[i] = nii.getVoxelFloatValue(maskHash[i]);
			}
			return true;
		}
		// A raw map must hold exactly nVoxelsInMask 4-byte floats, the size of byteBuffer; any
		// other length is rejected.
		long length=f.length();
		if (length != byteBuffer.length)
		{
			System.err.println("getAleSub: unexpected activation map size " +
					byteBuffer.length + " != " + length + " bytes");
			return false;
		}
		
		// try-with-resources closes the file stream even when reading fails; read errors are
		// printed and the method returns false.
		try (FileInputStream fileIn = new FileInputStream(f)) {
			DataInputStream dataIn = new DataInputStream(fileIn);
			dataIn.readFully(byteBuffer);
			dataIn.close();
			fileIn.close();
			for (int i=0; i<buffer.length; i++)
			{
				// Each float is decoded from the 4 bytes at offset i * 4.
				buffer[i] = ByteConverter.getFloat(byteBuffer, i*4);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return false;
	}
	
	private void createImages()
	{
		// create the contrast and conjunction images
		initExtensionStrings();

		// image: mask hash -> voxel
		float[] aleBA = new float[ale.length];
		// Only in-mask voxels receive B minus A; all others stay 0.
		Arrays.fill(aleBA, 0.0f);
		
		// Ranges start inverted (min 1, max -1) so the first in-mask voxel sets them.
		float minAB=1.0f, maxAB=-1.0f;
		float minBA=1.0f, maxBA=-1.0f;
		float minConj=1.0f, maxConj=-1.0f;
		
		int imageIndex=0;
		for (int i=0; i<nVoxelsInMask; i++)
		{
			imageIndex=maskHash[i];
			aleBA[imageIndex] = -1.0f*ale[imageIndex];
			
			if (ale[imageIndex] > maxAB) maxAB = ale[imageIndex];
			if (ale[imageIndex] < minAB) minAB = ale[imageIndex];
			if (aleBA[imageIndex] > maxBA) maxBA = aleBA[imageIndex];
			if (aleBA[imageIndex] < minBA) minBA = aleBA[imageIndex];
			if (conjunction[imageIndex] > maxConj) maxConj = conjunction[imageIndex];
			if (conjunction[imageIndex] < minConj) minConj = conjunction[imageIndex];
		}
		
		aleImageAB = new NiftiImage(maskNii);
		aleImageBA = new NiftiImage(maskNii);
		aleImageConj = new NiftiImage(maskNii);

		aleImageAB.setDataType((short)16);
		aleImageBA.setDataType((short)16);
		aleImageConj.setDataType((short)16);
		
		aleImageAB.setImage(ale);
		aleImageBA.setImage(aleBA);
		aleImageConj.setImage(conjunction);
		
		aleImageAB.setMinMax(minAB,maxAB);
		// The B-minus-A range mirrors the A-minus-B range; the checks below report when the
		// separately tracked range differs.
		aleImageBA.setMinMax(-1.0f*maxAB,-1.0f*minAB);
		aleImageConj.setMinMax(minConj,maxConj);
		
		if (minAB != -1.0f*maxBA) {
			System.err.println("ALE Contrast.createImages: " + minAB + " " + maxBA);
		}
		if (maxAB != -1.0f*minBA) {
			System.err.println("ALE Contrast.createImages: " + maxAB + " " + minBA);
		}
		
		aleImageAB.setIntent((short)1001, "ALE");
		aleImageBA.setIntent((short)1001, "ALE");
		aleImageConj.setIntent((short)1001, "ALE");
		
		aleImageAB.setDescription(MetaAnalysisTools.ALE_DESCRIPTION);
		aleImageBA.setDescription(MetaAnalysisTools.ALE_DESCRIPTION);
		aleImageConj.setDescription(MetaAnalysisTools.ALE_DESCRIPTION);
		aleImageAB.setExtension(extensionString1);
		aleImageBA.setExtension(extensionString2);
		// The conjunction image carries the A-first extension text.
		aleImageConj.setExtension(extensionString1);
		
		// P and Z images are built last and reuse the extension strings set at the top.
		createPImages();
	}
	
	/**
	 * @return the A minus B ALE image
	 */
	public NiftiImage getAleImage()
	{
		return aleImageAB;
	}
	
	public NiftiImage getAle2Image()
	{
		return aleImageBA;
	}
	
	public NiftiImage getConjunctionImage()
	{
		return aleImageConj;
	}
	
	public NiftiImage getP1Image()
	{
		return pImageAB;
	}
	
	public NiftiImage getP2Image()
	{
		return pImageBA;
	}
	
	public NiftiImage getZ1Image()
	{
		return zImageAB;
	}
	
	public NiftiImage getZ2Image()
	{
		return zImageBA;
	}
	
	public NiftiImage getThresh1Image()
	{
		// Null until finishThreshold runs.
		return zThreshAB;
	}
	
	public NiftiImage getThresh2Image()
	{
		return zThreshBA;
	}
	
	public NiftiImage getClust1Image()
	{
		return clustAB;
	}
	
	public NiftiImage getClust2Image()
	{
		return clustBA;
	}
	
	public NiftiImage getConjunctionClusterImage()
	{
		return clustConj;
	}
	
	public NiftiImage getResult()
	{
		// The A-minus-B ALE image serves as the main result.
		return aleImageAB;
	}
	
	@Override
	public void finish()
	{
		// Nothing is saved unless both prefixes are set, as cli does.
		if (prefixA != null && prefixB != null)
		{
    		// Example: prefixes faces and houses give faces_gt_houses_ALE.nii.gz,
    		// houses_gt_faces_ALE.nii.gz and faces_conj_houses_ALE.nii.gz.
    		String AB = prefixA + "_gt_" + prefixB;
    		String BA = prefixB + "_gt_" + prefixA;
    		
    		String conj = prefixA + "_conj_" + prefixB;
    		
    		String nPermS = MetaAnalysisTools.getPermutationName(nPermutations);
    		
    		aleImageAB.save(AB + "_ALE.nii.gz");
    		aleImageBA.save(BA + "_ALE.nii.gz");
    		aleImageConj.save(conj + "_ALE.nii.gz");
    		
    		pImageAB.save(AB + "_P_" + nPermS + ".nii.gz");
    		pImageBA.save(BA + "_P_" + nPermS + ".nii.gz");
    		zImageAB.save(AB + "_Z_" + nPermS + ".nii.gz");
    		zImageBA.save(BA + "_Z_" + nPermS + ".nii.gz");
    		
    		// Thresholded and cluster images exist only after finishThreshold, so they are saved
    		// only when thresholding ran.
    		if (zThreshAB!=null)
    		{
    			String thresh = MetaAnalysisTools.getThreshName(thresholdMethod,
    					thresholdValue);
    			zThreshAB.save(AB + "_Z_" + 
    					nPermS + "_" + thresh + ".nii.gz");
    			zThreshBA.save(BA + "_Z_" + 
    					nPermS + "_" + thresh + ".nii.gz");
    			clustAB.save(AB + "_Clust.nii.gz");
    			clustBA.save(BA + "_Clust.nii.gz");
    			clustConj.save(conj + "_Clust.nii.gz");
    		}
		}
		else
		{
			System.err.println("getALE2Contrast: unable to save image files - null prefix");
		}
	}
	
	/** Perform some simple sanity checks
	 * @param f FociList
	 * @param approximate whether duplicate experiments are matched approximately
	 * @return Error Message or Null
	 */
	public static String checkDataset(FociList f, boolean approximate)
	{
		// Checks run in order (null or empty, empty experiment, duplicates) and the first failure
		// is returned.
		if (f == null || f.getCount() == 0)
		{
			return "Data set is empty";
		}
		else if (f.containsEmptyExperiment())
		{
			return "Data set contains empty experiments";
		}
		else if (!f.isUniqueSet(approximate))
		{
			String warning="";
			// The list is compared with itself, and each entry with an index other than -1 is
			// listed as a duplicate, numbered from 1.
			int[] index = f.getDuplicateIndices(f, approximate);
    		for (int i=0; i<index.length; i++)
    		{
    			if (index[i] != -1)
    				warning += "Exp#" + (i+1) + " " + f.getComment(i) + "\n";
    		}
			return "Data set contains duplicated experiments:\n" + warning;
		}
		return null;
	}
	
	/**
	 * @param a data set 1
	 * @param b data set 2
	 * @param p data set a+b
	 * @return error string or null
	 */
	public static String compareDatasets(FociList a, FociList b, FociList p)
	{
		boolean approximate=true;
		
		String error = checkDataset(a, approximate);
		if (error != null) return "A: " + error;
		error = checkDataset(b, approximate);
		if (error != null) return "B: " + error;
		
		// merge datasets, if necessary
		if (p == null)
		{
			// A missing pooled list is built by merging A and B before it is checked.
			p = FociList.merge(a, b);
		}
		
		error = checkDataset(p, approximate);
		if (error != null) return "Pooled: " + error;
		
		// A and B should be subsets of P
		if (!a.isSubsetOf(p))
		{
			// Lists each A experiment with no match (-1) in the pooled list, numbered from 1; the
			// wording depends on how many were found.
			int[] indexAP = a.getDuplicateIndices(p, approximate);
			int count=0;
			String comments="";
    		for (int i=0; i<indexAP.length; i++)
    		{
    			if (indexAP[i] == -1)
    			{
    				comments += "Exp#" + (i+1) + " " + a.getComment(i) + "\n";
    				count++;
    			}
    		}
    		
    		if (count == 1)
    		{
    			return "Pooled data set did not contain one experiment from data set A:\n" +
    				comments;
    		}
    		else if (count > 1)
    		{
    			return "Pooled data set did not contain experiments from data set A:\n" +
			 		comments;
    		}
    		else
    		{
    			// Reached when isSubsetOf fails but no single experiment is unmatched.
    			return "Pooled data set did not contain experiments from data set A?\n" +
					comments;
    		}
		}
		else if (!b.isSubsetOf(p))
		{
			// Same report for B, which is checked only when A passed.
			int[] indexBP = b.getDuplicateIndices(p, approximate);
			int count=0;
			String comments="";
    		for (int i=0; i<indexBP.length; i++)
    		{
    			if (indexBP[i] == -1)
    			{
    				comments += "Exp#" + (i+1) + " " + b.getComment(i) + "\n";
    				count++;
    			}
    		}
    		
    		if (count == 1)
    		{
    			return "Pooled data set did not contain one experiment from data set B:\n" +
    				comments;
    		}
    		else if (count > 1)
    		{
    			return "Pooled data set did not contain experiments from data set B:\n" +
			 		comments;
    		}
    		else
    		{
    			return "Pooled data set did not contain experiments from data set B?\n" +
					comments;
    		}
			
		}
		
		// we need to find the common foci
		int nonUnique=0;
		// nonUnique counts B experiments also found in A; it is only printed beside the
		// count-based overlap.
		int[] overlapIndex = b.getDuplicateIndices(a, approximate);
		for (int i=0; i<overlapIndex.length; i++)
		{
			if (overlapIndex[i] != -1) nonUnique++;
		}
		
		int nExpA = a.getCount();
		int nExpB = b.getCount();
		int nExpP = p.getCount();
		int nExpSum = nExpA + nExpB;
		
		// debug messages
		boolean showDetails = true;
		if (showDetails)
		{
			System.err.println("_____________ Foci 1:");
			System.err.println(a.toString());
			System.err.println("_____________ Foci 2:");
			System.err.println(b.toString());
			System.err.println("_____________ Foci P:");
			System.err.println(p.toString());

			int[] expIndex1 = a.getDuplicateIndices(p, true);
			int[] expIndex2 = b.getDuplicateIndices(p, true);
			for (int i=0; i<nExpA; i++)
			{
				if (showDetails) System.out.println("expA[" + i + "] = " + expIndex1[i]);
			}
			for (int i=0; i<nExpB; i++)
			{
				if (showDetails) System.out.println("expB[" + i + "] = " + expIndex2[i]);
			}
			
			boolean match=false;

			// A + B vs. P , 2 + 2 vs 3
			FociList merged = FociList.merge(a, b, approximate);
			int nExpMerge = merged.getCount();
			if (merged != null)
			{
				match = merged.equals(p);
			}
			
			System.err.print("getALE2Contrast: merged foci does ");
			if (!match) System.err.print("NOT ");
			System.err.println("match pooled input foci");
		}

		// check for overlap
		int nExpOverlap;
		// A + B vs. P , 2 + 2 vs 3
		if (nExpSum == nExpP)
		{
			nExpA = a.getCount();
			nExpB = b.getCount();
			nExpOverlap = 0;
		}
		else
		{
			// Example: 6 + 5 experiments with 9 pooled give an overlap of 2.
			System.err.println("getALE2Contrast: A + B > Pooled");
			System.err.println("getALE2Contrast: " + nExpA + " + " +
				nExpB + " > " + nExpP);

			// B vs A
			nExpOverlap = nExpSum - nExpP;
			int nOnlyA = nExpA - nExpOverlap/2;
			int nOnlyB = nExpB - nExpOverlap/2;
			System.err.println("getALE2Contrast: " + nonUnique + " =? " + nExpOverlap);
		}

		// A + B vs. P , indices
		int[] expIndexA = a.getDuplicateIndices(p, approximate);
		int[] expIndexB = b.getDuplicateIndices(p, approximate);
		for (int i=0; i<nExpA; i++)
		{
			if (showDetails) System.out.println("expA[" + i + "] = " + expIndexA[i]);
		}
		for (int i=0; i<nExpB; i++)
		{
			if (showDetails) System.out.println("expB[" + i + "] = " + expIndexB[i]);
		}

		// message on overlap
		if (nExpOverlap == 0)
		{
			System.err.println("getALE2Contrast - no overlapping studies, " +
				nExpA + " + " + nExpB + " = " + nExpP);	
		}
		else {
			System.err.println("getALE2Contrast - " + nExpOverlap +
				" overlapping studies");
		}

		// Every check passed; the overlap figures are only printed, never returned.
		return null;
	}
}
