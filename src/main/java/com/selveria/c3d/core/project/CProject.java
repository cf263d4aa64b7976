/*
 * Abstract, read-only description of a project: identifiers, names, database, application names,
 * offset, base unit and a secure flag; toString returns getName().
 */
package com.selveria.c3d.core.project;

import java.util.List;

public abstract class CProject {
	
	public abstract String getId();

	public abstract String getProjectReferenceID();
	
	public abstract String getName();

	public abstract String getDescription();

	public abstract String getDatabaseName();

	public abstract List<String> getApplicationNames();
	
	public abstract double[] getProjectOffset();

	public abstract String getBaseUnit();
	
	public abstract boolean isSecure();
	
	public String toString() {
		return getName();
	}
	
}
