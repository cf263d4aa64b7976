/*
 * Wraps one expression for TRIM. Visiting, replacement and the result type all pass straight to
 * that expression, so the function reports the same type as its argument.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * SQL trim function
 * 
 * @see Visitor pattern
 */
public class CSQLTrimFunction extends CSQLFunction
{

    private CSQLExpression expr;

    public CSQLTrimFunction(CSQLExpression expr)
    {
        this.setSQLExpression(expr);
    }

    public void setSQLExpression(CSQLExpression expr)
    {
        this.expr = expr;
    }

    public CSQLExpression getSQLExpression()
    {
        return expr;
    }

    public void visit(ISQLVisitor visitor)
    {
        visitor.visitSQLExpression(expr);
    }

    public void replace(ISQLReplacer replacer)
    {
        // The replacer's return value becomes the new argument, so a replacer may swap in a
        // different expression object.
        expr = replacer.replaceSQLExpression(expr);
    }

    public CSQLType getSQLType()
    {
        return expr.getSQLType();
    }

}
