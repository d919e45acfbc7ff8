/*
 * A modal Swing dialog that shows a GingerPrefs object as radio buttons, check boxes and value
 * fields, and lets the user edit it. The constructor builds the widgets in init, places them in
 * setLayout, and loads their states in update. Two buttons and the FWHM radio pairs report to
 * actionPerformed, which tells them apart by component name. The FWHM field's document reports to
 * documentChanged, which finds it by a "Name" property. Closing the window runs checkFWHM, and the
 * dialog is disposed only when that check passes. Copying the edits back is a separate step:
 * setPrefs writes widget states into a given GingerPrefs, and nothing in this class calls it.
 */
package org.vallavik.meta;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.vallavik.gui.JFloatField;
import org.vallavik.util.ExtensionFilter;
import org.vallavik.util.MetaAnalysisTools;
import org.vallavik.util.StringUtilities;

/**
 * The dialog is its own listener for button actions, for FWHM text edits and for window events, so
 * every callback below works on the dialog's own fields.
 */
class GingerPrefDialog extends JDialog implements ActionListener, DocumentListener, WindowListener {

	private JCheckBox saveAle, savePVal, saveZ, saveThresh, saveClust, saveSummary, saveExcel;
	private JTextField outputDir;
	private JButton outputBrowse, defaults;
	private JRadioButton gray, whole, little, bigger, biggest;
	private JRadioButton tal, mni, onefivetwo, max, union;
	private JRadioButton fwhmSubjects, fwhmUser;
	private JRadioButton fwhmFudgeYes, fwhmFudgeNo;
	private JRadioButton allExtrema, oneExtrema;
	private JCheckBox allowFDR, grayLabels;
	private JFloatField fwhm,  fwhmFudge;
	/**
	 * The prefs given to the constructor. isEnabled on it decides whether any control can be
	 * edited, and the reset and output-directory actions write to it at once.
	 */
	private GingerPrefs prefs;
	/**
	 * Result of the last checkFWHM call. It starts true and decides whether windowClosing disposes
	 * the dialog.
	 */
	private boolean fwhmOK = true;
	private JCheckBox showOutlier, showOverwrite;
	/**
	 * Passed to each JFloatField and used as the rounding argument when update writes the FWHM
	 * values as text.
	 */
	private int textsize = 8;
	
	/**
	 * Both flags are read only in setLayout, so changing them affects only dialogs built
	 * afterwards.
	 */
	public static boolean showUserChosenFWHM = false;  // set to true to show option for users to choose FWHM
	public static boolean showAdditionalFWHM = true;  // set to false to hide option for additional FWHM

	/**
	 * init must run before setLayout and update, because both use the components it creates.
	 */
	GingerPrefDialog(JFrame frame, GingerPrefs prefs) {
		super(frame);
		init();
		setLayout();
		this.addWindowListener(this);
		// Must be assigned before update: update ends in enableTextFields, which reads this field
		// rather than the parameter.
		this.prefs = prefs;
		update(prefs);
		// The close box does nothing by itself; windowClosing decides whether to dispose. Because
		// the dialog is modal, setVisible blocks its caller until that happens.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setModal(true);
		this.setTitle("GingerALE Preferences");
	}


