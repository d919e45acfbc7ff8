/*
 * Holds the state of one meta-analysis session and moves it through its steps. The state covers
 * the brain mask, the foci (one list, or two data sets plus a pooled set for a contrast), the
 * worker objects for the ALE run, cluster statistics, rdna and foci-image export, and the images
 * and files saved from them. The GUI builds each worker with an init method (initALE or
 * initContrast, initClusters, initRDNA), runs or stops it with start and cancel, and follows it
 * with getCurrentStep, isDone and getProgress. Step ids are ordered, and clear drops the worker of
 * every step after the one being reset, so new foci or a restarted step discard later results.
 * Only the save methods fill the image fields, and initClusters hands those fields to the cluster
 * workers, so the images must be saved before clustering is set up.
 */
package org.vallavik.meta;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;

import org.vallavik.gui.MessageDialog;
import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.ExtensionFilter;
import org.vallavik.util.FociList;
import org.vallavik.util.MatrixTools;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.StringUtilities;
import org.talairach.Database;

public class GingerData {


	/**
	 * Parent window for every MessageDialog this class shows.
	 */
	private final JFrame frame;
	/**
	 * Gets "mask" updates from here and is handed to every worker thread.
	 */
	private final View view;
	
	/**
	 * Mask used by the current analysis. It can differ from maskPref, the mask last loaded from
	 * preferences: loadMask leaves maskImage alone while an ALE worker exists, and initALE,
	 * initContrast and clear(STEP_NONE) copy maskPref over.
	 */
	private NiftiImage maskImage;
	private NiftiImage maskPref;
	
	/**
	 * Foci for a single-data-set analysis. In subtraction mode the contrastFoci lists are used
	 * instead.
	 */
	private FociList fociList = null;
	/**
	 * NIfTI dim arrays (dimension count, then x, y, z sizes, then ones).
	 * checkReferenceSpace(NiftiImage) compares an input image against them to find which space the
	 * image uses.
	 */
	private final short[] dimTal = { 4, 80, 96, 70, 1, 1, 1, 1 };
	private final short[] dimMNI = { 4, 77, 96, 79, 1, 1, 1, 1 };
	private final short[] dimMNI152 = { 4, 91, 109, 91, 1, 1, 1, 1 };
	
	/**
	 * Only one of these ALE workers is used, picked by the subtraction flag. clear(STEP_FOCI) sets
	 * both to null.
	 */
	private getALE2 ale2;
	private getALE2Contrast ale2sub;

	/**
	 * Thresholded ALE images for data set 1, data set 2 and the pooled set, with their foci lists.
	 * contrastFoci3 is read from the pooled image itself, not passed in.
	 */
	private NiftiImage contrastImage1 = null;
	private NiftiImage contrastImage2 = null;
	private NiftiImage contrastPooled;
	private FociList contrastFoci1;
	private FociList contrastFoci2;
	private FociList contrastFoci3;
	/**
	 * Non-zero voxel count times voxel volume, set by updateContrastVolume. getLabel shows these
	 * values, and isGood requires them to be above zero.
	 */
	private int contrastVolume1;
	private int contrastVolume2;
	private int contrastVolume3;
	private boolean subtraction;

	
	/**
	 * Output files and the images written to them. They are kept so the history reports can name
	 * the files and initClusters can reuse the images.
	 */
	private File aleFile;
	private File aleFile2 = null;
	private File aleFileConj = null;
	private NiftiImage aleValues;
	private NiftiImage aleValues2;
	private NiftiImage aleConjunction;
	
	private File pFile;
	private File pFile2 = null;
	private NiftiImage pValues;
	private NiftiImage pValues2;
	
	private File zFile;
	private File zFile2 = null;
	private NiftiImage zValues;
	private NiftiImage zValues2;
	
	private NiftiImage threshImage;
	private NiftiImage threshImage2;
	private File threshFile;
	private File threshFile2 = null;
	/**
	 * Threshold settings, copied from preferences by initThresholdSettings. Methods 4 and 5 are
	 * the permutation-based ones. The secondary method and value form the clusters under method 4.
	 */
	private int thresholdMethod = 0;
	private int thresholdSecondaryMethod = thresholdMethod;
	private float thresholdValue = 0.05f;
	private float thresholdSecondaryValue = 0.001f;
	private int thresholdClusterVolume = 0;
	private int thresholdClusterPermutations = 1000;
	/**
	 * Gray-matter image passed to the permutation thresholds. It is reloaded when its dimensions
	 * no longer match the mask.
	 */
	private NiftiImage thresholdGrayMask = null;
	
	
	/**
	 * Cluster-statistics workers: clustStats for the single data set or data set 1, clustStats2
	 * for data set 2, and clustStatsConj for the conjunction.
	 */
	protected getClustersStats clustStats;
	protected getClustersStats clustStats2;
	protected getClustersStats clustStatsConj;
	/**
	 * Label database handed to every cluster worker for anatomical labels.
	 */
	private Database talData;
	/**
	 * Integer matrix for rdna. It comes from openExperimentTable or, in initRDNA, from clustStats.
	 * While it is non-null, getCurrentStep skips every earlier step, and initClusters resets it to
	 * null.
	 */
	private int[][] experimentTable;

	private NiftiImage clusterImage;
	private NiftiImage clusterImage2;
	private NiftiImage clusterConjunction;
	private File clusterFile;
	private File clusterFile2 = null;
	private File clusterFileConj;
	
	private getRdna rdna;
	private getFociImage gfi;
	private GingerPrefs prefs;
	
	

	/**
	 * The mask is loaded before the database. At this point no ALE worker exists, so loadMask
	 * makes the mask current at once and sends the view a "mask" update. Loading the label image
	 * is tried first by bare name, then from the preferences path. A failure only prints a
	 * message, and talData stays unloaded.
	 */
	public GingerData(JFrame frame, GingerPrefs pref,
			View v) {
		this.frame = frame;
		this.view = v;
		this.prefs = pref;
		loadMaskFromPrefs(prefs);
		
		talData = new Database();
		talData.load("talairach.nii");
		if (!talData.loaded) {
			String appData = pref.getPath();
			File nii = new File(appData + "/talairach.nii");
			if (nii.exists()) {
				System.out.println("trying to load image from "+appData);
				NiftiImage talNii = NiftiImage.readNiftiImage(nii);
				talData.load(talNii);
			}
			if (!talData.loaded) System.out.println("unable to load talairach.nii from jar");
		}
	}
	
	
	/**
	 * Returns the first unfinished step id: STEP_NONE with no mask, STEP_FOCI with no foci,
	 * STEP_ALE until the ALE run is done, STEP_CLUST until the cluster statistics are done,
	 * STEP_RDNA until the rdna step is done, and STEP_DONE once all are done.
	 */
	public int getCurrentStep() {

		// A table opened from a file lets rdna run with no mask or foci loaded, because this check
		// comes before all the others.
		if (experimentTable != null) {
			if (rdna == null) return GingerALE.STEP_RDNA;
			if (!rdna.isDone()) return GingerALE.STEP_RDNA;
			return GingerALE.STEP_DONE;
		}
		
		if (maskImage == null) return GingerALE.STEP_NONE;
		
		// Both data sets need foci. For example, 40 foci in data set 1 and none in data set 2
		// still reports STEP_FOCI.
		if (isSubtraction()) {
			if (getFociCount1() < 1) return GingerALE.STEP_FOCI;
			if (getFociCount2() < 1) return GingerALE.STEP_FOCI;
		} else {
			if (getFociCount() < 1) return GingerALE.STEP_FOCI;
		}
		
		if (isSubtraction()) {
			if (ale2sub == null) return GingerALE.STEP_ALE;
			if (!ale2sub.isDone()) return GingerALE.STEP_ALE;
		} else {
			if (ale2 == null) return GingerALE.STEP_ALE;
			if (!ale2.isDone()) return GingerALE.STEP_ALE;
		}
		
		// In subtraction mode the second-pool and conjunction cluster statistics must also be done
		// before STEP_CLUST counts as complete.
		if (isSubtraction()) {
			if (clustStats2 == null) return GingerALE.STEP_CLUST;
			if (!clustStats2.isDone()) return GingerALE.STEP_CLUST;
			if (clustStatsConj == null) return GingerALE.STEP_CLUST;
			if (!clustStatsConj.isDone()) return GingerALE.STEP_CLUST;
		}
		
		if (clustStats == null) return GingerALE.STEP_CLUST;
		if (!clustStats.isDone()) return GingerALE.STEP_CLUST;
		
		if (rdna == null) return GingerALE.STEP_RDNA;
		if (!rdna.isDone()) return GingerALE.STEP_RDNA;
		
		return GingerALE.STEP_DONE;
	}


	/**
	 * Only STEP_ALE, STEP_CLUST and STEP_RDNA can be started here. The step objects must already
	 * exist (from initALE/initContrast, initClusters or initRDNA).
	 */
	public void start(int step) {
		// clear(STEP_ALE) and clear(STEP_CLUST) leave the objects of that step in place, so the
		// start calls below still have them. Only later results are dropped.
		clear(step);
		
		// Any exception raised while starting is printed and not passed on, so the caller gets no
		// sign that the step failed to start.
		try {
			if (step == GingerALE.STEP_ALE) {
				if (isSubtraction())
					ale2sub.start();
				else 
					ale2.start();
			}
			else if (step == GingerALE.STEP_CLUST) {
				// In subtraction mode all three cluster workers start together and run side by
				// side.
				clustStats.start();
				if (subtraction) {
					clustStats2.start();
					clustStatsConj.start();
				}
			}
			else if (step == GingerALE.STEP_RDNA) {
				rdna.start();
			}
			else {
				System.err.println("GingerData.start("+GingerALE.getStepName(step)+") - unexpected step");
			}
	    } catch (Exception e) {
	        e.printStackTrace();
		}
	} 
	
	/**
	 * Asks the running step to stop, then drops the results of later steps. STEP_FOCI_IMAGE is the
	 * foci-image export.
	 */
	public void cancel(int step) {
		
		// The stop requests go to the same workers that start launched, picked by the same
		// subtraction flag.
		if (step == GingerALE.STEP_ALE) {
			if (subtraction)
				ale2sub.stopPlease();
			else 
				ale2.stopPlease();
		}
		else if (step == GingerALE.STEP_CLUST) {
			clustStats.stopPlease();
			if (subtraction) {
				clustStats2.stopPlease();
				clustStatsConj.stopPlease();
			}
		}
		
		else if (step == GingerALE.STEP_RDNA) {
			rdna.stopPlease();
		}
		else if (step == GingerALE.STEP_FOCI_IMAGE) {
			gfi.stopPlease();
		}
		else {
			System.err.println("GingerData.cancel("+GingerALE.getStepName(step)+") - unexpected step");
		}
		
		// After the stop request, later steps are dropped. For STEP_ALE the ALE worker itself
		// stays. For STEP_FOCI_IMAGE, gfi is set to null.
		clear(step);
	}


