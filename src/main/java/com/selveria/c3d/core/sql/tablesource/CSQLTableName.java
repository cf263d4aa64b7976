package com.selveria.c3d.core.sql.tablesource;

/**
 * This class represents a database table name
 * 
 */
public class CSQLTableName
{
   private String tableName;
   private boolean temporary;

   public CSQLTableName()
   {
   }

   public CSQLTableName(String name, boolean temporary)
   {
      this.tableName = name;
      this.temporary = temporary;
   }

   public void setTableName(String name)
   {
      this.tableName = name;
   }

   public String getTableName()
   {
      return tableName;
   }

   public void setTemporary(boolean temporary)
   {
      this.temporary = temporary;
   }

   public boolean getTemporary()
   {
      return temporary;
   }
   
   /**
    * Two table names are equal when name and temporary flag match.
    */
   public boolean equals(Object o)
   {
      // Anything that is not a CSQLTableName, null included, falls back to identity comparison.
      if(o != null && o instanceof CSQLTableName)
      {
         CSQLTableName ot = (CSQLTableName)o;
         // Names compare case-sensitively, and the other name must have a non-null tableName.
         return ot.getTableName().equals(getTableName()) && ot.getTemporary() == getTemporary();
      }
      else return super.equals(o);
   }

   /**
    * Hash code consistent with equals: based on name and temporary flag.
    */
   public int hashCode()
   {
      return (tableName == null ? 0 : tableName.hashCode()) * 31 + (temporary ? 1 : 0);
   }
}
