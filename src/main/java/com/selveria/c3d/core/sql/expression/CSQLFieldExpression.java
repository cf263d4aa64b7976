/*
 * Wraps one table field as an expression with an optional alias. The SQL type is read from the
 * field, and the visitor receives the field through visitSQLField. A replacer may swap in a
 * different field. toString prints the field and then the alias when the alias is not blank.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

public class CSQLFieldExpression extends CSQLExpression
{
	protected CSQLField field;

	public CSQLFieldExpression()
	{
	}

	public CSQLFieldExpression(CSQLField field)
	{
		this.setField(field);
	}

	public CSQLFieldExpression(CSQLField field, String alias)
	{
		this.setField(field);
		this.setAlias(alias);
	}

	public CSQLType getSQLType()
	{
		// Throws NullPointerException if no field was set.
		return field.getSQLType();
	}

	public void setField(CSQLField field)
	{
		this.field = field;
	}

	public CSQLField getField()
	{
		return field;
	}

	public String toString()
	{
		String s = "";

		if (field != null)
		{
			s = field.toString();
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
		visitor.visitSQLField(field);
	}
	
	public boolean equals(Object object)
	{
		// Two field expressions count as equal when their fields are equal, whatever their
		// aliases. A compared object with a null field raises NullPointerException. Otherwise the
		// check falls back to inherited equality.
		if (object instanceof CSQLFieldExpression && ((CSQLFieldExpression) object).getField().equals(this.getField()))
		{
			return true;
		}

		return super.equals(object);
	}

	@Override
	public void replace(ISQLReplacer sqlReplacer)
	{
		field = sqlReplacer.replaceSQLField(field);
		
	}

	@Override
	public boolean isAggregate()
	{
		return false;
	}
}
