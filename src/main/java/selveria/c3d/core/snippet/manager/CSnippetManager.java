package selveria.c3d.core.snippet.manager;

import selveria.c3d.core.database.CDeleteRangeRequest;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.manager.ISecurityManager;
import selveria.c3d.core.snippet.exception.CSnippetAgentException;
import selveria.c3d.core.snippet.sql.agent.CSQLSnippetAgent;

import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetManagerEvent;
import com.selveria.c3d.core.snippet.CSnippetManagerException;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetParameterIMP;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;
import com.selveria.c3d.core.snippet.ISnippetManagerListener;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.thread.IThread;
import com.selveria.c3d.core.thread.IThreadController;
import com.selveria.c3d.core.thread.IThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A concrete Snippet Manager that implements ISnippetManager interface
 * @see ISnippetManager
 */
public class CSnippetManager extends CAppObject implements ISnippetManager{

	/**
	 * Property of a private XMLModuleBinder
	 */
	private IXMLModuleBinder xmlModuleBinder;
	/**
	 * Snippets keyed by name, so a second snippet with the same name replaces the first unless
	 * createSnippet is used, which returns the existing one instead.
	 */
	private HashMap<String,CSnippet> snippets = new HashMap(10, .5f); 
	private HashMap<String,ISnippetAgent> typesToAgentsMap = new HashMap();
	/**
	 * A private Table of listeners registered with this Snippet Manager
	 */
	private ArrayList<ISnippetManagerListener> listeners = new ArrayList();
	private String tableKey = "snippet";
	private boolean isDirectSave;
	private BindableObject bindableObject = new BindableObject(CSnippetData.class,tableKey,"snippets",new Mapper());
	/**
	 * A private IExceptionManager
	 */
	private IExceptionManager exceptionManager;
	private ICatalog catalog;
	private ISecurityManager securityManager;
	/**
	 * A private IDBEngine
	 */
	private IDBEngine dbEngine;
	private IThreadManager threadManager;
	private IExportableBindableObjectsManager exportableBindableObjectsManager;
	
	/**
	 * The Constructor for the CSnippetManager Class
	 */
	public CSnippetManager(){
		
	}
	
	public void init() throws Exception{
		super.init();
		xmlModuleBinder = getObject(IXMLModuleBinder.class);
		catalog = getObject(ICatalog.class);
		exportableBindableObjectsManager =getObject(IExportableBindableObjectsManager.class);
		securityManager =getObjectNoError(ISecurityManager.class);
		dbEngine = getObjectNoError(IDBEngine.class);
		threadManager = getObjectNoError(IThreadManager.class);
		exceptionManager = getObjectNoError(IExceptionManager.class);
		CReaderObject ro = getCurrentReaderObject();
		if(ro != null){
			String attr = ro.getAttribute("directsave");
			// Only a case-insensitive "true" enables direct save; a missing attribute or reader
			// object leaves it false.
			isDirectSave = attr != null && attr.equalsIgnoreCase("true")?true:false;
		}
	}
	
	public void start() throws Exception{
		super.start();
		catalog.addCatalogHandler(new ICatalogHandler(){
			public void postFree() throws Exception
			{
			}
			public void postRead() throws Exception
			{
				// Security is applied after reading, so snippets the security manager lists as
				// dependent objects are removed from what was just loaded.
				applySecurity();
			}
			public void postWrite() throws Exception
			{
			}
			public void preFree() throws Exception{
				
			}
			
			public void preRead() throws Exception
			{
			}
			public void preWrite() throws Exception
			{
			}
			
			// reset announces every removal before clearing, so listeners see event 1 for each
			// snippet.
			public void free() throws Exception{
				reset();
			}

			public void read() throws Exception
			{
				readData();
			}
			
			// Without direct save, the whole snippet set is written when the catalog is written;
			// with direct save each create and remove has already been persisted.
			public void write() throws Exception
			{
				if(!isDirectSave)
					saveData();
			}
			
			// Timeline deletion only touches the store in direct-save mode.
			public void delete(String timelineID) throws Exception
			{
				if(isDirectSave)
					deleteTimelineObjects(timelineID);
			}
			
		},20);
		// The data-object controller and both bindable-object registrations happen only at start,
		// after the catalog handler is added.
		addController();
		xmlModuleBinder.register(bindableObject);
		exportableBindableObjectsManager.registerBindableObject(bindableObject);
	}
	
