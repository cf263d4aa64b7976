package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IXMLModuleBinder slouzi ke spravne jak importu, tak i exportu dat modulu.
 */
public interface IXMLModuleBinder {

    /**
     * Pevne urceny identifikator slouzici k registraci iXMLModuleBinderu.
     */
    String ID = "XML_MODULE_BINDER";

    /**
     * Registruje modul do seznamu importovanych modulu.
     * 
     * @param bindableModule objekt modulu
     */
    void register(IBindableModule bindableModule);

    /**
     * Vraci pole objektu vybraneho modulu.
     * 
     * @param bindableModule objekt modulu
     * @return pole objektu
     * @throws CXMLModuleBinderException
     */
    Object[] load(IBindableModule bindableModule) throws CXMLModuleBinderException;

    /**
     * Metoda ulozi objekty modulu.
     * 
     * @param bindableModule objekt modulu
     * @param objectsToSave objekty k ulozeni
     * @throws CXMLModuleBinderException
     */
    void save(IBindableModule bindableModule, Object[] objectsToSave) throws CXMLModuleBinderException;

    /**
     * Metoda vymaze seznam objektu modulu.
     * 
     * @param bindableModule objekt modulu
     * @param objectsToDelete podle ni dojde k mazani
     * @throws CXMLModuleBinderException
     */
    void delete(IBindableModule bindableModule, Object[] objectsToDelete) throws CXMLModuleBinderException;

}
