/*
 * Tests one expression for NULL; visit reports that single expression, and replace reassigns it
 * from the replacer's result.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Kiểm tra xem biểu thức có NULL không.
 */
public class CSQLIsNullConstraint extends CSQLConstraint
{

	public CSQLIsNullConstraint() {
	}

	public CSQLIsNullConstraint(CSQLExpression expression)
	{
		this.setExpression(expression);
	}

	/**
	 * Declared after the constructors but assigned by the one-argument one; it stays null after
	 * the no-argument constructor until setExpression is called.
	 */
	protected CSQLExpression expression;

	public void setExpression(CSQLExpression expression)
	{
		this.expression = expression;
	}

	public CSQLExpression getExpression()
	{
		return this.expression;
	}

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLExpression(this.expression);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		this.expression = replacer.replaceSQLExpression(this.expression);

	}

}
