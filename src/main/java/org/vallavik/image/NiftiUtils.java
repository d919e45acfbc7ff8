package org.vallavik.image;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.StringUtilities;

@SuppressWarnings("unused")
public class NiftiUtils {
    /**
     * Operation codes that select the comparison in the private getMaskHash(nii, threshold,
     * operation, equalsFudging); the public getMask* wrappers pick one of them.
     */
    private static final int MASK_GREATER = 0;
    private static final int MASK_LESS = 1;
    private static final int MASK_EQUAL = 2;
    private static final int MASK_NONZERO = 3;
    private static final int MASK_GREATER_EQ = 4;
    private static final int MASK_LESS_EQ = 5;
    private static final int MASK_NOT_EQUAL = 6;

	/**
	 * The flag is taken from args[0] only when there are at least two arguments, so a lone
	 * argument leaves flag empty, no branch matches, and main returns without output.
	 */
	public static void main(String[] args) {
		String flag = "";
		// maybe only 1 arg, or other not dash marked...
		if (args.length > 1) flag = args[0];
		if (flag.equals("-dist")) {
			printFociDistances(args[1]);
			return;
		}
		if (flag.equals("-new") || flag.equals("-newImage")) {
			newImage(args);
			return;
		}
		if (flag.equals("-resave")) {
			if (args.length < 2) System.out.println("resave requires an image name");
			else resave(args[1]);
			return;
		}
		// This branch has no return, so control runs on through the remaining flag checks; none of
		// them equals "-transform", so the run still ends here.
		if (flag.equals("-transform")) {
			if (args.length < 3) System.out.println("transform requires two image names");
			else transformDimensions(args[1], args[2]);
		}
		if (flag.equals("-setExt")) {
			if (args.length < 3) System.out.println("setExt requires an image name and a text file");
			else setExtensionText(args[1], args[2]);
			return;
		}
		if (flag.equals("-printExt")) {
			if (args.length < 2) System.out.println("printExt requires an image name");
			else printExtensionString(args[1]);
			return;
		}
		
		if (flag.equals("-setDesc")) {
			if (args.length < 3) System.out.println("setDesc requires an image name and a text file");
			else setDescriptionText(args[1], args[2]);
			return;
		}
		
		if (flag.equals("-printDesc")) {
			if (args.length < 2) System.out.println("printDesc requires an image name");
			else printDescriptionString(args[1]);
			return;
		}
		
		// The whole args array is passed, and printWithinMaskVoxels skips the leading dash-marked
		// flag itself.
		if (flag.equals("-printVox")) {
			if (args.length < 2) System.out.println("printVox requires an image name");
			else printWithinMaskVoxels(args);
			return;
		}
		
		if (flag.equals("-fociIn")) {
			if (args.length < 3) System.out.println("fociIn requires a foci name and an image name");
			else printFociInsideMask(args[1], args[2]);
			return;
		}
		
		if (flag.equals("-fociOut")) {
			if (args.length < 3) System.out.println("fociOut requires a foci name and an image name");
			else printFociOutsideMask(args[1], args[2]);
			return;
		}
		
		if (flag.equals("-printStats")) {
			if (args.length < 2) System.out.println("printStats requires an image name");
			else {
				NiftiImage mask = NiftiImage.readNiftiImage(args[1]);
				int[] hash = NiftiUtils.getMaskHash(mask);
				NiftiUtils.printStats(mask, hash);
			}
			return;
		}
		
		// Six entries are needed: the flag, the image name, X, Y, Z and the radius, because
		// weightedPeak reads from index 1 onward.
		if (flag.equals("-weightedPeak")) {
			if (args.length < 6) System.out.println("weightedPeak requires an image name, X, Y, Z and radius");
			else weightedPeak(args);
			return;
		}
		
		if (flag.equals("-roiSphere")) {
			if (args.length < 6) System.out.println("roiSphere requires an image name, X, Y, Z and radius [and output name]");
			else addSphereROI(args);
			return;
		}
		
		if (flag.equals("-saveManyROI")) {
			if (args.length < 3) System.out.println("saveManyROI requires an image name and file of spheres (x, y, z, r)");
			else saveManySpheres(args);
			return;
		}
		
		if (flag.equals("-addManyROI")) {
			if (args.length < 3) System.out.println("addManyROI requires an image name and file of spheres (x, y, z, r)");
			else addManySpheres(args);
			return;
		}
		
		if (flag.equals("-maskSphere")) {
			if (args.length < 6) System.out.println("maskSphere requires an image name, X, Y, Z and radius [and output name]");
			else saveMaskSphere(args);
			return;
		}
		
		// For each image this prints to stderr how many voxels three selections return: non-zero,
		// not-equal-to-zero, and a sphere of radius 10 around (10,-10,5).
		if (flag.equals("-testHash")) {
			for (int i=1; i<args.length; ++i) {
				NiftiImage image = NiftiImage.readNiftiImage(args[i]);
				int[] hash = NiftiUtils.getMaskNonZero(image);
				image.getExtensionString();
				System.err.println(args[i] + " " + hash.length + " 'non-zero'");
				hash = NiftiUtils.getMaskNotZero(image);
				System.err.println(args[i] + " " + hash.length + " != 0");
				hash = NiftiUtils.getSphereHash(image, new Foci(10,-10,5), 10);
				System.err.println(args[i] + " " + hash.length + " r < 5, d=10");
			}
			return;
		}
	}
	
	/**
	 * The image is read here only to confirm that it is readable. Each valid line is handed to
	 * addSphereROI with the image name first and no output name, so every ROI re-reads the
	 * original file and is saved under its default coordinate-based name. The result is one output
	 * image per sphere, each holding a single sphere.
	 */
	private static void saveManySpheres(String[] args) {
		int start = 0;
		if (args[0].startsWith("-")) start = 1;
		String imageName = args[start++];
		NiftiImage image = NiftiImage.readNiftiImage(imageName);
		if (image==null) {
			System.out.println("unable to read image " + imageName);
			return;
		}
		String textName = args[start++];
		String[] lines = org.vallavik.util.StringUtilities.readLines(new File(textName));
		if (lines == null || lines.length < 1) {
			System.out.println("unable to read text " + textName);
			return;
		}
		float x, y, z, r;
		int nROI = 0;
		for (String line : lines) {
			if ("".equals(line)) continue; // skip blank lines
			try {
				// The split is on single whitespace characters, so two spaces in a row give an
				// empty part and parseFloat throws. A line with fewer than four parts throws an
				// index exception. In both cases the catch below reports the line and skips it.
				String[] parts = line.split("\\s");
				x = Float.parseFloat(parts[0]);
				y = Float.parseFloat(parts[1]);
				z = Float.parseFloat(parts[2]);
				r = Float.parseFloat(parts[3]);
			} catch (Exception e) {
				System.out.println("unable to read line " + line);
				e.printStackTrace();
				continue;
			}
			// Five entries with no output name, so addSphereROI falls back to its default name;
			// for example "10 -20 30 5" becomes {image, "10.0", "-20.0", "30.0", "5.0"}.
			String[] newArgs = {imageName, ""+x, ""+y, ""+z, ""+r};

			System.out.println("creating ROI at " + x + " " + y + " " + z);
			NiftiUtils.addSphereROI(newArgs);
			++nROI;
		}
		System.out.println("created " + nROI + " images with spherical ROI");
	}
	
