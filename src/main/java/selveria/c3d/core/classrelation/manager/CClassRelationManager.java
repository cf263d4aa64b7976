/*
 * Keeps an in-memory registry of class relations, each linking a source class or class view to a
 * destination class or class view, and composes for each one an SQL view that pairs source keys
 * with destination keys. The public createRelation overloads build a ClassRelationIMP, and
 * saveRelation rejects a name already in use before handing the relation to StorageHandler.
 * StorageHandler stores the relation, persists it through the XML module binder (immediately in
 * direct-save mode, otherwise during the catalog's write phase) and notifies listeners.
 * StorageHandler also follows the catalog's read, free and delete phases and the class view
 * events, deriving InheritedClassRelation entries for child class views. Controller lets the
 * data-objects central manager rebuild relations through the same creation path. init must run
 * before start, because start builds the handler from the services that init fetched.
 */
package selveria.c3d.core.classrelation.manager;

import selveria.c3d.core.classrelation.base.CClassRelationData;
import selveria.c3d.core.classrelation.base.CClassRelationDefaultsData;
import selveria.c3d.core.classrelation.base.CClassRelationIMP;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classrelation.CClassRelationManagerEvent;
import com.selveria.c3d.core.classrelation.CClassRelationManagerException;
import com.selveria.c3d.core.classrelation.IClassRelationDefaultsManager;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classrelation.IClassRelationManagerListener;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.CClassViewManagerEvent;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.classview.IClassViewManagerListener;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.dataview.IDataViewManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITablesDeletionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Every find, create and remove call reads or changes the handler's lists, so these calls depend
 * on start having created storageHandler.
 */
public class CClassRelationManager extends CAppObject implements IClassRelationManager
{
	private ICatalog catalog;
	private IClassManager classManager;
	private IClassViewManager classViewManager;
	private ISQLComposer sqlComposer;
	private IViewComposer viewComposer;
	private IDataViewManager dataViewManager;
	private IXMLModuleBinder xmlModuleBinder;
	private IDBEngine dbEngine;
	private IExportableBindableObjectsManager exportableBindableObjectsManager;
 
	private IExceptionManager exceptionManager;
	/**
	 * Optional collaborator, like the three fields declared after classDefaultsManager's line:
	 * init fetches it without error, and each use in this class is guarded by a null check.
	 */
	private IClassRelationDefaultsManager defaultsRelationManager;
	/**
	 * Created in start rather than in init, because its constructor registers with the catalog and
	 * the class view manager, which init looks up.
	 */
	private StorageHandler storageHandler;
	/**
	 * Holds IClassRelationManagerListener entries in a raw list. fireEvent calls them in the order
	 * they were added, and a listener added twice is called twice.
	 */
	private ArrayList listeners = new ArrayList();
	/**
	 * Only the CLASS_RELATION_ADDED event from StorageHandler.addRelation checks this flag.
	 * Removal, security and inherited-relation events fire regardless of it.
	 */
	private boolean propagateEvent = true;
       private IClassDefaultsManager classDefaultsManager;
       private ITablesDeletionManager tablesDeletionManager;
       private ISecurityManager securityManager;
       /**
        * Taken from the reader's directsave attribute. When true, each save and delete goes
        * straight to the XML binder, and createRelation(String, String) queries project_relations.
        * When false, all relations are written together in the catalog write phase, and the query
        * uses relations.
        */
       private boolean isDirectSave ;

	public void init()
	throws Exception
	{
		super.init();
                // A missing reader object or a missing attribute leaves isDirectSave false. The
                // comparison ignores case, so "TRUE" enables direct save and any other value such
                // as "yes" does not.
                CReaderObject readerObject = getCurrentReaderObject();
                if(readerObject != null)
                {
                    String direcSaveAtt= readerObject.getAttribute("directsave");
                    isDirectSave = direcSaveAtt != null && direcSaveAtt.equalsIgnoreCase("true");
                }
		// The next nine services use getObject and are relied on without null checks. The last
		// four use getObjectNoError and are treated as optional.
		catalog = getObject(ICatalog.class);
		classManager = getObject(IClassManager.class);
		classViewManager = getObject(IClassViewManager.class);
		sqlComposer = getObject(ISQLComposer.class);
		viewComposer = getObject(IViewComposer.class);
		dataViewManager = getObject(IDataViewManager.class);
		xmlModuleBinder = getObject(IXMLModuleBinder.class);
		dbEngine = getObject(IDBEngine.class);
		exportableBindableObjectsManager = getObject(IExportableBindableObjectsManager.class);
    	exceptionManager = getObject(IExceptionManager.class);
                defaultsRelationManager = getObjectNoError(IClassRelationDefaultsManager.class);
                classDefaultsManager = getObjectNoError(IClassDefaultsManager.class);
                tablesDeletionManager = getObjectNoError(ITablesDeletionManager.class);
                securityManager = getObjectNoError(ISecurityManager.class);
	}


	public void start()
	throws Exception {
		super.start();
		// The bindable object is created inside the handler's constructor, so it can only be
		// registered with the binder and the exportable manager after this line.
		storageHandler = new StorageHandler(isDirectSave);
                addController();
		xmlModuleBinder.register(storageHandler.bindableObject);
		exportableBindableObjectsManager.registerBindableObject
		(storageHandler.bindableObject);
	}


        private void addController()
        {
            // Controller registers itself with the central manager in its constructor, so the new
            // instance needs no reference here.
            new Controller();
        }

	/**
	 * Only relations built by this manager produce data. An InheritedClassRelation or any other
	 * CClassRelation gives null. A ClassRelationIMP also gives null when none of its field
	 * combinations matches a storable shape.
	 */
	public CClassRelationData toData(CClassRelation relation)
	{
		CClassRelationData data = null;
		if(relation instanceof ClassRelationIMP) {
			data = ((ClassRelationIMP)relation).getClassRelationData();
		}
		return data;
	}

	public boolean propagateEventsFired() 
	{
		return propagateEvent;
	}

	public void setPropagateEventsFired(boolean propagate)
	{
		propagateEvent = propagate;
	}

	public CClassRelation createRelation(String sourceClassName, String destinationClassName)
	throws CClassRelationManagerException {
		// The name is destination, an underscore, then source, with all spaces removed. For
		// example, source "Order Line" and destination "Product" give "Product_OrderLine".
		String relationName = (destinationClassName + "_" +sourceClassName).replaceAll(" ","");
		CClass sourceClass = classManager.getClass(sourceClassName);
		CClass destinationClass = classManager.getClass(destinationClassName);
		// When a relation with that name already links exactly these two classes, it is returned
		// as is and no query is built. The name comparison ignores case.
		CClassRelation relation = findRelation(relationName,sourceClass, 
		destinationClass);
		if(relation != null)
		return relation;
		CSQLSelect select = new CSQLSelect();
	 
		try
		{
		 
                        String tableName = null;
                        CSQLTableName cSQLTableName = null;
                        // The boolean given to CSQLTableName differs between the two modes, and
                        // viewComposer.handleTable turns the name into the FROM source.
                        if(isDirectSave)
                        {
                            tableName = "project_relations";
                            cSQLTableName = new CSQLTableName(tableName, false);
                        }
                        else
                        {
                            tableName = "relations";
                            cSQLTableName = new CSQLTableName(tableName, true);
                        }
                        
                            select.addFrom(viewComposer.handleTable(tableName, cSQLTableName));
                        
			 
			// n2, n4 and n5 only appear in the WHERE clause. n1 and n3 are the selected columns
			// and are also passed on as the key expressions, so the transition view yields
			// component as the source key and relatedcomponent as the destination key.
			CSQLFieldExpression n1 = new CSQLFieldExpression(
			new CSQLFieldString("component"));
			CSQLFieldExpression n2 = new CSQLFieldExpression(
			new CSQLFieldString("class"));
			CSQLFieldExpression n3 = new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
			CSQLFieldExpression n4 = new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
			CSQLFieldExpression n5 = new CSQLFieldExpression(new CSQLFieldString("relationname"));
			select.addSelectExpresssion(n1);
			select.addSelectExpresssion(n3); 
			 
			// Each compared value is bound as a varchar(250) constant rather than spliced into the
			// SQL text.
			CSQLConstantValue v1 = CSQLValueFactory.createSQLValue(
			CSQLType.createVarChar(250));
			v1.setValue(sourceClassName);
			CSQLCompareConstraint r1 =
			new CSQLCompareConstraint(n2,CSQLComparisonOperator.EQUALS,
			new CSQLConstantExpression(v1));
			CSQLConstantValue v2 = CSQLValueFactory.createSQLValue(
			CSQLType.createVarChar(250));
			v2.setValue(destinationClassName);
			CSQLCompareConstraint r2 =
			new CSQLCompareConstraint(n4,CSQLComparisonOperator.EQUALS,
			new CSQLConstantExpression(v2));
			 
			CSQLConstantValue v3 = CSQLValueFactory.createSQLValue(
			CSQLType.createVarChar(250));
			v3.setValue("has_a");
			CSQLCompareConstraint r3 =
			new CSQLCompareConstraint(n5,CSQLComparisonOperator.EQUALS,
			new CSQLConstantExpression(v3));
			 
			// The resulting WHERE clause is relationname = 'has_a' AND (class = source AND
			// relatedclass = destination).
			select.setWhere(new CSQLAndConstraint(r3,new
			CSQLAndConstraint(r1,r2)));
			// This calls the public six-argument overload, which composes the relation view
			// immediately instead of on demand.
			return createRelation(relationName,sourceClass,n1,
			sqlComposer.composeSQL(select),destinationClass, n3);
		}
		catch(Exception e)
		{
			// Every failure, including the duplicate-name exception from saveRelation, is
			// rewrapped under this detail message with the original kept as the previous
			// exception.
			CClassRelationManagerException exception = new
			CClassRelationManagerException();
			exception.setPreviousException(e);
			exception.setMessageDetail("Error creating relation view");
			throw exception;
		}
	}

