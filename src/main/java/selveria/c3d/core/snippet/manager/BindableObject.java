/*
 * Holds a class together with a table key, a table name and an XML object mapper, and exposes them
 * through the IBindableModule getters. All four values are set once in the constructor and never
 * changed afterwards.
 */
package selveria.c3d.core.snippet.manager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;

/**
 * Package-private, so only code in the manager package can create these.
 */
class BindableObject implements IBindableModule {

    private Class classType;

    private String tableKey;

    private String tableName;

    private IXMLObjectMapper xmlObjectMapper;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public BindableObject(Class classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {
        this.classType = classType;
        this.tableKey = tableKey;
        this.tableName = tableName;
        this.xmlObjectMapper = xmlObjectMapper;
    }

    public Class getClassType() {
        return classType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableKey() {
        return tableKey;
    }

    public IXMLObjectMapper getXMLObjectMapper() {
        return xmlObjectMapper;
    }

}
