package com.selveria.c3d.graphics.annotation.measuredistance;

import com.selveria.c3d.core.exception.CException;

/**
 * Excepción que se puede lanzar desde un CDistance
 */
public class CDistanceException extends CException {}
