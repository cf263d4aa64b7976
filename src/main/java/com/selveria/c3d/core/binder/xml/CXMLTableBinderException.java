package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.exception.CException;

/**
 * Objekty extenze CXMLTableBinderException predstavuji chyby vyskytujici v iXMLTableBinderu.
 */
public class CXMLTableBinderException extends CException {

}
