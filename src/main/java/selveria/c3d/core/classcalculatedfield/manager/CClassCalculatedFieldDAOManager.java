/*
 * Keeps calculated field records in memory, grouped by class name, and ties their loading, saving
 * and clearing to the catalog lifecycle. init looks up three context objects and throws
 * CObjectMissingException when any lookup returns null; start then registers a catalog handler and
 * hands the bindable module to the XML module binder, so init must run before start. When the
 * catalog finishes reading, the handler calls readData, which loads records through the binder,
 * passes them to each registered DAO handler and files them in objectsMap. A catalog write calls
 * the subclass's saveData, and a catalog free clears the map and resets the handlers, while the
 * create, update, get and delete methods work directly on objectsMap.
 */
package selveria.c3d.core.classcalculatedfield.manager;

import selveria.c3d.core.classcalculatedfield.base.CClassCalculatedFieldData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedField;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedFieldManagerException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Classcalculatedfield DAO manager.
 */
public abstract class CClassCalculatedFieldDAOManager extends CAppObject implements IClassCalculatedFieldDAOManager {

    /**
     * Handlers list.
     */
    protected ArrayList<IClassCalculatedFieldDAOHandler> handlers;

    /**
     * The ObjectsMap
     */
    protected HashMap<String, ArrayList<CClassCalculatedFieldData>> objectsMap;        
        
    /**
     * The BindableModule
     */
    protected BindableObject bindableObject;

    /**
     * XML Module Binder instance variable
     */
    protected IContextObject xmlModuleBinder;
    
    /**
     * The Catalog to Calculated Field
     */
    protected IContextObject catalog;
    
    /**
     * The Table Key
     */
    protected String tableKey;
    
    /**
     * The Table Name.
     */
    private String tableName;
    
    /**
     * The XML object mapper.
     */
    private Mapper mapper;
    
    /**
     * The Class Manager
     */
    private IContextObject classManager;        

    /**
     * Creates new Class Calculated field DAO Manager.
     */
    public CClassCalculatedFieldDAOManager() {
        tableKey = "classcalculatedfield";
        tableName = "classcalculatedfields";
        mapper = new Mapper();
        
        objectsMap = new HashMap<>();
        handlers   = new ArrayList<>();
        // Built last because it captures tableKey, tableName and mapper, which therefore have to
        // be assigned above it; this same object is later passed to the binder both to register
        // and to load.
        bindableObject = new BindableObject(CClassCalculatedFieldData.class, tableKey, tableName, mapper);
    }

    @Override
    public void init() throws Exception {
        super.init();
                
        // Each lookup is checked at once, so init stops at the first missing context object and
        // later fields stay unset.
        xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
        if (xmlModuleBinder == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("XML Module Binder");
            throw e;
        }
        
        catalog = getContextObject("CATALOG");
        if (catalog == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Environment Manager");
            throw e;
        }
        
        classManager = getContextObject("CLASS_MANAGER");
        if (classManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Class Manager");
            throw e;
        }        
    }
    
    @Override
    public void start() throws Exception {
        super.start();
        // Uses catalog and xmlModuleBinder set in init; if start ran without init, both fields
        // would still be null and these calls would throw NullPointerException.
        addCatalogHandler();
        IXMLModuleBinder binder = (IXMLModuleBinder) xmlModuleBinder.getObject();
        binder.register(bindableObject);
    }

    /**
     * Clears the loaded data and resets all handlers.
     *
     * @throws Exception
     */
    protected void reset() throws Exception {
        // The map is cleared before the handlers are reset, and the handlers are reset in the
        // order they were added.
        objectsMap.clear();

        int size = handlers.size();
        for (int i=0; i<size; i++) {
            handlers.get(i).reset();
        }
    }

    /**
     * Add the handler to catalog.
     */
    protected void addCatalogHandler() {
        // A new handler instance is created on every call, so calling this twice would register
        // two handlers and trigger two loads per catalog read.
        ICatalog catalogueObject = (ICatalog) catalog.getObject();
        catalogueObject.addCatalogHandler(new classCalculatedFieldCatalogHandler());
    }        

