/*
 * Wraps one expression together with a target type. getSQLType reports the stored target type
 * instead of the wrapped expression's type, while visit and replace reach only the wrapped
 * expression.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Class for handling SQL type casting.
 * 
 * @see Visitor pattern
 */
public class CSQLCastFunction extends CSQLFunction
{

    private CSQLExpression expr;
    private CSQLType sqlType;

    public CSQLCastFunction(CSQLType type, CSQLExpression expr)
    {
        this.setSQLType(type);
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

    public void setSQLType(CSQLType type)
    {
        this.sqlType = type;
    }

    /**
     * Returns the type set through the constructor or setSQLType and never looks at expr, so a
     * null type given there comes back as null.
     */
    @Override
    public CSQLType getSQLType()
    {
        return sqlType;
    }

    @Override
    public void visit(ISQLVisitor visitor)
    {
        visitor.visitSQLExpression(expr);
    }

    @Override
    public void replace(ISQLReplacer replacer)
    {
        expr = replacer.replaceSQLExpression(expr);
    }

}
