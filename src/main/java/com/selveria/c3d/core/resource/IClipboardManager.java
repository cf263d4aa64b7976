package com.selveria.c3d.core.resource;

/**
 * Ein IClipboardManager verwaltet den Inhalt eines Clipboards
 * 
 *
 */
public interface IClipboardManager {
	
	/**
	 * Content is an untyped Object that callers must cast, unlike IResourceManager.IClipboard,
	 * which uses Transferable.
	 */
	public final static String ID = "CLIPBOARD_MANAGER";
	
	/**
	 * Wird benoetigt, um auf ein ClipBoard zugreifen zu koennen
	 * @return das Clipboard
	 */
	public abstract Object getContent();
	/**
	 * Zum setzen des ClipBoards
	 * @param clipboard das ClipBoard
	 */
	public abstract void setContent(Object clipboard);
}
