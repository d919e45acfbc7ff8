/*
 * Stand-in for the Talairach label atlas of an outside library that no package registry serves.
 * It loads a small placeholder label image (talairach.nii, on the Talairach grid, made-up
 * labels) and looks labels up by mm coordinate. It is not the real atlas.
 */
package org.talairach;

import java.util.Arrays;

import org.vallavik.image.NiftiImage;
import org.vallavik.util.Foci;

/**
 * Talairach label atlas: a label image whose extension names each label value as one
 * '.'-joined line of levels (line n names value n, the form NiftiUtils.getTalairachExtension
 * writes). A label with a "Gray Matter" level is a gray-matter label.
 */
public class Database {

	/** True after a successful load. */
	public boolean loaded = false;

	/** Nearest gray-matter voxel searched within this many mm for a gray-only look-up. */
	private static final float GRAY_RADIUS = 5.f;

	private NiftiImage atlas;
	private String[][] labels;

	/**
	 * An empty database; load fills it.
	 */
	public Database() {
	}

	/**
	 * Loads the atlas image from a file of that name, else from a resource beside this class
	 * (e.g. "talairach.nii").
	 */
	public void load(String resourceName) {
		load(NiftiImage.readNiftiImage(this, resourceName));
	}

	/**
	 * Takes the atlas from a label image whose extension holds the label names.
	 */
	public void load(NiftiImage nii) {
		if (nii == null) return;
		String ext = nii.getExtensionString();
		if (ext == null) return;
		String[] lines = ext.trim().split("\n");
		labels = new String[lines.length][];
		for (int i=0; i<lines.length; ++i) {
			labels[i] = lines[i].split("\\.");
		}
		atlas = nii;
		loaded = true;
	}

	/**
	 * Returns the levels of the label at mm coordinate (x,y,z) in Talairach space, or null when
	 * nothing is loaded or the point is off the atlas grid. With grayOnly, a voxel that is not
	 * gray matter gives the label of the nearest gray-matter voxel within 5 mm instead, or null
	 * when there is none.
	 */
	public String[] getLabel(float x, float y, float z, boolean grayOnly) {
		if (!loaded) return null;
		int index = atlas.getIndex(new Foci(x, y, z));
		if (index < 0) return null;
		String[] label = getLabel(index);
		if (!grayOnly || isGray(label)) return label;
		float[] size = atlas.getVoxelSizes();
		String[] best = null;
		float bestDist = GRAY_RADIUS * GRAY_RADIUS;
		int r = (int) Math.ceil(GRAY_RADIUS / Math.abs(size[1]));
		for (int dk=-r; dk<=r; ++dk) {
			for (int dj=-r; dj<=r; ++dj) {
				for (int di=-r; di<=r; ++di) {
					float dx = di * size[1], dy = dj * size[2], dz = dk * size[3];
					float d = dx * dx + dy * dy + dz * dz;
					if (d > bestDist) continue;
					int i = atlas.getIndex(new Foci(x + dx, y + dy, z + dz));
					if (i < 0) continue;
					String[] l = getLabel(i);
					if (isGray(l)) {
						best = l;
						bestDist = d;
					}
				}
			}
		}
		return best;
	}

	private String[] getLabel(int index) {
		return labels[atlas.getVoxelIntValue(index)];
	}

	private static boolean isGray(String[] label) {
		return Arrays.asList(label).contains("Gray Matter");
	}
}
