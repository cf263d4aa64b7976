/*
 * Integer codes telling whether a project was created or imported.
 */
package com.selveria.c3d.core.project;

public interface IProjectCreationType {

	public static final int PROJECT_CREATED = 0;
	public static final int PROJECT_IMPORTED = 1;
	
}