	public CClassRelation createRelation(String name, CClassView
	sourceClassView, CClassView destinationClassView,
	CSQLConstraint joinConstraint)
	throws CClassRelationManagerException {
		// The public overloads pass false for isOnDemand, so the constructor composes the relation
		// view at once. A definition that cannot be composed therefore fails here, before
		// saveRelation checks the name.
		ClassRelationIMP relation = new ClassRelationIMP(name,
		sourceClassView,destinationClassView,joinConstraint,false);
		return saveRelation(relation);
	}

	 
	public CClassRelation createRelation(String name, CClassView
	sourceClassView, CSQLConstraint sourceConstraint, String SQL,
	CClassView destinationClassView, CSQLConstraint
	destinationConstraint) throws CClassRelationManagerException {
		// The SQL text is parsed as a static select and wrapped as a view named TRANS_VIEW before
		// the relation object is created.
		IView transView = createView(SQL);
		ClassRelationIMP relation = new ClassRelationIMP(name,
		sourceClassView,sourceConstraint,transView,destinationClassView,
		destinationConstraint,false);
		return saveRelation(relation);
	}

	 
	public CClassRelation createRelation(String name, CClass sourceClass,
	CSQLExpression sourcePK, String SQL, CClass destinationClass,
	CSQLExpression destinationPK)
	throws CClassRelationManagerException {
		IView transView = createView(SQL);
		ClassRelationIMP relation = new ClassRelationIMP(name,
		sourceClass,sourcePK,transView,destinationClass,destinationPK,false);
		return saveRelation(relation);
	}

	 
	public CClassRelation createRelation(String name, CClassView
	sourceClassView, CClass destinationClass, CSQLExpression
	destinationPK)
	throws CClassRelationManagerException {
		ClassRelationIMP relation = new ClassRelationIMP(name,
		sourceClassView,destinationClass,destinationPK,false);
		return saveRelation(relation);
	}

	 
	public CClassRelation createRelation(String name, CClass sourceClass,
	CSQLExpression sourcePK, CClassView destinationClassView)
	throws CClassRelationManagerException {
		ClassRelationIMP relation = new ClassRelationIMP(name,
		sourceClass,sourcePK,destinationClassView,false);
		return saveRelation(relation);
	}

	/**
	 * Returns null rather than an empty array when no relation is registered.
	 */
	public CClassRelation[] findAllRelations() {
		return findRelations(null);
	}

	public CClassRelation[] findRelations(String name) {
		return findRelations(name,null,null);
	}

	public CClassRelation[] findRelationsFromClass(String name, CClass
	sourceClass) {
		return findRelations(name,sourceClass,null);
	}

	public CClassRelation[] findRelationsToClass(String name, CClass
	destinationClass) {
		return findRelations(name,null,destinationClass);
	}

	public CClassRelation[] findRelations(CClass sourceClass, CClass destinationClass) {
		return findRelations(null,sourceClass,destinationClass);
	}


	/**
	 * Returns null when nothing matches, otherwise the first match in list order, where stored
	 * relations come before inherited ones.
	 */
	public CClassRelation findRelation(String name, CClass sourceClass,
	CClass destinationClass) {
		CClassRelation []relations =
		findRelations(name,sourceClass,destinationClass);
		return relations == null ? null : relations[0];
	}

	/**
	 * Names are resolved through classManager. Any side resolved to null acts as a wildcard in
	 * findRelations.
	 */
	public CClassRelation findRelation(String name, String sourceClassName, String
	destinationClassName) {
		return findRelation(name,classManager.getClass(sourceClassName),
		classManager.getClass(destinationClassName));
	}

	/**
	 * The cast accepts only ClassRelationIMP. An InheritedClassRelation fails the cast, and the
	 * resulting ClassCastException is reported wrapped in this exception.
	 */
	public void removeRelation(CClassRelation relation)
	throws CClassRelationManagerException {
		try {
			storageHandler.deleteRelation((ClassRelationIMP)relation);
		} catch(Exception e) {
			CClassRelationManagerException exception = new
			CClassRelationManagerException();
			exception.setPreviousException(e);
			exception.setMessage("Unable to delete class Relation");
			throw exception;
		}
	}

	public void addClassRelationManagerListener(IClassRelationManagerListener listener) {
		listeners.add(listener);
	}

	public void removeClassRelationManagerListener(IClassRelationManagerListener listener) {
		listeners.remove(listener);
	}

        /**
         * Objects.equals also counts two null tables as equal, so a relation and a source class
         * that both lack a default table report true.
         */
        public boolean isRelationTableFromSourceClass(CClassRelation relation)
        {
            if(defaultsRelationManager == null || classDefaultsManager == null)return false;
            ITable defaultRelationTable = defaultsRelationManager.getDefaultRelationTable(relation);
            ITable classTable = classDefaultsManager.getDefaultClassTable(relation.getSourceClass());
             return Objects.equals(defaultRelationTable, classTable);
        }
        
        public boolean isRelationTableFromDestinationClass(CClassRelation relation)
        {
            if(defaultsRelationManager == null || classDefaultsManager == null)return false;
            ITable defaultRelationTable = defaultsRelationManager.getDefaultRelationTable(relation);
            ITable classTable = classDefaultsManager.getDefaultClassTable(relation.getDestinationClass());
             return Objects.equals(defaultRelationTable, classTable);
        }

         /**
          * Returns true only when the defaults manager reports no new SQL table and the default
          * relation table matches neither class's default table.
          */
         public boolean isRelationTableFromOtherTable(CClassRelation classRelation)
        {
            if(defaultsRelationManager == null)return false;
            boolean newSQLTable = defaultsRelationManager.hasNewSQLTable(classRelation);
            return !isRelationTableFromSourceClass(classRelation) && !isRelationTableFromDestinationClass(classRelation)& !newSQLTable;
        }

	/**
	 * A null argument matches anything. Names are compared ignoring case, and classes through
	 * getSourceClass/getDestinationClass, which for view-based sides return the view's class. For
	 * example, ("ab", null, X) matches "AB" from any source to X.
	 */
	private CClassRelation[] findRelations(String name, CClass sourceClass,
	CClass destinationClass)  {
		ArrayList foundRelations = new ArrayList();
		List relations = storageHandler.getAllRelationsList();
		CClassRelation relation;
		int count = relations.size();
		for (int i = 0; i < count; i++)
		{
			relation = (CClassRelation)relations.get(i);
			if ((name == null || relation.getName().equalsIgnoreCase
			(name))&&(sourceClass == null || sourceClass.equals(relation.getSourceClass()))
			&& (destinationClass == null || destinationClass.equals(relation.getDestinationClass())))
			foundRelations.add(relation);
		}
		// An empty result becomes null, which findRelation and saveRelation treat as "none found".
		count = foundRelations.size();
		if (count == 0)
			return null;
		CClassRelation []retValue = new CClassRelation[count];
		foundRelations.toArray(retValue);
		return retValue;
	}


	/**
	 * A parse or view failure is replaced by a generic message, and the original exception is not
	 * attached.
	 */
	private IView createView(String SQL)
	throws CClassRelationManagerException {
		try {
			CSQLSelectStatic staticSelect = new CSQLSelectStatic(SQL) ;
			CSQLView sqlView = viewComposer.createView("TRANS_VIEW",staticSelect) ;
			return createView(sqlView) ;
		} catch (Exception e) {
			CClassRelationManagerException exception = new
			CClassRelationManagerException();
			exception.setMessage("Invalid Transition SQL Statement");
			exception.setMessageDetail("Invalid Transition SQL Statement");
			throw exception;
		}
	}


	/**
	 * Duplicates are detected by name alone, ignoring case, against both stored and inherited
	 * relations, so an existing "A_B" blocks "a_b" even between other classes. If the handler gets
	 * no data from the relation, it stores nothing, yet the relation is still returned here.
	 */
	private CClassRelation saveRelation(ClassRelationIMP relation)
	throws CClassRelationManagerException
	{
		CClassRelation[] relations = findRelations(relation.getName());
		if(relations != null)
		{
			CClassRelationManagerException exception = new
			CClassRelationManagerException();
			exception.setMessage("Class Relation already defined");
			throw exception;
		}
		try
		{
			storageHandler.saveRelation(relation);
			return relation;
		}
		catch(Exception e)
		{
			CClassRelationManagerException exception = new
			CClassRelationManagerException();
			exception.setMessage("Can't create Relation");
			exception.setPreviousException(e);
			throw exception;
		}
	}

