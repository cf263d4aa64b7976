/*
 * Abstract snippet definition exposing identity, parameters, properties and the type string that
 * ISnippetManager's type-based lookups work with.
 */
package com.selveria.c3d.core.snippet;

abstract public class CSnippet {
	abstract public String getCaption();
	abstract public String getDescription();
	abstract public String getName();
	abstract public CSnippetParameter[] getParameters();
	abstract public CSnippetProperty[] getProperties();
	abstract public String getType();
}
