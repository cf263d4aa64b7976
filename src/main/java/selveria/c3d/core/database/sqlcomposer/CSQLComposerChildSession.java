/*
 * Exposes an SQL composer that lives in a child context: postInit creates the child context, start
 * looks up its SQL_COMPOSER and throws CObjectMissingException if it is absent, and each compose
 * method forwards to that object. Compose calls therefore depend on start having run.
 */
package selveria.c3d.core.database.sqlcomposer;

import selveria.c3d.core.common.childsession.CChildSession;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * A context object that represents the Composer for the SQL commands.
 */

public class CSQLComposerChildSession extends CChildSession  implements ISQLComposer
{

	CChildSession.Child child;

	IContextObject sqlComposer;

	public void postInit() throws Exception
	{
		super.postInit();
		child = createChildContext();
	}

	public void start() throws Exception
	{
		super.start();
		sqlComposer = child.getChildContext().getContextObject("SQL_COMPOSER");
		if ( sqlComposer == null )
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Composer");
			throw e;
		}
	}

	public String composeSQL(CSQLStatement statement) throws Exception
	{
		// getObject is called on the context object at every compose, not once in start.
		return ((ISQLComposer)sqlComposer.getObject()).composeSQL(statement);
	}

	public String composeSQLExpression(CSQLExpression expression) throws Exception
	{
		return ((ISQLComposer)sqlComposer.getObject()).composeSQLExpression(expression);
	}

	public String composeSQLConstraint(CSQLConstraint constraint) throws Exception
	{
		return ((ISQLComposer)sqlComposer.getObject()).composeSQLConstraint(constraint);
	}

	public String getSectionName()
	{
		return "sqlcomposer";
	}
}
