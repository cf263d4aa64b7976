/*
 * Holds one named property value for a component, such as a color or a visible or transparent
 * flag, together with a priority level. The owner component is either given directly or resolved
 * later through an ISearchEngine from stored class and component ids. Once the owner is known, the
 * id getters report the owner's own ids. The string accessors convert the value to and from text
 * for the COLOR, TRANSPARENT and VISIBLE properties.
 */
package selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ISearchEngine;

/**
 * <code>CComponentPropertyBag</code>
 * <p>
 * gde value moze byt akykolvek property napr color, visible flag a.s.o.
 */
public class CComponentPropertyBag
{
    /**
     * classId and componentId serve as fallbacks and as search keys while no owner is known.
     */
    private String  classId;
    private String  componentId;
    /**
     * The priority level is stored as given, with no range check.
     */
    private int priorityLevel;
    private String propertyName;
    private ISearchEngine searchEngine;
    private CComponent ownerComponent;
    private Object value;
    private boolean isFloat;
    
    public CComponentPropertyBag() 
    {
    	super();
    }
    
    
    public CComponentPropertyBag(CContainer searchContainer, CComponent ownerComponent, String sName, Object value, boolean isFloat, int priorityLevel)
    {
		super();
		
		// A non-null search container takes the owner slot, and the ownerComponent argument is
		// then ignored.
		if (searchContainer == null)
			this.ownerComponent = ownerComponent;
		else
			this.ownerComponent = searchContainer;
		
		this.setPropertyName(sName); 
		this.value = value;
		this.isFloat = isFloat;
		this.setPriorityLevel(priorityLevel);
	}
    
    public void setPriorityLevel(int p)
    {
    	priorityLevel = p;
    }

    public int getPriorityLevel()
    {
    	return priorityLevel;
    }

    
	public boolean isFloat()
    {
    	return isFloat;
    }


	public void setSearchEngine(ISearchEngine s)
    {
    	searchEngine = s;
    }
    
    
    public void setOwnerComponentId(String id)
    {
        componentId = id;
    }
    
    /**
     * Once an owner is set or resolved, its id wins and setOwnerComponentId has no visible effect.
     */
    public String getOwnerComponentId()
    {
        if (ownerComponent == null)  return componentId;
        else return ownerComponent.getComponentId();
    }
    
    
    public void setOwnerClassId(String id)
    {
    	classId = id;
    }
    
    public String getOwnerClassId()
    {
        if (ownerComponent == null)  return classId;
        else return ownerComponent.getClassId();
    }
    
    
    public CComponent getOwnerComponent() 
    {
    	if (ownerComponent != null)
    		return ownerComponent;
	
    	// resolve the owner lazily by its class and component ids
    	if (searchEngine == null)
    		return null;
    	// A found component is cached. A null result is not cached, so the next call searches
    	// again.
    	ownerComponent = searchEngine.getComponent(classId, componentId);
    	return ownerComponent;
    }

    
    public void setPropertyName(String name)
    {
    	this.propertyName = name;
    }
    
    public String getPropertyName()
    {
    	return propertyName;
    }
    
	public Object getValue()
    {
    	return value;
    }
    
    public String getColorString()
    {
        if (getPropertyName().equals("COLOR") == false)
            return null;
        
        // The value must be a CColor3f here. For example, a color with id 5 gives "5".
        return Integer.toString(((CColor3f)value).getColorId());
    }
    
    public void setColorString(String order)
    { 
        // Non-numeric text throws NumberFormatException before the value changes. Unlike the
        // getter, this setter does not check the property name.
        int colorId = Integer.parseInt(order);
        value = new CColor3f(colorId);
    }
    
    public String getTransparentString()
    {
        if (getPropertyName().equals("TRANSPARENT") == false)
            return null;
        return ((Boolean)value).toString();
    }
    
    public void setTransparentString(String order)
    {
        // Boolean(String) gives true only for "true" in any letter case; any other text, including
        // null, gives false.
        value = new Boolean(order);
    }
    
    public String getVisibleString()
    {
        if (getPropertyName().equals("VISIBLE") == false)
            return null;
        return ((Boolean)value).toString();
    }

    public void setVisibleString(String order)
    {
        // The text is parsed the same way as in setTransparentString.
        value = new Boolean(order);
    }

}
