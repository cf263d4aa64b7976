package com.selveria.c3d.core.projectviews;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.database.dbengine.IResultSet;

import java.util.ArrayList;

/**
 * Hier werden die DAO-Handler verwaltet...
 * 
 * 
 */
public interface IProjectViewClassDAOManager {

	/**
	 * ID des DAOManager-Plugins...
	 */
	public final static String ID = "PROJECT_VIEW_CLASS_DAO_MANAGER";

	/**
	 * Methode um einer Instanz der Daos fuer die Perspektive ein
	 * PerspektivenhandlePlugin hinzuzufuegen...
	 * 
	 * @param clsDAOHandler
	 */
	public void addDAOHandler(IProjectViewClassDAOHandler clsDAOHandler);

	/**
	 * Methode um aus einer Instanz der Daos fuer die Perspektive ein
	 * PerspektivenhandlePlugin zu entfernen...
	 * 
	 * @param clsDAOHandler
	 */
	public void removeDAOHandler(IProjectViewClassDAOHandler clsDAOHandler);

	/**
	 * Hier wird ein Daos verwendet, welcher eine bestimmte Perspektive erstell
	 * bzw. aktualisiert...
	 * 
	 * @param className
	 *            - Name der Klasse...
	 * @param idFieldName
	 *            - Name des Feldes fuer die ID...
	 * @param descriptionFieldName
	 *            - Name des Feldes fuer die Description...
	 * @param urlFieldName
	 *            - Name des Feldes fuer die URL...
	 * @throws CProjectViewClassManagerException
	 *             - Wird bei Fehler mit Daten-Operationen geworfen...
	 */
	public CProjectViewClassData createProjectViewClassData(
			String className, String idFieldName,
			String descriptionFieldName, String urlFieldName)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird ein Daos verwendet, welcher eine bestimmte Perspektive
	 * veraendert...
	 * 
	 * @param className
	 *            - Name der Klasse...
	 * @param idFieldName
	 *            - Name des Feldes fuer die ID...
	 * @param descriptionFieldName
	 *            - Name des Feldes fuer die Description...
	 * @param urlFieldName
	 *            - Name des Feldes fuer die URL...
	 * @throws CProjectViewClassManagerException
	 *             - Wird bei Fehler mit Daten-Operationen geworfen...
	 */
	public CProjectViewClassData updateProjectViewClassData(
			String className, String idFieldName,
			String descriptionFieldName, String urlFieldName)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird ein Daos verwendet, welcher eine bestimmte Perspektive loescht
	 * oder nur resettet...
	 * 
	 * @param clsProjectViewClassData
	 *            - Daten der Perspektive...
	 * @throws CProjectViewClassManagerException
	 *             - Wird bei Fehler mit Daten-Operationen geworfen...
	 */
	public void deleteProjectViewClassData(
			CProjectViewClassData clsProjectViewClassData)
			throws CProjectViewClassManagerException;

	/**
	 * Takes the IDs as an ArrayList of Object, so their type is unchecked here. Unlike the two
	 * remove methods below, it declares no checked exception, so failures cannot surface as
	 * CProjectViewClassManagerException.
	 */
	public void addProjectRelationData(String projectId, String parentClass,
			ArrayList<Object> arrClassIDs);

	/**
	 * Scoped to one project and one class. removeClassProjectRelationData takes only a class name,
	 * with no project to narrow it.
	 */
	public void removeProjectRelationData(String projectId, String className)
			throws CProjectViewClassManagerException;

	public void removeClassProjectRelationData(String className)
			throws CProjectViewClassManagerException;

	/**
	 * Reads from the table of clsClass. It declares plain Exception rather than
	 * CProjectViewClassManagerException, so callers need a broad catch.
	 */
	public IResultSet readInstancesFromClassTable(CClass clsClass)
			throws Exception;

}
