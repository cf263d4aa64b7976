package com.selveria.c3d.core.binder.xml;

/**
 * Objekty implementujici tridu IBinder predstavuji binder schopny xml bindingu na objektech.
 * IBinder dokaze odbindovat objekty do XML elementu a naopak.
 */
public interface IBinder {

   /**
    * Transformuje objekt bindable typu (dle prislusneho binderu) do xml elementu.
    * 
    * @param bindableObject bindovatelny objekt
    * @return element (dle binderu typicky typu {@link org.w3c.dom.Element})
    * @throws Exception exception
    */
   Object marshal(Object bindableObject) throws Exception;

   /**
    * Transformuje xml element na objekt bindable typu (dle prislusneho binderu).
    * 
    * @param element xml element
    * @return objekt
    * @throws Exception exception
    */
   Object unmarshal(Object element) throws Exception;
}
