package com.selveria.c3d.core.server;

import com.selveria.c3d.core.exception.CException;

/**
 * Description: server manage exception
 */
public class CServerManagerException extends CException {
}
