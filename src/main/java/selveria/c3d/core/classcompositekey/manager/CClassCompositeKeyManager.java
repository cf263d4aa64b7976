/*
 * Keeps the composite key defined for each class in memory and keeps it in step with a DAO manager
 * that stores it. Two maps hold the state: keysMap maps a CClass to its live key object, and
 * classCompositeKeyMap maps a class name to the data object the DAO returned. postInit must run
 * before start. It resolves the required context objects, throws if one is missing, and registers
 * this object as a DAO handler, so the DAO side can push data back through load, delete and reset.
 * start registers a data object controller and a class listener that drops both entries when a
 * class is removed.
 */
package selveria.c3d.core.classcompositekey.manager;

import selveria.c3d.core.classcompositekey.base.CClassCompositeKeyData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.CClassManagerEvent;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.cclass.IClassManagerListener;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKey;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKeyManagerException;
import com.selveria.c3d.core.classcompositekey.IClassCompositeKeyManager;
import com.selveria.c3d.core.classcompositekey.IClassCompositeKeyManagerListener;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CClassCompositeKeyManager extends CAppObject implements IClassCompositeKeyManager, IClassCompositeKeyDAOHandler
{
    /**
     * Listeners notified in registration order after a successful setClassCompositeKey. Both
     * add/remove method pairs below share this list, and duplicates are kept.
     */
    private ArrayList<IClassCompositeKeyManagerListener> listeners;

    /**
     * Live key per class object. Every value stored here is a ClassCompositeKey instance, which
     * getClassCompositeKeys relies on when it copies into a ClassCompositeKey array.
     */
    private HashMap<CClass, CClassCompositeKey> keysMap;

    /**
     * Persisted data per class name, as returned by the DAO manager. A missing entry makes
     * setClassCompositeKey create rather than update.
     */
    private HashMap<String, CClassCompositeKeyData> classCompositeKeyMap;

    private IContextObject classManager;

    private IContextObject tablesDeletionManager;

    private IContextObject dbEngine;

    /**
     * Used by load to resolve a table object from the table name held in stored data.
     */
    private IContextObject tableManager;

    private IContextObject sqlComposer;

    /**
     * Resolved from the reader's dao attribute rather than a fixed id; every create, update and
     * delete in this class is routed through it.
     */
    private IContextObject classCompositeKeyDAOManager;

    public CClassCompositeKeyManager()
    {
        listeners = new ArrayList<IClassCompositeKeyManagerListener>();
        keysMap = new HashMap<CClass, CClassCompositeKey>();
        classCompositeKeyMap = new HashMap<String, CClassCompositeKeyData>();
    }

    /**
     * Each required context object is checked in turn, and the first missing one aborts with a
     * CObjectMissingException naming it. Registration with the DAO manager comes last, after all
     * lookups succeeded.
     */
    public void postInit() throws Exception
    {
        super.postInit();

        classManager = getContextObject("CLASS_MANAGER");

        if (classManager == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Class Manager");
            throw ex;
        }

        tablesDeletionManager = getContextObject("TABLES_DELETION_MANAGER");

        if (tablesDeletionManager == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Tables Deletion Manager");
            throw ex;
        }

        sqlComposer = getContextObject("SQL_COMPOSER");

        if (sqlComposer == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Composer");
            throw ex;
        }

        dbEngine = getContextObject("DB_ENGINE");

        if (dbEngine == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Engine");
            throw ex;
        }

        tableManager = getContextObject("TABLE_MANAGER");

        if (tableManager == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Table Manager");
            throw ex;
        }

        CReaderObject reader = getCurrentReaderObject();

        if (reader != null)
        {
            // Without a reader or a dao attribute the field stays null, and the check below
            // throws.
            String managerObjectId = reader.getAttribute("dao");

            if (managerObjectId != null)
                classCompositeKeyDAOManager = getContextObject(managerObjectId);
        }

        if (classCompositeKeyDAOManager == null)
        {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Class Composite Key DAO Manager");
            throw ex;
        }

        ((IClassCompositeKeyDAOManager) classCompositeKeyDAOManager.getObject()).addDAOHandler(this);
    }

    public void start() throws Exception
    {
        super.start();

        // The controller registers itself with the data objects central manager in its
        // constructor; the instance is kept only through that registration.
        addController();

        if (classManager != null)
        {
            IClassManager cm = (IClassManager) classManager.getObject();
            // listen to Class events
            cm.addClassListener(new IClassManagerListener()
            {
                public void classChanged(CClassManagerEvent event)
                {
                    // Only removals matter. Both maps lose the class's entries in memory, and
                    // stored data is left untouched.
                    if (event.getEventType() == CClassManagerEvent.CLASS_REMOVED)
                    {
                        CClass cls = event.getEventClass();

                        classCompositeKeyMap.remove(cls.getName());
                        keysMap.remove(cls);
                    }
                }
            });
        }
    }

    private void addController()
    {
        new Controller();
    }

    /**
     * The persisted data is deleted first. Its name entry is removed only when the DAO delete
     * returns normally. The keysMap entry for the class is removed unless the DAO delete fails.
     */
    public void dropClassCompositeKey(CClass clazz)
    {
        CClassCompositeKeyData classCompositeKey = classCompositeKeyMap.get(clazz.getName());

        if (classCompositeKey != null)
        {
            try
            {
                IClassCompositeKeyDAOManager classCompositeKeyDAOManager = (IClassCompositeKeyDAOManager) this.classCompositeKeyDAOManager.getObject();
                classCompositeKeyDAOManager.deleteClassCompositeKeyData(classCompositeKey);
                classCompositeKeyMap.remove(classCompositeKey.getClassName());
            }
            catch (CClassCompositeKeyManagerException e)
            {
  
            }
        }

        // Checked after the delete attempt. An entry still present means the DAO call threw, so
        // the live key is kept to match the surviving data. A class with no data entry at all
        // loses its live key.
        if (classCompositeKeyMap.get(clazz.getName()) == null)
            keysMap.remove(clazz);
    }

    /**
     * Same steps as the CClass overload, except the CClass for keysMap is looked up by name after
     * the DAO delete. If that lookup returns null, the removal targets a null key and changes
     * nothing unless null was mapped.
     */
    public void dropClassCompositeKey(String className)
    {
        CClassCompositeKeyData classCompositeKey = classCompositeKeyMap.get(className);

        if (classCompositeKey != null)
        {
            try
            {
                IClassCompositeKeyDAOManager classCompositeKeyDAOManager = (IClassCompositeKeyDAOManager) this.classCompositeKeyDAOManager.getObject();
                classCompositeKeyDAOManager.deleteClassCompositeKeyData(classCompositeKey);
                classCompositeKeyMap.remove(classCompositeKey.getClassName());
            }
            catch (CClassCompositeKeyManagerException e)
            {
                
            }
        }

        CClass clazz = ((IClassManager) classManager.getObject()).getClass(className);
        if (classCompositeKeyMap.get(className) == null)
            keysMap.remove(clazz);
    }

    public CClassCompositeKey getClassCompositeKey(CClass clazz)
    {
        return keysMap.get(clazz);
    }

    /**
     * Returns null both when the class name is unknown and when the class has no key.
     */
    public CClassCompositeKey getClassCompositeKey(String className)
    {
        IClassManager cm = (IClassManager) classManager.getObject();
        CClass cls = cm.getClass(className);

        if (cls == null)
            return null;

        return getClassCompositeKey(cls);
    }

    public CClassCompositeKey[] getClassCompositeKeys()
    {
        // An empty map yields null, not an empty array, unlike getClassCompositeKeyData.
        if (keysMap.isEmpty())
            return null;

        // Every value in keysMap is a ClassCompositeKey, so toArray can store them in this
        // narrower array type. Because the array is exactly the map's size, toArray fills it in
        // place.
        ClassCompositeKey[] classCompositekeyArray = new ClassCompositeKey[keysMap.size()];
        Collection<CClassCompositeKey> compositeKeysCollection = keysMap.values();

        compositeKeysCollection.toArray(classCompositekeyArray);

        return classCompositekeyArray;
    }

    /**
     * Replaces the in-memory key and then notifies listeners; if the DAO call fails, the previous
     * key is put back and returned without notifying. Persistence uses create when
     * no data is held for the class name, and update otherwise.
     */
    public CClassCompositeKey setClassCompositeKey(CClass clazz, ITable table, String field, String separator, ArrayList<String> fieldsList)
    {
        // The new key holds the given table and list references as they are, so later changes the
        // caller makes to fieldsList show up in the key.
        ClassCompositeKey classCompositeKey = new ClassCompositeKey(clazz.getName(), table, field, separator, fieldsList);

        // put returns the earlier key or null. restoreClassCompositeKey uses it to undo this put
        // if persistence fails.
        CClassCompositeKey previousKey = keysMap.put(clazz, classCompositeKey);

        if (classCompositeKeyMap.get(clazz.getName()) == null)
        {
            IClassCompositeKeyDAOManager  classCompositeKeyDAOManager = (IClassCompositeKeyDAOManager) this.classCompositeKeyDAOManager.getObject();
            CClassCompositeKeyData classCompositeData = null;
            try
            {
                classCompositeData = classCompositeKeyDAOManager.createClassCompositeKeyData(classCompositeKey);
            }
            catch (CClassCompositeKeyManagerException e)
            {
                restoreClassCompositeKey(clazz, previousKey);
                return previousKey;
                
            }
            // The name entry is written only after create succeeded, so a failed create leaves
            // both maps as they were before the call.
            classCompositeKeyMap.put(clazz.getName(), classCompositeData);
        }
        else
        {
            if (classCompositeKeyMap.get(clazz.getName()) != null)
            {
                IClassCompositeKeyDAOManager classCompositeKeyDAOManager = (IClassCompositeKeyDAOManager) this.classCompositeKeyDAOManager.getObject();
                try
                {
                    classCompositeKeyMap.put(clazz.getName(), classCompositeKeyDAOManager.updateClassCompositeKeyData(classCompositeKey));
                }
                catch (CClassCompositeKeyManagerException e)
                {
                    restoreClassCompositeKey(clazz, previousKey);
                    return previousKey;
                    
                }
            }
        }

        // Reached only when persistence succeeded. For example, with two listeners, each gets the
        // class and the new key once, in registration order.
        for (IClassCompositeKeyManagerListener listener : listeners)
        {
            listener.classCompositeKeyChanged(clazz, classCompositeKey);
        }

        return classCompositeKey;
    }

    /**
     * A null previous key means the class had none before, so the entry is removed rather than set
     * to null.
     */
    private void restoreClassCompositeKey(CClass clazz, CClassCompositeKey previousKey)
    {
        if (previousKey == null)
            keysMap.remove(clazz);
        else
            keysMap.put(clazz, previousKey);
    }

    /**
     * Builds a snapshot array in the map's iteration order; an empty map gives a zero-length
     * array. Later changes to the map do not alter the returned array.
     */
    public CClassCompositeKeyData[] getClassCompositeKeyData()
    {
        Set<String> keys = classCompositeKeyMap.keySet();
        Iterator<String> iter = keys.iterator();

        ArrayList<CClassCompositeKeyData> data = new ArrayList<CClassCompositeKeyData>(10);

        while (iter.hasNext())
        {
            String className = iter.next();
            data.add(classCompositeKeyMap.get(className));
        }

        CClassCompositeKeyData classCompositeData[] = new CClassCompositeKeyData[data.size()];
        data.toArray(classCompositeData);

        return classCompositeData;
    }

    /**
     * Duplicate registrations are kept and each one is notified. remove drops only the first
     * matching entry.
     */
    public void addClassCompositeKeyListener(IClassCompositeKeyManagerListener listener)
    {
        listeners.add(listener);
    }

    public void removeClassCompositeKeyListener(IClassCompositeKeyManagerListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Mutable key implementation stored in keysMap. It holds plain references and checks nothing,
     * so null table, field or separator values are kept as given.
     */
    class ClassCompositeKey extends CClassCompositeKey
    {
        private String className = null;

        private ITable table = null;

        private String field = null;

        private String separator = null;

        private ArrayList<String> compositionOrder = null;

        public ClassCompositeKey(String theClassName, ITable theTable, String theField, String theSeparator, ArrayList<String> theCompositionOrder)
        {
            className = theClassName;
            field = theField;
            separator = theSeparator;
            compositionOrder = theCompositionOrder;
            table = theTable;
        }

        public String getClassName()
        {
            return className;
        }

        public ITable getTable()
        {
            return table;
        }

        public void setTable(ITable theTable)
        {
            table = theTable;
        }

        public String getField()
        {
            return field;
        }

        public String getSeparator()
        {
            return separator;
        }

        public ArrayList<String> getCompositionOrder()
        {
            return compositionOrder;
        }

        public void setClassName(String strClassName)
        {
            this.className = strClassName;
        }

        public void setField(String strField)
        {
            this.field = strField;
        }

        public void setSeparator(String strSeparator)
        {
            this.separator = strSeparator;
        }

        public void setCompositionOrder(ArrayList<String> strCompositionOrder)
        {
            this.compositionOrder = strCompositionOrder;
        }
    }

    /**
     * Called back with stored data. Entries with a null class name, or naming a class the class
     * manager does not know, are skipped silently. A failing entry does not stop the loop. Only
     * the last failure is kept, and it is rethrown wrapped after all entries were tried. For
     * example, with three entries where the second throws, the first and third are loaded and one
     * exception is thrown with the second's cause.
     */
    public void load(CClassCompositeKeyData[] classCompositeKeys) throws Exception
    {
        Exception lastExceptionThrown = null;

        int i = 0;
        // A null array fails here, before the loop and outside its catch.
        int keysLength = classCompositeKeys.length;

        for (i = 0; i < keysLength; i++)
        {
            try
            {
                CClassCompositeKeyData classCompositeKey = classCompositeKeys[i];
                String className = classCompositeKey.getClassName();
                if (className != null)
                {
                    IClassManager cm = (IClassManager) classManager.getObject();
                    CClass clazz = cm.getClass(className);
                    if (clazz != null)
                    {
                        // The name entry is stored before the table lookup, so if findTable or the
                        // key construction throws, the class has data but no live key.
                        classCompositeKeyMap.put(clazz.getName(), classCompositeKey);

                        // get table based on table name
                        ITableManager tableManager = (ITableManager) this.tableManager.getObject();
                        ITable table = tableManager.findTable(classCompositeKey.getTableName());

                        ClassCompositeKey classCompositeKeyObj = new ClassCompositeKey(classCompositeKey.getClassName(), table, classCompositeKey.getField(),
                                classCompositeKey.getSeparator(), classCompositeKey.getCompositionOrder());

                        keysMap.put(clazz, classCompositeKeyObj);
                    }
                }
            }
            catch (Exception ex)
            {
                lastExceptionThrown = ex;
            }
        }

        if (lastExceptionThrown != null)
        {
            CClassCompositeKeyManagerException classCompositeKeyManagerException = new CClassCompositeKeyManagerException();
            classCompositeKeyManagerException.setMessage(CI18n.getString("Some or All Composite Keys were not propertly loaded"));
            classCompositeKeyManagerException.setPreviousException(lastExceptionThrown);
            throw classCompositeKeyManagerException;
        }
    }

    /**
     * Drops both entries for the class named in the data without any DAO call. The project DAO
     * manager calls this on each registered handler for every class of a deleted timeline.
     */
    public void delete(CClassCompositeKeyData classKey) throws Exception
    {
        classCompositeKeyMap.remove(classKey.getClassName());
        IClassManager cm = (IClassManager) classManager.getObject();
        CClass clazz = cm.getClass(classKey.getClassName());
        keysMap.remove(clazz);
    }

    /**
     * Clears both maps but keeps the listeners.
     */
    public void reset()
    {
        keysMap.clear();
        classCompositeKeyMap.clear();
    }

    /**
     * Lets the data objects central manager check and save CClassCompositeKey objects. It works
     * directly on the outer manager's maps and DAO manager.
     */
    class Controller implements IDataObjectController
    {
        private IContextObject dataObjectsCentralManager = null;

        Controller()
        {
            // If the central manager is absent, the controller is never registered.
            dataObjectsCentralManager = getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");

            if (dataObjectsCentralManager != null)
                ((IDataObjectsCentralManager) dataObjectsCentralManager.getObject()).addDataObjectController(this);
        }

        public boolean handles(Object obj)
        {
            return obj instanceof CClassCompositeKey;
        }

        /**
         * True only when the object names a class that the class manager knows and keysMap holds a
         * key for it. A null object or null class name gives false.
         */
        public boolean isDataObjectDefined(Object obj) throws CDataObjectException
        {
            CClassCompositeKey CClassCompositeKey = (CClassCompositeKey) obj;

            if (CClassCompositeKey == null || CClassCompositeKey.getClassName() == null)
                return false;

            CClass cls = ((IClassManager) classManager.getObject()).getClass(CClassCompositeKey.getClassName());

            if (cls == null)
                return false;

            return keysMap.get(cls) != null;
        }

        /**
         * A null table or an unknown class name fails before either map is touched. Both maps are
         * updated before the DAO create, so a failing create leaves the new entries in memory
         * while the caller gets a CDataObjectException.
         */
        public Object saveDataObject(Object obj) throws CDataObjectException
        {
            try
            {
                CClassCompositeKey classCompositeKey = (CClassCompositeKey) obj;

                CClass cls = ((IClassManager) classManager.getObject()).getClass(classCompositeKey.getClassName());

                ClassCompositeKey classCompositeObj = new ClassCompositeKey(classCompositeKey.getClassName(), classCompositeKey.getTable(), classCompositeKey.getField(),
                        classCompositeKey.getSeparator(), classCompositeKey.getCompositionOrder());

                CClassCompositeKeyData classCompositeData = new CClassCompositeKeyData(classCompositeKey.getClassName(), classCompositeKey.getTable().getName(), classCompositeKey
                        .getField(), classCompositeKey.getSeparator(), classCompositeKey.getCompositionOrder());

                classCompositeKeyMap.put(cls.getName(), classCompositeData);
                keysMap.put(cls, classCompositeObj);

                IClassCompositeKeyDAOManager  classCompositeKeyDAOManager = (IClassCompositeKeyDAOManager) CClassCompositeKeyManager.this.classCompositeKeyDAOManager.getObject();
           
                // Unlike setClassCompositeKey, no listeners are notified, and create is used even
                // when data already exists for the class.
                return classCompositeKeyDAOManager.createClassCompositeKeyData(classCompositeObj);
            }
            catch (Exception ex)
            {
                // Any failure, including runtime ones, is rethrown as a CDataObjectException
                // carrying the original message and cause.
                CDataObjectException e = new CDataObjectException();
                e.setMessage(ex.getMessage());
                e.setPreviousException(ex);
                throw e;
            }
        }

        /**
         * Saves in order and stops at the first failure; objects before it stay saved. A null
         * array throws before any save.
         */
        public Object[] saveDataObjects(Object[] objects) throws CDataObjectException
        {
            Object[] objarr = new Object[objects.length];
            for (int i = 0; i < objects.length; i++)
                objarr[i] = saveDataObject(objects[i]);

            return objarr;
        }

        /**
         * No dependencies are reported; null is returned rather than an empty array.
         */
        public Object[] getDependencies(Object obj) throws CDataObjectException
        {
           return null;
        }
    }

    /**
     * Shares the listener list with addClassCompositeKeyListener, so a listener added through
     * either pair can be removed through the other.
     */
    public void addClassCompositeKeyManagerListener(IClassCompositeKeyManagerListener listener)
    {
        listeners.add(listener);   
    }

    public void removeClassCompositeKeyManagerListener(IClassCompositeKeyManagerListener listener)
    {
        listeners.remove(listener);
    }
}
