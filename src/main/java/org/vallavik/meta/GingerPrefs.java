/*
 * Keeps GingerALE's user settings in a java.util.prefs node from VallaVikPrefs. Each setting has a
 * getter that supplies a built-in default when its key is absent, and a setter that writes the
 * key. setMask turns a choice of space, tissue and dilation into a mask prefix such as
 * "MNI152_wb_dil". It also stores the matching reference-space, MNI152, gray-matter and
 * conservative keys, and several getters derive their defaults from that prefix. Static tables map
 * mask file names to voxel counts and map counts back to labels and file names. Window geometry is
 * kept as one dotted string, and the whole node can be exported to or imported from an XML stream.
 */
package org.vallavik.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import org.vallavik.util.VallaVikPrefs;

/**
 * Every instance reads and writes the same node, so a value set through one instance is seen by
 * every other one.
 */
public class GingerPrefs {
    // voxel counts identifying each mask
    private final static int MASK_OLD_SMALLER = 211657;
    /**
     * The constants must all differ, because they are case labels in the switches below, where a
     * mask is known only by its count.
     */
    private final static int MASK_OLD_BIGGER = 241498;
    private final static int MASK_NEW_SMALLER = 198111;
    private final static int MASK_NEW_BIGGER = 226657;
    private final static int MASK_NEW_BIGGER2 = 243649;
    private final static int MASK_TAL_GRAY10 = 186271;
    private final static int MASK_MNI_SMALLER = 229781;
    private final static int MASK_MNI_BIGGER = 264227;
    private final static int MASK_MNI_GRAY10 = 211590;
    private final static int MASK_MNI152_SMALLER = 228483;
    private final static int MASK_MNI152_BIGGER = 262245;
    private final static int MASK_MNI152_BIGGER2 = 292019;

	/**
	 * Set once in the constructor; every accessor except setEnabled, isEnabled and the static
	 * methods goes through it.
	 */
	private Preferences prefs;
    /**
     * Held in memory only and never written to the preferences, so each new instance starts
     * enabled.
     */
    private boolean enabled = true;
    /**
     * Static and shared by all instances. While it is true, isMaskWholeBrain answers true without
     * looking at the stored mask.
     */
    static boolean hideGray=true;

    public GingerPrefs() {
		try {
			// A failure here is only printed, and construction still finishes.
			prefs = VallaVikPrefs.getVallaVikNode("GingerALE");
		} catch (Throwable e) {
            e.printStackTrace();
        }
	}

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPath() {
        String key = "appDataPath";
        // The hidden path serves both as the default for a missing key and as the fallback below.
        String path = prefs.get(key, getHiddenPath());
        File f = new File(path);
        // A stored path is used only while it names an existing directory, so a deleted or renamed
        // folder quietly falls back to the hidden path.
        if(f.isDirectory()) {
            return path;
        } else {
            return getHiddenPath();
        }
    }

    public void setPath(String path) {
        String key = "appDataPath";
        prefs.put(key, path);
    }

    public void resetDefaults() {
        // These are not the missing-key defaults: after this call getPermutations returns 5000,
        // while on a fresh store it returns 10000.
        setPath(getHiddenPath());
        setFWHM(10);
        setPermutations(5000);
        setClusterVolume(200);
        setPrefix("stroop");
    }

    public String getCurrentDir() {
        String key = "currentDir";
        String sys = System.getProperty("user.dir");
        String result = prefs.get(key, sys);
        // exists() accepts a plain file as well as a directory. A vanished location falls back to
        // the working directory given by the user.dir system property.
        if(!new File(result).exists()) result = sys;
        return result;
    }

    public void setCurrentDir(String path) {
        String key = "currentDir";
        prefs.put(key, path);
    }

    public String getOutputDir() {
        String key = "outputDir";
        // This path is taken from ".", so it ends in "/." and unlike getCurrentDir it is never
        // checked for existence.
        String sys = new File(".").getAbsolutePath();
        String result = prefs.get(key, sys);
        return result;
    }

    public void setOutputDir(String path) {
        String key = "outputDir";
        prefs.put(key, path);
    }

