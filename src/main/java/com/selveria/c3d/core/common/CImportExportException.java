/*
 * Marker subtype of CException, adding no members, so it is caught by type.
 */
package com.selveria.c3d.core.common;

import com.selveria.c3d.core.exception.CException;

public class CImportExportException extends CException {

}
