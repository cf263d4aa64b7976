/*
 * Holds a bean class, a table name, a table key and an XML object mapper, and returns them
 * unchanged through the IBindableModule getters. This lets one generic class describe any bean
 * type. The constructor sets each value once.
 */
package com.selveria.c3d.core.daogenerics;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;

public class CGenericBindableModule<T> implements IBindableModule {

    Class<T> classType;
    String tableName;
    String tableKey;
    IXMLObjectMapper xmlObjectMapper;

    /**
     * The key comes before the table name here, which is not the order of the getters.
     */
    public CGenericBindableModule(Class<T> classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {
        this.classType = classType;
        this.tableKey = tableKey;
        this.tableName = tableName;
        this.xmlObjectMapper = xmlObjectMapper;
    }

    @Override
    public Class<T> getClassType() {
        return this.classType;
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    @Override
    public String getTableKey() {
        return this.tableKey;
    }

    @Override
    public IXMLObjectMapper getXMLObjectMapper() {
        return this.xmlObjectMapper;
    }
}
