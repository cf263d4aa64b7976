package com.selveria.c3d.core.sql.tablesource;

/**
 * This class represents a database schema name
 * 
 */
public class CSQLSchemaName
{
   private String schemaName;

   public CSQLSchemaName(String name)
   {
      this.schemaName = name;
   }

   public String getSchemaName()
   {
      return schemaName;
   }
}
