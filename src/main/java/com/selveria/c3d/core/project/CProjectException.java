/*
 * CException subtype for project errors; it adds no members.
 */
package com.selveria.c3d.core.project;

import com.selveria.c3d.core.exception.CException;

public class CProjectException extends CException {

}