    public String getReferenceSpace() {
        String key = "referenceSpace";
        String defaultRef = "Talairach";
        String mask = getMaskPrefix();
        // The default applies only while no referenceSpace key is stored. With the default prefix
        // "Tal_wb" there is no "Colin", so a fresh store answers "Talairach".
        if(mask != null && mask.indexOf("Colin") != -1) defaultRef = "MNI";
        return prefs.get(key, defaultRef);
    }

    /**
     * use internal int to describe coordinate system
     */
    public static String getCoordinateSystem(int nVoxels) {
        // Several counts share one label, because the smaller and dilated masks of one space have
        // the same grid. Any other count, including the -1 from getMaskVoxels, gives "unrecognized
        // mask - " followed by the number, for example "unrecognized mask - -1".
        switch(nVoxels) {
            case MASK_OLD_SMALLER: return "Talairach (GingerALE 1.0)";
            case MASK_OLD_BIGGER: return "Talairach (GingerALE 1.0)";
            case MASK_NEW_SMALLER: return "Talairach (80 x 96 x 70)";
            case MASK_NEW_BIGGER: return "Talairach (80 x 96 x 70)";
            case MASK_NEW_BIGGER2: return "Talairach (80 x 96 x 70)";
            case MASK_TAL_GRAY10: return "Talairach (80 x 96 x 70)";
            case MASK_MNI_SMALLER: return "MNI (77 x 96 x 79)";
            case MASK_MNI_BIGGER: return "MNI (77 x 96 x 79)";
            case MASK_MNI_GRAY10: return "MNI (77 x 96 x 79)";
            case MASK_MNI152_SMALLER: return "MNI152 (91 x 109 x 91)";
            case MASK_MNI152_BIGGER: return "MNI152 (91 x 109 x 91)";
            case MASK_MNI152_BIGGER2: return "MNI152 (91 x 109 x 91)";
            default: return "unrecognized mask - "+nVoxels;
        }
    }

    /**
     * use internal int to describe mask size
     */
    public String getMaskSize(int nVoxels) {
        // Reports the dilation or tissue level of a count, independent of space. For example, both
        // the Talairach and MNI152 twice-dilated counts give "Most Inclusive (Dilated 2 voxels)".
        switch(nVoxels) {
            case MASK_OLD_SMALLER: return "More Conservative (Smallest)";
            case MASK_OLD_BIGGER: return "Less Conservative (Dilated 1 voxel)";
            case MASK_NEW_SMALLER: return "More Conservative (Smallest)";
            case MASK_NEW_BIGGER: return "Less Conservative (Dilated 1 voxel)";
            case MASK_NEW_BIGGER2: return "Most Inclusive (Dilated 2 voxels)";
            case MASK_TAL_GRAY10: return "Gray-matter probability";
            case MASK_MNI_SMALLER: return "More Conservative (Smallest)";
            case MASK_MNI_BIGGER: return "Less Conservative (Dilated 1 voxel)";
            case MASK_MNI_GRAY10: return "Gray-matter probability";
            case MASK_MNI152_SMALLER: return "More Conservative (Smallest)";
            case MASK_MNI152_BIGGER: return "Less Conservative (Dilated 1 voxel)";
            case MASK_MNI152_BIGGER2: return "Most Inclusive (Dilated 2 voxels)";
            default: return "unrecognized mask - "+nVoxels;
        }
    }

    public boolean isTalairach() {
        // This is an exact match, so "MNI" or any other stored text gives false.
        return "Talairach".equals(getReferenceSpace());
    }

    public void setTalairach() {
        setReferenceSpace("Talairach");
    }

    /**
     * Only the reference space is written; the stored MNI152 flag keeps whatever value it had.
     */
    public void setMNI() {
        setReferenceSpace("MNI");
    }
    
    public void setMNI152() {
    	// The reference-space value is plain "MNI" for both MNI grids; only the separate MNI152
    	// flag tells them apart.
    	setReferenceSpace("MNI");
    	prefs.putBoolean("MNI152", true);
    }

    public void setReferenceSpace(String ref) {
        String key = "referenceSpace";
        prefs.put(key, ref);
    }

    public void setMaskBigger() {
        prefs.putBoolean("maskConservative", false);
    }

