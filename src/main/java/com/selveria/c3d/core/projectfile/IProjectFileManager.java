/*
 * Declares how project files are opened from local IFile arrays (optionally with a password) or
 * from a cloud location. It also reads single local files, returns a project image by id, lists
 * local projects as CProjectFile entries and exports one to an IFile. Two constants hold the
 * project and mobile file extensions.
 */
package com.selveria.c3d.core.projectfile;

import selveria.c3d.core.projectfile.utils.CProjectFile;

import com.selveria.c3d.core.resource.IFile;

import java.util.ArrayList;

public interface IProjectFileManager  {
	
	public final String ID = "PROJECT_FILE_MANAGER";

	public final static String PROJECT_FILE_EXTENSION = ".c3dp";
	public final static String MOBILE_PROJECT_FILE_EXTENSION = ".c3dm";

	public void openLocalFile(IFile[] strfiles) throws Exception;

	public void openLocalFile(IFile[] strfiles, String password) throws Exception;

	public void openCloudFile(IFile strdir, String password) throws Exception;

	public IFile readLocalFile(String strdir, String name);

	public IFile getProjectImage(String id);

	public ArrayList<CProjectFile> listLocalProjects() throws Exception;
	
	public void exportProjectFile(CProjectFile ProjectFile, IFile file) throws Exception ;

}
