package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.binder.CBinderException;

/**
 * Objekty implementujici tridu IXMLBinder slouzi k propojeni objektu IBindableModule s implementaci IBinder.
 * IXMLBinder tak predstavuje moznost ulozit objekty implementujici IBindableModule do dokumentu.
 */
public interface IXMLBinder {

   /**
    * Pevne urceny identifikator slouzici k registraci iXMLBinderu.
    */
   String ID = "XML_BINDER";

   /**
    * Vraci binder pro dany objekt
    * 
    * @param bindableObject
    * @return xml binder
    * @throws CBinderException
    */
   IBinder getBinder(Object bindableObject) throws CBinderException;
}
