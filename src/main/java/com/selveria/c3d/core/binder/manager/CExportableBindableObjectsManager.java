/*
 * Keeps a registry that maps each object class to the bindable module handling it, filled by
 * registration and read by lookup through one shared map.
 */
package com.selveria.c3d.core.binder.manager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.context.CAppObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Objekty implementujici tridu CExportableBindableObjectsManager slouzi ke spravo bindableobjects.
 */
public class CExportableBindableObjectsManager extends CAppObject
      implements IExportableBindableObjectsManager {

   private Map<Class<?>, IBindableModule<?>> bindableObjectsMap;

   /**
    * Konstruktor
    */
   public CExportableBindableObjectsManager() {
      bindableObjectsMap = new HashMap<Class<?>, IBindableModule<?>>();
   }

   @Override
   public void registerBindableObject(IBindableModule<?> bindableModule) {
      // Modules are keyed by their getClassType(), so registering another module for the same
      // class replaces the earlier one.
      bindableObjectsMap.put(bindableModule.getClassType(), bindableModule);
   }

   @Override
   public <T> IBindableModule<T> getBindableObject(Class<T> classType) {
      // Returns null for an unregistered class.
      return (IBindableModule<T>) bindableObjectsMap.get(classType);
   }

}
