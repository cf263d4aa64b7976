package selveria.c3d.core.string;

import selveria.c3d.core.common.utils.CStringUtilities;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;
import com.selveria.c3d.core.string.IResourceStringManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation for resource strings. it reads all defined resources and create the lookup table.
 *
 */
@SuppressWarnings("unchecked")
public class CResourceStringManager extends CAppObject implements IResourceStringManager {

    /* object in the context of the system */
    IContextObject messages;

    /* string table */
    Hashtable stringTable = new Hashtable(100, 0.2f);

    /* resource manager object */
    IContextObject resourceManager = null;


    /**
     * Loads every configured string resource into stringTable. If there is no resource manager or
     * no stringresource element, the table stays empty, and every id lookup then returns null.
     */
    @Override
    public void preInit(IContextManager contextManager) throws Exception {
        super.preInit(contextManager);
        messages = getContextObject("LOG");

        /* get resource manager */
        resourceManager = getContextObject("RESOURCE_MANAGER");
        if (null == resourceManager) {
            // No resource manager
            return;
        }
        CReaderObject stringResource =
            contextManager.getContextConf().getElement("stringresource");
        if (null == stringResource) {
            return;
        }
        String defaultSection = stringResource.getAttribute("section");
        if (null == defaultSection) {
            // Resources without their own section attribute fall back to this default.
            defaultSection = "string";
        }
        Iterator iterator = stringResource.getElementsByPath("resource");
        while (iterator.hasNext()) {
            CReaderObject reader = (CReaderObject)iterator.next();
            if (null == reader) {
                // no more resources to read
                break;
            }
            String className = reader.getAttribute("classname");
            String fileName = reader.getAttribute("filename");
            String section = reader.getAttribute("section");
            if (null == section) {
                section = defaultSection;
            }
            // Entries missing either filename or classname are skipped without an error.
            if (null != fileName && null != className) {
                IResourceManager RM =
                    (IResourceManager)(resourceManager.getObject());
                IReader rd = (IReader)RM.loadClass(className);
                if (null == rd) {
                    continue;
                }
                rd.load(RM, fileName);
                CReaderObject sectionreader = rd.getElement(section);
                if (null == sectionreader) {
                    // resource file contains no string section
                    continue;
                }
                Iterator it = sectionreader.getAttributeKeys();
                // Keys from later resources overwrite equal keys loaded earlier.
                while (it.hasNext()) {
                    String key = (String)it.next();
                    String value = sectionreader.getAttribute(key);
                    // Hashtable rejects null values with a NullPointerException, so keys without a
                    // value are left out.
                    if (null != value) {
                        stringTable.put(key, value);
                    }
                }
            }
        }
    }


    /**
     * Get string for the given key
     *
     * @param key of the string
     *
     * @return string
     */
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Get string for the given unique id.
     *
     * @param id unique identifier
     *
     * @return string
     */
    public String getString(int id) {
        return getString(id, null);
    }

    /**
     * Get string for the given key and list of arguments
     *
     * @param list the list of arguments
     * @param key  of the string
     *
     * @return string
     */
    public String getString(List list, String key) {
        // toArray into a String[] throws ArrayStoreException if any list element is not a String,
        // and a null list throws NullPointerException.
        String[] argumentArray = new String[list.size()];
        list.toArray(argumentArray);
        return getString(key, argumentArray);
    }

    /**
     * Get string for the given key and arguments.
     *
     * @param key  of the string
     * @param args arrays of arguments to get replaced inside
     *
     * @return string
     */
    public String getString(String key, Object[] args) {
        // The key is trimmed only for the prefix test. "ID:42" looks up id 42. "ID:abc" and "ID:
        // 42" fail parseInt and format the untrimmed key itself. A numeric id that has no table
        // entry returns null with no fallback.
        String trimmedKey = key.trim();
        if (trimmedKey.startsWith("ID:")) {
            String idString = trimmedKey.substring(3);
            try {
                return getString(Integer.parseInt(idString), args);
            } catch (Exception e) {
                /* not a numeric id, use the key itself */
            }
        }
        return CStringUtilities.getString(key, args);
    }


    /**
     * Get string for the given unique identifier and list of arguments
     *
     * @param list the list of arguments
     * @param id   unique identifier
     *
     * @return string
     */
    public String getString(List list, int id) {
        String[] argumentArray = new String[list.size()];
        list.toArray(argumentArray);
        return getString(id, argumentArray);
    }


    /**
     * Get string for the given unique identifier and arguments.
     *
     * @param id   unique identifier
     * @param args arrays of arguments to get replaced inside
     *
     * @return string
     */
    public String getString(int id, Object[] args) {
        // Ids are stored under their decimal text, so id 42 reads key "42". The single-argument
        // overloads pass null args.
        String key = String.valueOf(id);
        String value = (String)stringTable.get(key);
        if (null == value) {
            return null;
        }
        return CStringUtilities.getString(value, args);
    }

    /**
     * Get string for exception passed.
     *
     * @param ex that holds the id of the string
     *
     * @return string
     */
    public String getString(CException ex) {
        // get string from id
        String msg = getString(ex.getParameters(), ex.getID());
        // Each part gets a trailing dot with no space between them. For example, "Disk full" and
        // "code 5" give "Disk full.code 5.". When both are null the result is "".
        String exceptionMessage = ex.getMessage();
        String accMessage = "";
        if (msg != null) {
            accMessage = msg + ".";
        }
        // if there is any thing else appended
        if (exceptionMessage != null) {
            accMessage = accMessage + exceptionMessage + ".";
        }

        return accMessage;
    }


}
