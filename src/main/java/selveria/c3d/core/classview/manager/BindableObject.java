/*
 * Implements IBindableModule by storing a class type, a table key, a table name and an XML object
 * mapper at construction and returning them unchanged, with no setters to alter them afterwards.
 */
package selveria.c3d.core.classview.manager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;

class BindableObject implements IBindableModule
{
    private Class classType = null;
    
    private String tableKey = null;
    
    private String tableName = null;
    
    private IXMLObjectMapper xmlObjectMapper = null;
    
    /**
     * Arguments are stored without checks, so any of them may be null.
     */
    public BindableObject(Class cls,  String key, String name, IXMLObjectMapper mapper)
    {
        classType = cls;
        tableKey = key;
        tableName = name;
        xmlObjectMapper = mapper;
    }
    
    public Class getClassType()
    {
        return classType;
    }

    public String getTableName()
    {
        return tableName;
    }
    
    public String getTableKey()
    {
        return tableKey;
    }
    
    public IXMLObjectMapper getXMLObjectMapper()
    {
        return xmlObjectMapper;
    }
}
