package com.selveria.c3d.core.projectviews;

/**
 * Jede C3D-Anwendung, die die Perspektive erben moechte, muss dieses Interface
 * implementieren...
 * 
 * 
 */
public interface IProjectViewClassDAOHandler {

	/**
	 * Hier werden die Daten der Perspektiven geladen...
	 * 
	 * @param clsProjectViewClassData
	 *            - Daten der Perspektiven...
	 * @throws Exception
	 *             - Je nachdem welcher Fehler auftritt wird eine Exception
	 *             geworfen...
	 */
	public void load(CProjectViewClassData[] clsProjectViewClassData)
			throws Exception;

	/**
	 * Hier wird ein Daos, welcher die aktive Perspektive von der DB resetten
	 * soll...
	 * 
	 * @throws Exception
	 *             - Je nachdem welcher Fehler auftritt wird eine Exception
	 *             geworfen...
	 */
	public void reset() throws Exception;

	/**
	 * Hier wird ein Daos, welcher der aktiven Perspektive in der DB löschen
	 * soll...
	 * 
	 * @param clsProjectViewClassData
	 *            - Daten der Perspektive...
	 */
	public void delete(CProjectViewClassData clsProjectViewClassData);

	/**
	 * Hier wird die Perspektive mit dem uebergebenen Namen behandelt...
	 * 
	 * @param projectViewName
	 *            - Name der gefragten Perspektive...
	 */
	public void handleProjectView(String projectViewName);
}