	/**
	 * STEP_ALE and STEP_CLUST are weighted 95% and 5%. For example, a finished ALE run with
	 * clustering not yet started reports 0.95. Once STEP_FOCI_IMAGE has started, it reports its
	 * own progress instead.
	 */
	public double getProgress() {
		
		// The foci-image check comes first, so once that export has begun, ALE and cluster
		// progress are no longer reported.
		if (isStarted(GingerALE.STEP_FOCI_IMAGE)) return gfi.getProgress();
		
		double progressA = 0;
		double progressC = 0;
		
		if (isStarted(GingerALE.STEP_ALE)) {
			if (subtraction)
				progressA = ale2sub.getProgress();
			else 
				progressA = ale2.getProgress();
		}
		// In subtraction mode the three cluster workers are averaged. For example, 1.0, 0.5 and
		// 0.0 give 0.5, which adds 0.025 to the total.
		if (isStarted(GingerALE.STEP_CLUST)) {
			progressC = clustStats.getProgress();
			if (subtraction) {
				progressC += clustStats2.getProgress();
				progressC += clustStatsConj.getProgress();
				progressC /= 3;
			}
		}
	
		// Example: ALE half done and clustering not started gives 0.5 × 0.95 + 0 = 0.475.
		return (progressA * 0.95) + (progressC * 0.05);
	}


	/**
	 * Each later started step overwrites the string, so the text comes from the latest of ALE,
	 * clustering and foci image that has started.
	 */
	public String getProgressString() {
		
		String s = "";
		if (isStarted(GingerALE.STEP_ALE)) {
			if (subtraction)
				s = ale2sub.getProgressString();
			else 
				s = ale2.getProgressString();
		}
		if (isStarted(GingerALE.STEP_CLUST)) {
			// In subtraction mode the second data set's cluster string replaces the first's.
			s = clustStats.getProgressString();
			if (subtraction)
				s = clustStats2.getProgressString();
		}
		if (isStarted(GingerALE.STEP_FOCI_IMAGE)) {
			s = gfi.getProgressString();
		}
		
		return s;
	}

	
	/**
	 * A step counts as started only when its worker exists and reports progress of zero or more.
	 * Negative progress is read as not yet started.
	 */
	private boolean isStarted(int step) {
		switch (step) {
		case GingerALE.STEP_ALE:
			if (!subtraction) {
				if (ale2 == null) return false;
				return ale2.getProgress() >= 0;
			} else {
				if (ale2sub == null) return false;
				return ale2sub.getProgress() >= 0;
			}
		// Only clustStats is checked, in subtraction mode too.
		case GingerALE.STEP_CLUST:
			if (clustStats == null) return false;
			return clustStats.getProgress() >= 0;
		case GingerALE.STEP_FOCI_IMAGE:
			if (gfi == null) return false;
			return gfi.getProgress() >= 0;
		default:
			System.err.println("GingerData.isStarted("+GingerALE.getStepName(step)+") - unexpected step");
			return false;
		}
	}

	/**
	 * The ALE and cluster branches call their workers directly, so those workers must exist. The
	 * RDNA and foci-image branches return false when their worker is missing.
	 */
	public boolean isDone(int step) {
		
		if (step == GingerALE.STEP_ALE) {
			if (subtraction)
				return ale2sub.isDone();
			else 
				return ale2.isDone();
		}
		else if (step == GingerALE.STEP_CLUST) {
			if (!subtraction)
				return clustStats.isDone();
			else 
				return clustStats.isDone() && clustStats2.isDone() && clustStatsConj.isDone();
		}
		else if (step == GingerALE.STEP_RDNA) {
			return rdna != null && rdna.isDone();
		}
		else if (step == GingerALE.STEP_FOCI_IMAGE) {
			if (gfi == null) return false;
			return gfi.isDone();
		}
		else {
		
			System.err.println("GingerData.isDone("+GingerALE.getStepName(step)+") - unexpected step");
			return false;
		}
	}

	
	// each step also clears the results of all later steps
	private void clear(int step) {
		// The cases fall through on purpose. Clearing an early step also resets every later one,
		// and STEP_ALE to STEP_THRESH_FDR share the reset of the cluster statistics.
		switch (step) {
		// Example: clear(STEP_CLUST) runs only the rdna and gfi lines. clear(STEP_FOCI) also drops
		// both ALE workers and all three cluster workers.
		case GingerALE.STEP_NONE:
			// Going back to STEP_NONE reapplies the mask from the preferences and drops all foci and
			// contrast inputs.
			maskImage = maskPref;
			fociList = null;
			contrastFoci1 = null;
			contrastFoci2 = null;
			contrastFoci3 = null;
			contrastImage1 = null;
			contrastImage2 = null;
			contrastPooled = null;
		case GingerALE.STEP_FOCI:
			ale2 = null;
			ale2sub = null;
		case GingerALE.STEP_ALE:	
		case GingerALE.STEP_PVAL:	
		case GingerALE.STEP_FDR:
		case GingerALE.STEP_THRESH:
		case GingerALE.STEP_THRESH_FDR:	
			clustStats = null;
			clustStats2 = null;
			clustStatsConj = null;
		case GingerALE.STEP_CLUST:	
			rdna = null;
		case GingerALE.STEP_FOCI_IMAGE:	
			gfi = null;
		// An id not listed above clears nothing.
		default:	
			break;
		}
	}

	
	
	
	
	
	/**
	 * Mask stuff
	 */
	public void loadMaskFromPrefs(GingerPrefs pref) {
		// The mask prefix from preferences is passed on to loadMask.
		loadMask(pref.getMaskPrefix());
	}
	
	/**
	 * Resolves a mask name, reads the image, and decides whether it takes effect now or later. The
	 * name is first mapped through GingerPrefs: if getMaskVoxels knows the name (it returns
	 * something other than -1), the standard mask name for that voxel count is used instead. Then
	 * the NIfTI extension is appended.
	 */
	private void loadMask(String prefName) {

		boolean lesion = false;
		if (lesion) {
			prefName = "lesion_mask.nii";
			System.err.println("MASK OVERRIDDEN: Using "+prefName);
		}
		
		// With the main class's forced-mode flag set, the preference is ignored and a fixed mask
		// name is used. Further down, that mask's scaling is reset.
		if (GingerALE.forceMatlabSimon) {
			prefName = "MNI_gm_10.nii";
			System.err.println("MASK OVERRIDDEN: Using "+prefName);
		}
		
		int nVoxels = GingerPrefs.getMaskVoxels(prefName);
		if (nVoxels != -1)
			prefName = GingerPrefs.getMaskName(nVoxels);
		
		prefName = NiftiImage.appendExtension(prefName);
		
		// The resource is read only when the resolved name differs from the loaded mask's name, so
		// asking again for the same mask keeps the image already in memory.
		if (maskPref == null || !prefName.equals(maskPref.getName()))
			maskPref = NiftiImage.readNiftiResource(prefName);
		
		// If no bundled resource has that name, the name is tried as a file path.
		if (maskPref == null)
			maskPref = NiftiImage.readNiftiImage(prefName);
		
		// A read failure only shows an error dialog. maskPref stays null, and the null is still
		// copied into maskImage below when no ALE worker exists.
		if (maskPref == null) {
			MessageDialog m = new MessageDialog(frame);
			String title = "Unable to read mask";
			String msg = "Could not read mask file: "+prefName;
			m.setIconError();
			m.setOneButton(title, msg, MessageDialog.OKAY, true);
		}
		else if (GingerALE.debug)
			System.out.println(getMaskInfo(maskPref));

		if (GingerALE.forceMatlabSimon) {
			maskPref.resetScaling();
		}
		
			
		// While an ALE worker exists, the new mask is held only in maskPref, so the analysis keeps
		// the mask it was built with. initALE, initContrast or clear(STEP_NONE) apply it later.
		boolean updateNow = false;
		if (isSubtraction()) {
			if (ale2sub == null)
				updateNow = true;
		} else {
			if (ale2 == null) 
				updateNow = true;
		}
		
		if (updateNow) {
			if (GingerALE.debug) System.err.println("GingerData.loadMask: updating mask now");
			maskImage = maskPref;
			view.update("mask");
		} else {
			if (GingerALE.debug) System.err.println("GingerData.loadMask: updating mask later");
		}

	}
	
	
	public String getCoordinateSystem() {
		// The coordinate system is inferred from the mask's non-zero voxel count, not read from
		// the image header, so maskImage must not be null.
		return GingerPrefs.getCoordinateSystem(maskImage.getNonZeroVoxels());
	}
	
	private boolean usingMNI() {
		int nonZero = maskImage.getNonZeroVoxels();
		String coord = GingerPrefs.getCoordinateSystem(nonZero);
		// Any system name starting with "MNI" counts as MNI.
		return coord.startsWith("MNI");
	}

	private String getMaskSize() {
		return prefs.getMaskSize(maskImage.getNonZeroVoxels());
	}
	
	
	public String getMaskInfo() {
		return getMaskInfo(maskImage);
	}
	/**
	 * Builds a tab-separated summary: name, non-zero voxel count, coordinate system, and x×y×z
	 * from dim[1] to dim[3]. Returns "null" when there is no image.
	 */
	public String getMaskInfo(NiftiImage nii) {
		if (nii == null) return "null";
		short[] dim = nii.getDimensions();
		int nonZero = nii.getNonZeroVoxels();
		String name = nii.getName();
		String coord = GingerPrefs.getCoordinateSystem(nonZero);
		return name +"\t"+ nonZero +"\t"+ coord + "\t("+ dim[1] + "x" + dim[2] + "x" + dim[3] + ")";
	}
	

	
	
	
	/**
	 * Foci List
	 */
	private void checkReferenceSpace(FociList list) {
		if (list == null) return;
		boolean mni = list.getReferenceMNI();
		boolean tal = list.getReferenceTalairach();
		if (!mni && !tal) return;
		if (mni && tal) return;
		boolean prefTal = prefs.isTalairach();
		if (prefTal == tal) return;
		
		String fociRef = list.getReferenceSpace();
		String prefRef = prefs.getReferenceSpace();
		
		MessageDialog dialog = new MessageDialog(frame);
		dialog.setIconQuestion();
		String title = "Change Coordinate System?";
		String msg = "Foci are using "+fociRef+".\n"
				+"Change coordinate system to match?";
		String okay = "Change to "+fociRef;
		String notokay = "Keep "+prefRef;
		dialog.setTwoButton(title, msg, okay, notokay, true);
		
		if (!dialog.accepted) return;
		
		boolean small = prefs.isMaskConservative();
		boolean wholeBrain = prefs.isMaskWholeBrain();
		prefs.setMask(tal, wholeBrain, small);
		loadMaskFromPrefs(prefs);
		
		
	}

	
	/**
	 * The reference check may reload the mask before the list is stored. clear(STEP_FOCI) then
	 * drops the ALE worker and every later worker, so any earlier analysis has to be run again
	 * with the new foci.
	 */
	public void setFoci(FociList list) {
		checkReferenceSpace(list);
		fociList = list;
		clear(GingerALE.STEP_FOCI);
		view.update("mask");
	}

