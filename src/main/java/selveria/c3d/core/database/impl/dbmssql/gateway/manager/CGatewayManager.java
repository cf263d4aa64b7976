package selveria.c3d.core.database.impl.dbmssql.gateway.manager;

import selveria.c3d.core.common.field.CSQLFieldIMP;
import selveria.c3d.core.database.impl.dbmssql.base.IMSSQLDBCreator;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.CGatewayData;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.CGatewayIMP;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.CGatewayTableData;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerAdapter;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerHelper;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.IMSSQLGatewayManager;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CXMLTableBinderException;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.gateway.CGateway;
import com.selveria.c3d.core.gateway.CGatewayManagerEvent;
import com.selveria.c3d.core.gateway.CGatewayManagerException;
import com.selveria.c3d.core.gateway.IGatewayManagerListener;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatementStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps gateways in memory for the open project and persists them through an XML table handler.
 * Gateways are keyed by upper-cased name, and each gateway's tables sit in a per-gateway map keyed
 * by upper-cased table name. Listeners get event 0 when a gateway enters the map, 1 when it
 * leaves, 10 when a gateway table is added and 11 when one is removed.
 */
public class CGatewayManager extends CAppObject implements IMSSQLGatewayManager{
	private IContextObject dbEngine;
	private IContextObject serverManager;
	private IContextObject xmlTableBinder;
	private IContextObject dbCreator;
	private IContextObject projectManager;
	private IContextObject exceptionManager;
	private HashMap gatewaysMap=new HashMap();
	/**
	 * Keyed by the Gateway object itself, not by its name; each value is a HashMap of upper-cased
	 * table name to CSQLGatewayTableIMP.
	 */
	private HashMap gatewayTablesMap=new HashMap();
	private HashMap linkserverAdapters=new HashMap();
	private CSQLTableName gatewayTableName=new CSQLTableName("gateways",false);
	private IXMLTableHandler gatewayTableHandler;
	private ArrayList listeners=new ArrayList();
	/**
	 * Make the initialization of the CGatewayManager
	 * @throws Exception if their is an exception
	 */	public void init()throws Exception{
		super.init();
		dbEngine=getContextObject("DB_ENGINE");
		if(dbEngine==null){
			CObjectMissingException oe=new CObjectMissingException();
			oe.setObjectName("DB Engine");
			throw oe;
		}
		serverManager=getContextObject("SERVER_MANAGER");
		if(serverManager==null){
			CObjectMissingException oe=new CObjectMissingException();
			oe.setObjectName("Server Manager");
			throw oe;
		}
		xmlTableBinder=getContextObject("XML_TABLE_BINDER");
		if(xmlTableBinder==null){
			CObjectMissingException oe=new CObjectMissingException();
			oe.setObjectName("XML Table Binder");
			throw oe;
		}
		projectManager=getContextObject("PROJECT_MANAGER");
		if(projectManager==null){
			CObjectMissingException oe=new CObjectMissingException();
			oe.setObjectName("Project Manager");
			throw oe;
		}
		// DB_CREATOR and EXCEPTION_MANAGER are optional. Without a db creator, gateways can't be
		// created or deleted. Without an exception manager, errors in the project handler and in
		// Gateway.delete are dropped.
		dbCreator=getContextObject("DB_CREATOR");
		exceptionManager=getContextObject("EXCEPTION_MANAGER");
		//Now read adapters
		IContextObject resourceManager=getContextObject("RESOURCE_MANAGER");
		ILinkedServerAdapter lsa;
		CReaderObject ro_this=getCurrentReaderObject();
		if(ro_this!=null){
			Iterator it=ro_this.getElementsByPath("adapter");
			if(resourceManager!=null){
				while(it.hasNext()){
					ro_this=(CReaderObject)it.next();
					String classname=ro_this.getAttribute("classname");
					if(classname==null)
						continue;
					lsa=(ILinkedServerAdapter)((IResourceManager)resourceManager.
							getObject()).loadClass(classname);
					if(lsa!=null){
						// Adapter names are stored upper-cased, so lookups ignore case; a second
						// adapter with the same name replaces the first.
						linkserverAdapters.put(lsa.getName().toUpperCase(),lsa);
					}
					
				}
			}
		}
		//if there is no adapters, throw exception
		if(linkserverAdapters.size()==0){
			CInitializationException ie=new CInitializationException();
			ie.setMessage(CI18n.getString("No adapters found"));
			throw ie;
		}
	}
	/**
	 * The CGatewayManager is started
	 * @throws Exception if their is an exception
	 */	public void start()throws Exception{
		super.start();
		IProjectManager pm=(IProjectManager)(projectManager.getObject());
		// Gateways are loaded when a project opens and dropped when it closes. Errors are handed
		// to the exception manager rather than thrown, so the project still opens or closes.
		pm.addProjectHandler(new IProjectHandler(){
			public void postCloseProject(CProject arg0) throws Exception {				
			}

			public void postOpenProject(CProject arg0) throws Exception {				
			}

			public void openProject(CProject p) throws Exception {
				try{
					readData();
				}catch(Exception e){
					if(exceptionManager!=null){
						IExceptionManager em=(IExceptionManager)exceptionManager.getObject();
						em.throwException(e);
					}
				}				
			}

			public void closeProject(CProject arg0) throws Exception {
				try{
					free();
				}catch(Exception e){
					if(exceptionManager!=null){
						IExceptionManager em=(IExceptionManager)exceptionManager.getObject();
						em.throwException(e);
					}
				}				
			}			
		});
	}
	
