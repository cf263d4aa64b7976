package com.selveria.c3d.core.binder.xml;

import com.selveria.c3d.core.binder.CBinderException;

/**
 * Objekty implementujici tridu IXMLAddOnBinder slouzi k registraci dalsich binderu xml.
 */
public interface IXMLAddOnBinder {

   /**
    * Pevne urceny identifikator slouzici k registraci iXMLAddOnBinderu.
    */
   String ID = "XML_ADDON_BINDER";

   /**
    * Vraci binder pro dany objekt a classloader
    * 
    * @param bindableObject
    * @param classloader
    * @return xml binder
    * @throws CBinderException
    */
   IBinder getBinder(Object bindableObject, ClassLoader classloader) throws CBinderException;
}
