/*
 * Joins two sub-constraints with OR as one binary node. CSQLConstraint.or() builds one when given
 * a non-null argument and otherwise returns the receiver unchanged. Chained calls nest these
 * nodes: a.or(b).or(c) gives an OR whose left side is the OR of a and b and whose right side is c.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

// =============================================================
/**
 * Đưa ra nhiều ràng buộc được kết hợp thông qua điều kiện/ràng buộc hoặc điều khoản.
 * <p>
 * Được xây dựng bằng CSQLConstraint.or()
 */
public class CSQLOrConstraint extends CSQLConstraint
{

	protected CSQLLogicalOperator operator = CSQLLogicalOperator.OR;

	protected CSQLConstraint      leftConstraint, rightConstraint;

	// =========================================================================

	public CSQLOrConstraint() {
	}

	public CSQLOrConstraint(CSQLConstraint leftConstraint, CSQLConstraint rightConstraint)
	{
		this.setLeftConstraint(leftConstraint);
		this.setRightConstraint(rightConstraint);
	}

	public void setLeftConstraint(CSQLConstraint leftConstraint)
	{
		this.leftConstraint = leftConstraint;
	}

	public CSQLConstraint getLeftConstraint()
	{
		return (leftConstraint);
	}

	public CSQLLogicalOperator getOperator()
	{
		return (this.operator);
	}

	public void setRightConstraint(CSQLConstraint rightConstraint)
	{
		this.rightConstraint = rightConstraint;
	}

	public CSQLConstraint getRightConstraint()
	{
		return (rightConstraint);
	}

	// =========================================================================

	@Override
	public void visit(ISQLVisitor visitor) {
		// Only the direct children are passed to the visitor; this node does not recurse into them
		// itself.
		visitor.visitSQLConstraint(leftConstraint);
		visitor.visitSQLConstraint(rightConstraint);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		// A replacer may return a different constraint type, such as an AND, and it is stored as
		// returned.
		this.leftConstraint = replacer.replaceSQLConstraint(this.leftConstraint);

		this.rightConstraint = replacer.replaceSQLConstraint(this.rightConstraint);
	}

}
