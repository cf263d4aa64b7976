package com.selveria.c3d.core.projectviews;

import com.selveria.c3d.core.exception.CException;

/**
 * Hier faengt man die Fehler des Perspetivenmanagers ab...
 * 
 * 
 */
public class CProjectViewClassManagerException extends CException {
	/**
	 * Leerer Konstruktor die Fehlermeldungen des Perspektivenmanagers
	 * abzufangen...
	 */
	public CProjectViewClassManagerException() {
	}
}
