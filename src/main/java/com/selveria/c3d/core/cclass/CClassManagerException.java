package com.selveria.c3d.core.cclass;

import com.selveria.c3d.core.exception.CException;

/**
 * Objekty extenze CClassManagerException predstavuji chyby vyskytujici v CClass Manager.
 */
public class CClassManagerException extends CException {

}