	class GatewayMapper implements IXMLObjectMapper{

		/* (non-Javadoc)
		 * @see com.selveria.c3d.core.binder.xml.IXMLObjectMapper#getKey(java.lang.Object)
		 */
		public String getKey(Object o) {
			// Stored gateway records are keyed by gateway name; any other object gets a null key.
			if(o instanceof CGatewayData)
				return ((CGatewayData)o).getName();
			return null;
		}		
	}
	
	/**
	 * Registered once and cached until free() clears it, so the next project registers again. A
	 * failed registration returns null and is retried on the next call. The caller's try block
	 * then wraps the resulting error.
	 */
	public IXMLTableHandler getXMLTableHandler(){
		if(gatewayTableHandler==null){
			try {
				GatewayMapper gm=new GatewayMapper();
				IXMLTableBinder tb=(IXMLTableBinder)
					(xmlTableBinder.getObject());
				gatewayTableHandler=tb.register(CGatewayData.class,
						gatewayTableName,gm);
			} catch (CXMLTableBinderException e) {
				gatewayTableHandler=null;
			}
		}
		return gatewayTableHandler;
	}
	private void readData()throws CGatewayManagerException{
		IXMLTableHandler tb=getXMLTableHandler();
		try{
		Object[] gateways=tb.load();
		// A missing or empty table leaves the maps untouched.
		if(gateways==null || gateways.length<=0)
			return;
		int dim=gateways.length;
		CGatewayData gatewayData;
		for(int i=0;i<dim;i++){
			gatewayData=(CGatewayData)gateways[i];
			// The first failure stops the load. Gateways added before it stay in memory.
			addGatewayToMemory(gatewayData);			
		}
		}catch(Exception e){
			CGatewayManagerException ee=new CGatewayManagerException();
			ee.setPreviousException(e);
			ee.setMessage(CI18n.getString("Error while loading the Gateways: {0}",e.getMessage()));
			throw ee;
		}
	}
	private void saveGateway(Gateway gateway)throws CGatewayManagerException{
		try{
			CGatewayData gd=gateway.getGatewayData();
			IXMLTableHandler tb=getXMLTableHandler();
			tb.save(gd);
		}catch(Exception e){
			CGatewayManagerException ee=new CGatewayManagerException();
			ee.setMessage(CI18n.getString("Can't save Gateway: {0}",e.getMessage()));
			ee.setPreviousException(e);
			throw ee;
		}
	}
	private void deleteGateway(Gateway gateway)throws CGatewayManagerException{
		try{
			CGatewayData gd=gateway.getGatewayData();
			IXMLTableHandler tb=getXMLTableHandler();
			tb.delete(gd);
		}catch(Exception e){
			CGatewayManagerException ee=new CGatewayManagerException();
			ee.setMessage(CI18n.getString("Can't delete Gateway: {0}",e.getMessage()));
			ee.setPreviousException(e);
			throw ee;
		}
	}
	
