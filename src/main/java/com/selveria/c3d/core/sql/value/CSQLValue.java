/*
 * Empty base type shared by constant, placeholder and wildcard values.
 */
package com.selveria.c3d.core.sql.value;

public abstract class CSQLValue {

}
