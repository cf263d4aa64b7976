/*
 * Empty interface that IPropertyManager extends; it declares no methods.
 */
package com.selveria.c3d.core.project.property;

public interface IProperties {
}
