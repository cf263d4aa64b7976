/*
 * Base for volume components, holding per-volume display state (colour, hidden flag, selection,
 * selected face, transparency, group position), identity (volume id, description, class) and an
 * untyped renderer reference. Subclasses supply the geometry side: face selection and updates,
 * volume data, validity and resetting from data. The volume's class is looked up by name through
 * the context manager's class-manager entry. Its bounding box defaults to null, which
 * CContainer.getBoundingBox skips when merging.
 */
package com.selveria.c3d.core.geometry;

import selveria.c3d.graphics.core.volume.CVolumeData;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;

public abstract class CVolume extends CComponent
{
    /**
     * Shared by every volume; setVolumesDefaultColor replaces it with a new object instead of
     * changing it in place.
     */
    protected static CColor3f   defaultColor = new CColor3f(0.8f, 0.2f, 0.2f);
    protected IContextManager   contextManager; 
    protected boolean           modified;
    protected String            desc;
    protected int               volumeId;
    protected CClass            volumeClass;
    protected boolean           creation        = false;
    /**
     * Set from its own literal values, not from defaultColor, so changing the default does not
     * alter this field.
     */
    protected CColor3f          color           = new CColor3f(0.8f, 0.2f, 0.2f);
    protected boolean           hidden          = false;
    /**
     * Starts at -1, before any face has been recorded.
     */
    protected int               selectedFace    = -1;
    protected int               groupPosition   = -1;
    protected float             transparencyValue = 0.9f;
    
    private CColor3f selectionColor = new CColor3f(0.0f, 0.8f, 0.4f);
 
    protected boolean           selected        = false;
    protected Object            renderer        = null;

    /**
     * Sets the default color of the volumes.
     * 
     * @param pColor
     *            CColor3f
     */
    public static void setVolumesDefaultColor(CColor3f pColor)
    {
        CVolume.defaultColor = new CColor3f(pColor.getColor());
    }

    /**
     * The same for every volume, so a CContainer keys volumes as "Volume.<componentId>" and two
     * volumes with the same component id clash there.
     */
    public String getClassId()
    {
        return "Volume";
    }

    public boolean isCreation()
    {
        return creation;
    }

    /**
     * Does nothing when there is no context manager or it has no "CLASS_MANAGER" entry, leaving
     * volumeClass as it was; otherwise volumeClass takes whatever the class manager returns for
     * the name.
     */
    public void setClassName(String pClassName)
    {
        if (contextManager == null)
            return;
        IClassManager oClassManager;
        IContextObject oClassManagerContext = contextManager.getContextObject("CLASS_MANAGER");
        if (oClassManagerContext != null)
        {
            oClassManager = (IClassManager) oClassManagerContext.getObject();
            volumeClass = oClassManager.getClass(pClassName);
        }
    }

    public synchronized void setTransparencyValue(float pValue)
    {
        transparencyValue = pValue;
    }

    public void setComponentID(String pName)
    {
        // Writes the inherited id directly; a volume already held by a CContainer stays under its
        // old key, so later lookups and drops by the new id miss it.
        componentId = pName;
    }

    public void setCreation(boolean pCreation)
    {
        creation = pCreation;
    }

    public void setDescription(String pDesc)
    {
        desc = pDesc;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isShowing()
    {
        // The inverse of isHidden.
        return !this.hidden;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean pModified)
    {
        modified = pModified;
    }

    public int getVolumeId()
    {
        return this.volumeId;
    }

    public void setVolumeId(int pId)
    {
        this.volumeId = pId;
    }

    public CClass getVolumeClass()
    {
        return this.volumeClass;
    }

    public int getGroupPosition()
    {
        return groupPosition;
    }

    public void setGroupPosition(int pPosition)
    {
        groupPosition = pPosition;
    }

    public CColor3f getColor()
    {
        return this.color;
    }

    public String getDesc()
    {
        return this.desc;
    }
    
    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean pHide)
    {
        this.hidden = pHide;
    }

    public float getTransparencyValue()
    {
        return this.transparencyValue;
    }
    
    public int getSelectedFace()
    {
        return this.selectedFace;
    }


    /**
     * Returns the value of selection color.
     *
     * @return a CColor3f.
     */
        public CColor3f getFaceSelectionColor()
    {
            // Returns the field's own object, not a new one.
            return selectionColor ;
    }

    public void setRenderer(Object pRenderer)
    {
        renderer = pRenderer;
    }

        public abstract void setSelectedFace(int pFace);

        public abstract void setSelected(boolean pSelected);

        public abstract void setColor(CColor3f pColor);

        public abstract String getName();

        public abstract CVolumeData getVolumeData();

        public abstract void resetFromData();

        public abstract boolean isValid();

        public abstract void updateAllFaces(float[] pFacesData);

        public abstract void updateSelectedFace(int pSelectedFace, float[] pFacesData);

        public CBoundingBox getBoundingBox()
        {
            return null;
        }
}
