package org.vallavik.util;

import java.io.File;

import org.vallavik.image.NiftiHeader;
import org.vallavik.image.NiftiImage;

/**
 * Static ALE helpers: kernel width from subject count (Eickhoff 2009), normalisation, p to z,
 * minimum Bayes factors, the NIfTI description and method strings, and threshold and display
 * names.
 */
public class MetaAnalysisTools {

	/** Description of unthresholded ALE images. */
	public static final String ALE_DESCRIPTION = "ALE values";
	/** Description of p-value images. */
	public static final String PVAL_DESCRIPTION = "P values of ALE";
	/** Description of z images. */
	public static final String Z_DESCRIPTION = "Z scores of ALE P values";
	/** Description of thresholded ALE images. */
	public static final String ALE_THRESHOLDED_DESCRIPTION = "Thresholded ALE values";
	/** Description of thresholded z images. */
	public static final String Z_THRESHOLDED_DESCRIPTION = "Thresholded Z scores of ALE P values";
	/** Description of cluster-label images. */
	public static final String CLUSTER_DESCRIPTION = "Cluster labels, numbered by size";
	/** The additive (union) ALE method (Eickhoff 2009). */
	public static final String ALE_METHOD_RANDOM_EFFECTS = "Random-effects ALE (Eickhoff 2009)";
	/** The non-additive ALE method (Turkeltaub 2012). */
	public static final String ALE_METHOD_RANDOM_EFFECTS_NON_ADD = "Non-additive random-effects ALE (Turkeltaub 2012)";

	/** Description of ALE images written by older versions. */
	private static final String ALE_DESCRIPTION_OLD = "ALE";

	/** Between-template mean distance (mm), Eickhoff 2009. */
	private static final double TEMPLATE_DISTANCE = 5.7;
	/** Between-subject mean distance (mm), Eickhoff 2009. */
	private static final double SUBJECT_DISTANCE = 11.6;

	/**
	 * @param method ALE method read from an image extension
	 * @return whether it is the non-additive method
	 */
	public static boolean isNonAdditive(String method) {
		return ALE_METHOD_RANDOM_EFFECTS_NON_ADD.equals(method);
	}

	/**
	 * @param d an image description
	 * @return whether it is the description of a p-value image
	 */
	public static boolean isPValDescription(String d) {
		return PVAL_DESCRIPTION.equals(d);
	}

	/**
	 * @param d an image description
	 * @return whether it is the ALE description written by older versions
	 */
	public static boolean isAleDescriptionOld(String d) {
		return ALE_DESCRIPTION_OLD.equals(d);
	}

	/**
	 * @param fwhm full width at half maximum (mm)
	 * @return the standard deviation, FWHM / (2 sqrt(2 ln 2))
	 */
	public static double getSTD(double fwhm) {
		return fwhm / (2 * Math.sqrt(2 * Math.log(2)));
	}

