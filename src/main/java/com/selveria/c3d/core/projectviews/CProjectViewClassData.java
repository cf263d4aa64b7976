package com.selveria.c3d.core.projectviews;

/**
 * Hier wird die Klasse definiert, die fuer die Perspektive fungiert...
 * 
 * 
 */
public class CProjectViewClassData {

	/**
	 * Name der Klasse...
	 */
	protected String className = null;

	/**
	 * Name des Feldes fuer die ID...
	 */
	protected String idFieldName = null;

	/**
	 * Name des Feldes fuer die Description...
	 */
	protected String descriptionFieldName = null;

	/**
	 * Name des Feldes fuer die URL...
	 */
	protected String urlFieldName = null;

	/**
	 * Leerer Konstruktor...
	 */
	public CProjectViewClassData() {
	}

	/**
	 * Konstuktor...
	 * 
	 * @param className
	 *            - Name der Klasse...
	 * @param idFieldName
	 *            - Name des Feldes fuer die ID...
	 * @param descriptionFieldName
	 *            - Name des Feldes fuer die Description...
	 * @param urlFieldName
	 *            - Name des Feldes fuer die URL...
	 */
	public CProjectViewClassData(String className, String idFieldName,
			String descriptionFieldName, String urlFieldName) {
		// Goes through the setters rather than the fields. A subclass that overrides a setter
		// therefore also applies it to constructor arguments.
		setClassName(className);
		setIdFieldName(idFieldName);
		setDescriptionFieldName(descriptionFieldName);
		setUrlFieldName(urlFieldName);
	}

	/**
	 * Hier wird der Name des Feldes fuer die ID zurueckgegeben...
	 * 
	 * @return Name des Feldes fuer die ID...
	 */
	public String getIdFieldName() {
		// Returns null when built with the empty constructor and never set.
		return idFieldName;
	}

	/**
	 * Hier wird der Name der Klasse zurueckgegeben...
	 * 
	 * @return Name der Klasse...
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Hier wird der Name des Feldes fuer die Description zurueckgegeben...
	 * 
	 * @return Name des Feldes fuer die Description...
	 */
	public String getDescriptionFieldName() {
		return descriptionFieldName;
	}

	/**
	 * Hier wird der Name des Feldes fuer die URL zurueckgegeben...
	 * 
	 * @return Name des Feldes fuer die URL...
	 */
	public String getUrlFieldName() {
		// The same null default holds for the class, description and URL names.
		return urlFieldName;
	}

	/**
	 * Hier wird der Name der Klasse gesetzt...
	 * 
	 * @param className
	 *            - Name der Klasse...
	 */
	public void setClassName(String className) {
		// Any value, including null, is stored unchecked. The fields are protected, so subclasses
		// can also write them directly.
		this.className = className;
	}

	/**
	 * Hier wird der Name des Feldes fuer die ID gesetzt...
	 * 
	 * @param idFieldName
	 *            - Name des Feldes fuer die ID...
	 */
	public void setIdFieldName(String idFieldName) {
		// The setters do not depend on each other, so the four names can be set in any order.
		this.idFieldName = idFieldName;
	}

	/**
	 * Hier wird der Name des Feldes fuer die Description gesetzt...
	 * 
	 * @param descriptionFieldName
	 *            - Name des Feldes fuer die Description...
	 */
	public void setDescriptionFieldName(String descriptionFieldName) {
		this.descriptionFieldName = descriptionFieldName;
	}

	/**
	 * Hier wird der Name des Feldes fuer die URL gesetzt...
	 * 
	 * @param urlFieldName
	 *            - Name des Feldes fuer die URL...
	 */
	public void setUrlFieldName(String urlFieldName) {
		this.urlFieldName = urlFieldName;
	}

}
