/*
 * Declares the contract shared by scene objects: ID, bounding box, medial axis, layer, sampling
 * type, distance, visibility, closest-vertex lookup and a validity check. The full mesh, the
 * buffer-backed mesh cache and the reused unit solid each implement it.
 */
package selveria.c3d.graphics.core.hyper;

import selveria.c3d.graphics.core.hyper.common.CMedialAxis;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.io.Serializable;

/**
 * Base class for all hyper objects.
 * 
 */
public abstract class CHyperObject implements Serializable{
    
    static final long serialVersionUID = 1L;
    
    public abstract int getObjectID();
    
    public abstract void setObjectId(int id);
    
    /**
     * Returns an int; each shown implementation returns its object ID here.
     */
    public abstract int getBoundingBox();

    public abstract CBoundingBox getBox();

    public abstract void setBox(CBoundingBox box);

    public abstract CMedialAxis getMedialAxis();

    public abstract void setMedialAxis(CMedialAxis medialAxis);

    public abstract String getLayerID();

    public abstract int getSamplingType();

    public abstract float getDistance();

    public abstract boolean isVisible();
    
    public abstract void setVisible(boolean value);

    public abstract float[] getClosestVertex(float []pointV);
    public abstract boolean isValid();
    
}
