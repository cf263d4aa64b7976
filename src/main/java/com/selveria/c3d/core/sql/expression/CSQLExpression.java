package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLObject;
import com.selveria.c3d.core.sql.CSQLType;

/**
 * Super class for all expressions; an expression may carry an alias.
 */
public abstract class CSQLExpression extends CSQLObject
{
	protected String alias;

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public String getAlias()
	{
		return alias;
	}

	public abstract CSQLType getSQLType();

	public abstract boolean isAggregate();
}
