package com.selveria.c3d.core.sql.value;

/**
 * An WildCard Argument that matches any character
 */
public class CSQLWildCardAnyCharArgument extends CSQLWildCardArgument {

}