    /**
     * Reads Class Calculated Field Data through the XML module binder.
     * 
     * @throws Exception
     */
    protected void readData() throws Exception {
        Object[] objects;
        try {
            // Any load failure is wrapped in a manager exception that carries a localized message
            // and the original exception as its cause.
            objects = ((IXMLModuleBinder) xmlModuleBinder.getObject()).load(bindableObject);
        }
        catch (Exception exception) {
            CClassCalculatedFieldManagerException e = new CClassCalculatedFieldManagerException();
            e.setMessage(CI18n.getString("Error Loading Calculated Fields"));
            e.setPreviousException(exception);
            throw e;
        }
        
        // A null result leaves objectsMap unchanged and does not reach the handlers.
        if (objects == null) {
            return;
        }

        // Each loaded object is cast to the record type, so an object of any other type makes the
        // cast throw ClassCastException.
        CClassCalculatedFieldData calcData[] = new CClassCalculatedFieldData[objects.length];

        for (int i=0; i<objects.length; i++) {
            calcData[i] = (CClassCalculatedFieldData) objects[i];
        }

        // Handlers receive the whole array before objectsMap is updated.
        int size = handlers.size();
        for (int i=0; i<size; i++) {
            handlers.get(i).load(calcData);
        }
        
        // For example, records a1 and a2 of class A and b1 of class B give {A:[a1,a2], B:[b1]}; a
        // class held in objectsMap but absent from this load keeps its earlier list.
        HashMap<String, ArrayList<CClassCalculatedFieldData>> calculatedFieldsByClass = new HashMap<>();
        for (int i=0; i<objects.length; i++) {
            ArrayList<CClassCalculatedFieldData> calculatedFields = calculatedFieldsByClass.get(calcData[i].getClassName());
            if (calculatedFields == null) {
                calculatedFields = new ArrayList<>();
                calculatedFieldsByClass.put(calcData[i].getClassName(), calculatedFields);
            }
            calculatedFields.add(calcData[i]);
        }
        
        // Every loaded entry is filed under its own class name, and the list loaded for each
        // class replaces any list already held for that class.
        objectsMap.putAll(calculatedFieldsByClass);
    }
   
    @Override
    public CClassCalculatedFieldData createClassCalculatedFieldData(CClassCalculatedField calculatedField) throws CClassCalculatedFieldManagerException {        
        // The record copies the class name, the table's name, the field, the expression and the
        // script, so getTable must return a table here.
        CClassCalculatedFieldData cCFData = new CClassCalculatedFieldData(calculatedField.getClassName(), calculatedField.getTable().getName(), calculatedField.getField(), calculatedField.getExpression(), calculatedField.getJavaScript());
        
        ArrayList<CClassCalculatedFieldData> cCFieldDataList = new ArrayList<>();
        cCFieldDataList.add(cCFData);
        
        // Replaces the whole list for the class with this one record, so any entries already held
        // for that class are dropped.
        objectsMap.put(calculatedField.getClassName(), cCFieldDataList);
        return cCFData;
    }        
    
    @Override
    public ArrayList<CClassCalculatedFieldData> updateClassCalculatedFieldData(CClassCalculatedField calculatedField) throws CClassCalculatedFieldManagerException {
        // Returns null without changing anything when the expression is null or when no list is
        // held for the class.
        if (calculatedField.getExpression() != null) {
            ArrayList<CClassCalculatedFieldData> cCFieldDataList = objectsMap.get(calculatedField.getClassName());
        
            if (cCFieldDataList != null) {
                boolean isFound = false;

                // An entry with the same expression is updated in place, otherwise a new one is added
                for (CClassCalculatedFieldData cCFieldData : cCFieldDataList) {            
                    // The match ignores case, so a stored "a+b" is matched by "A+B", and the break
                    // means only the first matching entry is changed.
                    if (cCFieldData.getExpression().equalsIgnoreCase(calculatedField.getExpression())) {
                        // The stored table name is left as it was; only class name, field,
                        // expression and script are overwritten.
                        cCFieldData.setClassName(calculatedField.getClassName());
                        cCFieldData.setField(calculatedField.getField());
                        cCFieldData.setExpression(calculatedField.getExpression());
                        cCFieldData.setJavaScript(calculatedField.getJavaScript());
                        isFound = true;
                        break;
                    }
                }

                if (!isFound) {                    
                    cCFieldDataList.add(new CClassCalculatedFieldData(calculatedField.getClassName(), calculatedField.getTable().getName(), calculatedField.getField(), calculatedField.getExpression(), calculatedField.getJavaScript()));                                        
                }
                
                // The list taken from the map is stored again under the same key, so put returns
                // that same, now updated, list.
                return objectsMap.put(calculatedField.getClassName(), cCFieldDataList);
            }
        }
        
        return null;
    }

