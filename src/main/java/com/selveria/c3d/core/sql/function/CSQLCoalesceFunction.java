/*
 * Holds an ordered array of argument expressions for COALESCE. visit walks them in array order,
 * and replace writes each replacement back into the same slot, so the array passed in is changed
 * in place. The result type comes from the first argument alone.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * COALESCE() function
 * 
 * @see Visitor pattern
 */
public class CSQLCoalesceFunction extends CSQLFunction
{

    CSQLExpression exprs[];

    /**
     * @throws CSQLSyntaxException
     */
    public CSQLCoalesceFunction(CSQLExpression exprs[]) throws CSQLSyntaxException
    {
        super();
        this.setSQLExpressions(exprs);
    }

    /**
     * @param exprs
     * @throws CSQLSyntaxException
     */
    public void setSQLExpressions(CSQLExpression exprs[]) throws CSQLSyntaxException
    {
        // Keeps the caller's array reference as is, with no length check; a null array is accepted
        // and makes visit and replace do nothing.
        this.exprs = exprs;
    }

    /**
     * @return the exprs
     */
    public CSQLExpression[] getSQLExpressions()
    {
        return exprs;
    }

    public void visit(ISQLVisitor visitor)
    {
        if (exprs != null)
        {
            for (int i = 0; i < exprs.length; i++)
                visitor.visitSQLExpression(exprs[i]);
        }
    }

    public void replace(ISQLReplacer replacer)
    {
        if (exprs != null)
        {
            for (int i = 0; i < exprs.length; i++)
                exprs[i] = replacer.replaceSQLExpression(exprs[i]);
        }
    }

    public CSQLType getSQLType()
    {
        // A null or empty array yields a null type; for COALESCE(a, b) the result is a's type,
        // whatever b's type is.
        if (exprs != null && exprs.length > 0)
            return exprs[0].getSQLType();
        else
            return null;
    }

}
