package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.exception.CException;

/**
 * Objekty extenze CXMLModuleBinderException predstavuji chyby vyskytujici v iXMLModuleBinderu.
 */
public class CXMLModuleBinderException extends CException {

}
