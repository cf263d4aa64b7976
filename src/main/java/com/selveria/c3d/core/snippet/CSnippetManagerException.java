/*
 * Error type declared by ISnippetManager's create, remove and execute methods.
 */
package com.selveria.c3d.core.snippet;

import com.selveria.c3d.core.exception.CException;

public class CSnippetManagerException extends CException {
}
