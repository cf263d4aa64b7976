package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IXMLObjectMapper predstavuji mapper pro objekty v dane tabulce.
 */
public interface IXMLObjectMapper {

   /**
    * Vraci primarni klic mapperu. Mapper muze mit pouze jeden primarni klic.
    * 
    * @param obj
    * @return
    */
   String getKey(Object obj);

}
