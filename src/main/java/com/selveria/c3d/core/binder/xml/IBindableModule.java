package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IBindableModule predstavuji modul, ktery podporuje instantovani a binding svych subobjektu.
 * 
 * @param <T>
 */
public interface IBindableModule<T> {

   /**
    * Vraci tridu vyhradne pro jeden typ obsahovanych objektu
    * 
    * @return
    */
   Class<T> getClassType();

   /**
    * Vraci klic tabulky
    * 
    * @return klic tabulky
    */
   String getTableKey();

   /**
    * Vraci jmeno tabulky, jez slouzi k importu xml
    * 
    * @return
    */
   String getTableName();

   /**
    * Vraci xml mapper tabulky
    * 
    * @return
    */
   IXMLObjectMapper getXMLObjectMapper();
}
