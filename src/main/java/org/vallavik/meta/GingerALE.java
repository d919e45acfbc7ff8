package org.vallavik.meta;

import com.centerkey.utils.BareBonesBrowserLaunch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

import org.vallavik.gui.AppleMenuListener;
import org.vallavik.gui.MessageDialog;
import org.vallavik.gui.View;
import org.vallavik.image.NiftiHeader;
import org.vallavik.image.NiftiImage;
import org.vallavik.image.NiftiUtils;
import org.vallavik.util.ExtensionFilter;
import org.vallavik.util.FociList;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.NiftiFilter;
import org.vallavik.util.StringUtilities;
import org.vallavik.util.Version;
import org.talairach.ConvertFociDialog;

/**
 * GingerALE - an ALE algorithm for foci
 * 
 */
public class GingerALE implements View, AppleMenuListener, ActionListener {

	// processing steps
	public static final int STEP_NONE = 0;
	/**
	 * Step values are compared for equality, as in getStepName and data.isDone, so they must stay
	 * distinct. GingerFrame.updateCurrentStep also takes their order: STEP_NONE, STEP_FOCI,
	 * STEP_ALE, STEP_CLUST, STEP_RDNA, STEP_DONE.
	 */
	public static final int STEP_MASK = 1;
	public static final int STEP_FOCI = 2;
	public static final int STEP_ALE = 3;
	public static final int STEP_PVAL = 4;
	public static final int STEP_FDR = 5;
	public static final int STEP_THRESH = 6;
	public static final int STEP_THRESH_FDR = 7;
	public static final int STEP_CLUST = 8;
	public static final int STEP_PEAKS = 21;
	public static final int STEP_RDNA = 9;
	public static final int STEP_FOCI_IMAGE = 11;
	public static final int STEP_DONE = 12;
	public static final int STEP_ZSCORE = 20;
	public static final int STEP_BAYES = 30; // bayes factor
	public static final int STEP_LOG_BAYES = 31; // ln bayes factor
	/**
	 * File types only select a branch in chooseFile; a value matching no case, such as -1, gives a
	 * chooser with no filter and no extension.
	 */
	private static final int FILETYPE_TEXT = 13;
	private static final int FILETYPE_NII = 14;
	private static final int FILETYPE_XLS = 15;
	private static final int FILETYPE_TSV = 40;
	private static final int FILETYPE_ALE_OLD = 16;
	private static final int FILETYPE_PVAL_OLD = 17;
	private static final int FILETYPE_ALE = 18;
	private static final int FILETYPE_PVAL = 19;

	// Actions -
	public static final String ACTION_OPEN_FOCI = "Open Foci";
	/**
	 * doAction compares these strings with the component name from getName(), so each must equal
	 * the name set on its button or menu item.
	 */
	public static final String ACTION_OPEN_POOL1 = "Open Data Set 1";
	public static final String ACTION_OPEN_POOL2 = "Open Data Set 2";
	public static final String ACTION_OPEN_EXTRA = "Open Pooled Data Sets";

	// GUI
	private GingerFrame frame;

	// data
	private GingerData data;

	// preferences
	private GingerPrefs prefs;

	// queue
	private ArrayList<File> queue;

	// are we ready?
	private boolean ready = false;
	/**
	 * While true, saveSettings returns at once, so frame fields being filled from prefs are not
	 * written back into prefs.
	 */
	private boolean loadingSettings = false;

	// online documentation
	protected static String url = "http://www.mapping-site.example/ale/";

	// toggle
	public static boolean debug = false; // enable debug
	public static boolean showRDNA = false; // enable RDNA
	public static boolean forceMatlabSimon = false;

	/**
	 * main
	 * 
	 * @param args String[]
	 */
	public static void main(String[] args) {
		// The constructor wires up and shows the window itself, so nothing has to be kept from the
		// returned object.
		new GingerALE(); // let Java GC handle the rest
	}

	/**
	 * Constructor for GingerALE
	 */
	public GingerALE() {
		// GUI
		frame = new GingerFrame(this);

		// Prefs must exist before GingerData is built, because the data object is handed this same
		// prefs instance.
		prefs = new GingerPrefs();
		prefs.setPath(GingerPrefs.getGingerAlePath());

		// data
		data = new GingerData(frame, prefs, this);

		// load settings
		loadSettings();
		frame.setDefaultValues(prefs);

		clearInput();

		// show screen
		frame.setVisible(true);
		// Set only after the frame is visible; until then menuOpen queues files instead of opening
		// them.
		ready = true;

		// open queued files
		if (queue != null) {
			// Drains files that menuOpen received before the program was ready, in the order they
			// arrived.
			for (int i = 0; i < queue.size(); i++) {
				openFile(queue.get(i));
			}
		}
		// Later menuOpen calls see ready == true and open files at once, so the queue is not
		// needed again.
		queue = null;

		// check for an update to GingerALE
		if (prefs.getCheckForUpdates()) {
			frame.checkForUpdate(false);
		}
	}

	/*
	 * Static method for getting the name of the processing step
	 * @param step int
	 * @return String
	 */
	public static String getStepName(int step) {
		// Steps without a name here, such as STEP_BAYES and STEP_LOG_BAYES, return null.
		if (step == STEP_NONE) {
			return "None";
		}
		if (step == STEP_MASK) {
			return "Mask";
		}
		if (step == STEP_FOCI) {
			return "Foci";
		}
		if (step == STEP_ALE) {
			return "ALE";
		}
		if (step == STEP_PVAL) {
			return "P Values";
		}
		if (step == STEP_ZSCORE) {
			return "Z Scores";
		}
		if (step == STEP_THRESH_FDR) {
			return "FDR & Thresholding";
		}
		if (step == STEP_FDR) {
			return "FDR";
		}
		if (step == STEP_THRESH) {
			return "Threshold";
		}
		if (step == STEP_CLUST) {
			return "Clusters";
		}
		if (step == STEP_PEAKS) {
			return "Extrema";
		}
		if (step == STEP_RDNA) {
			return "RDNA";
		}
		if (step == STEP_FOCI_IMAGE) {
			return "Foci Image";
		}
		if (step == STEP_DONE) {
			return "Done.";
		}
		return null;
	}

	/**
	 * Get the current step, or the step that the program is doing
	 * 
	 * @return int
	 */
	public int getCurrentStep() {
		if (data == null) {
			return STEP_NONE;
		}
		return data.getCurrentStep();
	}

	/**
	 * Cancel a step
	 * 
	 * @param step int
	 */
	public void cancel(int step) {
		// Preferences were disabled when the step started, so they are enabled again here.
		data.cancel(step);
		frame.stopProcessingStep(step, false);
		prefs.setEnabled(true);
	}

