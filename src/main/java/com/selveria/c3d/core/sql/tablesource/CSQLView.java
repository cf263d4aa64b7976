package com.selveria.c3d.core.sql.tablesource;

import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLSelect;

/**
 * This is the representation of a view /database view/. A 
 * view as understood here is some subselect.
 *  
 */
public abstract class CSQLView extends CSQLTableSource
{

   /**
	 * Looks up a field by name, ignoring case.
	 * @param fieldName name of the field
	 * @return the matching field, null if none matches
	 * @throws Exception if the fields cannot be obtained
	 */
	public CSQLField getSQLField(String fieldName) throws Exception
   {
		CSQLField field = null;
		// Fields are fetched again on every lookup, which for CSQLAliasedTable means new wrapper
		// objects each time.
		CSQLField[] fields = getSQLFields();
		for (int i = 0; fields != null && i < fields.length; i++)
      {
			// Only the first case-insensitive match is returned, so "ID" finds a field named "id";
			// a null fieldName never matches.
			if (fields[i].getName().equalsIgnoreCase(fieldName))
         {
				field = fields[i];
				break;
			}
		}
		return field;
	}

   /**
    * Composes the CSQLSelect represented by this CSQLView.
    * @return The CSQLSelect of this view
    */
   public abstract CSQLSelect composeSQLSelect();

   /**
    * Returns the resultset as accessed via the SQL of this CSQLView.
    * @return The resultset as accessed via the SQL
    */
   public abstract IResultSet execute() throws Exception;

	/**
	 * Returns the SQL string used to represent this CSQLView
	 * @return The SQL string used to represent this CSQLView, null by default
	 * @throws Exception exception while creating DisplaySQL
	 */
	public String getDisplaySQLSelectString() throws Exception
   {
      // Subclasses without a displayable SQL form keep this null, so callers must handle null.
      return null;
	}

	@Override
	public abstract String getName();

	/**
    * This method returns an array with all SQLFields belonging to this table.
    *
    * Be carefull the result from the method may be null!
    * 
    * @return all fields of this abstract view
    * @throws Exception if the fields cannot be obtained
    */
   public abstract CSQLField[] getSQLFields() throws Exception;
   
   /**
    * Static sources in this package implement this as a no-op.
    */
   public abstract void refresh() throws Exception;
}