	/**
	 * Turns a composed CSQLView into an IView through dataViewManager, keeping any failure as the
	 * previous exception.
	 */
	private IView createView(CSQLView sqlView) 
	throws CClassRelationManagerException 
	{
		try
		{
			return dataViewManager.wrapSQLView(sqlView);
		}
		catch(Exception e)
		{
     			CClassRelationManagerException exception = new
     			CClassRelationManagerException();
			exception.setPreviousException(e);
			exception.setMessageDetail("Error creating relation view");
			throw exception;
		} 
	}

	/**
	 * The private overloads take isOnDemand. Controller passes true, so the view is composed on
	 * the first getter call instead of in the constructor.
	 */
	private CClassRelation createRelation(String name, CClassView sourceClassView,
	CClassView destinationClassView, CSQLConstraint joinConstraint, boolean isOnDemand)
	throws CClassRelationManagerException
	{
		ClassRelationIMP relation = new ClassRelationIMP(name,sourceClassView, destinationClassView, joinConstraint, isOnDemand);
		return saveRelation(relation);
	}

	/**
	 * These overloads pass the name TRANS_VIEW and the raw SQL string, so the transition view is
	 * built lazily by createTransView rather than up front through createView(String).
	 */
	private CClassRelation createRelation(String name, CClassView sourceClassView,
	CSQLConstraint sourceConstraint, String SQL, CClassView destinationClassView,
	CSQLConstraint destinationConstraint, boolean isOnDemand) throws CClassRelationManagerException
	{
		ClassRelationIMP relation = new ClassRelationIMP(name,sourceClassView,
		sourceConstraint, "TRANS_VIEW", SQL, destinationClassView,
		destinationConstraint, isOnDemand);
		return saveRelation(relation);
	}

	private CClassRelation createRelation(String name, CClass sourceClass,
	CSQLExpression sourcePK, String SQL,
	CClass destinationClass, CSQLExpression destinationPK, boolean isOnDemand)
	throws CClassRelationManagerException
	{
		ClassRelationIMP relation = new ClassRelationIMP(name,sourceClass,
		sourcePK,"TRANS_VIEW",SQL,destinationClass,
		destinationPK,isOnDemand);
		return saveRelation(relation);
	}

	private CClassRelation createRelation(String name, CClassView sourceClassView,
	CClass destinationClass, CSQLExpression destinationPK, boolean isOnDemand)
	throws CClassRelationManagerException
	{
		ClassRelationIMP relation = new ClassRelationIMP(name,sourceClassView,
		destinationClass,destinationPK,isOnDemand);
		return saveRelation(relation);
	}

	private CClassRelation createRelation(String name, CClass sourceClass,
	CSQLExpression sourcePK, CClassView destinationClassView, boolean isOnDemand)
	throws CClassRelationManagerException
	{
		ClassRelationIMP relation = new ClassRelationIMP(name, sourceClass,
		sourcePK,destinationClassView,isOnDemand);
		return saveRelation(relation);
	}

	/**
	 * Ordinary events carry a reset flag of false. Bulk clearing and timeline deletion use the
	 * three-argument form with true.
	 */
	private void fireEvent(int eventType, CClassRelation relation)
	{
		fireEvent(eventType, relation,false);
	}

	/**
	 * Listeners run synchronously on the calling thread in registration order. An exception from
	 * one listener stops the remaining ones and propagates to whoever triggered the change.
	 */
	private void fireEvent(int eventType, CClassRelation relation,boolean isReset)
	{
		CClassRelationManagerEvent event = new CClassRelationManagerEvent
		(eventType, relation);
		event.setReset(isReset);
		int count = listeners.size();
		for(int i = 0; i < count; i++)
		{
			((IClassRelationManagerListener)listeners.get(i)).classRelationChanged(event);
		}
	}

	/**
	 * A relation copied down to a child class view. It keeps the parent's name and destination
	 * class, but its source is the child view, and its destination key is the child view's own
	 * field that carries the same name as the parent's destination key.
	 */
	class InheritedClassRelation extends CClassRelation
	{
		/**
		 * Compared by removeInheritedRelations to find the entries that belong to a removed or
		 * secured class view.
		 */
		CClassView inheritedSourceClassView; 
		CClassRelation inheritedClassRelation;
		/**
		 * Compared by removeInternalRelation so that removing a stored relation also removes the
		 * entries derived from it.
		 */
		CClassRelation parentClassRelation;
		InheritedClassRelation(CClassView sourceClassView,CClassRelation
		cClassRelation)
		throws CClassRelationManagerException
		{
			inheritedSourceClassView = sourceClassView;
			parentClassRelation = cClassRelation;
			CSQLField sourceField;
			try
			{
				// Looks up, in the child view's SQL view, the field named after the parent's
				// destination key. For an on-demand parent, reading that key composes the parent's
				// view first. A null key or a failed lookup is rewrapped as the manager exception.
				sourceField = sourceClassView.getView
				().getSQLView().getSQLField(cClassRelation.getDestinationPK
				().getName());
			}
			catch(Exception e)
			{
				CClassRelationManagerException exception;
				exception=new CClassRelationManagerException();
				exception.setMessage(e.getMessage());
				exception.setPreviousException(e);
				throw exception;
			}
			// Built as on demand, so its relation view (the child view's key plus that field, read
			// from the child view) is composed only when first used.
			inheritedClassRelation = new ClassRelationIMP(cClassRelation.getName(),sourceClassView,
			cClassRelation.getDestinationClass(),new CSQLFieldExpression(sourceField),true);
		}

		public String getName()
		{
			return inheritedClassRelation.getName();
		}

		public  CClassRelation getParentClassRelation() {
			return inheritedClassRelation;
		}

		public CClass getSourceClass() 
		{
			return inheritedClassRelation.getSourceClass();
		}

		public CClass getDestinationClass() 
		{
			return inheritedClassRelation.getDestinationClass();
		}

		public  IView getTransView()
		{
			return inheritedClassRelation.getTransView();
		}

		public  IView getUnmaskedTransView()
		{
			return inheritedClassRelation.getUnmaskedTransView();
		}

		public  CSQLField getSourcePK() 
		{
			return inheritedClassRelation.getSourcePK();
		} 
		public CSQLField getDestinationPK()
		{
			return inheritedClassRelation.getDestinationPK();
		}


		/**
		 * Columns 0 and 1 of the composition without aliases are the source and destination keys.
		 * Any failure prints the stack trace and returns null.
		 */
		public  CSQLField getUnmaskedSourcePK() 
		{
                    try
                    {
			return getUnmaskedTransView().getSQLView().getSQLFields()[0];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return null;
                    }
		}

		public CSQLField getUnmaskedDestinationPK() 
		{
                    try
                    {
			return getUnmaskedTransView().getSQLView().getSQLFields()[1];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return null;
                    }
		}

		public String toString()
		{
			return getName();
		}
	}

	/**
	 * Stores the pieces that define one of five relation shapes and composes from them a view
	 * pairing source keys with destination keys. Which fields are non-null decides the shape,
	 * checked in the same order by composeTransSQLView and getClassRelationData.
	 */
	class ClassRelationIMP extends CClassRelationIMP
	{
		/**
		 * When true, the aliased relation view is composed on the first getter call rather than in
		 * the constructor.
		 */
		private boolean delayLoad;
		private String name;
		/**
		 * Name and SQL text of a transition view that is not built yet; createTransView turns this
		 * pair into transView.
		 */
		private String transViewName;
		private CClass sourceClass;
		private CClass destinationClass;
		private CClassView sourceClassView;
		private CClassView destinationClassView;
		/**
		 * Intermediate view linking the two sides. It is either passed in already built or built
		 * from the name and SQL pair above.
		 */
		private IView transView;
		private String transSQLSelectString;
		private CSQLConstraint joinConstraint;
		private CSQLExpression sourcePK;
		private CSQLExpression destinationPK;
		private CSQLConstraint sourceConstraint;
		private CSQLConstraint destinationConstraint;


		/**
		 * Cached result of composeTransSQLView(false). getSourcePK and getDestinationPK read
		 * columns 0 and 1 from it.
		 */
		IView relationView;
		/**
		 * Cached result of composeTransSQLView(true), whose key columns carry no SOURCE_KEY or
		 * source_key style aliases.
		 */
		IView unmaskedRelationView;

		/**
		 * Rebuilds a relation from stored data by resolving class and view names through the
		 * managers and parsing stored SQL text into static expressions and constraints. delayLoad
		 * is set true, so loading never composes SQL, and a broken definition only shows when a
		 * getter first composes it.
		 */
		ClassRelationIMP(CClassRelationData data) throws CClassRelationManagerException
		{
			IClassManager cm = classManager;
			IClassViewManager cvm = classViewManager;
			name = data.getName();
			delayLoad = true;
			if(data.getSourceClassName() != null)
			sourceClass = cm.getClass(data.getSourceClassName());

			if(data.getDestinationClassName() != null)
			destinationClass = cm.getClass(data.getDestinationClassName());

			if(data.getSourceClassViewName() != null)
			sourceClassView = cvm.getClassView(data.getSourceClassViewName());

			if(data.getDestinationClassViewName() != null)
			destinationClassView =
			cvm.getClassView(data.getDestinationClassViewName());

			// The transition pair is kept only when both the SQL text and the view name were
			// stored.
			if(data.getTransSQLSelectString() != null && data.getTransViewName() != null)
			{
				transViewName = data.getTransViewName();
				transSQLSelectString = data.getTransSQLSelectString();
			}

			if(data.getJoinConstraintString() != null)
			joinConstraint = new CSQLConstraintStatic(data.getJoinConstraintString());
			if(data.getSourcePKString() != null)
			sourcePK = new CSQLExpressionStatic(data.getSourcePKString());

			if(data.getDestinationPKString() != null)
			destinationPK = new CSQLExpressionStatic(data.getDestinationPKString());

			if(data.getSourceConstraintString() != null)
			sourceConstraint = new CSQLConstraintStatic(data.getSourceConstraintString());

			if(data.getDestinationConstraintString() != null)
			destinationConstraint = new CSQLConstraintStatic(data.getDestinationConstraintString());

			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}

