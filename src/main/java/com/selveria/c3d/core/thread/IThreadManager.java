package com.selveria.c3d.core.thread;

/**
 * Thread manager interface. Manages all the application threads
 * 
 */
@Deprecated
public interface IThreadManager {

	/*
	 * Thread manager id
	 */
	public static final String ID = "THREAD_MANAGER";

	/**
	 * No dependence between loops
	 */
	public static final int ALWAYS = 1;

	/**
	 * The timer loop is executed every 'time' value. Please, notice that a
	 * command can be lauched with different frequencies (this is, with
	 * different values for 'time' parameter in addTimer() method). The thread
	 * manager shall ensure that main thread waits for all commands with
	 * ONCE dependence between loops.
	 */
	public static final int ONCE = 0;

	/**
	 * Adds a timer to the thread manager, and initializes that timer loop on
	 * executeLoop() method execution.
	 * 
	 * @param timer
	 *            Timer object to add
	 * @param dependence
	 *            One of ALWAYS or ONCE. Specifies loop dependence
	 * @param time
	 *            For certain dependence this parameter means the interval in
	 *            which the timer is launched, in milliseconds
	 */
	public abstract void addTimer(ITimer timer, int dependence, int time);

	/**
	 * Removes a timer. Manages all needs to do it safetly (deactivates, kills
	 * thread, waits if dependences, and so on)
	 * 
	 * @param timer
	 *            Timer object to remove
	 */
	public abstract void removeTimer(ITimer timer);

	/**
	 * Creates a thread object with specific parameters.
	 * 
	 * @param actionCommandId
	 *            Command action id
	 * @param thread
	 *            Thread object to create thread from
	 */
	public abstract void createThread(String actionCommandId, IThread thread);

	/**
	 * Kills application specified thread. Does not stop timer loop (this method
	 * shall only be called from the thread itself)
	 * 
	 * @param thread
	 *            Thread object to kill
	 */
	public abstract void killThread(IThread thread);
}
