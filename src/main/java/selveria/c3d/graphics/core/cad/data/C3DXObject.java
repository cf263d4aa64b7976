/*
 * Builds a tree of typed, identified objects, each with one composite property set, child objects
 * and attached components. The constructor names the composite after the type plus "_properties"
 * and seeds it with an "id" and an "object" entry; addProperty and addProperties append to that
 * same composite. getAllProperties walks the child tree and flattens every node's composite into
 * one list. The getters return the live lists, so callers that change them change this object.
 */
package selveria.c3d.graphics.core.cad.data;

import selveria.c3d.graphics.core.cad.lhm.CLHComponent;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;

import java.util.ArrayList;

public class C3DXObject
{
    private ArrayList<C3DXObject> objects=new ArrayList();
    private ArrayList<CLHComponent> components=new ArrayList();

    private String type,id;
    private CLHCompositeProperty objectProperty;
    
    public C3DXObject(String type,String id)
    {
        this.type=type;
        this.id=id;
        // The composite exists from construction onward, so addProperty never sees a null set.
        objectProperty=new CLHCompositeProperty(type+"_properties");
        CLHProperty id_p=new CLHProperty("id","String",id);
        CLHProperty type_p=new CLHProperty("object","String",type);
        objectProperty.addProperty(id_p);
        objectProperty.addProperty(type_p);
    }
    
    public void addProperty(CLHProperty property)
    {
        objectProperty.addProperty(property);
    }
    
    public void addProperties(ArrayList<CLHProperty> properties)
    {
        for(CLHProperty property:properties)
            objectProperty.addProperty(property);
    }
    
    public void addObject(C3DXObject object)
    {
        objects.add(object);
    }
    
    public void addComponent(CLHComponent component)
    {
        components.add(component);
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getId()
    {
        return id;
    }
    
    public CLHCompositeProperty getObjectProperty()
    {
        return objectProperty;
    }
    
    /**
     * Collects depth-first, parent before children, children in insertion order: a root with
     * children A (which has child A1) and B yields [root, A, A1, B]. A new outer list is built on
     * each call, but the composites in it are the nodes' own.
     */
    public ArrayList<CLHCompositeProperty> getAllProperties()
    {
        ArrayList<CLHCompositeProperty> properties=new ArrayList();
        properties.add(objectProperty);
        for(C3DXObject object:objects)
        {
            ArrayList<CLHCompositeProperty> o_properties=object.getAllProperties();
            properties.addAll(o_properties);
        }
        return properties;
    }
    
    public ArrayList<C3DXObject> getObjects()
    {
        return objects;
    }
    
    public ArrayList<CLHComponent> getComponents()
    {
        return components;
    }
}