	// methods called from data when it is done
	/**
	 * Method called when a Thread is finished
	 * 
	 * @param message String
	 */
	@Override
	public void update(String message) {

		// Every message other than "mask" is a completion callback from data; null is ignored.
		if (message == null) {
			return;
		}
		if (message.equals("mask")) {
			// update mask information from the data
			if (frame != null && data != null) {
				frame.setMaskInfo(data.getMaskInfo());
				String ref = prefs.getReferenceSpace();
				// With MNI chosen and the MNI152 option set, the label shown is "MNI152".
				if ("MNI".equals(ref) && prefs.getMNI152()) {
					ref = ref + "152";
				}
				frame.setCoordinateSystem(ref);
			}
			return;
		}

		// check to see if the step actually completed, the listener fires on
		// cancelations that we need to ignore

		// set the proggress bar and string
		if ("getAle".equals(message) || "getThreshold2".equals(message)
				|| "getFociImage".equals(message) || "getClusters".equals(message)
				|| "getClustersStats".equals(message) || "rdna".equals(message)) {
			// Progress is refreshed even when the listener fired on a cancellation; the isDone
			// checks below decide whether anything is finished.
			frame.setProgress(data.getProgress());
			frame.setProgressString(data.getProgressString());
		}

		if ("getAle".equals(message)) {
			// finished analysis
			if (data.isDone(STEP_ALE)) {
				finishALE();
			}
			return;
		}

		if ("getThreshold2".equals(message)) {
			// finished thresholding
			if (data.isDone(STEP_THRESH_FDR)) {
				finishThresholdFDR();
			}
			return;
		}

		if ("getClusters".equals(message) || "getClustersStats".equals(message)) {
			// finished cluster calculation
			if (data.isDone(STEP_CLUST)) {
				finishClusters();
			}
			return;
		}

		if ("rdna".equals(message)) {
			// finished rdna
			if (data.isDone(STEP_RDNA)) {
				finishRDNA();
			}
			return;
		}

		// focus map image
		if ("getFociImage".equals(message)) {
			// finished generating the focus map
			if (data.isDone(STEP_FOCI_IMAGE)) {
				data.saveFociImage();
			}
			return;
		}

		// unknown
		System.out.println("GingerALE - unknown message: " + message);
	}

	/**
	 * Method called when a button or menu is clicked
	 * 
	 * @param e ActionEvent
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// button/menu listener
		Object o = e.getSource();

		String action = null;
		String text = null;

		// Only buttons and menu items carry an action name; any other source is logged and
		// dropped.
		if (o instanceof JButton) {
			JButton b = (JButton) o;
			action = b.getName();
			text = b.getText();
		} else if (o instanceof JMenuItem) {
			JMenuItem m = (JMenuItem) o;
			action = m.getName();
			text = m.getText();
		} else {
			System.out.println("GingerALE.actionPerformed - unknown action object: "
					+ o.toString());
			return;
		}

		// cancel is only logged
		if ("  Cancel  ".equals(text)) {
			System.out.println("GingerALE.actionPerformed( cancel " + action + ")");
			return;
		}

		// hand off
		doAction(action);
	}

	/**
	 * Method called by actionPerformed and scripts
	 * 
	 * @param action String
	 */
	protected void doAction(String action) {
		// doAction is also reached from scripts, so it must not depend on an ActionEvent.
		if (debug) {
			System.out.println("GingerALE.actionPerformed(" + action + ")");
		}

		// file listener
		if (ACTION_OPEN_FOCI.equals(action)) {
			openFoci();
		}
		else if (ACTION_OPEN_POOL1.equals(action)) {
			openDataSet(1);
		}
		else if (ACTION_OPEN_POOL2.equals(action)) {
			openDataSet(2);
		}
		else if (ACTION_OPEN_EXTRA.equals(action)) {
			openAdditionalVoxels();
		}

		// clear input listener
		else if ("Clear Foci".equals(action)) {
			clearInput();
		}

		// show preferences listener
		else if ("Show Preferences".equals(action)) {
			showPreferences();
		}

		// run listener
		else if ("Start ALE".equals(action)) {
			startALE();
		}
		else if ("Start Threshold FDR".equals(action)) {
			startThresholdFDR();
		}
		else if ("Start Threshold By Cluster".equals(action)) {
			startThresholdByCluster();
		}
		else if ("Start Clusters".equals(action)) {
			startClusterStats();
		}
		else if ("Start RDNA".equals(action)) {
			startRDNA();
		}

		// open
		else if ("Open expTable".equals(action)) {
			openExperimentTable();
		}

		// testing
		else if ("Print Headers".equals(action)) {
			data.printInputImageHeaders();
		}

		// convert
		else if ("Convert".equals(action)) {
			convertFoci();
		}
		// image
		else if ("Foci Image".equals(action)) {
			fociImage();
		}
		// save
		else if ("Save Data History".equals(action)) {
			saveDataHistory(true);
		}
		else if ("Merge Foci".equals(action)) {
			saveMergedFoci();
		}
		else if ("Test Output".equals(action)) {
			testOutput();
		}
		else if ("Test".equals(action)) {
			test();
		}

		// help listener
		else if ("Show About".equals(action)) {
			frame.showAbout();
		}
		else if ("Show Manual".equals(action)) {
			BareBonesBrowserLaunch.openURL(url + "manual.pdf");
		}
		else if ("Show ReadMe".equals(action)) {
			BareBonesBrowserLaunch.openURL(url + "readme.html");
		}
		else if ("Show License".equals(action)) {
			BareBonesBrowserLaunch.openURL(url + "license.html");
		}
		else if ("Show Website".equals(action)) {
			BareBonesBrowserLaunch.openURL(url);
		}
		else if ("Check For Updates".equals(action)) {
			boolean checked = frame.getCheckForUpdates();
			prefs.setCheckForUpdates(checked);
			if (checked) {
				frame.checkForUpdate(true);

			}
		}
		// quit listener
		else if ("Quit".equals(action)) {
			quit();
		}

		// unknown action
		else {
			System.out
					.println("GingerALE.actionPerformed - unknown action: " + action);
		}
	}

	/**
	 * Quit
	 */
	public void quit() {
		// save the window properties
		prefs.setWindowProperties(frame.getWindowProperties());
		// Window properties are stored first because System.exit ends the process.
		System.exit(0);
	}

	// //
	// //
	// Listener for the Mac menu
	// //
	// //

	/**
	 * Listener for the AppleMenu Quit
	 */
	@Override
	public void menuQuit() {
		quit();
	}

	/**
	 * Listener for the AppleMenu Preferences
	 */
	@Override
	public void menuPrefs() {
		showPreferences();
	}

	/**
	 * Listener for the AppleMenu About
	 */
	@Override
	public void menuAbout() {
		frame.showAbout();
	}

	/**
	 * Listener for the AppleMenu Print
	 */
	@Override
	public void menuPrint(File[] f) {
		System.out.println("AppleMenu.PrintFile: " + f);
	}