    public void setMaskSmaller() {
        prefs.putBoolean("maskConservative", true);
    }

    public boolean isMaskConservative() {
        String mask = getMaskPrefix();
        boolean defaultSmall = true;
        // Any prefix containing "_dil" defaults to not conservative, so "Tal_wb_dil2" also counts
        // as dilated.
        if(mask != null && mask.indexOf("_dil") != -1) defaultSmall = false;
        return prefs.getBoolean("maskConservative", defaultSmall);
    }

    public void setMaskGrayMatter() {
        prefs.putBoolean("maskGrayOnly", true);
    }

    public void setMaskWholeBrain() {
        prefs.putBoolean("maskGrayOnly", false);
    }

    public boolean isMaskWholeBrain() {
    	// This early return skips the prefix and the stored maskGrayOnly value entirely.
    	if (hideGray) return true;
    	
        boolean defaultGray = true;
        String mask = getMaskPrefix();
        mask = mask.toLowerCase();
        // The lower-cased prefix is searched for "_wb". For example, "MNI152_wb_dil" leaves
        // defaultGray false, so a missing maskGrayOnly key yields whole brain, while "MNI_gm_10"
        // yields gray matter.
        if(mask != null && mask.indexOf("_wb") != -1) defaultGray = false;
        boolean grayValue = prefs.getBoolean("maskGrayOnly", defaultGray);
        // The stored key records gray-only, so the answer is its negation.
        return !grayValue;
    }

    public String getMaskPrefix() {
        String key = "maskPrefix";
        // This default matches the name resetDefaults leaves alone; reset instead writes
        // "Tal_wb_dil".
        String mask = prefs.get(key, "Tal_wb");
        return mask;
    }

    public void setMaskPrefix(String mask) {
        String key = "maskPrefix";
        prefs.put(key, mask);
    }

    /**
     * Aliases collapse onto one count. For example, "mask", "mask_smaller", "new_mask_smaller" and
     * "Tal_wb" all return MASK_NEW_SMALLER, and getMaskName then gives the current file name
     * "Tal_wb.nii". An unknown or null name returns -1.
     */
    public static int getMaskVoxels(String name) {
        if("old_mask_smaller".equals(name)) return MASK_OLD_SMALLER;
        if("old_mask_bigger".equals(name)) return MASK_OLD_BIGGER;
        if("Tal_wb".equals(name)) return MASK_NEW_SMALLER;
        if("Tal_wb_dil".equals(name)) return MASK_NEW_BIGGER;
        if("Tal_wb_dil2".equals(name)) return MASK_NEW_BIGGER2;
        if("Tal_gm_10".equals(name) || "Tal_gray_10".equals(name)) return MASK_TAL_GRAY10;
        if("new_mask_smaller".equals(name)) return MASK_NEW_SMALLER;
        if("new_mask_bigger".equals(name)) return MASK_NEW_BIGGER;
        if("mask_smaller".equals(name) || "mask".equals(name)) return MASK_NEW_SMALLER;
        if("mask_bigger".equals(name)) return MASK_NEW_BIGGER;
        if("Colin27_smaller".equals(name) || "MNI_wb".equals(name)) return MASK_MNI_SMALLER;
        if("Colin27_bigger".equals(name) || "MNI_wb_dil".equals(name)) return MASK_MNI_BIGGER;
        if("MNI_gm_10".equals(name) || "MNI_gray_10".equals(name)) return MASK_MNI_GRAY10;
        if("MNI152_wb".equals(name)) return MASK_MNI152_SMALLER;
        if("MNI152_wb_dil".equals(name)) return MASK_MNI152_BIGGER;
        if("MNI152_wb_dil2".equals(name)) return MASK_MNI152_BIGGER2;
        return -1;
    }

