/*
 * Camera view failure type that adds no members to CException.
 */
package com.selveria.c3d.graphics.cameraview;

import com.selveria.c3d.core.exception.CException;

public class CCameraException extends CException {

}