	private void readData() throws CSnippetManagerException{
		Object[] objs = null;
		try{
			objs = xmlModuleBinder.load(bindableObject);
		}
		catch(Exception x){
			CSnippetManagerException me = new CSnippetManagerException();
			me.setMessage("Error loading snippets");
			me.setPreviousException(x);
			throw me;
		}
		Exception ex = null;
		// Entries that are not CSnippetData are skipped. The first entry that fails stops the load
		// with an exception, and snippets already added stay in the map.
		for (int i = 0; objs != null && i < objs.length; i++){	
			try{
				if(!(objs[i] instanceof CSnippetData))
					continue;
					CSnippetData data = (CSnippetData)objs[i];
					CSnippet s = new CSnippetIMP(data.getName(), data.getType(),data.getCaption(),data.getDescription(),data.getProperties(),data.getParameters());
					snippets.put(s.getName(),s);
					// Event 0 is fired when a snippet enters the map; event 1 when it leaves.
					fireSnippetEvent(CSnippetManagerEvent.SNIPPET_ADDED,s);
			}
			catch(Exception x){
				ex = x;
			}
			if(ex != null){
				CSnippetManagerException me = new CSnippetManagerException();
				me.setMessage("Some or All snippets were not properly loaded");
				me.setPreviousException(ex);
				throw me;
			}
		}
	}
	
	private void applySecurity(){
		if(securityManager == null)
			return;
		// Without a security manager nothing is filtered. Every returned object must be a
		// CSnippet, or the cast fails.
		Object[] objs = securityManager.getDependentObjects("SNIPPETS");
		if(objs != null && objs.length > 0){
			for(int i = 0; i < objs.length;i++){
				CSnippet snippet = (CSnippet)objs[i];
				snippets.remove(snippet.getName());
				fireSnippetEvent(CSnippetManagerEvent.SNIPPET_REMOVED,snippet);
			}
		}
	}
	
	private void saveData() throws CSnippetManagerException{
		CSnippet[] snippetsArray = getSnippets();
		// An empty map writes nothing, so the previous save is left as it was.
		if (snippetsArray == null || snippetsArray.length == 0)
			return;

		Object[] snippetsData = new CSnippetData[snippetsArray.length];
		for (int i = 0; i < snippetsArray.length; i++){
			snippetsData[i] = new CSnippetData(
					snippetsArray[i].getName(),
					snippetsArray[i].getType(),
					snippetsArray[i].getCaption(),
					snippetsArray[i].getDescription(),
					snippetsArray[i].getProperties(),
					snippetsArray[i].getParameters());
		}
		try{
			xmlModuleBinder.save(bindableObject,snippetsData);
		}
		catch(Exception x){
			CSnippetManagerException me = new CSnippetManagerException();
			me.setMessage("Error saving snippets");
			me.setPreviousException(x);
			throw me;
		}
	}

	private void reset(){
		CSnippet[] snippetsArray = getSnippets();
		if(snippetsArray != null && snippetsArray.length > 0){
			for(CSnippet snippet : snippetsArray){
				fireSnippetEvent(CSnippetManagerEvent.SNIPPET_REMOVED,snippet);
			}
		}
		snippets.clear();
	}

