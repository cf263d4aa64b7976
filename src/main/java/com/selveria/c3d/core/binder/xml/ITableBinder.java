package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

/**
 * Objekty implementujici tridu ITableBinder slouzi k vytvareni handleru slouzici k jak importu, tak i exportu dat tabulek do
 * dokumentu xml.
 */
public interface ITableBinder {

   /**
    * Pevne urceny identifikator slouzici k registraci iTableBinderu.
    */
   String ID = "TABLE_BINDER";

   /**
    * Registruje danou tabulku, vytvari handler a navratovym vysledkem je pripraven pro import/export dat tabulek do dokumentu xml
    * 
    * @param databaseTable importovana interni tabulka
    * @param xmlTable mapper objektu tabulky
    * @return tablehandler
    * @throws CTableBinderException
    */
   ITableHandler register(CSQLTable databaseTable, IObjectMapper xmlTable) throws CTableBinderException;

}
