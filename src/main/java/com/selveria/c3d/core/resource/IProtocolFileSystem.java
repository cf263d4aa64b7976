package com.selveria.c3d.core.resource;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ein IProtocolFileSystem stellt Methoden zur Verfuegung, um die Files eines bestimmten Protokolls,
 * wie z.B. "C3DFiles:" zu verwalten. Das IProtokollFileSystem wird dabei einem IProtocolResourceManager
 * hinzugefuegt.
 *
 * 
 */
public interface IProtocolFileSystem {

	/**
	 * Liefet einen InputStream auf das Protokollfilesystem mit dem gegebenen Pfad
	 *
	 * @param path - der Pfad
	 * @return der InputStream
	 * @throws Exception
	 */
	public InputStream getInputStream(String path) throws Exception;

	/**
	 * Liefert einen InputStream auf das Protokollfilesystem mit dem gegebenen Parentfile und
	 * Namen
	 *
	 * @param parent - das Parentfile
	 * @param strName - der Name
	 * @return der Inputstream
	 * @throws Exception
	 */
	public InputStream getInputStream(IFile parent, String strName)
				throws Exception;

	/**
	 * Liefert einen Inputstream auf das Protokollfilesystem mit dem uebergeben File
	 *
	 * @param file - das File
	 * @return der Inputstream
	 * @throws Exception
	 */
	public InputStream getInputStream(IFile file) throws Exception;

	/**
	 * Liefert einen OutputStream auf das Protokollfilesystem mit dem gegebenen Pfad
	 *
	 * @param path - der Pfad
	 * @param append - Anhaengen an den bestehenden Inhalt
	 * @return der OutstreamStream
	 * @throws Exception
	 */
	public OutputStream getOutputStream(String path, boolean append)
				throws Exception;

	/**
	 * Liefert einen OutputStream auf das Protokollfilesystem mit dem gegebenen Pfad
	 *
	 * @param path - der Pfad
	 * @return der OutstreamStream
	 * @throws Exception
	 */
	OutputStream getOutputStream(String path) throws Exception;

	/**
	 * Liefert einen OutputStream auf das Protokollfilesystem mit uebergebenen File
	 *
	 * @param file - das File
	 * @param append - Anhaengen an den bestehenden Inhalt
	 * @return der OutputStream
	 * @throws Exception
	 */
	public OutputStream getOutputStream(IFile file, boolean append)
				throws Exception;

	/**
	 * Liefert einen OutputStream auf das Protokollfilesystem mit dem gegebenen Parentfile
	 * und Namen
	 *
	 * @param file - das Parentfile
	 * @param strName - der Name
	 * @param append - Anhaengen an den bestehenden Inhalt
	 * @return der OutputStream
	 * @throws Exception
	 */
	public OutputStream getOutputStream(IFile file, String strName,
				boolean append) throws Exception;

	/**
	 * Liefert einen IFile des Protokollfilesystems. Ist path nicht gueltig, wird null zurueckgegeben
	 *
	 * @param path - der Path
	 * @return entweder der File oder null
	 */
	public IFile getFile(String path);

	/**
	 * Liefert einen IFile des Protokollfilesystems mit dem gegebenen Parentfile und Namen
	 *
	 * @param parent - das Parentfile
	 * @param name - der Filename
	 * @return der File
	 */
	public IFile getFile(IFile parent, String name);

	/**
	 * Liefert einen Identifier des Protokollfilesystems
	 *
	 * @return der Identifier vom Typ String
	 */
	public String getFileId();

	/**
	 * Liefert einen Identifier des uebergebenen Path
	 *
	 * @param path - der Path
	 * @return der Identifier vom Typ String
	 */
	public String getFileId(String path);

	/**
	 * Liefert einen Identifier des uebergebenen File
	 *
	 * @param file - der File
	 * @return der Identifier vom Typ String
	 */
	public String getFileId(IFile file);

	/**
	 * Erzeugt ein Verzeichnis mit dem gegebenen Namen unterhalb des Parentfiles
	 * und liefert dieses zurueck.
	 *
	 * @param parent das Parentfile
	 * @param name der Name des Verzeichnisses
	 * @return das erzeugte Verzeichnis
	 * @throws Exception
	 */
	 public IFile mkDir(IFile parent, String name) throws Exception;

	/**
	 * Setzt den IProtocolIterator des Protokollfilesystems
	 *
	 * @param protocol der IProtocolIterator
	 */
	public void setProtocolIterator(IProtocolIterator protocol);

}
