/*
 * Turns a tree of table sources into SQL text appended to the caller's buffer. The tree can hold
 * raw table-name strings, tables, views, aliased tables, sub-selects and joins. init must run
 * first: it fetches five collaborators from the context and throws CObjectMissingException naming
 * the first one that is absent. The public compose overloads all feed one private dispatcher,
 * which picks a per-kind method by runtime type. Table names go to the table name helper, nested
 * selects to the select composer, and ON conditions to the constraint helper, while join members
 * are routed back through the table source helper registered in the context.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLAbstractTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLAliasedTable;
import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLTableSourceHelper extends CAppObject implements ISQLTableSourceHelper {
    /**
     * These are context handles, not the helpers themselves; getObject() is called at each use, so
     * the object is resolved on every compose call rather than once in init.
     */
    private IContextObject sqlTableNameHelper, sqlConstraintHelper, sqlSelectComposer, sqlTableSourceHelper;
    /**
     * Used only to quote a view's name when a view is written in alias mode.
     */
    protected IContextObject dbAdapter;

    @Override
    public void init() throws Exception {
        super.init();
        // Lookups run in order and each missing object throws at once, so a missing later object
        // is reported only after the earlier ones are present.
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (sqlTableNameHelper == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("SQL Table Name Helper");
            throw exception;
        }

        sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
        if (sqlConstraintHelper == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("SQL Constraint Helper");
            throw exception;
        }

        sqlSelectComposer = getContextObject("SQL_SELECT_COMPOSER");
        if (sqlSelectComposer == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("SQL Select Composer");
            throw exception;
        }

        // Join members are composed through this handle rather than by calling this instance
        // directly, so whatever object is registered under this key decides how each joined source
        // is rendered.
        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("SQL Table Source Helper");
            throw exception;
        }

        dbAdapter = getContextObject("DB_ADAPTER");
        if (dbAdapter == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("DB Adapter");
            throw exception;
        }
    }

    /**
     * The public overloads default doAlias and selectList to false and always pass join true, so a
     * top-level source is treated as standing in a FROM or join position.
     */
    @Override
    public void compose(StringBuffer sqlStr, CSQLAbstractTableSource source) throws Exception {
        compose(false, sqlStr, source, false, true);
    }

    @Override
    public void compose(StringBuffer sqlStr, CSQLAbstractTableSource source, boolean selectList) throws Exception {
        compose(false, sqlStr, source, selectList, true);
    }

    @Override
    public void compose(boolean doAlias, StringBuffer sqlStr, CSQLAbstractTableSource source) throws Exception {
        compose(doAlias, sqlStr, source, false, true);
    }

    @Override
    public void compose(boolean doAlias, StringBuffer sqlStr, CSQLAbstractTableSource source, boolean selectList) throws Exception {
        compose(doAlias, sqlStr, source, selectList, true);
    }

    /**
     * Branches are tested in order and the first match wins; for example, a CSQLTable is written
     * as a bare name before the CSQLView branch is reached. A source matching no branch appends
     * nothing.
     */
    private void compose(boolean doAlias, StringBuffer sqlStr, CSQLAbstractTableSource source, boolean selectList, boolean join) throws Exception {
        if (source instanceof CSQLTableSourceString) {
            composeSQLTableSourceString(sqlStr, (CSQLTableSourceString) source, selectList, join);
        } else if (source instanceof CSQLGatewayTable) {
            composeSQLGatewayTable(sqlStr, (CSQLGatewayTable) source, selectList, join);
        } else if (source instanceof CSQLAliasedTable) {
            composeSQLAliasedTable(doAlias, sqlStr, (CSQLAliasedTable) source, selectList, join);
        } else if (source instanceof CSQLSelectTableSource) {
            composeSQLSelectTableSource(doAlias, sqlStr, (CSQLSelectTableSource) source, selectList, join);
        } else if (source instanceof CSQLTable) {
            composeSQLTable(sqlStr, (CSQLTable) source, selectList, join);
        } else if (source instanceof CSQLView) {
            composeSQLView(doAlias, sqlStr, (CSQLView) source, selectList, join);
        } else if (source instanceof CSQLJoin) {
            composeSQLJoin(sqlStr, (CSQLJoin) source, selectList, join, true);
        }
    }

    protected void addAlias(StringBuffer sqlStr, String alias) {
        addAlias(sqlStr, alias, false);
    }

    /**
     * Appends " AS " and the alias exactly as given, without quoting; the join flag does not
     * change the output here.
     */
    protected void addAlias(StringBuffer sqlStr, String alias, boolean join) {
        sqlStr.append(" AS " + alias);
    }

    /**
     * Like a CSQLTable, a raw table-name source is written only through the table name helper, so
     * it never gets parentheses or an alias.
     */
    protected void composeSQLTableSourceString(StringBuffer sqlStr, CSQLTableSourceString source, boolean selectList, boolean join) throws Exception {
        ((ISQLTableNameHelper) sqlTableNameHelper.getObject()).compose(sqlStr, source.getSQLTableName());
    }

    /**
     * In alias mode only the alias name is appended; otherwise the aliased view is written out in
     * full.
     */
    protected void composeSQLAliasedTable(boolean doAlias, StringBuffer sqlStr, CSQLAliasedTable aliased, boolean selectList, boolean join) throws Exception {
        if (doAlias) {
            sqlStr.append(aliased.getName());
        } else {
            composeSQLAliasedTable(sqlStr, aliased, selectList, join);
        }
    }

    /**
     * A null view appends nothing. With join true, alias t over a plain table gives "name AS t",
     * while over a view or sub-select it gives "(SELECT ...) AS t". With join false only the inner
     * source is written.
     */
    protected void composeSQLAliasedTable(StringBuffer sqlStr, CSQLAliasedTable aliased, boolean selectList, boolean join) throws Exception {
        CSQLView alias = aliased.getView();
        if (alias == null)
            return;
        // Plain tables need no parentheses around them
        boolean addParen = !(alias instanceof CSQLTable);
        if (join && addParen) {
            sqlStr.append('(');
        }
        // The inner source is composed with join false so it adds no parentheses or alias of its
        // own; otherwise the output would carry double parentheses and two AS clauses.
        compose(false, sqlStr, alias, selectList, false);
        if (join) {
            if (addParen) {
                sqlStr.append(')');
            }
            addAlias(sqlStr, aliased.getName());
        }
    }

    protected void composeSQLSelectTableSource(boolean doAlias, StringBuffer sqlStr, CSQLSelectTableSource source, boolean selectList, boolean join) throws Exception {
        if (doAlias) {
            sqlStr.append(source.getName());
        } else {
            composeSQLSelectTableSource(sqlStr, source, selectList, join);
        }
    }

    /**
     * With join true the select becomes "(SELECT ...) AS name"; with join false the bare select
     * text is written, as needed when an aliased table wraps it.
     */
    protected void composeSQLSelectTableSource(StringBuffer sqlStr, CSQLSelectTableSource source, boolean selectList, boolean join) throws Exception {
        if (join) {
            sqlStr.append('(');
        }

        CSQLSelect select = source.getSQLSelect();
        ((ISQLSelectComposer) sqlSelectComposer.getObject()).compose(sqlStr, select);

        if (join) {
            sqlStr.append(')');
            addAlias(sqlStr, source.getName());
        }
    }

    protected void composeSQLTable(StringBuffer out, CSQLTable source, boolean selectList, boolean join) throws Exception {
        ((ISQLTableNameHelper) sqlTableNameHelper.getObject()).compose(out, source.getSQLTableName());
    }

    /**
     * Unlike aliased tables and select sources, whose names are appended raw, a view's name in
     * alias mode is quoted through the adapter's quoteFieldName.
     */
    protected void composeSQLView(boolean doAlias, StringBuffer sqlStr, CSQLView source, boolean selectList, boolean join) throws Exception {
        if (doAlias) {
            sqlStr.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(source.getName()));
        } else {
            composeSQLView(sqlStr, source, selectList, join);
        }
    }

    protected void composeSQLView(StringBuffer sqlStr, CSQLView source, boolean selectList, boolean join) throws Exception {
        if (join) {
            sqlStr.append('(');
        }
        // The view builds a fresh CSQLSelect on each call, and the select composer renders it.
        CSQLSelect select = source.composeSQLSelect();
        ((ISQLSelectComposer) sqlSelectComposer.getObject()).compose(sqlStr, select);
        if (join) {
            sqlStr.append(')');
            addAlias(sqlStr, source.getName());
        }
    }

    /**
     * An empty joins array appends nothing, not even the source view. With source A and one
     * LEFT_OUTER_JOIN to B on condition c, the output is " (A LEFT OUTER JOIN B ON c) ". Members
     * go through the three-argument public compose, so doAlias is false and join is true, and a
     * view or sub-select inside a join is parenthesised and aliased.
     */
    protected void composeSQLJoin(StringBuffer sqlStr, CSQLJoin source, boolean selectList, boolean join, boolean doParen) throws Exception {
        CSQLJoin.TableJoin[] tableJoins = source.getJoins();
        if (tableJoins.length > 0) {
            if (doParen) {
                sqlStr.append(" (");
            }
            ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(sqlStr, source.getSourceView(), selectList);
            for(int i = 0; i < tableJoins.length; i++) {
                sqlStr.append(" ").append(getJoinString(tableJoins[i].getType())).append(" ");
                ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(sqlStr, tableJoins[i].getView(), selectList);
                // A join with no constraint gets no ON clause, which is the form a cross join
                // takes.
                if(tableJoins[i].getConstraint() != null) {
                    sqlStr.append(" ON ");
                    ((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(sqlStr, tableJoins[i].getConstraint());
                }
            }
            if (doParen) {
                sqlStr.append(") ");
            }
        }
    }

    protected void composeSQLGatewayTable(StringBuffer sqlStr, CSQLGatewayTable source, boolean selectList, boolean join) throws Exception {
    }

    /**
     * Join types not listed give an empty keyword, which leaves two spaces between the joined
     * sources.
     */
    protected String getJoinString(final int joinType) {
        String joinStr = "";
        switch (joinType) {
        case CSQLJoin.CROSS_JOIN:
            joinStr = "CROSS JOIN";
            break;
        case CSQLJoin.INNER_JOIN:
            joinStr = "INNER JOIN";
            break;
        case CSQLJoin.LEFT_OUTER_JOIN:
            joinStr = "LEFT OUTER JOIN";
            break;
        case CSQLJoin.RIGHT_OUTER_JOIN:
            joinStr = "RIGHT OUTER JOIN";
            break;
        case CSQLJoin.FULL_OUTER_JOIN:
            joinStr = "FULL OUTER JOIN";
            break;
        }
        return joinStr;
    }
}
