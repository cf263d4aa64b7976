/*
 * Declares a property store read, written and removed by name, with a save that may throw.
 */
package com.selveria.c3d.core.resource.config;

public interface IDynaConf {
    String ID = "DYNA_CONF";

    public Object getProperty(String prop);
    public void setProperty(String prop, Object value);
    public void removeProperty(String prop);
    public void save() throws Exception;
}
