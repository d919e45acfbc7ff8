package org.vallavik.util;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foci grouped into experiments, each with a comment, a subject count and a FWHM, plus the list's
 * name, source file and reference space.
 * <p>
 * The foci text file: lines starting with "//" are comments. "// Reference=MNI" or
 * "// Reference=Talairach" declares the space, "// Subjects=N" gives an experiment's subject
 * count. An experiment is a run of "//" header lines (its comment is the header text other than
 * Reference and Subjects) followed by focus lines of three numbers, x y z in mm, separated by tabs
 * or spaces. A blank line ends an experiment. Any other line is a read error and is skipped.
 * <p>
 * Foci have a flat index 0..size()-1 in experiment order, and a pair (experiment, focus).
 */
public class FociList {
	/** Foci this close (mm) count as the same focus when matching experiments approximately. */
	private static final float TOLERANCE = 1.0f;
	/**
	 * Matched on the text after "//", case ignored; the value is only searched for MNI and TAL, so
	 * one line may set both.
	 */
	private static final Pattern REFERENCE = Pattern.compile("(?i)reference\\s*=\\s*(.*)");
	/**
	 * At most 9 digits, so parseInt cannot overflow; a longer count does not match and is kept as
	 * comment text.
	 */
	private static final Pattern SUBJECTS = Pattern.compile("(?i)subjects\\s*=\\s*(\\d{1,9})");

	/** One experiment: its foci, comment, subject count (negative: unknown) and FWHM. */
	private static class Experiment {
		ArrayList<Foci> foci = new ArrayList<Foci>();
		String comment = "";
		int subjects = -1;
		double fwhm = Double.NaN; // NaN: from the subject count

		Experiment copy() {
			Experiment e = new Experiment();
			for (Foci f : foci) e.foci.add(copy(f));
			e.comment = comment;
			e.subjects = subjects;
			e.fwhm = fwhm;
			return e;
		}

		static Foci copy(Foci f) {
			Foci c = new Foci(f.x, f.y, f.z);
			c.value = f.value;
			return c;
		}
	}

	private ArrayList<Experiment> exps = new ArrayList<Experiment>();
	/**
	 * Example: foci counts 3, 0, 2 give {0, 3, 3, 5}. Any change to the experiments or their foci
	 * counts must reset this to null.
	 */
	private int[] starts = null; // flat index of each experiment's first focus, then size()
	private String name = null;
	private File file = null;
	private boolean mni = false, tal = false;
	private String readErrors = null;
	private boolean fake = false;

	/**
	 * An empty list, to be filled by read or setSize.
	 */
	public FociList() {
	}

	/**
	 * A copy of src: experiments, foci, comments, subjects, FWHM, name, file and space. Changing
	 * the copy leaves src unchanged.
	 */
	public FociList(FociList src) {
		copyHeader(src);
		// Each experiment and focus is copied, so no Foci is shared with src.
		for (Experiment e : src.exps) exps.add(e.copy());
	}

	/**
	 * A list holding only experiment expIndex of src, which becomes experiment 0.
	 */
	public FociList(FociList src, int expIndex) {
		copyHeader(src);
		exps.add(src.exps.get(expIndex).copy());
	}

	private void copyHeader(FociList src) {
		name = src.name;
		file = src.file;
		mni = src.mni;
		tal = src.tal;
		readErrors = src.readErrors;
		fake = src.fake;
	}

	/**
	 * Reads a foci text file. Failure shows as size() < 1; unparsable lines go to getReadErrors.
	 * The list is named after the file.
	 */
	public void read(File f) {
		file = f;
		name = f.getName();
		String[] lines = StringUtilities.readLines(f);
		// A null from readLines reads as no lines: an empty list that still has the file's name.
		read(lines == null ? new String[0] : lines);
	}

	/**
	 * Reads the lines of a foci text, e.g. the foci block of a NIfTI extension. The previous
	 * experiments and space are dropped.
	 */
	public void read(String[] lines) {
		exps = new ArrayList<Experiment>();
		// Dropped with exps, as the cached starts describe the old experiments.
		starts = null;
		mni = false;
		tal = false;
		readErrors = null;
		fake = false;
		Experiment current = null;
		for (String raw : lines) {
			String line = raw.trim();
			if (line.length() == 0) {
				// A focus line after it opens a new experiment with no header.
				current = null; // a blank line ends an experiment
				continue;
			}
			if (line.startsWith("//")) {
				String text = line.substring(2).trim();
				Matcher m = REFERENCE.matcher(text);
				if (m.matches()) {
					String space = m.group(1).toUpperCase();
					if (space.contains("MNI")) mni = true;
					if (space.contains("TAL")) tal = true;
					// Reference lines neither open an experiment nor join a comment.
					continue;
				}
				// a header line after foci starts the next experiment
				if (current == null || current.foci.size() > 0) {
					current = new Experiment();
					exps.add(current);
				}
				m = SUBJECTS.matcher(text);
				// A later Subjects line overrides an earlier one; an empty "//" opens an
				// experiment but adds no comment.
				if (m.matches()) current.subjects = Integer.parseInt(m.group(1));
				else if (text.length() > 0)
					current.comment = current.comment.length() == 0 ? text : current.comment + " " + text;
				continue;
			}
			Foci f = parseFocus(line);
			if (f == null) {
				// The untrimmed line is kept.
				readErrors = (readErrors == null) ? raw : readErrors + "\n" + raw;
				continue;
			}
			// Foci with no header before them form an experiment with an empty comment and unknown
			// subjects.
			if (current == null) {
				current = new Experiment();
				exps.add(current);
			}
			current.foci.add(f);
		}
	}

