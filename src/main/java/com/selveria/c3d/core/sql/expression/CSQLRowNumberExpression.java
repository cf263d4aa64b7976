/*
 * Represents a row-numbering column, with a list of order keys kept in the order they were added
 * and a flag for adding a star. Its SQL type is always integer. toString returns a fixed label
 * rather than SQL, so rendering has to come from getOrderBy and isAddStar. visit and replace do
 * nothing, so the order keys are not traversed.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.ISQLReplacer;
import com.selveria.c3d.core.sql.ISQLVisitor;

import java.util.Vector;

public class CSQLRowNumberExpression extends CSQLExpression
{
	/**
	 * ASC is the only sort constant defined here, and OrderInfo uses it when no sort type is
	 * given.
	 */
	public static final int ASC = 0;

	public class OrderInfo
	{
		private int sortType = ASC;
		private CSQLExpression sqlExpression;

		public OrderInfo(CSQLExpression sqlExpression)
		{
			this.sqlExpression = sqlExpression;
		}

		public OrderInfo(CSQLExpression sqlExpression, int sortType)
		{
			this.sqlExpression = sqlExpression;
			this.sortType = sortType;
		}

		public CSQLExpression getSQLExpression()
		{
			return sqlExpression;
		}

		public int getSortType()
		{
			return sortType;
		}
	}

	/**
	 * Raw Vector with initial capacity 10 that grows by 5; addOrderBy appends, so the order of
	 * calls is the sort-key order.
	 */
	private Vector orderByList = new Vector(10, 5);
	
	protected boolean addStar;

	public CSQLRowNumberExpression(String alias, boolean star)
	{
		this.alias = alias;
		addStar = star;
	}
	
	public CSQLRowNumberExpression(boolean star)
	{
		// This constructor leaves the alias as the base class initialises it.
		this.addStar = star;
	}
	
	public boolean isAddStar()
	{
		return addStar;
	}

	public void addOrderBy(CSQLExpression sqlExpression, int sortType)
	{
		orderByList.addElement(new OrderInfo(sqlExpression, sortType));
	}

	public void removeOrderBy()
	{
		orderByList.clear();
	}

	public OrderInfo[] getOrderBy()
	{
		// Returns a new array each call, so resizing or reassigning its slots does not change the
		// stored list; the OrderInfo objects themselves are shared.
		OrderInfo[] resultOrderBy = new OrderInfo[orderByList.size()];
		orderByList.copyInto(resultOrderBy);

		return resultOrderBy;
	}
	
	public CSQLType getSQLType()
	{
		return CSQLType.createInteger();
	}

	public String toString()
	{
		return "ROW EXPRESSION";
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
