package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IXMLTableHandler slouzi k importu, exportu a mazani dat z XML do tabulky.
 */
public interface IXMLTableHandler {

    /**
     * Slouzi k exportu dat z db tabulky
     * 
     * @return pole objektu
     * @throws CXMLTableBinderException
     */
    Object[] load() throws CXMLTableBinderException;

    /**
     * Vlozi data do tabulky
     * 
     * @param object data vlozena jako data xml pro import do tabulky
     * @throws CXMLTableBinderException
     */
    void save(Object object) throws CXMLTableBinderException;

    /**
     * Metoda maze data z tabulky na zaklade zadaneho objektu
     * 
     * @param object objekt k odstraneni
     * 
     * @return pocet smazanych radku
     * @throws CXMLTableBinderException
     */
    int delete(Object object) throws CXMLTableBinderException;

    /**
     * Metoda maze data z tabulky
     * 
     * @return pocet smazanych radku
     * @throws CXMLTableBinderException
     */
    int delete() throws CXMLTableBinderException;

}