	/**
	 * Each ButtonGroup allows at most one selected button among its members. The names set below
	 * are the keys actionPerformed dispatches on, and both buttons of a pair share one name, so
	 * either button takes the same branch. Only the listed radios and buttons are registered, so
	 * the other radios never reach actionPerformed.
	 */
	private void init() {
		tal = new JRadioButton("Talairach", false);
		mni = new JRadioButton("MNI", false);
		onefivetwo = new JRadioButton("MNI152", false);
		
		gray = new JRadioButton("Gray Matter Only", false);
		whole = new JRadioButton("Whole Brain", false);
		little = new JRadioButton("More Conservative (Smaller)", false);
		bigger = new JRadioButton("Less Conservative (Dilated 2mm)", false);
		biggest = new JRadioButton("More Inclusive (Dilated 4mm)", false);
		
		max = new JRadioButton("Turkeltaub Non-Additive (HBM, 2012)", false);
		union = new JRadioButton("Eickhoff (HBM, 2009)", false);
		
		fwhmUser = new JRadioButton("User Chosen", false);
		fwhmSubjects = new JRadioButton("Subject-Based", false);
		fwhmFudgeNo = new JRadioButton("None", false);
		// Left without a label because setLayout places the additional-FWHM value field directly
		// beside it.
		fwhmFudgeYes = new JRadioButton("", false);
		
		allExtrema= new JRadioButton("All extrema", false);
		oneExtrema= new JRadioButton("No Sub-Maxima/Minima", false);
		
		ButtonGroup space = new ButtonGroup();
		space.add(tal);
		space.add(mni);
		space.add(onefivetwo);
		
		ButtonGroup matter = new ButtonGroup();
		matter.add(gray);
		matter.add(whole);
		
		ButtonGroup maskSizes = new ButtonGroup();
		maskSizes.add(little);
		maskSizes.add(bigger);
		maskSizes.add(biggest);
		
		ButtonGroup activationMapMath = new ButtonGroup();
		activationMapMath.add(max);
		activationMapMath.add(union);
		
		ButtonGroup fwhmChoice = new ButtonGroup();
		fwhmChoice.add(fwhmSubjects);
		fwhmChoice.add(fwhmUser);
		
		ButtonGroup fudgeChoice = new ButtonGroup();
		fudgeChoice.add(fwhmFudgeYes);
		fudgeChoice.add(fwhmFudgeNo);
		
		ButtonGroup extrema = new ButtonGroup();
		extrema.add(allExtrema);
		extrema.add(oneExtrema);
		
		allowFDR = new JCheckBox("Allow FDR Threshold (not recommended)", false);
		saveAle = new JCheckBox("ALE Image", false);
		savePVal= new JCheckBox("P Value Image",false);
		saveZ= new JCheckBox("Z Score Image",false);
		saveThresh= new JCheckBox("Thresholded Image",false);
		saveClust= new JCheckBox("Cluster Image",false);
		saveExcel= new JCheckBox("Peaks Spreadsheet",false);
		saveSummary= new JCheckBox("Data History",false);
		showOutlier = new JCheckBox("Foci Outside Mask",false);
		showOverwrite = new JCheckBox("Overwriting Files",false);
		
		grayLabels = new JCheckBox("Gray Matter Only", false);
		outputBrowse = new JButton("Change...");
        defaults = new JButton("Reset to Defaults");

        outputDir = new JTextField();
        // Read-only, so the path can only change through the Change... button.
        outputDir.setEditable(false);
        fwhm = new JFloatField(1,"",textsize);
        fwhmFudge = new JFloatField(1,"",textsize);
        
        
        outputBrowse.setName("Choose Output Directory");
        outputBrowse.addActionListener(this);
        defaults.setName("Reset Default Values");
        defaults.addActionListener(this);
        fwhmSubjects.setName("fwhm");
        fwhmSubjects.addActionListener(this);
        fwhmUser.setName("fwhm");
        fwhmUser.addActionListener(this);
        fwhmFudgeNo.setName("fudge");
        fwhmFudgeNo.addActionListener(this);
        fwhmFudgeYes.setName("fudge");
        fwhmFudgeYes.addActionListener(this);
        
        // documentChanged reads this property to know the event came from the FWHM field. The
        // additional-FWHM field gets no document listener.
        fwhm.getDocument().putProperty("Name","fwhm");
        fwhm.getDocument().addDocumentListener(this);
        gray.setName("Gray Probability");
        gray.addActionListener(this);
        whole.setName("Gray Probability");
        whole.addActionListener(this);
	}

