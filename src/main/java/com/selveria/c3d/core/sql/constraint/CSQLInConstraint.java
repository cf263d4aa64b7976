/*
 * Models an IN test of one expression against a fixed array of expressions. visit reports the left
 * expression and then each array element in index order. replace rewrites the left side and then
 * each element in place, writing the results back into the same array object that was passed in.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Điều kiện có toán tử IN.
 * <p>
 * Phần bên trái (ARG1) là một biểu thức, phần bên phải là một danh sách các biểu thức.
 */
public class CSQLInConstraint extends CSQLConstraint
{

	protected CSQLLogicalOperator operator = CSQLLogicalOperator.IN;

	protected boolean             isNotConstraint = false;

	protected CSQLExpression      leftExpression;
	/**
	 * The array is stored as given, not copied, so replace changes elements that the caller's own
	 * reference also sees.
	 */
	protected CSQLExpression[]    rightExpressionList;

	// =========================================================================

	public CSQLInConstraint() {
	}

	public CSQLInConstraint(CSQLExpression leftExpression, CSQLExpression[] rightExpressionList)
	{
		this.setLeftExpression(leftExpression);
		this.setRightExpressionList(rightExpressionList);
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

	public void setRightExpressionList(CSQLExpression[] rightExpressionList)
	{
		this.rightExpressionList = rightExpressionList;
	}

	public CSQLExpression[] getRightExpressionList()
	{
		return rightExpressionList;
	}

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLExpression(leftExpression);
		// The array must be non-null before visit or replace runs; the no-argument constructor
		// leaves it null, and reading length on null throws NullPointerException.
		for (int i = 0; i < rightExpressionList.length; i++)
			visitor.visitSQLExpression(rightExpressionList[i]);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		this.leftExpression = replacer.replaceSQLExpression(this.leftExpression);

		for (int i = 0; i < this.rightExpressionList.length; i++)
			this.rightExpressionList[i] = replacer.replaceSQLExpression(this.rightExpressionList[i]);
	}

}
