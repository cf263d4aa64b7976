package selveria.c3d.core.database.viewcomposer;

import selveria.c3d.core.common.field.CSQLFieldIMP;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;

/**
 * A table source whose columns are read from the database and cached in fields. When an into table
 * name is set, setSession first fills that table from sqlSelect.
 */
public class CSQLTableIMP extends CSQLTable {
    IContextObject dbEngine;
    CSQLField[] fields;
    String name;
    CSQLTableName tableName;
    CSQLSelect sqlSelect;
    
    // Target table = the table where sqlSelect will be inserted (if possible)
    CSQLTableName targetTableName;
    
    // Permanent/temporary table name for view. Will be created by sqlSelect
    // when the object is initialized.
    CSQLTableName intoTableName;

    public CSQLTableIMP() {
		super();
	}

    public CSQLTableIMP(String name, CSQLTableName tableName) throws Exception {
    	this.name=name;
    	this.tableName=tableName;
    }

    /**
     * Copy form. sqlSelect reads from this object while tableName is still the source, setSession
     * writes the rows into targetTableName, and only then is tableName switched to the target.
     */
    public CSQLTableIMP(String name
            , CSQLTableName tableName
            , CSQLTableName targetTableName
            ) throws Exception
    {
        this.name = name;
        this.targetTableName = targetTableName;
        this.tableName = tableName;
        this.sqlSelect = composeSQLSelect();
        this.intoTableName = targetTableName;
    }

    /**
     * The select is cloned, so later changes to the caller's object do not change what setSession
     * inserts. The rows go into tableName itself.
     */
    public CSQLTableIMP(String name
            , CSQLTableName tableName
            , CSQLSelect select
            ) throws Exception
    {
        this.name = name;
        this.tableName = tableName;
        this.sqlSelect = select.cloneSelect();
        this.intoTableName = tableName;
    }

    public void refresh() throws Exception {
        fields = null;
        getSQLFields();
    }

    /**
     * dbEngine is only assigned here, so fetchFields, execute and a first getSQLFields need this
     * call first. The copy into intoTableName runs before tableName is switched to
     * targetTableName, so sqlSelect still reads the source.
     */
    public void setSession(IContextManager context) throws Exception {
    	// get database engine from context
        dbEngine = context.getContextObject("DB_ENGINE");
        
        // database adapter tells whether create table from select is supported
        IContextObject dbAdapter = context.getContextObject("DB_ADAPTER");
        
        // if intoTableName is specified
        if (intoTableName != null) {
            // With SELECT INTO support, one statement creates and fills the table from sqlSelect,
            // wrapped as a derived table named CreateTable. Only this branch checks sqlSelect for
            // null, and a null select skips creation.
            if (((IDBAdapter)dbAdapter.getObject()).canCreateFromSelect()) {
                // create table from select 
                if (sqlSelect != null) {
                    CSQLSelect select = new CSQLSelect();
                
                    select.setIntoTableName(intoTableName);
    
                    CSQLSelectTableSource from = 
                        new CSQLSelectTableSource("CreateTable", sqlSelect);
                    
                    select.addFrom(from);
                    
                    IDBEngine dbe = (IDBEngine)dbEngine.getObject();
                    
                    dbe.executeUpdate(select);
                }
            }
            else
            {
                // create a physical table to fetch the records
                CSQLCreateTable createTable = new CSQLCreateTable(intoTableName);
    
                // compose the select statement that will be inserted
                CSQLSelect select = new CSQLSelect();
                         
                CSQLSelectTableSource from =
                    new CSQLSelectTableSource("CreateTable", sqlSelect);
                select.addFrom(from);
                
                // The always-false condition returns no rows. Only the result metadata is needed
                // to derive the column definitions for CREATE TABLE.
                select.setWhere(new CSQLConstraintStatic("1=0"));
                
                IDBEngine dbe = (IDBEngine)dbEngine.getObject();
                IResultSet rs = dbe.executeQuery(select);
                
                /* Compose fields using a generic method, without an owning
                 * table.
                 */
                CSQLField[] sqlFields;
                try {
                    sqlFields = CSQLFieldIMP.createSQLFields(null, rs.getMetaData());
                } finally {
                    rs.close();
                }
    
                // compose the create table fields
                CSQLCreateTableField[] createFields = 
                    CSQLCreateTableField.createSQLCreateTableFields(sqlFields);
                
                // add the fields to the original created table
                for(int i=0;i<createFields.length;i++) {
                    createTable.addField(createFields[i]);
                }
                
                // execute the create table statement
                dbe.executeUpdate(createTable);
    
                // create table source for the physical table
                CSQLTableSourceString tableSource = 
                    new CSQLTableSourceString(intoTableName);
        
                // compose insert select statement
                CSQLInsertSelect insert = new CSQLInsertSelect();
                // The table is created empty, then filled with the same sqlSelect that the probe
                // query described, so the inserted columns match the created ones.
                insert.setTable(tableSource);
                insert.setSelect(sqlSelect);
                
                // execute insert ... select
                dbe.executeUpdate(insert);
            }
        }

        // let the name of the real table as the sql table name...
        if (targetTableName != null)
            tableName = targetTableName;

        // fetch the fields
        fetchFields();
    }

    /**
     * Reads the columns of the current tableName with a no-row query. Unlike the fields built
     * during creation, these fields are owned by this table.
     */
    protected void fetchFields() throws Exception {
        // fetch the fields
        CSQLSelect select = composeSQLSelect();
        
        select.setWhere(new CSQLConstraintStatic("1=0"));
        
        IDBEngine dbe = (IDBEngine)dbEngine.getObject();
        IResultSet rs = dbe.executeQuery(select);
        
        try {
            fields = CSQLFieldIMP.createSQLFields(this, rs.getMetaData());
        } finally {
            rs.close();
        }
    }

    /**
     * On failure, tableName is restored and fields keeps its earlier value, so the name and the
     * cached columns stay in step.
     */
    public void setSQLTableName(CSQLTableName tableName) throws Exception {
    	// store the previous value
    	CSQLTableName prevTableName = this.tableName;
    	
        // set the name
    	this.tableName=tableName;
        
        // fetch table metadata. 
        // Note if an exception occurs, restore the table name.
        try {
        	// fetch table metadata
        	fetchFields();        		
        }
        catch(Exception e) {
        	// restore the previous value
        	this.tableName=prevTableName;
        	
        	// rethrow
        	throw e;
        }
    }

    public CSQLTableName getSQLTableName() {
    	return tableName;
    }

    /**
     * Fetched once and cached until refresh clears the array.
     */
    public CSQLField[] getSQLFields() throws Exception {    	
        if (fields == null) {
        	fetchFields();
        }        		
        return fields;
    }

    public void setName(String name) {
        this.name=name;
    }
 
    public String getName() {
        return name;
    }
    
    /**
     * Runs an unfiltered select over the current tableName, so every row is returned.
     */
    public IResultSet execute() throws Exception {
    	CSQLSelect select = composeSQLSelect();
        return ((IDBEngine)dbEngine.getObject()).executeQuery(select);
    }
    
    /**
     * Each call builds a new select whose only source is this object.
     */
    public CSQLSelect composeSQLSelect() {
    	CSQLSelect select = new CSQLSelect();
        select.addFrom(this);
        return select;
    }
}