	public void updateFWHM() {
		// A user-chosen FWHM of 0 means each experiment's FWHM is derived from its subject count.
		double fwhm = 0;
		if (prefs.userChosenFWHM()) fwhm = prefs.getFWHM();
		double additional = 0;
		boolean additionalOK = prefs.allowFWHMAdditional();
		if (additionalOK) additional = prefs.getFWHMAdditional();
		if (subtraction) {
			// In subtraction mode the same settings are applied to all three contrast lists.
			System.err.println("GingerData.updateFWHM: support additional FWHM for multi-study?");
			if (contrastFoci1 != null) updateFWHM(contrastFoci1, fwhm, additional);
			if (contrastFoci2 != null) updateFWHM(contrastFoci2, fwhm, additional);
			if (contrastFoci3 != null) updateFWHM(contrastFoci3, fwhm, additional);
		} else {
			if (fociList != null) updateFWHM(fociList, fwhm, additional);
		}
	}
	
	/**
	 * Example: with no user FWHM and 12 subjects, the FWHM is getFwhmBySubject(12) plus any
	 * additional width. With a user value of 10 and an additional 2, every experiment gets 12. A
	 * subject count below 1 is treated as 1.
	 */
	private void updateFWHM(FociList list, double userChosen, double additional) {
		int nExp = list.getCount();
		double[] fwhm = new double[nExp];
		for (int i=0; i<nExp; i++) {
			if (userChosen > 0.0)
				fwhm[i] = userChosen;
			else {
				int nSubj = list.getSubjectsByExperiment(i);
				if (nSubj < 1) nSubj = 1;
				fwhm[i] =  MetaAnalysisTools.getFwhmBySubject(nSubj);
			}
			if (additional > 0.0) fwhm[i] += additional;
		}
		list.setFWHM(fwhm);
	}
	
	
	public FociList getFoci() { return fociList; }
	public FociList getFoci1() { return contrastFoci1; }
	public FociList getFoci2() { return contrastFoci2; }
	
	
	/**
	 * Strips a trailing ".txt". Any exception, including a null list, gives null.
	 */
	private String getName(FociList list) {
		try {
			String name = list.getName();
			if (name.endsWith(".txt")) name = name.substring(0, name.length()-4);
			return name;
		} catch(Exception e) {
			return null;
		}
	}
	/**
	 * Gives the image name without its NIfTI extension, or null when there is no image.
	 */
	private String getName(NiftiImage nii) {
		try {
			String name = nii.getName();
			return NiftiImage.removeExtension(name);
		} catch (Exception e) {
			return null;
		}
	}
	public String getFociName() { return getName(fociList); }
	public String getFociName1() { return getName(contrastImage1); }
	public String getFociName2() { return getName(contrastImage2); }
	public String getFociName3() { return getName(contrastPooled); }

	

	
	/**
	 * Example: 250 foci in 1 experiment with volume 3000 gives "      250 Foci, 1 Experiment, 3000
	 * mm³". A negative volume leaves the volume out, as getFociLabel does with -1. An exception,
	 * including a null list, gives null.
	 */
	private String getLabel(FociList list, int volume) {
		try {
			int foci = list.size();
			int exp = list.getCount();
			String label = "      " + foci +" Foci"
					+ ", " + exp +" Experiment";
			// The plural "s" is added only when there is more than one experiment, so 0
			// experiments reads "0 Experiment".
			if (exp > 1) label += "s";
			if (volume >= 0)
				label += ", " + volume + " mm\u00b3";
			return label;
		} catch (Exception e) {
			return null;
		}
	}
	public String getFociLabel() { 
		return getLabel(fociList, -1);
	}
	public String getFociLabel1() { 
		return getLabel(contrastFoci1, contrastVolume1);
	}
	public String getFociLabel2() { 
		return getLabel(contrastFoci2, contrastVolume2);
	}
	public String getFociLabel3() { 
		return getLabel(contrastFoci3, contrastVolume3);
	}
	
	
	
	
	
	
	/**
	 * A list is usable only if it exists, has subject data for every experiment, and has a
	 * positive volume.
	 */
	private boolean isGood(FociList list, int volume) {
		if (list == null) return false;
		if (list.size() < 0) return false;
		if (!list.hasAllSubjectData()) return false;
		if (volume <= 0) return false;
		return true;
		
	}
	public boolean isFociGood() {
		// The volume argument of 1 means the volume test can never fail for a single data set.
		return isGood(fociList, 1);
	}
	
	public boolean isFociGood1() {
		return isGood(contrastFoci1, contrastVolume1);
	}
	public boolean isFociGood2() {
		return isGood(contrastFoci2, contrastVolume2);
	}
	public boolean isFociGood3() {
		return isGood(contrastFoci3, contrastVolume3);
	}
	

	
	
	/**
	 * Subtraction
	 */
	public void setSubtraction(boolean sub) {
		subtraction = sub;
		if (GingerALE.debug) System.err.println("GingerData.subtraction "+sub);
	}
	
	public boolean isSubtraction() {
		return subtraction;
	}
	
	/**
	 * Sets data set 1. Returns false and leaves the pool empty when any check fails. A null image
	 * skips all the image checks and only stores the trimmed foci.
	 */
	public boolean setPool1(FociList foci, NiftiImage nii) {

		// The reference-space check runs only when no other contrast image is loaded. The first
		// image decides the space, and later images are only compared with it by dimensions.
		if (contrastImage2 == null && contrastPooled == null && nii != null) {
			boolean refOK = checkReferenceSpace(nii);
			if (!refOK) return false;
		}
		
		if (nii != null) {
			
			boolean niiOK = true;
			// images should have same dimensions
			niiOK = checkContrastImageDimensions(nii, contrastImage2, contrastPooled);
			// images should have same ALE algorithm
			if (niiOK) niiOK = checkAleMethod(nii);
			// input should be thresholded maps
			if (niiOK) niiOK = isThresholdedALE(nii);

			if (!niiOK) {
				contrastFoci1 = null;
				contrastImage1 = null;
				return false;
			}

		}
		
		// Empty experiments are trimmed before storing. The log line shows the experiment count
		// before and after.
		contrastFoci1 = FociList.trim(foci);
		contrastImage1 = nii;
		if (foci != null)
			if (foci.getCount() != contrastFoci1.getCount())
				System.err.println("GingerData.setPool1: removed empty experiments "+foci.getCount()+" -> "+contrastFoci1.getCount());
		
		boolean fociOK = true;		
		if (nii != null) {
			System.err.println("GingerData.setPool1 "+foci.size()+" foci "+nii.getNonZeroVoxels()+" voxels");
			// Passes when no pooled set is loaded yet. setPoolCombined later checks both data sets
			// against the pooled set with checkSubsets.
			fociOK = checkSubset(contrastFoci1, contrastFoci3);
			if (!fociOK) {
				contrastFoci1 = null;
				contrastImage1 = null;
			}
		}
		
		updateContrastVolume();
		return fociOK;
	}
	/**
	 * Same steps as setPool1, for data set 2: reference space, dimensions, ALE method, thresholded
	 * input, trimming, then a subset check against the pooled foci.
	 */
	public boolean setPool2(FociList foci, NiftiImage nii) {

		if (contrastImage1 == null && contrastPooled == null && nii != null) {
			boolean refOK = checkReferenceSpace(nii);
			if (!refOK) return false;
		}
		
		if (nii != null) {
			
			boolean niiOK = true;
			
			// images should have same dimensions
			niiOK = checkContrastImageDimensions(contrastImage1, nii, contrastPooled);
			// images should have same ALE algorithm
			if (niiOK) niiOK = checkAleMethod(nii);
			// input should be thresholded maps
			if (niiOK) niiOK = isThresholdedALE(nii);

			if (!niiOK) {
				contrastFoci2 = null;
				contrastImage2 = null;
				return false;
			}
		}
		
		contrastFoci2 = FociList.trim(foci);
		contrastImage2 = nii;
		if (foci != null)
			if (foci.getCount() != contrastFoci2.getCount())
				System.err.println("GingerData.setPool2: removed empty experiments "+foci.getCount()+" -> "+contrastFoci2.getCount());
		
		boolean fociOK = true;
		if (nii != null) {
			System.err.println("GingerData.setPool2 "+foci.size()+" foci "+nii.getNonZeroVoxels()+" voxels");
			fociOK = checkSubset(contrastFoci2, contrastFoci3);
			if (!fociOK) {
				contrastFoci2 = null;
				contrastImage2 = null;
			}
		}
		
		updateContrastVolume();
		return fociOK;
	}
	/**
	 * Sets the pooled set. Its foci come from the image's own extension. If reading them throws,
	 * contrastFoci3 is null, and the subset checks below then pass, because checkSubsets returns
	 * true for a null pooled list.
	 */
	public boolean setPoolCombined(NiftiImage nii) {

		if (contrastImage1 == null && contrastImage2 == null && nii != null) {
			boolean refOK = checkReferenceSpace(nii);
			if (!refOK) return false;
		}
		
		if (nii != null) {
			boolean niiOK = true;
			// images should have same dimensions
			niiOK = checkContrastImageDimensions(contrastImage1, contrastImage2, nii);
			// images should have same ALE algorithm
			if (niiOK) niiOK = checkAleMethod(nii);
			// input should be thresholded maps
			if (niiOK) niiOK = isThresholdedALE(nii);
			if (!niiOK) {
				contrastFoci3 = null;
				contrastPooled = null;
				return false;
			}
		}
		
		contrastPooled = nii;
		
		try {
			contrastFoci3 = NiftiUtils.getExtensionFoci(contrastPooled);
		} catch (Exception e) {
			contrastFoci3 = null;
		}
		if (contrastFoci3 != null) {
			FociList trimmed = FociList.trim(contrastFoci3);
			if (trimmed.getCount() != contrastFoci3.getCount())
				System.err.println("GingerData.setPool3: removed empty experiments "+contrastFoci3.getCount()+" -> "+trimmed.getCount());
			contrastFoci3 = trimmed;
		}

		boolean fociOK = true;
		if (nii != null) {
			int size = 0;
			if (contrastFoci3 != null)
				size = contrastFoci3.size();
			System.err.println("GingerData.setPool3 "+size+" foci "+nii.getNonZeroVoxels()+" voxels");
			// Both data sets are checked against the pooled foci, and the pooled foci against
			// both.
			fociOK = checkSubsets(contrastFoci1, contrastFoci2, contrastFoci3);
			if (!fociOK) {
				contrastPooled = null;
				contrastFoci3 = null;
			}
		}
		
		updateContrastVolume();
		return fociOK;
	}
	
	
	/**
	 * An image that matches the mask's dimensions is accepted silently. Otherwise the image must
	 * match one of the three known grids, and the user is asked to switch space. Example: a
	 * 91×109×91 image with a Talairach mask leads to an offer to switch to MNI152. For the plain
	 * MNI grid, both tal and mni152 are passed as false. Declining, or an unknown grid, returns
	 * false.
	 */
	private boolean checkReferenceSpace(NiftiImage nii) {
		if (NiftiUtils.equalDims(getMaskDimensions(), nii.getDimensions()))
			return true;
		boolean tal = false;
		boolean mni152 = false;
		short[] niiDim = nii.getDimensions();
		String niiRef;
		if (NiftiUtils.equalDims(niiDim, dimTal)) {
			tal = true;
			niiRef = "Talairach";
		} else if (NiftiUtils.equalDims(niiDim, dimMNI)) {
			niiRef = "MNI";
		} else if (NiftiUtils.equalDims(niiDim, dimMNI152)) {
			mni152 = true;
			niiRef = "MNI152";
		} else {
			System.err.println("GingerData.checkReferenceSpace("+niiDim[0]+" "+niiDim[1]+"x"+niiDim[2]+"x"+niiDim[3]+")");
			MessageDialog dialog = new MessageDialog(frame);
			dialog.setIconError();
			String title = "Unknown Coordinate System";
			String msg = "ALE image is using an unsupported image space and can not be opened.";
			String notokay = "Bummer";
			dialog.setOneButton(title, msg, notokay, true);
			return false;
		}
		
		MessageDialog dialog = new MessageDialog(frame);
		dialog.setIconQuestion();
		String title = "Change Coordinate System?";
		String msg = "ALE image is using "+niiRef+".\n"
				+"Change coordinate system to match?";
		String okay = "Change to "+niiRef;
		String notokay = "Cancel";
		dialog.setTwoButton(title, msg, okay, notokay, true);
		
		if (!dialog.accepted) return false;
		
		boolean small = prefs.isMaskConservative();
		boolean wholeBrain = prefs.isMaskWholeBrain();
		prefs.setMask(tal, mni152, wholeBrain, small);
		loadMaskFromPrefs(prefs);
		return true;
	}
	
