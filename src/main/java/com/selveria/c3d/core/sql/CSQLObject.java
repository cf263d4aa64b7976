/*
 * Abstract base requiring each subclass to accept a visitor and a replacer.
 */
package com.selveria.c3d.core.sql;

public abstract class CSQLObject {
    public abstract void visit(ISQLVisitor visitor);
    public abstract void replace(ISQLReplacer replacer);
}
