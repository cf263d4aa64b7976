package com.selveria.c3d.core.table;

import com.selveria.c3d.core.exception.CException;

/**
 * Table manager exception class. Handle all exceptions for table manager
 * interface.
 */
public class CTableManagerException extends CException {

}
