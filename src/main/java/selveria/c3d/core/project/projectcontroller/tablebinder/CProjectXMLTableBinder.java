/*
 * Stores marshalled objects as XML split across several rows of a four-column table: id, order, a
 * configurable timeline ID column and an xml chunk. init reads the timeline column name, resolves
 * the timeline manager and the DB engine, and installs a mapper that produces ProjectXMLObject
 * rows. Each handler creates its table with a timeline column defaulting to the current timeline
 * ID plus an index on that column. createXMLObject marshals an object, Base64-encodes it when the
 * mapper says it is encrypted, and slices the text into ordered chunks tagged with the current
 * timeline ID.
 */
package selveria.c3d.core.project.projectcontroller.tablebinder;

import selveria.c3d.core.binder.table.CXMLTableBinder;
import selveria.c3d.core.binder.table.XMLObject;
import selveria.c3d.core.binder.table.XMLObjectMapper;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CXMLTableBinderException;
import com.selveria.c3d.core.binder.xml.IEncryptedObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLAutoObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

public class CProjectXMLTableBinder extends CXMLTableBinder {
    private String timelineIdFieldName;
    private IContextObject timelineManager;
    private IContextObject dbEngine;

    @Override
    public void init() throws Exception {
        super.init();
        // The name read here is also used as the column name in createTable and as the row
        // property name in ProjectXMLObject.
        timelineIdFieldName = getCurrentReaderObject().getAttribute("timelineIDFieldName");

        if (timelineIdFieldName == null) {
            CInitializationException exception = new CInitializationException();

            String msg = CI18n.getString("Timeline ID Field Name is Missing");
            exception.setMessage(msg);
            exception.setMessageDetail(msg);

            throw exception;
        }

        // Unlike the DB engine, the timeline manager is optional; every use falls back to a fixed
        // ID when it is null.
        timelineManager = getContextObject("TIMELINE_MANAGER");
        dbEngine = getContextObject("DB_ENGINE");
        
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Engine");
            throw ex;
        }

