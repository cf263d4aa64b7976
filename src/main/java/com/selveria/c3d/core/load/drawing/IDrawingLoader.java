package com.selveria.c3d.core.load.drawing;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.CLoaderException;
import com.selveria.c3d.core.kernel.ILoaderListener;

/**
 * startLoading and endLoading bracket a load, and isLoading reports whether one is in progress.
 * Only the single-file load declares CNativeFileException; the multi-file load declares only
 * CLoaderException.
 */
public interface IDrawingLoader {
    
    /**
     * Fixed key string for this loader. It differs from DRAWING_LOAD_MANAGER, so the loader and
     * the drawing load manager are looked up separately.
     */
    public static final String ID = "DRAWING_LOADER";

	/**
	 * Reads the given <code>c3d</code> file and populates the System Data Bases
	 * with the Instance Data From in memory.
	 * 
	 * @param fileName
	 *            the file name
	 * @return CComponent[] of loaded components
	 */
	public CComponent[] load(String fileName) throws CLoaderException,
			CNativeFileException;

	/**
	 * Load files for multiple fileNames.
	 * 
	 * @param fileNames
	 *            the file names[]
	 * @return CComponent[]
	 */
	public CComponent[] load(String[] fileNames) throws CLoaderException;

	/**
	 * Adds the loader listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addLoaderListener(ILoaderListener listener);

	/**
	 * Removes the loader listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeLoaderListener(ILoaderListener listener);

	/** Starts the loading and populating process onto the block DB.*/
	public void startLoading(int option);

	/** Called in order to indicate the loader that the loading and populating is compeleted and further loading and populating
	 * may proceed.
	 */
	public void endLoading();

	/**
	 * Checks if is loading.
	 * 
	 * @return true if the object is currently load and Populating data into DB,
	 *         false otherwise
	 */
	public boolean isLoading();
}
