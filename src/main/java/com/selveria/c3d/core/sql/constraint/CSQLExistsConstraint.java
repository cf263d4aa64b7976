/*
 * Wraps a subquery for an EXISTS test. visit and replace are empty, so the subquery is never
 * passed to a visitor or replacer from here, and changing it takes setSubQuery.
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

/**
 * Kiểm tra sự tồn tại của kết quả subQuery.
 */
public class CSQLExistsConstraint extends CSQLConstraint
{

	/**
	 * Null until set by the constructor or by setSubQuery.
	 */
	CSQLSelect subQuery;

	// =========================================================================

	public CSQLExistsConstraint() {
	}

	public CSQLExistsConstraint(CSQLSelect subQuery)
	{
		this.subQuery = subQuery;
	}

	public CSQLSelect getSubQuery()
	{
		return (this.subQuery);
	}

	public void setSubQuery(CSQLSelect subQuery)
	{
		this.subQuery = subQuery;
	}

	// =========================================================================

	@Override
	public void visit(ISQLVisitor visitor) {
	}

	@Override
	public void replace(ISQLReplacer replacer) {
	}

}
