package com.selveria.c3d.core.sql.tablesource;

/**
 * This class represents a database view name
 * 
 */
public class CSQLViewName extends CSQLTableName
{

   /**
    * @param name name of the view
    */
   public CSQLViewName(String name)
   {
      // View names are always created as non-temporary.
      super(name,false);
   }
}