		/**
		 * Builds a SELECT whose first column is the source key and second the destination key, and
		 * wraps it as the view Relation_<name>. The first matching shape wins: two joined class
		 * views; two class views through a transition view; two classes with key expressions
		 * through a transition view; a source view with a destination key; a source key with a
		 * destination view. No match, like any other error, is rethrown as the manager exception.
		 */
		IView composeTransSQLView(boolean isMasked) 
		throws CClassRelationManagerException
		{
			try
			{
				CSQLSelect select = new CSQLSelect();
				// The transition view is built here only for on-demand relations or the
				// composition without aliases. An eager, aliased composition therefore relies on
				// transView having been passed in already.
				if(transView == null && (delayLoad || isMasked))
				{
					transView = createTransView();
				}
				CSQLView transSQLView = transView != null ? transView.getSQLView() : null;
				if( joinConstraint != null 
				&& sourceClassView != null
				&& destinationClassView != null )
				{
					 
					CSQLView sourceCSQLView = sourceClassView.getView().getSQLView();
					CSQLView destinationCSQLView = destinationClassView.getView().getSQLView();
					CSQLJoin join = new CSQLJoin(sourceCSQLView,destinationCSQLView,
					CSQLJoin.INNER_JOIN,joinConstraint);
					CSQLExpression exp1 = new CSQLFieldExpression(sourceClassView.getKeyField());
					// The aliased composition names the keys SOURCE_KEY and DESTINATION_KEY. The
					// other composition keeps the key fields' own names.
					if(!isMasked) exp1.setAlias("SOURCE_KEY");
					select.addSelectExpresssion(exp1);
					CSQLExpression exp2 = new CSQLFieldExpression(destinationClassView.getKeyField());
					if(!isMasked) exp2.setAlias("DESTINATION_KEY");
					select.addSelectExpresssion(exp2);
					select.addFrom(join);
				}
				else if(sourceClassView != null
				&& destinationClassView != null
				&& transSQLView != null
				&& sourceConstraint != null
				&& destinationConstraint != null)
				{
					CSQLView sourceCSQLView = sourceClassView.getView().getSQLView();
					CSQLView destinationCSQLView = destinationClassView.getView().getSQLView();
					// Both compositions alias these columns as the view's name, an underscore and
					// its key field, so the two keys stay distinct even when both views use the
					// same key name.
					CSQLExpression exp1 = new CSQLFieldExpression(sourceClassView.getKeyField(),
					sourceClassView.getName()+ "_"+ sourceClassView.getKeyField());
					select.addSelectExpresssion(exp1);
					CSQLExpression exp2 = new CSQLFieldExpression(destinationClassView.getKeyField(),
					destinationClassView.getName()+ "_"+ destinationClassView.getKeyField());
					select.addSelectExpresssion(exp2);
					// The source view is inner-joined to the transition view by sourceConstraint,
					// then the destination view is inner-joined by destinationConstraint, so only
					// rows matched at both steps remain.
					CSQLJoin join = new CSQLJoin(sourceCSQLView,transSQLView,CSQLJoin.INNER_JOIN,sourceConstraint);
					join.addJoin(destinationCSQLView,CSQLJoin.INNER_JOIN,destinationConstraint);
					select.addFrom(join);
				}
				else if(sourceClass != null
				&& sourcePK != null
				&& transSQLView != null
				&& destinationPK != null
				&& destinationClass != null)
				{
					// Aliases are set only where none exists, and directly on the expression
					// objects held in sourcePK and destinationPK. A later composition without
					// aliases clears them again, so the alias state depends on which composition
					// ran last.
					if(!isMasked)
					{
						if(sourcePK.getAlias() == null)
						sourcePK.setAlias("source_key");
						if(destinationPK.getAlias() == null)
						destinationPK.setAlias("destination_key");
					}
					select.addSelectExpresssion(sourcePK);
					if(isMasked)
					{
						if(sourcePK.getAlias() != null)
						sourcePK.setAlias(null);
						if(destinationPK.getAlias() != null)
						destinationPK.setAlias(null);
						// For example, if both keys are stored as the same static text "id", the
						// composition without aliases has a single column, and
						// getUnmaskedDestinationPK then falls back to column 0.
						if(sourcePK instanceof CSQLExpressionStatic
						&& destinationPK instanceof CSQLExpressionStatic)
						{
							// the same static expression is selected only once
							if(!Objects.equals(((CSQLExpressionStatic)sourcePK).getExpressionStatic(),
							((CSQLExpressionStatic)destinationPK).getExpressionStatic()))
							select.addSelectExpresssion(destinationPK);
						}
						else
						select.addSelectExpresssion(destinationPK);
					}
					else
					select.addSelectExpresssion(destinationPK);
					// The select reads only from the transition view; the classes themselves are
					// not joined in.
					select.addFrom(transSQLView);
				}
				else if(sourceClassView != null && destinationPK != null)
				{
					select.addSelectExpresssion
					(new CSQLFieldExpression(sourceClassView.getKeyField()));
					if(!isMasked && destinationPK.getAlias() == null)
					destinationPK.setAlias("destination_key");
					select.addSelectExpresssion(destinationPK);
					select.addFrom(sourceClassView.getView().getSQLView());
				}
				else if(sourcePK != null && destinationClassView != null)
				{
					if(!isMasked && sourcePK.getAlias() == null)
					sourcePK.setAlias("source_key");
					select.addSelectExpresssion(sourcePK);
					select.addSelectExpresssion
					(new CSQLFieldExpression(destinationClassView.getKeyField()));
					select.addFrom(destinationClassView.getView().getSQLView());
				}
				else
				throw new IllegalArgumentException("Can't relate : Wrong parameters");
                                // For example, relation Product_OrderLine gives a view named
                                // Relation_Product_OrderLine.
                                CSQLView sqlv=viewComposer.createView("Relation_"+getName(), select);
				return dataViewManager.wrapSQLView(sqlv);
			}
			catch(Exception e)
			{
				CClassRelationManagerException exception = new CClassRelationManagerException();
				exception.setMessage(e.getMessage());
				exception.setPreviousException(e);
				throw exception;
			}
		}

		/**
		 * When either string is missing, nothing is built and the current transView, possibly
		 * null, is returned. On success the new view is stored in transView, so later calls reuse
		 * it.
		 */
		private IView createTransView()
		throws CClassRelationManagerException
		{
			if(transViewName != null && transSQLSelectString != null)
			{
				CSQLSelectTableSource tableSource = new
				CSQLSelectTableSource(transViewName,new
				CSQLSelectStatic(transSQLSelectString));
				try
				{
					// A select table source is passed, so the call resolves to the outer CSQLView
					// overload, which wraps it through dataViewManager.
					transView = CClassRelationManager.this.createView(tableSource);
				}
				catch(Exception e)
				{
					CClassRelationManagerException cre = new
					CClassRelationManagerException();
					cre.setMessage(CI18n.getString
					("Error Creating Transient SQL View for the Relation"));
					cre.setPreviousException(e);
					throw cre;
				}

			}
			return transView;
		}

                @Override
		public String getName()
		{
    	 		return this.name;
    		}

                //joined views
		ClassRelationIMP(String relationName, CClassView inSourceCView,
		CClassView inDestCView, CSQLConstraint inConstraint, boolean isOnDemand) throws CClassRelationManagerException
		{
			this.name = relationName;
			this.sourceClassView = inSourceCView; 
			this.destinationClassView = inDestCView;
			this.joinConstraint = inConstraint;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}
		//Trans SQL views
		ClassRelationIMP(String sourceRelationName, CClassView
    		inSourceCView,CSQLConstraint inSourceConstraint, IView transView,
		CClassView inDestinationCView, CSQLConstraint inDestinationConstraint
		, boolean isOnDemand) throws CClassRelationManagerException
		{
			this.name = sourceRelationName;
			this.sourceClassView = inSourceCView;
			this.destinationClassView = inDestinationCView;
			this.transView = transView;
			this.sourceConstraint = inSourceConstraint;
			this.destinationConstraint = inDestinationConstraint;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}

		 
		ClassRelationIMP(String sourceRelationName, CClass
    		sourceClass,CSQLExpression sourcePK,IView transView, CClass
		destinationClass, CSQLExpression destinationPK, boolean isOnDemand)
		throws CClassRelationManagerException
		{
			this.name = sourceRelationName;
			this.sourceClass = sourceClass;
			this.destinationClass = destinationClass;
			this.transView = transView;
			this.sourcePK = sourcePK;
			this.destinationPK = destinationPK;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}