	public short[] getMaskDimensions() {
		// maskPref comes first because it is the mask the next analysis will use.
		if (maskPref != null) return maskPref.getDimensions();
		if (maskImage != null) return maskImage.getDimensions();
		return null;
	}
	public short[] getImageDimensions() {
		// Returns the dimensions of the first loaded contrast image, checked in the order data set
		// 1, data set 2, pooled.
		if (contrastImage1 != null) return contrastImage1.getDimensions();
		if (contrastImage2 != null) return contrastImage2.getDimensions();
		if (contrastPooled != null) return contrastPooled.getDimensions();
		return null;
	}
	
	/**
	 * Only the additive versus non-additive class of the ALE method is compared, not the exact
	 * method name. An image with no recorded method is accepted. A mismatch with any loaded
	 * contrast image is rejected. If the image matches the others but not the preference, the
	 * preference is changed to match the image, an information dialog is shown, and true is
	 * returned.
	 */
	private boolean checkAleMethod(NiftiImage input) {
		if (input == null) return false;
		String name = input.getName();
		String method = NiftiUtils.getExtensionMethod(input);
		if (method == null || method.equals("")) {
			System.err.println("GingerData.checkAleMethod: unknown method");
			return true;
		}
		boolean inputNonAdd = MetaAnalysisTools.isNonAdditive(method);
		boolean matchesInput = true;
		if (contrastImage1 != null) {
			String method1 = NiftiUtils.getExtensionMethod(contrastImage1);
			if (method1 != null)
				if (inputNonAdd != MetaAnalysisTools.isNonAdditive(method1))
					matchesInput = false;
		}
		if (contrastImage2 != null) {
			String method2 = NiftiUtils.getExtensionMethod(contrastImage2);
			if (method2 != null)
				if ( inputNonAdd != MetaAnalysisTools.isNonAdditive(method2))
					matchesInput = false;
		}
		if (contrastPooled != null) {
			String methodP = NiftiUtils.getExtensionMethod(contrastPooled);
			if (methodP != null)
				if ( inputNonAdd != MetaAnalysisTools.isNonAdditive(methodP))
					matchesInput = false;
		}
		if (!matchesInput) {
			MessageDialog dialog = new MessageDialog(frame);
			dialog.setIconError();
			String title = "ALE Method Does Not Match";
			String msg = "The ALE method used to create "+name+" does not match existing input images.";
			msg += "\nThese ALE images can not be directly compared.";
			dialog.setOneButton(title, msg, MessageDialog.OKAY, true);
			return false;
		}
		boolean prefNonAdd = prefs.useMapMax();
		if (inputNonAdd != prefNonAdd) {
			MessageDialog dialog = new MessageDialog(frame);
			dialog.setIconInformation();
			String title = "ALE Method Changed";
			String msg = "The ALE method used is to create "+name+" is "+method+".";
			msg += "\nGingerALE's ALE method has been changed to match.";
			dialog.setOneButton(title, msg, MessageDialog.OKAY, true);
			prefs.setMapMax(inputNonAdd);
		}
		
		return true;
	}
	
