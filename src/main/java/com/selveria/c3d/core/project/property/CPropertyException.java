/*
 * Exception declared by IPropertyManager's typed getters; it adds no members to CException.
 */
package com.selveria.c3d.core.project.property;

import com.selveria.c3d.core.exception.CException;

public class CPropertyException extends CException {

}