    public ArrayList<CClassCalculatedFieldData> getClassCalculatedFieldData(String className) throws Exception {
        // Returns the map's own list, not a copy, so changes made by the caller alter the held
        // data; null when the class is unknown.
        return objectsMap.get(className);
    }

    @Override
    public void deleteClassCalculatedFieldData(CClassCalculatedFieldData calculatedFieldClassData) throws CClassCalculatedFieldManagerException {
        // Only the record's class name is used, so every entry of that class is removed, not just
        // this record.
        objectsMap.remove(calculatedFieldClassData.getClassName());        
    }

    @Override
    public void addDAOHandler(IClassCalculatedFieldDAOHandler handler) {
        // No duplicate check is made, so a handler added twice is called twice on each load and
        // reset.
        handlers.add(handler);
    }

    @Override
    public void removeDAOHandler(IClassCalculatedFieldDAOHandler handler) {
        // ArrayList.remove drops only the first occurrence of the handler.
        handlers.remove(handler);
    }
    
    /**
     * Saves Class Calculated Field Data.
     * 
     * @throws CClassCalculatedFieldManagerException
     */
    protected abstract void saveData() throws CClassCalculatedFieldManagerException;
    
    /**
     * Catalog handler that loads, saves and resets the calculated field data.
     */
    private class classCalculatedFieldCatalogHandler implements ICatalogHandler {

        public classCalculatedFieldCatalogHandler() {
        }

        public void preRead() throws Exception {}

        public void read() throws Exception {}

        /**
         * Data is loaded only after the catalog has completed its read, not during preRead or
         * read.
         */
        public void postRead() throws Exception {
            readData();
        }

        public void preWrite() throws Exception {}

        public void write() throws Exception {
            // Saving is left entirely to the concrete subclass's saveData.
            saveData();
        }

        public void postWrite() throws Exception {}

        public void delete(String catalogName) throws Exception {}

        public void preFree() throws Exception {
        }

        public void free() throws Exception {
            // Freeing the catalog empties objectsMap and resets every handler through reset.
            reset();
        }

        public void postFree() throws Exception {}
    }
       
    /**
     * This class represents a mapper for each object in the XML.
     * This class is an instance of IXMLObjectMapper.
     */
    class Mapper implements IXMLObjectMapper {

        @Override
        public String getKey(Object object) {
            // Gives the binder a key for each record; null input and objects of other types both
            // get a null key.
            if (object == null)
                return null;
            if (object instanceof CClassCalculatedFieldData) {
                CClassCalculatedFieldData consumerField = (CClassCalculatedFieldData)object;
                // The key joins class name and field with no separator, so class "AB" with field
                // "C" and class "A" with field "BC" both give "ABC".
                return consumerField.getClassName() + consumerField.getField();
            }
            return null;
        }
    }
        
    /**
     * This class represents a bindable object.
     * This class is an instance of IBindableModule.
     */
    class BindableObject implements IBindableModule {

        private Class classType;
        private String tableKey;
        private String tableName;
        private IXMLObjectMapper xmlObjectMapper;

        /**
         * Creates a new instance of this class with a given class type and Table Key.
         * 
         * @param classType
         * @param tableKey
         * @param tableName
         * @param xmlObjectMapper Instance of IXMLObjectMapper
         */
        public BindableObject(Class classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {        
            // Values are kept exactly as passed, and the getters below return them unchanged.
            this.classType = classType;
            this.tableKey  = tableKey;
            this.tableName = tableName;
            this.xmlObjectMapper = xmlObjectMapper;
        }

        /**
         * Returns the Class Type
         * 
         * @return The ClassType
         */
        @Override
        public Class getClassType() {
            return classType;
        }

        /** 
         * Returns the Table Name.
         * 
         * @return The TableName
         */
        @Override
        public String getTableName() {
            return tableName;
        }

        /** 
         * Returns the Table Key.
         * 
         * @return The Table Key
         */
        @Override
        public String getTableKey() {
            return tableKey;
        }

        /**
         * Returns the XMLObject Mapper.
         */
        @Override
        public IXMLObjectMapper getXMLObjectMapper() {
            // This is the Mapper created in the outer constructor, so keys for loaded records come
            // from Mapper.getKey.
            return xmlObjectMapper;
        }
    }    
}
