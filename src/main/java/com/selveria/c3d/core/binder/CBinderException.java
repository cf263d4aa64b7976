package com.selveria.c3d.core.binder;

import com.selveria.c3d.core.exception.CException;

/**
 * Objekty extenze CBinderException predstavuji chyby vyskytujici se v XML binderech.
 */
public class CBinderException extends CException {

}
