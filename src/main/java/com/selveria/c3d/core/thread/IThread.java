package com.selveria.c3d.core.thread;

/**
 * Thread definition example. when you want to use this, it is recommended to
 * use a Thread controller (SThreadController). Call initThread() method, and
 * then call call.
 *
 */
public interface IThread {

	/**
	 * Initialize thread. Use the thread controller (SThreadController) in order
	 * to be prepared for multithreading
	 */
	abstract public void initThread(IThreadController controller);

	/**
	 * Stops the thread
	 */
	abstract public void stopThread();

	/**
	 * Do specific loop
	 */
	abstract public void loop();

	/**
	 * Whether keep on looping
	 * 
	 * @return True, keep on looping. false, stop looping
	 */
	abstract public boolean doLoop();
}
