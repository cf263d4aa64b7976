/*
 * Serves as the PostgreSQL insert composer by reusing the shared insert composer, adding no
 * behaviour of its own.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLInsertComposer;

public class CSQLInsertComposer extends selveria.c3d.core.database.sqlcomposer.composers.CSQLInsertComposer implements ISQLInsertComposer{
}
