package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

/**
 * ROW_NUMBER() function, which has no argument expression
 * 
 * @see Visitor pattern
 */
public class CSQLRowNumberFunction extends CSQLFunction
{
    /**
     * Constructor
     */
    public CSQLRowNumberFunction()
    {
    }

    /**
     * There is no argument to take a type from, so callers get null.
     */
    public CSQLType getSQLType()
    {
        return null;
    }

    /**
     * No child expressions, so replacing and visiting do nothing.
     */
    public void replace(ISQLReplacer replacer)
    {
    }

    public void visit(ISQLVisitor visitor)
    {
    }

}