		ClassRelationIMP(String sourceRelationName, CClassView
    		inSourceCView,CSQLConstraint inSourceConstraint, String
    		inTransSQLViewName, String inTrnsSQLStr, CClassView
    		inDestinationCView,CSQLConstraint inDestinationConstraint
		, boolean isOnDemand) throws CClassRelationManagerException
		{
			this.name = sourceRelationName;
			this.sourceClassView = inSourceCView;
			this.destinationClassView = inDestinationCView;
			transViewName = inTransSQLViewName;
			transSQLSelectString = inTrnsSQLStr;
			this.sourceConstraint = inSourceConstraint;
			this.destinationConstraint = inDestinationConstraint;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}

		 
    		ClassRelationIMP(String sourceRelationName, CClass
		sourceClass,CSQLExpression sourcePK,String inTransSQLViewName, String InTrnsSQLStr,
		CClass destinationClass, CSQLExpression destinationPK, boolean isOnDemand)
		throws CClassRelationManagerException
		{
			this.name = sourceRelationName;
			this.sourceClass = sourceClass;
			this.destinationClass = destinationClass;
			this.transViewName = inTransSQLViewName;
			this.transSQLSelectString = InTrnsSQLStr;
			this.sourcePK = sourcePK;
			this.destinationPK = destinationPK;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}


		 
    		ClassRelationIMP(String sourceRelationName, CClassView
		inSourceCView, CClass destinationClass, CSQLExpression destinationPK, boolean isOnDemand)
		throws CClassRelationManagerException
		{
			this.name = sourceRelationName;
			this.sourceClassView = inSourceCView;
			this.destinationClass = destinationClass;
			this.destinationPK = destinationPK;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}

		 
		ClassRelationIMP(String sourceRelationName, CClass
		sourceClass,CSQLExpression sourcePK,CClassView
		inDestinationCView, boolean isOnDemand)
		throws CClassRelationManagerException
		{
			this.name = sourceRelationName;
			this.sourceClass = sourceClass;
			this.sourcePK = sourcePK;
			this.destinationClassView = inDestinationCView;
			delayLoad = isOnDemand;
			if(!delayLoad)
			{
				relationView = composeTransSQLView(false);
			}
		}



		/**
		 * Turns the relation back into storable strings by composing each expression and
		 * constraint with sqlComposer. The transition SQL comes from the built transView when
		 * there is one, otherwise from the kept name and SQL pair. A null result makes
		 * StorageHandler skip the save, the delete, and this relation during write.
		 */
		public CClassRelationData getClassRelationData()
		{
			String destinationPKString = null;
			String sourcePKString = null;
			String joinConstraintString = null;
			String sourceConstraintString = null;
			String destinationConstraintString = null;
			String SQLString = null;
			String transName = null;
			// a failing step leaves its string and all later ones null; what was composed is still used
                        try
                        {
			destinationPKString = destinationPK != null ?
			sqlComposer.composeSQLExpression(destinationPK) : null;
			sourcePKString = sourcePK != null ? sqlComposer.composeSQLExpression
			(sourcePK) : null;
			joinConstraintString = joinConstraint != null ? sqlComposer.composeSQLConstraint
			(joinConstraint) : null;
			sourceConstraintString = sourceConstraint != null ? sqlComposer.
			composeSQLConstraint (sourceConstraint) : null;
			destinationConstraintString = destinationConstraint != null ?
			sqlComposer.composeSQLConstraint(destinationConstraint) : null;
			if(transView != null) {
				SQLString = sqlComposer.composeSQL( transView.getSQLView().composeSQLSelect());
				transName = transView.getName();
			}
			else
			if(transSQLSelectString != null && transViewName != null) {
				SQLString = transSQLSelectString;
				transName = transViewName;
			}
                        }
                        catch(Exception e)
                        { }
			if(joinConstraintString != null && sourceClassView != null && destinationClassView != null)
			{
				return new CClassRelationData(name,sourceClassView,destinationClassView,joinConstraintString);
			}
			else if(sourceClassView != null && destinationClassView != null && SQLString != null &&
                        		transName != null && sourceConstraintString != null && destinationConstraintString != null)
			{
				return new CClassRelationData(name,sourceClassView,sourceConstraintString,SQLString,
				 transName,destinationClassView,destinationConstraintString);
			}
			else if(sourceClass != null && sourcePKString != null && SQLString != null && transName != null
			&& destinationPKString != null && destinationClass != null)
			{
				return new CClassRelationData(name,sourceClass,sourcePKString, SQLString,
				transName,destinationClass,destinationPKString);
			}
			else if(sourceClassView != null && destinationPKString != null)
			{
				return new CClassRelationData(name,sourceClassView,destinationClass,destinationPKString);
			}
			else if(sourcePKString != null && destinationClassView != null)
			{
				return new CClassRelationData(name,sourceClass,sourcePKString,destinationClassView);
			}
			else
			return null;
		}

		public String toString()
		{
			return getName();
		}

		/**
		 * For a view-based side the class comes from the view, which is how findRelations matches
		 * view relations by class.
		 */
		public CClass getSourceClass() {
			return sourceClassView != null ? sourceClassView.getViewClass() : sourceClass;
		}

		public CClass getDestinationClass() {
			return destinationClassView != null ? destinationClassView.getViewClass() :
                        destinationClass ;
		}

		/**
		 * An on-demand relation composes its view on the first call. A failure returns null and
		 * leaves relationView null, so the next call tries again. An eager relation already set
		 * relationView in its constructor.
		 */
		public  IView getTransView() {
			try
			{
				if(relationView == null && delayLoad) {
					relationView = composeTransSQLView(false);
				}
				return relationView;
			}
			catch(Exception e)
			{
				return null;
			}
		}

		public  IView getUnmaskedTransView() {
			try {
				if(unmaskedRelationView == null) {
					unmaskedRelationView = composeTransSQLView(true);
				}
				return unmaskedRelationView;
			}
			catch(Exception e)
			{
				return null;
			}
		}

		/**
		 * Column 0 of the aliased relation view. Any failure, including a view with no columns,
		 * yields null.
		 */
		public  CSQLField getSourcePK() {
			try {
				if(relationView == null && delayLoad) {
					relationView = composeTransSQLView(false);
				}
				if(relationView == null) return null;
				return relationView.getSQLView().getSQLFields()[0];
			}
			catch(Exception e)
			{ }
			return null;
		} 

		/**
		 * Column 1 of the aliased relation view, or null on any failure.
		 */
		public  CSQLField getDestinationPK() {
			try {
				if(relationView == null && delayLoad) {
					relationView = composeTransSQLView(false);
				}
				if(relationView == null) return null;
				return relationView.getSQLView().getSQLFields()[1];
			}
			catch(Exception e)
			{ }
			return null;
		}


		public  CSQLField getUnmaskedSourcePK() {
                    try
                    {
			return getUnmaskedTransView().getSQLView().getSQLFields()[0];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return null;
                    }
		}

		/**
		 * The composition without aliases can hold a single column when both static keys are
		 * equal. In that case the index falls back to 0: length 1 gives index 0, and length 2
		 * gives index 1.
		 */
		public CSQLField getUnmaskedDestinationPK() {
                    try
                    {
			CSQLField[] fields = getUnmaskedTransView().getSQLView().getSQLFields();
                        return fields[fields.length <= 1? 0 : 1];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return null;
                    }
		}

		/**
		 * Stored relations have no parent; only inherited ones do.
		 */
		public CClassRelation getParentClassRelation()
		{
			return null;
		}
	}

	/**
	 * Owns the stored and inherited relation lists and their persistence. The catalog drives it:
	 * preRead raises the loading flag, read loads and derives, postRead applies security, write
	 * saves in batch mode, free clears, and delete purges by timeline. As a class view listener it
	 * keeps inherited relations in step with class view changes once loading is over.
	 */
	private class StorageHandler implements ICatalogHandler, IClassViewManagerListener
	{
		private BindableObject bindableObject;
		/**
		 * True from preRead until read completes, so class view events fired during loading are
		 * ignored, and read derives inherited relations for all views in one pass instead.
		 */
		private boolean isLoadingStatic;
		/**
		 * Objects returned by the last binder load.
		 */
		Object[] objects;
		/**
		 * Derived relations. They are never written by saveData, and they are rebuilt from
		 * relationsList.
		 */
		private ArrayList<CClassRelation> inhertitedClassViewsRelations = new ArrayList<CClassRelation>();
		/**
		 * Relations created or loaded. This is the only list that saveData writes and that
		 * applySecurity filters.
		 */
		private ArrayList<CClassRelation> relationsList = new ArrayList<CClassRelation>();
                boolean isDirectSave ;

		private StorageHandler(boolean isDirectSave)
		{
                    this.isDirectSave = isDirectSave;
			bindableObject = new BindableObject();
			// Registration happens in the constructor, so this one handler instance receives every
			// catalog phase and class view event.
			catalog.addCatalogHandler(this, 30);
			classViewManager.addClassViewListener(this);
		}

