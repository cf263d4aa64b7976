package com.selveria.c3d.core.sql.tablesource;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;

/**
 * 
 * A named table source wrapping a CSQLSelect.
 * 
 * Its fields are only available as strings.
 */
public class CSQLSelectTableSource extends CSQLView
{
        /**
         * Both fields are package-visible and stay null when the empty constructor is used.
         */
        String name;
        CSQLSelect select;

        public CSQLSelectTableSource()
        {
        }

        public CSQLSelectTableSource(String sourceName, CSQLSelect sql)
        {
                setName(sourceName);
                setSQLSelect(sql);
        }

        /**
         * Sets the name of this CSQLSelectTableSource
         * @param name The name of this CSQLSelectTableSource
         */
        public void setName(String name)
        {
                this.name = name;
        }

        /**
         * Returns the name of this CSQLSelectTableSource
         */
        public String getName()
        {
                return name;
        }

        public void setSQLSelect(CSQLSelect select)
        {
                this.select = select;
        }

        public CSQLSelect getSQLSelect()
        {
                return select;
        }

        /**
         * No implementation, consistent with CSQLTableSourceString, throws a RuntimeException
         */
        public CSQLTableName getSQLTableName()
        {
                throw new RuntimeException(CI18n.getString("No implementation"));
        }

        /**
         * No implementation, consistent with CSQLTableSourceString, throws a RuntimeException
         */
        public CSQLField[] getSQLFields() throws Exception
        {
                // Because this throws, the inherited getSQLField also throws for this source; use
                // getWrappedSQLField instead.
                throw new RuntimeException(CI18n.getString("No implementation"));
        }

        /**
         * No implementation, throws a RuntimeException
         */
        public CSQLSelect composeSQLSelect()
        {
                // Neither composing nor executing works here; callers reach the wrapped select
                // through getSQLSelect.
                throw new RuntimeException(CI18n.getString("No implementation"));
        }

        /**
         * No implementation, throws a RuntimeException
         */
        public IResultSet execute() throws Exception
        {
                throw new RuntimeException(CI18n.getString("No implementation"));
        }

        public CSQLField getWrappedSQLField(String fieldName) throws Exception
        {
                // Builds a new string-typed field from the name alone, without looking at the
                // select, which is why fields are only available as strings.
                return new CSQLFieldString(fieldName);
        }

        public boolean canRefresh()
        {
                // Always false, matching refresh, which does nothing.
                return false;
        }

        public void refresh() throws Exception
        {
                //This SQL is static so no need to reload the content
        }
}
