/*
 * Holds the CONCAT argument expressions, passed as varargs, in one array. visit goes through them
 * left to right, and replace stores each result back into its own slot, so the array is edited in
 * place. The reported type is that of the first argument.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * CONCAT() function
 * 
 * @see Visitor pattern
 */
public class CSQLConcatFunction extends CSQLFunction
{

    CSQLExpression exprs[];

    /**
     * @throws CSQLSyntaxException
     */
    public CSQLConcatFunction(CSQLExpression... exprs) throws CSQLSyntaxException
    {
        super();
        // Calling with no arguments gives an empty array rather than null, so visit and replace
        // loop zero times and getSQLType returns null.
        this.setSQLExpressions(exprs);
    }

    /**
     * @param exprs
     * @throws CSQLSyntaxException
     */
    public void setSQLExpressions(CSQLExpression exprs[]) throws CSQLSyntaxException
    {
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
        // Only exprs[0] decides the type: CONCAT(a, b) reports a's type even if b's differs.
        if (exprs != null && exprs.length > 0)
            return exprs[0].getSQLType();
        else
            return null;
    }
    
}
