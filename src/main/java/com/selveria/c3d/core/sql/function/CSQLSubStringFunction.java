/*
 * Represents a substring taken from one expression between two integer positions. The positions
 * are stored as given, with no range or order check, and are read back only through getters.
 * visit, replace and getSQLType all act on the source expression.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Class for SQL substring function
 * 
 * @see Visitor pattern
 */
public class CSQLSubStringFunction extends CSQLFunction
{

    private CSQLExpression expr;
    private int startIndex;
    private int endIndex;

    /**
     * Argument order is expression, startIndex, endIndex; a call such as (expr, 2, 5) keeps 2 and
     * 5 unchanged, and this class does not decide whether endIndex is inclusive.
     */
    public CSQLSubStringFunction(CSQLExpression expr, int startIndex, int endIndex)
    {
        this.setSQLExpression(expr);
        this.setStartIndex(startIndex);
        this.setEndIndex(endIndex);
    }

    public void setSQLExpression(CSQLExpression expr)
    {
        this.expr = expr;
    }

    public CSQLExpression getSQLExpression()
    {
        return expr;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * @return the endIndex
     */
    public int getEndIndex()
    {
        return endIndex;
    }

    /**
     * @param endIndex
     *            the endIndex to set
     */
    public void setEndIndex(int endIndex)
    {
        this.endIndex = endIndex;
    }

    @Override
    public CSQLType getSQLType()
    {
        // The result type follows the source expression.
        return expr.getSQLType();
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
