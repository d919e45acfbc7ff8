package org.vallavik.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JTextField;

/**
 * A text field that holds a float.
 */
public class JFloatField extends JTextField {

	/**
	 * Most digits after the point that setFloat keeps; 0 makes the field show whole numbers.
	 */
	private final int decimals;

	/**
	 * @param decimals the most digits after the point that setFloat writes
	 * @param text starting text
	 * @param columns width in columns
	 */
	public JFloatField(int decimals, String text, int columns) {
		super(text, columns);
		this.decimals = decimals;
	}

	/**
	 * @return the number in the field, or 0 when the text is not a number
	 */
	public float getFloat() {
		try {
			return Float.parseFloat(getText().trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/**
	 * Shows a number rounded to the field's decimals, without trailing zeros, e.g. "10" or "0.05".
	 * @param value the number
	 */
	public void setFloat(float value) {
		// Going through Float.toString rounds the short decimal form, so 0.1f starts from "0.1"
		// and not from 0.1000000015.
		BigDecimal d = new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP);
		// toPlainString keeps 10 as "10", where stripTrailingZeros alone would print "1E+1".
		setText(d.stripTrailingZeros().toPlainString());
	}
}
