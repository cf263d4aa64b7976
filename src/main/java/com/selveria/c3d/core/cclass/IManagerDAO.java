package com.selveria.c3d.core.cclass;

import selveria.c3d.core.cclass.base.CClassData;

/**
 * Manager DAO interface.
 */
public interface IManagerDAO {
   /**
    * Add handler
    * 
    * @param handler
    */
   void addDAOHandler(IDAOHandler handler);

   /**
    * Remove handler
    * 
    * @param handler
    */
   void removeDAOHandler(IDAOHandler handler);

   /**
    * Creating new class data
    * 
    * @param name
    * @param description
    * @param parentClass
    * @param isImported
    * @return
    * @throws Exception
    */
   CClassData createClassData(String name, String description, String parentClass, boolean isImported) throws Exception;

   /**
    * Deleting class data
    * 
    * @param data
    * @throws Exception
    */
   void deleteClassData(CClassData data) throws Exception;
}
