/*
 * Stores a snippet as plain data: a name and a type, an optional caption and description, and
 * arrays of properties and parameters. Every field can also be set after construction.
 */
package com.selveria.c3d.core.snippet;

/**
 * The stored, agent-independent form of a snippet: its name, type (which picks the agent),
 * caption, description, the agent's properties and the parameters.
 */
public class CSnippetData {
	private String name;
	private String type;
	private String caption;
	private String description;
	private CSnippetProperty[] properties;
	private CSnippetParameter[] parameters;

	/**
	 * Leaves every field null, for code that fills the object through its setters.
	 */
	public CSnippetData() {
	}

	public CSnippetData(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Chains to the two-argument constructor for name and type, then sets the rest. The arrays are
	 * stored as given, so later changes the caller makes to them show here.
	 */
	public CSnippetData(String name, String type, String caption, String description,
			CSnippetProperty[] properties, CSnippetParameter[] parameters) {
		this(name, type);
		this.caption = caption;
		this.description = description;
		this.properties = properties;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this object.
	 */
	public CSnippetProperty[] getProperties() {
		return properties;
	}

	public void setProperties(CSnippetProperty[] properties) {
		this.properties = properties;
	}

	public CSnippetParameter[] getParameters() {
		return parameters;
	}

	public void setParameters(CSnippetParameter[] parameters) {
		this.parameters = parameters;
	}
}
