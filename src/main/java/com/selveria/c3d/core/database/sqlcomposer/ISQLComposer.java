/*
 * Declares a composer, keyed by the ID string, that renders a SQL statement, expression or
 * constraint object as SQL text; each method may throw any Exception.
 */
package com.selveria.c3d.core.database.sqlcomposer;

import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

public interface ISQLComposer {
	public static final String ID = "SQL_COMPOSER";	
	
	public String composeSQL(CSQLStatement sqlStatement) throws Exception;
	public String composeSQLExpression(CSQLExpression expr) throws Exception;
	public String composeSQLConstraint(CSQLConstraint constraint) throws Exception;

}
