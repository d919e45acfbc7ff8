package org.vallavik.meta;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.vallavik.gui.MessageDialog;
import org.vallavik.util.VallaVikPrefs;

/**
 * Drives GingerALE as a user does: its actions run on the event thread, and the test thread
 * answers the file choosers and message boxes they open. The pom points the preferences store
 * and user.home of the tests at the build folder.
 */
class GingerTestHelper {

	/**
	 * Empties the stored preferences; output, current folder and update site go to dir.
	 */
	static GingerPrefs freshPrefs(File dir) throws Exception {
		// Cleared so that settings stored by an earlier test don't reach this one.
		VallaVikPrefs.getVallaVikNode("GingerALE").clear();
		GingerPrefs p = new GingerPrefs();
		p.setOutputDir(dir.getPath());
		p.setCurrentDir(dir.getPath());
		p.setCheckForUpdates(false);
		// The value 0.001 puts "_p0.001" in the output names the tests wait for.
		p.setThresholdMethod(1);
		p.setThresholdValue(0.001f);
		// The update check then looks in dir, where a test can put version.txt.
		GingerALE.url = dir.toURI().toString();
		return p;
	}

	/**
	 * Writes n experiments of five foci near four centres, seeded by the first experiment's number.
	 */
	static File foci(File dir, String name, int first, int n, String ref) throws IOException {
		int[][] c = { { -40, -20, 50 }, { 40, -60, -10 }, { 0, 10, 40 }, { -30, 20, 0 } };
		// Seeded by first, so the same call writes the same file. Each coordinate moves -4..4 from
		// its centre.
		Random r = new Random(first);
		StringBuilder s = new StringBuilder(ref == null ? "" : "// Reference=" + ref + "\n");
		for (int e = first; e < first + n; e++) {
			// Each experiment starts after a blank line with "// Study e", which tests cut on.
			// Subjects is 10+e.
			s.append("\n// Study ").append(e).append("\n// Subjects=").append(10 + e).append('\n');
			for (int k = 0; k < 5; k++) {
				// Five foci over four centres: focus k of experiment e uses centre (e+k) mod 4, so
				// one centre gets two foci.
				int[] p = c[(e + k) % 4];
				for (int j = 0; j < 3; j++) {
					s.append(p[j] + r.nextInt(9) - 4).append(j < 2 ? '\t' : '\n');
				}
			}
		}
		File f = new File(dir, name);
		Files.write(f.toPath(), s.toString().getBytes());
		return f;
	}

	static GingerFrame frame(GingerALE g) throws Exception {
		Field f = GingerALE.class.getDeclaredField("frame");
		f.setAccessible(true);
		return (GingerFrame) f.get(g);
	}

	/** Runs an action on the event thread, as a click does, without waiting for it. */
	static void act(GingerALE g, String action) {
		// invokeLater, not invokeAndWait: the action may open a modal dialog that only the test
		// thread can answer, and waiting would block that thread.
		SwingUtilities.invokeLater(() -> g.doAction(action));
	}

	/** Clicks the button or menu item with this name or text, on the event thread. */
	static void click(Container c, String nameOrText) {
		AbstractButton b = find(c, AbstractButton.class,
				x -> nameOrText.equals(x.getName()) || nameOrText.equals(x.getText()));
		// b::doClick evaluates b at once, so a missing button fails here with a
		// NullPointerException.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Picks a file in the next file chooser. */
	static void choose(File f) {
		Window w = waitWindow(Window.class, x -> find(x, JFileChooser.class, y -> true) != null);
		JFileChooser c = find(w, JFileChooser.class, y -> true);
		SwingUtilities.invokeLater(() -> {
			c.setSelectedFile(f);
			c.approveSelection();
		});
		// Waiting for the chooser to close keeps the next choose from finding the same one.
		waitFor(() -> !w.isShowing());
	}

	/** Presses a button of the next message box and returns its text. */
	static String answer(String button) {
		MessageDialog m = waitWindow(MessageDialog.class, x -> true);
		// Read before pressing, since the press closes the box.
		String text = text(m);
		click(m, button);
		waitFor(() -> !m.isShowing());
		return text;
	}

	/** All text shown in a component. */
	static String text(Component c) {
		String s = "";
		if (c instanceof JTextComponent) {
			// The newline after each text lets tests match a whole line, as with name + "\n".
			s = ((JTextComponent) c).getText() + "\n";
		} else if (c instanceof JLabel) {
			s = ((JLabel) c).getText() + "\n";
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				s += text(k);
			}
		}
		return s;
	}

	/** The first showing window of a type that passes a test, waited for up to 60 s. */
	static <T extends Window> T waitWindow(Class<T> type, Predicate<T> p) {
		// An array, because the lambda can't assign a local.
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && type.isInstance(w) && p.test(type.cast(w))) {
					found[0] = w;
					return true;
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	/** The first component of a type (menu items included) that passes a test, or null. */
	static <T> T find(Component c, Class<T> type, Predicate<T> p) {
		if (type.isInstance(c) && p.test(type.cast(c))) {
			return type.cast(c);
		}
		// A JMenu keeps its items in its popup, not in getComponents.
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component k : kids) {
			T t = find(k, type, p);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Waits up to 60 s for a condition. */
	static void waitFor(BooleanSupplier b) {
		long end = System.currentTimeMillis() + 60000;
		while (!b.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the Start ALE button is back and the file is there. */
	static void waitDone(GingerFrame f, File out) {
		AbstractButton b = find(f, AbstractButton.class, x -> "Start ALE".equals(x.getName()));
		// The file can exist before the run ends. The button reads "Start ALE" again only when the
		// run is done.
		waitFor(() -> out.exists() && "Start ALE".equals(b.getText()));
	}

	/** Closes every window. */
	static void closeAll() throws Exception {
		// invokeAndWait, so every window is gone before the next test starts.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Whether the menu item or button with this action name is enabled. */
	static boolean enabled(GingerFrame f, String action) {
		return find(f, AbstractButton.class, x -> action.equals(x.getName())).isEnabled();
	}

	static JMenuItem item(GingerFrame f, String action) {
		return find(f, JMenuItem.class, x -> action.equals(x.getName()));
	}
}
