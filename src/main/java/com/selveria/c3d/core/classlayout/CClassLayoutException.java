package com.selveria.c3d.core.classlayout;

import com.selveria.c3d.core.exception.CException;

/**
 * Exception for the class layout
 */
public class CClassLayoutException extends CException
{
}
