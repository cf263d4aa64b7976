package com.selveria.c3d.core.sql.tablesource;

import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLSelect;

/**
 *  This class allows a view to be use more than once in an SQLSelect
 */
@SuppressWarnings("nls")
public class CSQLAliasedTable extends CSQLView
{
   
   private String aliasName;
   //the view represented by the alias
   private CSQLView view;
    
   /**
    * Creates an alias for the view; a null alias name falls back to the view's name.
    */
   @SuppressWarnings("nls")
   public CSQLAliasedTable(CSQLView view, String aliasName)
   {
      this.aliasName = aliasName;
      // The fallback makes the alias read the same as the view itself, so a null alias only works
      // while the view is used once in the select.
      if(this.aliasName==null)
         this.aliasName = view.getName();
      this.view = view;
   }


   @Override
   public String getName()
   {
      return aliasName;
   }

   @Override
   public CSQLField[] getSQLFields() throws Exception
   {
      // Each call builds new wrappers pointing back to this alias, so the fields report the alias
      // as their table source; a null field list stays null.
      CSQLField[] fields = view.getSQLFields();
      if(fields == null) return null;
      
      CSQLAliasedTableField[] fieldsWrapped = new CSQLAliasedTableField[fields.length];
         
      for(int i=0 ; i<fields.length ; i++)
      {
         fieldsWrapped[i] = new CSQLAliasedTableField(this, fields[i]);
      }
      return fieldsWrapped;
   }


   public CSQLView getView()
   {
      return view;
   }


   @Override
   public IResultSet execute() throws Exception
   {
      // Execution and select composition pass straight to the wrapped view; the alias only changes
      // the name.
      return view.execute();
   }


   @Override
   public CSQLSelect composeSQLSelect()
   {
      return view.composeSQLSelect();
   }
   

   @Override
   public String toString()
   {
      return getName();
   }


   @Override
   public void refresh() throws Exception
   {
      // Interface implementation when we use this class as a TableSource.
   }


}
