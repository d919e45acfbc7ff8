package org.vallavik.util;

import org.vallavik.gui.View;

/**
 * Base of the worker threads: a thread with a name that is sent to its view, a progress value
 * (negative until the work starts, 1 when done), a progress string, and a stop request.
 */
public class ProgressThread extends Thread {

	/** Subclasses print extra information when set. */
	protected boolean debug = false;
	/** Set by stopPlease(); subclasses check it and return early. */
	protected volatile boolean stop = false;

	private volatile boolean done = false;
	/**
	 * -1 marks "not started"; getProgressString shows it as 0%.
	 */
	private volatile double progress = -1;
	private volatile View view = null;
	private String threadName = "ProgressThread";
	private String progressString = "%";
	/** Progress at the last message sent, to skip messages for changes below 0.1%. */
	private double lastSent = Double.NaN;

	/**
	 * A thread that has not started: progress is negative and there is no view.
	 */
	public ProgressThread() {
		super();
	}

	/**
	 * Reads the command-line arguments of a tool's main method. Does nothing here.
	 * @param args command-line arguments
	 */
	protected void cli(String[] args) {
	}

	/**
	 * Called once when the work is done (by TextView on the command line); subclasses save their
	 * output here. Does nothing here.
	 */
	public void finish() {
	}

	/**
	 * @param name the name sent to the view as the message
	 */
	public void setThreadName(String name) {
		threadName = name;
	}

	/**
	 * @return the name sent to the view as the message
	 */
	public String getThreadName() {
		return threadName;
	}

	/**
	 * @param s template such as "ALE: %"; the '%' marks where the percentage goes
	 */
	public void setProgressString(String s) {
		progressString = s;
	}

	/**
	 * @return the progress string with its '%' replaced by the percentage, e.g. "ALE: 45%"
	 */
	public String getProgressString() {
		// Negative progress shows as 0%; 0.4549 rounds to 45.
		long percent = Math.round(100 * Math.max(0, progress));
		// Every '%' in the template is replaced, so the default "%" becomes "45%".
		return progressString.replace("%", percent + "%");
	}

	/**
	 * Stores the progress (0 to 1) without telling the view; updateUI() does that.
	 * @param p progress, negative for "not started"
	 */
	public void setProgress(double p) {
		progress = p;
	}

	/**
	 * @return the progress, 0 to 1, or negative when not started
	 */
	public double getProgress() {
		return progress;
	}

	/**
	 * Marks the work done and sets progress to 1. It does not tell the view: call updateUI()
	 * once afterwards.
	 */
	protected void setDone() {
		// progress is written before done, so a thread that reads done as true also reads progress
		// as 1.
		progress = 1;
		done = true;
	}

	/**
	 * @return whether the work is done
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * Tells the view, on the calling thread, with the thread name as the message. Progress
	 * messages for a change below 0.1% are skipped; the message after setDone() never is.
	 */
	protected void updateUI() {
		// Read once into locals so the null check, the skip test and the message all see the same
		// values.
		View v = view;
		if (v == null) return;
		double p = progress;
		// 0.001 of the 0 to 1 range is 0.1%.
		if (!done && Math.abs(p - lastSent) < 0.001) return;
		lastSent = p;
		v.update(threadName);
	}

	/**
	 * @return whether a stop was requested
	 */
	public boolean isCancelled() {
		return stop;
	}

	/**
	 * Asks the thread to stop.
	 */
	public void stopPlease() {
		stop = true;
	}

	/**
	 * @param debug whether to print extra information
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @param v the listener told of progress and completion, or null for none
	 */
	public void setView(View v) {
		view = v;
	}
}