    public static String getMaskName(int nVoxels) {
        switch(nVoxels) {
            // The two oldest counts still resolve, but their names carry the "unsupported mask"
            // text instead of a file name.
            case MASK_OLD_SMALLER: return "unsupported mask - old_mask_smaller.nii - "+nVoxels;
            case MASK_OLD_BIGGER: return "unsupported mask - old_mask_bigger.nii - "+nVoxels;
            case MASK_NEW_SMALLER: return "Tal_wb.nii";
            case MASK_NEW_BIGGER: return "Tal_wb_dil.nii";
            case MASK_NEW_BIGGER2: return "Tal_wb_dil2.nii";
            case MASK_TAL_GRAY10: return "Tal_gm_10.nii";
            case MASK_MNI_SMALLER: return "MNI_wb.nii";
            case MASK_MNI_BIGGER: return "MNI_wb_dil.nii";
            case MASK_MNI_GRAY10: return "MNI_gm_10.nii";
            case MASK_MNI152_SMALLER: return "MNI152_wb.nii";
            case MASK_MNI152_BIGGER: return "MNI152_wb_dil.nii";
            case MASK_MNI152_BIGGER2: return "MNI152_wb_dil2.nii";
            default: return "unrecognized mask - "+nVoxels;
        }
    }
    
    /**
     * @return Whether or not the MNI152 space is selected (defaults to true)
     */
    protected boolean getMNI152() {
    	// A store with no key answers true, so choosing MNI through the three-argument setMask
    	// picks the MNI152 grid until the flag is written false.
    	return prefs.getBoolean("MNI152", true);
    }
    
    private void setMNI152(boolean mni152) {
    	// Private because public callers change the flag through setMask or the no-argument
    	// setMNI152.
    	prefs.putBoolean("MNI152", mni152);
    }

    /**
     * Uses the stored MNI152 setting
     * @param talairach
     * @param wholeBrain
     * @param conservative
     */
    public void setMask(boolean talairach, boolean wholeBrain, boolean conservative) {
        // Forwards the stored flag, so callers that only pick Talairach or MNI keep the last
        // MNI152 choice.
        setMask(talairach, getMNI152(), wholeBrain, conservative);
    }
    
    /**
     * 
     * @param talairach Is it in Talairach space (true), or MNI (false)?
     * @param mni152 Is it MNI152 (true)? Ignored if talairach is true.
     * @param wholeBrain Is it the whole brain mask (true) or the gray matter one (false)?
     * @param conservative Should we use the more restrictive mask (true) or the dilated one (false)?
     */
    public void setMask(boolean talairach, boolean mni152, boolean wholeBrain, boolean conservative) {
        // Keeps a stored "_dil2" choice, as the three-argument form keeps the MNI152 flag.
        setMask(talairach, mni152, wholeBrain, conservative, getMaskPrefix().endsWith("_dil2"));
    }

    /**
     * @param inclusive With a dilated mask, the one dilated twice ("_dil2"), where the space has one
     */
    public void setMask(boolean talairach, boolean mni152, boolean wholeBrain, boolean conservative, boolean inclusive) {
        // The prefix is built in three parts: space, then tissue, then dilation. For example,
        // (false, true, true, false, true) gives "MNI" + "152" + "_wb" + "_dil" + "2" =
        // "MNI152_wb_dil2", which getMaskVoxels maps to MASK_MNI152_BIGGER2.
        String prefix = "";

        if(talairach) {
            setTalairach();
            prefix += "Tal";
        } else {
            setMNI();
            prefix += "MNI";

            // The flag is written only when MNI is chosen, so picking Talairach leaves the earlier
            // MNI152 choice in place for a later switch back.
            setMNI152(mni152);
            if (mni152) {
            	prefix += "152";
            }
        }
        // A gray-matter mask ignores conservative and inclusive, and the maskConservative key is
        // left as it was, so "Tal_gm_10" or "MNI152_gm_10" is the whole prefix.
        if(!wholeBrain) {
            setMaskGrayMatter();
            prefix += "_gm_10";
        } else {
            setMaskWholeBrain();
            prefix += "_wb";
            if(conservative) {
                setMaskSmaller();
            } else {
                prefix += "_dil";
                // plain MNI has no mask dilated twice
                if (inclusive && (talairach || mni152)) prefix += "2";
                setMaskBigger();
            }
        }
        setMaskPrefix(prefix);
    }

    /**
     * Has the same key and default as the setter below; only the parameter list tells the read
     * from the write.
     */
    public boolean showOutliers() {
        String key = "showOutliers";
        boolean outliers = prefs.getBoolean(key, true);
        return outliers;
    }

