package selveria.c3d.core.database.viewcomposer;

import selveria.c3d.core.common.field.CSQLFieldIMP;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

/**
 * A view held as two selects: originalSQLSelect, from which the columns are read, and sqlSelect,
 * which execute runs. After setSession both hold static SQL text.
 */
public class CSQLViewIMP extends CSQLView {
    private String name;
    private CSQLField[] fields;
    private CSQLSelect sqlSelect;
    private CSQLSelect originalSQLSelect;
    private IContextObject dbEngine;
    private IContextObject sqlComposer;
    
    public CSQLViewIMP() {
       	super();
    }

    /**
     * sqlSelect stays null until setSession or setSQLSelectString runs, so execute needs one of
     * them first.
     */
    public CSQLViewIMP(String name, CSQLSelect sqlSelect) throws Exception {
        this.name = name;
        originalSQLSelect = sqlSelect.cloneSelect();
    }

    public void refresh() throws Exception {
        fields = null;
        getSQLFields();
    }

    /**
     * Constructs a view wrapping another view.
     */
    public CSQLViewIMP(String name, CSQLView view) throws Exception {
        this(name, view, null);
    }

    public CSQLViewIMP(String name
            , CSQLView view
            , CSQLConstraint constraint
            ) throws Exception
    {
        this.name = name;
        
        // The wrapped view is the only source. A null constraint leaves the select without a
        // WHERE.
        originalSQLSelect = new CSQLSelect();
        originalSQLSelect.addFrom(view);
        if (constraint != null)
            originalSQLSelect.setWhere(constraint);
    }

    /**
     * Initializes the view from the given context. 
     * 
     * <p><i>Always</i> composes the SQL string from the databases composer.</p> 
     */    
    public void setSession(IContextManager context) throws Exception {
    	// Passing false discards any current select in favour of the original.
    	setSession(context, false);
    }
    
    /**
     * Initializes the view from the given context.
     *  
     * @param context the manager context 
     * @param useCurrent <code>true</code> if currently stored SQL select is 
     *                      used to construct the view; <code>false</code> if 
     *                      original SQL select is being used
     * @throws Exception
     */
    public void setSession(IContextManager context, boolean useCurrent) throws Exception {
        // After this, originalSQLSelect is fixed text. A repeated setSession passes that static
        // select to the composer again.
        dbEngine = context.getContextObject("DB_ENGINE");
        sqlComposer = context.getContextObject("SQL_COMPOSER");
        
        // re-compose the SQL select statement for the database in order to
        // ensure that the view actually works
        ISQLComposer sc = (ISQLComposer)sqlComposer.getObject();
        String select = sc.composeSQL(originalSQLSelect);
               
        // set the original sql select as the static value 
        originalSQLSelect = new CSQLSelectStatic(select);

        // compose the statement
        compose(useCurrent);

        // fetch fields as well
        fetchFields();
    }

    /**
     * Composes the actual <i>SQL</i> statement to be used for the view.
     *
     * @param useCurrent <code>true</code> if currently stored SQL select is 
     *                      used to construct the view; <code>false</code> if 
     *                      original SQL select is being used
     */
    private void compose(boolean useCurrent) throws Exception {
    	// if not using current, sqlSelect is set as the original sql select
    	if (!useCurrent)
    		sqlSelect = originalSQLSelect;          

    	// re-compose the SQL select statement for the database in order to
        // ensure that the statement works correctly
        ISQLComposer sc = (ISQLComposer)sqlComposer.getObject();
        // With useCurrent true, text set through setSQLSelectString is kept and recomposed.
        // Otherwise that text is replaced by the original select.
        String newSelect = sc.composeSQL(sqlSelect);
        
        // set the actual sql select as the static string value 
        sqlSelect = new CSQLSelectStatic(newSelect);
    }

    /**
     * Fetches the CSQLField objects from the original SQL select.
     */    
    private void fetchFields() throws Exception {
        // Columns come from the original select, not from sqlSelect, so a current select with
        // different columns is not reflected in fields. The original is wrapped as derived table v
        // so the always-false WHERE can be added.
        CSQLSelect select = new CSQLSelect();
        
        // use original select statement
        CSQLSelectTableSource from =
            new CSQLSelectTableSource("v", originalSQLSelect);
        select.addFrom(from);
        
        // no rows are needed, only the metadata
        select.setWhere(new CSQLConstraintStatic("1=0"));

        IResultSet rs = 
            ((IDBEngine)dbEngine.getObject()).executeQuery(select);
        try {
            fields = 
                CSQLFieldIMP.createSQLFields(this, rs.getMetaData()); 
        } finally {
            rs.close();
        }
    }

    public CSQLField[] getSQLFields() throws Exception {
        if (fields == null) {
        	fetchFields();
        }        
        return fields;
    }

    public IResultSet execute() throws Exception {
        return ((IDBEngine)dbEngine.getObject()).executeQuery(sqlSelect);
    }

    public void setName(String name) {
        this.name=name;
    }
 
    public String getName() {
        return name;
    }
    
    public CSQLSelect composeSQLSelect() {
        return sqlSelect;
    }

    /**
     * After setSession sqlSelect is static, so the stored text is returned without the composer.
     */
    public String getSQLSelectString() throws Exception {
        if (sqlSelect instanceof CSQLSelectStatic)
            return ((CSQLSelectStatic)sqlSelect).getSelectStatic();
        else
            return ((ISQLComposer)sqlComposer.getObject()).composeSQL(sqlSelect);
    }

    /**
     * Changes what execute runs but not fields, which still follow the original select.
     */
    public void setSQLSelectString(String select) {
        sqlSelect = new CSQLSelectStatic(select);
    }
    
    /**
     * For a view object, returns the same value as getName(). 
     */
    public String toString() 
    {
        return getName();
    }
    
    /**
     * Used by the next fetchFields, and becomes the select that a later setSession(context, false)
     * composes.
     */
    public void setOriginalSQLSelectString(String select) {
        originalSQLSelect = new CSQLSelectStatic(select);
    }
    
    public String getOriginalSQLSelectString() throws Exception {
        if (originalSQLSelect instanceof CSQLSelectStatic)
            return ((CSQLSelectStatic)originalSQLSelect).getSelectStatic();
        else
            return ((ISQLComposer)sqlComposer.getObject()).composeSQL(originalSQLSelect);
    }

    /**
     * <b>Note!</b> For views, returns the same value as 
     * method <code>getSQLSelectString()</code>.
     */
	public String getDisplaySQLSelectString() throws Exception {
		return getSQLSelectString();
    }
}
