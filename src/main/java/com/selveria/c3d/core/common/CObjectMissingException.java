/*
 * The message is only set when setObjectName runs, and it becomes the name followed by the
 * localized text for "is missing".
 */
package com.selveria.c3d.core.common;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.exception.CException;

public class CObjectMissingException extends CException {
	String objectName = null;
	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
		setMessage(objectName + " " + CI18n.getString("is missing"));
	}
}
