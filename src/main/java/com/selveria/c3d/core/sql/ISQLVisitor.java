package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.function.CSQLFunction;
import com.selveria.c3d.core.sql.value.CSQLValue;

/**
 * Người truy cập khi ghé thăm
 * 
 * Mẫu thiết kế khách truy cập {@link CSQLObject#visit(ISQLVisitor v)}
 * 
 * @see CSQLObject#visit(ISQLVisitor v)
 */
public interface ISQLVisitor {

	/**
	 * The constraints shown only hand their direct children to these methods, nulls included.
	 * Going deeper into the tree is left to the visitor.
	 */
	void visitSQLConstraint(CSQLConstraint csqlConstraint);

	void visitSQLExpression(CSQLExpression csqlExpression);

	void visitSQLField(CSQLField csqlField);

	void visitSQLValue(CSQLValue csqlValue);

	void visitSQLFunction(CSQLFunction func);

};
