package org.vallavik.gui;

/**
 * Listener for a ProgressThread: it is told when the thread's progress changes and when the
 * thread is done.
 */
public interface View {

	/**
	 * Called on the sender's thread, with the sender's thread name as the message.
	 * @param message name of the thread that reports
	 */
	void update(String message);
}
