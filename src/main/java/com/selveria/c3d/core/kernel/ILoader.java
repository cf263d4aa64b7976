package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.geometry.CComponent;

/**
 * The ILoader interface is a loader used for managing loader related operations.
 *
 */

public interface ILoader {

	/**
	 * Code that looks the loader up through this constant follows a change of value. Code using
	 * the literal string does not.
	 */
	public final static String ID = "LOADER";

	/**
	 * Loads the given files.
	 *
	 * @param filenames
	 *            the filenames
	 *
	 * @return the loaded components
	 *
	 * @throws CLoaderException
	 *
	 */
	public CComponent[] load(String[] filenames) throws CLoaderException;

	/**
	 * Loads a given single file.
	 *
	 * @param filename
	 *            a filename
	 *
	 * @return the loaded components
	 *
	 * @throws CLoaderException
	 * @throws CNativeFileException
	 *
	 */
	public CComponent[] load(String filename) throws CLoaderException, CNativeFileException;

	/**
	 * Starts loading data.
	 *
	 * @param arraySize
	 *            the number of items being loaded
	 */

	public void startLoading(int arraySize);

	/**
	 * Ends data loading.
	 */
	public void endLoading();

	/**
	 * Tests whether data is being loaded (returns true) or not (returns false).
	 *
	 * @return true/false
	 */
	public boolean isLoading();

	/**
	 * Adds a loader listener.
	 *
	 * @param listener
	 *            an ILoaderListener instance
	 *
	 */
	public void addLoaderListener(ILoaderListener listener);

	/**
	 * Removes a loader listener.
	 *
	 * @param listener
	 *            an ILoaderListener instance
	 *
	 */
	public void removeLoaderListener(ILoaderListener listener);
}
