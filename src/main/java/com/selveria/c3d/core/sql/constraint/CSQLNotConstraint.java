/*
 * Negates a single inner constraint; CSQLConstraintFactory.isNotNull uses it around an IS NULL
 * constraint. visit passes the inner constraint to the visitor, and replace swaps it for the
 * replacer's result.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLLogicalOperator;
import com.selveria.c3d.core.sql.CSQLOperator;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

/**
 * Ràng buộc phủ định (NOT).
 */
public class CSQLNotConstraint extends CSQLConstraint
{

	protected CSQLLogicalOperator operator = CSQLLogicalOperator.NOT;

	/**
	 * Null after the no-argument constructor until setConstraint is called.
	 */
	protected CSQLConstraint      constraint;

	// =========================================================================

	public CSQLNotConstraint() {
	}

	public CSQLNotConstraint(CSQLConstraint constraint)
	{
		this.setConstraint(constraint);
	}

	public void setConstraint(CSQLConstraint constraint)
	{
		this.constraint = constraint;
	}

	public CSQLConstraint getConstraint()
	{
		return (this.constraint);
	}

	/**
	 * Declared with the broader CSQLOperator type, while the value held is the NOT logical
	 * operator set in the field initializer.
	 */
	public CSQLOperator getOperator()
	{
		return (this.operator);
	}

	@Override
	public void visit(ISQLVisitor visitor) {
		visitor.visitSQLConstraint(constraint);
	}

	@Override
	public void replace(ISQLReplacer replacer) {
		this.constraint = replacer.replaceSQLConstraint(this.constraint);
	}

}
