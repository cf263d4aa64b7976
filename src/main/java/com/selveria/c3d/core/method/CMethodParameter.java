/*
 * Abstract descriptor of one method parameter: state flags, the backing snippet parameter and its
 * value definition; only the key flag can be set.
 */
package com.selveria.c3d.core.method;

import com.selveria.c3d.core.paramvalues.CParamValuesDefinitionData;
import com.selveria.c3d.core.snippet.CSnippetParameter;

public abstract class CMethodParameter {

	public abstract boolean isKey();
	public abstract boolean isMandatory();
	public abstract boolean isHidden();
	public abstract boolean isReadOnly();
	public abstract boolean isLocked();

	public abstract CSnippetParameter getSnippetParameter();
	public abstract CParamValuesDefinitionData getParamValuesDefinitionData();

	/**
	 * The name is the snippet parameter's alias, or null when none is attached.
	 */
	public String getName() {
		if(this.getSnippetParameter()==null)
			return null;
		return this.getSnippetParameter().getAlias();
	}
	
	public abstract void setKey(boolean isKey);
	
}
