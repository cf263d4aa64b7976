/*
 * Marker subtype of CCommandException, caught apart from other command failures.
 */
package com.selveria.c3d.core.command;

public class CCommandSyntaxException extends CCommandException {

}
