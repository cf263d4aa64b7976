package com.selveria.c3d.core.resource;

import java.util.Iterator;

/**
 * Arguments are looked up by name. removeArgument drops an entry, so later getArgument and
 * getArgumentNames calls no longer see it.
 */
public interface IAppArgumentsManager {
	public final static String ID = "APP_ARGUMENTS_MANAGER";

	/**
	 * Gibt den String eines Kommandozeilenarguments zurueck
	 * @param key der Name des Arguments
	 * @return der String
	 */
	public String getArgument(String key);
	
	/**
	 * Gibt eine Liste aller wirksamen Kommandozeilenargument-Namen zurueck
	 * @return der Iterator ueber die Argument-Namen
	 */
	public Iterator<String> getArgumentNames();
	
	/**
	 * Entfernt einen Argument-Eintrag aus der Liste der Argumente
	 * @param key der Key
	 */
	public void removeArgument(String key);
	
	
}
