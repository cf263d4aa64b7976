/*
 * Wraps a nested select as an expression with an optional alias. toString prints the select and
 * then the alias when the alias is not blank. It reports no SQL type and is never aggregate. visit
 * and replace do nothing, so the nested select is not traversed by visitors or replacers.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

public class CSQLSelectExpression extends CSQLExpression
{
	protected CSQLSelect select;

	public CSQLSelectExpression(CSQLSelect select)
	{
		this.setSelect(select);
	}

	public CSQLSelectExpression(CSQLSelect select, String alias)
	{
		this.setSelect(select);
		this.setAlias(alias);
	}

	public void setSelect(CSQLSelect select)
	{
		this.select = select;
	}

	public CSQLSelect getSelect()
	{
		return select;
	}

	public String toString()
	{
		String s = "";

		// A null select leaves the text empty, so only the alias can appear.
		if (select != null)
		{
			s = select.toString();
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

	@Override
	public CSQLType getSQLType()
	{
		return null;
	}

	@Override
	public boolean isAggregate()
	{
		return false;
	}

	@Override
	public void replace(ISQLReplacer sqlReplacer)
	{
	}

	@Override
	public void visit(ISQLVisitor visitor)
	{
	}
}
