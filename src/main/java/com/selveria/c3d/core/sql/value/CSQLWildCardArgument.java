package com.selveria.c3d.core.sql.value;

/**
 * An Argument for a WildCard Matcher
 */
public abstract class CSQLWildCardArgument {

}