	/**
	 * @param fwhmText full width at half maximum (mm) as text
	 * @return the standard deviation, or -1 when the text is not a number
	 */
	public static double getSTD(String fwhmText) {
		try {
			return getSTD(Double.parseDouble(fwhmText));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @param std standard deviation of the kernel (mm)
	 * @param voxelVolume volume of a voxel (mm^3)
	 * @return the kernel's peak single-voxel probability, V / ((2 pi)^(3/2) std^3)
	 */
	public static double getNormalization(double std, double voxelVolume) {
		return voxelVolume / (Math.pow(2 * Math.PI, 1.5) * std * std * std);
	}

	/**
	 * Kernel width for an experiment of N subjects (Eickhoff 2009): sqrt(T^2 + S^2/N), with the
	 * between-template (5.7 mm) and between-subject (11.6 mm) mean distances turned into FWHM.
	 * @param nSubjects subject count; below 1 counts as 1
	 * @return FWHM (mm): 19.07 for 1 subject, 10.0 for 10
	 */
	public static double getFwhmBySubject(int nSubjects) {
		// Clamping keeps the division by nSubjects finite and positive; 0 subjects gives the
		// 1-subject width, 19.07 mm.
		if (nSubjects < 1) nSubjects = 1;
		// mean Euclidean distance of a 3D Gaussian is 2 std sqrt(2/pi); FWHM is std sqrt(8 ln 2)
		double k = Math.sqrt(8 * Math.log(2)) / (2 * Math.sqrt(2 / Math.PI));
		// k is about 1.476, so t is about 8.41 mm and s about 17.12 mm; 1 subject gives sqrt(70.8
		// + 293.1) = 19.07.
		double t = TEMPLATE_DISTANCE * k;
		double s = SUBJECT_DISTANCE * k;
		return Math.sqrt(t * t + s * s / nSubjects);
	}

	/**
	 * @param p upper-tail probability
	 * @return z with P(Z > z) = p; +Infinity for p = 0 and -Infinity for p = 1
	 */
	public static double getZ(double p) {
		// inverseNormal gives the lower-tail quantile, and the sign turns it into the upper tail:
		// p = 0.05 gives z about 1.645.
		return -inverseNormal(p);
	}

	/**
	 * z of a permutation p value (a tally over n), floored at 1/n so that z stays finite.
	 * @param p upper-tail probability
	 * @param nPermutations the permutation count
	 * @return z with P(Z > z) = max(p, 1/n)
	 */
	public static double getZ(double p, int nPermutations) {
		// With 1000 permutations a p of 0 is taken as 0.001, z about 3.09. nPermutations must be
		// positive: 0 makes the floor Infinity and the result NaN.
		return getZ(Math.max(p, 1.0 / nPermutations));
	}

	/**
	 * @param z a z image
	 * @return a new image of the voxelwise minimum Bayes factor exp(-z^2/2)
	 */
	public static NiftiImage getMinBayes(NiftiImage z) {
		return getBayes(z, false);
	}

	/**
	 * @param z a z image
	 * @return a new image of the voxelwise natural log of the minimum Bayes factor, -z^2/2
	 */
	public static NiftiImage getLogMinBayes(NiftiImage z) {
		return getBayes(z, true);
	}

	/**
	 * @param method 0 none, 1 uncorrected P, 2 FDR pN, 3 FDR pID, 4 cluster-level inference,
	 *               5 family-wise error
	 * @return a readable name of the threshold method
	 */
	public static String getThresholdName(int method) {
		String[] names = { "None", "Uncorrected P", "FDR pN", "FDR pID", "Cluster-level Inference",
				"Family-wise Error" };
		// A method outside 0 to 5 throws ArrayIndexOutOfBoundsException; the same holds in
		// getThreshName.
		return names[method];
	}

	/**
	 * @param method threshold method, as in getThresholdName
	 * @param value threshold value
	 * @return a file-name token such as "p0.001", "pN0.05" or "FWE0.05"
	 */
	public static String getThreshName(int method, float value) {
		String[] prefixes = { "none", "p", "pN", "pID", "C", "FWE" };
		// The float goes through Float.toString, so 0.05f gives "pN0.05" but 1.0E-4f gives
		// "p1.0E-4".
		return prefixes[method] + value;
	}

	/**
	 * @param n permutation count
	 * @return a file-name token such as "1000perm"
	 */
	public static String getPermutationName(int n) {
		return n + "perm";
	}

	/**
	 * @param imageFile name of a NIfTI image
	 * @return the name without directory and without .nii or .nii.gz
	 */
	public static String getDataRootName(String imageFile) {
		return NiftiHeader.removeExtension(new File(imageFile).getName());
	}

	/**
	 * @param s text, or null
	 * @param maxChars longest length returned
	 * @return s, cut to maxChars with "..." at the end when longer; null for null
	 */
	public static String getDisplayString(String s, int maxChars) {
		if (s == null || s.length() <= maxChars) return s;
		// maxChars must be at least 3 when s is longer, or substring throws; "abcdef" with 5 gives
		// "ab...".
		return s.substring(0, maxChars - 3) + "...";
	}

	/**
	 * @param expIndex experiment index, from 0
	 * @param comment the experiment's comment
	 * @param maxChars not used: every caller passes -1 (no limit)
	 * @return one line such as "Exp#1 Smith 2001\n", numbered from 1
	 */
	public static String getExpDisplayString(int expIndex, String comment, int maxChars) {
		return "Exp#" + (expIndex + 1) + " " + comment + "\n";
	}

	/**
	 * Minimum Bayes factor image, or its log, of a z image.
	 */
	private static NiftiImage getBayes(NiftiImage z, boolean log) {
		NiftiImage result = new NiftiImage(z);
		float[] values = result.convertToFloatImage(); // the image's own array, changed in place
		// Only finite results count toward the range; the log of an infinite z is -Infinity and is
		// left out. When no value is finite, min stays above max.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			double half = -0.5 * values[i] * values[i];
			values[i] = (float) (log ? half : Math.exp(half));
			if (Float.isFinite(values[i])) {
				min = Math.min(min, values[i]);
				max = Math.max(max, values[i]);
			}
		}
		result.setMinMax(min, max);
		// Intent code 0 is the NIfTI code for none; the intent name says what the values mean.
		result.setIntent((short) 0, log ? "ln Bayes factor" : "Bayes factor");
		result.setDescription(log ? "Log minimum Bayes factor" : "Minimum Bayes factor");
		return result;
	}

	/**
	 * Inverse of the standard normal distribution function (Wichura 1988, algorithm AS241),
	 * accurate to about 1e-16, also far in the lower tail.
	 */
	private static double inverseNormal(double p) {
		// NaN and probabilities outside [0, 1] give NaN, not an exception.
		if (Double.isNaN(p) || p < 0 || p > 1) return Double.NaN;
		if (p == 0) return Double.NEGATIVE_INFINITY;
		if (p == 1) return Double.POSITIVE_INFINITY;
		double q = p - 0.5;
		double r, val;
		// Central region, p from 0.075 to 0.925: one rational function in r = 0.425^2 - q^2.
		if (Math.abs(q) <= 0.425) {
			r = 0.180625 - q * q;
			return q * (((((((r * 2509.0809287301226727 + 33430.575583588128105) * r
					+ 67265.770927008700853) * r + 45921.953931549871457) * r
					+ 13731.693765509461125) * r + 1971.5909503065514427) * r
					+ 133.14166789178437745) * r + 3.387132872796366608)
				/ (((((((r * 5226.495278852545925 + 28729.085735721942674) * r
					+ 39307.89580009271061) * r + 21213.794301586595867) * r
					+ 5394.1960214247511077) * r + 687.1870074920579083) * r
					+ 42.313330701600911252) * r + 1.0);
		}
		// Tails use r = sqrt(-ln(min(p, 1 - p))); taking p itself in the lower tail avoids the
		// loss in 1 - (1 - p) for tiny p.
		r = Math.sqrt(-Math.log(q < 0 ? p : 1 - p));
		// r <= 5 covers min(p, 1 - p) down to e^-25, about 1.4e-11; smaller tails use the second
		// fit.
		if (r <= 5) {
			r -= 1.6;
			val = (((((((r * 7.7454501427834140764e-4 + 0.0227238449892691845833) * r
					+ 0.24178072517745061177) * r + 1.27045825245236838258) * r
					+ 3.64784832476320460504) * r + 5.7694972214606914055) * r
					+ 4.6303378461565452959) * r + 1.42343711074968357734)
				/ (((((((r * 1.05075007164441684324e-9 + 5.475938084995344946e-4) * r
					+ 0.0151986665636164571966) * r + 0.14810397642748007459) * r
					+ 0.68976733498510000455) * r + 1.6763848301838038494) * r
					+ 2.05319162663775882187) * r + 1.0);
		} else {
			r -= 5;
			val = (((((((r * 2.01033439929228813265e-7 + 2.71155556874348757815e-5) * r
					+ 0.0012426609473880784386) * r + 0.026532189526576123093) * r
					+ 0.29656057182850489123) * r + 1.7848265399172913358) * r
					+ 5.4637849111641143699) * r + 6.6579046435011037772)
				/ (((((((r * 2.04426310338993978564e-15 + 1.4215117583164458887e-7) * r
					+ 1.8463183175100546818e-5) * r + 7.868691311456132591e-4) * r
					+ 0.0148753612908506148525) * r + 0.13692988092273580531) * r
					+ 0.59983220655588793769) * r + 1.0);
		}
		// Both tail fits give the size of the upper-tail quantile, so the sign follows q.
		return q < 0 ? -val : val;
	}
}