		/**
		 * Returns a fresh list, stored relations first, so callers cannot change the handler's
		 * lists through it.
		 */
		private List getAllRelationsList()
		{
			List retValue = new ArrayList();
			retValue.addAll(relationsList);
			retValue.addAll(inhertitedClassViewsRelations);
			return retValue;
		}

		/**
		 * With no data, the relation is neither deleted from the binder nor removed from memory.
		 * In direct-save mode a binder failure is thrown before removeRelation runs, so the
		 * relation stays registered.
		 */
		private void deleteRelation(CClassRelationIMP relation) throws Exception
		{
			CClassRelationData data = relation.getClassRelationData();
			if(data == null) return;
                        if(isDirectSave)
                        {
                            xmlModuleBinder.delete(bindableObject, new Object[]{data});
                        }
			removeRelation(relation);
		}

		/**
		 * Events fire only after all removals are done, one CLASS_RELATION_REMOVED per relation
		 * taken out, including derived ones.
		 */
		private void removeRelation(CClassRelation relation)
		{
			int count;
			ArrayList eventObjects = new ArrayList();
			CClassRelation obj;
			removeInternalRelation(eventObjects ,relation);
			count = eventObjects.size();
			for(int i = 0; i < count; i++)
			{
				obj = (CClassRelation)eventObjects.get(i);
				fireEvent(CClassRelationManagerEvent.CLASS_RELATION_REMOVED, obj);
			}
		}

		private void removeInternalRelation(ArrayList eventObjects ,CClassRelation relation)
		{
			// Because of short-circuit evaluation, the inherited list is searched only when the
			// relation was not in the stored list.
			if(relationsList.remove(relation) || inhertitedClassViewsRelations.remove(relation))
			eventObjects.add(relation);

			InheritedClassRelation cvr;
			// Loops over a copy because the recursive calls remove entries from the live inherited
			// list. Recursion also removes entries derived from a derived relation.
			for(CClassRelation inheritedRelation : new ArrayList<CClassRelation>(CClassRelationManager.this.storageHandler.inhertitedClassViewsRelations))
			{
				cvr = (InheritedClassRelation)inheritedRelation;
				if(Objects.equals(cvr.parentClassRelation,relation))
				{
					removeInternalRelation(eventObjects,cvr);
				}
			}
		}

		/**
		 * In direct-save mode the binder save comes first, so if it throws, the relation is not
		 * added to memory.
		 */
		private void saveRelation(CClassRelationIMP relation) throws Exception
		{
			CClassRelationData data = relation.getClassRelationData();
			if(data == null) return;
			if(isDirectSave)
                        {
                            xmlModuleBinder.save(bindableObject, new Object[]{data});
                        }
			addRelation(relation);
		}

		private void addRelation(CClassRelation relation)
		{
			relationsList.add(relation);
			if(propagateEventsFired())
            			fireEvent(CClassRelationManagerEvent.CLASS_RELATION_ADDED, relation);
		}

      		/**
      		 * The security event fires CLASS_RELATION_SECURITY instead of CLASS_RELATION_REMOVED
      		 * for the derived relations it drops. No event is handled while isLoadingStatic is
      		 * true.
      		 */
      		public void classViewChanged(CClassViewManagerEvent event)
        	{
			CClassView classView = event.getClassView();
   			if(event.getEventType() == CClassViewManagerEvent.CLASS_VIEW_ADDED)
            		{
    				if(!isLoadingStatic)
            				addInheritedRelations(classView);
            		}
    			else if(event.getEventType() == CClassViewManagerEvent.CLASS_VIEW_REMOVED)
            		{
                		 
				if(!isLoadingStatic)
                			removeInheritedRelations(classView);
            		}
    			else if(event.getEventType() == CClassViewManagerEvent.CLASS_VIEW_SECURITY)
            		{
                		 
                			if(!isLoadingStatic)
                				removeInheritedRelations(classView,true);
            		}
        	}

		private void removeInheritedRelations(CClassView classView)
		{
			removeInheritedRelations(classView,false);
		}

        	/**
        	 * Only child class views can own inherited relations, so any other view returns at
        	 * once.
        	 */
        	private void removeInheritedRelations(CClassView classView, boolean isAssociateEvent)
		{
			if(!isInhertitedClassView(classView)) return;
			InheritedClassRelation cvr;
			int count = inhertitedClassViewsRelations.size();
			for(int i = 0; i < count; i++)
			{
				cvr = (InheritedClassRelation)inhertitedClassViewsRelations.get(i);
				if(Objects.equals(cvr.inheritedSourceClassView,classView)
				&& inhertitedClassViewsRelations.remove(cvr))
				{
					// Steps back so that the element shifted into slot i is checked next. For
					// example, with [A, B, C] where A and B match, removing A sets i to -1, the
					// loop moves it to 0, and B is examined.
					i--;
					count--;
       					fireEvent(isAssociateEvent ? CClassRelationManagerEvent.CLASS_RELATION_SECURITY : CClassRelationManagerEvent.CLASS_RELATION_REMOVED, cvr);
				}
			}
		}

		public void preRead()
		throws Exception
		{
			isLoadingStatic = true;
		}

		/**
		 * readData must fill relationsList before inherited relations are derived from it. The
		 * flag is cleared only afterwards, so if either step throws it stays true and later class
		 * view events keep being ignored.
		 */
		public void read()
		throws Exception
		{
			readData();
			createInhertiedClassRelations();
			isLoadingStatic = false;
		}

		public void postRead()
		throws Exception {
    			// Security runs after the whole load, so it sees every loaded relation.
    			applySecurity();
		}

		public void preWrite()
		throws Exception
		{ }

		/**
		 * In batch mode the whole stored list is written at once. In direct-save mode each change
		 * was already written by saveRelation or deleteRelation.
		 */
		public void write()
		throws Exception
		{
			if(!isDirectSave)
                        {
                            saveData();
                        }
		}

		public void postWrite()
		throws Exception
		{ }

		public void preFree()
		throws Exception
		{ }

		public void free()
		throws Exception
		{
			// Fires CLASS_RELATION_REMOVED with the reset flag for every relation, inherited ones
			// first, and then empties both lists.
			reset();
		}

		public void postFree()
		throws Exception
		{ }

		public void delete(String versionId)
		throws Exception
		{
                    // Timeline purging runs only in direct-save mode, with versionId used as the
                    // timeline id.
                    if(isDirectSave)
                        {
			deleteTimelineObjects(versionId);
                        }
		}

		private void deleteTimelineObjects(String versionId)
		throws Exception
		{
			try
			{
				// The table is found through the bindable object's table key. A missing mapping or
				// a table the engine does not list means there is nothing to purge.
				CSQLTableName sqlMapName = catalog.getSQLTableName(bindableObject.getTableKey());
				if(sqlMapName == null) return;
				String tables[] = dbEngine.getTableNames(sqlMapName.getTableName(),
				3);
				if(tables == null || tables.length == 0) return;
				CSQLFieldExpression vid = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
				CSQLFieldExpression id = new CSQLFieldExpression(new CSQLFieldString("id"));
				CSQLTableSourceString tableSource = new CSQLTableSourceString(sqlMapName);
				// Selects the distinct id of every row tagged with this timeline_id.
				CSQLSelect select = new CSQLSelect();
				select.setDistinct(true);
				select.addSelectExpresssion(id);
				select.addFrom(tableSource);
				CSQLConstantValue v1 = new CSQLVarcharValue(CSQLType.createVarChar(150));
				v1.setValue(versionId);
				CSQLConstantExpression ex1 = new CSQLConstantExpression(v1);
				CSQLCompareConstraint r1 = new CSQLCompareConstraint(vid,CSQLComparisonOperator.EQUALS,ex1);
				select.setWhere(r1);
				String idstr;
				CClassRelation[] relations;
				ArrayList deletionList = new ArrayList();
				ArrayList nullList = new ArrayList();
				CClass sourceClass;
				CClass destinationClass;
				ITablesDeletionManager tables_deletion_manager = tablesDeletionManager;
				boolean sourceClassDeleted;
				boolean destinationClassDeleted;
				Object opk = null;
				Object dpk = null;
				IResultSet resultSet = dbEngine.executeQuery(select);
				try
				{
				while(resultSet.next())
				{
					idstr = resultSet.getString(1);
					// The id column holds relation names. A name not registered in memory is
					// skipped without touching its row.
					relations = findRelations(idstr);
					if(relations == null) continue;
					sourceClass = relations[0].getSourceClass();
					destinationClass = relations[0].getDestinationClass();
					destinationClassDeleted = destinationClass == null ? true : false;
					sourceClassDeleted = sourceClass == null ? true : false;
					// opk and dpk are reassigned only when a deletion manager exists. Without one
					// they stay null, and only a missing class marks a relation for deletion.
					if(tables_deletion_manager != null)
					{
						opk = tables_deletion_manager.findNodeKeyInTable(sourceClass);
						dpk = tables_deletion_manager.findNodeKeyInTable(destinationClass);
					}
					// A relation is deleted when either class is gone or the deletion manager
					// finds a key for either class. Otherwise its name goes to nullList, which is
					// handed to updateTableWithNewTimeline.
					if(opk != null || dpk != null || sourceClassDeleted || destinationClassDeleted)
					{
						deletionList.add(idstr); 
						// The in-memory removal happens while rows are still being read, whereas
						// the DELETE statement runs after the result set is closed.
						removeSingleRelation(idstr);
					}
					else
					nullList.add(idstr);
				}
				}
				finally
				{
					// Closed even when handling a row throws.
					resultSet.close();
				}
				int count = nullList.size();
				if(count > 0 && tablesDeletionManager != null)
				{
					tablesDeletionManager.updateTableWithNewTimeline(tableSource,nullList);
				}
				count = deletionList.size();
				if(count > 0)
				{
					CSQLConstraint r2;
					CSQLConstantExpression ex2[] = new CSQLConstantExpression[count];
					for(int i = 0; i < count; i++)
					{
						CSQLConstantValue v2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
						v2.setValue(deletionList.get(i));
						ex2[i] = new CSQLConstantExpression(v2);
					}
					// Builds one DELETE with WHERE id IN (...) over all marked names; for example,
					// two names give IN ('a','b').
					r2 = new CSQLInConstraint(id,ex2);

					CSQLDelete deleteStatement = new CSQLDelete(tableSource);
					deleteStatement.setWhereClause(r2);
					dbEngine.executeUpdate(deleteStatement);
				}
			}
			catch(Exception e)
			{
				// Any failure is wrapped under this message. Relations already removed from memory
				// before the failure stay removed.
				CClassRelationManagerException exception = new CClassRelationManagerException();
				exception.setMessage(CI18n.getString("Error Deleting Class Relations"));
				exception.setPreviousException(e);
				throw exception;
			}
		}

