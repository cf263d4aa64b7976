/*
 * Builds table and view compositions and binds each to the database at creation, while the context
 * supplies the database engine and, through each object's setSession, the adapter and SQL
 * composer. preInit must run first: it takes the engine from the context and rejects a missing
 * one. Each factory method constructs a CSQLTableIMP or CSQLViewIMP and calls setSession, which
 * runs SQL right away (creating or filling tables and reading column metadata through a "1=0"
 * select). Any exception becomes a CViewException holding a localized message and the cause.
 */
package selveria.c3d.core.database.viewcomposer;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CViewManager extends CAppObject implements IViewComposer {
    /**
     * Filled by preInit and read only by createTable(name, createTable), which runs DDL directly;
     * the other factories use the context instead.
     */
    IContextObject dbEngine;

    public void preInit(IContextManager context) throws Exception {
        super.preInit(context);
        dbEngine = getContextObject("DB_ENGINE");
        
        // Failing here stops initialization with a named missing object rather than letting a
        // later factory call dereference null.
        if (dbEngine==null) {
        	CObjectMissingException e = new CObjectMissingException();
        	e.setObjectName("DB Engine");
        	throw e;
        }
    }
    
    /**
     * Creates a <i>table</i> composition of a given table.
     */
    public CSQLTable handleTable(String name, CSQLTableName tableName) 
        throws CViewException
    {	
        try {
	    	// This constructor leaves sqlSelect and intoTableName null, so setSession creates
	    	// nothing and only reads the existing table's column metadata.
	    	CSQLTableIMP tbl = new CSQLTableIMP(name, tableName);
	    	tbl.setSession(context);
	    	return tbl;
        }
    	catch(Exception e) {
    		// The original failure stays reachable through the previous exception; the message
    		// only names the failed operation.
    		CViewException e2 = new CViewException();
    		e2.setMessage(CI18n.getString("Table can't be created"));
    		e2.setPreviousException(e); 
    		throw e2;
    	}
    }

    /**
     * Creates a <i>table</i> composition from a given select statement. 
     */
    public CSQLTable createTable(String name
            , CSQLSelect select
            , CSQLTableName dbTableName
            ) 
        throws CViewException
    {	
        try {
	    	// Here intoTableName equals dbTableName, so setSession builds that table from the
	    	// select, in one statement if the adapter allows it, or else by CREATE TABLE followed
	    	// by INSERT ... SELECT.
	    	CSQLTableIMP tbl = new CSQLTableIMP(name, dbTableName, select);
	    	tbl.setSession(context);
	    	return tbl;
        }
    	catch(Exception e) {
    		CViewException e2 = new CViewException();
    		e2.setMessage(CI18n.getString("Table can't be created"));
    		e2.setPreviousException(e); 
    		throw e2;
    	}
    }

    /**
     * Creates a <i>table</i> composition from a given create table statement. 
     * 
     * @param name the name of the table composition
     * @param createTable the statement to create the table
     * @return the SQLTable
     * @exception CViewException
     */
    public CSQLTable createTable(String name
            , CSQLCreateTable createTable
            ) 
        throws CViewException
    {	
        try {
            // execute create table statement
            IDBEngine dbe = (IDBEngine)dbEngine.getObject();
            // The table must exist before handleTable runs, because handleTable reads its columns
            // by querying it.
            dbe.executeUpdate(createTable);
            
            // return created table
	    	return handleTable(name, createTable.getTableName());
        }
    	catch(Exception e) {
    		CViewException e2 = new CViewException();
    		e2.setMessage(CI18n.getString("Table can't be created"));
    		e2.setPreviousException(e); 
    		throw e2;
    	}
    }

    public CSQLTable createTable(String name
        , CSQLTableName sqlTableName
        , CSQLTableName targetTableName
        ) throws CViewException
    {
        try {
            // The select is composed over sqlTableName and targetTableName is the destination, so
            // setSession copies the rows there and then points the composition at the copy before
            // reading its fields.
            CSQLTableIMP tbl = new CSQLTableIMP(name, sqlTableName, targetTableName);
            tbl.setSession(context);
            return tbl;
        }
        catch(Exception e) {
            CViewException e2 = new CViewException();
            e2.setMessage(CI18n.getString("Table can't be copied"));
            e2.setPreviousException(e); 
            throw e2;
        }
    }

    public CSQLView createView(String name, CSQLSelect select)
        throws CViewException
    {
        try {
            // The select is cloned, rewritten by the SQL composer into a static string, and
            // queried once for its columns.
            CSQLViewIMP view = new CSQLViewIMP(name, select); 
            view.setSession(context);
            return view;
        }
        catch(Exception e) {
            CViewException e2 = new CViewException();
            e2.setMessage(CI18n.getString("Can't create view"));
            e2.setPreviousException(e); 
            throw e2;
        }
    }
    
    public CSQLView createView(String name, CSQLView view) 
        throws CViewException
    {
        try {
            CSQLViewIMP v = new CSQLViewIMP(name, view); 
            v.setSession(context);
            return v;
        }
        catch(Exception e) {
            CViewException e2 = new CViewException();
            e2.setMessage(CI18n.getString("Can't create view"));
            e2.setPreviousException(e); 
            throw e2;
        }
    }
    
    public CSQLView createView(String name, CSQLView view, CSQLConstraint where) 
        throws CViewException {    
        try {
            // A null where gives the same view as the two-argument overload; otherwise the
            // constraint filters the wrapped view's rows.
            CSQLViewIMP v = new CSQLViewIMP(name, view, where); 
            v.setSession(context);
            return v;
        }
        catch(Exception e) {
            CViewException e2 = new CViewException();
            e2.setMessage(CI18n.getString("Can't create view"));
            e2.setPreviousException(e); 
            throw e2;
        }
    }
}
