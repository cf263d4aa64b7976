/*
 * Pairs a single expression with a unit held in a CSQLExtractUnit. The unit is set once from an
 * int in the constructor and is read back only as a string through getUnitValue. visit, replace
 * and the result type all concern the expression alone.
 */
package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * EXTRACT() function with one unit argument
 * 
 * @see Visitor pattern
 */
public class CSQLExtractFunction extends CSQLFunction
{

    CSQLExpression expression;
    CSQLExtractUnit extractUnit;

    /**
     * @throws CSQLSyntaxException
     */
    public CSQLExtractFunction(int unit, CSQLExpression expression) throws CSQLSyntaxException
    {
        super();
        // The unit object is built before the expression is stored, and no setter exists for it,
        // so the unit stays as given here for the object's lifetime.
        this.extractUnit = new CSQLExtractUnit();
        extractUnit.setUnit(unit);
        this.setExpression(expression);
    }

    /**
     * @return the expression
     */
    public CSQLExpression getExpression()
    {
        return expression;
    }

    /**
     * @param expression
     *            the expression to set
     */
    public void setExpression(CSQLExpression expression)
    {
        this.expression = expression;
    }

    public String getUnitValue()
    {
        return extractUnit.getUnitValue();
    }

    public void visit(ISQLVisitor visitor)
    {
        visitor.visitSQLExpression(expression);
    }

    public void replace(ISQLReplacer replacer)
    {
        expression = replacer.replaceSQLExpression(expression);
    }

    public CSQLType getSQLType()
    {
        // The reported type is the expression's own type and is not affected by the unit.
        return expression.getSQLType();
    }

}
