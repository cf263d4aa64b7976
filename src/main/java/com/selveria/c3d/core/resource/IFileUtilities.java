package com.selveria.c3d.core.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Diese Klasse bietet eine Auswahl statische Funktionen an, mit deren Hilfe man mit
 * IFile-Objekten arbeiten kann, ohne explizit
 * auf FileInputStream oder FileOutputStream zurueckgreifen zu muessen.
 *
 * 
 */
public class IFileUtilities {

	/**
	 * Liest Inhalt des Streams als String und scliesst diesen ab
	 *
	 * @param is
	 *            InputStream
	 * @return Stream Inhalt als String
	 * @throws IOException
	 */
	public static String readString(InputStream is) throws IOException {

		// The buffer is created only on the first byte, so an empty stream yields an empty string.
		StringBuffer sb = null;
		int ch = 0;
		InputStreamReader reader = new InputStreamReader(is);
		while ((ch = reader.read()) != -1) {
			if (sb == null) {
				sb = new StringBuffer();
			}
			// Each char is decoded from the bytes with the platform default charset.
			sb.append((char) ch);
		}

		is.close();
		return sb == null ? "" : sb.toString();
	}

	/**
	 * Schreibt einen Inhalt in den Stream und schliesst diesen ab
	 *
	 * @param os
	 *            OutputStream
	 * @param content
	 *            OutputStream Inhalt
	 * @throws IOException
	 */
	public static void writeString(OutputStream os, String content)
			throws IOException {
		PrintWriter pw = new PrintWriter(os);
		// println adds a line separator after content, and close also closes os.
		pw.println(content);
		pw.close();
		if (pw.checkError()) {
			throw new IOException("Fehler beim Schreiben des Streams");
		}
	}
}
