/*
 * Carries a constraint as a raw string, stored as given, with no child objects. Its visit and
 * replace do nothing, so visitors and replacers never reach or rewrite anything inside it.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

/**
 * Đối tượng điều kiện được cho dưới dạng chuỗi tĩnh
 */
public class CSQLConstraintStatic extends CSQLConstraint
{

	/**
	 * Package-private, and null after the no-argument constructor until setConstraintStatic is
	 * called.
	 */
	String constraintStatic;

	// =========================================================================
	public CSQLConstraintStatic() {
	}

	public CSQLConstraintStatic(String constraintStatic)
	{
		this.setConstraintStatic(constraintStatic);
	}

	public void setConstraintStatic(String constraintStatic)
	{
		this.constraintStatic = constraintStatic;
	}

	public String getConstraintStatic()
	{
		return (constraintStatic);
	}

	// =========================================================================

	@Override
	public void visit(ISQLVisitor visitor) {
	}

	@Override
	public void replace(ISQLReplacer replacer) {
	}

}
