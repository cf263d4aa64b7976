/*
 * Composes nothing for a CSQLEnableAllIndexs request: compose leaves the buffer unchanged, so this
 * statement yields empty text.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLEnableAllIndexsComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;

public class CSQLEnableAllIndexsComposer extends CAppObject implements ISQLEnableAllIndexsComposer {

	
	public void compose(StringBuffer buffer, CSQLEnableAllIndexs dropTables) throws Exception {
	}

}
