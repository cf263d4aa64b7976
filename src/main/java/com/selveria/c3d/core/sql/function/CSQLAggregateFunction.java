package com.selveria.c3d.core.sql.function;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Super class for all aggregate functions
 *
 * @see Visitor pattern
 */
public abstract class CSQLAggregateFunction extends CSQLFunction {
    CSQLExpression expr;

    /**
     * Goes through the setter so the nested-aggregate check also applies when the function is
     * constructed.
     */
    public CSQLAggregateFunction(CSQLExpression expr) throws CSQLSyntaxException {
        this.setSQLExpression(expr);
    }

    /**
     * set expression contained by aggregate function
     *
     * @param expr
     * @throws CSQLSyntaxException if the expression is already an aggregate expression
     */
    public void setSQLExpression(CSQLExpression expr) throws CSQLSyntaxException {
        //if expression is aggregate, throw exception
        if (expr.isAggregate()) {
            // The expression must not be null, since isAggregate() is called on it before anything
            // is stored.
            CSQLSyntaxException e = new CSQLSyntaxException();
            e.setMessage(CI18n.getString("Can't aggregate an aggregated expression"));
            throw e;
        }
        // Stored only after the check passes, so a rejected expression leaves the previous one in
        // place.
        this.expr = expr;
    }

    public CSQLExpression getSQLExpression() {
        return expr;
    }

    public void visit(ISQLVisitor visitor) {
        visitor.visitSQLExpression(expr);
    }

    /**
     * The replacer's result is stored directly and is not checked for being aggregate.
     */
    public void replace(ISQLReplacer replacer) {
        expr = replacer.replaceSQLExpression(expr);
    }

    /**
     * Every subclass inherits this, so COUNT, AVG and the others report their argument's type.
     */
    public CSQLType getSQLType() {
        return expr.getSQLType();
    }

}