		/**
		 * Matches the name exactly, including case, removes only the first match, and searches
		 * only the stored list. Inherited relations derived from it are not removed here. The
		 * event carries the reset flag.
		 */
		private void removeSingleRelation(String relationName)
		{
			CClassRelation relation;
			int count = relationsList.size();
			for(int i = 0; i < count; i++)
			{
				relation = relationsList.get(i);
				if(Objects.equals(relationsList.get(i).getName(),relationName))
				{
					relationsList.remove(i);
					fireEvent(CClassRelationManagerEvent.CLASS_RELATION_REMOVED, relation, true);
					break;
				}
			}
		}

		private void reset()
		{
			// Inherited relations are cleared before the stored ones they were derived from.
			removeCollection(inhertitedClassViewsRelations);
			removeCollection(relationsList);
		}

		private void removeCollection(List list)
		{
			// Listeners are notified from a snapshot while the list still holds every relation,
			// and the list is cleared only after all events have fired.
			Object [] objects = list.toArray();
			for(int i = 0; i < objects.length; i++)
			{
       				fireEvent(CClassRelationManagerEvent.CLASS_RELATION_REMOVED, (CClassRelation)
				objects[i], true);
			}
			list.clear();
		}

		private void saveData() throws Exception
		{
			// Relations whose data is null are skipped, and nothing is written when no data
			// remains.
			int count = relationsList.size();
			ArrayList datas = new ArrayList();
			for(int i = 0; i < count; i++)
			{
				CClassRelationData data = ((ClassRelationIMP)relationsList.get(i))
				.getClassRelationData();
				if(data != null) datas.add(data);
			}
			count = datas.size();
			if(count > 0)
			{
				CClassRelationData data[] = new CClassRelationData[count];
				datas.toArray(data);
				xmlModuleBinder.save(bindableObject, data);
			}
		}
    		private void applySecurity()
        	{
    			if(securityManager == null) return;
    			// ArrayUtils.addAll returns a copy of the other array when one side is null, and
    			// null when both are. Only stored relations are removed; inherited relations
    			// derived from them remain in the inherited list.
    			Object [] removedClassView = securityManager.getDependentObjects("CLASS_RELATIONS_FROM");
     	 		removedClassView = ArrayUtils.addAll(removedClassView,
			securityManager.getDependentObjects("CLASS_RELATIONS_TO"));
    			if(removedClassView == null || removedClassView.length <= 0)
				return;
     	 		CClassRelation relation;
    			for (int i = 0, max = removedClassView.length; i < max; i++)
                	{
    				relation = (CClassRelation)removedClassView[i];
        				if(relationsList.contains(relation))
            				{
        					relationsList.remove(relation);
        					fireEvent(CClassRelationManagerEvent.CLASS_RELATION_SECURITY, relation);
				}
        		}
        	}

		private void readData() throws Exception
		{
			// Each loaded object is cast to CClassRelationData and added through addRelation,
			// which fires CLASS_RELATION_ADDED when propagation is on. Duplicate names are not
			// checked while loading.
			objects = xmlModuleBinder.load(bindableObject);
			if(objects == null) return;
			for(int i = 0; i < objects.length; i++)
			{
				CClassRelationData data = (CClassRelationData)objects[i];
				String relationName = data.getName();
				data = (CClassRelationData)objects[i];
				addRelation(new ClassRelationIMP(data));
			}
		}

		private void createInhertiedClassRelations()
        	{
			// Every class view is offered, but only child views produce inherited relations.
			CClassView[] classViews = classViewManager.getClassViews();
	        	if(classViews != null)
	        	{
            			for(int i = 0; i < classViews.length; i++)
            			{
                			addInheritedRelations(classViews[i]);
                		}
        		}
        	}

		/**
		 * For each stored relation whose source view is this view or one of its ancestors, an
		 * inherited relation is derived. Relations built on a source class have no source view and
		 * never match. The local list shadows the field, which is reached through
		 * this.relationsList.
		 */
		private void addInheritedRelations(CClassView classView)
		{
			if(!isInhertitedClassView(classView)) return;
			CClassView inhertiedSourceClassView = classView;
			int count = relationsList.size();
			ClassRelationIMP relation;
			ArrayList relationsList = null;
			for(int i = 0; i < count; i++)
			{
				relation = (ClassRelationIMP)this.relationsList.get(i);
				if(isParent(relation.sourceClassView,inhertiedSourceClassView))
				{
					 
					CClassRelation inhertiedRelation;
					try
					{
						inhertiedRelation = new InheritedClassRelation(inhertiedSourceClassView,
						relation);
                	 			if(relationsList == null)
       							relationsList = new ArrayList();
						relationsList.add(inhertiedRelation);
					}
					catch(Exception e) {
						// A relation that cannot be inherited is handed to exceptionManager when
						// one is present, otherwise dropped, and the loop continues with the next
						// relation.
						if(exceptionManager != null)
							exceptionManager.throwException(e);
					}
				}
			}
			if(relationsList != null)
			{
				count = relationsList.size();
				for(int i = 0; i < count; i++)
				{
       					// Listeners are told about each new inherited relation before it is added
       					// to the inherited list.
       					fireEvent(CClassRelationManagerEvent.CLASS_RELATION_ADDED, (CClassRelation)
					relationsList.get(i));
				}
				this.inhertitedClassViewsRelations.addAll(relationsList);
			}
		}

		private boolean isInhertitedClassView(CClassView classView)
		{
			return classView.getParentClassView() != null;
		}

		/**
		 * Walks from the child upward, and the child itself counts as a match. For example, with A
		 * the parent of B and B the parent of C, isParent(A, C) is true and isParent(C, A) is
		 * false.
		 */
		private boolean isParent(CClassView parent, CClassView child)
		{
			CClassView classView = child;
			while (classView != null)
			{
            			if(Objects.equals(classView,parent))
            				return true;
            			classView = classView.getParentClassView();
			}
        		return false;
		}

                /**
                 * Describes relations to the XML binder: objects of type CClassRelationData, keyed
                 * by relation name, under the table key classrelation.
                 */
                class BindableObject implements IBindableModule
		{
                    
			IXMLObjectMapper xmlObjectMapper = new Mapper();
			class Mapper implements IXMLObjectMapper
			{
				public String getKey(Object obj)
				{
					// Non-relation objects and null have no key.
					if(obj == null)return null;
					if(obj instanceof CClassRelationData)
					{
						CClassRelationData data = (CClassRelationData)obj;
						return data.getName();
					}
					return null;
				}
                    
			}

			public BindableObject() {}

                        public Class getClassType()
			{ return CClassRelationData.class; }

                        public IXMLObjectMapper getXMLObjectMapper()
			{ return xmlObjectMapper; }

                        /**
                         * deleteTimelineObjects also uses this key to find the SQL table.
                         */
                        public String getTableKey()
			{ return "classrelation"; }

			public String getTableName()
			{ return "classrelations";}

		}
	}

        /**
         * Adapter that lets the data-objects central manager save relations, test them and list
         * their dependencies through this manager.
         */
        class Controller implements IDataObjectController
	{
            private IContextObject dataObjectsCentralManager;
			Controller()
			{
                            // When the context object is absent, the controller is never
                            // registered with a central manager.
                            dataObjectsCentralManager = getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
                            if(dataObjectsCentralManager != null)
                            {
                            IDataObjectsCentralManager dManager = (IDataObjectsCentralManager)dataObjectsCentralManager.getObject();
                            dManager.addDataObjectController(this);
                            }
			}

                        public boolean handles(Object dataObject)
                        {
                            return dataObject instanceof ClassRelationIMP;
                        }

