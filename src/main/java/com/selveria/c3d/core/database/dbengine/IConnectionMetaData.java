/*
 * Metadata for a connection: the maximum row size, the catalogue and schema sets, and quoting of
 * names.
 */
package com.selveria.c3d.core.database.dbengine;

import java.util.Set;

public interface IConnectionMetaData {

    public int getMaxRowSize();
    
    public Set getCatalogs() throws Exception;

    public Set getSchemas() throws Exception;
    
    public String quoteName(String zFrom);



}
