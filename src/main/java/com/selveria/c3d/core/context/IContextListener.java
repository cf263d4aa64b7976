package com.selveria.c3d.core.context;

/**
 * One callback per context phase; CSessionAdapter supplies empty versions of all six.
 */
public interface IContextListener {

  /**
   * Called at init time
   */
  void onInit();

  /**
   * Called at start time
   */
  void onStart();

  /**
   * Called at end time
   */
  void onEnd();

  /**
   * Invoked before the call to the init method
   */
  void onPreInit();

	/**
	 * Invoked before the call to the start method.
	 */
	void onPostInit();

	/**
	 * Invoked after the objects have been loaded
	 */
	void onObjectsLoaded();

}
