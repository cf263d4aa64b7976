package selveria.c3d.graphics.planes.common;

import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;

/**
 * This class represents a clipping plane in the 3D Scene
 *
 */
public class CClippingPlane extends CPlane
{
    //The unique identifier of the plane
    private String name = null;

    //The center of the plane
    private CVector3f center;

    //If the plane is active or not
    private boolean active = false;

    /**
     * Constructor of a clipping plane
     * @param name the name of the plane
     */
    public CClippingPlane(String name, CVector3f normal, CVector3f center)
    {
        // The center is held both by the base plane and by this field; setCenter has to update
        // both so getCenter and the plane geometry stay in step.
        super(normal, center);
        this.center = center;
        this.name = name;
    }

    /**
     * Gets the name of the plane
     * @return the name of the plane
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the plane center
     * @return plane center
     */
    public CVector3f getCenter()
    {
        return center;
    }

    /**
     * Sets the plane name
     * @param name the plane name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the plane center
     * @param center Sets the plane center
     */
    public void setCenter(CVector3f center)
    {
        this.center = center;
        //Updates the plane with the new center and the current normal
        set(center, normal);
    }

    /**
     * Gets a string representation of the Plane
     * @return a string representation of the Plane
     */
    public String toString()
    {
        // Returns the name as given, so a plane with no name prints as null.
        return getName();
    }

    /**
     * Returns True if the plane is active
     * @return Returns True if the plane is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Sets the plane to be active or not
     * @param active the plane to be active or not
     */
    public void setActive(boolean active)
    {
        // New planes start inactive; the flag lives only in memory, and the DAO classes neither
        // save nor load it.
        this.active = active;
    }
}
