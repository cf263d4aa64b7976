package com.selveria.c3d.core.sql.tablesource;

/**
	A table view or some other table source can have a name. 
*/

public abstract class CSQLTableSource extends CSQLAbstractTableSource
{    
	/**
	 * Returns the name of this TableSource
	 * @return name of this TableSource
	 */
   public abstract String getName();
}
