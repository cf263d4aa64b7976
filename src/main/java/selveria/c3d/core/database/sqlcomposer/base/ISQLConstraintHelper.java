package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;

/**
 * This interface defines an implementation for the ISQL Constraint helpers.
 * The contraint helpers take the appropiate constraint as distinguished
 * later in "compose" and compose the corresponding string for a SQL statement.
 *
 */

public interface ISQLConstraintHelper
{
	/**
	 * Identifier distinct from every other composer and helper ID here. Constraints of every kind
	 * pass through one method.
	 */
	public static final String ID = "SQL_CONSTRAINT_HELPER";

	public void compose(StringBuffer out, CSQLConstraint constraint) throws Exception;
}
