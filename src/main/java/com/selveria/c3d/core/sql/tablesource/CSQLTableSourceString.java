package com.selveria.c3d.core.sql.tablesource;

import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLSelect;

/**
 * 
 * Single table used in an SQLSelect.
 * 
 * A CSQLTableSourceString basically represents a single database table. Only the name is provided.
 * The typing of fields or other descriptions are not known, that is the reason for
 * _not_ implementing the methods in this class.
 *
 */
public class CSQLTableSourceString extends CSQLTable
{
	private CSQLTableName sqlTableName;
	 
	public CSQLTableSourceString(String tableName)
	{
		// A plain name is always treated as non-temporary; use the CSQLTableName constructor for a
		// temporary table.
		this.sqlTableName = new CSQLTableName(tableName, false);
	}
	
    public CSQLTableSourceString(CSQLTableName s)
    {
        // The given object is kept, not copied, so later changes to it change this source's name.
        sqlTableName = s;
    }

	@Override
	public String getName()
   {
		// Requires a non-null CSQLTableName from the constructor.
		return sqlTableName.getTableName();
	}

	@Override
	public CSQLTableName getSQLTableName()
   {
	   return sqlTableName;
	}

	@Override
	public CSQLField[] getSQLFields() throws Exception
   {
	   // Since fields are unknown, the inherited getSQLField also throws for this source.
	   throw new RuntimeException("No implementation");
	}

	@Override
	public CSQLSelect composeSQLSelect()
   {
	   throw new RuntimeException("No implementation");
	}

	@Override
	public IResultSet execute() throws Exception
   {
	   throw new RuntimeException("No implementation");
	}

    public boolean canRefresh()
    {
            return false;
    }

    @Override
    public void refresh() throws Exception
    {
            //does nothing for these static Strings.
    }

}
