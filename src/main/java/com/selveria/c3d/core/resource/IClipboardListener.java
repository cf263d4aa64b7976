package com.selveria.c3d.core.resource;

/**
 * Der Listener fuer ein IClipBoard
 * 
 *
 */
public interface IClipboardListener {
	
	/**
	 * Wird beim Wechsel des ClipBoards abgefeuert
	 * @param clipboard das ClipBoard
	 */
	public void clipboardChanged(Object clipboard);
}
