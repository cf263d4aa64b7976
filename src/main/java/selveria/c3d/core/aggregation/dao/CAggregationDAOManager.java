/*
 * Keeps aggregation data in memory, keyed by name, and ties it to the XML module binder and the
 * catalog lifecycle. init fetches four required context objects and throws CObjectMissingException
 * for the first one that is missing. start then adds a catalog handler and registers the bindable
 * object with the binder and the export manager, so init must run first. The catalog handler sends
 * read to readData, write to the subclass's saveData, free to reset and delete to
 * deleteTimelineObjects, and registered DAO handlers see every loaded batch and every reset.
 */
package selveria.c3d.core.aggregation.dao;

import selveria.c3d.core.aggregation.base.CAggregationData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.aggregation.CAggregationManagerException;
import com.selveria.c3d.core.aggregation.dao.IAggregationDAOHandler;
import com.selveria.c3d.core.aggregation.dao.IAggregationDAOManager;
import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that handles all {@link CAggregationData} DAO.
 */
public abstract class CAggregationDAOManager extends CAppObject implements IAggregationDAOManager {
	
	/**
	 * Field initialisers run before the constructor body, so mapper, tableKey and tableName
	 * already hold their values when BindableObject is built.
	 */
	private Mapper mapper = new Mapper();
	protected String tableKey="aggregation";
	private String tableName = "aggregations";
	protected BindableObject bindableObject;
	protected HashMap<String, CAggregationData> objectsMap = new HashMap<String,CAggregationData>();
	protected IContextObject xmlModuleBinder, catalog, dbEngine, exportableBindableObjectsManager;
	protected ArrayList<IAggregationDAOHandler> handlers = new ArrayList<IAggregationDAOHandler>();
	
	/**
	 * Creates a new instance of the CAggregationDAOManager
	 */
	public CAggregationDAOManager() {
		// The bindable object copies "aggregation", "aggregations" and the shared mapper, so later
		// changes to tableKey do not reach it.
		bindableObject = new BindableObject(CAggregationData.class, this.tableKey, this.tableName, this.mapper);
	}

	@Override
	public void init() throws Exception {
		super.init();
		this.xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
		if (this.xmlModuleBinder == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("XML_MODULE_BINDER");
			throw exception;
		}
		this.catalog = getContextObject("CATALOG");
		if (this.catalog == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("CATALOG");
			throw exception;
		}
		this.dbEngine = getContextObject("DB_ENGINE");
		if (this.dbEngine == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("DB_ENGINE");
			throw exception;
		}
		this.exportableBindableObjectsManager = getContextObject("EXPORTABLE_BINDABLE_OBJECTS_MANAGER");
		if (this.exportableBindableObjectsManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Exportable Bindable Objects Manager");
			throw exception;	
		}
	}

	@Override
	public void start() throws Exception {
		super.start();
		addCatalogHandler();
		((IXMLModuleBinder) this.xmlModuleBinder.getObject()).register(this.bindableObject);
		((IExportableBindableObjectsManager) this.exportableBindableObjectsManager.getObject()).registerBindableObject(this.bindableObject);
	}

	/**
	 * Empties the map first, then resets each handler in registration order.
	 */
	protected void reset() throws Exception {
		this.objectsMap.clear();
		for(int i=0,size=this.handlers.size();i<size;i++){
			this.handlers.get(i).reset();
		}
	}
	@Override
	public CAggregationData createAggregationData(CAggregationData data) throws CAggregationManagerException {
		// The map is keyed by name, so a second entry with the same name replaces the first. This
		// base version only touches memory; subclasses add persistence.
		String key = data.getName();
		this.objectsMap.put(key, data);
		return data;
	}
	@Override
	public void deleteAggregationData(CAggregationData data) throws CAggregationManagerException {
		this.objectsMap.remove(data.getName());
	}
	/**
	 * Returns null for a name that was never created or loaded.
	 */
	public CAggregationData getAggregationData(String name) throws Exception {
		return this.objectsMap.get(name);
	}
	protected void readData()throws Exception{
		Object[] objects;
		try {
			// Any load failure is wrapped in CAggregationManagerException, with the original kept
			// as the previous exception.
			objects = ((IXMLModuleBinder) this.xmlModuleBinder.getObject()).load(this.bindableObject);
		} catch (Exception e) {
			CAggregationManagerException exception = new CAggregationManagerException();
			exception.setMessage(CI18n.getString("Error Loading Aggregations"));
			exception.setPreviousException(e);
			throw exception;
		}
		// A null result leaves the map unchanged and calls no handler.
		if (objects == null) {
			return;
		}
		// Each loaded object is cast, so an element of another type throws ClassCastException
		// before any handler runs.
		CAggregationData[] datas = new CAggregationData[objects.length];
		for(int i=0;i<objects.length;i++){
			datas[i] =(CAggregationData)objects[i];
		}
		// Handlers receive the whole batch before any entry enters the map. If two entries share a
		// name, the later one wins in the map.
		for(int i=0,size=this.handlers.size();i<size;i++){
			this.handlers.get(i).load(datas);
		}
		for(int i=0;i<objects.length;i++){
			CAggregationData data = datas[i];
			this.objectsMap.put(data.getName(), data);			
		}
	}
	@Override
	public void addDAOHandler(IAggregationDAOHandler handler) {
		this.handlers.add(handler);
	}
	@Override
	public void removeDAOHandler(IAggregationDAOHandler handler) {
		this.handlers.remove(handler);
	}
	protected abstract void saveData() throws CAggregationManagerException;
	protected abstract void deleteTimelineObjects(String id) throws Exception;
	/**
	 * Uses the catalog object set in init, so it only works after init has succeeded.
	 */
	protected void addCatalogHandler(){
		((ICatalog) this.catalog.getObject()).addCatalogHandler(new AggregationCatalogHandler());
	}
	private class AggregationCatalogHandler implements ICatalogHandler {

		public void read() throws Exception {
			//add objects from external medium
			readData();
		}
		public void write() throws Exception {
			//store the objects
			saveData();
		}
		public void free() throws Exception {
			//free the memory
			reset();
		}
		public void delete(String timelineId) throws Exception {
			//delete objects
			deleteTimelineObjects(timelineId);
		}

		public void postFree() throws Exception {
		}
		public void postRead() throws Exception {
		}
		public void postWrite() throws Exception {
		}
		public void preFree() throws Exception {
		}
		public void preRead() throws Exception {
		}
		public void preWrite() throws Exception {
		}
	}
	class Mapper implements IXMLObjectMapper{

		/**
		 * The key is the aggregation name, which matches the keys in objectsMap; null input or
		 * another type yields null.
		 */
		public String getKey(Object obj) {
			if(obj==null){ return null;}
			if(obj instanceof CAggregationData){
				return ((CAggregationData)obj).getName();
			}
			return null;
		}
		
	}
	class BindableObject implements IBindableModule {

		Class<CAggregationData> classType;
		String tableKey, tableName;
		IXMLObjectMapper xmlObjectMapper;

		public BindableObject(Class<CAggregationData> classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper){
			this.classType = classType;
			this.tableKey = tableKey;
			this.tableName = tableName;
			this.xmlObjectMapper = xmlObjectMapper;
		}
		public Class<CAggregationData> getClassType() {
			return this.classType;
		}

		public String getTableName() {
			return this.tableName;
		}

		public String getTableKey() {
			return this.tableKey;
		}

		public IXMLObjectMapper getXMLObjectMapper() {
			return this.xmlObjectMapper;
		}

	}
}
