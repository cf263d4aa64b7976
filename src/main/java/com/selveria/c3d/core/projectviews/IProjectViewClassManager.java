package com.selveria.c3d.core.projectviews;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Jede C3D-Anwendung, die die Perspektive erben moechte, muss dieses Interface
 * implementieren...
 * 
 * 
 */
public interface IProjectViewClassManager {

	/**
	 * Listeners registered here receive a CProjectViewClassManagerEvent whose type is
	 * PROJECT_VIEW_INSTANCE_OPENED or PROJECT_VIEW_INSTANCE_CLOSED. Classes are created either
	 * from four names or from a ready CProjectViewClass, and removed either by name or by object.
	 * Both remove paths and removeAllProjectViewClassInstances throw
	 * CProjectViewClassManagerException on failure, while the lookups getProjectViewClassByName,
	 * isProjectViewClass and instanceExists declare no checked exception.
	 * createProjectViewInstance takes its optional properties as an ArrayList of Object, whereas
	 * the event carries java.util.Properties, so the two are not interchangeable. Instances are
	 * addressed by class name plus internal ID, matching CProjectViewInstance.getInternalId rather
	 * than getID. generateURL combines the same pair and declares UnsupportedEncodingException, so
	 * every caller must handle it.
	 */
	public final static String ID = "PROJECT_VIEW_CLASS_MANAGER";

	/**
	 * Hier wird das aktuelle Perspektivenobjekt zurueckgegeben...
	 * 
	 * @return Aktives Perspektivenobjekt...
	 */
	public CProjectViewInstance getActiveProjectView();

	/**
	 * Hier wird festgestellt, ob eine ProjectView laeuft oder nicht...
	 * 
	 * @return Ergebiss, ob ProjectView laeuft oder nicht...
	 */
	public boolean isProjectViewRunning();

	/**
	 * Hier wird ein CProjectViewClass-Objekt anhand des Namens der Perspektive
	 * zurueckgegeben...
	 * 
	 * @param className
	 *            - Name der Perspektive...
	 * 
	 * @return Hier wird ein CProjectViewClass-Objekt anhand des Namens der
	 *         Perspektive zurueckgegeben...
	 */
	public CProjectViewClass getProjectViewClassByName(String className);

	/**
	 * Hier werden alle CProjectViewClass-Objekte zurueckgegeben...
	 * 
	 * @return Alle CProjectViewClass-Objekte...
	 */
	public ArrayList<CProjectViewClass> getProjectViewClasses();

	/**
	 * Hier wird festgestellt, ob eine Klasse eine Perspektive ist...
	 * 
	 * @param className
	 *            - Der Name der Klasse...
	 * 
	 * @return Ergenbnis, ob die Klasse eine Perspektive ist...
	 */
	public boolean isProjectViewClass(String className);

	/**
	 * Hier wird eine Perspektivenklasse mit den uebergebenen Daten erzeugt...
	 * 
	 * return Gibt die hinzugefuegte Perspektivenklasse zurueck...
	 * 
	 * @throws CProjectViewClassManagerException
	 *             - Wird geworfen, wenn Perspektive nicht eingetragen werden
	 *             kann...
	 */
	public CProjectViewClass createProjectViewClass(String strClassName,
			String strFieldID, String strFieldDescription, String strFieldURL)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird eine Perspektivenklasse mit den uebergebenen Daten erzeugt...
	 * 
	 * @param projectViewClass
	 *            - Perspektive...
	 * 
	 * return Gibt die hinzugefuegte Perspektivenklasse zurueck...
	 * 
	 * @throws CProjectViewClassManagerException
	 *             - Wird geworfen, wenn Perspektive nicht eingetragen werden
	 *             kann...
	 */
	public CProjectViewClass createProjectViewClass(
			CProjectViewClass projectViewClass)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird eine Perspektivenklasse anhand des Namens der Klasse entfernt...
	 * 
	 * @throws CProjectViewClassManagerException
	 *             - Wird geworfen, wenn Perspektivenklasse nicht entfernt
	 *             werden kann...
	 */
	public void removeProjectViewClassByName(String className)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird eine Perspektivenklasse entfernt...
	 * 
	 * @throws CProjectViewClassManagerException
	 *             - Wird geworfen, wenn Perspektivenklasse nicht entfernt
	 *             werden kann...
	 */
	public void removeProjectViewClass(CProjectViewClass projectViewClass)
			throws CProjectViewClassManagerException;

	/**
	 * Hier werden alle Perspektiveninstanzen einer Perspektive entfernt...
	 */
	public void removeAllProjectViewClassInstances(
			CProjectViewClass projectViewClass)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird geprueft, ob es eine Perspektiveninstanz mit der uebergebenen
	 * ID fuer einen bestimmten Perspektivennamen gibt...
	 * 
	 * @param className
	 *            - Perpektivenname...
	 * @param internalId
	 *            - ID der Perspektive...
	 */
	public boolean instanceExists(String className, String internalId);

	/**
	 * Hier werden fuer eine Perspektive eine Instanz zu erstellt und
	 * geoeffnet...
	 * 
	 * @param projectViewClass
	 *            - Perspekive, fuer die eine Instanz gewuenscht ist...
	 * @param internalId
	 *            - ID der Instanz...
	 * @param properties
	 *            - Optionale Eigenschaften, die von der Instanz
	 *            benutzt/ausgewertet werden koennen...
	 */
	public void createProjectViewInstance(
			CProjectViewClass projectViewClass, String internalId,
			ArrayList<Object> properties)
			throws CProjectViewClassManagerException;

	/**
	 * Hier wird aus Instanznamen und ID ein URI-String erstellt...
	 * 
	 * @param className
	 *            - Perpektivenname...
	 * @param internalId
	 *            - ID der Perspektive...
	 * 
	 * @throws UnsupportedEncodingException
	 *             - Exception, die geworfen wird, bei nicht erlaubten
	 *             Zeichenketten...
	 */
	public String generateURL(String className, String internalId)
			throws UnsupportedEncodingException;

	/**
	 * Hier wird eine Instanz einer Perspektive entfernt...
	 * 
	 * @param strClassName
	 *            - Name der Klasse der Perspektive...
	 * @param strInternalId
	 *            - ID der Instanz...
	 */
	public void removeProjectViewInstance(String strClassName,
			String strInternalId) throws CProjectViewClassManagerException;

	/**
	 * Fuegt einen PerspektivenManagerListener hinzu, der die Info ueber
	 * PerspektivenManagerEvents erhaelt...
	 * 
	 * @param lsnr
	 *            - PerspektivenManagerListener...
	 */
	public void addProjectViewClassManagerListener(
			IProjectViewClassManagerListener lsnr);

	/**
	 * Loescht einen PerspektivenManagerListener aus der Listenerliste...
	 * 
	 * @param lsnr
	 *            - PerspektivenManagerListener...
	 */
	public void removeProjectViewClassManagerListener(
			IProjectViewClassManagerListener lsnr);
}