	private void deleteTimelineObjects(String timelineID) throws Exception{
		try{
		CSQLTableName table = catalog.getSQLTableName(tableKey);
		// Nothing is deleted when the snippet table key has no mapping or the table is not present
		// in the database.
		if(table == null)
			return;
		String[] tableNames = dbEngine.getTableNames(table.getTableName(),3);
		if(tableNames == null || tableNames.length == 0)
			return ;
		CSQLTableSourceString fromTable = new CSQLTableSourceString(table);
		CSQLSelect select = new CSQLSelect();
		select.setDistinct(true);
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));
		select.addFrom(fromTable);
		CSQLFieldExpression field = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
		CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(150));
		value.setValue(timelineID);
		CSQLConstantExpression expression = new CSQLConstantExpression(value);
		CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(field,CSQLComparisonOperator.EQUALS,expression);
		select.setWhere(compareConstraint);
		// Ids are read before the delete runs, so the matching snippets can be dropped from the
		// map and announced first.
		IResultSet result = dbEngine.executeQuery(select);
		try{
		while(result.next()){
			String id = result.getString(1);
			CSnippet snippet = snippets.get(id);
			snippets.remove(id);
			fireSnippetEvent(CSnippetManagerEvent.SNIPPET_REMOVED,snippet);
		}
		}finally{
		result.close();
		}
		CSQLDelete delete = new CSQLDelete(fromTable);
		// The same timeline constraint is reused, so exactly the rows selected above are deleted.
		delete.setWhereClause(compareConstraint);
		dbEngine.executeUpdate(delete);
		}
		catch(Exception x){
			CSnippetManagerException me = new CSnippetManagerException();
			me.setMessage("Error Deleting Snippets");
			me.setPreviousException(x);
			throw me;
		}
	}
	private void addController(){
		new Controller();
	}
	
	private class Controller implements IDataObjectController{
		private IDataObjectsCentralManager dataObjectsCentralManager;
		private Controller(){
			// The controller registers itself only when a central data-object manager exists;
			// otherwise it has no effect.
			dataObjectsCentralManager = getObjectNoError(IDataObjectsCentralManager.class);
			if(dataObjectsCentralManager != null)
				dataObjectsCentralManager.addDataObjectController(this);
		}
		
		public Object[] getDependencies(Object dataObject)
		throws CDataObjectException{
			return null;
		}
		
		public boolean handles(Object dataObject){
			if(dataObject instanceof CSnippet)
				return true;
			return false;
		}
		
		public boolean isDataObjectDefined(Object dataObject)
		throws CDataObjectException{
			// A null data object counts as defined.
			if(((CSnippet)dataObject) == null)
				return true;
			return (getSnippet(((CSnippet)dataObject).getName()) == null ? false : true);
		}
		
		public Object saveDataObject(Object dataObject)
		throws CDataObjectException{
			try{
				CSnippet snippet = (CSnippet)dataObject;
				CSnippetData snippetData = new CSnippetData(snippet.getName(),
						snippet.getType()	,
						snippet.getCaption(),
						snippet.getDescription(),
						snippet.getProperties(),
						snippet.getParameters()
				);
				// Saving goes through createSnippet, so a snippet whose name already exists
				// returns the existing instance without updating it.
				return createSnippet(snippetData);
			}
			catch(Exception x){
				CDataObjectException me = new CDataObjectException();
				me.setMessage(x.getMessage());
				me.setPreviousException(x);
				throw me;
			}
		}
		
		public Object[] saveDataObjects(Object[] dataObjects)
		throws CDataObjectException{
			// The result keeps the input order, one saved snippet per input element.
			Object[] savedSnippets = new Object[dataObjects.length];
			for(int i = 0; i < dataObjects.length;i++){
				savedSnippets[i] = saveDataObject(dataObjects[i]);
			}
			return savedSnippets;
		}
	}
	/**
	 * A utility method to fire an event to all the SnippetManagerListeners registered
	 * with this Snippet Manager object
	 * @param eventID Identifier of an event
	 * @param snippet A CSnippet object to be passed along with the event
	 * @see ISnippetManagerListener
	 */
	private void fireSnippetEvent(int eventID,CSnippet snippet){
		CSnippetManagerEvent snippetEvent = new CSnippetManagerEvent(eventID,snippet);
		// Listeners are called on the caller's thread in registration order; an exception from one
		// stops the rest.
		for(int i = 0; i < listeners.size(); i++){
			listeners.get(i).snippetEventFired(snippetEvent);
		}
	}
	
	/**
	 * Returns a new instance of CSnippetData built from a CSnippet object passed to the method
	 * @param snippet A CSnippet object to be converted to a CSnippetData object
	 * @return A CSnippetData object
	 * @see CSnippet
	 * @see CSnippetData
	 */
	public CSnippetData toData(CSnippet snippet)
	{
		return new CSnippetData(
				snippet.getName(),
				snippet.getType(),
				snippet.getCaption(),
				snippet.getDescription(),
				snippet.getProperties(),
				snippet.getParameters());
	}

	public CSnippet createSnippet(CSnippetData snippetData) throws CSnippetManagerException
	{
		if(snippetData == null){
			CSnippetManagerException e = new CSnippetManagerException();
			e.setMessage(CI18n.getString("Error Creating Snippet. Reason: Null Snippet Data"));
			throw e;
		}
		// An existing snippet with the same name is returned unchanged, and the new data is
		// neither stored nor announced.
		if(snippets.get(snippetData.getName()) != null)
			return snippets.get(snippetData.getName());
		
		CSnippetIMP newSnippet = new CSnippetIMP(snippetData.getName(),
				snippetData.getType(),
				snippetData.getCaption(),
				snippetData.getDescription(),
				snippetData.getProperties(),
				snippetData.getParameters());
		
		// In direct-save mode the store is written before the map, so a failed save leaves the map
		// and listeners untouched.
		if(isDirectSave){
			try{
				xmlModuleBinder.save(bindableObject,new Object[]{snippetData});
			}
			catch(Exception x){
				CSnippetManagerException me = new CSnippetManagerException();
				me.setPreviousException(x);
				me.setMessage(CI18n.getString("Error saving snippets to database"));
				throw me;
			}
		}
		snippets.put(snippetData.getName(),newSnippet);
		fireSnippetEvent(CSnippetManagerEvent.SNIPPET_ADDED,newSnippet);
		return newSnippet;
	}

	public CSnippet removeSnippet(CSnippet s) throws CSnippetManagerException
	{
		// In direct-save mode the stored copy is deleted first; a failure leaves the snippet in
		// the map. The store delete is attempted even if the name is not in the map.
		if(isDirectSave){
			try{
				CSnippetData snippetData =  new CSnippetData(s.getName(),
						s.getType(),
						s.getCaption(),
						s.getDescription(),
						s.getProperties(),
						s.getParameters());
				xmlModuleBinder.delete(bindableObject,new Object[]{snippetData});
			}
			catch(Exception x){
				CSnippetManagerException me = new CSnippetManagerException();
				me.setPreviousException(x);
				me.setMessage(CI18n.getString("Error deleting snippet"));
				throw me;	
			}
		}
		CSnippet snippet = snippets.remove(s.getName());
		// Returns null, and fires no event, when no snippet had that name.
		if(snippet != null){
			fireSnippetEvent(CSnippetManagerEvent.SNIPPET_REMOVED,snippet);
			return snippet;
		}
		return null;
	}

	public Object executeSnippet(CSnippet snippet, Object[][] params)  throws CSnippetManagerException
	{
		return executeSnippet(snippet,params,false);
	}

	public Object executeSnippet(CSnippet snippet, Object[][] params, boolean multiThread) throws CSnippetManagerException
	{
		// Agents are looked up by an exact, case-sensitive type key, unlike getSnippetsOfType,
		// which matches types ignoring case.
		ISnippetAgent agent = typesToAgentsMap.get(snippet.getType());
		if(agent == null){
			CSnippetManagerException e = new CSnippetManagerException();
			e.setMessage(CI18n.getString("Unable to locate agent for the required snippet"));
			throw e;
		}
		try{
			// Background execution needs a thread manager; when none is available the snippet runs
			// synchronously here even if multiThread is true.
			if(multiThread && threadManager != null){
				// The thread name is the snippet name plus the current time in milliseconds, e.g.
				// "report" becomes "report1700000000000". The caller gets null at once and the
				// agent's result is discarded.
				threadManager.createThread(snippet.getName()+System.currentTimeMillis(),new ExecuteSnippetThread(agent,snippet,params));
				return null;
			}
			else
				return agent.executeSnippet(snippet,params);
		}catch(CSnippetAgentException x){
			throw wrapAgentException(x);
		}
		
	}
	
	public Object executeSnippet(CSnippet snippet, String tableName, String colName, boolean isPreview,ArrayList<CDeleteRangeRequest> deleteObjectRange)
	throws CSnippetManagerException{
		ISnippetAgent agent = typesToAgentsMap.get(snippet.getType());
		if(agent == null){
			CSnippetManagerException e = new CSnippetManagerException();
			e.setMessage(CI18n.getString("Unable to locate agent for the required snippet"));
			throw e;
		}
		try{
			// Only the SQL snippet agent supports table-based execution; any other agent type
			// yields null.
			if(agent instanceof CSQLSnippetAgent.SQLSnippetAgent)
				return ((CSQLSnippetAgent.SQLSnippetAgent)agent).executeSnippet(snippet,tableName, colName,deleteObjectRange);
			}catch(CSnippetAgentException x){
			throw wrapAgentException(x);
		}
		return null;
	}
	/** An agent's failure as this manager reports it. */
	private static CSnippetManagerException wrapAgentException(CSnippetAgentException x){
		CSnippetManagerException my = new CSnippetManagerException();
		my.setPreviousException(x);
		my.setMessage(x.getMessage()+" (Snippet Exception)");
		my.setMessageDetail(x.getMessageDetail());
		return my;
	}
	class ExecuteSnippetThread implements IThread{
		ISnippetAgent agent;
		CSnippet snippet;
		Object[][] params;
		boolean loop;
		ExecuteSnippetThread(ISnippetAgent agent, CSnippet snippet, Object[][] params){
			this.agent = agent;
			this.snippet = snippet;
			this.params = params;
			loop = true;
		}
		public boolean doLoop(){
			return loop;
		}
		public void initThread(IThreadController threadController){
			
		}
		/**
		 * Runs the snippet once. The finally block clears loop, so doLoop returns false after the
		 * first pass whether or not the agent failed.
		 */
		public void loop(){
			try{
				agent.executeSnippet(snippet,params);
			}catch(CSnippetAgentException x){
				// Agent failures on the background thread are only reported when an exception
				// manager exists; otherwise they are dropped.
				if(exceptionManager != null){
					exceptionManager.throwException(wrapAgentException(x));
				}
			}finally{
				loop = false;
			}
		}
		public void stopThread(){}
	}
	
	
	public CSnippetParameter createSnippetParameter(String name, String value)
	{
		return new CSnippetParameterIMP(name,value);
	}

	public CSnippetParameter createSnippetParameter(String name, String value, String description)
	{
		return new CSnippetParameterIMP(name,value,description);
	}

	public CSnippetParameter createSnippetParameter(String name, String value, String description, String type)
	{
		return new CSnippetParameterIMP(name,value,description,type);
	}
	
	public CSnippet[] getSnippetsOfType(String type)
	{
		// Returns null, not an empty array, when there are no snippets or none matches the type.
		if(snippets.size() == 0)
			return null;
		Iterator<String> keysItr = snippets.keySet().iterator();
		ArrayList<CSnippet> snippetsList = new ArrayList(snippets.size());
		CSnippet snippet;
		while(keysItr.hasNext()){
			snippet = snippets.get(keysItr.next());
			// Type comparison ignores case.
			if(snippet != null && snippet.getType().equalsIgnoreCase(type)){
				snippetsList.add(snippet);
			}
		}
		if(snippetsList.size() == 0)
			return null;
		CSnippet[] allSnippets = new CSnippet[snippetsList.size()];
		snippetsList.toArray(allSnippets);
		return allSnippets;
	}

	public CSnippet getSnippet(String snippetName)
	{
		return snippets.get(snippetName);
	}

	public String[] getSnippetTypes()
	{	
		if(typesToAgentsMap.size() == 0)
			return null;
		ArrayList<String> types = new ArrayList(typesToAgentsMap.size());
		Iterator<String> keysItr = typesToAgentsMap.keySet().iterator();
		while(keysItr.hasNext()){
			String type = keysItr.next();
			ISnippetAgent agent = typesToAgentsMap.get(type);
			// Silent agents are hidden from the list of offered types.
			if(agent != null && agent.isSilentSnippetAgent() == false)
				types.add(type);
		}
		// Returns null when every registered agent is silent.
		if(types.size() == 0)
			return null;
		String[] typesArray = new String[types.size()];
		types.toArray(typesArray);
		return typesArray;
	}

	public CSnippet[] getSnippets()
	{
		// Returns null when empty. The array order follows HashMap iteration and is not defined.
		if(snippets.size() == 0)
			return null;
		CSnippet[] allSnippets = new CSnippet[snippets.size()];
		Iterator<String> keysItr = snippets.keySet().iterator();
		int i = 0;
		while(keysItr.hasNext()){
			allSnippets[i] = snippets.get(keysItr.next());
			i++;
		}
		return allSnippets;
	}

	public ISnippetAgent getSnippetAgent(String type)
	{
		return typesToAgentsMap.get(type);
	}

	public void registerSnippetAgent(ISnippetAgent agent, String type)
	{
		// One agent per type; registering again for a type replaces the earlier agent.
		typesToAgentsMap.put(type,agent);
	}
	public void unregisterSnippetAgent(ISnippetAgent agent, String type)
	{
		// Removes only when the registered agent is this same instance, so a replacement agent for
		// the type is kept.
		if(typesToAgentsMap.get(type) == agent){
			typesToAgentsMap.remove(type);
		}
	}
	public void addSnippetManagerListener(ISnippetManagerListener listener)
	{
		listeners.add(listener);
	}

	public void removeSnippetManagerListener(ISnippetManagerListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * A concrete implementation of CSnippet
	 */
	private class CSnippetIMP extends CSnippet implements Comparable{
		
		private String name;
		private String type;
		private String caption;
		private String description;
		private CSnippetProperty[] properties;
		private CSnippetParameter[] parameters;
		private boolean isThreaded;
		
		/**
		 * The Constructor for the CSnippetIMP Class
		 * @param name A String representing the name of the snippet
		 * @param type A String representing the type of the snippet
		 */
		public CSnippetIMP(String name, String type){
			setName(name);
			setType(type);
			// Snippets built with only a name and type are not threaded and have no caption,
			// description, properties or parameters.
			setThreaded(false);
		}
		
		/**
		 * The Constructor for the CSnippetIMP Class
		 * @param name A string representing the name of the snippet
		 * @param type A string representing the type of the snippet
		 * @param caption A string representing the caption of the snippet
		 * @param description A string representing the description of the snippet
		 * @param properties An array of snippet properties
		 * @param parameters An array of snippet parameters
		 */
		public CSnippetIMP(String name,
				String type,
				String caption,
				String description,
				CSnippetProperty[] properties,
				CSnippetParameter[] parameters){
			this(name,type,caption,description,properties,parameters,false);
			
		}
		
		/**
		 * The Constructor for the CSnippetIMP Class
		 * @param name A string representing the name of the snippet
		 * @param type A string representing the type of the snippet
		 * @param caption A string representing the caption of the snippet
		 * @param description A string representing the description of the snippet
		 * @param properties An array of snippet properties
		 * @param parameters An array of snippet parameters
		 * @param isThreaded A boolean representing whether the snippet is threaded
		 */
		public CSnippetIMP(String name,
				String type,
				String caption,
				String description,
				CSnippetProperty[] properties,
				CSnippetParameter[] parameters, boolean isThreaded){

			setName(name);
			setType(type);
			setCaption(caption);
			setDescription(description);
			setProperties(properties);
			setParameters(parameters);
			setThreaded(isThreaded);
		}
		
		/**
		 * Method returns a String representation of the Snippet Object
		 */
		public String toString(){
			// The name alone serves as the display text.
			return getName();
		}	

		/**
		 * Returns the name of the Snippet
		 * @return A string representing the name of the Snippet
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the name of the Snippet
		 * @param name A string representing the name of the Snippet
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Returns the type of the Snippet
		 * @return A string representing the type of the Snippet
		 */
		public String getType() {
			return type;
		}

		/**
		 * Sets the type of the Snippet
		 * @param type A string representing the type of the Snippet
		 */
		public void setType(String type) {
			this.type = type;
		}
		
		/**
		 * Returns the caption of the Snippet
		 * @return A string representing the caption of the Snippet
		 */
		public String getCaption(){
			return caption;
		}
		
		/**
		 * Sets the caption of the Snippet
		 * @param caption A string representing the caption of the Snippet
		 */
		public void setCaption(String caption){
			this.caption = caption;
		}
		
		/**
		 * Returns the description of the Snippet
		 * @return A string representing the description of the Snippet
		 */
		public String getDescription(){
			return description;
		}
		
		/**
		 * Sets the description of the Snippet
		 * @param description A string representing the description of the Snippet
		 */
		public void setDescription(String description){
			this.description =  description;
		}
		
		/**
		 * Returns an array of Snippet Properties
		 * @return CSnippetProperties An Array of Snippet Properties
		 * @see CSnippetProperty
		 */
		public CSnippetProperty[] getProperties(){
			return properties;
		}

		/**
		 * Sets an Array of Snippet Properties
		 * @param properties
		 * @see CSnippetProperty
		 */
		public void setProperties(CSnippetProperty[] properties){
			this.properties = properties;
		}
		
		/**
		 * Returns an array of Snippet Params
		 * @return CSnippetParameters An Array of CSnippetParameter
		 * @see CSnippetParameter
		 */
		public CSnippetParameter[] getParameters(){
			return parameters;
		}

		/**
		 * Sets an Array of CSnippetParameters
		 * @param parameters
		 * @see CSnippetParameter
		 */
		public void setParameters(CSnippetParameter[] parameters){
			this.parameters = parameters;
		}
		
		/**
		 * Returns the boolean value representing whether the Snippet is threaded 
		 * @return A boolean value representing whether the Snippet is threaded 
		 */
		public boolean isThreaded(){
			return isThreaded;
		}
		
		/**
		 * Sets a boolean value representing whether the Snippet is threaded 
		 */
		public void setThreaded(boolean isThreaded){
			this.isThreaded = isThreaded;
		}
		
		/**
		 * Method compares the current Snippet name with the name of the Object passed
		 */
		public int compareTo(Object o){
			// Orders by name ignoring case. It throws NullPointerException if either name is null,
			// and ClassCastException for objects that are not CSnippetIMP.
			return name.toLowerCase().compareTo(((CSnippetIMP)o).getName().toLowerCase());
		}
	}
	
}
