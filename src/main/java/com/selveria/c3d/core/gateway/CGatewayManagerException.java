/*
 * Exception type that the IGatewayManager operations declare for failed gateway or table work.
 */
package com.selveria.c3d.core.gateway;

import com.selveria.c3d.core.exception.CException;

public class CGatewayManagerException extends CException {}
