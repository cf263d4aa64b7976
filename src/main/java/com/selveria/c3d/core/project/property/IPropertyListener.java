/*
 * Callback interface that receives a CPropertyEvent when a property changes.
 */
package com.selveria.c3d.core.project.property;

public interface IPropertyListener {
public void propertyChange(CPropertyEvent event);
}
