/*
 * Oracle variant of the shared insert composer; it overrides only the insert field list step and
 * inherits everything else.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.composers;

import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsertSelect;

public class CSQLInsertComposer extends selveria.c3d.core.database.sqlcomposer.composers.CSQLInsertComposer {

	// The insert field list is not written.
	@Override
	protected void composeInsertFields(StringBuffer out, CSQLInsertSelect sql, CSQLField[] fields) throws Exception {
	}
}
