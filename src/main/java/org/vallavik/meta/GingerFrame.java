package org.vallavik.meta;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.vallavik.gui.JFloatField;
import org.vallavik.gui.MessageDialog;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.Version;

/**
 * The main window: menus whose items carry the action names GingerALE.doAction handles, the
 * choice between one data set and a contrast of two, the inputs, mask and threshold settings,
 * the Start button (Cancel while a step runs) and the progress. GingerALE fills it and reads it.
 */
public class GingerFrame extends JFrame implements ActionListener {

	/** The running program's version, shown in the About box and compared with the online one. */
	private static final Version VERSION = new Version("1.0");

	/** Names of the threshold methods 1 to 5. */
	private static final String[] NAMES = { "Uncorrected P", "FDR pN", "FDR pID",
			"Cluster-level FWE", "Voxel-level FWE" };

	private final GingerALE ginger;
	private boolean contrast = false;
	/** The step running, STEP_NONE for none. */
	private int running = GingerALE.STEP_NONE;
	/** The foci name, and the default prefix from the preferences. */
	private String prefix, fallback;
	private String name1, name2, name3, rdnaPrefix;
	private boolean hasFoci;

	private JMenuItem openFoci, open1, open2, openPooled, mergeFoci, fociImage;
	private JCheckBoxMenuItem checkForUpdates = new JCheckBoxMenuItem("Check For Updates");
	private JRadioButton single = new JRadioButton("Single Study", true);
	private JRadioButton twoSets = new JRadioButton("Contrast Studies", false);
	private JLabel mask = new JLabel(), space = new JLabel(), output = new JLabel();
	private JLabel[] names = new JLabel[4], labels = new JLabel[4];
	private JPanel[] inputRows = new JPanel[4];
	private JComboBox<String> method = new JComboBox<String>();
	private JComboBox<String> clusterMethod = new JComboBox<String>();
	private JFloatField value = new JFloatField(6, "", 8), clusterValue = new JFloatField(6, "", 8);
	private JFloatField volume = new JFloatField(0, "", 8), thresholdPerms = new JFloatField(0, "", 8);
	private JFloatField contrastPerms = new JFloatField(0, "", 8);
	private JFloatField clique = new JFloatField(6, "0.001", 8), subnet = new JFloatField(6, "0", 8);
	private JPanel clusterRow, volumeRow, threshPermRow, contrastPermRow;
	private JButton startALE = new JButton("Start ALE"), startRDNA = new JButton("Start RDNA");
	private JProgressBar progress = new JProgressBar(0, 1000);
	private JLabel progressText = new JLabel(" ");

