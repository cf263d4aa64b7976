/*
 * Read access to a project's stored details, covering identity, database, offset, base unit, file,
 * server, author, timestamp and revision, plus named properties that can be added and read back.
 */
package com.selveria.c3d.core.project;

public interface IProjectInfo {

	public String getProjectId();
	
	public String getProjectName();
	
	public String getDatabaseName();
	
	public double[] getProjectOffset();

	public String getBaseUnit();
	
	public String getFileId();

	public String getFileName();

	public String getServerId();

	public String getAuthorId();

	public String getAuthorName();

	public String getTimeStamp();

	public int getRevisionNo();
	
	public void addProperty(String propertyName, String propertyValue);
	
	public Object getProperty(String propertyName);	
	
}
