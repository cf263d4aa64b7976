/*
 * Carries a binding's Java class, table key, table name and XML object mapper for IBindableModule.
 * All four are set once in the constructor, and there are no setters.
 */
package selveria.c3d.core.cclass.manager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;

class BindableObject implements IBindableModule{
    private Class classType;
    private String tableKey;
    private String tableName;
    private IXMLObjectMapper xmlObjectMapper;
    
    /**
     * Values are stored exactly as given, with no null checks.
     */
    public BindableObject(Class classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {
        super();
        
        this.classType = classType;
        this.tableKey  = tableKey;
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
