/*
 * Holds a raw SQL fragment as a plain string. It reports no SQL type and is never aggregate. Its
 * visit and replace do nothing, so visitors and replacers pass over the fragment.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

public class CSQLExpressionStatic extends CSQLExpression
{
	String expressionStatic;

	public CSQLExpressionStatic()
	{
	}

	public CSQLExpressionStatic(String expressionStatic)
	{
		setExpressionStatic(expressionStatic);
	}

	public void setExpressionStatic(String expressionStatic)
	{
		this.expressionStatic = expressionStatic;
	}

	public String getExpressionStatic()
	{
		return expressionStatic;
	}

	public CSQLType getSQLType()
	{
		return null;
	}

	public void visit(ISQLVisitor visitor)
	{
	}
	
	public void replace(ISQLReplacer sqlReplacer)
	{
	}

	public boolean isAggregate()
	{
		return false;
	}
}