    public void showOutliers(boolean outliers) {
        String key = "showOutliers";
        prefs.putBoolean(key, outliers);
    }

    public boolean showOverwrite() {
        String key = "showOverwrite";
        boolean overwrite = prefs.getBoolean(key, false);
        return overwrite;
    }

    public void showOverwrite(boolean overwrite) {
        String key = "showOverwrite";
        prefs.putBoolean(key, overwrite);
    }

    public boolean useMapMax() {
        // always on, regardless of the stored setting
        return true;
    }

    /**
     * The stored value is still written, but useMapMax never reads it.
     */
    public void setMapMax(boolean max) {
        String key = "activationMapMax";
        prefs.putBoolean(key, max);
    }

    public boolean showFDR() {
        String key = "showFDR";
        return prefs.getBoolean(key, false);
    }

    public void showFDR(boolean fdr) {
        String key = "showFDR";
        prefs.putBoolean(key, fdr);
    }

    /**
     * Stored under "showFWHM", not under a name matching the method.
     */
    public boolean userChosenFWHM() {
        String key = "showFWHM";
        boolean fwhm = prefs.getBoolean(key, false);
        return fwhm;
    }

    public void userChosenFWHM(boolean fwhm) {
        String key = "showFWHM";
        prefs.putBoolean(key, fwhm);
    }

    public boolean saveALE() {
        String key = "saveALE";
        boolean ale = prefs.getBoolean(key, true);
        return ale;
    }

    public void saveALE(boolean ale) {
        String key = "saveALE";
        prefs.putBoolean(key, ale);
    }

    public boolean savePValues() {
        // P-values are stored under the "savePermutations" key.
        String key = "savePermutations";
        boolean pval = prefs.getBoolean(key, true);
        return pval;
    }

    public void savePValues(boolean pval) {
        String key = "savePermutations";
        prefs.putBoolean(key, pval);
    }

    public boolean saveZScores() {
        String key = "saveZ";
        boolean z = prefs.getBoolean(key, true);
        return z;
    }

    public void saveZScores(boolean z) {
        String key = "saveZ";
        prefs.putBoolean(key, z);
    }

    public boolean saveThreshold() {
        String key = "saveThreshold";
        boolean thresh = prefs.getBoolean(key, true);
        return thresh;
    }

    public void saveThreshold(boolean thresh) {
        String key = "saveThreshold";
        prefs.putBoolean(key, thresh);
    }

    public boolean saveClusters() {
        String key = "saveClusters";
        boolean clust = prefs.getBoolean(key, true);
        return clust;
    }

    public void saveClusters(boolean clust) {
        String key = "saveClusters";
        prefs.putBoolean(key, clust);
    }

    public boolean saveSummary() {
        String key = "saveSummary";
        boolean text = prefs.getBoolean(key, true);
        return text;
    }

    public void saveSummary(boolean text) {
        String key = "saveSummary";
        prefs.putBoolean(key, text);
    }

    public boolean saveExcel() {
        String key = "saveExcel";
        boolean excel = prefs.getBoolean(key, true);
        return excel;
    }

    public void saveExcel(boolean excel) {
        String key = "saveExcel";
        prefs.putBoolean(key, excel);
    }

    public double getFWHM() {
        String key = "defaultFWHM";
        // The missing-key default matches the value written by resetDefaults and reset.
        double fwhm = prefs.getDouble(key, 10);
        return fwhm;
    }

    public void setFWHM(double fwhm) {
        String key = "defaultFWHM";
        prefs.putDouble(key, fwhm);
    }

    public boolean allowFWHMAdditional() {
        String key = "additionalFWHMok";
        boolean ok = prefs.getBoolean(key, false);
        return ok;
    }

    public void allowFWHMAdditional(boolean ok) {
        String key = "additionalFWHMok";
        prefs.putBoolean(key, ok);
    }

    public double getFWHMAdditional() {
        String key = "additionalFWHM";
        double fwhm = prefs.getDouble(key, 0.0);
        return fwhm;
    }

    public void setFWHMAdditional(double fwhm) {
        String key = "additionalFWHM";
        prefs.putDouble(key, fwhm);
    }

