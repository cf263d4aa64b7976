/*
 * Models a BETWEEN test with one tested expression and two bound expressions, each settable on its
 * own. Two operator fields, BETWEEN and AND, are kept so a consumer can read them through the
 * getters. visit passes the three expressions to the visitor in the order left, first bound,
 * second bound. replace reassigns each one from the replacer in that same order.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Ràng buộc ARG1 BETWEEN ARG2 và ARG3.<br>
 */
public class CSQLBetweenConstraint extends CSQLConstraint
{

	/**
	 * Both operators are fixed with no setters; operator2 is the AND that sits between the two
	 * bounds, not a conjunction of constraints.
	 */
	protected CSQLLogicalOperator operator1 = CSQLLogicalOperator.BETWEEN;
	protected CSQLLogicalOperator operator2 = CSQLLogicalOperator.AND;

	protected boolean             isNotConstraint = false;

	protected CSQLExpression      leftExpression, rightExpression1, rightExpression2;

	// =========================================================================

	public CSQLBetweenConstraint() {
	}

	public CSQLBetweenConstraint(CSQLExpression leftExpression, CSQLExpression rightExpression1, CSQLExpression rightExpression2)
	{
		this.setLeftExpression(leftExpression);
		this.setRightExpression1(rightExpression1);
		this.setRightExpression2(rightExpression2);
	}

	public void setLeftExpression(CSQLExpression leftExpression)
	{
		this.leftExpression = leftExpression;
	}

	public CSQLExpression getLeftExpression()
	{
		return (leftExpression);
	}

	public CSQLLogicalOperator getOperator1()
	{
		return (operator1);
	}

	public CSQLLogicalOperator getOperator2()
	{
		return (operator2);
	}

	public void setRightExpression1(CSQLExpression rightExpression1)
	{
		this.rightExpression1 = rightExpression1;
	}

	public CSQLExpression getRightExpression1()
	{
		return (rightExpression1);
	}

	public void setRightExpression2(CSQLExpression rightExpression2)
	{
		this.rightExpression2 = rightExpression2;
	}

	public CSQLExpression getRightExpression2()
	{
		return (rightExpression2);
	}

	// =========================================================================
	@Override
	public void replace(ISQLReplacer replacer) {
		// Each field is overwritten with the replacer's result, so a replacer that returns its
		// argument unchanged leaves the node as it was.
		this.leftExpression = replacer.replaceSQLExpression(this.leftExpression);

		this.rightExpression1 = replacer.replaceSQLExpression(this.rightExpression1);

		this.rightExpression2 = replacer.replaceSQLExpression(this.rightExpression2);
	}

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLExpression(leftExpression);
		visitor.visitSQLExpression(rightExpression1);
		visitor.visitSQLExpression(rightExpression2);
	}

}