	/**
	 * Unlike saveManySpheres, every sphere is painted into the same in-memory image, and the
	 * result overwrites the input file under imageName.
	 */
	private static void addManySpheres(String[] args) {
		int start = 0;
		if (args[0].startsWith("-")) start = 1;
		String imageName = args[start++];
		NiftiImage image = NiftiImage.readNiftiImage(imageName);
		if (image==null) {
			System.out.println("unable to read image " + imageName);
			return;
		}
		String textName = args[start++];
		String[] lines = org.vallavik.util.StringUtilities.readLines(new File(textName));
		if (lines == null || lines.length < 1) {
			System.out.println("unable to read text " + textName);
			return;
		}
		
		float x, y, z, r;
		int nROI = 0;
		for (String line : lines) {
			if ("".equals(line)) continue; // skip blank lines
			try {
				String[] parts = line.split("\\s");
				x = Float.parseFloat(parts[0]);
				y = Float.parseFloat(parts[1]);
				z = Float.parseFloat(parts[2]);
				r = Float.parseFloat(parts[3]);
			} catch (Exception e) {
				System.out.println("unable to read line " + line);
				e.printStackTrace();
				continue;
			}
			Foci f = new Foci(x,y,z);
			// Overlapping spheres simply set the shared voxels to 1 again, so the order of lines
			// does not change the result.
			int[] hash = NiftiUtils.getSphereHash(image, f, r);
			for (int index : hash) {
				try {
					image.setVoxelFloatValue(index, 1.f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			++nROI;
		}
		System.out.println("added " + nROI + " spherical ROI to image " + imageName);
		// widen the value range to include the ROI value 1
		float min = image.getMin();
		// Widening rather than replacing keeps the original range when it already covers 1; for
		// example a range of 0..100 stays 0..100, and 2..5 becomes 1..5.
		if (min > 1.f) min = 1.f;
		float max = image.getMax();
		if (max < 1.f) max = 1.f;
		image.setMinMax(min, max);
		image.save(imageName);
	}
	
	/**
	 * Argument layout: optional dash flag, image name, X, Y, Z, radius, optional output name.
	 * Voxels inside the sphere are set to 1 and all other voxels keep their values.
	 */
	private static void addSphereROI(String[] args) {
		// One mask plus X Y Z coordinate
		int start = 0;
		if (args[0].startsWith("-")) start = 1;
		String name = args[start++];
		NiftiImage mask = NiftiImage.readNiftiImage(name);
		if (mask==null) {
			System.out.println("unable to read image " + name);
			return;
		}
		Foci f;
		try {
			float x = Float.parseFloat(args[start]);
			float y = Float.parseFloat(args[start+1]);
			float z = Float.parseFloat(args[start+2]);
			f = new Foci(x,y,z);
			start += 3;
		} catch (Exception e) {
			System.out.println("unable to read XYZ " + args[start] + " " + args[start+1] + " " + args[start+2]);
			e.printStackTrace();
			return;
		}
		float radius;
		try {
			radius = Float.parseFloat(args[start]); start++;
		} catch (Exception e) {
			System.out.println("unable to read radius " + args[start]);
			e.printStackTrace();
			return;
		}
		String output;
		// A missing output argument throws an index exception, which selects the default name: the
		// input name without its extension, plus _X,Y,Z_R with each value rounded to one decimal,
		// plus the image extension.
		try {
			output = args[start];
		} catch (Exception e) {
			// default name
			output = NiftiImage.removeExtension(name);
			output += "_" + StringUtilities.round(f.x, 1);
			output += "," + StringUtilities.round(f.y, 1);
			output += "," + StringUtilities.round(f.z, 1);
			output += "_" + StringUtilities.round(radius, 1);
			output = NiftiImage.appendExtension(output);
		}
		int[] hash = NiftiUtils.getSphereHash(mask, f, radius);
		for (int index : hash) {
			try {
				mask.setVoxelFloatValue(index, 1.f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// widen the value range to include the ROI value 1
		float min = mask.getMin();
		if (min > 1.f) min = 1.f;
		float max = mask.getMax();
		if (max < 1.f) max = 1.f;
		mask.setMinMax(min, max);
		mask.save(output);
	}
	
	/**
	 * Same arguments and default name as addSphereROI, but the original values inside the sphere
	 * are kept and every voxel outside is zeroed. The result goes into a fresh array of the
	 * image's own data type.
	 */
	private static void saveMaskSphere(String[] args) {
		// One mask plus X Y Z coordinate
		int start = 0;
		if (args[0].startsWith("-")) start = 1;
		String name = args[start++];
		NiftiImage mask = NiftiImage.readNiftiImage(name);
		if (mask==null) {
			System.out.println("unable to read image " + name);
			return;
		}
		Foci f;
		try {
			float x = Float.parseFloat(args[start]);
			float y = Float.parseFloat(args[start+1]);
			float z = Float.parseFloat(args[start+2]);
			f = new Foci(x,y,z);
			start += 3;
		} catch (Exception e) {
			System.out.println("unable to read XYZ " + args[start] + " " + args[start+1] + " " + args[start+2]);
			e.printStackTrace();
			return;
		}
		float radius;
		try {
			radius = Float.parseFloat(args[start]); start++;
		} catch (Exception e) {
			System.out.println("unable to read radius " + args[start]);
			e.printStackTrace();
			return;
		}
		String output;
		try {
			output = args[start];
		} catch (Exception e) {
			// default name
			output = NiftiImage.removeExtension(name);
			output += "_" + StringUtilities.round(f.x, 1);
			output += "," + StringUtilities.round(f.y, 1);
			output += "," + StringUtilities.round(f.z, 1);
			output += "_" + StringUtilities.round(radius, 1);
			output = NiftiImage.appendExtension(output);
		}
		int[] hash = NiftiUtils.getSphereHash(mask, f, radius);
		// clear out other voxels
		if (mask.isFloatImage()) {
			float[] fresh = new float[mask.getVoxelCount()];
			Arrays.fill(fresh, 0.f);
			// The new range covers only the kept sphere voxels, not the zeros around them; an
			// empty sphere leaves min at Float.MAX_VALUE and max at -Float.MAX_VALUE.
			float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
			for (int v : hash) {
				fresh[v] = mask.getVoxelFloatValue(v);
				if (fresh[v] < min) min = fresh[v];
				if (fresh[v] > max) max = fresh[v];
			}
			mask.setImage(fresh);
			mask.setMinMax(min, max);
		}
		// The three type checks are independent ifs, so each one that reports true rebuilds the
		// array from the sphere indices.
		if (mask.isByteImage()) {
			byte[] fresh = new byte[mask.getVoxelCount()];
			Arrays.fill(fresh, (byte) 0);
			byte max = Byte.MIN_VALUE, min = Byte.MAX_VALUE;
			for (int v : hash) {
				fresh[v] = (byte)mask.getVoxel(v).value;
				if (fresh[v] < min) min = fresh[v];
				if (fresh[v] > max) max = fresh[v];
			}
			mask.setImage(fresh);
			mask.setMinMax(min, max);
		}
		if (mask.isIntegerImage()) {
			int[] fresh = new int[mask.getVoxelCount()];
			Arrays.fill(fresh, 0);
			int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
			for (int v : hash) {
				fresh[v] = (int)mask.getVoxel(v).value;
				if (fresh[v] < min) min = fresh[v];
				if (fresh[v] > max) max = fresh[v];
			}
			mask.setImage(fresh);
			mask.setMinMax(min, max);
		}
		mask.save(output);
	}
	
	/**
	 * Prints a tab-separated n-by-n distance table. The header row and the first column hold each
	 * focus as comma-joined coordinates with zero decimals, and cell (i, j) is the distance from
	 * focus i to focus j.
	 */
	public static void printFociDistances(String fociName) {
		File f = new File(fociName);
		FociList foci = new FociList();
		foci.read(f);
		int nFoci = foci.getSize();
		System.out.print("Distances\t");
		for (int i=0; i<nFoci; ++i) System.out.print(foci.getFoci(i).getString(",", 0) + "\t");
		System.out.println();
		for (int i=0; i<nFoci; ++i) {
			Foci fi = foci.getFoci(i);
			System.out.print(fi.getString(",", 0) + "\t");
			for (int j=0; j<nFoci; ++j) {
				Foci fj = foci.getFoci(j);
				float d = fi.getDistance(fj);
				System.out.print(d + "\t");
			}
			System.out.println();
		}
	}
	
	/**
	 * The stored range is recomputed by scanning every voxel, and the extension text is read and
	 * set back unchanged before the image overwrites its own file.
	 */
	private static void resave(String imageName) {
		
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		float min=Float.MAX_VALUE, max=-Float.MAX_VALUE;
		int nVox = nii.getVoxelCount();
		for (int i=0; i<nVox; ++i) {
			float f = nii.getVoxelFloatValue(i);
			if (min > f) min = f;
			if (max < f) max = f;
		}
		nii.setMinMax(min, max);
		String ext = nii.getExtensionString();
		nii.setExtension(ext);
		nii.save(imageName);
	}
	
	/**
	 * Nearest-neighbour resampling: every voxel of the dimensions grid takes the value of the
	 * nearest voxel in values. The result has the geometry of dimensions and the file of values,
	 * and the stored range is left at 0..0.
	 */
	public static NiftiImage transform(NiftiImage values, NiftiImage dimensions, boolean verbose) throws Exception {
		NiftiImage transformed = new NiftiImage(dimensions);
		transformed.setMinMax(0.f, 0.f); // meaningless values
		transformed.setFile(values.getFile());
		int size = dimensions.getVoxelCount();
		for (int i=0; i<size; ++i) {
			Foci voxel = dimensions.getVoxel(i);
			// getNearestIndex maps the target voxel's position into the values grid, so the two
			// images may differ in size, origin and voxel spacing.
			int index = values.getNearestIndex(voxel);
			voxel.value = values.getVoxelFloatValue(index);
			transformed.setVoxelFloatValue(i, voxel.value);
		}
		return transformed;
	}
	
	/**
	 * take values of the first NiftiImage and arrange them based on 
	 * the bounding box and voxel sizes of the second one.
	 * @param niiName NiftiImage with values
	 * @param dimName NiftiImage with transform
	 */
	private static void transformDimensions(String niiName, String dimName) {
		// Works like transform but edits dim in place, reports unreadable inputs, and replaces NaN
		// lookups with 0.
		NiftiImage nii = NiftiImage.readNiftiImage(niiName);
		NiftiImage dim = NiftiImage.readNiftiImage(dimName);
		if (nii==null) {
			System.err.println("NiftiUtils.transformDimensions: unable to read " + niiName);
			return;
		}
		if (dim==null) {
			System.err.println("NiftiUtils.transformDimensions: unable to read " + dimName);
			return;
		}
		nii.printBoundingBox();
		dim.printBoundingBox();
		if (nii.isFloatImage() || nii.isDoubleImage())
			dim.convertToFloatImage(); // float values would be rounded on a byte grid
		// Left at 0..0 because the voxels are overwritten below and the range is not recomputed
		// afterwards.
		dim.setMinMax(0.f, 0.f); // meaningless values
		int size = dim.getVoxelCount();		
		for (int i=0; i<size; ++i) {
			Foci voxel = dim.getVoxel(i);
			int index = nii.getNearestIndex(voxel);
			voxel.value = nii.getVoxelFloatValue(index);
			// A NaN from the lookup is logged with the voxel position and index, then stored as 0
			// so that no NaN reaches the output.
			if (Float.isNaN(voxel.value)) {
				System.err.println("NiftiUtils.transformDimensions: unable to find value for " + i + "/" + size + " " + voxel.getString(",", 0) + " " + index + "/" + nii.getVoxelCount());
				voxel.value = 0.f;
			}
			try {
				dim.setVoxelFloatValue(i, voxel.value);
			} catch (Exception e) {
				System.err.println("NiftiUtils.transformDimensions exception: " + e.getMessage());
			}
		}
		// The output name is the values image name with a "dim_" prefix, written beside the values
		// image, not beside dimName.
		dim.save(new File(new File(niiName).getParentFile(), "dim_" + new File(niiName).getName()));
 	}
	
	/**
	 * Expects the flag followed by two integer corners (x1 y1 z1 x2 y2 z2) and an optional output
	 * name; any unparsable bound stops the run with a message.
	 */
	private static void newImage(String[] args) {
		// flag plus six bounds is the minimum
		if (args==null || args.length < 7) {
			System.err.println("NiftiUtils.newImage - requires at least 6 arguments: x,y,z / x,y,z");
			return;
		}
		int x1, y1, z1, x2, y2, z2;
		String name;
		try {
			x1 = Integer.parseInt(args[1]);
		} catch (Exception e) {
			System.err.println("NiftiUtils.newImage - unable to parse "+args[1]);
			return;
		}

		try {
			y1 = Integer.parseInt(args[2]);
		} catch (Exception e) {
			System.err.println("NiftiUtils.newImage - unable to parse "+args[2]);
			return;
		}
		
		try {
			z1 = Integer.parseInt(args[3]);
		} catch (Exception e) {
			System.err.println("NiftiUtils.newImage - unable to parse "+args[3]);
			return;
		}
		
		try {
			x2 = Integer.parseInt(args[4]);
		} catch (Exception e) {
			System.err.println("NiftiUtils.newImage - unable to parse "+args[4]);
			return;
		}

		try {
			y2 = Integer.parseInt(args[5]);
		} catch (Exception e) {
			System.err.println("NiftiUtils.newImage - unable to parse "+args[5]);
			return;
		}
		
		try {
			z2 = Integer.parseInt(args[6]);
			// name is assigned here so it is definitely set before the optional read of args[7]
			// below.
			name = "";
		} catch (Exception e) {
			System.err.println("NiftiUtils.newImage - unable to parse "+args[6]);
			return;
		}
		
		try {
			// With exactly seven arguments this index is past the end; the exception is swallowed
			// and the default name "newImage" is used.
			name = args[7];
		} catch (Exception e) {
			// ignore
		}
		if (name==null || "".equals(name)) name="newImage";
		
		NiftiImage nii = NiftiImage.newBounds(x1,y1,z1,x2,y2,z2);
		nii.save(name);
	}
	
	private static void printExtensionString(String imageName) {
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		String ext = nii.getExtensionString();
		System.out.println(ext);
	}
	
	private static void printDescriptionString(String imageName) {
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		String desc = nii.getDescription();
		System.out.println(desc);
	}
	
	private static void printNonZeroVoxelList(String imageName) {
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		FociList list = nii.getNonZeroVoxelList();
		list.print();
	}
	
	/**
	 * An empty list is reported the same way as a file that could not be read.
	 */
	private static void printFociInsideMask(String fociName, String imageName) {
		FociList list = new FociList();
		list.read(new File(fociName));
		if (list==null || list.size()==0) {
			System.out.println("unable to read " + fociName);
			return;
		}
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		if (nii==null) {
			System.out.println("unable to read " + imageName);
			return;
		}
		FociList subset = NiftiUtils.getFociInsideMask(list, nii);
		subset.print();
	}
	
	private static void printFociOutsideMask(String fociName, String imageName) {
		FociList list = new FociList();
		list.read(new File(fociName));
		if (list==null || list.size()==0) {
			System.out.println("unable to read " + fociName);
			return;
		}
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		if (nii==null) {
			System.out.println("unable to read " + imageName);
			return;
		}
		FociList subset = NiftiUtils.getFociOutsideMask(list, nii);
		subset.print();
	}
	
	/**
	 * Prints one stdout row per image, listing its values at the mask's non-zero voxels in
	 * ascending index order. The indices come from the mask, so each image is expected to share
	 * the mask's voxel grid.
	 */
	private static void printWithinMaskVoxels(String[] images) {
		int start = 0;
		if (images[0].startsWith("-")) start = 1;
		NiftiImage mask = NiftiImage.readNiftiImage(images[start]);
		++start; // point to the first image name
		int nImages = images.length - start;
		// With only a mask name there is nothing to sample, so the mask's non-zero positions are
		// printed instead.
		if (nImages < 1) {
			// no results to print, spit out the non-zero voxels
			FociList list = getNonZeroVoxelList(mask);
			list.print();
			return;
		}
		int[] hash = getMaskHash(mask);
		// Progress goes to stderr so that stdout carries only the value table.
		System.err.println("\n\nReading " + hash.length + " voxels from " + nImages + " images...");
		for (int i=0; i<nImages; ++i) {
			System.err.println(images[start+i]);
			NiftiImage image = NiftiImage.readNiftiImage(images[start+i]);
			boolean floating = image.isDoubleImage() || image.isFloatImage();
			for (int v=0; v<hash.length; ++v) {
				Foci f = image.getVoxel(hash[v]);
				// Float and double images print raw values, and every other type prints them
				// truncated to int.
				if (floating) System.out.print(f.value + "\t");
				else System.out.print(((int)f.value) + "\t");
			}
			System.out.println();
		}
	}
	
	/**
	 * here, we handle multiple voxel data (not just one voxel for each of "nVoxels")
	 * as voxels in the NiftiImage may be larger than 1mm, we allow for multiple 
	 * positions in the resulting list...
	 */
	public static FociList getNonZeroVoxelList(NiftiImage nii) {
		FociList list = new FociList();
		boolean debug = false;
		if (debug) System.out.println("NiftiImage.getVoxels: counting voxels");
		int nonZeroVoxels = nii.getNonZeroVoxels();
		float volume = nii.getVoxelVolume();
		float[] pixdim = nii.getVoxelSizes();
		// myVol is the product of the floored voxel sizes. When it differs from the real voxel
		// volume, the local sizes are floored too, so the loops below emit exactly myVol foci per
		// voxel. For example 2x2x2 mm voxels give 8 foci each, offset by 0 or 1 on every axis.
		// Sizes under 1 mm floor to 0, giving an empty list.
		float myVol = (float) (Math.floor(pixdim[1]) * Math.floor(pixdim[2]) * Math.floor(pixdim[3]));
		if (volume != myVol) {
			System.err.println("NiftiImage getNonZeroVoxelList(): unexpected voxel shape");
			System.err.println("dim = " + pixdim[1] + " " + pixdim[2] + " " + pixdim[3]);
			pixdim[1] = (float)Math.floor(pixdim[1]);
			pixdim[2] = (float)Math.floor(pixdim[2]);
			pixdim[3] = (float)Math.floor(pixdim[3]);
			System.err.println("dim = " + pixdim[1] + " " + pixdim[2] + " " + pixdim[3]);
		}
		// The list is sized ahead of time, so the count of non-zero voxels and the per-voxel count
		// must match what the loops below emit.
		nonZeroVoxels *= (int) myVol;
		if (debug) System.out.println("NiftiImage.getVoxels: creating " + nonZeroVoxels + " item list");
		list.setSize(nonZeroVoxels);
		int nVoxels = nii.getVoxelCount();
		int index = 0;
		for (int v=0; v<nVoxels; ++v) {
			if (nii.isVoxelZero(v)) continue;
			for (int i=0; i<pixdim[1]; ++i) {
				for (int j=0; j<pixdim[2]; ++j) {
					for (int k=0; k<pixdim[3]; ++k) {
						Foci f = nii.getVoxel(v);
						// The offsets are whole millimetres added to the voxel's coordinates, one
						// position for each 1 mm step inside the voxel.
						f.x += i;
						f.y += j;
						f.z += k;
						list.setFoci(index++, f);
					}
				}
			}
		}
		if (debug) System.out.println("NiftiImage.getVoxels: finished with " + index + " item list");
		return list;
	}
	
	public static FociList getFociInsideMask(FociList foci, NiftiImage mask) {
		return getFociFromMask(foci, mask, false);
	}
	
	public static FociList getFociOutsideMask(FociList foci, NiftiImage mask) {
		return getFociFromMask(foci, mask, true);
	}

	/**
	 * Use input list, returning only those foci that are inside (or outside, if outside=true)
	 * the given input mask.
	 * 
	 * @param foci input list
	 * @param mask input mask
	 * @param outside return the foci outside of the mask instead
	 * @return the selected foci
	 */
	private static FociList getFociFromMask(FociList foci, NiftiImage mask, boolean outside) {
		// find the voxel for each focus and write its true/false value to ok[]
		boolean[] ok = new boolean[foci.getSize()];
		for (int i = 0; i < ok.length; i++) {
			Foci f = foci.getFoci(i);
			boolean zero = true;
			try {
				int index = mask.getIndex(f);
				zero = mask.isVoxelZero(index);
			} catch (Throwable t) {
				zero = true;
			}
			// Inside (outside false) keeps a focus whose voxel is non-zero, and outside keeps it
			// when the voxel is zero. Any focus whose index lookup or zero test throws counts as
			// zero, so foci off the grid always land in the outside set.
			ok[i] = (outside == zero);
		}
		return FociList.subset(foci, ok);
	}	
	
	/**
	 * Works on every focus of every experiment in the list, in place.
	 */
	public static void roundFociToVoxels(FociList foci, NiftiImage nii) {
		NiftiUtils.roundFociToVoxels(foci, nii, false);
	}
	
	public static void roundFociToVoxels(FociList foci, NiftiImage nii, boolean verbose) {
		int nVoxels = nii.getVoxelCount();
		int nExp = foci.getCount();
		for (int e=0; e<nExp; ++e) {
			int nFoci = foci.getCount(e);
			for (int l=0; l<nFoci; ++l) {
				Foci f = foci.getFoci(e, l);
				int index = nii.getIndex(f);
				
				// snap foci inside the image onto their voxel, leave the others as they are
				if (index>=0 && index<nVoxels) {
					// An in-range focus is replaced by the voxel's own Foci, which snaps it to
					// that voxel's grid position.
					foci.setFoci(e, l, nii.getVoxel(index));
				} else {
					if (verbose) System.err.println("FociList.round " + f.getString(",", 1) + " to index " + index);
				}
			}
		}
	}
	
	/**
	 * Snaps the foci in place, then splits them by mask. Both sets are built from the same rounded
	 * list and the same zero rule, so their sizes should add up to the total; a mismatch is
	 * logged. Only the inside set is returned.
	 */
	public static FociList forceMATLAB(FociList foci, NiftiImage nii) {
		roundFociToVoxels(foci, nii);
		FociList inside = NiftiUtils.getFociInsideMask(foci, nii);
		FociList outside = NiftiUtils.getFociOutsideMask(foci, nii);
		if (foci.size() != inside.size() + outside.size())
			System.err.println("NiftiUtils.forceMATLAB - getFociFromMask math doesn't add up: " + foci.size() + " " + inside.size() + " " + outside.size());
		if (outside.size() > 0) System.err.println("NiftiUtils.forceMATLAB - excluding " + outside.size() + " foci");
		return inside;
	}
	
	/**
	 * replaces the image data of the given NiftiImage with a byte mask,
	 * 1 for non-zero voxels and 0 for the others.
	 * 
	 * @param nii image to convert
	 */
	public static void convertToMaskByteImage(NiftiImage nii) {
		int nVoxels = nii.getVoxelCount();
		// A negative count is reported and the image is left untouched.
		if (nVoxels<0) {
			System.out.println("NiftiImage.convertToMaskByteImage: voxel count is " + nVoxels);
			return;
		}
		byte[] mask = new byte[nVoxels];
		for (int i=0; i<nVoxels; ++i) {
			if (nii.isVoxelZero(i)) mask[i] = (byte) 0;
			else mask[i] = (byte) 1;
		}
		// The data type is set before the new byte array is stored, so the header matches the
		// array it now holds.
		nii.setDataType((short) 2); // Byte == 2
		nii.setMinMax(0.f, 1.f);
		nii.setImage(mask);
	}
	
	public static String getTalairachExtension(String[][] labels) {
		String total = "";
		// Each row's labels are joined with '.' and end in a newline; for example
		// {{"a","b"},{"c"}} gives "a.b\nc\n". An empty row makes the substring below throw.
		for (int i=0; i<labels.length; ++i) {
			String line = "";
			for (int j=0; j<labels[i].length; ++j) {
				line += labels[i][j] + ".";
			}
			// strip off last '.' and add newline
			line = line.substring(0, line.length()-1) + "\n";
			total += line;
		}
		return total;
	}
	
    public static String getExtensionMask(NiftiImage nii) {
        try {
            String ext = nii.getExtensionString();
            
            return ext.substring(ext.indexOf("<mask>") + "<mask>".length(), ext.indexOf("</mask>"));
        } catch (Exception e) {
            return null;
        }
    }
    
    public static FociList getExtensionFoci(NiftiImage nii) {
        try {
            String ext = nii.getExtensionString();
            // Only the first <foci> block is parsed, one focus list line per newline-separated
            // entry, and the list takes the image's name.
            String foci = ext.substring(ext.indexOf("<foci>") + "<foci>".length(), ext.indexOf("</foci>"));
            String[] lines = foci.split("\n");
            FociList list = new FociList();
            list.read(lines);
            list.setName(nii.getName());
            return list;
        } catch (Exception e) {
            return null;
        }
    }
	
    public static FociList getExtensionFoci2(NiftiImage nii) {
        try {
            String ext = nii.getExtensionString();
            // end points just past the first </foci>, and both tags are searched from there, which
            // selects the second block. For "<foci>A</foci><foci>B</foci>", end is 14, the text
            // starts at 20 and ends at 21, giving "B".
            int end = ext.indexOf("</foci>") + "</foci>".length();
            String foci = ext.substring(ext.indexOf("<foci>", end) + "<foci>".length(), ext.indexOf("</foci>", end));
            String[] lines = foci.split("\n");
            FociList list = new FociList();
            list.read(lines);
            list.setName(nii.getName());
            return list;
        } catch (Exception e) {
            return null;
        }
    }
    
    public static boolean isContrastImage(NiftiImage nii) {
    	// A negative minimum decides at once; otherwise the image counts as a contrast only if a
    	// second <foci> block follows the first.
    	if (nii.getMin()<0) return true; // contrast images tend to have some values < 0
    	try {
            String ext = nii.getExtensionString();
            int first = ext.indexOf("</foci>") + "</foci>".length();
            int start = ext.indexOf("<foci>", first);
            int end = ext.indexOf("</foci>", start);
            if (start==-1 || end==-1) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
	
	public static String getFociString(FociList list) {
		// A null or fake list gives an empty string, so callers can concatenate the result without
		// checks.
		if (list==null || list.isFake()) return "";
		return "<foci>" + list.toString() + "</foci>\n";
	}
	
	public static String getMethodString(String method) {
		if (method==null) return "";
		return "<ALEmethod>" + method + "</ALEmethod>\n";
	}
	
	public static void printImageHeader(NiftiImage nii) {
		FociList list1 = getExtensionFoci(nii);
		FociList list2 = getExtensionFoci2(nii);
		String method = getExtensionMethod(nii);
		String ext = nii.getExtensionString();
		String tag = "</ALEmethod>\n"; // drop the \n
		String thresh = null;
		// thresh is everything after the method block's closing tag and newline, or null when
		// there is no method block.
		if (ext.indexOf(tag) != -1) thresh = ext.substring(ext.indexOf(tag) + tag.length(), ext.length());
		
		if (list1!=null) {
			System.out.println("FociList " + list1.size() + " foci, " + list1.getCount() + " exp, " + list1.getName());
			String foci = list1.toString();
			System.out.println(foci);
		}
		if (list2!=null) {
			System.out.println("FociList " + list2.size() + " foci, " + list2.getCount() + " exp, " + list2.getName());
			String foci = list2.toString();
			System.out.println(foci);
		}
		System.out.println("ALE Method: " + method);
		System.out.println("Thresholding: " + thresh);
	}
	
    public static String getExtensionMethod(NiftiImage nii) {
        try {
            String ext = nii.getExtensionString();
            String method = ext.substring(ext.indexOf("<ALEmethod>") + "<ALEmethod>".length(), ext.indexOf("</ALEmethod>"));
            // An empty method block is treated like a missing one and returns null.
            if (method.length() != 0) return method;
            return null;
        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * Reads the lines, ends each with a newline, stores them as the extension, and saves to "ext_"
	 * plus the image's file name in the image's directory. When imageName has no directory,
	 * getParentFile is null and the new File resolves against the working directory.
	 */
	public static void setExtensionText(String imageName, String textName) {
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		System.out.println("found " + nii.getNonZeroVoxels() + " voxels in " + textName);
		String[] lines = StringUtilities.readLines(new File(textName));
		if (lines == null) return; // readLines has said why
		System.out.println("found " + lines.length + " lines in " + textName);
		String text = "";
		for (int i=0; i<lines.length; ++i) {
			text += lines[i] + "\n";
		}
		nii.setExtension(text);
		nii.save(new File(new File(imageName).getParentFile(), "ext_" + new File(imageName).getName()));
	}
	
	public static void setDescriptionText(String imageName, String textName) {
		NiftiImage nii = NiftiImage.readNiftiImage(imageName);
		System.out.println("found " + nii.getNonZeroVoxels() + " voxels in " + textName);
		String[] lines = StringUtilities.readLines(new File(textName));
		// A null line array stops before anything is saved; an empty file still gives an empty
		// extension and an output image.
		if (lines == null) return; // readLines has said why
		System.out.println("found " + lines.length + " lines in " + textName);
		String text = "";
		for (int i=0; i<lines.length; ++i) {
			text += lines[i] + " ";
		}
		// Lines are joined with single spaces, and the trailing space is removed; for example "a"
		// and "b" become "a b".
		if (lines.length > 0) text = text.substring(0, text.length() - 1);
		// 80 characters is the size of the descrip field in the NIfTI-1 header, so longer text is
		// cut to fit.
		if (text.length() > 80) {
			text = text.substring(0, 80);
			System.out.println("truncating description to 80 characters: " + text);
		}
		nii.setDescription(text);
		nii.save(new File(new File(imageName).getParentFile(), "desc_" + new File(imageName).getName()));
	}
	
	public static int[] getMaskHash(NiftiImage mask) {
		return getMaskNonZero(mask);
	}
	
	/**
	 * MASK_NONZERO never reads the threshold, so NaN is passed as a placeholder. NaN voxels count
	 * as non-zero here because NaN != 0 is true.
	 */
	public static int[] getMaskNonZero(NiftiImage mask) {
		return NiftiUtils.getMaskHash(mask, Double.NaN, NiftiUtils.MASK_NONZERO, Double.NaN);
	}
	
	/**
	 * With fudging 0 this keeps every voxel whose distance from 0 is above 0. NaN voxels give a
	 * NaN difference, which is not greater than 0, so they are excluded, unlike getMaskNonZero.
	 */
	public static int[] getMaskNotZero(NiftiImage mask) {
		return NiftiUtils.getMaskHash(mask, 0, NiftiUtils.MASK_NOT_EQUAL, 0);
	}
	
	/**
	 * Strict comparison: voxels equal to the threshold are excluded, and NaN voxels fail the test.
	 */
	public static int[] getMaskAbove(NiftiImage nii, double threshold) {
		return NiftiUtils.getMaskHash(nii, threshold, NiftiUtils.MASK_GREATER, Double.NaN);
	}
	
	public static int[] getMaskBelow(NiftiImage nii, double threshold) {
		return NiftiUtils.getMaskHash(nii, threshold, NiftiUtils.MASK_LESS, Double.NaN);
	}
	
	/**
	 * Keeps voxels within 0.1 of the threshold; with threshold 3, a value of 2.95 is kept and 3.2
	 * is not.
	 */
	public static int[] getMaskAt(NiftiImage nii, double threshold) {
		return NiftiUtils.getMaskHash(nii, threshold, NiftiUtils.MASK_EQUAL, 0.1);
	}
	
	/**
	 * Scans every voxel once and collects matching indices in ascending order. For any one
	 * operation at most one of the branches below can match a given voxel, so no index is added
	 * twice. A threshold of NaN makes every comparison false, so only MASK_NONZERO can match.
	 */
	private static int[] getMaskHash(NiftiImage nii, double threshold, int operation, double equalsFudging) {
		ArrayList<Integer> voxels = new ArrayList<Integer>(100);
		int size = nii.getVoxelCount();
		for (int i=0; i<size; ++i) {
			float value = nii.getVoxelFloatValue(i);
			// A zero voxel under MASK_NONZERO falls through and matches nothing below.
			if (operation==MASK_NONZERO && value!=0) voxels.add(i);
			else {
				if (value < threshold) {
					switch (operation) {
					case MASK_LESS:
					case MASK_LESS_EQ:
						voxels.add(i);
						break;
					}
				}
				if (value > threshold) {
					switch (operation) {
					case MASK_GREATER:
					case MASK_GREATER_EQ:
						voxels.add(i);
						break;
					}
				}
				if (value == threshold) {
					switch (operation) {
					case MASK_GREATER_EQ:
					case MASK_LESS_EQ:
						voxels.add(i);
						break;
					}
				}
				double diff = Math.abs(value - threshold);
				if (operation==MASK_EQUAL && diff < equalsFudging) voxels.add(i);
				if (operation==MASK_NOT_EQUAL && diff > equalsFudging) voxels.add(i);
			}
		}
		int[] maskHash = new int[voxels.size()];
		for (int v=0; v<maskHash.length; ++v) {
			maskHash[v] = voxels.get(v);
		}
		return maskHash;
	}
	
	public static int[] getSphereHash(NiftiImage nii, Foci center, float radius) {
		// The expected sphere volume only sets the list's starting capacity; for radius 5 and 8
		// mm^3 voxels it is about 524 / 8, or 65 entries. Membership still comes from testing
		// every voxel.
		double volume = Math.PI * radius * radius * radius * 4 / 3;
		int voxelsApprox = (int) Math.round(volume / nii.getVoxelVolume());
		ArrayList<Integer> voxels = new ArrayList<Integer>(voxelsApprox);
		int size = nii.getVoxelCount();
		for (int i=0; i<size; ++i) {
			if (nii.getVoxel(i).isInsideSphere(center, radius)) voxels.add(i);
		}
		int[] hash = new int[voxels.size()];
		for (int v=0; v<hash.length; ++v) {
			hash[v] = voxels.get(v);
		}
		return hash;
	}
	
	/**
	 * Prints voxel count, volume, value range, mean and the value-weighted center for the given
	 * indices. The center is sum(value * position) / sum(value). The mean divides the summed
	 * finite values by the full index count.
	 */
	public static void printStats(NiftiImage nii, int[] hash) {
		Foci weighted = new Foci(); // interpreted as an interpolate float XYZ and weighted average
		float minX=Float.MAX_VALUE, minY=Float.MAX_VALUE, minZ=Float.MAX_VALUE;
		float maxX=Float.MIN_VALUE, maxY=Float.MIN_VALUE, maxZ=Float.MIN_VALUE;
		Foci minValue = null, maxValue = null;
		for (int v : hash) {
			Foci f = nii.getVoxel(v);
			if (minValue == null || minValue.value > f.value) minValue = f;
			if (maxValue == null || maxValue.value < f.value) maxValue = f;
			if (minX > f.x) minX = f.x;
			if (minY > f.y) minY = f.y;
			if (minZ > f.z) minZ = f.z;
			if (maxX < f.x) maxX = f.x;
			if (maxY < f.y) maxY = f.y;
			if (maxZ < f.z) maxZ = f.z;
			// Non-finite values still count in the range checks above and in hash.length, but are
			// left out of the sums so that one NaN cannot make the center NaN.
			if (Float.isInfinite(f.value) || Float.isNaN(f.value)) continue; // skip non-finite values in the weighted center
			weighted.value += f.value;
			weighted.x += f.value * f.x;
			weighted.y += f.value * f.y;
			weighted.z += f.value * f.z;
		}

		weighted.x /= weighted.value;
		weighted.y /= weighted.value;
		weighted.z /= weighted.value;
		weighted.value /= (float) hash.length;
		// With an empty index array no extreme is found, so NaN placeholders are used; the sums
		// then divide 0 by 0 and the center prints as NaN.
		if (maxValue==null) {
			maxValue = new Foci();
			maxValue.value = Float.NaN;
		}
		if (minValue==null) {
			minValue = new Foci();
			minValue.value = Float.NaN;
		}
		float volume = nii.getVoxelVolume() * hash.length;

		String stats = "dimensions " + nii.getDimensionString() + ", ";
		stats += hash.length + " non-zero voxels, " + volume + " mm^3 non-zero volume, ";
		// The range and mean are printed only when max and min differ, so a binary mask of all
		// ones prints just the count, volume and its plain geometric center.
		if (maxValue.value != minValue.value) {
			stats += "max " + maxValue.value + ", min " + minValue.value + ", avg " + weighted.value + ", ";
		}
		stats += "center " + weighted.getCoord(", ", 2);
		System.out.println(stats);
	}
	
	/**
	 * Value-weighted centroid of the given voxels, with the mean value stored in the returned
	 * Foci's value. For values 1 at x=0 and 3 at x=4, x = (0 + 12) / 4 = 3 and the value is 4 / 2
	 * = 2. Unlike printStats, non-finite values are not skipped.
	 */
	public static Foci getWeightedCenter(NiftiImage nii, int[] hash) {
		Foci weighted = new Foci(); // interpreted as an interpolate float XYZ and weighted average
		for (int v : hash) {
			Foci f = nii.getVoxel(v);
			weighted.value += f.value;
			weighted.x += f.value * f.x;
			weighted.y += f.value * f.y;
			weighted.z += f.value * f.z;
		}
		weighted.x /= weighted.value;
		weighted.y /= weighted.value;
		weighted.z /= weighted.value;
		weighted.value /= (float) hash.length;
		return weighted;
	}
	
	public static void weightedPeak(String[] args) {
		// Parsing starts at index 1, so args[0] must be the flag.
		int start = 1;
		String name = args[start++];
		NiftiImage mask = NiftiImage.readNiftiImage(name);
		if (mask==null) {
			System.out.println("unable to read image " + name);
			return;
		}
		Foci f;
		try {
			float x = Float.parseFloat(args[start]);
			float y = Float.parseFloat(args[start+1]);
			float z = Float.parseFloat(args[start+2]);
			start += 3;
			f = new Foci(x,y,z);
		} catch (Exception e) {
			System.out.println("unable to read XYZ " + args[start] + " " + args[start+1] + " " + args[start+2]);
			e.printStackTrace();
			return;
		}
		float radius;
		try {
			radius = Float.parseFloat(args[start]);
		} catch (Exception e) {
			System.out.println("unable to read radius " + args[start]);
			e.printStackTrace();
			return;
		}
		getWeightedPeak(mask, f, radius, true);
	}
	
	public static Foci getWeightedPeak(NiftiImage nii, Foci start, float radius) {
		return getWeightedPeak(nii, start, radius, false);
	}
	
	/**
	 * Repeatedly moves a sphere of the given radius to the value-weighted center of the voxels it
	 * covers. It stops when a step moves less than 0.001 mm or after 40 rounds, and returns the
	 * last center. maxAverage tracks the center with the highest mean value, but it is used only
	 * for the verbose report.
	 */
	public static Foci getWeightedPeak(NiftiImage nii, Foci start, float radius, boolean verbose) {
		Foci lastCenter = start;
		Foci maxAverage = new Foci();
		final float tinyDistance = 0.001f;
		boolean edgeCase = false;
		int index;
		final int iterations = 40;
		for (index=0; index<iterations; ++index) {
			int[] hash = getSphereHash(nii, lastCenter, radius);
			if (verbose) printStats(nii, hash);
			Foci center = getWeightedCenter(nii, hash);
			// maxAverage starts as a fresh Foci and is replaced only by a higher mean, so it never
			// decreases across iterations.
			if (center.value > maxAverage.value) maxAverage = center; // never go down
			
			float deltaD = center.getDistance(lastCenter);
			lastCenter = center;
			// Breaking here leaves index below iterations, which is how the report below tells
			// convergence from running out of rounds.
			if (deltaD < tinyDistance) break;
		}
		if (verbose) {
			if (index < iterations) System.out.println("equilibrium after " + (index+1) + " steps!");
			else System.out.println("none found after " + iterations + " iterations...");
		}
		if (verbose) {
			if (lastCenter.getDistance(maxAverage) < tinyDistance) System.out.print("last == ");
			else System.out.println("last = " + lastCenter.value + " at " + lastCenter.getString(2) + " " +  start.getDistance(lastCenter) + "mm from start");
			System.out.println("max  = " + maxAverage.value + " at " + maxAverage.getString(2) + " " + start.getDistance(maxAverage) + "mm from start");
			System.err.println(lastCenter.getString("\t", 2) + "\t" + lastCenter.value + "\t" + lastCenter.getDistance(start));
		}
		return lastCenter;
	}
	
	/**
	 * Prints the stats of spheres shifted by one voxel towards the weighted
	 * center of the sphere around start.
	 * 
	 * @return always null
	 */
	public static Foci getWeightedBox(NiftiImage nii, Foci start, float radius) {
		// include all voxels within a sphere
		int[] sphere = getSphereHash(nii, start, radius);
		Foci center = getWeightedCenter(nii, sphere); // this average weights and ignores the mask
		System.out.println(radius + "mm around " + start.getString(",", 0) + " -> " + center.getCoord(", ", 2));
		// we create seven shifted points at the corners of a one-voxel cube
		float[] shape = nii.getVoxelSizes();
		
		// step one voxel towards the weighted center on each axis
		float dX = shape[1];
		// The step along each axis is one voxel size, and its sign points toward the weighted
		// center; an axis where the center equals the start steps in the positive direction.
		if (center.x < start.x) dX *= -1;
		float dY = shape[2];
		if (center.y < start.y) dY *= -1;
		float dZ = shape[3];
		if (center.z < start.z) dZ *= -1;
		System.out.println("moving " + dX + " x, " + dY + " y, " + dZ + " z");
		ArrayList<Foci> list = new ArrayList<Foci>(7);
		// These seven points are every non-empty combination of the three axis steps, so together
		// with start they form the corners of a one-voxel cube.
		list.add(new Foci(start.x+dX, start.y, start.z));
		list.add(new Foci(start.x, start.y+dY, start.z));
		list.add(new Foci(start.x, start.y, start.z+dZ));
		list.add(new Foci(start.x+dX, start.y+dY, start.z));
		list.add(new Foci(start.x+dX, start.y, start.z+dZ));
		list.add(new Foci(start.x, start.y+dY, start.z+dZ));
		list.add(new Foci(start.x+dX, start.y+dY, start.z+dZ));
		
		for (Foci f : list) {
			int[] shiftedHash = getSphereHash(nii, f, radius);
			System.out.print(radius + "mm around " + f.getString(",", 0) + ", ");
			printStats(nii, shiftedHash);
			Foci newCenter = getWeightedCenter(nii, shiftedHash);
			// A shifted sphere whose own weighted center does not lie between it and start is
			// flagged as pointing further out.
			if (!newCenter.isBetween(f, start)) System.out.println(f.toString() + " suggests we go FURTHER!");
		}
		return null;
	}
	
	public static boolean writeBuffer(File f, float[] buffer) {
		return NiftiUtils.writeBuffer(f, buffer, null);
	}
	public static boolean writeBuffer(File f, float[] buffer, byte[] bytes) {
		if (buffer==null) return false;
		// The caller's array is reused only when it has exactly four bytes per value; otherwise a
		// new one is allocated. The byte order is whatever ByteConverter.getBytes produces.
		if (bytes == null || bytes.length != buffer.length * 4) bytes = new byte[buffer.length*4];
		for (int i=0; i<buffer.length; ++i) {
			byte[] voxel = ByteConverter.getBytes(buffer[i]);
			for (int j=0; j<voxel.length; ++j) {
				bytes[4*i+j] = voxel[j];
			}
		}
		return NiftiUtils.writeBuffer(f, bytes);
	}
	
	public static boolean writeBuffer(File f, int[] buffer) {
		return NiftiUtils.writeBuffer(f, buffer, null);
	}
	public static boolean writeBuffer(File f, int[] buffer, byte[] bytes) {
		if (buffer==null) return false;
		// Same packing as the float overload: four bytes per int from ByteConverter, written at
		// offset 4*i.
		if (bytes == null || bytes.length != buffer.length * 4) bytes = new byte[buffer.length*4];
		for (int i=0; i<buffer.length; ++i) {
			byte[] voxel = ByteConverter.getBytes(buffer[i]);
			for (int j=0; j<voxel.length; ++j) {
				bytes[4*i+j] = voxel[j];
			}
		}
		return NiftiUtils.writeBuffer(f, bytes);
	}
	
	public static boolean writeBuffer(File f, byte[] buffer) {
		boolean debug = false;
		long time = 0;
		if (debug) time = System.currentTimeMillis();
		
		// try-with-resources closes fileOut even when write fails. Any exception is printed and
		// reported as false, leaving whatever was already written in the file.
		try (FileOutputStream fileOut = new FileOutputStream(f)) {
			DataOutputStream byteOut = new DataOutputStream(fileOut);
			byteOut.write(buffer);
			byteOut.flush();
			byteOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (debug) System.err.println("NiftiUtils.writeBuffer(byte[]) = " + (System.currentTimeMillis() - time) + "ms");
		return true;
	}
	
	/**
	 * Builds a byte image on the template's grid whose voxels count how many foci fall in them.
	 * For example three foci in one voxel give that voxel 3 and a range of 0..3. Foci off the grid
	 * are logged and not counted.
	 */
	public static NiftiImage tallyImage(NiftiImage template, FociList foci) {
		NiftiImage tally = new NiftiImage(template);
		tally.setDataType((short) 2); // Byte == 2
		tally.setVoxelsToZero();
		byte[] image = tally.getByteImage();
		int max = 0;
		final int nFoci = foci.size();
		for (int i=0; i<nFoci; ++i) {
			Foci f = foci.getFoci(i);
			int index = tally.getIndex(f);
			if (index >= 0 && index < image.length) {
				// Counts are read as unsigned through & 0xFF, giving 0..255. A warning is printed
				// when a count reaches 255, and one more focus in that voxel wraps it back to 0.
				image[index]++; // counts are unsigned bytes
				if ((image[index] & 0xFF) > max) max = image[index] & 0xFF;
				if ((image[index] & 0xFF)==255) System.err.println(f.getString(",") + " overflow, use bigger data type");
			} else {
				System.err.println("Foci outside of mask bounds: " + f.getString(","));
			}
		}
		tally.setImage(image);
		tally.setMinMax(0.f, max);
		tally.resetScaling();
		return tally;
	}
	
	public void tallyImage() {
		
	}
	
	public void grayHistogram() {
		
	}
	
	/**
	 * Compares two boolean masks voxel by voxel: +1 where only ni1 is set, -1 where only ni2 is
	 * set, and 0 where they agree. The difference replaces ni1's data and is saved as
	 * "one^two.nii"; identical masks only print that they are equal.
	 */
	private static void diffMasks(NiftiImage ni1, NiftiImage ni2) {
		String one = ni1.getName();
		String two = ni2.getName();
		boolean[] m1 = ni1.getMask();
		boolean[] m2 = ni2.getMask();
		if (m1.length != m2.length) {
			System.err.println("different shaped masks");
			return;
		}
		int nLess=0, nMore=0;
		byte[] diff = new byte[m1.length];
		for (int i=0; i<m1.length; ++i) {
			if (m1[i] == m2[i]) diff[i] = 0;
			else if (m1[i]) {
				diff[i] = 1;
				++nMore;
			} else {
				diff[i] = -1;
				++nLess;
			}
		}
		if (nLess + nMore == 0) {
			System.out.println(one + " = " + two);
			return;
		}
		System.out.println(one + " has " + nMore + " " + two + " has " + nLess + " unique voxels");
		
		// The stored range covers only the signs that actually occur, for example 0..1 when ni2
		// has no unique voxels.
		int min = 0, max = 0;
		if (nLess>0) min = -1;
		if (nMore>0) max = 1;
		ni1.setMinMax(min, max);
		ni1.setImage(diff);
		ni1.save(one + "^" + two + ".nii");
	}
	
	public static boolean equalDims(NiftiImage nii1, NiftiImage nii2) {
		short[] s1, s2;
		try {
			// Any exception while reading the dimensions is treated as a mismatch.
			s1 = nii1.getDimensions();
			s2 = nii2.getDimensions();
		} catch (Exception e) {
			return false;
		}
		return equalDims(s1, s2);
	}
	
	public static boolean equalDims(short[] dim1, short[] dim2) {
		// false if any are null
		if (dim1==null || dim2==null) return false;
		// Differing lengths are only logged here; the decision still rests on the entries compared
		// below.
		if (dim1.length != dim2.length) {
			System.err.println("NiftiUtils.equals(" + dim1.length + ", " + dim2.length + ")");
			for (int i=0; i<dim1.length; ++i) System.err.print(dim1[i] + " ");
			System.err.println();
			for (int i=0; i<dim2.length; ++i) System.err.print(dim2[i] + " ");
			System.err.println();
		}
		// if either is short, we have a big mess
		if (dim1.length < 4 || dim2.length < 4) return false;
		// Only entries 1 to 3 are compared and entry 0 is skipped, so arrays that differ only in
		// later entries still count as equal.
		for (int i=1; i<4; ++i) {
			if (dim1[i] != dim2[i]) return false;
		}
		return true;
	}
}
