package com.selveria.c3d.core.sql.value;

/**
 * An WildCard Argument that matches any string
 */
public class CSQLWildCardAnyStringArgument extends CSQLWildCardArgument {

}
