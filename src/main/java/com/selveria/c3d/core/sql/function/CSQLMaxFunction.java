/*
 * Represents a MAX aggregate over one expression; the inherited constructor throws a syntax
 * exception for an already aggregate argument.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * MAX() aggregate function
 * 
 * @see Visitor pattern
 */
public class CSQLMaxFunction extends CSQLAggregateFunction
{

    public CSQLMaxFunction(CSQLExpression expression) throws CSQLSyntaxException
    {
        super(expression);
    }

}
