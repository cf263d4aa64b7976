package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IEncryptedObjectMapper urcuji ze kterych objektu se budou data
 * sifrovat pri importu/exportu.
 */
public interface IEncryptedObjectMapper {

   /**
    * Metoda vraci true, pokud se bude objekt importovat/exportovat v sifrovane podobe, jinak false.
    * 
    * @return true, pokud se bude objekt importovat v sifrovane podobe, jinak false
    */
   boolean isEncrypted();
}
