package com.selveria.c3d.core.resource;

import java.util.Properties;

public interface IAppVariableConfiguration {
	/**
	 * Configuration comes as java.util.Properties, whose getProperty returns a String or null.
	 */
	public final static String ID = "APP_VARIABLE_CONFIGURATION";

	/**
	 * Gibt ein Objekt zurueck, das den Zugriff auf die Konfigurationseigenschaften
	 * der aktuellen Anwendung ermoeglicht.
	 * @return das Properties-Objekt
	 */
	public Properties getProperties();

}
