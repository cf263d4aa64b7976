/*
 * Exception subtype of CException for this package; it declares no members.
 */
package com.selveria.c3d.core.vfs;

import com.selveria.c3d.core.exception.CException;

public class CVFSException extends CException{

}
