package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.function.CSQLFunction;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLValue;

/**
 * Thay thế các đối tượng con bên trong các đối tượng truy vấn.
 * 
 * @see CSQLObject#replace(ISQLReplacer r)
 */
public interface ISQLReplacer {

	/**
	 * Each method returns the object to store in place of its argument. Returning the argument
	 * itself leaves the parent unchanged.
	 */
	CSQLExpression replaceSQLExpression(CSQLExpression expression);

	CSQLConstantValue replaceSQLConstantValue(CSQLConstantValue value);

	CSQLField replaceSQLField(CSQLField field);

	/**
	 * AND, OR and NOT nodes call this for each child constraint they hold.
	 */
	CSQLConstraint replaceSQLConstraint(CSQLConstraint csqlConstraint);

	CSQLValue replaceSQLValue(CSQLValue csqlValue);

	CSQLFunction replaceSQLFunction(CSQLFunction csqlFunction);
};
