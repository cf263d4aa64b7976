/*
 * Holds a model name and the header objects of its components, keyed by each object's ID, so a
 * component header can be looked up by ID.
 */
package selveria.c3d.graphics.nativefile.streamer.common;

import selveria.c3d.graphics.nativefile.base.CGeometryHeaderObject;

import java.util.HashMap;

public class CGeometryModelHeader  
//==========================================================================
//============================================================================
{
    /**
     * Starts as an empty string, not null, until setModelName is called.
     */
    private String modelName = "";
    private HashMap<Integer, CGeometryHeaderObject> componentHeaders;
    
    public CGeometryModelHeader(){
        this.componentHeaders = new HashMap();
    }
    
    public void addHeaderObject(CGeometryHeaderObject geometryHeaderObject){
        // Keyed on getObjectID; adding a second object with the same ID replaces the first.
        this.componentHeaders.put(geometryHeaderObject.getObjectID(), geometryHeaderObject);
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public CGeometryHeaderObject getComponentHeader(int componentID){
        // Returns null when no header was added for that ID.
        return this.componentHeaders.get(componentID);
    }
    
}