	private static Foci parseFocus(String line) {
		// line is trimmed, so any run of tabs or spaces splits it; "10 -4.5 0" parses, "10,-4.5,0"
		// is an error.
		String[] parts = line.split("\\s+");
		if (parts.length != 3) return null;
		try {
			return new Foci(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Saves the list as a foci text file that read(File) reads back.
	 */
	public void write(File f) {
		if (!StringUtilities.writeLines(f, toString().split("\n")))
			System.err.println("FociList.write: unable to write " + f);
	}

	/**
	 * @return the list as foci text (see the class comment); read gives back an equal list
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (mni) s.append("// Reference=MNI\n");
		if (tal) s.append("// Reference=Talairach\n");
		for (Experiment e : exps) {
			// The blank line ends the previous experiment; without it these headers would join an
			// experiment that has no foci yet.
			if (s.length() > 0) s.append("\n");
			if (e.comment.length() > 0) s.append("// ").append(e.comment).append("\n");
			if (e.subjects >= 0) s.append("// Subjects=").append(e.subjects).append("\n");
			// An experiment with neither comment nor subjects still gets a header, so an
			// experiment without foci survives a write and read.
			if (e.comment.length() == 0 && e.subjects < 0) s.append("//\n");
			for (Foci f : e.foci) s.append(f.getString("\t")).append("\n");
		}
		return s.toString();
	}

	/**
	 * Prints the list as foci text to stdout.
	 */
	public void print() {
		System.out.print(toString());
	}

	private int[] getStarts() {
		if (starts == null) {
			starts = new int[exps.size() + 1];
			for (int e = 0; e < exps.size(); e++) starts[e + 1] = starts[e] + exps.get(e).foci.size();
		}
		return starts;
	}

	/** @return the experiment holding flat index i */
	private int getExperimentOf(int i) {
		int[] s = getStarts();
		int lo = 0, hi = exps.size() - 1;
		while (lo < hi) {
			// Upper middle, so the loop ends when hi = lo + 1. The result is the last experiment
			// starting at or before i, which skips empty ones: with starts {0, 3, 3, 5}, i = 3
			// gives experiment 2.
			int mid = (lo + hi + 1) / 2;
			if (s[mid] <= i) lo = mid;
			else hi = mid - 1;
		}
		return lo;
	}

	/** @return total number of foci in all experiments */
	public int size() {
		int[] s = getStarts();
		return s[s.length - 1];
	}

	/** @return total number of foci, the same as size() */
	public int getSize() {
		return size();
	}

	/** @return true when the list holds no foci */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** @return number of experiments */
	public int getCount() {
		return exps.size();
	}

	/** @return number of foci in experiment exp */
	public int getCount(int exp) {
		return exps.get(exp).foci.size();
	}

	/** @return the focus at flat index i */
	public Foci getFoci(int i) {
		int e = getExperimentOf(i);
		return exps.get(e).foci.get(i - getStarts()[e]);
	}

	/** @return the focus at flat index i, the same as getFoci(i) */
	public Foci get(int i) {
		return getFoci(i);
	}

	/** @return focus l of experiment exp */
	public Foci getFoci(int exp, int l) {
		return exps.get(exp).foci.get(l);
	}

	/** Replaces the focus at flat index i. */
	public void setFoci(int i, Foci f) {
		int e = getExperimentOf(i);
		// Replacing a focus keeps the counts, so starts stays valid.
		exps.get(e).foci.set(i - getStarts()[e], f);
	}

	/** Replaces focus l of experiment exp. */
	public void setFoci(int exp, int l, Foci f) {
		exps.get(exp).foci.set(l, f);
	}

	/**
	 * Makes the list one experiment of n empty slots, to be filled by setFoci(i, f).
	 */
	public void setSize(int n) {
		Experiment e = new Experiment();
		// The slots stay null until filled, yet size() counts them at once; name, file and space
		// are kept.
		for (int i = 0; i < n; i++) e.foci.add(null);
		exps = new ArrayList<Experiment>();
		exps.add(e);
		starts = null;
	}

	/**
	 * Sets the experiment count to n, for pre-computed maps: experiments without foci are added,
	 * or the last ones dropped. The list is then fake: its foci no longer describe the maps.
	 */
	public void setExperiments(int n) {
		while (exps.size() < n) exps.add(new Experiment());
		while (exps.size() > n) exps.remove(exps.size() - 1);
		starts = null;
		fake = true;
	}

	/** @return true when setExperiments made this list, so its foci are not written to images */
	public boolean isFake() {
		return fake;
	}

	/** @return the list name (the file name for lists read from a file), or null */
	public String getName() {
		return name;
	}

	/** Sets the list name, e.g. the image name for lists read from a NIfTI extension. */
	public void setName(String name) {
		this.name = name;
	}

	/** @return the file the list was read from, or null */
	public File getFile() {
		return file;
	}

	/** @return null when every line parsed, otherwise the failed lines joined by "\n" */
	public String getReadErrors() {
		return readErrors;
	}

	/** @return the comment of experiment exp */
	public String getComment(int exp) {
		return exps.get(exp).comment;
	}

	/** @return the subject count of experiment exp; negative means unknown */
	public int getSubjectsByExperiment(int exp) {
		return exps.get(exp).subjects;
	}

	/** @return true when no subject count is unknown */
	public boolean hasAllSubjectData() {
		for (Experiment e : exps) {
			if (e.subjects < 0) return false;
		}
		return true;
	}

	/** Sets unknown subject counts to 1. */
	public void assumeSubjects() {
		for (Experiment e : exps) {
			if (e.subjects < 0) e.subjects = 1;
		}
	}

	/** Sets one FWHM (mm) per experiment. */
	public void setFWHM(double[] fwhm) {
		// Covers the first fwhm.length experiments; the rest keep their FWHM. An array longer than
		// the experiment count throws.
		for (int i = 0; i < fwhm.length; i++) exps.get(i).fwhm = fwhm[i];
	}

	/**
	 * @return the FWHM (mm) of experiment exp: the value set by setFWHM, or else the one its
	 *         subject count gives (unknown counts as one subject)
	 */
	public double getFWHM(int exp) {
		Experiment e = exps.get(exp);
		if (!Double.isNaN(e.fwhm)) return e.fwhm;
		return MetaAnalysisTools.getFwhmBySubject(e.subjects);
	}

	/** @return "MNI" or "Talairach" as declared, "MNI/Talairach" for both, or null for none */
	public String getReferenceSpace() {
		if (mni && tal) return "MNI/Talairach";
		if (mni) return "MNI";
		if (tal) return "Talairach";
		return null;
	}

	/** @return true when the list declares MNI space */
	public boolean getReferenceMNI() {
		return mni;
	}

	/** @return true when the list declares Talairach space */
	public boolean getReferenceTalairach() {
		return tal;
	}

	/** @return true when some experiment has no foci */
	public boolean containsEmptyExperiment() {
		for (Experiment e : exps) {
			if (e.foci.size() == 0) return true;
		}
		return false;
	}

	/**
	 * Experiments match when they have the same number of foci (at least one) and the same foci:
	 * equal and in the same order, or, when approximate, each focus within TOLERANCE mm of one in
	 * the other experiment, in any order.
	 */
	private static boolean matches(Experiment a, Experiment b, boolean approximate) {
		int n = a.foci.size();
		// Experiments without foci never match, not even each other, so they are never reported as
		// duplicates.
		if (n == 0 || n != b.foci.size()) return false;
		if (!approximate) return sameFoci(a, b);
		// Checked both ways, but foci are not paired one to one: {A, A, B} and {A, B, B} match.
		return covers(a, b) && covers(b, a);
	}

	private static boolean sameFoci(Experiment a, Experiment b) {
		if (a.foci.size() != b.foci.size()) return false;
		for (int i = 0; i < a.foci.size(); i++) {
			Foci fa = a.foci.get(i), fb = b.foci.get(i);
			// Exact float comparison of coordinates; value is not compared.
			if (fa.x != fb.x || fa.y != fb.y || fa.z != fb.z) return false;
		}
		return true;
	}

	private static boolean covers(Experiment a, Experiment b) {
		for (Foci fa : a.foci) {
			boolean found = false;
			for (Foci fb : b.foci) {
				// Inclusive: foci exactly 1 mm apart still count as the same.
				if (fa.getDistance(fb) <= TOLERANCE) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return true;
	}

	/** @return index in list of the first experiment matching e, skipping skip, or -1 */
	private static int findMatch(Experiment e, FociList list, int skip, boolean approximate) {
		for (int j = 0; j < list.exps.size(); j++) {
			if (j != skip && matches(e, list.exps.get(j), approximate)) return j;
		}
		return -1;
	}

	/**
	 * Duplicate chains within the list: entry i is the index of the next experiment after i that
	 * duplicates it, or -1 at the end of a chain. [2, -1, 4, -1, -1] is one group 0, 2, 4.
	 */
	public int[] getDuplicateIndices(boolean approximate) {
		int n = exps.size();
		int[] index = new int[n];
		for (int i = 0; i < n; i++) {
			index[i] = -1;
			for (int j = i + 1; j < n; j++) {
				// Only the first later match is kept, which links each experiment to the next in
				// its chain.
				if (matches(exps.get(i), exps.get(j), approximate)) {
					index[i] = j;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * One entry per experiment of this list: the index of the first matching experiment in other,
	 * or -1. With other == this an experiment does not match itself.
	 */
	public int[] getDuplicateIndices(FociList other, boolean approximate) {
		int[] index = new int[exps.size()];
		for (int i = 0; i < index.length; i++)
			index[i] = findMatch(exps.get(i), other, other == this ? i : -1, approximate);
		return index;
	}

	/** @return true when no two experiments are duplicates */
	public boolean isUniqueSet(boolean approximate) {
		for (int i : getDuplicateIndices(approximate)) {
			if (i != -1) return false;
		}
		return true;
	}

	/** @return true when every experiment of sub has a match here */
	public boolean isSuperSetOf(FociList sub, boolean approximate) {
		for (Experiment e : sub.exps) {
			if (findMatch(e, this, -1, approximate) == -1) return false;
		}
		return true;
	}

	/** @return true when every experiment here has an approximate match in sup */
	public boolean isSubsetOf(FociList sup) {
		// Always approximate, unlike isSuperSetOf.
		return sup.isSuperSetOf(this, true);
	}

	/**
	 * Content equality: the same experiments in the same order, with the same foci and subject
	 * counts. Names, comments and files are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FociList)) return false;
		FociList other = (FociList) o;
		if (exps.size() != other.exps.size()) return false;
		for (int i = 0; i < exps.size(); i++) {
			Experiment a = exps.get(i), b = other.exps.get(i);
			if (a.subjects != b.subjects || !sameFoci(a, b)) return false;
		}
		return true;
	}

	/**
	 * @return a new list without the experiments that have no foci, or null for null; l is
	 *         unchanged
	 */
	public static FociList trim(FociList l) {
		if (l == null) return null;
		FociList out = new FociList();
		out.copyHeader(l);
		for (Experiment e : l.exps) {
			if (e.foci.size() > 0) out.exps.add(e.copy());
		}
		return out;
	}

	/**
	 * @return a new list of the foci whose flat index has keep[i] true; every experiment stays,
	 *         in place, even when it keeps no foci
	 */
	public static FociList subset(FociList l, boolean[] keep) {
		FociList out = new FociList();
		out.copyHeader(l);
		int i = 0;
		for (Experiment e : l.exps) {
			Experiment c = e.copy();
			c.foci.clear();
			for (Foci f : e.foci) {
				// keep is indexed by flat index and needs at least size() entries.
				if (keep[i++]) c.foci.add(Experiment.copy(f));
			}
			out.exps.add(c);
		}
		return out;
	}

	/** @return the pooled list of a and b, with experiments of b that match one of a left out */
	public static FociList merge(FociList a, FociList b) {
		return merge(a, b, true);
	}

	/**
	 * @return a's experiments, then those of b that have no match in a, so shared experiments are
	 *         counted once; null when they declare different spaces
	 */
	public static FociList merge(FociList a, FociList b, boolean approximate) {
		// Spaces must agree only when both lists declare one; a list with no space merges with
		// any.
		if ((a.mni || a.tal) && (b.mni || b.tal) && (a.mni != b.mni || a.tal != b.tal)) return null;
		FociList out = pool(a, b);
		for (Experiment e : b.exps) {
			// b's experiments are checked only against a, so duplicates within b, or within a, all
			// stay.
			if (findMatch(e, a, -1, approximate) == -1) out.exps.add(e.copy());
		}
		return out;
	}

	/** @return a's experiments then b's, without removing duplicates */
	public static FociList append(FociList a, FociList b) {
		FociList out = pool(a, b);
		for (Experiment e : b.exps) out.exps.add(e.copy());
		return out;
	}

	/** A new unnamed list with a's experiments and the spaces of a and b. */
	private static FociList pool(FociList a, FociList b) {
		FociList out = new FociList();
		// The result has no name, file or read errors, and is not fake.
		out.mni = a.mni || b.mni;
		out.tal = a.tal || b.tal;
		for (Experiment e : a.exps) out.exps.add(e.copy());
		return out;
	}
}
