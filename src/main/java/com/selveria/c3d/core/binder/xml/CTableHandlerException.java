package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.exception.CException;

/**
 * Objekty extenze CTableHandlerException predstavuji chyby vyskytujici se v iTableHandlerech.
 */
public class CTableHandlerException extends CException {

}