    public int getPermutations() {
        String key = "defaultPermutations";
        // The missing-key default of 10000 is twice the 5000 written by resetDefaults and reset.
        int permutations = prefs.getInt(key, 10000);
        return permutations;
    }

    public void setPermutations(int permutations) {
        String key = "defaultPermutations";
        prefs.putInt(key, permutations);
    }

    public void setThresholdMethod(int method) {
        String key = "thresholdMethod";
        prefs.putInt(key, method);
    }

    /**
     * The integer codes are stored as given with no range check; the defaults are 4 here and 1 for
     * the contrast and cluster-forming methods.
     */
    public int getThresholdMethod() {
        String key = "thresholdMethod";
        int method = prefs.getInt(key, 4);
        return method;
    }

     public void setThresholdValue(float value) {
        String key = "thresholdValue";
        prefs.putFloat(key, value);
    }

    public float getThresholdValue() {
        String key = "thresholdValue";
        // The value is stored as a float; missing-key defaults are 0.01 here and for contrasts,
        // and 0.001 for cluster forming.
        float value = prefs.getFloat(key, (float) 0.01);
        return value;
    }
    
    public void setContrastThresholdMethod(int method) {
    	String key = "contrastThresholdMethod";
    	prefs.putInt(key, method);
    }
    
    public int getContrastThresholdMethod() {
    	String key = "contrastThresholdMethod";
    	int method = prefs.getInt(key, 1);
    	return method;
    }
    
    public void setContrastThresholdValue(float value) {
        String key = "contrastThresholdValue";
        prefs.putFloat(key, value);
    }

    public float getContrastThresholdValue() {
        String key = "contrastThresholdValue";
        float value = prefs.getFloat(key, (float) 0.01);
        return value;
    }
    
    public void setClusterFormingThresholdMethod(int method) {
    	String key = "clusterFormingThresholdMethod";
    	prefs.putInt(key, method);
    }
    
    public int getClusterFormingThresholdMethod() {
    	String key = "clusterFormingThresholdMethod";
    	int method = prefs.getInt(key, 1);
    	return method;
    }
    
    public void setClusterFormingThresholdValue(float value) {
        String key = "clusterFormingThresholdValue";
        prefs.putFloat(key, value);
    }

    public float getClusterFormingThresholdValue() {
        String key = "clusterFormingThresholdValue";
        float value = prefs.getFloat(key, (float) 0.001);
        return value;
    }

    public int getClusterVolume() {
        String key = "defaultClusterVolume";
        int volume = prefs.getInt(key, 200);
        return volume;
    }

    public void setClusterVolume(int volume) {
        String key = "defaultClusterVolume";
        prefs.putInt(key, volume);
    }

    public int getThresholdPermutations() {
        String key = "defaultThresholdPermutations";
        return prefs.getInt(key, 1000);
    }

    public void setThresholdPermutations(int permutations) {
        String key = "defaultThresholdPermutations";
        prefs.putInt(key, permutations);
    }

    public String getPrefix() {
        String key = "defaultPrefix";
        String prefix = prefs.get(key, "stroop");
        return prefix;
    }

    public void setPrefix(String prefix) {
        String key = "defaultPrefix";
        prefs.put(key, prefix);
    }

    public int[] getWindowProperties() {
        // Returns null when the key is missing, when there are not exactly four fields, or when
        // any field fails to parse, so a caller must treat null as "use its own layout".
        String windowStuff = prefs.get("windowProperties", null);
        if(windowStuff == null) return null;
        int[] windowProperties = new int[4];
        // StringTokenizer skips empty tokens, so "1..2.3.4" counts only four fields and parses. A
        // leading minus sign stays inside its token, so negative positions parse back.
        StringTokenizer st = new StringTokenizer(windowStuff, ".");
        if(st.countTokens() != 4) return null;
        try {
            windowProperties[0] = Integer.parseInt(st.nextToken());
            windowProperties[1] = Integer.parseInt(st.nextToken());
            windowProperties[2] = Integer.parseInt(st.nextToken());
            windowProperties[3] = Integer.parseInt(st.nextToken());
        } catch(Exception e) {
            return null;
        }
        return windowProperties;
    }

