/*
 * Abstracts a file or directory: existence and directory checks, name and path queries, and
 * streams or a FileChannel for its content. It also lists children, with an optional extension
 * filter, and creates, renames or deletes entries. Stream, channel, timestamp and create, rename
 * and delete operations declare Exception, so callers must handle their failures.
 */
package com.selveria.c3d.core.resource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Ein IFile ist das Interface zum Erstellen von Files und Ordnern.
 * 
 */
public interface IFile {

	public abstract boolean exists();

	public abstract String getFileName();

	public abstract OutputStream getOutputStream(
			boolean appendToContents) throws Exception;

	public abstract InputStream getInputStream() throws Exception;

	public abstract String getCanonicalPath();

	public abstract long getLastModifiedTime() throws Exception;

	public abstract boolean isDirectory();

	public abstract IFile getParent();

	public abstract IFile[] list();

	public abstract String getAbsolutePath();

	public abstract String getRelativePath(IFile other);

	public abstract void delete() throws Exception;

	public abstract void mkDir() throws Exception;

	/**
	 * Unlike the no-argument mkDir, this overload takes a child name and returns an IFile.
	 */
	public abstract IFile mkDir(String name) throws Exception;

	public abstract void renameTo(String strNewName) throws Exception;

	public abstract FileChannel getChannel() throws Exception;

	public abstract IFile[] list(String extension);

}