	/**
	 * Null images are skipped, and each remaining pair is compared. s1 and s2 keep the last
	 * mismatching pair. For example, if image 1 matches image 2 but image 2 differs from the
	 * pooled image, the message shows image 2 against the pooled image.
	 */
	private boolean checkContrastImageDimensions(NiftiImage nii1, NiftiImage nii2, NiftiImage nii3) {
		short[] dim1 = null;
		short[] dim2 = null;
		short[] dim3 = null;
		if (nii1 != null) dim1 = nii1.getDimensions();
		if (nii2 != null) dim2 = nii2.getDimensions();
		if (nii3 != null) dim3 = nii3.getDimensions();
		
		boolean matching = true;
		String s1 = "None";
		String s2 = "None";
		
		if (dim1 != null && dim2 != null)
			if (!NiftiUtils.equalDims(dim1, dim2)) {
				matching = false;
				s1 = getDimS(dim1);
				s2 = getDimS(dim2);
			}
		if (dim1 != null && dim3 != null)
			if (!NiftiUtils.equalDims(dim1, dim3)) {
				matching = false;
				s1 = getDimS(dim1);
				s2 = getDimS(dim3);
			}
		if (dim2 != null && dim3 != null)
			if (!NiftiUtils.equalDims(dim2, dim3)) {
				matching = false;
				s1 = getDimS(dim2);
				s2 = getDimS(dim3);
			}
		
		if (!matching) {
			MessageDialog dialog = new MessageDialog(frame);
			String title = "Image Dimensions Do Not Match";
			String msg = "Image dimesions do not match:\n" + s1 + " vs " + s2;
			dialog.setIconError();
			dialog.setOneButton(title, msg, MessageDialog.OKAY, true);
		}
		return matching;
	}
	
	
	/**
	 * Returns true when either list is null or the superset contains every experiment of list
	 * under approximate matching. Otherwise every experiment whose duplicate index is -1 is listed
	 * in a modal scrolled dialog, and false is returned.
	 */
	public boolean checkSubset(FociList list, FociList superset) {

		if (list == null || superset == null) return true;
		
		boolean approximate = true;
		if (superset.isSuperSetOf(list,approximate))
			return true;
		
		int[] indeces = list.getDuplicateIndices(superset, approximate);
		String missingExp = "";
		int nMissingExp = 0;
		for (int i=0; i<indeces.length; i++) {
			if (indeces[i] == -1) {
				missingExp += MetaAnalysisTools.getExpDisplayString(i, list.getComment(i), -1);
				nMissingExp++;
			}
		}
		
		String msg = "The following experiments were not found in the pooled data:\n\n";
		MessageDialog m = new MessageDialog(frame);
		m.setTitle("Warning - Incomplete Pooled Data");
		m.setScrollText(msg, missingExp, nMissingExp);
		m.setModal(true);
		m.setVisible(true);
		
		
		return false;
	}
	
	
	/**
	 * Runs three checks: data set A inside the pooled set, data set B inside the pooled set, and
	 * pooled experiments found in neither. Only the first failing check is shown, and it returns
	 * false. The warning for fewer than 15 experiments in either set does not block, and true is
	 * still returned.
	 */
	public boolean checkSubsets(FociList a, FociList b, FociList pooled) {

		if (pooled == null) return true;

		boolean approximate = true;
		boolean superA = true;
		boolean superB = true;
		String missingA = "";
		String missingB = "";
		int nMissingA = 0;
		int nMissingB = 0;
		
		if (a != null) {
			superA = pooled.isSuperSetOf(a,approximate);
			if (!superA) {
				int[] indeces = a.getDuplicateIndices(pooled, approximate);
				for (int i=0; i<indeces.length; i++) {
					if (indeces[i] == -1) {
						missingA += MetaAnalysisTools.getExpDisplayString(i, a.getComment(i), -1);
						nMissingA++;
					}
				}
			}
		}
		
		if (b != null) {
			superB = pooled.isSuperSetOf(b,approximate);
			if (!superB) {
				int[] indeces = b.getDuplicateIndices(pooled, approximate);
				for (int i=0; i<indeces.length; i++) {
					if (indeces[i] == -1) {
						missingB += MetaAnalysisTools.getExpDisplayString(i, b.getComment(i), -1);
						nMissingB++;
					}
				}
			}
		}

		
		

		String extraPool = "";
		int nExtraPool = 0;
		// A pooled experiment matched in neither A nor B is not reported when it can be reached by
		// following poolDupes links from an experiment matched in both. That recorded index is
		// then removed, so each experiment matched in both excuses at most one unmatched
		// experiment.
		if (a != null && b != null) {
			// check if foci in pooled data are not found in A or B
			int[] indecesA = pooled.getDuplicateIndices(a, approximate);
			int[] indecesB = pooled.getDuplicateIndices(b, approximate);
			int[] poolDupes = pooled.getDuplicateIndices(approximate);
			ArrayList<Integer> doubleIndeces = new ArrayList<Integer>();
			// first, get indeces of duplicates in both A and B
			for (int i=0; i<poolDupes.length; i++) {
				if (indecesA[i] != -1 && indecesB[i] != -1)
					doubleIndeces.add(i);
				if (indecesA[i] == -1 && indecesB[i] == -1) {
					// check that the duplicate index is in the list of duplicate indeces
					boolean foundMatch = false;
					for (int index : doubleIndeces) {
						int index2 = index;
						do {
							if (index2 == i) {
								foundMatch = true;
								break;
							}
							index2 = poolDupes[index2];
						} while (index2 != -1);
						if (foundMatch) {
							// Boxing makes this call remove(Object), which deletes the element
							// whose value is index. The int version, remove(int), would delete by
							// position.
							doubleIndeces.remove(new Integer(index));
							break;
						}
					}
					if (!foundMatch) {
						extraPool += MetaAnalysisTools.getExpDisplayString(i, pooled.getComment(i), -1);
						nExtraPool++;
					}
				}
				
			}
		}
		if (nMissingA > 0) {
			String msg = "The following experiments from Data Set #1 were not found in the pooled data:\n\n";
			MessageDialog m = new MessageDialog(frame);
			m.setTitle("Warning - Incomplete Pooled Data");
			m.setScrollText(msg, missingA, nMissingA);
			m.setModal(true);
			m.setVisible(true);
			return false;
		}
		if (nMissingB > 0) {
			String msg = "The following experiments from Data Set #2 were not found in the pooled data:\n\n";
			MessageDialog m = new MessageDialog(frame);
			m.setTitle("Warning - Incomplete Pooled Data");
			m.setScrollText(msg, missingB, nMissingB);
			m.setModal(true);
			m.setVisible(true);
			return false;
		}
		if (nExtraPool > 0) {
			String msg = "The following experiments from the pooled data were not found in the other data sets:\n\n";
			MessageDialog m = new MessageDialog(frame);
			m.setTitle("Warning - Unexpected Pooled Data");
			m.setScrollText(msg, extraPool, nExtraPool);
			m.setModal(true);
			m.setVisible(true);
			return false;
		}
		
		
		// Example: 20 experiments in A and 12 in B still shows the warning, because either count
		// below 15 is enough.
		if (a != null && b != null && (a.getCount() < 15 || b.getCount() < 15)) {
			MessageDialog dialog = new MessageDialog(frame);
			dialog.setIconWarning();
			String title = "Too Few Experiments";
			String msg = "The contrast analysis is unlikely to have enough statistical power\n";
			msg += "to show a significant difference with less than about fifteen\n";
			msg += "experiments in each data set.";
			dialog.setOneButton(title, msg, MessageDialog.OKAY, true);
		}
		return true;
	}
	
	
	/**
	 * Prints the header of each loaded contrast image. Images that are not loaded are skipped.
	 */
	public void printInputImageHeaders() {
		if (contrastImage1 != null) {
			System.out.println("ALE Contrast Image 1 ------------------------>");
			NiftiUtils.printImageHeader(contrastImage1);
		}
		if (contrastImage2 != null) {
			System.out.println("ALE Contrast Image 2 ------------------------>");
			NiftiUtils.printImageHeader(contrastImage2);
		}
		if (contrastPooled != null) {
			System.out.println("ALE Contrast Pooled Image ------------------->");
			NiftiUtils.printImageHeader(contrastPooled);
		}
	}
	
	
	/**
	 * Rejects, in this order: an image made by a contrast analysis; datatype code 8, which the
	 * message treats as an integer cluster map; and an image whose description is not the
	 * thresholded-ALE description. The dialog is shown only for the first failure found.
	 */
	private boolean isThresholdedALE(NiftiImage nii) {
		
		String desc = nii.getDescription();

		MessageDialog dialog = new MessageDialog(frame);
		dialog.setIconError();
		String title = null;
		String msg = null;
		if (NiftiUtils.isContrastImage(nii)) {
			title = "Image Is Not Single Dataset";
			msg = "Input ALE images need to be from a single-dataset ALE analysis.\nThis image is a from a contrast analysis.";
		} else if (nii.getDataType() == 8) {
			title = "Image Is Not ALE";
			msg = "ALE Data Sets need to be floating-point ALE images.\nThis image is an integer cluster map.";
		} else if (!MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION.equals(desc)) {
			title = "Image Is Not Thresholded";
			msg = "ALE Data Sets need to be thresholded images.\nThis data set is unthresholded.";
		}
		
		if (msg == null) return true;
		
		dialog.setOneButton(title, msg, MessageDialog.OKAY, true);
		return false;
	}

	


	/**
	 * A null or short dim array gives "Unknown" instead of throwing.
	 */
	private String getDimS(short[] dim) {
		try {
			return dim[1] + "x" + dim[2] + "x" + dim[3];
		} catch (Exception e) {
			return "Unknown";
		}
	}

	/**
	 * Example: 1000 non-zero voxels with a voxel volume of 8.0 give 8000 mm³. The voxel volume is
	 * cast to int before the multiply, so 3.375 counts as 3. Only pools with an image are updated.
	 */
	private void updateContrastVolume() {
		if (contrastImage1 != null) {
			contrastVolume1 = contrastImage1.getNonZeroVoxels();
			contrastVolume1 *= (int)contrastImage1.getVoxelVolume();
		}
		if (contrastImage2 != null) {
			contrastVolume2 = contrastImage2.getNonZeroVoxels();
			contrastVolume2 *= (int)contrastImage2.getVoxelVolume();
		}
		if (contrastPooled != null) {
			contrastVolume3 = contrastPooled.getNonZeroVoxels();
			contrastVolume3 *= (int)contrastPooled.getVoxelVolume();
		}
	}
	
	
	
	
	
	
	
	/**
	 * ALE
	 */
	
	public File getFociFile() {
		try {
			if (isSubtraction())
				return contrastFoci1.getFile();
			return fociList.getFile();
		} catch (Exception e) {
			return null;
		}
	}

	
	public int getFociCount() {
		if (fociList == null) return 0;
		return fociList.size();
	}

	public int getFociCount1() {
		if (contrastFoci1 == null) return 0;
		return contrastFoci1.size();
	}
	public int getFociCount2() {
		if (contrastFoci2 == null) return 0;
		return contrastFoci2.size();
	}
	


	/**
	 * Returns null in subtraction mode, and also when there is no foci file. Otherwise it is the
	 * foci file name without ".txt".
	 */
	public String getPrefix() {
		if (isSubtraction()) return null;
		
		String prefix;
		try {
			prefix = fociList.getFile().getName();
			if (prefix != null && prefix.endsWith(".txt"))
				prefix = prefix.substring(0, prefix.length()-4);
		}
		catch (Exception e) { prefix = null; }
		return prefix;
	}
	
	
	
	/**
	 * Uses maskPref, not maskImage. run() is called directly, so the check finishes before this
	 * method returns.
	 */
	public getOutliers getOutliers(FociList list) {
		if (maskPref == null) {
			System.out.println("Can't show outliers - no mask loaded ");
			return null;
		}
		getOutliers outlier = new getOutliers();
		outlier.setMask(maskPref);
		outlier.setFoci(list);
		outlier.run();
		return outlier;
	}
	
	
	
