/*
 * Writes a T-SQL batch that removes the tree's schema together with the objects in it. The batch
 * gathers one drop statement per object of the schema from sys.objects into a variable and runs it
 * with sp_executesql. It then builds and runs DROP SCHEMA for the bracketed name. init does
 * nothing beyond the base class setup.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropSchemaComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLDropSchema;

public class CSQLDropSchemaComposer extends CAppObject implements ISQLDropSchemaComposer {
  @Override
  public void init() throws Exception {
    super.init();
  }

  @Override
  public void compose(StringBuffer code, CSQLDropSchema tree) throws Exception {
    String schemaName = tree.getSchemaName().getSchemaName();
    // Escape single quotes so the name stays inside the T-SQL string literal
    String quotedSchemaName = schemaName == null ? null : schemaName.replace("'", "''");
    // A null name is written as the text null inside the quotes. The ORDER BY sorts primary keys
    // first, then routines, triggers, views and tables, so tables are dropped after the objects
    // sorted ahead of them. The CASE maps each object type to its statement, and CHAR(13)
    // separates the statements.
    code.append(""
        + "DECLARE @dSQL NVARCHAR(MAX)='', @schemaName SYSNAME = '" + quotedSchemaName + "';\n"
        + "SELECT @dSQL = @dSQL\n"
        + "        \t\t+ CASE\n"
        + "WHEN SO.type='PK' THEN 'ALTER TABLE ['+SCHEMA_NAME(SO.schema_id)+'].['+OBJECT_NAME(SO.parent_object_id)+'] DROP CONSTRAINT ['+ SO.name + ']'\n"
        + "WHEN SO.type='U' THEN 'DROP TABLE ['+SCHEMA_NAME(SO.schema_id)+'].['+ SO.[Name] + ']'\n"
        + "WHEN SO.type='V' THEN 'DROP VIEW ['+SCHEMA_NAME(SO.schema_id)+'].['+ SO.[Name] + ']'\n"
        + "WHEN SO.type='P' THEN 'DROP PROCEDURE ['+SCHEMA_NAME(SO.schema_id)+'].['+ SO.[Name] + ']'\n"
        + "WHEN SO.type='TR' THEN 'DROP TRIGGER ['+SCHEMA_NAME(SO.schema_id)+'].['+ SO.[Name] + ']'\n"
        + "WHEN SO.type='SO' THEN 'DROP SEQUENCE ['+SCHEMA_NAME(SO.schema_id)+'].['+ SO.[Name] + ']'\n"
        + "WHEN SO.type IN ('PK', 'FN', 'TF', 'TR', 'V', 'U', 'P') THEN 'DROP FUNCTION ['+SCHEMA_NAME(SO.schema_id)+'].['+ SO.[Name] + ']'\n"
        + "END\n"
        + "+ CHAR(13)\n"
        + "FROM sys.objects SO\n"
        + "WHERE SO.schema_id = schema_id(@schemaName)\n"
        + "AND SO.type IN ('PK', 'FN', 'TF', 'TR', 'V', 'U', 'P', 'SO')\n"
        + "ORDER BY CASE WHEN type = 'PK' THEN 1\n"
        + "WHEN type in ('FN', 'TF', 'P','IF','FS','FT') THEN 2\n"
        + "WHEN type = 'TR' THEN 3\n"
        + "WHEN type = 'V' THEN 4\n"
        + "WHEN type = 'U' THEN 5\n"
        + "ELSE 6\n"
        + "END\n"
        + "EXECUTE sp_executesql @dSQL\n"
        + "SET @dSQL = 'DROP SCHEMA ['+@schemaName+']'\n"
        + "EXECUTE sp_executesql @dSQL\n"
    );

  }
}
