/*
 * Implements a class view whose SQL view is built from stored definition strings. Properties
 * arrive through the setters or setClassViewData. setSession then fetches the class, class view,
 * SQL composer, type and view composer services, and either composes at once or, with delayLoad,
 * waits for the first getView, getKeyField or getOriginalView call. Composition takes the source
 * view from the unmarshalled definition or from the parent and wraps it in ClassViewView, whose
 * select adds a key column and any inheritance constraint. That inner step writes keyExpression,
 * keyExpressionString, keyFieldName and PK_ALIAS back into this instance, and getKeyField reads
 * them.
 */
package selveria.c3d.core.classview.manager;

import selveria.c3d.core.classview.base.CClassViewData;
import selveria.c3d.core.classview.base.IClassViewConstants;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLAllFields;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.type.ITypeManager;

class CClassViewIMP extends CClassView
{
    private IClassManager classManager;

    private IClassViewManager classViewManager;

    private ISQLComposer sqlComposer;

    private ITypeManager typeManager;

    private IViewComposer viewComposer;

    private String name;

    private String className;

    private String viewDefinition;

    private CSQLExpression keyExpression;

    private String keyExpressionString;

    private String keyFieldName;

    private String parentClassViewName;

    private String inheritanceConstraintString;

    /**
     * Alias of the computed key column when the key is not a plain field. compose may lengthen it
     * to avoid clashing with a source column, and getKeyField looks the key up under its current
     * value.
     */
    private String PK_ALIAS = "PK_ALIAS";
    
    private IView view;

    private IView originalView;

    private boolean delayLoad;
    
    /**
     * Wraps the source view in a derived SQL view named after the class view plus VIEW_SUFFIX,
     * whose select exposes the key and all source columns. isInner and refresh delegate to the
     * wrapped view.
     */
    public class ClassViewView implements IView
    {
        private String viewName;

        public IView view;

        private CSQLView sqlView;

        private CSQLSelect originalSQLSelect;

        private CSQLSelect sqlSelect;
        
        private CClassView parentCV;
        
        private boolean delayLoad;

