/*
 * Thresholds an ALE image voxel by voxel and saves or returns the result as a NIfTI image. The
 * path runs from `main` through `cli`, which reads the ALE image, the p-value image and the
 * threshold, into `initThread`, which sizes the work arrays, and then `run`, which zeroes voxels
 * that fail the test. As it goes, `run` keeps a count of surviving voxels, running minimum and
 * maximum values, and optional Z scores. `getResult`, `getZ` and `getVolumeAboveThreshold` read
 * that state afterwards, and `finish` saves the thresholded image under `outputName`.
 */
package org.vallavik.meta;

import java.util.Arrays;

import org.vallavik.gui.View;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.ProgressThread;

public class getThreshold extends ProgressThread {
	private float threshold;
    private float minVal = 1f;
    private float maxVal = -1f;
	private float[] image;
	private float voxelVolume;
	private int tally;
	private NiftiImage aleI;
	private NiftiImage pvalI;
    private String outputName;
    /**
     * Per-voxel Z scores, left at zero wherever none is computed.
     */
    private float[] z;
    private float minZ = Float.MAX_VALUE;
    private float maxZ = 0f;
    /**
     * Zero, the default, turns off Z computation in `run`.
     */
    private int p_iterations = 0;

	public getThreshold() {
		setThreadName("getThreshold");
		setProgressString("Thresholding: %");
	}

    public static void main(String[] args) {
        getThreshold t = new getThreshold();
        t.cli(args);
        t.start();
    }

    /**
     * Needs at least three arguments; on bad input it prints a message and exits with status 0.
     */
    protected void cli(String[] args) {
        if (args == null || args.length < 3) {
            System.err.println("getThreshold usage:");
            System.err.println("\tALE_Image  - a NIfTI image");
            System.err.println("\tPVal_Image - a NIfTI image");
            System.err.println("\tP_Value    - chosen P value threshold");
            System.err.println("optional parameters:");
            System.err.println("\t-out=Output_Prefix");
            System.exit(0);
        }

        String aleName = args[0];
        String pvalName = args[1];
        String thresholdS = args[2];

        outputName = aleName;
        outputName = NiftiImage.removeExtension(outputName);
        outputName = outputName + "_thresh.nii";

        // Arguments after the first three are options; `substring(5)` drops the "-out=" prefix.
        for (int i=3; i<args.length; ++i) {
            if (args[i].startsWith("-out=")) {
                outputName = args[i].substring(5);
            }
            else
                System.err.println("unknown parameter: "+args[i]);
        }

        aleName = NiftiImage.appendExtension(aleName);
        pvalName = NiftiImage.appendExtension(pvalName);
        outputName = NiftiImage.appendExtension(outputName);

        NiftiImage ale = NiftiImage.readNiftiImage(aleName);
        if (ale == null) {
            System.err.println("unable to read ALE image: "+aleName);
            System.exit(0);
        }
        
        NiftiImage pval = NiftiImage.readNiftiImage(pvalName);
        if (pval == null) {
            System.err.println("unable to read PVal image: "+pvalName);
            System.exit(0);
        }

        float threshold;
        try {
            threshold = Float.parseFloat(thresholdS);
        } catch (Exception e) {
            System.err.println("unable to parse threshold value: "+thresholdS);
            System.exit(0);
            // Never reached at run time, but it lets the compiler see `threshold` as assigned
            // before it is used below.
            return;
        }

        TextView text = new TextView(this);
        initThread(text, ale, pval, threshold);

    }

    /**
     * Must be called before `run`; `image` and `z` are sized to the ALE voxel count, and `tally`
     * is reset here.
     */
    public void initThread(View view, NiftiImage aleImage, NiftiImage pvalImage, float threshold) {
		setView(view);
		aleI = aleImage;
		image = new float[aleI.getVoxelCount()];
        z = new float[image.length];
		pvalI = pvalImage;
		this.threshold = threshold;
        tally = 0;
        voxelVolume = aleImage.getVoxelVolume();
	}

    public void setZPrecision(int iterations) {
        p_iterations = iterations;
    }

    public float getChosenThreshold() {
        return threshold;
    }

	public void run() {
		if (isCancelled())
			return;

		if (aleI == null) {
			return;
		}
		
		// Works on a copy, so the ALE image's own data is left as it was.
		System.arraycopy(aleI.getFloatImage(), 0, image, 0, image.length);
        Arrays.fill(z, 0f);
		
		float[] p_values = null;
		if (pvalI != null)
			p_values = pvalI.getFloatImage();
		
		
		for (int i=0;i<image.length; i++) {
			if (isCancelled()) // thread has been cancelled!
				return;

			setProgress( (double)i / image.length );
			updateUI();
			
			// With p-values, a voxel survives when p <= threshold: for threshold 0.05, p 0.01
			// keeps it and p 0.2 zeroes it. Without p-values it survives only when its value is
			// strictly above the threshold, so 0.02 against 0.02 is zeroed.
			float value = image[i];

			// check the threshold value
			if (p_values == null)
				// there are no corresponding p-Values
				// so base the threshold on the value of the voxel
				// not its associated p-Value
				if (value <= threshold)
					value = 0f;
				else;
			else
				if (p_values[i] > threshold)
					value = 0f;
			image[i] = value;

			if (value > 0f)
				++tally;
			
            if (value > maxVal)
                maxVal = value;

			// Zero voxels are skipped so background does not become the minimum.
			if (value != 0f && value < minVal)
				minVal = value;

            // calculate the Z value corresponding to this threshold
            if (p_values != null && p_iterations > 0 && value > 0f) {
                // Z is computed only for surviving voxels that have p-values.
                z[i] = (float) MetaAnalysisTools.getZ(p_values[i], p_iterations);
                if (z[i] > maxZ)
                    maxZ = z[i];
                if (z[i] < minZ)
                    minZ = z[i];
            }
		}

		setDone();
		updateUI();
	}

	/**
	 * Meant for use after `run`; min and max come from the running values gathered there.
	 */
	public NiftiImage getResult() {
		NiftiImage result = new NiftiImage(aleI);
		result.setMinMax(minVal, maxVal);
		result.setImage(image);
		result.setDescription(MetaAnalysisTools.ALE_THRESHOLDED_DESCRIPTION);
        result.setIntent((short)1001, "ALE");
		return result;
	}

	public int getVolumeAboveThreshold() {
		// For example, 120 surviving voxels with a voxel volume of 8.0 give 960; any fractional
		// part is truncated.
		return (int) (tally * voxelVolume);
	}

    public NiftiImage getZ() {
        NiftiImage result = new NiftiImage(aleI);
		result.setMinMax(minZ, maxZ);
		result.setImage(z);
		result.setDescription(MetaAnalysisTools.Z_THRESHOLDED_DESCRIPTION);
        result.setIntent((short)5, "ALE");
		return result;
    }

    public void finish() {
        NiftiImage nii = getResult();
        nii.save(outputName);
    }

}
