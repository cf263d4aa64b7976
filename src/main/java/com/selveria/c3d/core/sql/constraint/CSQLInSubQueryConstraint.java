/*
 * Models an IN test of one expression against a subquery result. Only the left expression takes
 * part in traversal: visit reports it and replace rewrites it. The subquery is held and exposed
 * through its getter and setter, but it is never passed to the visitor or replacer.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Điều kiện có toán tử IN, phía bên trái (ARG1) là một biểu thức, phía bên phải là một truy vấn con.
 */
public class CSQLInSubQueryConstraint extends CSQLConstraint
{

	protected CSQLLogicalOperator operator = CSQLLogicalOperator.IN;

	protected boolean             isNotConstraint = false;

	protected CSQLExpression      leftExpression;
	/**
	 * Set through the constructor or setSubQuery; replace does not touch it, so any rewrite of the
	 * subquery has to be done on the CSQLSelect object directly.
	 */
	protected CSQLSelect          subQuery;

	// =========================================================================

	public CSQLInSubQueryConstraint() {
	}

	public CSQLInSubQueryConstraint(CSQLExpression leftExpression, CSQLSelect subQuery)
	{
		this.setLeftExpression(leftExpression);
		this.setSubQuery(subQuery);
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

	public void setSubQuery(CSQLSelect subQuery)
	{
		this.subQuery = subQuery;
	}

	public CSQLSelect getSubQuery()
	{
		return subQuery;
	}

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLExpression(leftExpression);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		this.leftExpression = replacer.replaceSQLExpression(this.leftExpression);
	}

}
