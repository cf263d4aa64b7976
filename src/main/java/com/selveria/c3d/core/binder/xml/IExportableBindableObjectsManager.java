package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IExportableBindableObjectsManager slouzi ke
 * spravo bindableobjects.
 */
public interface IExportableBindableObjectsManager {

   /**
    * Fixed identifier under which this manager is registered, like the ID constants of the other
    * binder interfaces.
    */
   String ID = "EXPORTABLE_BINDABLE_OBJECTS_MANAGER";

   /**
    * Registruje bindable module
    * 
    * @param bindableModule registrovany modul
    */
   void registerBindableObject(IBindableModule<?> bindableModule);

   /**
    * Vraci registrovany modul podle typu objektu
    * 
    * @param classType typ zpracovavaneho objektu
    * @return
    */
   <T> IBindableModule<T> getBindableObject(Class<T> classType);
}
