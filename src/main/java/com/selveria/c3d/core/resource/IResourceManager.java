/*
 * Gives access to streams and files by path string, by IFile, or by parent IFile plus name. It
 * also provides nested clipboard and printer-job abstractions and loads classes by name. The
 * stream, getFile and mkDir overloads have the same parameter shapes as those of
 * IProtocolFileSystem. encodeInputStream and decodeOutputStream each take a stream and return a
 * stream.
 */
package com.selveria.c3d.core.resource;

import java.awt.datatransfer.Transferable;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ein IResourceManager stellt den Zugriff auf Files, Clipboard und Drucker bereit.
 * 
 */
public interface IResourceManager {

	public final static String ID = "RESOURCE_MANAGER";

	/**
	 * Clipboard abstraction holding AWT Transferable contents, unlike IClipboardManager, whose
	 * content is a plain Object.
	 */
	public static interface IClipboard {
		public abstract Transferable getContents();

		public abstract void setContents(Transferable trnsfrbl);
	}

	/**
	 * Printing abstraction: print takes a Printable and returns a boolean, and
	 * showPageFormatDialog takes a PageFormat and returns one.
	 */
	public static interface IPrinterJob {
		public boolean print(Printable prntbl);

		public PageFormat getDefaultPage();

		public PageFormat showPageFormatDialog(PageFormat pf);
	}

	public abstract InputStream encodeInputStream(
			InputStream is) throws Exception;

	public abstract OutputStream decodeOutputStream(
			OutputStream os) throws Exception;

	public abstract InputStream getInputStream(String protocoll) throws Exception;

	public abstract InputStream getInputStream(IFile parent,
			String strFileId) throws Exception;

	public abstract InputStream getInputStream(IFile zFile)
			throws Exception;

	public abstract OutputStream getOutputStream(String protocoll,
			boolean append) throws Exception;

	public abstract OutputStream getOutputStream(String protocoll) throws Exception;

	public abstract OutputStream getOutputStream(IFile file,
			boolean append) throws Exception;

	public abstract OutputStream getOutputStream(IFile parent,
			String strFileId, boolean append) throws Exception;

	public abstract IFile getFile(String strPathname);

	public abstract IFile getFile(IFile strPathname, String strPathname1);

	public abstract IFile mkDir(IFile zFile, String strPathname)
			throws Exception;

	public abstract IClipboard getClipboard();

	public abstract IPrinterJob getPrinterJob();

	/**
	 * Returns Object rather than Class, so callers must cast the result to the type they expect.
	 */
	public abstract Object loadClass(String strClassname)
			throws Exception;
}