	public boolean initALE() {
		// The mask and FWHM are updated even when the method then refuses because the session is a
		// subtraction.
		maskImage = maskPref;
		view.update("mask");
		updateFWHM();
		
		int nThreads = Runtime.getRuntime().availableProcessors();
		boolean max = prefs.useMapMax();
		
		if (isSubtraction()) {
			System.err.println("GingerData.initALE, but is subtraction!");
			return false;
		}
		
		// check for pre-computed experiment-level images
		File[] files = null;
		// Looks in a folder named activationMaps in the working directory for ready-made
		// experiment images (.nii and .nii.gz). They are used only if there is at least one and
		// the user accepts the warning. In that case the foci list's experiment count is set to
		// the number of files.
		File mapDirectory = new File("activationMaps");
		if (mapDirectory.exists() && mapDirectory.isDirectory()) {
			ExtensionFilter images = new ExtensionFilter();
			images.addExtension(".nii");
			images.addExtension(".nii.gz");
			files = mapDirectory.listFiles(images);
			for (int i=0; i<files.length; i++) System.out.println(files[i].getName());	

			MessageDialog m = new MessageDialog(frame);
			m.setTitle("Warning - Using Pre-Computed Data");
			m.setIconWarning();
			m.setModal(true);
			String msg = "GingerALE found "+files.length+" pre-computed experiment-level images.";
			msg += "\nThese images do not necessarily match current settings in GingerALE.";
			m.showOkayBox(msg);
			System.out.println("chosen "+m.accepted);
			if (files.length == 0 || !m.accepted) {
				files = null;
			} else {
				fociList.setExperiments(files.length);
			}
		} 
		
		// In forced mode the foci list is replaced by a converted copy that is fitted to the mask.
		if (GingerALE.forceMatlabSimon) fociList = NiftiUtils.forceMATLAB(fociList, maskImage);
		
		// The worker is only set up here, with one thread per available processor. start(STEP_ALE)
		// runs it.
		ale2 = new getALE2();
		ale2.initThread(view, maskImage, fociList, files);
		ale2.setDebug(GingerALE.debug);
		ale2.setMaxThreads(nThreads);
		ale2.setNonAdditive(max);
		ale2.setThresholdMethod(thresholdMethod, thresholdValue);
		
		// permutation and cluster settings depend on the threshold method
		if (thresholdMethod == 4) {
			ale2.setThresholdPermutations(thresholdClusterPermutations, thresholdGrayMask, thresholdSecondaryMethod, thresholdSecondaryValue);
		}
		else if (thresholdMethod == 5) {
			ale2.setThresholdPermutations(thresholdClusterPermutations, thresholdGrayMask);
			ale2.setThresholdClusterMM(thresholdClusterVolume);
		}
		else {
			ale2.setThresholdClusterMM(thresholdClusterVolume);
		}
		
		return true;
	}
	
	
	/**
	 * Requires subtraction mode and both data-set images. The pooled image and its foci may be
	 * null. nTrials sets the number of permutations.
	 */
	public boolean initContrast(int nTrials) {
		if (!isSubtraction()) {
			System.err.println("GingerData.initALE, but is not subtraction!");
			return false;
		}
		if (contrastImage1 == null || contrastImage2 == null) {
			System.err.println("GingerData.initContrast -- missing image data!");
			return false;
		}
	
		maskImage = maskPref;
		view.update("mask");
		
		if (GingerALE.forceMatlabSimon) {
			contrastFoci1 = NiftiUtils.forceMATLAB(contrastFoci1, maskImage);
			contrastFoci2 = NiftiUtils.forceMATLAB(contrastFoci2, maskImage);
			contrastFoci3 = NiftiUtils.forceMATLAB(contrastFoci3, maskImage);
		}
		
		ale2sub = new getALE2Contrast();
		ale2sub.setDebug(GingerALE.debug);
		ale2sub.initThread(view, maskImage, contrastFoci1, contrastImage1, contrastFoci2, contrastImage2, contrastFoci3, contrastPooled);
		ale2sub.setPermutations(nTrials);
		ale2sub.setThresholdMethod(thresholdMethod, thresholdValue);
		ale2sub.setThresholdClusterSize(thresholdClusterVolume);
		
		int nThreads = Runtime.getRuntime().availableProcessors();
		boolean max = prefs.useMapMax();
		ale2sub.setMaxThreads(nThreads);
		ale2sub.setNonAdditive(max);
		
		return true;
	}
	

	
	/**
	 * The image is pulled from the ALE worker even when file is null. A null file returns true
	 * without writing. save returning 0 means success.
	 */
	public boolean saveALE(File file) {
		if (isSubtraction())
			aleValues = ale2sub.getAleImage();
		else 
			aleValues = ale2.getAleImage();
		aleFile = file;
		int success = 0;
		if (aleFile != null)
			success = aleValues.save(aleFile);
		return success == 0;
	}
	/**
	 * Pulls the second data set's ALE image from the contrast worker and saves it as saveALE does.
	 */
	public boolean saveALE2(File file) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveALE2 - not subtraction");
			return false;
		}
		aleValues2 = ale2sub.getAle2Image();
		aleFile2 = file;
		int success = 0;
		if (aleFile2 != null)
			success = aleValues2.save(aleFile2);
		return success == 0;
	}
	

	
	/**
	 * The conjunction image is kept in a field because addSubtractionALE later reports its
	 * maximum, and initClusters passes it to the conjunction cluster worker.
	 */
	public boolean saveConjunctionALE(File file) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveConjunction - not subtraction");
			return false;
		}
		aleConjunction = ale2sub.getConjunctionImage();
		aleFileConj = file;
		int success = 0;
		if (aleFileConj != null)
			success = aleConjunction.save(aleFileConj);
		return success == 0;
	}

	
	/**
	 * Keeps the conjunction cluster image for initClusters, which passes it to the conjunction
	 * cluster worker.
	 */
	public boolean saveConjunctionCluster(File file) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveConjunction - not subtraction");
			return false;
		}
		clusterConjunction = ale2sub.getConjunctionClusterImage();
		clusterFileConj = file;
		int success = 0;
		if (clusterFileConj != null)
			success = clusterConjunction.save(clusterFileConj);
		return success == 0;
	}

	
	
	/**
	 * In subtraction mode the data set 1 p-value image is used. The field is later passed to the
	 * cluster workers.
	 */
	public boolean savePValues(File file) {
		if (isSubtraction())
			pValues = ale2sub.getP1Image();
		else
			pValues = ale2.getPValueImage();
		pFile = file;
		int success = 0;
		if (pFile != null)
			success = pValues.save(pFile);
		return success == 0;
	}
	
	public boolean savePValues2(File file) {
		if (!isSubtraction()) {
			System.err.println("GingerData.savePValues2 - not subtraction");
			return false;
		}

		pValues2 = ale2sub.getP2Image();
		pFile2 = file;
		int success = 0;
		if (pFile2 != null)
			success = pValues2.save(pFile2);
		return success == 0;
	}
	
	/**
	 * The z-score field filled here is the input for saveBayesFactor and saveLogBayesFactor, so
	 * this must run first.
	 */
	public boolean saveZScores(File file) {
		if (isSubtraction())
			zValues = ale2sub.getZ1Image();
		else
			zValues = ale2.getZScoreImage();
		zFile = file;
		int success = 0;
		if (zFile != null)
			success = zValues.save(zFile);
		return success == 0;
	}

	public boolean saveZScores2(File file) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveZScores2 - not subtraction");
			return false;
		}
		zValues2 = ale2sub.getZ2Image();
		zFile2 = file;
		int success = 0;
		if (zFile2 != null)
			success = zValues2.save(zFile2);
		return success == 0;
	}
	
	public boolean saveBayesFactor(File file) {
		// Computed from the zValues field, not from the worker, so it reflects the last
		// saveZScores call.
		NiftiImage bfValues = MetaAnalysisTools.getMinBayes(zValues);
		int success = 0;
		if (file != null)
			success = bfValues.save(file);
		return success == 0;
	}

	public boolean saveBayesFactor2(File file) {
		// Uses zValues2, which saveZScores2 fills.
		NiftiImage bfValues = MetaAnalysisTools.getMinBayes(zValues2);
		int success = 0;
		if (file != null)
			success = bfValues.save(file);
		return success == 0;
	}

	public boolean saveLogBayesFactor(File file) {
		NiftiImage bfValues = MetaAnalysisTools.getLogMinBayes(zValues);
		int success = 0;
		if (file != null)
			success = bfValues.save(file);
		return success == 0;
	}

	public boolean saveLogBayesFactor2(File file) {
		NiftiImage bfValues = MetaAnalysisTools.getLogMinBayes(zValues2);
		int success = 0;
		if (file != null)
			success = bfValues.save(file);
		return success == 0;
	}

	
	
	

	
	/**
	 * Copies threshold settings from preferences and pushes them to an existing ALE worker, so
	 * changes made after initALE still reach it. Subtraction mode uses the contrast method, value
	 * and cluster size only. Single mode also sets permutations, the cluster-forming threshold and
	 * the gray mask.
	 */
	public void initThresholdSettings() {
		
		int method = prefs.getThresholdMethod();
		int methodContrast = prefs.getContrastThresholdMethod();
		int methodCluster = prefs.getClusterFormingThresholdMethod();
		float value = prefs.getThresholdValue();
		float valueContrast = prefs.getContrastThresholdValue();
		float valueCluster = prefs.getClusterFormingThresholdValue();
		int permutations = prefs.getThresholdPermutations();
		int clusterSize = prefs.getClusterVolume();
		
		if (isSubtraction()) {

			thresholdMethod = methodContrast;
			thresholdValue = valueContrast;
			thresholdClusterVolume = clusterSize;
			if (ale2sub != null) {
				ale2sub.setThresholdMethod(thresholdMethod, thresholdValue);
				ale2sub.setThresholdClusterSize(thresholdClusterVolume);
			}
			
		} else {
			// check if gray mask has changed
			if (thresholdGrayMask == null
					|| !NiftiUtils.equalDims(maskImage, thresholdGrayMask)) {
				// The gray mask follows the Talairach preference and is read again only when it is
				// missing or its dimensions differ from the mask.
				if (prefs.isTalairach())
					thresholdGrayMask = NiftiImage.readNiftiResource("Tal_gray.nii");
				else
					thresholdGrayMask = NiftiImage.readNiftiResource("MNI_gray.nii");
			}		
			thresholdMethod = method;
			thresholdValue = value;
			thresholdClusterVolume = clusterSize;
			thresholdClusterPermutations = permutations;
			thresholdSecondaryMethod = methodCluster;
			thresholdSecondaryValue = valueCluster;
			
			if (ale2 != null) {
				// permutation and cluster settings depend on the threshold method
				if (thresholdMethod == 4)
					ale2.setThresholdPermutations(thresholdClusterPermutations, thresholdGrayMask, thresholdSecondaryMethod, thresholdSecondaryValue);
				else if (thresholdMethod == 5) {
					ale2.setThresholdPermutations(thresholdClusterPermutations, thresholdGrayMask);
					ale2.setThresholdClusterMM(thresholdClusterVolume);
				}
				else
					ale2.setThresholdClusterMM(thresholdClusterVolume);
			}
		}
	}
	
	



	/**
	 * In subtraction mode the data set 1 thresholded image is used. The field is later passed to
	 * the cluster workers.
	 */
	public boolean saveThreshold(File f) {
		if (isSubtraction())
			threshImage = ale2sub.getThresh1Image();
		else
			threshImage = ale2.getThresholdedAleImage();
		threshFile = f;
		int success = 0;
		if (threshFile != null) {
			success = threshImage.save(threshFile);
		}
		return success == 0;
	}
	
	
	public boolean saveThreshold2(File f) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveThreshold2 - not subtraction");
			return false;
		}
		threshImage2 = ale2sub.getThresh2Image();
		threshFile2 = f;
		int success = 0;
		if (threshFile2 != null) {
			success = threshImage2.save(threshFile2);
		}
		return success == 0;
	}
	
	
	
	
	
	
	/**
	 * Cluster workers are built from the image fields that the save methods filled, so those saves
	 * must come first. In subtraction mode, data sets 1 and 2 each get their foci, p-value,
	 * thresholded and cluster images, while the conjunction worker gets the conjunction ALE and
	 * cluster images. Setting experimentTable to null makes initRDNA take the new table from
	 * clustStats.
	 */
	public void initClusters(boolean grayLabels) {

		clustStats = new getClustersStats();
		
		if (subtraction) {
			clustStats.initThread(view, contrastFoci1, null, pValues, threshImage, clusterImage, talData);
			
			clustStats2 = new getClustersStats();
			clustStats2.initThread(view, contrastFoci2, null, pValues2, threshImage2, clusterImage2, talData);
			clustStats2.setGrayOnly(grayLabels);
			clustStats2.setMNI(usingMNI());
			clustStats2.setDebug(GingerALE.debug);

			clustStatsConj = new getClustersStats();
			clustStatsConj.initThread(view, contrastFoci3, aleConjunction, null, null, clusterConjunction, talData);
			clustStatsConj.setGrayOnly(grayLabels);
			clustStatsConj.setMNI(usingMNI());
			clustStatsConj.setDebug(GingerALE.debug);
			
		} else {
			clustStats.initThread(view, fociList, threshImage, pValues, zValues, clusterImage, talData);
		}

		clustStats.setGrayOnly(grayLabels);
		clustStats.setMNI(usingMNI());
		clustStats.setDebug(GingerALE.debug);
		experimentTable = null;
	}


	
	/**
	 * In subtraction mode the data set 1 cluster image is used.
	 */
	public boolean saveClusterImage(File f) {
		if (isSubtraction())
			clusterImage = ale2sub.getClust1Image();
		else
			clusterImage = ale2.getClusterImage();
		clusterFile = f;
		int success = 0;
		if (clusterFile != null)
			success = clusterImage.save(clusterFile);
		return success == 0;
	}

	
	public boolean saveClusterImage2(File f) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveClusterImage2 - not subtraction");
			return false;
		}
		clusterImage2 = ale2sub.getClust2Image();
		clusterFile2 = f;
		int success = 0;
		if (clusterFile2 != null)
			success = clusterImage2.save(clusterFile2);
		return success == 0;
	}

	
	/**
	 * A null file counts as success. Otherwise the worker's tab-separated lines are written.
	 */
	public boolean saveClusterExcel(File f) {
		if (f==null) return true;
		String[] tabbed = clustStats.getTabbedResult();
		return StringUtilities.writeLines(f, tabbed);
	}
	public boolean saveClusterExcel2(File f) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveClusterExcel2 - not subtraction");
			return false;
		}
		if (f==null) return true;
		String[] tabbed = clustStats2.getTabbedResult();
		return StringUtilities.writeLines(f, tabbed);
	}
	public boolean saveClusterExcelC(File f) {
		if (!isSubtraction()) {
			System.err.println("GingerData.saveClusterExcelC - not subtraction");
			return false;
		}
		if (f==null) return true;
		String[] tabbed = clustStatsConj.getTabbedResult();
		return StringUtilities.writeLines(f, tabbed);
	}
	
	/**
	 * Once this table is set, getCurrentStep jumps to STEP_RDNA or STEP_DONE. An unreadable file
	 * leaves the table null and shows an error.
	 */
	public void openExperimentTable(File f) {
		// The scanned text must form a matrix of integers. Otherwise getIntegerMatrix leaves the
		// table null.
		System.out.println("openExperimentTable");
		String[][] scanned = StringUtilities.scanLines(f);
		experimentTable = MatrixTools.getIntegerMatrix(scanned);
		if (experimentTable == null) {
			MessageDialog mb = new MessageDialog(frame);
			String title = "Unable to find integer matrix";
			String msg = "Couldn't read a matrix of integers in that file.";
			mb.setIconError();
			mb.setOneButton(title, msg, MessageDialog.OKAY, true);
			return;
		}
		System.out.println("opened "+f.getName());
	}
	
	
	/**
	 * A table opened from a file takes precedence. Without one, clustStats must exist to supply
	 * the table.
	 */
	public void initRDNA(float threshold, float sum) {
		if (experimentTable == null) 
			experimentTable = clustStats.getExperimentTable();
		rdna = new getRdna();
		rdna.setView(view);
		rdna.init(experimentTable, threshold, sum);
	}
	
	
	/**
	 * Writes a plain-text report of the single-data-set analysis in sections: mask, foci, ALE,
	 * p-values, threshold and clusters. If the foci, a finished ALE worker or the saved ALE image
	 * is missing, it returns before writing, so no file is produced. The ALE section needs saveALE
	 * to have run, since it reads aleValues.
	 */
	public void saveDataHistory0(File f) {
		if (subtraction) {
			System.err.println("GingerData.saveDataHistory0 - subtraction");
			return;
		}
		
		ArrayList<String> list = new ArrayList<String>(100);
		
		addMaskHistory(list);
		
		if (fociList == null || fociList.size() <= 0) {
			System.err.println("GingerData.saveDataHistory0 - no foci");
			return;
		}
		
		list.add("");
		list.add("Foci:");
		list.add("Coordinate System             = " + getCoordinateSystem());
		list.add("File of foci coordinates      = "+fociList.getFile().getName());
		list.add("Number of foci                = "+fociList.size());
		int	nExp = fociList.getCount();
		list.add("Number of experiments         = "+nExp);
		int	totalSubjects = 0;
		for (int i=0; i<nExp; i++)
			totalSubjects += fociList.getSubjectsByExperiment(i);
		if (totalSubjects > 0)
			list.add("Total number of subjects      = "+totalSubjects);

		if (ale2 == null || !ale2.isDone()) {
			System.err.println("GingerData.saveDataHistory0 - no ALE thread");
			return;
		}

		if (aleValues == null) {
			System.err.println("GingerData.saveDataHistory0 - no ALE data");
			return;
		}

		list.add("");
		boolean nonAdditive = ale2.isNonAdditiveMethod();
		if (nonAdditive)
			list.add("ALE - Random Effects, Turkeltaub Non-Additive (HBM, 2012):");
		else 
			list.add("ALE - Random Effects, Eickhoff (HBM, 2009):");
		if (aleFile != null)
			list.add("File of ALE voxels            = "+aleFile.getName());

		
		// Example: FWHM values 8, 10, 12 and 14 give min 8, median fwhm[2] = 12, and max 14. Two
		// distinct values print only min and max. All-equal values print one line.
		double[] fwhm = ale2.getFWHM();
		if (fwhm != null && fwhm.length > 0) {
			Arrays.sort(fwhm);
			double min = fwhm[0];
			double max = fwhm[fwhm.length-1];
			double med = fwhm[fwhm.length/2];
			if (min == max) {
				list.add("FWHM of a focus               = "+min);
			} else {
				if (fwhm.length == 2) {
					list.add("FWHM minimum value            = "+min);
					list.add("FWHM maximum value            = "+max);
				}
				else {
					list.add("FWHM minimum value            = "+min);
					list.add("FWHM median value             = "+med);
					list.add("FWHM maximum value            = "+max);
				}
			}
		}
		list.add("Minimum ALE score             = "+aleValues.getMin());
		list.add("Maximum ALE score             = "+aleValues.getMax());
		list.add("");
		list.add("P Values: Eickhoff (HBM, 2009)");
		if (pFile != null)
			list.add("File of P values              = "+pFile.getName());
		list.add("Minimum P value               = "+pValues.getMin());


		// The single-threshold object is used first. Only when it is missing is the permutation
		// object used.
		getThreshold2 threshObj = ale2.getThresholdObject();
		if (threshObj != null) {
			addThresholdHistory(list, threshObj, threshFile);
		} else {
			getThresholdByPermutation threshPerm = ale2.getThreshPermObject();
			if (threshPerm != null)
				addThresholdHistory(list, threshPerm, threshFile);
		}
		
		if (clustStats != null && clustStats.isDone()) {
			list.add("");
			list.add("Cluster Analysis:");
			clustStats.addStatistics(list);
		} 
		
		
		String[] lines = list.toArray(new String[list.size()]);
		StringUtilities.writeLines(f, lines);
	}
	
	
	
	
	/**
	 * Pool ids that select which data set the subtraction report describes.
	 */
	private final int FIRST_POOL = 1;
	private final int SECOND_POOL = 2;
	private final int CONJUNCTION = 3;
	
	public void saveDataHistory1(File f) {
		saveDataHistorySubtraction(f, FIRST_POOL);
	}
	
	public void saveDataHistory2(File f) {
		saveDataHistorySubtraction(f, SECOND_POOL);
	}
	
	public void saveDataHistoryC(File f) {
		saveDataHistorySubtraction(f, CONJUNCTION);
	}
	
	/**
	 * Builds the same kinds of sections as saveDataHistory0 for one pool. The conjunction report
	 * has no threshold section. Each pool reports only its own cluster worker, and only once that
	 * worker is done.
	 */
	private void saveDataHistorySubtraction(File f, int pool) {
		if (!subtraction) {
			System.err.println("GingerData.saveDataHistorySubtraction - !subtraction");
			return;
		}

		ArrayList<String> list = new ArrayList<String>(100);

		addMaskHistory(list);
		addSubtractionInputData(list, pool);
		addSubtractionALE(list, pool);
		if (pool != CONJUNCTION)
			addSubtractionThreshold(list, pool);
		
		if (pool == FIRST_POOL && clustStats != null && clustStats.isDone()) {
			list.add("");
			list.add("Cluster Analysis:");
			clustStats.addStatistics(list);
		}
		
		if (pool == SECOND_POOL && clustStats2 != null && clustStats2.isDone()) {
			list.add("");
			list.add("Cluster Analysis:");
			clustStats2.addStatistics(list);
		}
		
		if (pool == CONJUNCTION && clustStatsConj != null && clustStatsConj.isDone()) {
			list.add("");
			list.add("Cluster Analysis:");
			clustStatsConj.addStatistics(list);
		}
		
		String[] lines = list.toArray(new String[list.size()]);
		StringUtilities.writeLines(f, lines);
	}
	
	
	/**
	 * Example: reference "MNI" with the MNI152 preference set is printed as "MNI152". Nothing is
	 * added when there is no mask.
	 */
	private void addMaskHistory(ArrayList<String> list) {
		if (maskImage != null) {
			short[] dim = maskImage.getDimensions();
			int maskNonZero = maskImage.getNonZeroVoxels();
			String ref = prefs.getReferenceSpace();
			if ("MNI".equals(ref) && prefs.getMNI152())
				ref += "152";
			list.add("Mask:");
			list.add("Reference Space               = " + ref);
			list.add("Dimensions                    = "+dim[1]+"x"+dim[2]+"x"+dim[3]);
			list.add("Number of within-brain voxels = "+maskNonZero);
			list.add("Mask Size                     = "+getMaskSize());
		}
	}
	
	
	/**
	 * The reported pool is listed first as "Data Set 1". For SECOND_POOL, data set 2's values go
	 * in the first block. FIRST_POOL and CONJUNCTION keep the original order. If any contrast
	 * image or list is missing, the exception leaves the whole section out.
	 */
	private void addSubtractionInputData(ArrayList<String> list, int pool) {
		
		String nameA, nameB, nameP;
		int voxA, voxB, voxP;
		int fociA, fociB, fociP;
		int expA, expB, expP;
		int subjA, subjB, subjP;
		
		boolean firstPool = pool == FIRST_POOL || pool == CONJUNCTION;
		
		try {
		if (firstPool) {
			nameA = contrastImage1.getName();
			nameB = contrastImage2.getName();
			voxA = contrastImage1.getNonZeroVoxels();
			voxB = contrastImage2.getNonZeroVoxels();
			fociA = contrastFoci1.size();
			fociB = contrastFoci2.size();
			expA = contrastFoci1.getCount();
			expB = contrastFoci2.getCount();
			subjA = 0;
			for (int i=0;i<expA; i++)
				subjA += contrastFoci1.getSubjectsByExperiment(i);
			subjB = 0;
			for (int i=0;i<expB; i++)
				subjB += contrastFoci2.getSubjectsByExperiment(i);
		} else {
			nameB = contrastImage1.getName();
			nameA = contrastImage2.getName();
			voxB = contrastImage1.getNonZeroVoxels();
			voxA = contrastImage2.getNonZeroVoxels();
			fociB = contrastFoci1.size();
			fociA = contrastFoci2.size();
			expB = contrastFoci1.getCount();
			expA = contrastFoci2.getCount();
			subjB = 0;
			for (int i=0;i<expB; i++)
				subjB += contrastFoci1.getSubjectsByExperiment(i);
			subjA = 0;
			for (int i=0;i<expA; i++)
				subjA += contrastFoci2.getSubjectsByExperiment(i);
		}
		
		nameP = contrastPooled.getName();
		voxP = contrastPooled.getNonZeroVoxels();
		fociP = contrastFoci3.size();
		expP = contrastFoci3.getCount();
		subjP = 0;
		for (int i=0;i<expP; i++)
			subjP += contrastFoci3.getSubjectsByExperiment(i);
		
		
		
		
		} catch (Exception e) { return; }
		
		
		list.add("");
		list.add("Foci:");
		list.add("Coordinate System             = " + getCoordinateSystem());
		list.add("Data Set 1 Input Image        = " + nameA);
		list.add("Data Set 1 Non-Zero Voxels    = " + voxA);
		list.add("Number of foci                = " + fociA);
		list.add("Number of experiments         = " + expA);
		if (subjA > 0)
			list.add("Total number of subjects      = " + subjA);
		list.add("Data Set 2 Input Image        = " + nameB);
		list.add("Data Set 2 Non-Zero Voxels    = " + voxB);
		list.add("Number of foci                = " + fociB);
		list.add("Number of experiments         = " + expB);
		if (subjB > 0)
			list.add("Total number of subjects      = " + subjB);
		list.add("Pooled Data Input Image       = " + nameP);
		list.add("Pooled Data Non-Zero Voxels   = " + voxP);
		list.add("Number of foci                = " + fociP);
		list.add("Number of experiments         = " + expP);
		if (subjP > 0)
			list.add("Total number of subjects      = " + subjP);
		
	}
	
	/**
	 * Writes nothing until the contrast worker is done. The conjunction reports only its maximum
	 * ALE score. Each data set reports its min and max, the permutation count and its own p-value
	 * file.
	 */
	private void addSubtractionALE(ArrayList<String> list, int pool) {
		if (ale2sub == null || !ale2sub.isDone()) return;
		list.add("");
		boolean nonAdditive = ale2sub.isNonAdditiveMethod();
		if (nonAdditive)
			list.add("ALE - Random Effects, Turkeltaub Non-Additive (HBM, 2012):");
		else 
			list.add("ALE - Random Effects, Eickhoff (HBM, 2009):");
		if (pool == FIRST_POOL && aleFile != null)
			list.add("File of ALE voxels            = "+aleFile.getName());
		else if (pool == SECOND_POOL && aleFile2 != null)
			list.add("File of ALE voxels            = "+aleFile2.getName());
		else if (pool == CONJUNCTION && aleFileConj != null)
			list.add("File of ALE voxels            = "+aleFileConj.getName());

		double[] fwhm = ale2sub.getFWHM();
		if (fwhm != null && fwhm.length > 0) {
			Arrays.sort(fwhm);
			double min = fwhm[0];
			double max = fwhm[fwhm.length-1];
			double med = fwhm[fwhm.length/2];
			if (min == max) {
				list.add("FWHM of a focus               = "+min);
			} else {
				if (fwhm.length == 2) {
					list.add("FWHM minimum value            = "+min);
					list.add("FWHM maximum value            = "+max);
				}
				else {
					list.add("FWHM minimum value            = "+min);
					list.add("FWHM median value             = "+med);
					list.add("FWHM maximum value            = "+max);
				}
			}
		}
		if (pool == CONJUNCTION)
			list.add("Maximum Conjunction ALE score = "+aleConjunction.getMax());
		else {
			if (pool == FIRST_POOL) {
				list.add("Minimum A>B ALE score         = "+aleValues.getMin());
				list.add("Maximum A>B ALE score         = "+aleValues.getMax());
			} else {
				list.add("Minimum B>A ALE score         = "+aleValues2.getMin());
				list.add("Maximum B>A ALE score         = "+aleValues2.getMax());
			}
			list.add("Permutations                  = "+ale2sub.getPermutations());
			list.add("");
			list.add("P Values: Eickhoff (HBM, 2009)");
			File p = pool == SECOND_POOL ? pFile2 : pFile;
			if (p != null)
				list.add("File of P values              = "+p.getName());
		}
	}

	
	/**
	 * Data set 1 uses the first threshold object and file, and data set 2 uses the second. The
	 * conjunction has no threshold section.
	 */
	private void addSubtractionThreshold(ArrayList<String> list, int pool) {

		if (!subtraction) {
			System.err.println("GingerData.saveDataHistoryThresholdSubtraction - !subtraction");
			return;
		}
		
		getThreshold2 thresh = null;
		File file = null;
		if (pool == FIRST_POOL) {
			thresh= ale2sub.getThresholdObject();
			file = threshFile;
		}
		if (pool == SECOND_POOL) {
			thresh = ale2sub.getThresholdObject2();
			file = threshFile2;
		}
		else if (pool == CONJUNCTION)
			return;

		addThresholdHistory(list, thresh, file);
	}
	
	
	
	
	/**
	 * Reports only permutation methods 4 and 5. Method 4 adds the cluster-forming method and
	 * value. Method 5 adds the chosen ALE threshold. Example: 1000 permutations that reached
	 * equilibrium after 600 iterations print "1000 (equilibrium found after 600)".
	 */
	private void addThresholdHistory(ArrayList<String> list, getThresholdByPermutation threshByPerm, File output) {
		
		if (threshByPerm == null || !threshByPerm.isDone()) return;
		
		int method = threshByPerm.getThresholdMethod();
		
		if (method != 4
				&& method != 5) {
			System.err.println("GingerData.addThresholdHistory(gThreshByPerm): non-permutation-based thresholding");
			return;
		}
		
		int clusterMethod = 0;
		if (method == 4)
			clusterMethod = threshByPerm.getClusterFormingMethod();

		list.add("");
		list.add("Thresholding:");
		list.add("Threshold Method              = "+MetaAnalysisTools.getThresholdName(method));
		list.add("Thresholding Value            = "+threshByPerm.getThresholdValue());
		int iteration = threshByPerm.getIterations();
		int permutation = threshByPerm.getPermutations();
		if (iteration == permutation)
			list.add("Thresholding Permutations     = "+permutation);
		else
			list.add("Thresholding Permutations     = "+permutation
					+" (equilibrium found after "+iteration+")");
		if (method == 4) {
			list.add("Cluster-Forming Method        = "+ MetaAnalysisTools.getThresholdName(clusterMethod));
			list.add("Cluster-Forming Value         = "+ threshByPerm.getClusterFormingValue());
		}
		
		if (method == 5) 
			list.add("Chosen ALE Threshold          = "+threshByPerm.getMinThresholdedValue());
		int volumeAboveThreshold =threshByPerm.getVolumeAboveThreshold();
		list.add("Volume > Threshold            = "+ volumeAboveThreshold +" mm^3");
		list.add("Chosen min. cluster size      = "+threshByPerm.getMinClusterVolume()+" mm^3");
		
		if (threshFile != null)
			list.add("Thresholded ALE image         = "+threshFile.getName());
	
	}
	
	/**
	 * Method 0 adds nothing. Example: an FDR method with q = 0.05 and 12000 mm³ above threshold
	 * recommends ceil(0.05 × 12000) = 600 mm³. The minimum ALE line is printed only for values
	 * strictly between 0 and 1.
	 */
	private void addThresholdHistory(ArrayList<String>list, getThreshold2 threshObj, File output) {
		
		if (threshObj == null || !threshObj.isDone()) return;
		
		int method = threshObj.getThresholdMethod();
		if (method == 0) return;
		
		list.add("");
		list.add("Thresholding:");
		
		boolean fdr = false;
		boolean p = false;
		// FDR methods also report the chosen P value
		switch(method) {
		// Methods 2 and 3 fall through into case 1, so they set both fdr and p. Method 1 sets only
		// p.
		case 2:
		case 3:
			fdr = true;
		case 1:
			p = true;
			break;
		default:
			break;
		}

		list.add("Threshold Method              = "+MetaAnalysisTools.getThresholdName(method));
		if (fdr)
			list.add("False Discovery Rate (q)      = "+threshObj.getFDR());
		if (p)
			list.add("Chosen P value threshold      = "+threshObj.getChosenThreshold());
		float minALE = threshObj.getMinThresholdedValue();
		if (minALE > 0 && minALE < 1)
			list.add("Minimum ALE value > Threshold = "+minALE);
		
		float volumeAboveThreshold = threshObj.getVolumeAboveThreshold();
		list.add("Volume > Threshold            = "+ (int) volumeAboveThreshold +" mm^3");
		if (fdr) {
			int fdrVolume = (int)Math.ceil(threshObj.getFDR()*volumeAboveThreshold);
			list.add("Recommended min. cluster size = "+fdrVolume+" mm^3");
		}
		list.add("Chosen min. cluster size      = "+threshObj.getMinClusterVolume()+" mm^3");
		
		if (output != null)
			list.add("Thresholded ALE image         = "+output.getName());
	}
	
	
	/**
	 * Starts the foci-image export, STEP_FOCI_IMAGE, right away. Its progress then takes over
	 * getProgress and getProgressString.
	 */
	public void getFociImage(File f) {
		
		// Uses fociList and maskImage, the single-data-set list and the current mask.
		gfi = new getFociImage();
		gfi.initThread(view, fociList, maskImage);
		gfi.setOutput(f);
		gfi.setDebug(GingerALE.debug);
		gfi.start();
		
	}



	/**
	 * Needs a prior getFociImage call, since gfi is otherwise null.
	 */
	public void saveFociImage() {
		gfi.finish();
	}
	
	

}
