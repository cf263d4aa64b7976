/*
 * Joins two sub-constraints with AND as one binary node; CSQLConstraint.and() builds one from the
 * receiver and a non-null argument, and returns the receiver alone when the argument is null.
 * visit hands each child to the visitor, left then right. replace swaps each child for whatever
 * the replacer returns, so a rewrite pass can substitute either side in place.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

/**
 * Hợp nhất các điều kiện (các ràng buộc) có quy tắc cú pháp AND.
 * <p>
 * Được xây dựng trong <code>CSQLConstraint.and()</code>
 */
public class CSQLAndConstraint extends CSQLConstraint
{

	/**
	 * Fixed at AND with no setter, so every instance built here reports the same operator.
	 */
	protected CSQLLogicalOperator operator = CSQLLogicalOperator.AND;

	protected CSQLConstraint      leftConstraint, rightConstraint;

	// =========================================================================

	public CSQLAndConstraint() {
	}

	public CSQLAndConstraint(CSQLConstraint leftConstraint, CSQLConstraint rightConstraint)
	{
		this.setLeftConstraint(leftConstraint);
		this.setRightConstraint(rightConstraint);
	}

	public CSQLLogicalOperator getOperator()
	{
		return (operator);
	}

	// =========================================================================

	public void setLeftConstraint(CSQLConstraint leftConstraint)
	{
		this.leftConstraint = leftConstraint;
	}

	public CSQLConstraint getLeftConstraint()
	{
		return (leftConstraint);
	}

	// =========================================================================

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
		// Only the two direct children are passed; this node does not recurse into them itself.
		visitor.visitSQLConstraint(leftConstraint);
		visitor.visitSQLConstraint(rightConstraint);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		this.leftConstraint = replacer.replaceSQLConstraint(this.leftConstraint);

		this.rightConstraint = replacer.replaceSQLConstraint(this.rightConstraint);
	}


}