    /**
     * store the four window properties as a period-delimited string
     * @param properties
     */
    public void setWindowProperties(int[] properties) {
        // An array that is null or not four long is ignored, and the stored value stays unchanged.
        if(properties == null || properties.length != 4) return;
        String temp = "";
        for(int j=0; j<4; j++) {
            temp += properties[j] + ".";
        }
        temp = temp.substring(0, temp.length()-1);
        prefs.put("windowProperties", temp);
    }
    public void setCheckForUpdates(boolean check) {
        prefs.putBoolean("checkForUpdates", check);
    }
    public boolean getCheckForUpdates() {
        return prefs.getBoolean("checkForUpdates", true);
    }
    public void setLimitExtrema(boolean limit) {
        prefs.putBoolean("limitExtrema", limit);
    }
    public boolean getLimitExtrema() {
        return prefs.getBoolean("limitExtrema", false);
    }
    public void setGrayLabels(boolean gray) {
        prefs.putBoolean("grayLabels", gray);
    }
    public boolean getGrayLabels() {
        return prefs.getBoolean("grayLabels", true);
    }

    /**
     * Writes fixed values for only the listed keys. Reference space, the MNI152 flag, thresholds,
     * output directory, saveZ, saveExcel, window properties and the update and label flags keep
     * their stored values.
     */
    public void reset() {
        prefs.put("currentDir", System.getProperty("user.dir"));
        // Only the prefix is written, so getReferenceSpace, isMaskConservative and
        // isMaskWholeBrain still use any stored keys of their own before falling back on this
        // name.
        prefs.put("maskPrefix", "Tal_wb_dil");
        prefs.putBoolean("showOutliers", true);
        prefs.putBoolean("showOverwrite", false);
        prefs.putBoolean("showFWHM", false);
        prefs.putBoolean("clusterDiagonals", true);
        prefs.putBoolean("saveALE", true);
        prefs.putBoolean("savePermutations", true);
        prefs.putBoolean("saveThreshold", true);
        prefs.putBoolean("saveClusters", true);
        prefs.putBoolean("saveSummary", true);
        prefs.putDouble("defaultFWHM", 10);
        prefs.putInt("defaultPermutations", 5000);
        prefs.putInt("defaultClusterVolume", 200);
        prefs.put("defaultPrefix", "stroop");
        prefs.putDouble("additionalFWHM", 0.0);
    }

    public void importPrefs(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            // The target node comes from the file's contents, not from this instance. A failure
            // is reported.
            Preferences.importPreferences(in);
        } catch(Exception e) {
            System.err.println("GingerPrefs.importPrefs: unable to import " + path + " " + e.getMessage());
        }
    }

    public void exportPrefs(String name) {
        // The name is appended with no separator, so the hidden path must end with one or the
        // name must start with one. A write failure is reported.
        String path = getHiddenPath()+name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // exportSubtree writes this node and its child nodes in the java.util.prefs XML
            // format, the form importPrefs reads back.
            prefs.exportSubtree(out);
        } catch(Throwable e) {
            System.err.println("GingerPrefs.exportPrefs: unable to export " + path + " " + e.getMessage());
        }
    }

    public static String getGingerAlePath() {
        // Both the static form and getHiddenPath resolve the same GingerALE location through
        // VallaVikPrefs.
        return VallaVikPrefs.getVallaVikPath("GingerALE");
    }

    public String getHiddenPath() {
        return getGingerAlePath();
    }

    public void showDialog(JFrame frame) {
        // The dialog receives this instance when it is built and again through setPrefs, which
        // runs only after setVisible returns.
        GingerPrefDialog dialog = new GingerPrefDialog(frame, this);
        int y = frame.getLocation().y;
        int x = frame.getLocation().x;
        // Centers the dialog horizontally over the frame and aligns its top with the frame's top.
        // For example, a frame at x=100 that is 800 wide, with a dialog 400 wide, gives 100 + 400
        // - 200 = 300.
        x += frame.getSize().width / 2;
        x -= dialog.getSize().width/2;
        dialog.setLocation(x, y);
        dialog.setVisible(true);
        dialog.setPrefs(this);
    }
}
