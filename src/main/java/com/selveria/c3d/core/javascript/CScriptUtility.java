/*
 * Declares string helpers for trimming, appending a postfix, and giving the system time as a
 * string.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptUtility {

	public abstract String trimString(String string);

	public abstract String getSystemTimeString();

	public abstract String concatString(String string, String postfix);

}
