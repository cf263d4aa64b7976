package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLField;

/**
 * This interface defines an implementation for the ISQLField helpers.
 * The helper takes the appropiate field and composes the corresponding
 * string for a SQL statement.
 */

public interface ISQLFieldHelper
{
	public static final String ID = "SQL_FIELD_HELPER";

	/**
	 * The overloads add a default data source, an explicit field name, or a fullAlias flag. No
	 * overload takes all three.
	 */
	public void compose(StringBuffer out, CSQLField field) throws Exception;

	public void compose(StringBuffer out, CSQLField field, String defaultDataSource) throws Exception;

	public void compose(StringBuffer out, CSQLField field, String defaultDataSource, String fieldName) throws Exception;

	public void compose(StringBuffer out, CSQLField field, boolean fullAlias) throws Exception;
}
