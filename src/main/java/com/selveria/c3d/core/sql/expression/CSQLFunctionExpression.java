/*
 * Wraps a function call as an expression with an optional alias. The type is delegated to the
 * function. Aggregate status depends only on the function's runtime class. The visitor receives
 * the function itself, and a replacer may substitute another function. toString prints the
 * function and then any non-blank alias.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.function.CSQLAggregateFunction;
import com.selveria.c3d.core.sql.function.CSQLFunction;

public class CSQLFunctionExpression extends CSQLExpression
{
	protected CSQLFunction function;

	public CSQLFunctionExpression()
	{
	}

	public CSQLFunctionExpression(CSQLFunction function)
	{
		this.setFunction(function);
	}

	public CSQLFunctionExpression(CSQLFunction function, String alias)
	{
		this.setFunction(function);
		this.setAlias(alias);
	}

	public void setFunction(CSQLFunction function)
	{
		this.function = function;
	}

	public CSQLFunction getFunction()
	{
		return function;
	}

	@Override
	public CSQLType getSQLType()
	{
		return function.getSQLType();
	}
	
	@Override
	public boolean isAggregate()
	{
		// Aggregate status is decided by instanceof, so it can change after replace installs a
		// function of another class.
		return function instanceof CSQLAggregateFunction;
	}

	public String toString()
	{
		String s = "";

		if (function != null)
		{
			s = function.toString();
		}

		if (s != null)
		{
			if (alias != null && alias.trim().length() > 0)
			{
				s += " " + alias;
			}
		} 

		return s;
	}

	public void visit(ISQLVisitor visitor)
	{
		visitor.visitSQLFunction(function);
	}

	@Override
	public void replace(ISQLReplacer sqlReplacer)
	{
		function = sqlReplacer.replaceSQLFunction(function);
	}
}
