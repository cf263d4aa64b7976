/*
 * Oracle variant of the table source helper: with useSpace it writes the alias after a single
 * space, otherwise the parent's alias formatting applies.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.helpers;

public class CSQLTableSourceHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLTableSourceHelper {

    @Override
    protected void addAlias(StringBuffer s, String alias, boolean useSpace) {
        if (useSpace) {
            s.append(" " + alias);
        } else {
            super.addAlias(s, alias, useSpace);
        }
    }
}
