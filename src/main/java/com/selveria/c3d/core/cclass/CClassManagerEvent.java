package com.selveria.c3d.core.cclass;

/**
 * Objekt extenze CClassManagerEvent je vytvaren pri generovani udalosti
 * ve spravci trid.
 */
public class CClassManagerEvent {

    /**
     * Event type codes; the constructor accepts any int, so listeners should tolerate values
     * outside these three.
     */
    public static final int CLASS_ADDED = 0;

    public static final int CLASS_CHANGED = 1;

    public static final int CLASS_REMOVED = 2;

    /**
     * Package-private, so classes in this package can change these fields after construction.
     */
    int eventType;

    CClass eventClass;

    /**
     * Konstruktor
     * @param eventType
     * @param eventClass
     */
    public CClassManagerEvent(int eventType, CClass eventClass) {
        super();
        this.eventType = eventType;
        this.eventClass = eventClass;
    }

    /**
     * Get event type
     * @return
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Get event class
     * @return
     */
    public CClass getEventClass() {
        return eventClass;
    }

}
