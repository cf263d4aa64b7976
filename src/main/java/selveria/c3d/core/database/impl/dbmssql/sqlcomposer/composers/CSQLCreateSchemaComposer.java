/*
 * Writes a T-SQL CREATE SCHEMA statement owned by dbo for the tree's schema name; init does
 * nothing beyond the base class setup.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateSchemaComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLCreateSchema;
import com.selveria.c3d.core.sql.tablesource.CSQLSchemaName;

public class CSQLCreateSchemaComposer extends CAppObject implements ISQLCreateSchemaComposer {
  public void init() throws Exception {
    super.init();
  }

  @Override
  public void compose(StringBuffer code, CSQLCreateSchema tree) throws Exception {
    CSQLSchemaName schemaName = tree.getSchemaName();
    code.append("CREATE SCHEMA ");
    // The name is appended unquoted, so sales gives 'CREATE SCHEMA sales AUTHORIZATION [dbo]'.
    code.append(schemaName.getSchemaName());
    code.append(" AUTHORIZATION [dbo]");
  }
}
