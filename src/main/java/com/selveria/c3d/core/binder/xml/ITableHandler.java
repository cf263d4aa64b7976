package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu ITableHandler slouzi k importu, exportu a mazani dat z XML do tabulky.
 */
public interface ITableHandler {

    /**
     * Vraci jmeno handlovane tabulky
     * 
     * @return jmeno handlovane tabulky
     */
    String getTableName();

    /**
     * Slouzi k exportu dat z db tabulky
     * 
     * @return pole objektu
     * @throws CTableHandlerException
     */
    Object[] load() throws CTableHandlerException;

    /**
     * Nacte objekty dle zadane podminky.
     * Slouzi k exportu dat z db tabulky
     * 
     * @param whereClause podminka dle ktere provadi nacteni
     * @return pole nactenych objektu
     * @throws CTableHandlerException
     */
    Object[] load(String whereClause) throws CTableHandlerException;

    /**
     * Vlozi data do tabulky
     * 
     * @param data
     * @return pocet importovanych radku
     * @throws CTableHandlerException
     */
    int insert(Object data) throws CTableHandlerException;

    /**
     * Vlozi pole data do tabulky
     * 
     * @param data
     * @throws CTableHandlerException
     */
    void insertBatch(Object[] data) throws CTableHandlerException;

    /**
     * Aktualizuje pozadovana data
     * 
     * @param data data k aktualizaci
     * 
     * @return pocet aktualizovanych radku
     * @throws CTableHandlerException
     */
    int update(Object data) throws CTableHandlerException;

    /**
     * Metoda maze data z tabulky na zaklade zadanych dat
     * 
     * @param data data k odstraneni
     * 
     * @return pocet smazanych radku
     * @throws CTableHandlerException
     */
    int delete(Object data) throws CTableHandlerException;

    /**
     * Metoda maze data z tabulky na zaklade id
     * 
     * @param ids id k odstraneni
     * 
     * @return pocet smazanych radku
     * @throws CTableHandlerException
     */
    int delete(String[] ids) throws CTableHandlerException;

    /**
     * Metoda maze data z tabulky
     * 
     * @return pocet smazanych radku
     * @throws CTableHandlerException
     */
    int delete() throws CTableHandlerException;

}
