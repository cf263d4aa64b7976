/*
 * Static helpers that build common constraints over a CSQLField. Each one wraps the field in a
 * CSQLFieldExpression and, where a value is given, turns it into a constant expression typed by
 * the field's SQL type. Each helper returns a fresh constraint tree that callers can then combine
 * with and() or or().
 */
package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.expression.CSQLExpressionFactory;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;

import java.util.Collection;

public class CSQLConstraintFactory
{
	public static CSQLConstraint createEqualsConstant(CSQLField field, Object value) throws Exception
	{
		// The constant goes on the left and the field on the right, so the result reads as value =
		// field.
		return new CSQLCompareConstraint(
			CSQLExpressionFactory.createConstantExpression(field.getSQLType(), value),
			CSQLComparisonOperator.EQUALS,
			new CSQLFieldExpression(field)
		);
	}

	public static CSQLConstraint createEqualsFields(CSQLField field1, CSQLField field2) throws Exception
	{
		return new CSQLCompareConstraint(
			new CSQLFieldExpression(field1),
			CSQLComparisonOperator.EQUALS,
			new CSQLFieldExpression(field2)
		);
	}

	public static CSQLConstraint createLikeConstraint(CSQLField field, Object value) throws Exception
	{
		return new CSQLLikeConstraint(
			new CSQLFieldExpression(field),
			CSQLExpressionFactory.createConstantExpression(field.getSQLType(), value)
		);
	}
	
	public static CSQLConstraint createInConstraint(CSQLField field, Collection<Object> value) throws Exception
	{
		return new CSQLInConstraint(
			new CSQLFieldExpression(field),
			CSQLExpressionFactory.createConstantExpression(field.getSQLType(), value)
		);
	}
	
	public static CSQLConstraint isNull(CSQLField field)
	{
		return new CSQLIsNullConstraint(
			new CSQLFieldExpression(field)
		);
	}
	
	/**
	 * NOT NULL is built by wrapping an IS NULL constraint in a NOT constraint, not by a separate
	 * class.
	 */
	public static CSQLConstraint isNotNull(CSQLField field)
	{
		return new CSQLNotConstraint(
			new CSQLIsNullConstraint(
				new CSQLFieldExpression(field)
			)
		);
	}
}
