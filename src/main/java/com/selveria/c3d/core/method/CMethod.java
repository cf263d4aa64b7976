/*
 * Abstract, read-only description of a method definition: display texts, behaviour flags, its
 * parameter descriptors, the CSnippet it uses and the CClass it is linked to. Subclasses supply
 * every value, and no state or setters are declared here.
 */
package com.selveria.c3d.core.method;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.snippet.CSnippet;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CMethod {

	public abstract String getName();
	public abstract String getCaption();
	public abstract String getDescription();
	public abstract boolean isClassDefaultMethod();
	public abstract boolean getPromptForValues();
	public abstract boolean getAutomaticSkipPrompt();

	public abstract CMethodParameter[] getMethodParameters();
	public abstract CSnippet getSnippet();
	public abstract CClass getLinkedClass();
	public abstract HashMap<String, ArrayList<String>> getParamsDependencyMap();
	public abstract boolean getSystemMethod();
	public abstract boolean getDisableAddingAndRemovingRows();

}
