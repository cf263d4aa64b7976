package com.selveria.c3d.core.sql.tablesource;

/**
 * Representation of a table.
 * 
 * According to this model a table has fields.
 */
public abstract class CSQLTable extends CSQLView
{
        /**
         * Starts false and only changes through setInvalid.
         */
        private boolean isInvalid;
        
        public CSQLTable(){
                super();
                this.isInvalid = false;
        }
        
        public void setInvalid(boolean invalid){
                this.isInvalid = invalid;
        }
        
        public boolean isInvalid(){
                return this.isInvalid;
        }
        
        @Override
        public String toString()
        {
                // Gives the source name, which can differ from getSQLTableName, the name as it
                // appears in the database.
                return getName();
        }

        /**
         * @return name of this table as it appears in a database.
         */
        public abstract CSQLTableName getSQLTableName();
}
