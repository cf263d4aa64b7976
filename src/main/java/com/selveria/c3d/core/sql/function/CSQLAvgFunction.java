/*
 * Represents an AVG aggregate over one expression; the inherited constructor throws a syntax
 * exception when that expression is already aggregate.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * AVG() aggregate function
 * 
 * @see Visitor pattern
 */
public class CSQLAvgFunction extends CSQLAggregateFunction
{

    public CSQLAvgFunction(CSQLExpression expression) throws CSQLSyntaxException
    {
        super(expression);
    }

}
