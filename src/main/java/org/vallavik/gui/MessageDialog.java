package org.vallavik.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A message or choice box: an icon, text (several lines allowed), optional scrolling text panels,
 * and one or two buttons. After it closes, chosen holds the button pressed (0 first, 1 second,
 * -1 when closed otherwise) and accepted is true only for the first button.
 */
public class MessageDialog extends JDialog {

	/** Label of the single button of an okay box. */
	public static final String OKAY = "OK";

	/** Button pressed: 0 first, 1 second, -1 none. */
	public int chosen = -1;
	/** True only when the first (OK) button was pressed. */
	public boolean accepted = false;

	private JLabel icon = new JLabel();
	private JPanel body = new JPanel();
	private JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	/**
	 * An empty, modeless dialog that is disposed when closed.
	 * @param owner the window it belongs to
	 */
	public MessageDialog(JFrame owner) {
		super(owner);
		// Closing by the window frame disposes the dialog without touching chosen or accepted.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		icon.setVerticalAlignment(JLabel.TOP);
		icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
		main.add(icon, BorderLayout.WEST);
		main.add(body, BorderLayout.CENTER);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);
	}

	/** Shows the error icon. */
	public void setIconError() {
		icon.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
	}

	/** Shows the warning icon. */
	public void setIconWarning() {
		icon.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
	}

	/** Shows the question icon. */
	public void setIconQuestion() {
		icon.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
	}

	/** Shows the information icon. */
	public void setIconInformation() {
		icon.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
	}

	/**
	 * Shows a message with an OK button; waits for it when the dialog is modal.
	 * @param msg the message
	 */
	public void showOkayBox(String msg) {
		showMessage(msg, OKAY);
	}

	/**
	 * Shows a titled message with one button.
	 * @param title window title
	 * @param msg the message
	 * @param button button label
	 * @param modal whether to wait until it closes
	 */
	public void setOneButton(String title, String msg, String button, boolean modal) {
		setTitle(title);
		setModal(modal);
		showMessage(msg, button);
	}

	/**
	 * Shows a titled message with two buttons; chosen and accepted tell which was pressed.
	 * @param title window title
	 * @param msg the message
	 * @param first first button label
	 * @param second second button label
	 * @param modal whether to wait until it closes
	 */
	public void setTwoButton(String title, String msg, String first, String second, boolean modal) {
		setTitle(title);
		setModal(modal);
		showMessage(msg, first, second);
	}

	/**
	 * Sets a label over a read-only scrolling text, with an OK button; the caller shows it.
	 * @param label text above
	 * @param text scrolling text
	 * @param rows visible rows (kept between 1 and 20)
	 */
	public void setScrollText(String label, String text, int rows) {
		clearContent();
		addTextPanel(label, text, rows);
		setCentered();
	}

	/** Removes all text panels and buttons. */
	public void clearContent() {
		body.removeAll();
		buttons.removeAll();
	}

	/**
	 * Adds a label over a read-only scrolling text below what is already there.
	 * @param label text above
	 * @param text scrolling text
	 * @param rows visible rows (kept between 1 and 20)
	 */
	public void addTextPanel(String label, String text, int rows) {
		// Rows are kept in 1..20, so 0 shows 1 row and 50 shows 20; the scroll pane holds the
		// rest.
		JTextArea area = new JTextArea(text, Math.max(1, Math.min(rows, 20)), 40);
		area.setEditable(false);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(textArea(label), BorderLayout.NORTH);
		panel.add(new JScrollPane(area), BorderLayout.CENTER);
		body.add(panel);
	}

	/** Sizes the dialog to its content and centres it on its owner; adds OK when it has no button. */
	public void setCentered() {
		// Scroll text panels come without buttons, so they get OK here; showMessage has already
		// set its own.
		if (buttons.getComponentCount() == 0) {
			setButtons(OKAY);
		}
		// Packed after the buttons are in, so the size counts them.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Shows a message with the given buttons.
	 */
	private void showMessage(String msg, String... labels) {
		clearContent();
		body.add(textArea(msg));
		setButtons(labels);
		setCentered();
		// A modal dialog blocks here until a button disposes it, so chosen and accepted can be
		// read right after the call.
		setVisible(true);
	}

	/**
	 * A label-like text area, so messages with "\n" show on several lines.
	 */
	private JTextArea textArea(String text) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		// Not opaque, so the panel shows through as it would behind a label.
		area.setOpaque(false);
		area.setFont(UIManager.getFont("Label.font"));
		return area;
	}

	/**
	 * Replaces the buttons, each recording its place in chosen and closing; the first one is the
	 * default.
	 */
	private void setButtons(String... labels) {
		buttons.removeAll();
		for (String label : labels) {
			JButton b = new JButton(label);
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The button's place in the panel is its index in labels, as setButtons adds
					// nothing else there; the first label is 0.
					chosen = buttons.getComponentZOrder(b);
					accepted = chosen == 0;
					dispose();
				}
			});
			buttons.add(b);
		}
		// Every caller passes at least one label; with none, getComponent(0) would throw. Enter
		// fires this button, so it sets chosen to 0 and accepted to true.
		getRootPane().setDefaultButton((JButton) buttons.getComponent(0));
	}
}