        // Replaces whatever mapper the superclass set up, so rows created through the binder use
        // the four-slot ProjectXMLObject layout.
        objectMapper = new ProjectXMLObjectMapper();
    }

    @Override
    public IXMLTableHandler register(Class aClass, CSQLTableName sqlTableName, IXMLObjectMapper objectMapper) throws CXMLTableBinderException {
        try {
            return new ProjectXMLTableHandler(aClass, sqlTableName, objectMapper);
        } catch (Exception ex) {
            CXMLTableBinderException exception = new CXMLTableBinderException();
            exception.setPreviousException(ex);

            String msg = CI18n.getString("Can't register XMLTableHadler");
            exception.setMessage(msg);

            throw exception;
        }
    }

    /**
     * Returns a new empty row with the same four-slot layout the mapper produces.
     */
    public XMLObject createXMLObjectTempFunction()
    {
    	return new ProjectXMLObject();
    }
    
    private class ProjectXMLObject extends XMLObject {
        /**
         * Copied from the outer field when each row is constructed, so rows built before init
         * assigns the field name get a null name in slot 2.
         */
        public final String TIMELINE_ID = timelineIdFieldName; // make sure XML Timeline ID is same.

        public ProjectXMLObject() {
            super();
            // Slot order is id, order, timeline column, xml; values is sized to match so each
            // property name has one value slot.
            arrays = new String[4];
            values = new String[4];
            arrays[0] = "id";
            arrays[1] = "order";
            arrays[2] = TIMELINE_ID;
            arrays[3] = "xml";
        }
    }

    private class ProjectXMLObjectMapper extends XMLObjectMapper {
        @Override
        public Object newInstance() {
            return new ProjectXMLObject();
        }
    }

    private class ProjectXMLTableHandler extends CXMLTableBinder.XMLTableHandler {
        public ProjectXMLTableHandler(Class aClass, CSQLTableName sqlTableName, IXMLObjectMapper objectMapper) throws Exception {
            super(aClass, sqlTableName, objectMapper);
        }

        @Override
        protected CSQLTable createTable(CSQLTableName sqlTableName) {
            try {
                // The default is the timeline ID current when the table is created, not when rows
                // are later inserted.
                CSQLVarcharValue defaultValue = new CSQLVarcharValue(
                        new CSQLType(Types.VARCHAR),
                        timelineManager == null ? "scenarioX00000000" : ((ITimelineManager)timelineManager.getObject()).getTimelineId());

                CSQLCreateTable createTable = new CSQLCreateTable(sqlTableName);
                createTable.addField(new CSQLCreateTableField("id", CSQLType.createVarChar(idSize), false, null));
                createTable.addField(new CSQLCreateTableField("order", CSQLType.createInteger(), false, null));
                createTable.addField(new CSQLCreateTableField(timelineIdFieldName, CSQLType.createVarChar(idSize), false, defaultValue));
                // Nullable, unlike id, order and the timeline column.
                createTable.addField(new CSQLCreateTableField("xml", CSQLType.createVarChar(xmlFieldSize + 1), true, null));
                CSQLTable sqlTable = ((IViewComposer) viewComposer.getObject()).createTable(sqlTableName.getTableName(), createTable);

                // The index is named from the table name plus _timeline_id_index and covers only
                // the timeline column.
                CSQLCreateIndex createIndex = new CSQLCreateIndex(sqlTableName.getTableName() + "_timeline_id_index", sqlTable);
                createIndex.addField(sqlTable.getSQLField(timelineIdFieldName));
                ((IDBEngine)dbEngine.getObject()).executeUpdate(createIndex);

                return sqlTable;
            } catch (Exception ex) {
                // On any failure the stack trace is printed and null is returned instead of a
                // table.
                ex.printStackTrace();
                return null;
            }
        }

	        /**
	         * Returns null when no key can be found or generated, when marshalling yields null, or
	         * when anything throws.
	         */
	        @Override
	        protected XMLObject[] createXMLObject(Object obj) {
	            String id;
	            String xml;
	
	            try {
	                // When the object has no key, an auto-key mapper supplies the next ID and
	                // writes it back onto the object before marshalling, so the stored XML
	                // includes that key.
	                id = xmlObjectMapper.getKey(obj);
	                if (id == null) {
	                    if (xmlObjectMapper instanceof IXMLAutoObjectMapper) {
	                        id = getNextID();
	
	                        if (id == null) {
	                            return null;
	                        }
	
	                        ((IXMLAutoObjectMapper) xmlObjectMapper).setAutoKey(obj, id);
	                    } else {
	                        return null;
	                    }
	                }
	
	                xml = (String) binder.marshal(obj);
	
	                if (xml == null) {
	                    return null;
	                }
	
	                if (xmlObjectMapper instanceof IEncryptedObjectMapper &&
	                        ((IEncryptedObjectMapper) xmlObjectMapper).isEncrypted()) {
	                    // The Base64 text replaces the XML, so the chunks below hold encoded text
	                    // and their lengths count encoded characters.
	                    xml = Base64.encodeBase64String(xml.getBytes());
	                }
	                
	                String timelineId = timelineManager == null ? "scenarioX00000000" : ((ITimelineManager)timelineManager.getObject()).getTimelineId();
	                // Unlike the plain table binder, an empty timeline ID is also replaced by the
	                // fallback.
	                if (timelineId == null || Objects.equals(timelineId, "")) 
	                {
	                	timelineId = "scenarioX00000000";
	                }
	
	                // split the XML into chunks of at most xmlFieldSize characters
	                ArrayList<XMLObject> objectArray = new ArrayList<XMLObject>(10);
	                int i = 0;
	                // Each pass takes at most xmlFieldSize characters; for xmlFieldSize 4000 and
	                // 9000 characters, the rows get 4000, 4000 and 1000 characters with order 0, 1
	                // and 2. Empty XML yields an empty array.
	                while (xml.length() > 0) {
	                    int l = xml.length() < xmlFieldSize ? xml.length() : xmlFieldSize;
	                    String fieldContent = xml.substring(0, l);
	                    xml = xml.substring(l);
	
	                    ProjectXMLObject objPair = new ProjectXMLObject();
	                    objPair.setProperty("id", id);
	                    objPair.setProperty("order", String.valueOf(i));
	
	
	                    // Every chunk of one object gets the same id and timeline ID; only order
	                    // and xml differ between rows.
	                    objPair.setProperty(objPair.TIMELINE_ID, timelineId);
	
	                    objPair.setProperty("xml", fieldContent);
	
	                    objectArray.add(objPair);
	                    i++;
	                }
	
	                XMLObject[] objs = new XMLObject[objectArray.size()];
	                objectArray.toArray(objs);
	
	                return objs;
	            } catch (Exception ex) {
	                return null;
	            }
	        }
    }
}