	/**
	 * Listener for the AppleMenu File Menu Open
	 */
	@Override
	public void menuOpen(File[] files) {
		// handle files, just use the first one
		if (files == null || files.length == 0) {
			System.out.println("menuOpen(File[]) - no files");
			return;
		}

		// Only the first file is used; the rest are ignored.
		if (files.length > 1) {
			System.out.println("menuOpen(File[]) - too many files, just using one");
		}
		File f = files[0];

		// queue the file until the program is ready
		if (ready) {
			openFile(f);
		}
		else {
			if (queue == null) {
				queue = new ArrayList<File>();
			}
			queue.add(f);
		}
	}

	/**
	 * Method to handle the menuOpen when the program is ready Listener for the
	 * AppleMenu File Menu Open
	 * 
	 * @param f File
	 */
	private void openFile(File f) {
		String s = f.getName();

		// check for text files
		if (s.endsWith("txt")) {
			setFoci(f);
			return;
		}

		// check for and parse nifti files
		if (NiftiImage.hasExtension(s)) {
			// Every NIfTI image ends in an error dialog; none is loaded here.
			NiftiHeader nii = NiftiHeader.readHeader(f);
			String descrip = nii.getDescription();

			// p value
			if (MetaAnalysisTools.isPValDescription(descrip)) {
				MessageDialog m = new MessageDialog(frame);
				m.setIconError();
				m.setTitle("Could not open P Value Image");
				m.showOkayBox("Opening P Value images is not supported.");
				return;
			}

			// ale
			if (MetaAnalysisTools.isAleDescriptionOld(descrip)) {
				MessageDialog m = new MessageDialog(frame);
				m.setIconError();
				m.setTitle("Could not open ALE Image");
				m.showOkayBox("Opening ALE images is not supported.");
				return;
			}

			// show warning if neither type
			MessageDialog m = new MessageDialog(frame);
			m.setIconError();
			m.setTitle("Unrecognized Image");
			m.showOkayBox("Could not determine image type");
			return;
		}

		// old p value format
		if (s.endsWith("nii~")) {
			MessageDialog m = new MessageDialog(frame);
			m.setIconError();
			m.setTitle("Could not open P Value Image");
			m.showOkayBox("Opening P Value images is not supported.");
			return;
		}

		// unknown file type
		System.out.println("AppleMenu.OpenFile: " + s);
	}

	/**
	 * Show a file chooser and save the directory
	 * 
	 * @param title String
	 * @param prefix String
	 * @param type int
	 * @param button String
	 * @return File
	 */
	private File chooseFile(String title, String prefix, int type, String button) {

		JFileChooser j = new JFileChooser();
		j.setMultiSelectionEnabled(false);
		j.setDialogTitle(title);
		j.setApproveButtonText(button);

		FileFilter filter = null;
		String ext = null;

		switch (type) {
		case FILETYPE_TEXT:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new ExtensionFilter(".txt", "Text file (.txt)");
			ext = ".txt";
			break;
		case FILETYPE_NII:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new NiftiFilter();
			ext = ".nii";
			break;
		case FILETYPE_XLS:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new ExtensionFilter(".xls", "Excel Worksheet");
			ext = ".xls";
			break;
		case FILETYPE_ALE_OLD:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new NiftiFilter();
			((NiftiFilter) filter).setAleOnly();
			((NiftiFilter) filter).setOldFormat();
			ext = ".nii";
			break;
		case FILETYPE_PVAL_OLD:
			j.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			filter = new NiftiFilter();
			((NiftiFilter) filter).setPValOnly();
			((NiftiFilter) filter).setOldFormat();
			ext = ".nii";
			break;
		case FILETYPE_ALE:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new NiftiFilter();
			((NiftiFilter) filter).setAleOnly();
			ext = ".nii";
			break;
		case FILETYPE_PVAL:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new NiftiFilter();
			((NiftiFilter) filter).setPValOnly();
			ext = ".nii";
			break;
		case FILETYPE_TSV:
			j.setFileSelectionMode(JFileChooser.FILES_ONLY);
			filter = new ExtensionFilter(".tsv", "Tab-Separated Values");
			ext = ".tsv";
			break;
		}
		if (filter != null) {
			j.setFileFilter(filter);
		}

		// save if the save button is clicked
		boolean save = "Save".equals(button) || "Export".equals(button);

		// try default or last used path
		String path = prefs.getCurrentDir();
		File dir = new File(path);
		if (dir.exists()) {
			j.setCurrentDirectory(dir);
		}

		// try pre-generated filename
		File selected = new File(path + "/" + prefix);
		// A suggested name is pre-selected when saving, or when opening only if that file already
		// exists.
		if (prefix != null && prefix.length() > 0 && (save || selected.exists())) {
			j.setSelectedFile(selected);
		}

		// show dialog
		int result;
		if (save) {
			result = j.showSaveDialog(frame);
		} else {
			result = j.showOpenDialog(frame);
		}
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		// remember the current directory
		dir = j.getCurrentDirectory();
		// The directory the user last browsed becomes the starting directory for the next chooser.
		if (dir.exists()) {
			prefs.setCurrentDir(dir.getAbsolutePath());
		}

		// get selected file - add extension when saving
		selected = j.getSelectedFile();
		if (save) {
			// append extension
			String s = selected.getAbsolutePath();
			// The extension is added only if missing, so "pooled.txt" stays "pooled.txt" while
			// "pooled" becomes "pooled.txt".
			if (!s.endsWith(ext)) {
				s = s + ext;
			}
			selected = new File(s);
		} else {
			// opening

			if (!selected.exists()) {
				// bad news
				MessageDialog m = new MessageDialog(frame);
				m.setIconError();
				m.setTitle("Could not read selected file");
				m.showOkayBox("Could not read selected file: " + selected.getName());
				return null;
			}

			// return whatever was selected
		}

		return selected;
	}

	/**
	 * private File chooseOutputFile(String title, String name) - show a file
	 * chooser and get the output file
	 * 
	 * @param title String
	 * @param name String
	 * @return File
	 */
	private File chooseOutputFile(String title, String name) {

		String button = "Save";
		int type = -1;
		// The extension of the suggested name picks the filter; ".nii~" is tested after
		// hasExtension, so it is reached only if hasExtension rejects it.
		if (name.endsWith(".txt")) {
			return chooseFile(title, name, FILETYPE_TEXT, button);
		}
		if (NiftiImage.hasExtension(name)) {
			return chooseFile(title, name, FILETYPE_NII, button);
		}
		if (name.endsWith(".xls")) {
			return chooseFile(title, name, FILETYPE_XLS, button);
		}
		if (name.endsWith(".tsv")) {
			return chooseFile(title, name, FILETYPE_TSV, button);
		}

		if (name.endsWith(".nii~")) {
			return chooseFile(title, name, FILETYPE_PVAL_OLD, button);
		}

		// unknown type
		return chooseFile(title, name, type, button);
	}

	/**
	 * Use prefs to get the output file in the output directory, checking for
	 * overwrites
	 * 
	 * @param title String
	 * @param prefix String
	 * @param ext String
	 * @return File
	 */
	private File getOutputFile(String title, String prefix, String ext) {
		// The file goes in the preferred output directory; the overwrite check may replace it with
		// a chosen path.
		return checkOverwrite(title, prefs.getOutputDir(), prefix, ext);
	}

