package com.selveria.c3d.core.sql.tablesource;

import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLType;

/**
 * @brief Internal class for an Aliased TableSource
 * A Field in an CSQLAliasedTable is a virtual field for the orginal
 * Field in a Table or View. Name and type are taken from the orginal Field.
 * @see CSQLAliasedTable
 * 
 */
class CSQLAliasedTableField extends CSQLField
{
   private CSQLField field;
   private CSQLAliasedTable aliasedTable;

   CSQLAliasedTableField(CSQLAliasedTable aliasedTable, CSQLField field)
   {
      this.aliasedTable = aliasedTable;
      this.field = field;
   }

   @Override
   public String getName()
   {
      return field.getName();
   }

   @Override
   public CSQLType getSQLType()
   {
      return field.getSQLType();
   }

   @Override
   public CSQLView getSQLTableSource()
   {
      // Returns the alias rather than the original table, so the same column taken through two
      // aliases of one view has two different sources.
      return aliasedTable;
   }

   @Override
   public boolean isNullable()
   {
      // Nullability and the access flags are taken from the wrapped field.
      return field.isNullable();
   }

   @Override
   public boolean isReadOnly()
   {
      return field.isReadOnly();
   }

   @Override
   public boolean isWritable()
   {
      return field.isWritable();
   }
}
