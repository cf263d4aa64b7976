package com.selveria.c3d.core.binder.xml;

/**
 * Rozsireni objekt mapperu v pripade potreby generovani vlastnich ridicich klicu.
 */
public interface IXMLAutoObjectMapper extends IXMLObjectMapper {

    /**
     * Vraci prefix pouzivany pro importovane objekty. Mel by byt obdobny autokey generatoru
     * 
     * @return
     */
    String getPrefix();

    /**
     * Vygeneruje ridici klic pro objekt
     * 
     * @param obj
     * @param key
     */
    void setAutoKey(Object obj, String key);

}
