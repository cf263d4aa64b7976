package com.selveria.c3d.core.thread;

/**
 * Interface for application timer. A timer is some action that the client needs
 * to do periodically with certain wait time. This animation interval is managed
 * by the thread manager. By default timers are only loop once (after this, they
 * are deactivated and stop to execute), and may have some dependece with timer
 * for every starting time.
 *
 */
public interface ITimer {

	/*
	 * Initializes elements that are used in the animation loop
	 */
	abstract public void initTimer();

	/**
	 * Timer loop which is called periodically. When this loop finishes the
	 * thread manager ensures that stopTimer() method is immediately executed.
	 */
	abstract public void loop();

	/*
	 * Stops the element which is used in the animation loop
	 */
	abstract public void stopTimer();
}
