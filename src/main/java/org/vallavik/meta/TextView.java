package org.vallavik.meta;

import org.vallavik.gui.View;
import org.vallavik.util.ProgressThread;

/**
 * Console view for the tools' main methods: prints the thread's progress string at every 10%,
 * and calls the thread's finish() once when it is done, which writes the tool's output.
 */
public class TextView implements View {

	private final ProgressThread thread;
	private int lastTenth = -1;
	private boolean finished = false;

	/**
	 * @param t the thread whose progress is printed and whose finish() is called
	 */
	public TextView(ProgressThread t) {
		thread = t;
	}

	/**
	 * Prints the progress when it reaches another 10%, and calls finish() when the thread is done.
	 * @param message name of the thread that reports
	 */
	@Override
	public synchronized void update(String message) {
		if (finished) return;
		double progress = thread.getProgress();
		int tenth = (int) Math.floor(10 * progress);
		// A new tenth prints once, and a negative progress never prints: 0.37 gives tenth 3, which
		// prints only if the last printed tenth was not 3.
		if (progress >= 0 && tenth != lastTenth) {
			lastTenth = tenth;
			System.out.println(thread.getProgressString());
		}
		if (thread.isDone()) {
			// Set before finish() and under the lock, so finish() runs only once even when the
			// thread reports again.
			finished = true;
			thread.finish();
		}
	}
}
