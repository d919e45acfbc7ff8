/*
 * Stand-in for org.talairach.ConvertFociDialog, the foci converter of an outside library that no
 * package registry serves. A small working dialog: it reads a foci text file, moves every focus
 * between MNI and Talairach space with the published MNI (SPM) to Talairach affine of Lancaster
 * et al. (Hum Brain Mapp 2007; 28:1194-1205), or its inverse, and writes the foci with the new
 * Reference line.
 */
package org.talairach;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.vallavik.gui.MessageDialog;
import org.vallavik.util.Foci;
import org.vallavik.util.FociList;
import org.vallavik.util.StringUtilities;

/**
 * Dialog that converts a foci file between MNI and Talairach coordinates.
 */
public class ConvertFociDialog extends JDialog implements ActionListener {

	/** MNI (SPM) to Talairach, rows x, y, z of the affine (Lancaster et al. 2007, icbm_spm2tal). */
	private static final double[][] MNI_TO_TAL = {
			{ 0.9254, 0.0024, -0.0118, -1.0207 },
			{ -0.0048, 0.9316, -0.0871, -1.7667 },
			{ 0.0152, 0.0883, 0.8924, 4.0926 } };

	private JFrame frame;
	private JTextField input = new JTextField(30);
	private JTextField output = new JTextField(30);
	private JRadioButton toTal = new JRadioButton("MNI to Talairach", true);
	private JRadioButton toMNI = new JRadioButton("Talairach to MNI", false);

	/**
	 * @param frame the window it belongs to
	 */
	public ConvertFociDialog(JFrame frame) {
		super(frame, "Convert Foci");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.frame = frame;
		ButtonGroup direction = new ButtonGroup();
		direction.add(toTal);
		direction.add(toMNI);
		toTal.addActionListener(this);
		toMNI.addActionListener(this);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(4, 4, 4, 4);
		JPanel main = new JPanel(new GridBagLayout());
		gbc.gridy = 0;
		main.add(new JLabel("Foci file:"), gbc);
		main.add(input, gbc);
		main.add(button("Browse...", "input"), gbc);
		gbc.gridy = 1;
		main.add(new JLabel("Convert:"), gbc);
		JPanel radios = new JPanel();
		radios.add(toTal);
		radios.add(toMNI);
		main.add(radios, gbc);
		gbc.gridy = 2;
		main.add(new JLabel("Output file:"), gbc);
		main.add(output, gbc);
		main.add(button("Browse...", "output"), gbc);
		gbc.gridy = 3;
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		main.add(button("Close", "close"), gbc);
		gbc.gridx = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		main.add(button("Convert", "convert"), gbc);
		setContentPane(main);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Starts with this foci file; the direction follows the space it declares.
	 * @param foci a foci text file
	 */
	public void setInput(File foci) {
		FociList list = new FociList();
		list.read(foci);
		// a group's button is chosen by selecting it; deselecting one leaves the group as it was
		boolean talairach = list.getReferenceTalairach() && !list.getReferenceMNI();
		(talairach ? toMNI : toTal).setSelected(true);
		input.setText(foci.getAbsolutePath());
		suggestOutput();
	}

	/**
	 * Reads the input, moves every focus, and writes the output with the new Reference line.
	 */
	private void convert() {
		FociList list = new FociList();
		list.read(new File(input.getText()));
		MessageDialog m = new MessageDialog(frame);
		if (list.size() < 1) {
			m.setIconError();
			m.setOneButton("Convert Foci", "No foci read from " + input.getText(), MessageDialog.OKAY, true);
			return;
		}
		boolean tal = toTal.isSelected();
		for (int i = 0; i < list.size(); i++) {
			list.setFoci(i, move(list.getFoci(i), tal));
		}
		String text = "// Reference=" + (tal ? "Talairach" : "MNI") + "\n"
				+ list.toString().replaceAll("(?m)^// Reference=.*\n", "");
		File out = new File(output.getText().trim());
		if (StringUtilities.writeLines(out, text.split("\n"))) {
			m.setIconInformation();
			m.setOneButton("Convert Foci", "Wrote " + list.size() + " foci to " + out.getName(),
					MessageDialog.OKAY, true);
		} else {
			m.setIconError();
			m.setOneButton("Convert Foci", "Could not write " + out.getName(), MessageDialog.OKAY, true);
		}
	}

	/**
	 * A focus moved by the affine (to Talairach) or by its inverse (to MNI); the cluster
	 * statistics use it for their Talairach labels.
	 */
	public static Foci move(Foci f, boolean toTalairach) {
		double[][] a = MNI_TO_TAL;
		double[] p = { f.x, f.y, f.z };
		double[] q = new double[3];
		if (toTalairach) {
			for (int r = 0; r < 3; r++) {
				q[r] = a[r][0] * p[0] + a[r][1] * p[1] + a[r][2] * p[2] + a[r][3];
			}
		} else {
			// solve A q = p - t by Cramer's rule
			double[] b = { p[0] - a[0][3], p[1] - a[1][3], p[2] - a[2][3] };
			double det = det(a, null, -1);
			for (int c = 0; c < 3; c++) {
				q[c] = det(a, b, c) / det;
			}
		}
		Foci moved = new Foci((float) q[0], (float) q[1], (float) q[2]);
		moved.value = f.value;
		return moved;
	}

	/**
	 * Determinant of the 3x3 part of a, with column c replaced by b when c is 0 to 2.
	 */
	private static double det(double[][] a, double[] b, int c) {
		double[][] m = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int k = 0; k < 3; k++) {
				m[r][k] = k == c ? b[r] : a[r][k];
			}
		}
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}

	/**
	 * Suggests an output name beside the input: "name_tal.txt" or "name_mni.txt".
	 */
	private void suggestOutput() {
		String in = input.getText();
		if (in.length() == 0) {
			return;
		}
		if (in.endsWith(".txt")) {
			in = in.substring(0, in.length() - 4);
		}
		output.setText(in + (toTal.isSelected() ? "_tal.txt" : "_mni.txt"));
	}

	/**
	 * A button whose clicks come to actionPerformed under the given command.
	 */
	private JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	/**
	 * Routes the buttons by their command; the direction buttons suggest a new output name.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("input".equals(command)) {
			browse(false);
		} else if ("output".equals(command)) {
			browse(true);
		} else if ("close".equals(command)) {
			dispose();
		} else if ("convert".equals(command)) {
			convert();
		} else {
			suggestOutput();
		}
	}

	/**
	 * A file chooser for the input file (then read by setInput) or the output file.
	 */
	private void browse(boolean save) {
		JTextField field = save ? output : input;
		JFileChooser j = new JFileChooser();
		if (field.getText().length() > 0) {
			j.setSelectedFile(new File(field.getText()));
		}
		int result = save ? j.showSaveDialog(this) : j.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}
		if (save) {
			output.setText(j.getSelectedFile().getAbsolutePath());
		} else {
			setInput(j.getSelectedFile());
		}
	}
}
