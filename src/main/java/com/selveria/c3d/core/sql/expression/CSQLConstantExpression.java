/*
 * Wraps a single constant value as an expression. The SQL type comes from the value, the visitor
 * sees it through visitSQLValue, and a replacer may swap it for another constant. toString prints
 * the value and then the alias when the alias is not blank.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

public class CSQLConstantExpression extends CSQLExpression
{
	protected CSQLConstantValue constantValue;

	public CSQLConstantExpression()
	{
	}

	public CSQLConstantExpression(CSQLConstantValue constantValue)
	{
		this(constantValue, null);
	}

	public CSQLConstantExpression(CSQLConstantValue constantValue, String alias)
	{
		this.constantValue = constantValue;
		this.setAlias(alias);
	}

	public CSQLType getSQLType()
	{
		// The no-argument constructor leaves the value null, so a value must be set before this is
		// called.
		return constantValue.getSQLType();
	}

	public void setConstantValue(CSQLConstantValue constantValue)
	{
		this.constantValue = constantValue;
	}

	public CSQLConstantValue getConstantValue()
	{
		return constantValue;
	}

	public String toString()
	{
		String s = "";

		if (constantValue != null)
		{
			s = constantValue.toString();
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
		visitor.visitSQLValue(constantValue);
	}
	
	public void replace(ISQLReplacer sqlReplacer)
	{
		constantValue = sqlReplacer.replaceSQLConstantValue(constantValue);
	}

	public boolean isAggregate()
	{
		// A constant is never aggregate, which makes any arithmetic expression containing one
		// non-aggregate as well.
		return false;
	}
}
