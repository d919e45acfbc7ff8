package org.vallavik.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Static text and file helpers.
 */
public class StringUtilities {

	/**
	 * @param f text file
	 * @return the lines of f without line terminators, or null when f cannot be read
	 */
	public static String[] readLines(File f) {
		// FileReader decodes with the platform default charset.
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = in.readLine()) != null) lines.add(line);
			return lines.toArray(new String[lines.size()]);
		} catch (Exception e) {
			System.err.println("StringUtilities.readLines: unable to read " + f);
			return null;
		}
	}

	/**
	 * Writes one line per element.
	 * 
	 * @return true on success
	 */
	public static boolean writeLines(File f, String[] lines) {
		// The file is created, or emptied when it exists.
		try (PrintWriter out = new PrintWriter(f)) {
			for (String line : lines) out.println(line);
			// PrintWriter swallows write errors; checkError is the only way they show.
			return !out.checkError();
		} catch (Exception e) {
			System.err.println("StringUtilities.writeLines: unable to write " + f);
			return false;
		}
	}

	/**
	 * @return each non-blank line of f split into its tab or whitespace separated tokens, or null
	 *         when f cannot be read
	 */
	public static String[][] scanLines(File f) {
		String[] lines = readLines(f);
		if (lines == null) return null;
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (String line : lines) {
			if (line.trim().length() == 0) continue;
			// Trimmed first so leading white space gives no empty first token.
			rows.add(line.trim().split("\\s+"));
		}
		return rows.toArray(new String[rows.size()][]);
	}

	/**
	 * @return value rounded half up to the given decimals, as plain text without trailing zeros,
	 *         e.g. round(2.25, 1) is "2.3" and round(10.0, 1) is "10"
	 */
	public static String round(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
		// Going through Double.toString rounds the printed value: 0.15 gives "0.2" at one decimal,
		// where new BigDecimal(0.15), just below 0.15, would give "0.1".
		BigDecimal d = new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP);
		// toPlainString because stripTrailingZeros alone turns 10 into 1E+1.
		return d.stripTrailingZeros().toPlainString();
	}

	/**
	 * @return the path of f relative to the working directory (user.dir), for display; "." for
	 * the working directory itself
	 */
	public static String relativePath(File f) {
		String r = relativePath(new File(System.getProperty("user.dir")), f);
		// relativize gives an empty path when f is the working directory itself.
		return r.isEmpty() ? "." : r;
	}

	/**
	 * @return the path of target relative to the directory base, or target's absolute path when
	 *         no relative path exists; never null
	 */
	public static String relativePath(File base, File target) {
		try {
			// Both sides are normalized so "." and ".." parts do not show in the result.
			// relativize throws when the paths have different roots, such as two Windows drives.
			return base.getAbsoluteFile().toPath().normalize()
					.relativize(target.getAbsoluteFile().toPath().normalize()).toString();
		} catch (Exception e) {
			return target.getAbsolutePath();
		}
	}

	/**
	 * Reads a short text, such as a version number, from the web. Fails quietly after a few
	 * seconds when the address cannot be reached.
	 * 
	 * @return the body of url, trimmed, or null on failure
	 */
	public static String readOnlineString(String url) {
		try {
			URLConnection c = new URL(url).openConnection();
			// Both timeouts are 3000 ms, so an unreachable host fails in about 3 seconds, and a
			// stalled read after 3 more.
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			StringBuilder s = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) s.append(line).append('\n');
			}
			// Lines are joined with '\n'; trim drops the last one and any surrounding blanks.
			return s.toString().trim();
		} catch (Exception e) {
			return null;
		}
	}
}
