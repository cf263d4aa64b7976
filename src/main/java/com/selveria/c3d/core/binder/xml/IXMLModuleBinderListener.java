package com.selveria.c3d.core.binder.xml;

/**
 * Rozhrani IXMLModuleBinderListener urcuje metodu pro obsluhu udalosti v XMLModuleBinderu.
 */
public interface IXMLModuleBinderListener {

    /**
     * Metoda obsluhy udalosti v binderu.
     * 
     * @param event
     * @throws Exception
     */
    void binderChanged(CXMLModuleBinderEvent event) throws Exception;

}
