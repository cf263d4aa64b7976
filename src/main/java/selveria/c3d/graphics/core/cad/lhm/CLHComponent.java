/*
 * Groups the meshes and reused solids that form one component, together with its properties,
 * relations, bounding box, layer, colour and merged quantity records. addLHObject is the entry
 * point that sorts each incoming object into the mesh or reuse list. It folds that object's
 * quantities into this component's list by name and takes a layer from the object while none is
 * set. The reposition methods forward a transform to every held element. compareTo orders
 * components by descending bounding-box distance, so sorting puts the largest first.
 */
package selveria.c3d.graphics.core.cad.lhm;

import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHRelation;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CColor3f;

import java.util.ArrayList;
import java.util.Arrays;

public class CLHComponent implements Comparable<CLHComponent>
{
    // instance relation
    private C3DInstanceRelation instanceRelation;
    /**
     * Reused solids; adding one through addLHObject also clears combine.
     */
    private ArrayList<CLHSolidReuse> myReuse=new ArrayList<CLHSolidReuse>();
    private ArrayList<CLHMesh> myMeshes=new ArrayList<CLHMesh>();
    private ArrayList<CLHProperty> properties = new ArrayList<CLHProperty>();
    private ArrayList<CLHRelation> relations = new ArrayList<CLHRelation>();
    private ArrayList<CLHCompositeProperty> quantities=new ArrayList<>();
    /**
     * Stays -1 until setColorId is called.
     */
    private int colorId=-1;
    private String layer=null;
    private CColor3f color=null;
    
    private CLHBoundingBox bounding=new CLHBoundingBox();
    /**
     * True until addLHObject receives a CLHSolidReuse; setCombine can set it either way. It is
     * package-visible, not private.
     */
    boolean combine=true;
    /**
     * The no-argument constructor leaves this at -1.
     */
    private int component_id;

    public CLHComponent(int component_id)
    {
        this.component_id=component_id;
    }

    public CLHComponent()
    {
        this(-1);
    }

    public int getComponentID()
    {
        return component_id;
    }

    public void setComponentID(int component_id)
    {
        this.component_id=component_id;
    }

    public C3DInstanceRelation getInstanceRelation()
    {
        return instanceRelation;
    }
    
    public String getLayer()
    {
        return layer;
    }
    
    public void setLayer(String layer)
    {
        this.layer=layer;
    }

    public void setInstanceRelation(C3DInstanceRelation isReletion)
    {
        this.instanceRelation=isReletion;
    }

    public ArrayList<CLHSolidReuse> getReuse()
    {
        return myReuse;
    }

    /**
     * Keeps the caller's list itself, so later addLHObject calls append into that shared instance.
     */
    public void setReuse(ArrayList<CLHSolidReuse> reuse)
    {
        this.myReuse=reuse;
    }
    
    private void addMesh(CLHMesh mesh)
    {
        myMeshes.add(mesh);
    }
    
    private void removeMesh(CLHMesh mesh)
    {
        myMeshes.remove(mesh);
    }

    public void addProperty(CLHProperty property)
    {
        this.properties.add(property);
    }
    
    public void removeProperty(CLHProperty property)
    {
        this.properties.remove(property);
    }

    private void addElementReuse(CLHSolidReuse element)
    {
        myReuse.add(element);
    }

    private void removeElementReuse(CLHSolidReuse element)
    {
        myReuse.remove(element);
    }

    /**
     * Overwrites both corners, whereas checkBounding and checkBoundingBox only widen the current
     * box.
     */
    public void setBoundingBox(float minX,float minY,float minZ,float maxX,float maxY,float maxZ)
    {
        this.bounding.setLow(minX,minY,minZ);
        this.bounding.setHigh(maxX,maxY,maxZ);
    }

    public CLHBoundingBox getBoundingBox()
    {
        return bounding;
    }

    public ArrayList<CLHProperty> getProperties()
    {
        return properties;
    }

    public void setProperties(ArrayList<CLHProperty> properties)
    {
        this.properties=properties;
    }

    public ArrayList<CLHMesh> getMeshes()
    {
        return myMeshes;
    }
    
    public void setMeshes(ArrayList<CLHMesh> meshes)
    {
        this.myMeshes=meshes;
    }

    /**
     * Returns true for a reuse or a non-empty mesh. It returns false for null, for an empty mesh
     * (nothing stored, layer untouched), and for any other CLHObject type (nothing stored, but the
     * layer may still be taken).
     */
    public boolean addLHObject(CLHObject element)
    {
        if(element==null)
            return false;
        boolean ret=true;
        if(element instanceof CLHSolidReuse)
        {
            addQuantities(element.getQuantitiesProperties());
            addElementReuse((CLHSolidReuse) element);
            combine=false;
        }
        else
        {
            if(element instanceof CLHMesh)
            {
                CLHMesh mesh=(CLHMesh) element;
                if(mesh.isEmpty())
                {
                    return false;
                }
                addQuantities(element.getQuantitiesProperties());
                addMesh(mesh);
            } else
                ret=false;
        }
        // Only the first object that reaches here while layer is null sets it, and this includes
        // objects of an unrecognised type.
        if(layer==null)
            setLayer(element.getLayerID());
        return ret;
    }

