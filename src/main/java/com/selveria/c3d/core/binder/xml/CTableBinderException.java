package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.exception.CException;

/**
 * Objekty extenze CTableBinderException predstavuji chyby vyskytujici v iTableBinderu.
 */
public class CTableBinderException extends CException {

}