	/**
	 * One GridBagConstraints object is changed and reused for every add, so each component takes
	 * whatever gridx, gridy, gridwidth and insets were last set. Moving a line changes where
	 * things land. Insets: tight is the normal spacing, tab indents by 24 pixels, and br adds a
	 * 12-pixel gap above a section.
	 */
	private void setLayout() {
		Insets tight = new Insets(2, 1, 2, 1);
		Insets tab = new Insets(0,24,0,4);
		Insets br = new Insets(12,0,0,0);


		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
        gbc.insets = tight;

        JPanel defaultsPanel = new JPanel(new GridBagLayout());
		gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        defaultsPanel.add(new JLabel("Coordinate Space:"), gbc);
        
        gbc.gridy = 1;
        // With hideGray set, the label and the gray/whole radios are skipped, and the mask-size
        // rows keep their row numbers.
        if(!GingerPrefs.hideGray) defaultsPanel.add(new JLabel("Mask Type:"), gbc);
        // Setting gridy twice with no add between leaves that row empty. GridBagLayout gives empty
        // rows no height, so unused numbers only fix the order of rows.
        gbc.gridy = 2;
        gbc.gridy = 3;
        defaultsPanel.add(new JLabel("Mask Size:"), gbc);
        gbc.gridy = 4;
        // hold as spacing
        
        gbc.gridy = 5;
        gbc.gridy = 7;
        gbc.insets = br;
        
    	// Row 7 holds the "FWHM (mm):" label when the user-chosen option is shown. Otherwise, if
    	// additional FWHM is shown, it holds an explanatory line three columns wide, and gridwidth
    	// goes back to 1 so later adds are not widened.
    	if(showUserChosenFWHM) {
    		defaultsPanel.add(new JLabel("FWHM (mm):"), gbc);	
    	} else if(showAdditionalFWHM) {
    		gbc.gridwidth = 3;
    		defaultsPanel.add(new JLabel("FWHM values are subject-based (Eickhoff et al, HBM 2009)"), gbc);
    		gbc.gridwidth = 1;
    	}

        gbc.insets = tight;
        
        gbc.gridy = 8;
        if(showAdditionalFWHM) defaultsPanel.add(new JLabel("Additional FWHM (mm):"), gbc);
        
        gbc.gridy = 9;
        gbc.insets = br;
        defaultsPanel.add(new JLabel("False Discovery Rate:"), gbc);
        gbc.insets = tight;
        
        gbc.gridy = 13;
        gbc.insets = br;
        defaultsPanel.add(new JLabel("Cluster Analysis Labels:"), gbc);
        gbc.insets = tight;

        // The unlabeled "yes" radio and its value field go side by side in one panel, so they read
        // as a single option in column 2 of row 8.
        JPanel fudgePanel = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        fudgePanel.add(fwhmFudgeYes, gbc);
        gbc.gridx = 1;
        fudgePanel.add(fwhmFudge, gbc);
        
        gbc.gridx = 1;
        // A gridwidth of 2 lets each option span columns 1 and 2 of its row.
        gbc.gridwidth = 2;
        gbc.gridy = 1;
        if(!GingerPrefs.hideGray) defaultsPanel.add(gray,gbc);
        gbc.gridy = 2;
        if(!GingerPrefs.hideGray) defaultsPanel.add(whole,gbc);
        gbc.gridy = 3;
        defaultsPanel.add(little,gbc);
        gbc.gridy = 4;
        defaultsPanel.add(bigger,gbc);
        gbc.gridy = 5;
        gbc.insets = br;
        defaultsPanel.add(biggest,gbc);
        gbc.insets = tight;
        gbc.gridy = 6;
        
        gbc.gridy = 7;
        if(showUserChosenFWHM) defaultsPanel.add(fwhm, gbc);
        gbc.gridy = 8;
        
        
        
        gbc.gridy = 9;
        gbc.insets = br;
        defaultsPanel.add(allowFDR,gbc);
        gbc.insets = tight;
        
        gbc.gridy = 11;
        gbc.gridwidth = 1;

        gbc.gridy = 0;
        gbc.gridx = 1;
        defaultsPanel.add(tal, gbc);

        // The two MNI choices share one sub-panel in column 2, next to Talairach in column 1.
        JPanel mniPanel = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        mniPanel.add(mni, gbc);
        gbc.gridx = 1;
        mniPanel.add(onefivetwo, gbc);
        gbc.gridx = 2;
        defaultsPanel.add(mniPanel, gbc);
        
        gbc.gridy = 7;
        gbc.gridx = 1;
        if(showUserChosenFWHM) defaultsPanel.add(fwhmSubjects, gbc);
        gbc.gridx = 2;
        if(showUserChosenFWHM) defaultsPanel.add(fwhmUser,gbc);
        
        gbc.gridy = 8;
        gbc.gridx = 1;
        if(showAdditionalFWHM) defaultsPanel.add(fwhmFudgeNo, gbc);
        gbc.gridx = 2;
        if(showAdditionalFWHM) defaultsPanel.add(fudgePanel, gbc);

        gbc.gridwidth = 2;
        gbc.gridx = 1;
        gbc.gridy = 13;
        gbc.insets = br;
        defaultsPanel.add(grayLabels, gbc);
        gbc.insets = tight;
        gbc.gridy = 14;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.gridwidth = 1;

        // The directory label and Change... button sit on row 1. The path field spans both columns
        // below them, indented by tab, and its weightx of 10 makes it take most of the extra
        // width.
        JPanel outputFilePanel = new JPanel(new GridBagLayout());
        JPanel outputDirPanel = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 1;
        outputDirPanel.add(new JLabel("Output Directory:  "), gbc);
        gbc.gridx = 1;
        outputDirPanel.add(outputBrowse,gbc);

        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 10;
        gbc.insets = tab;
        outputDirPanel.add(outputDir,gbc);
        gbc.weightx = 1;
        gbc.gridy = 0;
        
        gbc.gridx = 0;
        gbc.insets = br;
        gbc.gridwidth = 2;
        outputFilePanel.add(outputDirPanel, gbc);

        // These empty panels only act as spacers between the sections at rows 0, 2 to 7, and 10 to
        // 11.
        gbc.gridy = 1;
        outputFilePanel.add(new JPanel(),gbc);
        
        gbc.gridy = 9;
        outputFilePanel.add(new JPanel(),gbc);
        gbc.insets = tight;
        
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 2;
        outputFilePanel.add(new JLabel("Save Output Files for:"), gbc);
        gbc.gridy = 10;
        outputFilePanel.add(new JLabel("Warn me about:"), gbc);
        gbc.insets = tab;
        
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 4;
        outputFilePanel.add(saveAle,gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 5;
        outputFilePanel.add(savePVal,gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 6;
        outputFilePanel.add(saveZ,gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 7;
        outputFilePanel.add(saveThresh,gbc);
       
        gbc.gridx = 0;
        gbc.gridy = 11;
        outputFilePanel.add(showOutlier,gbc);

        gbc.insets = tight;
        
        gbc.gridx = 1;
        gbc.gridy = 4;
        outputFilePanel.add(saveClust,gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 5;
        outputFilePanel.add(saveExcel,gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 6;
        outputFilePanel.add(saveSummary,gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 11;
        outputFilePanel.add(showOverwrite,gbc);
        
        JPanel main = new JPanel(new GridBagLayout());
        gbc.insets = tight;

        gbc.gridx = 0;
        gbc.gridy = 0;
        main.add(defaultsPanel, gbc);
        gbc.gridy = 1;
        main.add(outputFilePanel, gbc);
        
        this.setContentPane(main);
        // Sizes the dialog to its components' preferred sizes, so it must come after every add.
        this.pack();
	}

	/**
	 * Copies each preference into its widget. When prefs.isEnabled() is false, most controls are
	 * disabled and the dialog only displays the values. The mask-size radios can be edited only
	 * when Whole Brain is chosen.
	 */
	private void update(GingerPrefs prefs) {
		boolean enabled = prefs.isEnabled();
		boolean wholeBrain = prefs.isMaskWholeBrain();
		whole.setSelected(wholeBrain);
		gray.setSelected(!wholeBrain);
		little.setEnabled(wholeBrain && prefs.isEnabled());
		bigger.setEnabled(wholeBrain && prefs.isEnabled());
		biggest.setEnabled(wholeBrain && prefs.isEnabled());
		boolean isLittle = prefs.isMaskConservative();
		little.setSelected(isLittle);
		bigger.setSelected(!isLittle);
		// Overrides the conservative choice just made. Example: isMaskConservative false and a
		// prefix ending in "_dil2" first selects bigger; selecting biggest then clears bigger
		// because they share a group.
		if (prefs.getMaskPrefix().endsWith("_dil2")) biggest.setSelected(true);
		// Talairach wins over MNI152; if neither is set, plain MNI is chosen.
		if(prefs.isTalairach()) tal.setSelected(true);
		else if(prefs.getMNI152()) onefivetwo.setSelected(true);
		else
			mni.setSelected(true);
		onefivetwo.setEnabled(enabled);
		mni.setEnabled(enabled);
		tal.setEnabled(enabled);
		boolean mapMax = prefs.useMapMax();
		union.setSelected(!mapMax);
		max.setSelected(mapMax);
		union.setEnabled(enabled);
		max.setEnabled(enabled);
		
		boolean override = prefs.userChosenFWHM();
		fwhm.setEnabled(override && prefs.isEnabled());
		fwhmUser.setSelected(override);
		fwhmSubjects.setSelected(!override);
		fwhmUser.setEnabled(enabled);
		fwhmSubjects.setEnabled(enabled);
		
		boolean additional = prefs.allowFWHMAdditional();
		fwhmFudgeYes.setSelected(additional);
		fwhmFudgeNo.setSelected(!additional);
		fwhmFudgeYes.setEnabled(enabled);
		fwhmFudgeNo.setEnabled(enabled);
		fwhmFudge.setEnabled(additional && prefs.isEnabled());
		
		showOutlier.setSelected(prefs.showOutliers());
		allowFDR.setEnabled(enabled);
		allowFDR.setSelected(prefs.showFDR());
		fwhm.setText(StringUtilities.round(prefs.getFWHM(),textsize));
		fwhmFudge.setText(StringUtilities.round(prefs.getFWHMAdditional(),textsize));
		
		saveAle.setSelected(prefs.saveALE());
		savePVal.setSelected(prefs.savePValues());
		saveZ.setSelected(prefs.saveZScores());
		saveThresh.setSelected(prefs.saveThreshold());
		saveClust.setSelected(prefs.saveClusters());
		saveSummary.setSelected(prefs.saveSummary());
		saveExcel.setSelected(prefs.saveExcel());
		
		// The field shows the relative form, and the full path stays in prefs.
		File out = new File(prefs.getOutputDir());
		String relativeOut = StringUtilities.relativePath(out);
		outputDir.setText(relativeOut);
		
		allExtrema.setSelected(!prefs.getLimitExtrema());
		oneExtrema.setSelected(prefs.getLimitExtrema());
		allExtrema.setEnabled(enabled);
		oneExtrema.setEnabled(enabled);
		
		grayLabels.setSelected(prefs.getGrayLabels());
		grayLabels.setEnabled(enabled);
		
		showOverwrite.setSelected(prefs.showOverwrite());
		showOverwrite.setEnabled(enabled);
		
		saveAle.setEnabled(enabled);
		savePVal.setEnabled(enabled);
		saveZ.setEnabled(enabled);
		saveThresh.setEnabled(enabled);
		saveClust.setEnabled(enabled);
		saveExcel.setEnabled(enabled);
		saveSummary.setEnabled(enabled);
		showOutlier.setEnabled(enabled);
		
		outputBrowse.setEnabled(enabled);
		defaults.setEnabled(enabled);
        
		// Sets field enablement and colors from the radio states just loaded.
		enableTextFields();
	}

	/**
	 * The target may be a different object from this.prefs. Plain MNI and the dilated-2mm size are
	 * implied when their flags passed to setMask are false. The output directory is not written
	 * here, because actionPerformed already stores it in this.prefs when chosen.
	 */
	public void setPrefs(GingerPrefs prefs) {
		boolean talMask = tal.isSelected();
		boolean mni152 = onefivetwo.isSelected();
		boolean wholeMask = whole.isSelected();
		boolean littleMask = little.isSelected();
		prefs.setMask(talMask, mni152, wholeMask, littleMask, biggest.isSelected());
		prefs.showOutliers(showOutlier.isSelected());
		
		prefs.saveALE(saveAle.isSelected());
		prefs.savePValues(savePVal.isSelected());
		prefs.saveZScores(saveZ.isSelected());
		prefs.saveThreshold(saveThresh.isSelected());
		prefs.saveClusters(saveClust.isSelected());
		prefs.saveSummary(saveSummary.isSelected());
		prefs.saveExcel(saveExcel.isSelected());
		
		prefs.setMapMax(max.isSelected());
		prefs.showFDR(allowFDR.isSelected());
			
		// Both values are read even when their fields are disabled, so whatever text the field
		// holds is stored.
		prefs.setFWHM(fwhm.getFloat());
		prefs.allowFWHMAdditional(fwhmFudgeYes.isSelected());
		prefs.setFWHMAdditional(fwhmFudge.getFloat());
		prefs.showOverwrite(showOverwrite.isSelected());
		prefs.userChosenFWHM(fwhmUser.isSelected());
		
		prefs.setLimitExtrema(oneExtrema.isSelected());
		
		prefs.setGrayLabels(grayLabels.isSelected());
	}


	/**
	 * Branches on the source component's name. A source that is neither a JButton nor a
	 * JRadioButton is printed and ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		String action = null;
		if (o instanceof JButton) {
			JButton b = (JButton) o;
			action = b.getName();
		} else if (o instanceof JRadioButton) {
			JRadioButton b = (JRadioButton) o;
			action = b.getName();			
		} else {
			System.out.println("unknown action event: "+o.toString());
			return;
		}
		if ("Reset Default Values".equals(action)) {
			// Resets the prefs object and refreshes only the FWHM field from it; the other widgets
			// keep their current states.
			prefs.reset();
			fwhm.setFloat((float)prefs.getFWHM());
		} else if ("Choose Output Directory".equals(action)) {
			File dir = openDir(new File(prefs.getOutputDir()));
			// A cancelled chooser returns null, leaving prefs and the field unchanged.
			if (dir==null) return;
			prefs.setOutputDir(dir.getAbsolutePath());
			String relativeOut = StringUtilities.relativePath(dir);
			outputDir.setText(relativeOut);
		} else if ("fwhm".equals(action) || "fudge".equals(action)) {
			enableTextFields();
		} else if ("Gray Probability".equals(action)) {
			// Applies the same rule as update: the mask sizes can be edited only for Whole Brain
			// when prefs is enabled.
			boolean wholeBrain = whole.isSelected();
			little.setEnabled(wholeBrain && prefs.isEnabled());
			bigger.setEnabled(wholeBrain && prefs.isEnabled());
			biggest.setEnabled(wholeBrain && prefs.isEnabled());
		}
	}

	/**
	 * Each value field can be edited only when its radio is selected and prefs is enabled.
	 * Resetting the backgrounds to white clears the red mark that windowClosing sets after a
	 * failed check.
	 */
	private void enableTextFields() {
		boolean enabled = fwhmUser.isSelected();
		fwhm.setEnabled(enabled && prefs.isEnabled());
		
		boolean additional = fwhmFudgeYes.isSelected();
		fwhmFudge.setEnabled(additional && prefs.isEnabled());
		
		fwhm.setBackground(Color.WHITE);
		fwhmFudge.setBackground(Color.WHITE);

		if(enabled && prefs.isEnabled()) {
			fwhm.setForeground(Color.BLACK);
		} else {
			fwhm.setForeground(Color.DARK_GRAY);
		}
		
		// Unlike the FWHM field, this color follows only the radio and not prefs.isEnabled().
		if(additional) {
			fwhmFudge.setForeground(Color.BLACK);
		} else {
			fwhmFudge.setForeground(Color.DARK_GRAY);
		}
		
	}


	/**
	 * Opens a single-selection, directories-only chooser in the parent of the current output
	 * directory, with that directory preselected. If the file has no parent,
	 * setCurrentDirectory(null) falls back to the chooser's default directory. Any result other
	 * than approve returns null.
	 */
	private File openDir(File chosen) {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Choose");
		chooser.setDialogTitle("Choose Directory");
		chooser.setFileFilter(new ExtensionFilter("", "Directories"));
		chooser.setCurrentDirectory(chosen.getParentFile());
		chooser.setSelectedFile(chosen);
		int result = chooser.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return  chooser.getSelectedFile();

	}
	/**
	 * A disabled field always passes, so subject-based FWHM never blocks closing. Otherwise the
	 * text passes only when MetaAnalysisTools.getSTD returns a value above zero.
	 */
	private void checkFWHM() {
		if (!fwhm.isEnabled())
			fwhmOK = true;
		else {
			double std = MetaAnalysisTools.getSTD(fwhm.getText());
			fwhmOK = std > 0;
		}
	}

	/**
	 * All three document callbacks go to documentChanged, so inserts, removals and attribute
	 * changes are handled alike.
	 */
	public void changedUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	public void removeUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	public void insertUpdate(DocumentEvent e) {
		documentChanged(e);
	}
	
	
	/**
	 * Only the document tagged "fwhm" in init triggers a recheck.
	 */
	public void documentChanged(DocumentEvent e) {
		String name = (String) e.getDocument().getProperty("Name");
		if ("fwhm".equals(name)) {
			checkFWHM();
		}
	}
	
	
	/**
	 * Rechecks on close because fwhmOK can be out of date: switching the FWHM radio changes the
	 * field's enabled state without any document event. Example: with User Chosen selected and
	 * text for which getSTD gives zero or less, the field turns red and the dialog stays open.
	 * Choosing Subject-Based disables the field and clears the red, so the next close disposes the
	 * dialog.
	 */
	public void windowClosing(WindowEvent e) {
		checkFWHM();
		if (fwhmOK)
			this.dispose();
		else {
			fwhm.setBackground(Color.RED);
		}
	}

	/**
	 * The remaining WindowListener methods are required by the interface and do nothing here.
	 */
	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}


}
