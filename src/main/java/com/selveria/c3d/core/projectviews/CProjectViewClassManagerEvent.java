package com.selveria.c3d.core.projectviews;

import java.util.Properties;

/**
 * Hier fasst man die EventDaten eines aufgetretenen Events der
 * PerspektivenManager-Klasse zusammen...
 * 
 * 
 */
public class CProjectViewClassManagerEvent {

	/**
	 * Perspektive wurde geoeffnet...
	 */
	public final static int PROJECT_VIEW_INSTANCE_OPENED = 0;

	/**
	 * Perspektive wurde geschlossen...
	 */
	public final static int PROJECT_VIEW_INSTANCE_CLOSED = 1;

	/**
	 * Defaults to 0, which equals PROJECT_VIEW_INSTANCE_OPENED. The constructor accepts any int
	 * without checking it against the two constants.
	 */
	private int type = 0;

	private CProjectViewInstance projectViewInstance = null;

	private Properties properties = null;

	/**
	 * Konstruktor ohne Properties...
	 * 
	 * @param eventType
	 *            - Typ des Events...
	 * @param projectViewInstance
	 *            - Instanz der Perspektive...
	 */
	public CProjectViewClassManagerEvent(int eventType,
			CProjectViewInstance projectViewInstance) {
		// Delegates with null properties, so getProperties returns null for events built this way.
		this(eventType, projectViewInstance, null);
	}

	/**
	 * Konstuktor...
	 * 
	 * @param eventType
	 *            - Typ des Events...
	 * @param projectViewInstance
	 *            - Instanz der Perspektive...
	 * @param properties
	 *            - Properties...
	 */
	public CProjectViewClassManagerEvent(int eventType,
			CProjectViewInstance projectViewInstance, Properties properties) {
		type = eventType;
		this.projectViewInstance = projectViewInstance;
		this.properties = properties;
	}

	/**
	 * Leifert den Typ des Events zurueck...
	 * 
	 * @return Typ des Events...
	 */
	public int getType() {
		return type;
	}

	/**
	 * Leifert die Instanz der Perspektive zurueck...
	 * 
	 * @return Instanz der Perspektive...
	 */
	public CProjectViewInstance getProjectViewInstance() {
		return projectViewInstance;
	}

	/**
	 * Leifert die Properties zurueck...
	 * 
	 * @return Properties...
	 */
	public Properties getProperties() {
		// Returns the stored reference, so changes made by one listener are visible to everyone
		// holding the event.
		return properties;
	}

}
