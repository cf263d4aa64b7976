package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IObjectMapper predstavuji mapper pro objekty
 * v dane tabulce.
 */
public interface IObjectMapper {

    /**
     * Vraci primarni klice tabulky
     * 
     * @return
     */
    String[] getPrimaryKeys();

    /**
     * Vraci atribut podle zadaneho klice
     * 
     * @param obj
     * @param key
     * @return
     */
    String getAttribute(Object obj, String key);

    /**
     * Nastavuje atribut podle zadaneho klice
     * 
     * @param obj
     * @param key
     * @param value
     */
    void setAttribute(Object obj, String key, String value);

    /**
     * Vytvari novou instanci zpracovavaneho objektu
     * 
     * @return objekt
     */
    Object newInstance();
}