    /**
     * Merges records by their NAME value, ignoring case, and stops at the first match. For
     * example, an existing "Beam" with qty "2" and an incoming "beam" with qty "3" give the
     * existing record a qty property "5.0", passed with the flag true. A qty that is not numeric
     * makes Double.valueOf throw. An unmatched record is stored as the same object, so two
     * same-named records in one incoming list merge into the first.
     */
    private void addQuantities(ArrayList<CLHCompositeProperty> quant)
    {
        for(CLHCompositeProperty property:quant)
        {
            String name=property.getPropertyByName(CLHProperty.NAME).getValue();
            boolean ignore=false;
            for(CLHCompositeProperty exist_property:quantities)
            {
                String exist_name=exist_property.getPropertyByName(CLHProperty.NAME).getValue();
                if(exist_name.equalsIgnoreCase(name))
                {
                    //add qty properties to this
                    String qts=property.getPropertyByName("qty").getValue();
                    String eqts=exist_property.getPropertyByName("qty").getValue();
                    double total=Double.valueOf(qts)+Double.valueOf(eqts);
                    CLHProperty q_p=new CLHProperty("qty","String",String.valueOf(total));
                    exist_property.addProperty(q_p,true);
                    ignore=true;
                    break;
                }
            }
            if(!ignore)
                quantities.add(property);
        }
    }
    
    /**
     * Returns null, not an empty array, when there are no properties; getRelationsList does the
     * same for relations.
     */
    public CLHProperty[] getPropertiesList()
    {
        if(properties.size()==0)
            return null;
        CLHProperty[] ret_props=new CLHProperty[properties.size()];
        properties.toArray(ret_props);
        return ret_props;
    }

    public ArrayList<CLHRelation> getRelations()
    {
        return relations;
    }

    public void setRelations(ArrayList<CLHRelation> relations)
    {
        this.relations=relations;
    }
    
    public void checkBounding(float x,float y,float z)
    {
        bounding.checkBounding(x,y,z);
    }
    
    /**
     * A null array leaves the current list in place. The copy into a new ArrayList keeps the list
     * resizable for addRelation, which an Arrays.asList view alone would not allow.
     */
    public void setRelations(CLHRelation[] relations)
    {
        if(relations!=null)
            this.relations=new ArrayList(Arrays.asList(relations));
    }

    public void addRelation(CLHRelation relation)
    {
        relations.add(relation);
    }
    
    public CLHRelation[] getRelationsList()
    {
        if(relations.size()==0)
            return null;
        CLHRelation[] ret_props=new CLHRelation[relations.size()];
        relations.toArray(ret_props);
        return ret_props;
    }

    public int getNumElements()
    {
        return myMeshes.size()+myReuse.size();
    }

    public void checkBoundingBox(CLHBoundingBox box)
    {
        this.bounding.checkBounding(box);
    }

    public boolean isEmpty()
    {
        return myReuse.size()==0&&myMeshes.size()==0;
    }

    public boolean isCombine()
    {
        return combine;
    }

    public void setCombine(boolean combine)
    {
        this.combine=combine;
    }

    /**
     * Empties only the meshes and reuses. Properties, relations, quantities, the bounding box and
     * the combine flag are kept.
     */
    public void clear()
    {
        myReuse.clear();
        myMeshes.clear();
    }

    public void setColorId(int color_id)
    {
        this.colorId=color_id;
    }
    
    public int getColorId()
    {
        return colorId;
    }

    public void reposition(float scale,double[] offset,boolean global_invert)
    {
        for(CLHMesh mesh:myMeshes)
            mesh.reposition(scale,offset,global_invert);
        for(CLHSolidReuse s:myReuse)
            s.reposition(scale,offset,global_invert);
    }

    public void reposition(CVector3f offset,float[] rotation,float scale)
    {
        for(CLHMesh mesh:myMeshes)
            mesh.reposition(offset,rotation,scale);
        for(CLHSolidReuse s:myReuse)
            s.reposition(offset,rotation,scale);
    }

    public void setColor(CColor3f color)
    {
        this.color=color;
    }
    
    public CColor3f getColor()
    {
        return color;
    }
    
    public boolean isMeshSameLayer()
    {
        return true;
    }
    
    /**
     * Sorts in descending order of bounding-box distance. If this box measures 10 and another 4,
     * Float.compare(4, 10) is negative, so this component sorts first.
     */
    @Override
    public int compareTo(CLHComponent another)
    {
        float my_area=this.getBoundingBox().computeDistance();
        float another_area=another.getBoundingBox().computeDistance();
        return Float.compare(another_area, my_area);
    }

    public ArrayList<CLHCompositeProperty> getQuantities()
    {
        return quantities;
    }
}