	/**
	 * Check to see if the output would overwrite previous work
	 * 
	 * @param title String
	 * @param path String
	 * @param name String
	 * @param ext String
	 * @return File
	 */
	private File checkOverwrite(String title, String path, String name, String ext) {
		// The extension is added once here and again after each rename, so a renamed file always
		// keeps it.
		path = path + "/" + name;
		if (!path.endsWith(ext)) {
			path = path + ext;
		}

		// With overwrite warnings off, the loop is skipped and the path is returned even if the
		// file exists.
		while (prefs.showOverwrite()) {
			if (!path.endsWith(ext)) {
				path = path + ext;
			}
			File f = new File(path);
			if (!f.exists()) {
				// A path that does not exist ends the loop; a renamed path goes back round and is
				// checked again.
				break;
			}

			// f exists
			MessageDialog m = new MessageDialog(frame);
			String overwrite = "Overwrite Warning";
			String msg = f.getName() + " already exists.  Overwrite?";
			m.setIconWarning();
			m.setTwoButton(overwrite, msg, "Rename", "Overwrite", true);
			// second button - overwrite
			if (m.chosen == 1) {
				break;
			}

			// prompt for new name
			prefs.setCurrentDir(f.getAbsoluteFile().getParent());
			File chosen = chooseOutputFile(title, f.getName());
			// If the rename dialog is cancelled, the last path is returned unchanged.
			if (chosen == null) {
				break;
			}

			// save chosen
			path = chosen.getAbsolutePath();
		}
		return new File(path);
	}

	/**
	 * private String updateOutputName(File out, String ext) - Update the
	 * progress string with the output name
	 * 
	 * @param out File
	 * @param ext String
	 * @return String
	 */
	private String updateOutputName(File out, String ext) {

		// get relative directory and outputBase
		File output = new File(prefs.getOutputDir());
		String relative = StringUtilities.relativePath(output, out);
		// The extension is cut off for the return value and put back only in the progress text, so
		// callers add it again in their messages.
		if (relative.endsWith(ext)) {
			relative = relative.substring(0, relative.length() - ext.length());
		}

		// set progress string
		frame.setProgressString("Writing " + relative + ext);
		return relative;
	}

