package com.selveria.c3d.core.thread;

/**
 * Interface for thread controllers. Introduces onleeping thread management
 * 
 */
public interface IThreadController {

	/**
	 * Sleeps the thread
	 * 
	 * @param time
	 *            Ms to wait
	 * @throws Exception
	 *             Problems with sleeping
	 */
	public abstract void sleepThread(int time) throws Exception;

	/**
	 * Puts thread to sleep
	 * 
	 * @throws Exception
	 *             Problems with sleeping
	 */
	public abstract void waitThread() throws Exception;

	/**
	 * Offers a new execution moment for the thread. Cuts timer thread waiting
	 * time
	 */
	public abstract void notifyThread();
}
