package com.selveria.c3d.core.kernel;

/**
 * This interface is used to manage the read, write, free, and delete methods for catalog related operations.
 */
public interface ICatalogHandler {
	/**
	 * A method that reads data from catalog.
	 * 
	 * @throws Exception
	 */
	public void read() throws Exception;

	/**
	 * A method that writes data to catalog.
	 * 
	 * @throws Exception
	 */
	public void write() throws Exception;

	/**
	 * A method that frees data from catalog.
	 * 
	 * @throws Exception
	 */
	public void free() throws Exception;

	/**
	 * A method that runs before data is read.
	 * 
	 * @throws Exception
	 */
	public void preRead() throws Exception;

	/**
	 * A method that runs after data is read.
	 * 
	 * @throws Exception
	 */
	public void postRead() throws Exception;

	/**
	 * A method that runs before data is written.
	 * 
	 * @throws Exception
	 */
	public void preWrite() throws Exception;

	/**
	 * A method that runs after data is written.
	 * 
	 * @throws Exception
	 */
	public void postWrite() throws Exception;

	/**
	 * A method that runs before data is freed.
	 * 
	 * @throws Exception
	 */
	public void preFree() throws Exception;

	/**
	 * A method that runs after data is freed.
	 * 
	 * @throws Exception
	 */
	public void postFree() throws Exception;

	/**
	 * A method that runs when data is deleted.
	 * 
	 * @param query
	 *            identifies the data to delete
	 * 
	 * @throws Exception
	 */
	public void delete(String query) throws Exception;
}
