/*
 * Reads a "dynaconf" section through the inherited parser and mirrors each of its entries into the
 * shared property manager. The callback registered in preInit loads the parsed entries at context
 * init. setProperty writes to the local table, the property manager and the parser. removeProperty
 * drops a name from the local table and the property manager, and records it so that save() can
 * strip it from the parser before writing. getProperty reads only from the property manager.
 */
package selveria.c3d.core.resource;

import selveria.c3d.core.common.utils.serial.CParsedObject;

import com.selveria.c3d.core.context.CSessionAdapter;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.core.resource.config.IDynaConf;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CDynaConf extends CSysConf implements IDynaConf {

    /**
     * The constructor sets this as the inherited sysConfHeader, so the parser works on the
     * "dynaconf" section.
     */
    String dynaConfHeader = "dynaconf";
    Hashtable dynaConfHashtable = new Hashtable(10, 0.2f);
    /**
     * Holds names removed since the last save. It is a concurrent set because removeProperty and
     * save may be called from different threads.
     */
    private Set<String> removedSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Default Constructor
     */
    public CDynaConf() {
        /* Start Header */
        sysConfHeader = dynaConfHeader;
    }

    public void preInit(IContextManager manager) throws Exception {
        super.preInit(manager);
        manager.addContextListener(new CSessionAdapter() {
            /*
             * (non-Javadoc)
             * @see com.selveria.c3d.core.context.CSessionAdapter#onInit()
             */
            public void onInit() {
                /*
                 * Read parsed properties from Dynaconf and store them in memory
                 */
                setProperties(dynaConfHashtable, parser);

                // Every entry was already pushed to the property manager inside setProperties.
                // Once out of silent mode the manager skips the repeated equal values; in silent
                // mode they are simply staged again.
                Enumeration en = dynaConfHashtable.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    Object value = dynaConfHashtable.get(key);
                    ((IPropertyManager) propertyManager.getObject()).setProperty(key, value);
                }
            }
        });
    }

    public Object getProperty(String name) {
        return ((IPropertyManager) propertyManager.getObject()).getProperty(name);
    }

    public void setProperty(String name, Object value) {
        /* DynaConf */
        dynaConfHashtable.put(name, value);

        /* PropertyManager */
        ((IPropertyManager) propertyManager.getObject()).setProperty(name, value);

        /* CSysConf */
        parser.setProperty(getParsedObject(name, value));

        // Setting a name again cancels a pending removal, so save() does not delete the value just
        // written.
        removedSet.remove(name);
    }

    public void removeProperty(String name) {
        dynaConfHashtable.remove(name);
        ((IPropertyManager) propertyManager.getObject()).removeProperty(name);
        // The parser is not touched here; the removal reaches it only on the next save().
        removedSet.add(name);
    }

    /**
     * Does nothing: loading happens in the onInit callback instead.
     */
    public void loadProperties() {
    }

    /*
     * (non-Javadoc)
     * @see com.selveria.c3d.core.resource.config.IDynaConf#save()
     */
    public void save() throws Exception {
        // Removals are applied to the parser before it saves, then forgotten, so the same names
        // are not removed again on a later save.
        if (!removedSet.isEmpty()) {
            parser.removeProperties(removedSet);
            removedSet.clear();
        }
        parser.save();
    }

    private void setProperties(Hashtable hashtable, CParser parser) {
        CParsedObject obj;
        String propertyName;
        Object propertyValue;

        // Without a parser the table and the property manager are left unchanged.
        if (this.parser == null) {
            return;
        }
        obj = this.parser.getFirst();
        while (obj != null) {
            propertyName = obj.getPropertyName();
            propertyValue = getObject(obj);

            // Entries with a null name or a null value are skipped, so they never reach the table
            // or the property manager.
            if (propertyName != null && propertyValue != null) {
                hashtable.put(propertyName, propertyValue);
                ((IPropertyManager) propertyManager.getObject()).setProperty(propertyName, propertyValue);

            }
            obj = this.parser.getNext();
        }
    }
}
