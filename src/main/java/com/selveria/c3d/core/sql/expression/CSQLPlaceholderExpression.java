/*
 * Wraps a placeholder value that is fixed at construction and has no setter. It reports no SQL
 * type and is never aggregate. Its visit and replace do nothing, so the placeholder is never
 * handed to visitors or replacers.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;

public class CSQLPlaceholderExpression extends CSQLExpression
{
	private CSQLPlaceholderValue value;
	
	public CSQLPlaceholderExpression(CSQLPlaceholderValue value)
	{
		this.value = value;
	}
	
	public CSQLPlaceholderValue getPlaceholderValue()
	{
		return value;
	}

	@Override
	public CSQLType getSQLType()
	{
		return null;
	}

	@Override
	public void replace(ISQLReplacer sqlReplacer)
	{
	}

	@Override
	public void visit(ISQLVisitor visitor)
	{
	}

	@Override
	public boolean isAggregate()
	{
		return false;
	}
}
