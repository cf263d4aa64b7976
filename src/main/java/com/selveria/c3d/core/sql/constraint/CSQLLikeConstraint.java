/*
 * Models a LIKE match between a left expression and a right pattern expression, both replaceable
 * after construction. The operator field is fixed at LIKE and has only a getter. visit reports
 * left and then right to the visitor. replace reassigns both from the replacer in the same order,
 * so the node keeps whatever objects the replacer hands back.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Ràng buộc ARG1 LIKE ARG2.<br>
 */
public class CSQLLikeConstraint extends CSQLConstraint
{

	protected CSQLLogicalOperator operator        = CSQLLogicalOperator.LIKE;

	protected boolean             isNotConstraint = false;

	protected CSQLExpression      leftExpression, rightExpression;

	// =========================================================================

	public CSQLLikeConstraint() {
	}

	/**
	 * CSQLConstraintFactory.createLikeConstraint calls this with a field expression on the left
	 * and, on the right, a constant typed by that field.
	 */
	public CSQLLikeConstraint(CSQLExpression leftExpression, CSQLExpression rightExpression)
	{
		this.setLeftExpression(leftExpression);
		this.setRightExpression(rightExpression);
	}

	public void setLeftExpression(CSQLExpression leftExpression)
	{
		this.leftExpression = leftExpression;
	}

	public CSQLExpression getLeftExpression()
	{
		return (leftExpression);
	}

	public CSQLLogicalOperator getOperator()
	{
		return (operator);
	}

	public void setRightExpression(CSQLExpression rightExpression)
	{
		this.rightExpression = rightExpression;
	}

	public CSQLExpression getRightExpression()
	{
		return (rightExpression);
	}

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLExpression(leftExpression);
		visitor.visitSQLExpression(rightExpression);

	}

	@Override
	public void replace(ISQLReplacer replacer) {
		this.leftExpression = replacer.replaceSQLExpression(this.leftExpression);
		this.rightExpression = replacer.replaceSQLExpression(this.rightExpression);
	}

}
