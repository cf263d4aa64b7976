/*
 * Declares one abstract lookup returning an Object for a property name.
 */
package com.selveria.c3d.core.javascript.event;

public abstract class CScriptEvent {
    public abstract Object getProperty(String propertyName);
}
