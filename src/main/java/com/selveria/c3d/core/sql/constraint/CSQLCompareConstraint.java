/*
 * Represents a binary comparison between two expressions, with a comparison operator chosen at
 * construction. The operator has a getter but no setter, so it stays fixed once built. Either
 * operand can still be swapped through its setter or through replace. visit hands the left and
 * then the right operand to the visitor, and replace reassigns each side from the replacer's
 * result.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Điều kiện ARG1 OP ARG2, trong đó OP là một toán tử so sánh.
 */
public class CSQLCompareConstraint extends CSQLConstraint
{

	protected CSQLComparisonOperator operator;

	protected CSQLExpression         leftExpression, rightExpression;

	// =========================================================================

	public CSQLCompareConstraint() {
	}

	/**
	 * The operator is set only here; the no-argument constructor leaves it null.
	 */
	public CSQLCompareConstraint(CSQLExpression leftExpression, CSQLComparisonOperator operator,
			CSQLExpression rightExpression)
	{
		this.leftExpression = leftExpression;
		this.operator = operator;
		this.rightExpression = rightExpression;
	}

	public void setLeftExpression(CSQLExpression leftExpression)
	{
		this.leftExpression = leftExpression;
	}

	public CSQLExpression getLeftExpression()
	{
		return (this.leftExpression);
	}

	public CSQLComparisonOperator getOperator()
	{
		return (operator);
	}

	public void setRightExpression(CSQLExpression rightExpression)
	{
		this.rightExpression = rightExpression;
	}

	public CSQLExpression getRightExpression()
	{
		return (this.rightExpression);
	}

	// =========================================================================

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLExpression(this.leftExpression);
		visitor.visitSQLExpression(this.rightExpression);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		// Left is replaced before right, the same order in which visit reports them.
		this.leftExpression = replacer.replaceSQLExpression(this.leftExpression);
		this.rightExpression = replacer.replaceSQLExpression(this.rightExpression);
	}

}
