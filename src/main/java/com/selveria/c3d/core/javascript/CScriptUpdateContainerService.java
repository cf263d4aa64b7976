/*
 * Gives access to update container templates and containers: templates by name or as a list, the
 * active container, containers by ID, or one container by template name and ID.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptUpdateContainerService {

	public abstract CScriptUpdateContainerTemplate[] getAllContainerTemplates();

	/**
	 * Writing and refresh-on-commit are switched per template, named by a string rather than
	 * passed as a template object.
	 */
	public abstract void setWritingEnabledForTemplate(String containerTemplate, boolean value);

	public abstract CScriptUpdateContainerTemplate getContainerTemplate(String templateName);

	public abstract CScriptUpdateContainer getActiveContainer();

	/**
	 * An ID alone returns an array, while adding the template name in getContainer returns a
	 * single container.
	 */
	public abstract CScriptUpdateContainer[] getContainers(String containerId);

	public abstract CScriptUpdateContainer getContainer(String templateName, String containerId);

	/**
	 * Commits every container together through one transaction call rather than one commit per
	 * container.
	 */
	public abstract void commitAllUpdateContainersInOneTransaction();

	public abstract void setRefreshEnabledOnCommitForTemplate(String containerTemplate, boolean value);
}
