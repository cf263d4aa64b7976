/*
 * Models a binary arithmetic term as two child expressions joined by an operator, with an optional
 * alias held by the base class. toString joins left, operator and right with no spaces between
 * them and adds the alias after a space; if any of the three parts is null, only the alias (or an
 * empty string) is produced. visit and replace pass each operand to the visitor or replacer in
 * turn. getSQLType and isAggregate combine the answers of the two operands, so both operands must
 * be set before either is called.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLArithmeticOperator;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

public class CSQLArithmeticExpression extends CSQLExpression
{
	protected CSQLExpression leftExpression;
	protected CSQLExpression rightExpression;
	protected CSQLArithmeticOperator operator;

	public CSQLArithmeticExpression()
	{
	}

	public CSQLArithmeticExpression(CSQLExpression leftExpression, CSQLArithmeticOperator operator, CSQLExpression rightExpression, String alias)
	{
		// The operands go through their setters, but the operator is assigned directly because it
		// has no setter and can only be fixed here.
		this.setLeftExpression(leftExpression);
		this.operator = operator;
		this.setRightExpression(rightExpression);
		this.setAlias(alias);
	}

	public void setLeftExpression(CSQLExpression leftExpression)
	{
		this.leftExpression = leftExpression;
	}

	public CSQLExpression getLeftExpression()
	{
		return leftExpression;
	}

	public CSQLArithmeticOperator getOperator()
	{
		return operator;
	}

	public void setRightExpression(CSQLExpression rightExpression)
	{
		this.rightExpression = rightExpression;
	}

	public CSQLExpression getRightExpression()
	{
		return rightExpression;
	}

	public String toString()
	{
		String s = "";

		if (this.leftExpression != null && operator != null && rightExpression != null )
		{
			s = leftExpression.toString() + operator.toString() + rightExpression.toString();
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
		// The visitor receives the two operand expressions, not this node; any recursion below
		// them is left to the visitor.
		visitor.visitSQLExpression(leftExpression);
		visitor.visitSQLExpression(rightExpression);
	}
	
	public void replace(ISQLReplacer sqlReplacer)
	{
		leftExpression = sqlReplacer.replaceSQLExpression(leftExpression);
		rightExpression = sqlReplacer.replaceSQLExpression(rightExpression);
	}

	public CSQLType getSQLType()
	{
		CSQLType sqlTypeLeft = leftExpression.getSQLType();
		CSQLType sqlTypeRight = rightExpression.getSQLType();

		if (sqlTypeLeft == null || sqlTypeRight == null)
		{
			return null;
		}

        // Returns whichever operand type CSQLType.compare ranks at least as high as the other;
        // when the comparison gives 0, the left type is kept.
        if (CSQLType.compare(sqlTypeLeft, sqlTypeRight) >= 0)
        {
        	return sqlTypeLeft;
        }
        else
        {
        	return sqlTypeRight;
        }
	}

	public boolean isAggregate()
	{
		// True only when both sides are aggregate. For example, a SUM function plus a constant
		// gives false, because a constant expression always reports false.
		return leftExpression.isAggregate() && rightExpression.isAggregate();
	}
}