        /**
         * Without delayLoad the select is composed here and any failure is rethrown as a
         * RuntimeException. With delayLoad, composing waits until getSQLView or a select string is
         * requested.
         */
        ClassViewView(IView view, String name, CClassView parentCV, boolean delayLoad)
        {
            this.view = view;
            viewName = name + IClassViewConstants.VIEW_SUFFIX;
            this.parentCV = parentCV; 
            this.delayLoad = delayLoad;
            if(delayLoad)
                return;
            try
            {
                compose();
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        
        /**
         * Chooses the key in this order: the parent's key field for inherited views, then a
         * rebuild from the stored string or field name for static views, and otherwise whatever
         * keyExpression already holds. Results are written to the outer instance's fields.
         */
        private void compose() throws Exception
        {
            CSQLSelect select = new CSQLSelect();
            select.addFrom(view.getSQLView());
            if(parentCV != null)
            {
                CSQLField pk = parentCV.getKeyField();
                // -- Set the key to be the parent key field
                if(pk != null)
                {
                    keyExpression = new CSQLFieldExpression(pk);        
                }
            }
            else if(isStatic)
            {
                // When both a string and a field name are stored, the expression string wins.
                if(keyExpressionString != null)
                    keyExpression = new CSQLExpressionStatic(keyExpressionString);
                else
                    keyExpression = new CSQLFieldExpression(new CSQLFieldString(keyFieldName));
            }
            // A plain field key needs no extra column: its name is recorded and the string form is
            // cleared, so later reads see one consistent key description.
            if(keyExpression instanceof CSQLFieldExpression)
            {
                keyExpressionString = null;
                CSQLField field = ((CSQLFieldExpression)keyExpression).getField();
                if(field != null)
                    keyFieldName = field.getName();
            }
            else
            {
                // Any other key is composed to SQL text, stored in keyExpressionString and
                // selected as an extra aliased column.
                keyFieldName = null;
                keyExpressionString = sqlComposer.composeSQLExpression(keyExpression);
                CSQLField[] f = view.getSQLView().getSQLFields();
                // -- Update pk_alias so it does not conflict with user fields. 
                for(int i = 1, j = 0;j < f.length;j++)
                {
                    // The comparison ignores case. On a clash the alias gets a numbered suffix and
                    // the scan restarts at the first field. Example: with columns pk_alias and
                    // PK_ALIAS_1 the alias becomes PK_ALIAS_1 and then PK_ALIAS_1_2, because each
                    // suffix is appended to the current value.
                    if(f[j].getName().equalsIgnoreCase(PK_ALIAS))
                    {
                        PK_ALIAS += "_" + i;
                        i++;
                        // restart the scan from the first field
                        j = -1;
                        continue;
                    }
                }
                String exp = sqlComposer.composeSQLExpression(keyExpression);
                // Example: key expression a + b becomes the select item (a + b) AS PK_ALIAS. The
                // parentheses make the alias apply to the whole expression.
                CSQLExpressionStatic keyExp = new CSQLExpressionStatic("(" + exp + ") AS " + PK_ALIAS);
                select.addSelectExpresssion(keyExp);
            }
            // Select all the select fields;
            // The key field should not be name the same as any select field.
            select.addSelectExpresssion(new CSQLFieldExpression(new CSQLAllFields(view.getSQLView())));
            // The constraint is applied only when a parent class view resolves.
            if(isInherited() && inheritanceConstraintString != null)
            {
                CSQLConstraintStatic constraint = new CSQLConstraintStatic(inheritanceConstraintString);
                select.setWhere(constraint);
            }
            // getName here resolves to ClassViewView's own method, so the created view carries the
            // suffixed name.
            sqlView = viewComposer.createView(getName(), select);
            // A copy is taken before preLoadView replaces this field with static SQL text.
            originalSQLSelect = sqlView.composeSQLSelect().cloneSelect();
            preLoadView();
            loadView();
        }
        
        /**
         * Freezes the original select into static SQL, so later reads return that text without
         * recomposing.
         */
        private void preLoadView() throws Exception
        {
            String exp = sqlComposer.composeSQL(originalSQLSelect);
            originalSQLSelect = new CSQLSelectStatic(exp);
        }

        /**
         * For a non-inner source the working select is the full original select. For an inner one
         * it only selects from the created view, whose definition already holds the key column and
         * constraint.
         */
        private void loadView() throws Exception
        {
            if(!isInner())
                sqlSelect = originalSQLSelect;
            else
            {
                sqlSelect = new CSQLSelect();
                sqlSelect.addFrom(sqlView);
            }
            String exp = sqlComposer.composeSQL(sqlSelect);
            sqlSelect = new CSQLSelectStatic(exp);
        }

        /**
         * In delayed mode the first access composes, and a failure becomes a RuntimeException.
         */
        public CSQLView getSQLView()
        {
            if(sqlView == null && delayLoad)
            {
                try
                {
                    compose();
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            return sqlView;
        }

        public String getName()
        {
            return viewName;
        }

        public boolean isInner()
        {
            return view.isInner();
        }

        public void refresh() throws Exception
        {
            view.refresh(); 
        }

        /**
         * Inner views display their full original select, because their working select only
         * references the created view by name.
         */
        public String getDisplaySQLSelectString() throws Exception
        {
            if(isInner())
                return getOriginalSQLSelectString();
            else
                return getSQLSelectString();
        }

        private String getSQLSelectString() throws Exception
        {
            if(sqlSelect == null && delayLoad)
                compose();
            if(sqlSelect instanceof CSQLSelectStatic)
                return ((CSQLSelectStatic)sqlSelect).getSelectStatic();
            else
                return sqlComposer.composeSQL(sqlSelect);
        }

        private String getOriginalSQLSelectString() throws Exception
        {
            if(originalSQLSelect == null && delayLoad)
                compose();
            if(originalSQLSelect instanceof CSQLSelectStatic)
                return ((CSQLSelectStatic)originalSQLSelect).getSelectStatic();
            else
                return sqlComposer.composeSQL(originalSQLSelect);
        }
    }

    /**
     * When true, compose rebuilds the key from the stored string or field name. When false, a key
     * set through setKeyExpression is used.
     */
    private boolean isStatic;
    
    CClassViewIMP(boolean isStatic)
    {
        this.isStatic = isStatic;
    }
    
    /**
     * Must run before anything that composes or resolves classes or parents, since every service
     * reference is null until here. Without delayLoad, composition happens now and its exceptions
     * reach the caller.
     */
    public void setSession(IContextManager session, boolean delayLoad) throws Exception
    {
        this.classManager = session.getObject(IClassManager.class);
        this.classViewManager = session.getObject(IClassViewManager.class);
        this.sqlComposer = session.getObject(ISQLComposer.class);
        this.typeManager = session.getObject(ITypeManager.class);
        this.viewComposer = session.getObject(IViewComposer.class);
        this.delayLoad = delayLoad;
        if(!delayLoad)
            view = compose();
    }
    
    /**
     * Returns null with no view built when a non-inherited view has no definition, when an
     * inherited view's parent does not resolve, or when the source view is null. The source view
     * is kept in originalView for getOriginalView.
     */
    private IView compose() throws Exception
    {
        // Check for existing parent class view.
        CClassView pcv = null;
        // Check to see if inherited
        if(!isInherited())
        {
            // Create Non-Inherited Class View
            String modelString = viewDefinition;
            if(modelString == null)
                return null;
            originalView = (IView)typeManager.unmarshall(modelString);       
        }
        else
        {
            // Create Inherited Class View
            pcv = getParentClassView();
            if(pcv == null)
                return null;
            originalView = pcv.getView();
        }
        if(originalView == null)
            return null;
        return new ClassViewView(originalView, getName(), pcv, delayLoad);
    }
    
    /**
     * A view counts as inherited only when its parent name resolves through the class view
     * manager, so a stored name that resolves to nothing counts as not inherited.
     */
    private boolean isInherited()
    {
        return getParentClassView() != null; 
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public CClass getViewClass()
    {
        if(className == null)
            return null;
        return classManager.getClass(className);
    }

    /**
     * Without delayLoad, returns null if no view was composed. In delayed mode the outer view is
     * composed if needed. The inner select is composed again whenever keyFieldName is null, or
     * when neither a key string nor a field expression is known, so the key fields exist before
     * the lookup.
     */
    public CSQLField getKeyField() throws Exception
    {
        // -- Make sure the class view is composed.
        if(view == null && !delayLoad)
            return null;
        if(view == null)
            view = compose();
        // -- Return either the field specified by key field string or the key expression string
		try
		{
	        if(delayLoad && ((keyExpressionString == null && (keyExpression == null || !(keyExpression instanceof CSQLFieldExpression))) || keyFieldName == null))
	            ((ClassViewView)view).compose();
	        // A field key is looked up by its own name; any other key is looked up by the alias
	        // column added in compose.
	        if(keyExpression instanceof CSQLFieldExpression)
	            return view.getSQLView().getSQLField(keyFieldName);
	        else
	            return view.getSQLView().getSQLField(PK_ALIAS);
		}
		catch(Exception e)
		{
			throw e;
		}
    }

    /**
     * In delayed mode the first call composes, and a compose failure yields null rather than an
     * exception.
     */
    public IView getView()
    {
    	if(view == null && delayLoad)
    	{
    		try
    		{
    			view = compose();
    		}
    		catch(Exception e)
    		{
    			return null;
    		}
    	}
        return view;
    }

    public CClassView getParentClassView()
    {
        if(parentClassViewName == null)
            return null;
        return classViewManager.getClassView(parentClassViewName);
    }

    /**
     * Copies properties only; nothing is composed until setSession or a delayed accessor runs.
     */
    void setClassViewData(CClassViewData cvd)
    {
        setName(cvd.getName());
        setClassName(cvd.getClassName());
        setViewDefinition(cvd.getViewDefinition());
        setKeyExpressionString(cvd.getKeyExpressionString());
        setKeyFieldName(cvd.getKeyFieldName());
        setParentClassViewName(cvd.getParentClassViewName());
        setInheritanceConstraintString(cvd.getInheritanceConstraintString());
    }

    /**
     * Prefers the name of the class resolved through the class manager and falls back to the
     * stored string when it does not resolve.
     */
    public String getClassName()
    {
        CClass cls = getViewClass();
        if(cls == null)
            return className;
        return cls.getName();
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    String getViewDefinition()
    {
        return viewDefinition;
    }

    void setViewDefinition(String viewDefinition)
    {
        this.viewDefinition = viewDefinition;
    }

    public void setKeyExpression(CSQLExpression keyExpression)
    {
        this.keyExpression = keyExpression;
    }

    public String getKeyExpressionString()
    {
        return keyExpressionString;
    }

    public void setKeyExpressionString(String keyExpressionString)
    {
        this.keyExpressionString = keyExpressionString;
    }

    public String getKeyFieldName()
    {
        return keyFieldName;
    }

    public void setKeyFieldName(String keyFieldName)
    {
        this.keyFieldName = keyFieldName;
    }

    /**
     * Same fallback as getClassName: the resolved parent's name when it exists, otherwise the
     * stored string.
     */
    String getParentClassViewName()
    {
        CClassView pcv = getParentClassView();
        if(pcv == null)
            return parentClassViewName;
        return pcv.getName();
    }

    void setParentClassViewName(String parentClassViewName)
    {
        this.parentClassViewName = parentClassViewName;
    }

    String getInheritanceConstraintString()
    {
        return inheritanceConstraintString;
    }

    void setInheritanceConstraintString(String inheritanceConstraintString)
    {
        this.inheritanceConstraintString = inheritanceConstraintString;
    }

    public String toString()
    {
        return getName();
    }
    
    /**
     * In delayed mode this triggers a compose, which also sets view as a side effect. A failure
     * returns null.
     */
    IView getOriginalView()
    {
    	if(originalView == null && delayLoad)
    	{
    		try
    		{
    			view = compose();
    		}
    		catch(Exception e)
    		{
    			return null;
    		}
    	}
        return originalView;
    }
}