	/**
	 * A gateway whose adapter isn't registered is skipped without error. Event 0 for the gateway
	 * fires before event 10 for each of its tables.
	 */
	private void addGatewayToMemory(CGatewayData gd)throws Exception {
		int i;
		ILinkedServerAdapter lsa=getLinkedServerAdapter(gd.getAdapterName());
		if(lsa!=null){
			Gateway gateway=new Gateway(gd);
			addGatewayToList(gateway);
			CGatewayTableData[] gtds=gd.getGatewayTables();
			int dim=gtds==null ? 0 : gtds.length;
			for(i=0;i<dim;i++){
				CSQLGatewayTable gt=gateway.createGatewayTableByData(gtds[i]);
				fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_ADDED,gateway,gt);
			}
		}		
	}

	/**
	 * Fires 11 for every table before 1 for every gateway, then empties both maps. Linked servers
	 * on the database and the stored XML records are left as they are.
	 */
	private void free() {
		Iterator it=gatewayTablesMap.values().iterator();
		CSQLGatewayTable gt;
		while(it.hasNext()){
			Map m=(Map)it.next();
			Iterator it2=m.values().iterator();
			while(it2.hasNext()){
				gt=(CSQLGatewayTable)it2.next();
				fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_REMOVED,
						gt.getGateway(),gt);
			}
		}
		gatewayTablesMap.clear();
		for(it=gatewaysMap.values().iterator();it.hasNext();){
			CGateway g=(CGateway)it.next();
			fireEvent(CGatewayManagerEvent.GATEWAY_REMOVED,g,null);
		}
		gatewaysMap.clear();
		gatewayTableHandler=null;
	}	
	
	
	/**
	 * Obtain the ILinkServerAdapter by its name
	 * @param adapterName the adapter name
	 * @return the ILinkServerAdapter
	 */
	public ILinkedServerAdapter getLinkedServerAdapter(String adapterName){
		// A null adapterName throws NullPointerException.
		return (ILinkedServerAdapter)linkserverAdapters.get(adapterName.toUpperCase());
	}
	
	/**
	 * Get an array of ILinkedServerAdapter
	 * @return the array of ILinkedServerAdapter
	 */	public ILinkedServerAdapter[] getLinkedServerAdapters(){
		Collection c=linkserverAdapters.values();
		int dim=c.size();
		// Returns null, not an empty array, when no adapter is registered.
		if(dim==0)
			return null;
		ILinkedServerAdapter[] adapters=new ILinkedServerAdapter[dim];
		c.toArray(adapters);
		return adapters;
	}	

	class Gateway extends CGatewayIMP{
		private CGatewayData gatewayData;
		private ILinkedServerAdapter linkedServerAdapter;
		/**
		 * Create a new gateway
		 * @param linkedServerAdapter the ILinkedServerAdapter
		 * @param gatewayName the gateway name
		 * @param ip thi IP of the host where the gateway is
		 * @param catalog the Catalog
		 * @param userName the user name
		 * @param password the password
		 * @throws CGatewayManagerException if their is an error
		 */
		public Gateway(ILinkedServerAdapter linkedServerAdapter,
				String gatewayName,String ip,
				String catalog,String userName,String password)
				throws CGatewayManagerException{
			if(dbCreator==null){
				CGatewayManagerException gme=new CGatewayManagerException();
				gme.setMessage(CI18n.getString("Db creator is missing:can't create a new gateway"));
				throw gme;
			}
			this.linkedServerAdapter=linkedServerAdapter;
			gatewayData=new CGatewayData();
			gatewayData.setAdapterName(linkedServerAdapter.getName());
			gatewayData.setName(gatewayName);
			gatewayData.setIP(ip);
			gatewayData.setCatalog(catalog);
			gatewayData.setUserName(userName);
			gatewayData.setPassword(password);
			// A null helper means no SQL is run and the gateway exists only as data.
			ILinkedServerHelper helper=linkedServerAdapter.getHelper(gatewayData);
			if(helper!=null){
				IConnection con=null;
				try{						
					IServerManager sm=(IServerManager)
						(serverManager.getObject());
					CServer s=sm.getActiveServer();							
					con=((IMSSQLDBCreator)(dbCreator.
							getObject())).createConnection(
							s.getServerAddress(),
							s.getPort());
					// Linked server first, then login; Gateway.delete removes them in the reverse
					// order.
					con.setAutoCommitConnection(false);
					String sql=helper.getAddLinkServerString();
					if(sql!=null){
						System.out.println(sql);
						con.executeUpdate(new CSQLStatementStatic(sql));
					}
					// the login statement carries the credentials, so it is not printed
					sql=helper.getAddLoginString();	
					if(sql!=null){
						con.executeUpdate(new CSQLStatementStatic(sql));
					}
					con.setAutoCommitConnection(true);
					con.closeConnection();					
				}catch(Exception e){
					if(con!=null){
						try{
							con.closeConnection();
						}catch(Exception ce){
						}
					}
					CGatewayManagerException gme=new
						CGatewayManagerException();
					gme.setMessage(CI18n.getString("Can't create Gateway: {0}",e.getMessage()));
					gme.setPreviousException(e);
					throw gme;
					}
				}
			
		}

		public Gateway(CGatewayData gatewayData)
		throws CGatewayManagerException{
			this.gatewayData=gatewayData;
			linkedServerAdapter=getLinkedServerAdapter(
					gatewayData.getAdapterName());
			if(linkedServerAdapter==null){
				CGatewayManagerException ae=new CGatewayManagerException();
				ae.setMessage(CI18n.getString("Link server adapter doesn't exists"));
				throw ae;
			}
		}
		/**
		 * Rebuilds the table list from the in-memory map on every call, so a save always writes
		 * the current tables. With no tables it stores null, not an empty array. Order follows
		 * HashMap iteration and is unspecified.
		 */
		public CGatewayData getGatewayData(){
			boolean isGotTables=false;
			CGatewayTableData gtd;
			ArrayList ar=new ArrayList();
			Map gteways=(Map)
				gatewayTablesMap.get(this);
			if(gteways!=null){
				CSQLGatewayTableIMP gw;
				for(Iterator i=gteways.values().iterator();i.hasNext();){
					gw=(CSQLGatewayTableIMP)i.next();
					gtd=gw.getGatewayTableData();	
					ar.add(gtd);
				}
				int dim=ar.size();
				if(dim!=0){
					CGatewayTableData[] gtds=new CGatewayTableData[dim];
					ar.toArray(gtds);
					gatewayData.setGatewayTables(gtds);
					isGotTables = true;
				}
			}
			if(!isGotTables) gatewayData.setGatewayTables(null);
			return gatewayData;
		}		
		
		/**
		 * Delete this gateway
		 * @throws CGatewayManagerException if their is an error
		 */		public void delete()
		throws CGatewayManagerException{
			//first delete login
			if(dbCreator==null){
				CGatewayManagerException gme=new CGatewayManagerException();
				gme.setMessage(CI18n.getString("Db creator is missing:can't delete a gateway"));
				throw gme;
			}
			ILinkedServerHelper helper=linkedServerAdapter.getHelper(gatewayData);
			if(helper!=null){
				IConnection con=null;
				try{						
					IServerManager sm=(IServerManager)
						(serverManager.getObject());
					CServer s=sm.getActiveServer();							
					con=((IMSSQLDBCreator)(dbCreator.
							getObject())).createConnection(
							s.getServerAddress(),
							s.getPort());
					// Reverse of creation: the login is removed before the linked server.
					con.setAutoCommitConnection(false);
					
					String	sql=helper.getRemoveLoginString();	
					if(sql!=null){
						con.executeUpdate(new CSQLStatementStatic(sql));
					}
					sql=helper.getRemoveLinkServerString();
					if(sql!=null){
						con.executeUpdate(new CSQLStatementStatic(sql));
					}
					con.setAutoCommitConnection(true);
					con.closeConnection();					
				}catch(Exception e){
					if(con!=null){
						try{
							con.closeConnection();
						}catch(Exception ce){
						}
					}
					CGatewayManagerException gme=new
						CGatewayManagerException();
					gme.setMessage(
							CI18n.getString("Gateway might have been deleted successfully: {0}"
									,e.getMessage()));
					if(exceptionManager!=null){
						IExceptionManager im=(IExceptionManager)
							(exceptionManager.getObject());
						im.throwException(e);
					}
				}
			}
		}
		/**
		 * Create a gateway table by table name
		 * @param gatewayTableName the gateway table name
		 * @param tableName the table name
		 * @return the CSQLGatewayTable
		 * @throws CGatewayManagerException if their is an error
		 */	public CSQLGatewayTableIMP createGatewayTableByTableName(String gatewayTableName,
				String tableName)
		throws CGatewayManagerException{					
			CSQLGatewayTableIMP gt=new CSQLGatewayTableIMP(gatewayTableName);
			gt.setTableName(tableName);
			addGatewayTable(gt);
			return gt;
		}
		/**
		 * Create a gateway table by select string
		 * @param gatewayTableName the gateway table name
		 * @param selectString the select string
		 * @return the CSQLGatewayTable
		 * @throws CGatewayManagerException if their is an error
		 */		public CSQLGatewayTableIMP createGatewayTableBySelectString(String gatewayTableName,
				String selectString)
		throws CGatewayManagerException{
			CSQLGatewayTableIMP gt=new CSQLGatewayTableIMP(gatewayTableName);
			gt.setSelectString(selectString);
			addGatewayTable(gt);
			return gt;
		}
		/**
		 * Create a Gateway Table by its CGatewayTableData
		 * @param gatewayTableData the CGatewayTableData
		 * @return the CSQLGatewayTable
		 * @throws CGatewayManagerException if their is an error
		 */	public CSQLGatewayTable createGatewayTableByData(CGatewayTableData gatewayTableData)
		throws CGatewayManagerException{			
			CSQLGatewayTableIMP gt=new CSQLGatewayTableIMP(gatewayTableData);
			addGatewayTable(gt);
			return gt;
		}
		protected void addGatewayTable(CSQLGatewayTableIMP gt){
			Map gat=(Map)gatewayTablesMap.get(this);
			if(gat==null){
				gat=new HashMap();
				gatewayTablesMap.put(this,gat);
			}
			// Table names ignore case; a table with the same name replaces the earlier one.
			gat.put(gt.getName().toUpperCase(),gt);
		}
		/**
		 * Obtain all the gateway tables of a Gateway
		 * @return an array of CSQLGatewayTable
		 */		public CSQLGatewayTable[] getGatewayTables(){
			Map m=(Map)gatewayTablesMap.get(this);
			if(m==null)
				return null;
			ArrayList a=new ArrayList();
			Iterator i=m.values().iterator();
			while(i.hasNext())
				a.add(i.next());
			int dim=a.size();
			// Returns null, not an empty array, when the gateway has no tables.
			if(dim==0)
				return null;
			CSQLGatewayTable[] ar=new CSQLGatewayTable[dim];
			a.toArray(ar);
			return ar;
		}		
		/**
		 * Obtain the Gateway name
		 * @return the Gateway name
		 */
		public String getName(){
			return gatewayData.getName();
		}		
		/**
		 * Print the Gateway as a String the gateway name
		 * @return the gateway name
		 */
		public String toString(){
			return getName();
		}
		
		class CSQLGatewayTableIMP extends CSQLGatewayTable{
			private String name;
			CSQLField[] fields;
			/**
			 * Create a gateway table
			 * @param name the gateway table name
			 */
			public CSQLGatewayTableIMP(String name){
				this.name=name;
			}
			/**
			 * A table name wins over a select string. Data with neither throws, which during
			 * readData aborts the load.
			 */
			public CSQLGatewayTableIMP(CGatewayTableData gatewayTableData)
			throws CGatewayManagerException{
				this(gatewayTableData.getName());
				//if has table name,table name
				if(gatewayTableData.getTableName()!=null){
					setTableName(gatewayTableData.getTableName());
					return;
				}
				if(gatewayTableData.getSelectString()!=null){
					setSelectString(gatewayTableData.getSelectString());
					return;
				}
				CGatewayManagerException gme=new 
					CGatewayManagerException();
				gme.setMessage(CI18n.getString("Can't create gateway table: Invalid gateway table data"));
				throw gme;
				
			}
			public CGatewayTableData getGatewayTableData(){
				CGatewayTableData gtd=new CGatewayTableData();
				gtd.setName(name);
				gtd.setTableName(tableName);
				gtd.setSelectString(selectString);
				return gtd;
			}
			private String tableName;
			private String selectString;			
			
			public String toString(){
				return getName();
			}			
			
			public void setTableName(String tableName){
				this.tableName=tableName;
			}
			public void setSelectString(String selectString)
			throws CGatewayManagerException{
				// Checked when the value is set, so stored data with a select string fails to load
				// under an adapter without pass-through.
				if(!linkedServerAdapter.doesUsePassThru()){
					CGatewayManagerException gme=new CGatewayManagerException();
					gme.setMessage(CI18n.getString("Can't use PassThru with this adapter"));
					throw gme;
				}
				this.selectString=selectString;
			}
			private String gatewaySourceString;
			private boolean isSourceStringCalculated;
			/**
			 * Obtain the source string used in the SQL Statment
			 * to consult the Gateway Table
			 * @return the source string
			 */
			public String getGatewaySourceString(){
				// Computed once. The flag also caches a null result, so the adapter is not asked
				// again, and later calls to setTableName or setSelectString don't change the
				// string.
				if(gatewaySourceString==null && !isSourceStringCalculated){
					isSourceStringCalculated=true;
					if(tableName!=null)
					gatewaySourceString=linkedServerAdapter
					.getGatewayTableStringByTableName(gatewayData,tableName);
					else
						if(selectString!=null)
							gatewaySourceString=linkedServerAdapter.
							getGatewayTableStringBySelect(gatewayData,selectString);
				}
				return gatewaySourceString;
			}

			public CGateway getGateway() {
				return Gateway.this;
			}

			public String getName() {
				return name;
			}

			public CSQLField[] getSQLFields() throws Exception {
				if(fields==null){
					CSQLSelect select=composeSQLSelect();
					// "1=0" returns no rows; the query is only for the result-set metadata that
					// describes the columns. The fields are cached after the first call.
					select.setWhere(new CSQLConstraintStatic("1=0"));
					IDBEngine dbe=(IDBEngine)(dbEngine.getObject());
					IResultSet rs=dbe.executeQuery(select);
					try{
						fields=CSQLFieldIMP.createSQLFields(this,rs.getMetaData());
					}finally{
						rs.close();
					}
				}
				return fields;				
			}

			public CSQLSelect composeSQLSelect() {	
				CSQLSelect select=new CSQLSelect();
				select.addFrom(new CSQLTableSourceString(getGatewaySourceString()));
				return select;
			}

			public IResultSet execute() throws Exception {
				IDBEngine dbe=(IDBEngine)(dbEngine.getObject());
				CSQLSelect select=composeSQLSelect();
				return dbe.executeQuery(select);
			}

			public void refresh() throws Exception {				
			}

			public boolean canRefresh() {
				return false;
			}
			
		}
		
	}	

	/**
	 * Create a Gateway
	 * @param linkedServerAdapter the ILinkedServerAdapter
	 * @param gatewayName the Gateway name
	 * @param ip the IP of the host where the gateway is
	 * @param catalog the catalog
	 * @param userName the user name
	 * @param password the user password
	 * @return the CGateway
	 * @throws CGatewayManagerException if their is an error
	 */	public CGateway createGateway(ILinkedServerAdapter linkedServerAdapter,
			String gatewayName,String ip,
			String catalog,String userName,String password)
	throws CGatewayManagerException{
		// getGateway upper-cases the name, so "Gw1" and "GW1" count as the same gateway.
		if(getGateway(gatewayName)!=null){
			CGatewayManagerException gme=new CGatewayManagerException();
			gme.setMessage(CI18n.getString("Gateway name already exists"));
			throw gme;
		}
		CGatewayData gd=new CGatewayData();
		gd.setAdapterName(linkedServerAdapter.getName());
		gd.setCatalog(catalog);
		gd.setIP(ip);
		gd.setName(gatewayName);
		gd.setPassword(password);
		gd.setUserName(userName);		
		// Order: database objects are created first, then the XML record is written, then the
		// gateway enters the map and event 0 fires.
		Gateway gateway=new Gateway(linkedServerAdapter,
				gatewayName,ip,catalog,userName,password);		
		saveGateway(gateway);
		addGatewayToList(gateway);
		return gateway;
	}
	
	private void addGatewayToList(Gateway gateway)
	throws CGatewayManagerException{
		gatewaysMap.put(gateway.getName().toUpperCase(),gateway);
		fireEvent(CGatewayManagerEvent.GATEWAY_ADDED,gateway,null);
	}
	private void removeGatewayFromList(Gateway gateway)
	throws CGatewayManagerException{				
		gatewaysMap.remove(gateway.getName().toUpperCase());
		fireEvent(CGatewayManagerEvent.GATEWAY_REMOVED,gateway,null);
	}
	
	/**
	 * Create a Gaetway Table by its table name
	 * @param gatewayTableName the Gateway Table name
	 * @param gateway the CGateway
	 * @param tableName the table name
	 * @return the CSQLGatewayTable
	 * @throws CGatewayManagerException if their is an error
	 */	public CSQLGatewayTable createGatewayTableByTableName(String gatewayTableName,
			CGateway gateway,String tableName)
	throws CGatewayManagerException{
		// The name check ignores case.
		if(getGatewayTable(gateway,gatewayTableName)!=null){
			CGatewayManagerException gme=new CGatewayManagerException();
			gme.setMessage(CI18n.getString("Gateway Table name already exists"));
			throw gme;
		}
		// The gateway must have been created by this manager, otherwise the cast throws
		// ClassCastException.
		Gateway gw=(Gateway)gateway;
		CSQLGatewayTable gt=gw.createGatewayTableByTableName(gatewayTableName,tableName);
		// Saved after adding, so the stored record includes the new table.
		saveGateway(gw);
		fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_ADDED,gateway,gt);
		return gt;
	}
	/**
	 * Create a Gateway Table by Select String
	 * @param gatewayTableName the Gateway Table name
	 * @param gateway the CGateway
	 * @param selectString the Select String
	 * @return the CSQLGatewayTable
	 * @throws CGatewayManagerException if their is an error
	 */	public CSQLGatewayTable createGatewayTableBySelectString(String gatewayTableName,
			CGateway gateway,String selectString)
			throws CGatewayManagerException{
		if(getGatewayTable(gateway,gatewayTableName)!=null){
			CGatewayManagerException gme=new CGatewayManagerException();
			gme.setMessage(CI18n.getString("Gateway Table name already exists"));
			throw gme;
		}
		Gateway gw=(Gateway)gateway;		
		CSQLGatewayTable gt=gw.createGatewayTableBySelectString(gatewayTableName,selectString);
		saveGateway(gw);
		fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_ADDED,gateway,gt);
		return gt;		
	}
	
	/**
	 * Delete a Gateway
	 * @param g the CGateway
	 * @throws CGatewayManagerException if their is an error
	 */	public void deleteGateway(CGateway g)
	throws CGatewayManagerException{
		// Order: database objects, then each table with event 11, then the stored record, and last
		// the map entry with event 1.
		Gateway gw=(Gateway)g;
		gw.delete();
		Map m=(Map)gatewayTablesMap.get(gw);
		if(m!=null){
			// iterate over a copy, deleteGatewayTable removes entries from the map
			Iterator i=new ArrayList(m.values()).iterator();
			while(i.hasNext()){
				CSQLGatewayTable gt=(CSQLGatewayTable)i.next();
				deleteGatewayTable(gt);
			}
		}
		deleteGateway(gw);
		removeGatewayFromList(gw);
	}
	/**
	 * Delete a Gateway Table
	 * @param gameTable the Gateway Table
	 * @throws CGatewayManagerException if their is an error
	 */	public void deleteGatewayTable(CSQLGatewayTable gameTable)
	throws CGatewayManagerException{
		CGateway g=gameTable.getGateway();
		Map m=(Map)gatewayTablesMap.get(g);
		if(m==null)
			return;
		String name=gameTable.getName().toUpperCase();
		Object o=m.get(gameTable.getName().toUpperCase());
		if(o==null)
			return;
		// Removes only the exact table instance held under that name, so a different table with
		// the same name leaves the map as it is.
		if(gameTable.equals(o)){
			m.remove(name);
			saveGateway((Gateway)g);
			fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_REMOVED,g,gameTable);
		}
	}	
	/**
	 * Obtain an array of CGateway
	 * @return the array of CGateway
	 */	public CGateway[] getGateways(){
		Collection c=gatewaysMap.values();
		int dim=c.size();
		if(dim==0)
			return null;
		CGateway[] ar=new CGateway[dim];
		c.toArray(ar);
		return ar;
	}
	/**
	 * Get a Gateway by its name
	 * @param gatewayName the Gateway Name
	 * @return the CGateay
	 */
	public CGateway getGateway(String gatewayName){
		// Lookup ignores case; a null name throws NullPointerException.
		return (CGateway)gatewaysMap.get(gatewayName.toUpperCase());
	}	

	/**
	 * Get all the Gateway Tables of a CGateway
	 * @param g the CGateway
	 * @return the array of CSQLGatewayTable
	 */	public CSQLGatewayTable[] getGatewayTables(CGateway g){
		Gateway gw=(Gateway)g;
		return gw.getGatewayTables();
	}
	/**
	 * Get a Gateway Table by its Gateway Name and Gateway Table Name
	 * @param gatewayName the Gateway Name
	 * @param gatewayTableName the Gateway Table Name
	 * @return the CSQLGatewayTable
	 */	public CSQLGatewayTable getGatewayTable(String gatewayName,String gatewayTableName){
		// An unknown gateway name yields null.
		return getGatewayTable(getGateway(gatewayName),gatewayTableName);
	}
	/**
	 * Get a Gateway Table  by its Gateway and Gateway Table Name
	 * @param g the CGateway
	 * @param gatewayTableName the Gateway Table Name
	 * @return the CSQLGatewayTable
	 */	public CSQLGatewayTable getGatewayTable(CGateway g,String gatewayTableName){
		if(g==null)
			return null;
		Map m=(Map)gatewayTablesMap.get(g);
		if(m==null)
			return null;
		return (CSQLGatewayTable)
		m.get(gatewayTableName.toUpperCase());		
	}

	/**
	 * Add a IGatewayManagerListener
	 * @param listener the IGatewayManagerListener
	 */	public void addGatewayManagerListener(IGatewayManagerListener listener){
		listeners.add(listener);
	}
	/**
	 * Remove of CGatewayManager a listener
	 * @param listener the IGatewayManagerListener listener to remove
	 */	public void removeGatewayManagerListener(IGatewayManagerListener listener){
		listeners.remove(listener);
	}
	private void fireEvent(int event,CGateway gateway,CSQLGatewayTable table){
		CGatewayManagerEvent e=
			new CGatewayManagerEvent(event,gateway,table);
		// Listeners are called in the order they were added. The count is read once, before the
		// first call.
		for(int i=0,dim=listeners.size();i<dim;i++)
			((IGatewayManagerListener)listeners.get(i)).gatewayChanged(e);		
	}
	
}