	/**
	 * Builds the window; GingerALE listens to its menu items and buttons.
	 * @param ginger the program
	 */
	public GingerFrame(GingerALE ginger) {
		super("GingerALE");
		this.ginger = ginger;

		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		openFoci = item(file, "Open Foci...", GingerALE.ACTION_OPEN_FOCI);
		open1 = item(file, "Open Data Set 1...", GingerALE.ACTION_OPEN_POOL1);
		open2 = item(file, "Open Data Set 2...", GingerALE.ACTION_OPEN_POOL2);
		openPooled = item(file, "Open Pooled Data Sets...", GingerALE.ACTION_OPEN_EXTRA);
		item(file, "Clear Foci", "Clear Foci");
		file.addSeparator();
		item(file, "Save Data History...", "Save Data History");
		mergeFoci = item(file, "Merge Foci...", "Merge Foci");
		fociImage = item(file, "Foci Image...", "Foci Image");
		item(file, "Convert Foci...", "Convert");
		if (GingerALE.showRDNA) {
			item(file, "Open expTable...", "Open expTable");
		}
		if (GingerALE.debug) {
			item(file, "Print Headers", "Print Headers");
			item(file, "Test Output", "Test Output");
			item(file, "Test", "Test");
		}
		file.addSeparator();
		item(file, "Preferences...", "Show Preferences");
		item(file, "Quit", "Quit");
		bar.add(file);
		JMenu help = new JMenu("Help");
		item(help, "About GingerALE", "Show About");
		item(help, "Manual", "Show Manual");
		item(help, "ReadMe", "Show ReadMe");
		item(help, "License", "Show License");
		item(help, "Website", "Show Website");
		help.addSeparator();
		// GingerALE tells menu items apart by name, as with the items made by item().
		checkForUpdates.setName("Check For Updates");
		checkForUpdates.addActionListener(ginger);
		help.add(checkForUpdates);
		bar.add(help);
		setJMenuBar(bar);

		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		ButtonGroup mode = new ButtonGroup();
		mode.add(single);
		mode.add(twoSets);
		row(main, "Analysis:", single, twoSets);
		row(main, "Mask:", mask);
		row(main, "Coordinate space:", space);
		String[] inputs = { "Foci:", "Data Set 1:", "Data Set 2:", "Pooled Data:" };
		for (int i = 0; i < 4; i++) {
			names[i] = new JLabel();
			labels[i] = new JLabel();
			inputRows[i] = row(main, inputs[i], names[i], labels[i]);
		}
		row(main, "Thresholding method:", method, value);
		clusterRow = row(main, "Cluster-forming threshold:", clusterMethod, clusterValue);
		volumeRow = row(main, "Min. cluster volume (mm\u00b3):", volume);
		threshPermRow = row(main, "Threshold permutations:", thresholdPerms);
		contrastPermRow = row(main, "Contrast permutations:", contrastPerms);
		// The RDNA rows exist even when hidden, so their getters always have a field to read.
		row(main, "Clique threshold:", clique).setVisible(GingerALE.showRDNA);
		row(main, "Subnet threshold:", subnet).setVisible(GingerALE.showRDNA);
		row(main, "Output:", output);
		startALE.setName("Start ALE");
		startRDNA.setName("Start RDNA");
		startRDNA.setVisible(GingerALE.showRDNA);
		row(main, "", startALE, startRDNA);
		progress.setStringPainted(true);
		row(main, "Progress:", progress);
		row(main, "", progressText);
		main.add(Box.createVerticalGlue());
		setContentPane(main);

		// This runs before any listener is added and with no method chosen yet, so both lists
		// start at their first item.
		setFdrVisible(false);
		pack(); // with every row shown, so either mode fits
		setSize(Math.max(getWidth(), 600), getHeight());
		// applyMode runs after pack, so the rows it hides still count in the packed height.
		applyMode();

		// Listeners come last, so building the window calls nothing in GingerALE.
		single.addActionListener(this);
		twoSets.addActionListener(this);
		startALE.addActionListener(this);
		startRDNA.addActionListener(this);
		method.addActionListener(this);
		clusterMethod.addActionListener(this);
		// JTextField.setText removes and then inserts text, so every setter below that calls
		// setFloat also calls saveSettings, up to twice.
		DocumentListener changed = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				ginger.saveSettings();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				ginger.saveSettings();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				ginger.saveSettings();
			}
		};
		// clique and subnet are not in this list, so typing there does not call saveSettings.
		JFloatField[] fields = { value, clusterValue, volume, thresholdPerms, contrastPerms };
		for (JFloatField f : fields) {
			f.getDocument().addDocumentListener(changed);
		}
		// The window is not closed here; closing only calls ginger.quit.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ginger.quit();
			}
		});
	}

	/**
	 * Applies the stored window place and size and the update tick.
	 * @param prefs the preferences
	 */
	public void setDefaultValues(GingerPrefs prefs) {
		int[] w = prefs.getWindowProperties();
		if (w != null) {
			setBounds(w[0], w[1], w[2], w[3]);
		} else {
			setLocationRelativeTo(null);
		}
		checkForUpdates.setSelected(prefs.getCheckForUpdates());
	}

	/**
	 * Compares the online version with this one in the background. Asked by the user, it always
	 * says what it found; at start it speaks only of a newer version, and only logs a failure.
	 * @param userAsked true when chosen from the menu
	 */
	public void checkForUpdate(boolean userAsked) {
		// The check runs off the event thread, and the dialog is built on it through invokeLater.
		// The dialog is modeless, so nothing waits on it.
		new Thread("checkForUpdate") {
			@Override
			public void run() {
				Version online = ginger.getOnlineVersion();
				// An unreachable site (null) never counts as newer.
				boolean newer = online != null && online.compareTo(VERSION) > 0;
				String msg;
				if (online == null) {
					msg = "Could not reach the update site to look for a newer version.";
				} else if (newer) {
					msg = "GingerALE " + online + " is available (this is " + VERSION + ").";
				} else {
					msg = "GingerALE " + VERSION + " is the latest version.";
				}
				// At start, a failure or an up-to-date version only goes to the log.
				if (!userAsked && !newer) {
					System.err.println("GingerFrame.checkForUpdate: " + msg);
					return;
				}
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						MessageDialog m = new MessageDialog(GingerFrame.this);
						if (online == null) {
							m.setIconWarning();
						} else {
							m.setIconInformation();
						}
						m.setOneButton("Check For Updates", msg, MessageDialog.OKAY, false);
					}
				});
			}
		}.start();
	}

	/** @return whether "Check For Updates" is ticked */
	public boolean getCheckForUpdates() {
		return checkForUpdates.isSelected();
	}

	/** @return the window's x, y, width and height */
	public int[] getWindowProperties() {
		Rectangle b = getBounds();
		return new int[] { b.x, b.y, b.width, b.height };
	}

	/** Shows the About box. */
	public void showAbout() {
		MessageDialog m = new MessageDialog(this);
		m.setIconInformation();
		m.setOneButton("About GingerALE", "GingerALE " + VERSION + "\n"
				+ "Activation likelihood estimation (ALE) for coordinate-based meta-analysis\n"
				+ GingerALE.url, MessageDialog.OKAY, true);
	}

	/** @param info "name\tvoxels\tspace\t(XxYxZ)", or "null" when no mask is loaded */
	public void setMaskInfo(String info) {
		String[] s = info.split("\t");
		// "null" splits into one part and shows "none". "brain\t902629\tMNI\t(91x109x91)" shows
		// "brain  (902629 voxels, 91x109x91)"; s[2] is not shown.
		String text = s.length < 4 ? "none"
				: s[0] + "  (" + s[1] + " voxels, " + s[3].replaceAll("[()]", "") + ")";
		onEdt(new Runnable() {
			@Override
			public void run() {
				mask.setText(text);
			}
		});
	}

	/** @param ref "Talairach", "MNI" or "MNI152" */
	public void setCoordinateSystem(String ref) {
		onEdt(new Runnable() {
			@Override
			public void run() {
				space.setText(ref);
			}
		});
	}

	/** @param f progress from 0 to 1 */
	public void setProgress(double f) {
		onEdt(new Runnable() {
			@Override
			public void run() {
				// The bar runs from 0 to 1000, so 0.4567 shows as 457.
				progress.setValue((int) Math.round(f * 1000));
			}
		});
	}

	/** @param s progress text */
	public void setProgressString(String s) {
		onEdt(new Runnable() {
			@Override
			public void run() {
				progressText.setText(s);
			}
		});
	}

	/**
	 * Busy state: the step's Start button reads "  Cancel  ", the other is disabled.
	 * @param step the step started (STEP_ALE, STEP_CLUST or STEP_RDNA)
	 */
	public void startProcessingStep(int step) {
		running = step;
		if (step == GingerALE.STEP_ALE) {
			// A new ALE drops the RDNA name, so STEP_CLUST names follow the threshold settings
			// again.
			rdnaPrefix = null;
		}
		// Every step but STEP_RDNA runs under Start ALE.
		JButton busy = step == GingerALE.STEP_RDNA ? startRDNA : startALE;
		JButton other = busy == startALE ? startRDNA : startALE;
		busy.setText("  Cancel  ");
		// Left enabled so the running step can be cancelled.
		busy.setEnabled(true);
		other.setEnabled(false);
		setProgress(0);
	}

	/**
	 * Leaves the busy state.
	 * @param step the step that ended
	 * @param finished false when it was cancelled or failed
	 */
	public void stopProcessingStep(int step, boolean finished) {
		running = GingerALE.STEP_NONE;
		startALE.setText("Start ALE");
		startRDNA.setText("Start RDNA");
		if (!finished) {
			setProgress(0);
			setProgressString(GingerALE.getStepName(step) + " stopped");
		}
		updateCurrentStep();
	}

	/**
	 * Enables Start ALE once the inputs are there, and Start RDNA once the cluster statistics
	 * are done or an experiment table is open (GingerALE.getCurrentStep STEP_RDNA or later).
	 */
	public void updateCurrentStep() {
		// While a step runs, the buttons keep the state startProcessingStep gave them.
		if (running != GingerALE.STEP_NONE) {
			return;
		}
		int step = ginger.getCurrentStep();
		// A contrast needs both data sets and the pooled data; a single data set needs foci.
		boolean inputs = contrast ? name1 != null && name2 != null && name3 != null : hasFoci;
		startALE.setEnabled(step >= GingerALE.STEP_ALE && inputs);
		startRDNA.setEnabled(step >= GingerALE.STEP_RDNA);
	}

	/** Blanks the input labels. */
	public void clearInputLabels() {
		for (int i = 0; i < 4; i++) {
			setInput(i, null, null, true);
		}
	}

	/**
	 * The foci line of a single data set.
	 * @param name foci name, or null
	 * @param label foci and experiment counts, or null
	 * @param good false shows it in red
	 */
	public void setLabel(String name, String label, boolean good) {
		setInput(0, name, label, good);
	}

	/**
	 * Data set 1 of a contrast.
	 * @param name image name, or null
	 * @param label foci, experiments and volume, or null
	 * @param good false shows it in red
	 */
	public void setLabel1(String name, String label, boolean good) {
		setInput(1, name, label, good);
	}

	/**
	 * Data set 2 of a contrast.
	 * @param name image name, or null
	 * @param label foci, experiments and volume, or null
	 * @param good false shows it in red
	 */
	public void setLabel2(String name, String label, boolean good) {
		setInput(2, name, label, good);
	}

	/**
	 * The pooled data of a contrast.
	 * @param name image name, or null
	 * @param label foci, experiments and volume, or null
	 * @param good false shows it in red
	 */
	public void setLabelPooled(String name, String label, boolean good) {
		setInput(3, name, label, good);
	}

	/**
	 * @param prefix the foci name without ".txt", or null for the stored default prefix
	 * @param prefs the preferences
	 */
	public void setOutputPrefixes(String prefix, GingerPrefs prefs) {
		fallback = prefs.getPrefix();
		// With no foci name, the stored default prefix is used.
		this.prefix = prefix != null ? prefix : fallback;
		rdnaPrefix = null;
		showOutput();
	}

	/**
	 * Output name (no extension) of a step of the single data set, or of data set 1 over 2.
	 * @param step STEP_ALE, STEP_PVAL, STEP_ZSCORE, STEP_BAYES, STEP_LOG_BAYES, STEP_THRESH,
	 * STEP_CLUST or STEP_PEAKS; an experiment table opened for RDNA names STEP_CLUST
	 * @return the name
	 */
	public String getOutputPrefix(int step) {
		// rdnaPrefix is set by setRdnaPrefix, and cleared by setOutputPrefixes and by a new ALE.
		if (step == GingerALE.STEP_CLUST && rdnaPrefix != null) {
			return rdnaPrefix;
		}
		// A contrast is named for data set 1 over 2, e.g. "A_gt_B".
		return contrast ? name(dataSetName(1) + "_gt_" + dataSetName(2), step) : name(prefix, step);
	}

	/**
	 * Output name (no extension) of a step of data set 2 over 1.
	 * @param step as getOutputPrefix
	 * @return the name
	 */
	public String getOutputPrefix2(int step) {
		return name(dataSetName(2) + "_gt_" + dataSetName(1), step);
	}

	/**
	 * Output name (no extension) of a step of the conjunction.
	 * @param step STEP_ALE, STEP_CLUST or STEP_PEAKS
	 * @return the name
	 */
	public String getConjunctionPrefix(int step) {
		return name(dataSetName(1) + "_conj_" + dataSetName(2), step);
	}

	/**
	 * Output name (no extension) of a step of the conjunction.
	 * @param step STEP_CLUST or STEP_PEAKS
	 * @return the name
	 */
	public String getOutputPrefixC(int step) {
		return getConjunctionPrefix(step);
	}

	/**
	 * Offers the FDR methods (2 and 3) or not.
	 * @param visible true to offer them
	 */
	public void setFdrVisible(boolean visible) {
		// The threshold list offers the FWE methods only for a single data set; the
		// cluster-forming list never offers them.
		fill(method, getThresholdMethod(), visible, !contrast);
		fill(clusterMethod, getClusterFormingMethod(), visible, false);
	}

	/**
	 * @param m 1 uncorrected p, 2 FDR pN, 3 FDR pID, 4 cluster-level FWE, 5 voxel-level FWE; one
	 *          not offered selects the first offered
	 */
	public void setThresholdMethod(int m) {
		select(method, m);
	}

	/** @return the chosen threshold method */
	public int getThresholdMethod() {
		return code(method);
	}

	/** @param v threshold value */
	public void setThresholdValue(float v) {
		value.setFloat(v);
	}

	/** @return threshold value */
	public float getThresholdValue() {
		return value.getFloat();
	}

	/** @param n permutations of a contrast */
	public void setContrastPermutations(int n) {
		contrastPerms.setFloat(n);
	}

	/** @return permutations of a contrast */
	public int getContrastPermutations() {
		return (int) contrastPerms.getFloat();
	}

	/** @param m cluster-forming method of cluster-level FWE (1 to 3) */
	public void setClusterFormingMethod(int m) {
		select(clusterMethod, m);
	}

	/** @return cluster-forming method */
	public int getClusterFormingMethod() {
		return code(clusterMethod);
	}

	/** @param v cluster-forming value */
	public void setClusterFormingValue(float v) {
		clusterValue.setFloat(v);
	}

	/** @return cluster-forming value */
	public float getClusterFormingValue() {
		return clusterValue.getFloat();
	}

	/** @param mm3 minimum cluster volume in mm³ */
	public void setClusterVolume(int mm3) {
		volume.setFloat(mm3);
	}

	/** @return minimum cluster volume in mm³ */
	public int getClusterVolume() {
		return (int) volume.getFloat();
	}

	/** @param n permutations of the FWE thresholds */
	public void setThresholdPermutations(int n) {
		thresholdPerms.setFloat(n);
	}

	/** @return permutations of the FWE thresholds */
	public int getThresholdPermutations() {
		return (int) thresholdPerms.getFloat();
	}

	/** @return the clique threshold of RDNA */
	public float getCliqueThreshold() {
		return clique.getFloat();
	}

	/** @return the subnet threshold of RDNA */
	public float getSubnetThreshold() {
		return subnet.getFloat();
	}

	/** @param name output name of the RDNA history, "&lt;table&gt;_rdna" */
	public void setRdnaPrefix(String name) {
		rdnaPrefix = name;
	}

	/**
	 * The window's own controls: the mode buttons, the Start buttons and the method lists, whose
	 * choice is stored (the threshold method also changes the rows shown).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == single || source == twoSets) {
			setMode();
		} else if (source == startALE || source == startRDNA) {
			start(e);
		} else {
			if (source == method) {
				// Only the threshold method changes which rows show.
				applyMode();
			}
			ginger.saveSettings();
		}
	}

	/**
	 * A Start button: while a step runs it cancels it, else the click goes on to GingerALE.
	 */
	private void start(ActionEvent e) {
		if (running != GingerALE.STEP_NONE) {
			// A click while busy cancels the running step, whichever Start button it came from.
			ginger.cancel(running);
		} else {
			ginger.actionPerformed(e);
		}
	}

	/**
	 * The choice between one data set and a contrast: GingerALE switches and reloads the settings.
	 */
	private void setMode() {
		contrast = twoSets.isSelected();
		// The mode goes to GingerALE before loadSettings, so the settings of the new mode are
		// loaded. applyMode then shows the rows for the method just loaded.
		ginger.setSubtraction(contrast);
		ginger.loadSettings();
		applyMode();
		updateCurrentStep();
	}

	/**
	 * Shows the input rows, menu items and threshold rows that the mode and method use.
	 */
	private void applyMode() {
		inputRows[0].setVisible(!contrast);
		for (int i = 1; i < 4; i++) {
			inputRows[i].setVisible(contrast);
		}
		openFoci.setEnabled(!contrast);
		fociImage.setEnabled(!contrast && hasFoci);
		open1.setEnabled(contrast);
		open2.setEnabled(contrast);
		openPooled.setEnabled(contrast);
		mergeFoci.setEnabled(contrast);
		int m = getThresholdMethod();
		// Cluster-level FWE in a single data set shows the cluster-forming row in place of the
		// volume row; a contrast always shows the volume row.
		clusterRow.setVisible(!contrast && m == 4);
		volumeRow.setVisible(contrast || m != 4);
		// Threshold permutations show only for the two FWE methods of a single data set.
		threshPermRow.setVisible(!contrast && (m == 4 || m == 5));
		contrastPermRow.setVisible(contrast);
		showOutput();
		getContentPane().validate();
		repaint();
	}

	/**
	 * Shows where the output goes.
	 */
	private void showOutput() {
		output.setText(contrast ? dataSetName(1) + "_gt_" + dataSetName(2) + ", " + dataSetName(2)
				+ "_gt_" + dataSetName(1) + ", " + dataSetName(1) + "_conj_" + dataSetName(2)
				: prefix);
	}

	/**
	 * Sets one input line (0 single data set, 1 and 2 the data sets, 3 the pooled data) and the
	 * Start buttons, as GingerALE does not update the step after opening a data set.
	 */
	private void setInput(int i, String name, String label, boolean good) {
		onEdt(new Runnable() {
			@Override
			public void run() {
				names[i].setText(name == null ? "" : name);
				labels[i].setText(label == null ? "" : label);
				labels[i].setForeground(good ? Color.BLACK : Color.RED);
			}
		});
		// This bookkeeping runs at once on the caller's thread, while the labels change later on
		// the event thread.
		if (i == 0) {
			hasFoci = name != null;
			fociImage.setEnabled(!contrast && hasFoci);
		} else if (i == 1) {
			name1 = name;
		} else if (i == 2) {
			name2 = name;
		} else {
			name3 = name;
		}
		showOutput();
		updateCurrentStep();
	}

	/**
	 * Runs a change of the display on the event thread, as GingerALE calls from others too.
	 */
	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * The name of data set 1 or 2, or the default prefix with its number.
	 */
	private String dataSetName(int i) {
		String s = i == 1 ? name1 : name2;
		// With no name, the default prefix gets the number: "run" gives "run1" and "run2".
		return s != null ? s : fallback + i;
	}

	/**
	 * A step's output name from a base name and the threshold settings.
	 */
	private String name(String base, int step) {
		// ALE, BF and lnBF names carry no threshold settings, and P and Z carry only the contrast
		// permutations. The thresholded, cluster and peaks names carry the whole threshold string.
		int m = getThresholdMethod();
		String t = MetaAnalysisTools.getThreshName(m, getThresholdValue());
		String perm = "";
		if (contrast) {
			perm = "_" + MetaAnalysisTools.getPermutationName(getContrastPermutations());
			t += perm;
		} else {
			// Cluster-level FWE adds its cluster-forming threshold, and both FWE methods add their
			// permutations.
			if (m == 4) {
				t += "_" + MetaAnalysisTools.getThreshName(getClusterFormingMethod(),
						getClusterFormingValue());
			}
			if (m == 4 || m == 5) {
				t += "_" + MetaAnalysisTools.getPermutationName(getThresholdPermutations());
			}
		}
		switch (step) {
		case GingerALE.STEP_ALE:
			return base + "_ALE";
		case GingerALE.STEP_PVAL:
			return base + "_P" + perm;
		case GingerALE.STEP_ZSCORE:
			return base + "_Z" + perm;
		case GingerALE.STEP_BAYES:
			return base + "_BF";
		case GingerALE.STEP_LOG_BAYES:
			return base + "_lnBF";
		case GingerALE.STEP_THRESH:
			return base + "_" + t + (contrast ? "_Z" : "_ALE");
		case GingerALE.STEP_CLUST:
			return base + "_" + t + "_clust";
		default: // STEP_PEAKS
			return base + "_" + t + "_peaks";
		}
	}

	/**
	 * Fills a method list (2 and 3 only when fdr, 4 and 5 only when fwe), keeping the chosen
	 * method when it is still offered.
	 */
	private static void fill(JComboBox<String> box, int chosen, boolean fdr, boolean fwe) {
		box.removeAllItems();
		for (int m = 1; m <= NAMES.length; m++) {
			// && binds first: method 1 always, 2 and 3 when fdr, 4 and 5 when fwe.
			if (m == 1 || m <= 3 && fdr || m > 3 && fwe) {
				box.addItem(NAMES[m - 1]);
			}
		}
		select(box, chosen);
	}

	/**
	 * Selects a method by its number, or the first offered when it is not offered.
	 */
	private static void select(JComboBox<String> box, int m) {
		// An unknown number clears the selection, so code gives 0 and the first item is taken.
		// fill always adds method 1, so index 0 exists.
		box.setSelectedItem(m >= 1 && m <= NAMES.length ? NAMES[m - 1] : null);
		if (code(box) != m) {
			box.setSelectedIndex(0);
		}
	}

	/**
	 * The number of the chosen method, 0 when none.
	 */
	private static int code(JComboBox<String> box) {
		// indexOf gives -1 when nothing is selected, which makes 0.
		return Arrays.asList(NAMES).indexOf(box.getSelectedItem()) + 1;
	}

	/**
	 * A menu item with an action name, handled by GingerALE.
	 */
	private JMenuItem item(JMenu menu, String text, String action) {
		JMenuItem m = new JMenuItem(text);
		m.setName(action);
		m.addActionListener(ginger);
		menu.add(m);
		return m;
	}

	/**
	 * A labelled row of components, added to the panel and returned.
	 */
	private static JPanel row(JPanel main, String label, JComponent... parts) {
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		JLabel l = new JLabel(label);
		// A fixed 190-pixel label keeps the controls of every row in one column.
		Dimension d = new Dimension(190, l.getPreferredSize().height);
		l.setMinimumSize(d);
		l.setPreferredSize(d);
		l.setMaximumSize(d);
		row.add(l);
		for (JComponent c : parts) {
			if (!(c instanceof JLabel)) {
				// Capped at their preferred size so BoxLayout does not stretch fields and lists
				// across the row; labels keep their own sizes.
				c.setMaximumSize(c.getPreferredSize());
			}
			row.add(c);
			row.add(Box.createHorizontalStrut(6));
		}
		row.add(Box.createHorizontalGlue());
		// Rows never grow taller than they need; the glue at the bottom takes the spare height.
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
		// BoxLayout lines children up by alignmentX, so every row shares LEFT_ALIGNMENT.
		row.setAlignmentX(LEFT_ALIGNMENT);
		main.add(row);
		return row;
	}
}