	/**
	 * public static String getExtension(File f) - return the last thing after the
	 * last period
	 * 
	 * @param f File
	 * @return String
	 */
	public static String getExtension(File f) {
		try {
			String name = f.getName();
			// "a.b.txt" gives ".txt", the period included. With no period, lastIndexOf returns -1,
			// substring throws, and null is returned; a null file also gives null.
			int index = name.lastIndexOf('.');
			return name.substring(index, name.length());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * public static String getPrefix(File f) - return everything upto the last
	 * period
	 * 
	 * @param f File
	 * @return String
	 */
	public static String getPrefix(File f) {
		try {
			String name = f.getName();
			// "a.b.txt" gives "a.b". With no period, or a null file, the exception is caught and
			// null is returned.
			int index = name.lastIndexOf('.');
			return name.substring(0, index);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * public void openFoci() - Open foci coordinates
	 */
	public void openFoci() {

		// open txt files
		String title = "Open Foci";
		File f = chooseFile(title, "", FILETYPE_TEXT, "Open");
		if (f == null) {
			// user canceled
			return;
		}

		// set foci
		setFoci(f);
	}

	/**
	 * Load foci from a file
	 * 
	 * @param f File
	 * @return FociList
	 */
	private FociList loadFoci(File f) {
		FociList list = new FociList();
		// A file that reads but holds no foci gives a warning and null, so callers stop without
		// touching data.
		list.read(f);
		if (list == null || list.isEmpty()) {
			MessageDialog m = new MessageDialog(frame);
			m.setIconWarning();
			m.setTitle("No foci found");
			m.showOkayBox("No foci were found in " + f.getName());
			return null;
		}
		return list;
	}

	/**
	 * Show outliers
	 * 
	 * @param list FociList
	 */
	private void showOutliers(FociList list) {
		String errors = list.getReadErrors();

		// mask outliers
		int nOutliers = 0;
		getOutliers out = null;
		// Outliers are checked only when the preference asks for them.
		if (prefs.showOutliers()) {
			out = data.getOutliers(list);
		}
		if (out != null) {
			nOutliers = out.getSize();
		}

		// print outliers
		if (nOutliers == 0 && errors == null) {
			return;
		}
		// Subtraction analyses never show this dialog, even when there are read errors.
		if (data.isSubtraction()) {
			return;
		}

		// set up message dialog
		MessageDialog dialog = new MessageDialog(frame);
		// Non-modal, so the user can keep working while the list stays open.
		dialog.setModal(false);
		dialog.setDefaultCloseOperation(dialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.clearContent();

		if (nOutliers > 0) {
			String label = out.getLabel();
			// At most 10 rows are visible, but every outlier is added; the panel holds the rest.
			int rows = Math.min(nOutliers, 10);
			String text = "";
			for (int i = 0; i < nOutliers; i++) {
				text += out.getFocus(i) + "\n";
			}
			// Safe because nOutliers > 0 means at least one line and one trailing newline were
			// added.
			text = text.substring(0, text.length() - 1); // last line break
			dialog.addTextPanel(label, text, rows);

		}
		if (errors != null) {
			// One visible row per error line.
			int rows = errors.split("\n").length;
			String label = "Unable to parse the following lines: ";
			dialog.addTextPanel(label, errors, rows);
		}

		if (errors == null) {
			dialog.setTitle("Mask Outliers");
		}
		else {
			if (nOutliers == 0) {
				dialog.setTitle("Errors Reading Foci");
			}
			else {
				dialog.setTitle("Mask Outliers & Errors Reading Foci");
			}
		}
		dialog.setCentered();
		dialog.setVisible(true);
	}

	/**
	 * Load a foci file and set its foci
	 * 
	 * @param f File
	 */
	private void setFoci(File f) {
		// load foci
		FociList list = loadFoci(f);
		if (list == null) {
			// no foci found
			return;
		}
		setFoci(list);
	}

	/**
	 * public void setFoci(FociList foci) - set foci - checks for duplicates and
	 * subject information
	 * 
	 * @param list FociList
	 */
	private void setFoci(FociList list) {
		// check for empty experiments - experiments with no foci
		if (list.containsEmptyExperiment()) {
			// Count of experiments with no foci, used only for the wording of the warning.
			int nEmpty = 0;
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getCount(i) == 0) {
					nEmpty++;
				}
			}

			// define text
			String name = MetaAnalysisTools.getDisplayString(list.getName(), 40);
			if (name == null) {
				name = "Unnamed foci file";
			}
			MessageDialog m = new MessageDialog(frame);
			String title = "Empty Experiment Warning";
			String msg = name + " contains ";
			if (nEmpty == 1) {
				msg += "one experiment";
			}
			else {
				msg += nEmpty + " experiments";
			}
			msg += " without any coordinates.";
			m.setIconWarning();
			m.setTwoButton(title, msg, "Remove Experiments", "Ignore", true);
			// first button - remove experiments
			if (m.chosen == 0) {
				// "Remove Experiments" replaces the list with a trimmed one; "Ignore" keeps the
				// empty experiments.
				list = FociList.trim(list);
			}
		}

		// check for duplicate experiments
		boolean approximate = true;
		// approximate = true makes near-identical experiments count as duplicates too.
		if (!list.isUniqueSet(approximate)) {
			// Each entry holds the index of the next duplicate in its group, or -1 at the end of a
			// chain.
			int[] indeces = list.getDuplicateIndices(approximate);

			// interpret duplicates
			int groupCount = 0;
			int expCount = 0;
			String expListMessage = "";
			for (int i = 0; i < indeces.length; i++) {
				// A group starts at any entry that still points somewhere; entries already walked
				// are -1 and skipped.
				if (indeces[i] != -1) {
					// duplicate experiment - list it
					if (groupCount != 0) {
						expListMessage += "\n"; // new line before all except the
																		// first
					}
					groupCount++;
					int index = i;

					// go until end of chain marked by -1
					do {
						expListMessage += MetaAnalysisTools.getExpDisplayString(index, list
								.getComment(index), -1);
						int next = indeces[index];
						// Clearing each visited entry keeps the group from being listed again when
						// the outer loop reaches it. Example: [2, -1, 4, -1, -1] gives one group
						// 0, 2, 4, so groupCount = 1 and expCount = 3.
						indeces[index] = -1; // mark this experiment done
						index = next; // go to next
						expCount++;
					} while (index != -1);
				}
			}
			String name = MetaAnalysisTools.getDisplayString(list.getName(), 40);
			if (name == null) {
				name = "Unnamed foci file";
			}

			// define dialog
			MessageDialog m = new MessageDialog(frame);
			m.setTitle("Duplicate Experiment Warning");
			String label = name + " contains " + groupCount + " groups of " +
					expCount + " experiments which appear to be duplicates:\n\n";
			// Row count is one per experiment plus one per group, which covers the separating line
			// breaks.
			m.setScrollText(label, expListMessage, expCount + groupCount);
			m.setModal(true);
			m.setVisible(true);
		}

		// warn user if there is no subject information for any of the experiments
		if (!prefs.userChosenFWHM() & !list.hasAllSubjectData()) {
			String subjLess = ""; // string for experiments with no subject info
			int nSubjLess = 0; // count of experiments with no subject info
			for (int i = 0; i < list.getCount(); i++) {
				// A negative subject count marks an experiment with no subject information.
				if (list.getSubjectsByExperiment(i) < 0) {
					nSubjLess++;
					subjLess += MetaAnalysisTools.getExpDisplayString(i, list
							.getComment(i), -1);
				}
			}

			// define text
			int fwhm = (int) Math.round(MetaAnalysisTools.getFwhmBySubject(1));
			String msg = "Experiments without subject information will be assumed to\n";
			msg += "have only one subject and a FWHM of " + fwhm + ".\n\n";
			msg += "GingerALE could not find subject information for the following experiments:\n";

			// define dialog
			MessageDialog m = new MessageDialog(frame);
			m.setTitle("Warning - Incomplete Subject Data");
			m.setScrollText(msg, subjLess, nSubjLess);
			m.setModal(true);
			m.setVisible(true);

			// Done after the modal dialog closes, so the list handed to data already has the
			// assumed subjects.
			list.assumeSubjects();
		}

		// set foci
		data.setFoci(list);

		// show outliers as message
		showOutliers(list);

		// updatePrefs
		frame.setOutputPrefixes(data.getPrefix(), prefs);
		updateLabels();
		// After new foci, the frame re-checks which step is current so the ALE button can be
		// enabled.
		frame.updateCurrentStep(); // for ALE button
	}

	/**
	 * Public method for converting foci
	 */
	public void convertFoci() {
		ConvertFociDialog cfd = new ConvertFociDialog(frame);
		File f = data.getFociFile();
		// The dialog starts with the current foci file only if it still exists on disk.
		if (f != null && f.exists()) {
			cfd.setInput(f);
		}
		cfd.setVisible(true);
	}

	/**
	 * public void saveMergedFoci() - only valid for subtraction analyses
	 */
	public void saveMergedFoci() {
		FociList list1 = data.getFoci1();
		FociList list2 = data.getFoci2();
		if (list1 != null && list2 != null) {
			// A null merge is reported as mismatched coordinate systems, and nothing is saved.
			FociList merged = FociList.merge(list1, list2);
			if (merged == null) {
				System.err.println("GingerALE.saveMergedFoci: coordinate systems don't match");
				return;
			}

			// save the merged foci
			File f = chooseFile("Save Merged Foci", "pooled.txt", FILETYPE_TEXT, "Save");
			if (f == null) {
				return;
			}
			merged.write(f);
		}
		else {
			System.err.println("GingerALE.saveMergedFoci: foci are null");
		}
	}

	/**
	 * public void fociImage() - save an image of the foci
	 */
	public void fociImage() {

		File f = null;
		String prefix = data.getFociName();
		if (prefix.endsWith(".txt")) {
			// Removes the four characters of ".txt", so "study.txt" suggests "study".
			prefix = prefix.substring(0, prefix.length() - 4);
		}

		String title = "Save Foci Image";
		f = chooseFile(title, prefix, FILETYPE_NII, "Save");

		if (f == null) {
			return;
		}

		// check for over writing
		f = checkOverwrite(title, f.getParent(), f.getName(), ".nii");
		if (f == null) {
			return;
		}

		// start converting
		data.getFociImage(f);
	}

	// methods regarding input data
	/**
	 * public void clearInput() - clears the input
	 */
	public void clearInput() {

		// Subtraction clears both pools and the combined set; otherwise only the single foci list
		// is cleared.
		if (data.isSubtraction()) {
			data.setPool1(null, null);
			data.setPool2(null, null);
			data.setPoolCombined(null);
		}
		else {
			data.setFoci(null);
		}

		// update the labels
		frame.clearInputLabels();
		frame.updateCurrentStep(); // for start button

		// updatePrefs
		frame.setOutputPrefixes(data.getPrefix(), prefs);
	}

	/**
	 * Set whether this is a subtraction analysis
	 * 
	 * @param subtraction boolean
	 */
	public void setSubtraction(boolean subtraction) {
		data.setSubtraction(subtraction);
		updateLabels();
	}

	/**
	 * private void openDataSet(int dataSet)
	 * 
	 * @param dataSet int
	 */
	private void openDataSet(int dataSet) {
		// get the correct ALE volume and extract the extension
		File file = chooseFile("Open ALE Scores", "Study" + dataSet + ".nii",
				FILETYPE_ALE, "Open");
		if (file == null) {
			// canceled
			return;
		}
		NiftiImage image = NiftiImage.readNiftiImage(file);

		// read the extension foci
		FociList list = NiftiUtils.getExtensionFoci(image);
		if (list == null) {

			// ask for foci file
			// guess the txt version of the same name
			String guess = NiftiImage.removeExtension(image.getName()) + ".txt";
			file = chooseFile("Open Foci", guess, FILETYPE_TEXT, "Open");
			if (file == null) {
				return;
			}

			// read foci
			list = new FociList();
			list.read(file);
		}

		boolean ok;
		if (dataSet == 1) {
			ok = data.setPool1(list, image);
		}
		else {
			ok = data.setPool2(list, image);
		}
		// A rejected pool is only logged; the labels are refreshed either way.
		if (!ok) {
			System.err.println("GingerALE.openDataSet " + dataSet + " not ok");
		}

		// update labels
		updateLabels();
	}

	/**
	 * public void openAdditionalVoxels()
	 */
	public void openAdditionalVoxels() {
		File file = chooseFile("Open ALE Scores", "ALE_Data_Set.nii", FILETYPE_ALE,
				"Open");
		if (file == null) {
			// canceled
			return;
		}
		NiftiImage image = NiftiImage.readNiftiImage(file);

		boolean ok = data.setPoolCombined(image);
		if (!ok) {
			System.err.println("GingerALE.openAdditionalVoxels not ok");
		}

		// update labels
		updateLabels();
	}

	/**
	 * private void updateLabels()
	 */
	private void updateLabels() {
		if (data.isSubtraction()) {
			frame.setLabel1(data.getFociName1(), data.getFociLabel1(), data
					.isFociGood1());
			frame.setLabel2(data.getFociName2(), data.getFociLabel2(), data
					.isFociGood2());
			frame.setLabelPooled(data.getFociName3(), data.getFociLabel3(), data
					.isFociGood3());
		} else {
			frame.setLabel(data.getFociName(), data.getFociLabel(), data.isFociGood());
		}
	}

	/**
	 * Show the preferences, then reload the mask and settings
	 */
	public void showPreferences() {
		// show dialog
		prefs.showDialog(frame);

		// load mask and update data
		data.loadMaskFromPrefs(prefs);
		update("mask");

		// Thresholds may have changed in the dialog, so the frame fields are refreshed from prefs.
		loadSettings();
	}

	/**
	 * Load preferences
	 */
	public void loadSettings() {
		loadingSettings = true;
		frame.setFdrVisible(prefs.showFDR());

		// ale or clusters
		int method = -1;
		float value = -1;

		// Subtraction analyses keep their own threshold method and value in prefs, apart from
		// single data set analyses.
		if (data.isSubtraction()) {
			method = prefs.getContrastThresholdMethod();
			value = prefs.getContrastThresholdValue();
		}
		else {
			method = prefs.getThresholdMethod();
			value = prefs.getThresholdValue();
		}

		// set up combo boxes
		frame.setThresholdMethod(method);
		frame.setThresholdValue(value);

		// contrast
		int contrastPerm = prefs.getPermutations();
		frame.setContrastPermutations(contrastPerm);

		// clusters
		int clustMethod = prefs.getClusterFormingThresholdMethod();
		frame.setClusterFormingMethod(clustMethod);
		float clustValue = prefs.getClusterFormingThresholdValue();
		frame.setClusterFormingValue(clustValue);
		int clustVolume = prefs.getClusterVolume();
		frame.setClusterVolume(clustVolume);

		// perm
		int threshPerms = prefs.getThresholdPermutations();
		frame.setThresholdPermutations(threshPerms);

		loadingSettings = false;
	}

	/**
	 * Save preferences
	 */
	public void saveSettings() {
		// check to see if we are loading the settings
		if (loadingSettings) {
			return;
		}

		// ale or clusters
		int method = frame.getThresholdMethod();
		float value = frame.getThresholdValue();
		if (data.isSubtraction()) {
			prefs.setContrastThresholdMethod(method);
			prefs.setContrastThresholdValue(value);

			// contrast
			int contrastPerm = frame.getContrastPermutations();
			// The permutation count is stored only for subtraction analyses.
			prefs.setPermutations(contrastPerm);
		}
		else {
			// uses prefs.threshold
			prefs.setThresholdMethod(method);
			prefs.setThresholdValue(value);
		}

		// Method 4 stores the cluster-forming method and value; every other method stores the
		// cluster volume.
		if (method == 4) {
			int clustMethod = frame.getClusterFormingMethod();
			prefs.setClusterFormingThresholdMethod(clustMethod);
			float clustValue = frame.getClusterFormingValue();
			prefs.setClusterFormingThresholdValue(clustValue);
		}
		else {
			int clustVolume = frame.getClusterVolume();
			prefs.setClusterVolume(clustVolume);
		}

		// Threshold permutations are stored only for methods 4 and 5.
		if (method == 4 || method == 5) {
			int threshPerms = frame.getThresholdPermutations();
			prefs.setThresholdPermutations(threshPerms);
		}
	}

	/**
	 * Test the output directory
	 * 
	 * @return boolean
	 */
	public boolean testOutput() {
		String errorMessage = null;

		// make sure output directory exists
		String outDirPath = prefs.getOutputDir();
		File dir = new File(outDirPath);
		boolean exists;
		// A missing output directory is created with any parents; a SecurityException or other
		// failure counts as not existing.
		try {
			exists = dir.exists();
			if (!exists) {
				exists = dir.mkdirs();
			}
		} catch (Exception e) {
			exists = false;
		}

		if (!exists) {
			errorMessage = "Could not create output directory";
		}
		else if (!dir.isDirectory()) {
			errorMessage = "Output path is not a directory";
		}
		else if (!dir.canRead() | !dir.canWrite()) {
			errorMessage = "Can not write to output directory";
		}
		boolean testOK = errorMessage == null;

		// show error if output not OK
		if (!testOK) {
			MessageDialog m = new MessageDialog(frame);
			String title = "Unable to save to output directory";
			m.setIconError();
			m.setOneButton(title, errorMessage, MessageDialog.OKAY, true);
		}

		return testOK;
	}

	/**
	 * Start ALE
	 */
	public void startALE() {

		// save settings
		saveSettings();

		// initialize thresholding
		data.initThresholdSettings();

		boolean ok;
		if (data.isSubtraction()) {
			ok = data.initContrast(frame.getContrastPermutations());
		}
		else {
			ok = data.initALE();
		}
		// On failure, the init methods are expected to have told the user, so this returns
		// silently.
		if (!ok) {
			// messages should have been prompted in the data method
			// calling initContrast or initALE
			return;
		}

		// test output
		boolean outputOK = testOutput();
		// Checked before the step starts, so a run never begins with no place to write.
		if (!outputOK) {
			return;
		}

		// set thread
		frame.startProcessingStep(STEP_ALE);
		// Preferences stay disabled while data runs; finish, cancel and error paths enable them
		// again.
		prefs.setEnabled(false);

		// start
		data.start(STEP_ALE);
	}

	/**
	 * Save the ALE results and start the cluster statistics
	 */
	public void finishALE() {
		// Reached only when update saw isDone, so this branch restores the UI if the state changes
		// in between.
		if (!data.isDone(STEP_ALE)) {
			MessageDialog m = new MessageDialog(frame);
			String title = "Finished Imaginary ALE";
			String msg = "Something strange happened.  "
					+ GingerALE.getStepName(STEP_ALE) + " is finished and also non-existant.";
			m.setIconError();
			m.setOneButton(title, msg, MessageDialog.OKAY, true);
			frame.stopProcessingStep(STEP_ALE, false);
			prefs.setEnabled(true);
			return;
		}

		// save ALE
		if (prefs.saveALE()) {
			String prefix = frame.getOutputPrefix(STEP_ALE);
			File file = getOutputFile("Save ALE Image", prefix, ".nii");
			String relative = updateOutputName(file, ".nii");
			if (!data.saveALE(file)) {
				// send warning
				MessageDialog m = new MessageDialog(frame);
				String title = "Unable to save file";
				String msg = "Could not save ALE image: " + relative + ".nii";
				m.setIconError();
				m.setOneButton(title, msg, MessageDialog.OKAY, true);
			}
			if (data.isSubtraction()) {
				prefix = frame.getOutputPrefix2(STEP_ALE);
				file = getOutputFile("Save ALE Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.saveALE2(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save ALE image: " + relative + ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}

				// conjunction
				prefix = frame.getConjunctionPrefix(STEP_ALE);
				file = getOutputFile("Save ALE Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.saveConjunctionALE(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save ALE conjunction image: " + relative
							+ ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}
			}
		} else {
			data.saveALE(null);
			if (data.isSubtraction()) {
				data.saveALE2(null);
				data.saveConjunctionALE(null);
			}
		}

		// save P values
		if (prefs.savePValues()) {
			String prefix = frame.getOutputPrefix(STEP_PVAL);
			File file = getOutputFile("Save P Value Image", prefix, ".nii");
			String relative = updateOutputName(file, ".nii");
			if (!data.savePValues(file)) {
				// send warning
				MessageDialog m = new MessageDialog(frame);
				String title = "Unable to save file";
				String msg = "Could not save P Value image: " + relative + ".nii";
				m.setIconError();
				m.setOneButton(title, msg, MessageDialog.OKAY, true);
			}
			if (data.isSubtraction()) {
				prefix = frame.getOutputPrefix2(STEP_PVAL);
				file = getOutputFile("Save P Value Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.savePValues2(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save P Value image: " + relative + ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}
			}
		}
		else {
			data.savePValues(null);
			if (data.isSubtraction()) {
				data.savePValues2(null);
			}
		}

		// save z scores
		if (prefs.saveZScores()) {
			String prefix = frame.getOutputPrefix(STEP_ZSCORE);
			File file = getOutputFile("Save Z Score Image", prefix, ".nii");
			String relative = updateOutputName(file, ".nii");
			if (!data.saveZScores(file)) {
				// send warning
				MessageDialog m = new MessageDialog(frame);
				String title = "Unable to save file";
				String msg = "Could not save Z Score image: " + relative + ".nii";
				m.setIconError();
				m.setOneButton(title, msg, MessageDialog.OKAY, true);
			}
			if (data.isSubtraction()) {
				prefix = frame.getOutputPrefix2(STEP_ZSCORE);
				file = getOutputFile("Save Z Score Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.saveZScores2(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save Z Score image: " + relative + ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}
			}
		}
		else {
			data.saveZScores(null);
			if (data.isSubtraction()) {
				data.saveZScores2(null);
			}
		}

		// save bayes factors
		if (prefs.saveZScores()) {
			String dir = prefs.getOutputDir();
			File bf = new File(dir, frame.getOutputPrefix(STEP_BAYES) + ".nii");
			data.saveBayesFactor(bf);

			File logbf = new File(dir, frame.getOutputPrefix(STEP_LOG_BAYES) + ".nii");
			data.saveLogBayesFactor(logbf);

			if (data.isSubtraction()) {
				File bf2 = new File(dir, frame.getOutputPrefix2(STEP_BAYES) + ".nii");
				data.saveBayesFactor2(bf2);

				File logbf2 = new File(dir, frame.getOutputPrefix2(STEP_LOG_BAYES)
						+ ".nii");
				data.saveLogBayesFactor2(logbf2);
			}
		}

		// save threshold
		if (prefs.saveThreshold()) {
			String prefix = frame.getOutputPrefix(STEP_THRESH);
			File file = getOutputFile("Save Thresholded Image", prefix, ".nii");
			String relative = updateOutputName(file, ".nii");
			if (!data.saveThreshold(file)) {
				// send warning
				MessageDialog m = new MessageDialog(frame);
				String title = "Unable to save file";
				String msg = "Could not save thresholded image: " + relative + ".nii";
				m.setIconError();
				m.setOneButton(title, msg, MessageDialog.OKAY, true);
			}
			if (data.isSubtraction()) {
				prefix = frame.getOutputPrefix2(STEP_THRESH);
				file = getOutputFile("Save Thresholded Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.saveThreshold2(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save thresholded image: " + relative + ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}
			}
		}
		else {
			data.saveThreshold(null);
			if (data.isSubtraction()) {
				data.saveThreshold2(null);
			}
		}

		// option to save cluster image
		if (prefs.saveClusters()) {
			String prefix = frame.getOutputPrefix(STEP_CLUST);
			File file = getOutputFile("Save Cluster Image", prefix, ".nii");
			String relative = updateOutputName(file, ".nii");
			if (!data.saveClusterImage(file)) {
				// send warning
				MessageDialog m = new MessageDialog(frame);
				String title = "Unable to save file";
				String msg = "Could not save cluster image: " + relative + ".nii";
				m.setIconError();
				m.setOneButton(title, msg, MessageDialog.OKAY, true);
			}
			if (data.isSubtraction()) {
				prefix = frame.getOutputPrefix2(STEP_CLUST);
				file = getOutputFile("Save Cluster Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.saveClusterImage2(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save cluster image: " + relative + ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}

				prefix = frame.getConjunctionPrefix(STEP_CLUST);
				file = getOutputFile("Save Cluster Image", prefix, ".nii");
				relative = updateOutputName(file, ".nii");
				if (!data.saveConjunctionCluster(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save conjunction cluster image: " + relative
							+ ".nii";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}
			}
		} else {
			data.saveClusterImage(null);
			if (data.isSubtraction()) {
				data.saveClusterImage2(null);
				data.saveConjunctionCluster(null);
			}
		}

		// finish this step
		frame.stopProcessingStep(STEP_ALE, true);
		prefs.setEnabled(true);

		// calculate clusters
		startClusterStats();
	}

	/**
	 * public void startThresholdByCluster()
	 */
	public void startThresholdByCluster() {
		System.err
				.println("GingerALE.startThresholdByCluster - no longer supported");
	}

	/**
	 * public void startThresholdFDR()
	 */
	public void startThresholdFDR() {
		System.err.println("GingerALE.startThresholdFDR - no longer supported");

	}

	/**
	 * private void finishThresholdFDR()
	 */
	private void finishThresholdFDR() {
		System.err.println("GingerALE.finishThresholdFDR - no longer supported");
	}

	/**
	 * public void startClusterStats()
	 */
	public void startClusterStats() {

		// start
		boolean grayLabels = prefs.getGrayLabels();
		data.initClusters(grayLabels);

		// test output
		boolean outputOK = testOutput();
		if (!outputOK) {
			return;
		}

		// set thread
		frame.startProcessingStep(STEP_CLUST);

		// stop preferences
		prefs.setEnabled(false);

		// start
		data.start(STEP_CLUST);
	}

	/**
	 * private void finishClusters()
	 */
	private void finishClusters() {
		if (!data.isDone(STEP_CLUST)) {
			MessageDialog m = new MessageDialog(frame);
			String title = "Finished Imaginary Clusters";
			String msg = "Something strange happened.  "
					+ "Cluster data is finished and also non-existant.";
			m.setIconError();
			m.setOneButton(title, msg, MessageDialog.OKAY, true);
			frame.stopProcessingStep(STEP_CLUST, false);
			prefs.setEnabled(true);
			return;
		}

		// With showRDNA set, the summary is left to finishRDNA.
		if (prefs.saveSummary() & !showRDNA) {
			saveDataHistory(false);
		}

		if (prefs.saveExcel()) {
			String prefix = frame.getOutputPrefix(STEP_PEAKS);
			// Cluster statistics are written as tab-separated ".tsv" files, though the preference
			// and messages mention Excel.
			File file = getOutputFile("Save Excel Statistics", prefix, ".tsv");
			String relative = updateOutputName(file, ".tsv");

			if (!data.saveClusterExcel(file)) {
				// send warning
				MessageDialog m = new MessageDialog(frame);
				String title = "Unable to save file";
				String msg = "Could not save cluster excel file: " + relative + ".tsv";
				m.setIconError();
				m.setOneButton(title, msg, MessageDialog.OKAY, true);
			}

			if (data.isSubtraction()) {

				prefix = frame.getOutputPrefix2(STEP_PEAKS);
				file = getOutputFile("Save Excel Statistics", prefix, ".tsv");
				relative = updateOutputName(file, ".tsv");
				if (!data.saveClusterExcel2(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save cluster excel file: " + relative + ".tsv";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}

				// conjunction
				prefix = frame.getOutputPrefixC(STEP_PEAKS);
				file = getOutputFile("Save Excel Statistics", prefix, ".tsv");
				relative = updateOutputName(file, ".tsv");
				if (!data.saveClusterExcelC(file)) {
					// send warning
					MessageDialog m = new MessageDialog(frame);
					String title = "Unable to save file";
					String msg = "Could not save cluster image: " + relative + ".tsv";
					m.setIconError();
					m.setOneButton(title, msg, MessageDialog.OKAY, true);
				}
			}
		}

		// finish this step
		frame.stopProcessingStep(STEP_CLUST, true);
		prefs.setEnabled(true);
	}

	/**
	 * Open experiment table
	 */
	public void openExperimentTable() {
		// open txt files
		String prefix = frame.getOutputPrefix(STEP_CLUST) + ".txt";

		String title = "Open Experiment Table";
		File f = chooseFile(title, prefix, FILETYPE_TEXT, "Open");
		if (f == null) {
			// user canceled
			return;
		}

		loadExperimentTable(f);
	}

	/**
	 * Load experiment table
	 * 
	 * @param f File
	 */
	public void loadExperimentTable(File f) {
		String name = getPrefix(f);
		String ext = getExtension(f);
		frame.setProgressString("Reading " + name + ext);

		// set the rdna output prefix
		frame.setRdnaPrefix(name + "_rdna");
		System.out.println(name + "_rdna");

		data.openExperimentTable(f);
		frame.updateCurrentStep();
	}

	/**
	 * public void startRDNA()
	 */
	public void startRDNA() {
		float clique = frame.getCliqueThreshold();
		float subnet = frame.getSubnetThreshold();
		data.initRDNA(clique, subnet);

		// test output
		boolean outputOK = testOutput();
		if (!outputOK) {
			return;
		}

		// set thread
		frame.startProcessingStep(STEP_RDNA);

		// process
		prefs.setEnabled(false);
		data.start(STEP_RDNA);
	}

	/**
	 * public void finishRDNA()
	 */
	public void finishRDNA() {
		if (prefs.saveSummary()) {
			saveDataHistory(false);
		}

		// finish this step
		frame.stopProcessingStep(STEP_RDNA, true);
		prefs.setEnabled(true);
	}

	/**
	 * public void saveDataHistory(boolean viaMenu)
	 */
	private void saveDataHistory(boolean viaMenu) {

		// The history files share the cluster output prefixes.
		int historyStep = STEP_CLUST;

		File f = null;
		File f2 = null;
		File fC = null;
		String name = frame.getOutputPrefix(historyStep);
		String name2 = null;
		String nameC = null;
		if (data.isSubtraction()) {
			name2 = frame.getOutputPrefix2(historyStep);
			nameC = frame.getOutputPrefixC(historyStep);
		}

		// options to choose vs. pregenerated names
		if (viaMenu) {
			// choose files
			name = name + ".txt";
			f = chooseFile("Save Data History", name, FILETYPE_TEXT, "Save");
			if (name2 != null) {
				name2 = name2 + ".txt";
				f2 = chooseFile("Save Data History", name2, FILETYPE_TEXT, "Save");
			}
			if (nameC != null) {
				nameC = nameC + ".txt";
				fC = chooseFile("Save Data History", nameC, FILETYPE_TEXT, "Save");
			}
		} else {
			// pregenerated
			// check for over writing
			f = getOutputFile("Save Data History", name, ".txt");
			updateOutputName(f, ".txt");
			if (name2 != null) {
				f2 = getOutputFile("Save Data History", name2, ".txt");
				updateOutputName(f2, ".txt");
			}
			if (nameC != null) {
				fC = getOutputFile("Save Data History", nameC, ".txt");
				updateOutputName(fC, ".txt");
			}
		}

		// write
		if (!data.isSubtraction()) {
			if (f != null) {
				data.saveDataHistory0(f);
			}
		} else {
			if (f != null) {
				data.saveDataHistory1(f);
			}
			if (f2 != null) {
				data.saveDataHistory2(f2);
			}
			if (fC != null) {
				data.saveDataHistoryC(fC);
			}
		}
	}

	/**
	 * Check for an update to GingerALE
	 * 
	 * @return Version
	 */
	public Version getOnlineVersion() {
		Version v = null;
		// up to five tries
		for (int i = 0; i < 5; i++) {
			String s = StringUtilities.readOnlineString(url + "version.txt");
			if (s != null) {
				v = new Version(s);
				break;
			}
		}
		return v;
	}

	/**
	 * public void test()
	 */
	public void test() {
	}
}
