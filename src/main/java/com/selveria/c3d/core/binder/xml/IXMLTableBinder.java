package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

/**
 * Objekty implementujici tridu IXMLTableBinder slouzi k vytvareni handleru slouzici k jak importu, tak i exportu dat tabulek do dokumentu xml.
 * 
 */
public interface IXMLTableBinder {

    /**
     * Pevne urceny identifikator slouzici k registraci iXMLTableBinderu.
     */
    String ID = "XML_TABLE_BINDER";

    /**
     * Identifikator defaultni timeline.
     */
    String DEFAULT_TIMELINE_ID = "scenarioX00000000";

    /**
     * Registruje danou tabulku, vytvari handler a navratovym vysledkem je pripraven pro import/export dat tabulek do dokumentu xml
     * 
     * @param objectClass trida zpracovavanych objektu
     * @param table importovana interni tabulka
     * @param objectMapper mapper objektu tabulky
     * @return xmltablehandler
     * @throws CXMLTableBinderException
     */
    IXMLTableHandler register(Class objectClass, CSQLTableName table, IXMLObjectMapper objectMapper) throws CXMLTableBinderException;

}
