package com.selveria.c3d.core.binder.xml;

/**
 * Objekt extenze CXMLModuleBinderEvent je vytvaren pri generovani udalosti v XMLModuleBinderu.
 */
public class CXMLModuleBinderEvent {

   /**
    * Event type codes passed as eventType; the constructor does not check that a value is one of
    * these.
    */
   public static final int LOAD_OBJECTS = 0;

   public static final int SAVE_OBJECTS = 1;

   public static final int EMPTY_OBJECTS = 2;

   private int eventType;

   /**
    * Stored as given; no copy is made.
    */
   private Object eventObject;

   /**
    * Konstruktor
    */
   public CXMLModuleBinderEvent(int eventType, Object eventObject) {
      super();
      this.eventType = eventType;
      this.eventObject = eventObject;
   }

   /**
    * Vraci typ udalosti
    * 
    * @return
    */
   public int getEventType() {
      return eventType;
   }

   /**
    * Vraci objekt udalosti
    * 
    * @return
    */
   public Object getEventObject() {
      return eventObject;
   }

}
