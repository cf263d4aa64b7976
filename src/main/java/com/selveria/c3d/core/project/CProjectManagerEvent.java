/*
 * Immutable notice passed to project manager listeners: an int event code, the project concerned
 * and optional extra properties. Codes are grouped by tens: opening 0 to 3, closing 10 to 14, list
 * changes 20 to 23, abort 30, connection steps 41 and 42.
 */
package com.selveria.c3d.core.project;

import java.util.Properties;

public class CProjectManagerEvent {

	public static final int PROJECT_OPENING = 0;
	public static final int PROJECT_OPENED = 1;
	public static final int PROJECT_POST_OPENED = 2;
	public static final int PROJECT_OPENED_COMPLETE = 3;

	public static final int PROJECT_CLOSING = 10;
	public static final int PROJECT_CLOSED = 11;
	public static final int PROJECT_POST_CLOSED = 12;
	/**
	 * Numeric order does not follow phase order here, as PRE_CLOSING is 13 while CLOSED is 11, so
	 * compare codes for equality, not by size.
	 */
	public static final int PROJECT_PRE_CLOSING = 13;
	public static final int PROJECT_CLOSED_COMPLETE = 14;

	public static final int PROJECT_ADDED = 20;
	public static final int PROJECT_PRE_REMOVED = 21;
	public static final int PROJECT_REMOVED = 22;
	public static final int PROJECT_UPDATED = 23;

	public static final int OPEN_PROJECT_ABORTED = 30;
	
	public static final int PROJECT_OPENING_POST_CONNECTION_SET = 41;
	public static final int PROJECT_CLOSED_PRE_CONNECTION_UNSET = 42;
	
	/**
	 * Property key for a file identifier inside getProperties.
	 */
	public static final String FILE_ID_PROPERTY = "FileID";

	private int type;
	private CProject project;
	private Properties properties;
	
	public CProjectManagerEvent(int type, CProject project) {
		// The two-argument form leaves properties null, so getProperties must be null-checked.
		this( type, project, null );
	}
	
	public CProjectManagerEvent(int type, CProject project, Properties customProperties) {
		this.type = type;
		this.project = project;
		this.properties = customProperties;
	}

	public int getType() {
		return type;
	}
	
	public CProject getProject() {
		return project;
	}
	
	public Properties getProperties() {
		return properties;
	}

}
