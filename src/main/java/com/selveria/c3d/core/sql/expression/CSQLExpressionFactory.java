/*
 * Static helpers that build expression objects. Constants are converted into values by
 * CSQLValueFactory for the requested type. sum and count wrap a field in a field expression, then
 * in the matching function, then in a function expression that can carry an alias. Any exception
 * from value creation passes straight to the caller.
 */
package com.selveria.c3d.core.sql.expression;

import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.function.CSQLSumFunction;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;

import java.util.Collection;

public class CSQLExpressionFactory
{
	public static CSQLConstantExpression createConstantExpression(CSQLType sqlType, Object object) throws Exception
	{
		return new CSQLConstantExpression(CSQLValueFactory.createSQLValue(sqlType, object));
	}

	public static CSQLConstantExpression[] createConstantExpression(CSQLType sqlType, Collection<Object> objectCollection) throws Exception
	{
		// The array is sized from the collection and filled in its iteration order, so an empty
		// collection yields an empty array. Every element is converted with the same sqlType, and
		// none of the results gets an alias.
		CSQLConstantExpression[] resultConstantValues = new CSQLConstantExpression[objectCollection.size()];
		int i = 0;

		for (Object object : objectCollection)
		{
			resultConstantValues[i++] = new CSQLConstantExpression(CSQLValueFactory.createSQLValue(sqlType, object));
		}

		return resultConstantValues;
	}
	
	public static CSQLFunctionExpression sum(CSQLField field) throws Exception
	{
		return new CSQLFunctionExpression(new CSQLSumFunction(new CSQLFieldExpression(field)));
	}

	public static CSQLFunctionExpression sum(CSQLField field, String alias) throws Exception
	{
		return new CSQLFunctionExpression(new CSQLSumFunction(new CSQLFieldExpression(field)), alias);
	}
	
	public static CSQLFunctionExpression count(CSQLField field) throws Exception
	{
		return new CSQLFunctionExpression(new CSQLCountFunction(new CSQLFieldExpression(field)));
	}

	public static CSQLFunctionExpression count(CSQLField field, String alias) throws Exception
	{
		return new CSQLFunctionExpression(new CSQLCountFunction(new CSQLFieldExpression(field)), alias);
	}
}