                        /**
                         * Rebuilds an equivalent on-demand relation in this manager. Classes and
                         * class views are looked up again here by name, while expressions,
                         * constraints and the transition view are reused as they are. The type
                         * from generateRelationType selects the shape. A missing class or view
                         * throws; missing keys or constraints return null without creating
                         * anything; an existing name is rejected by saveRelation.
                         */
                        public Object saveDataObject(Object dataObject) throws CDataObjectException
                        {
                            Object savedObject = null;
			ClassRelationIMP relationObject = (ClassRelationIMP)dataObject;
			String relationName = relationObject.name;
			int relationType = relationObject.getClassRelationData().generateRelationType();
			CClass sourceClass = relationObject.sourceClass != null ? classManager.getClass(relationObject.sourceClass.getName()) : null;
			CClass destinationClass = relationObject.destinationClass != null ? classManager.getClass(relationObject.destinationClass.getName()) : null;
			CClassView sourceClassView = relationObject.sourceClassView != null ? classViewManager.getClassView(relationObject.sourceClassView.getName()) : null;
			CClassView destinationClassView = relationObject.destinationClassView != null ? classViewManager.getClassView(relationObject.destinationClassView.getName()) : null;
			IView transView = relationObject.transView;
			 
			CSQLExpression sourcePK = relationObject.sourcePK;
			CSQLExpression destinationPK = relationObject.destinationPK;
			 
			CSQLConstraint joinTCConstraint = relationObject.joinConstraint; 
			CSQLConstraint sourceConstraint = relationObject.sourceConstraint;
			CSQLConstraint destinationConstraint = relationObject.destinationConstraint;
			 
			String sqlString = relationObject.transSQLSelectString;
			try
			{
				// class view to class
				if(relationType == CClassRelationData.CLASS_VIEWS_ON_LEFT)
				{
					if(sourceClassView == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Source Class View is Missing"));
						throw exception;
					}
					if(destinationClass == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Destination Class is Missing"));
						throw exception;
					}
					if(sourceClassView == null || destinationClass == null || destinationPK == null)
					return null;
					savedObject = createRelation(relationName, sourceClassView, destinationClass, destinationPK, true);
				}
				// class to class through a transition view
				else if(relationType == CClassRelationData.TYPICAL)
				{
					if(sourceClass == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Source Class is Missing"));
						throw exception;
					}
					if(destinationClass == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Destination Class is Missing"));
						throw exception;
					}
					// When a built transition view is available, its SQL is composed back into
					// text. Otherwise the kept SQL string is used, and if that is also missing,
					// null is returned.
					if(sourceClass == null || sourcePK == null || transView == null ||
					destinationClass == null || destinationPK == null)
					{
						if(sourceClass == null || sourcePK == null || sqlString == null ||
						destinationClass == null || destinationPK == null) return null;
						savedObject = createRelation(relationName,sourceClass,sourcePK,sqlString,
						destinationClass, destinationPK, true);
					}
					else
					{
						 
						CSQLSelect sqlSelect = transView.getSQLView().composeSQLSelect();
						 
						String SQLTransString;
						try
						{
							SQLTransString = sqlComposer.composeSQL(sqlSelect);
						}
						catch(Exception e)
						{
							CClassRelationManagerException exception = new CClassRelationManagerException();
							exception.setMessage(CI18n.getString("Couldn't Create String Form SQL Statement"));
							exception.setMessageDetail(CI18n.getString("Couldn't Create String From SQL Statement"));
							throw exception;
						}
						savedObject = createRelation(relationName,sourceClass,sourcePK,SQLTransString,
						destinationClass, destinationPK, true);
					}
				}
				// class to class view
				else if(relationType == CClassRelationData.CLASS_VIEWS_ON_RIGHT)
				{
					if(sourceClass == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Source Class is Missing"));
						throw exception;
					}
					if(destinationClassView == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Destination Class View is Missing"));
						throw exception;
					}
					if(sourceClass == null || sourcePK == null || destinationClassView == null)
					return null;
					savedObject = createRelation(relationName,sourceClass,sourcePK,destinationClassView, true);
				}
				// joined class views
				else if(relationType == CClassRelationData.DOUBLE_CLASS_VIEWS_SINGLE_JOIN)
				{
					if(sourceClassView == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Source Class View is Missing"));
						throw exception;
					}
					if(destinationClassView == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Destination Class View is Missing"));
						throw exception;
					}
					if(sourceClassView == null || joinTCConstraint == null ||
					destinationClassView == null) return null;
					savedObject = createRelation(relationName,sourceClassView,destinationClassView,
					joinTCConstraint, true);
				}
				// class view to class view through a transition view
				else if(relationType == CClassRelationData.DOUBLE_CLASS_VIEWS_RELATION_TABLE)
				{
					if(sourceClassView == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Source Class View is Missing"));
						throw exception;
					}
					if(destinationClassView == null)
					{
						CClassRelationManagerException exception = new CClassRelationManagerException();
						exception.setMessage(CI18n.getString("Destination Class View is Missing"));
						throw exception;
					}
					// When a built transition view is available, its SQL text is used and returned
					// at once. Otherwise control falls through to the creation below, which uses
					// the kept SQL string, or returns null if it is missing.
					if(sourceClassView == null || sourceConstraint == null || transView == null ||
					destinationClassView == null || destinationConstraint == null)
					{
						if(sourceClassView == null || sourceConstraint == null || sqlString == null ||
						destinationClassView == null || destinationConstraint == null)
						return null;
					}
					else
					{
						CSQLSelect sqlSelect =
						transView.getSQLView().composeSQLSelect();
						String SQLTransString;
						try
						{
							SQLTransString = sqlComposer.composeSQL(sqlSelect);
						}
						catch(Exception e)
						{
							CClassRelationManagerException exception = new CClassRelationManagerException();
							exception.setMessage(CI18n.getString("Couldn't Create String Form SQL Statement"));
							exception.setMessageDetail(CI18n.getString("Couldn't Create String From SQL Statement"));
							throw exception;
						}
						savedObject = createRelation(relationName,sourceClassView,sourceConstraint,
						SQLTransString,destinationClassView, destinationConstraint, true);
						return savedObject;
					}
					 
					savedObject = createRelation(relationName,sourceClassView,sourceConstraint,
					sqlString,destinationClassView, destinationConstraint, true);
				}
			} catch(Exception e) {
				// Every failure becomes a CDataObjectException naming the relation through
				// toString, which is its name, with the original message as detail.
				CDataObjectException dataObjectException = new CDataObjectException();
				dataObjectException.setMessage(CI18n.getString("Can't Add the Class Relation {0} to the list",dataObject.toString()));
				dataObjectException.setMessageDetail(e.getMessage());
				throw dataObjectException;
			}
			return savedObject;
                        }

                        /**
                         * Results keep the input order, a skipped relation leaves a null entry,
                         * and the first failure aborts the rest.
                         */
                        public Object[] saveDataObjects(Object[] dataObjects) throws CDataObjectException
                        {
                            Object savedObjects[] = new Object[dataObjects.length];
                            for(int i = 0 ; i< dataObjects.length ; i++)
                            {
                                savedObjects[i] = saveDataObject(dataObjects[i]);
                            }
                            return savedObjects;
                        }

                        /**
                         * A null object counts as defined. Otherwise a relation with the same
                         * name, source and destination must be registered, and the central manager
                         * must report every dependency as defined.
                         */
                        public boolean isDataObjectDefined(Object dataObject) throws CDataObjectException
                        {
                            ClassRelationIMP relationObject = (ClassRelationIMP)dataObject;
                             if(relationObject == null) 
				return true;
                            if(findRelation(relationObject.getName(),relationObject.getSourceClass(),
                            relationObject.getDestinationClass()) == null)
                                return false;
                            Object dependencies[] = getDependencies(dataObject);
			if(dependencies == null) return false;
			for (int i = 0, max = dependencies.length; i < max ;i++)
        		{
				IDataObjectsCentralManager dManager = (IDataObjectsCentralManager)dataObjectsCentralManager.getObject();
				if (!dManager.isDataObjectDefined(dependencies[i]))
				return false;
			}
			return true;
                        }

                        /**
                         * Uses the relation's raw fields rather than names resolved again, plus
                         * its defaults data when the defaults manager knows the name. The result
                         * is an array, possibly empty.
                         */
                        public Object[] getDependencies(Object dataObject) throws CDataObjectException
                        {
			ClassRelationIMP relationObject = (ClassRelationIMP)
			dataObject;
			CClass sourceClass = relationObject.sourceClass;
			CClass destinationClass = relationObject.destinationClass;
			CClassView sourceClassView = relationObject.sourceClassView;
			CClassView destinationClassView = relationObject.destinationClassView;
			ArrayList dependecnies = new ArrayList();
			if(sourceClass != null)
			dependecnies.add(sourceClass);
			if(destinationClass != null)
			dependecnies.add(destinationClass);
			if(sourceClassView != null)
			dependecnies.add(sourceClassView);
			if(destinationClassView != null)
                        dependecnies.add(destinationClassView);
                        if(defaultsRelationManager != null)
			{
				CClassRelationDefaultsData relationsData = defaultsRelationManager.getClassRelationDefaultsData(relationObject.getName());
				if(relationsData != null)
				{
					dependecnies.add(relationsData);
				}
			}
                        return dependecnies.toArray();
                        }

	}
}
