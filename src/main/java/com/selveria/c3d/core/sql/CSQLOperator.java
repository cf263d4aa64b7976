/*
 * Abstract base whose subclasses supply the operator text through getOperator.
 */
package com.selveria.c3d.core.sql;

public abstract class CSQLOperator {
    public abstract String getOperator();
}
