/*
 * Opens input and output streams and loads Swing icons, each addressed by a path URI string.
 */
package com.selveria.c3d.core.javascript;

import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Icon;

public abstract class CScriptResourceService {

	public abstract InputStream getInputStream(String pathUri);

	public abstract OutputStream getOutputStream(String pathUri);

	public abstract Icon loadIcon(String pathUri);
}
