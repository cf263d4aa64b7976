/*
 * Places a shared unit solid, named by unitSolidID, in the scene through per-instance scale and
 * translation arrays, an optional quaternion and a transient matrix, and gives it its own box and
 * medial axis. The sampling type chooses whether distance and closest-vertex lookups use the
 * medial axis or the box. The reuse ID also serves as the object ID.
 */
package selveria.c3d.graphics.core.hyper;

import selveria.c3d.graphics.core.hyper.common.CAxisVertex;
import selveria.c3d.graphics.core.hyper.common.CMedialAxis;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.io.Serializable;

public class CHyperSolidReuse extends CHyperObject implements Serializable{

    static final long serialVersionUID = 1L;
    
    private int reuseID = -1;
    /**
     * Transient, so it is null after deserialization until setMatrix is called again.
     */
    private transient float[] matrix;
    private float[] scale = new float[3];
    private float[] translate = new float[3];
    private int unitSolidID = -1;
    private CBoundingBox box;
    private CMedialAxis medialAxis;
    private String layer_id;
    private CQuaternion quat;
    private int samplingType;
    private boolean visible = true;
    
     /**
      * Copies the scale and translation into this instance's own arrays; quat stays null until
      * setQuat is called.
      */
     public CHyperSolidReuse(int id, int numSolids, int unitSolidID, float sx, float sy, 
            float sz, float tx, float ty, float tz,
            float qw, float qy, float qx) 
    {
        this.reuseID = id;
        this.unitSolidID = unitSolidID;
        this.setScale(sx, sy, sz);
        this.setTranslate(tx, ty, tz);
     }
     
     /**
      * Keeps the given arrays by reference, so later changes to the caller's arrays show up here,
      * and a null array makes the three-float setters throw.
      */
     public CHyperSolidReuse(int id, int numSolids, int unitSolidID, 
                             float []scale,float []translate, float []quaternion)
     {
        this.reuseID = id;
        this.unitSolidID = unitSolidID;
        this.scale = scale;
        this.translate = translate;
     }

     public CHyperSolidReuse() 
     {}
  
    public int getReuseID() {
        return reuseID;
    }

    public void setReuseID(int id) {
        this.reuseID = id;
    }
    

    public float[] getMatrix() {
        return matrix;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public float[] getScale() {
        return scale;
    }

    /**
     * Writes into the current array rather than replacing it, so an array shared through the
     * constructor or setScale(float[]) changes too.
     */
    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public float[] getTranslate() {
        return translate;
    }

    public void setTranslate(float x, float y, float z) {
        translate[0] = x;
        translate[1] = y;
        translate[2] = z;
    }

    public int getUnitSolidID() {
        return unitSolidID;
    }

    public void setUnitSolidID(int id) {
        this.unitSolidID = id;
    }


    /**
     *
     * @return layer id
     */
    
    public String getLayerID() {
        return this.layer_id;
    }

    public void setLayerID(String ID) {
        this.layer_id = ID;
    }

    
     public int getObjectID() {
        return reuseID;
    }
    
    public int getBoundingBox() {
        return reuseID;
    }

    
    public CBoundingBox getBox() {
           return box;
    }

    public void setBox(CBoundingBox box1) {
        this.box = box1;
    }

    /**
     *
     * @return medial axis 
     */
    
    public CMedialAxis getMedialAxis() {
        return this.medialAxis;
    }

    public void setMedialAxis(CMedialAxis medialAxis) {
        this.medialAxis = medialAxis;
    }

    /**
     *
     * @return  quat
     */
    
    public CQuaternion getQuat() {
        return quat;
    }

    public void setQuat(CQuaternion quat) {
        this.quat = quat;
    }
    
   public CAxisVertex getVertex(int id) {
        // An ID at or past the axis length returns null; a negative ID throws, and the medial axis
        // must be set.
        if(id>= medialAxis.getAxis().length)
        {
            return null;
        }
        return medialAxis.getAxis()[id];
    }

    public int getSamplingType() {
        return samplingType;
    }

    /** 
     *
     * @param type that denotes sampling type 
     */
    
    public void setSamplingType(int type) {
        samplingType = type;
    }

    public float getDistance() {
        // Type 0 needs the medial axis; any other type needs a box set through setBox.
        if(samplingType == 0)
            return medialAxis.getDistance();
        else
            return box.getMaxDistance();
    }
    
    public void setScale(float[] scale)
    {
        this.scale=scale;
    }
    
    public void setTranslate(float[] translate)
    {
        this.translate=translate;
    }
    
    /**
     * Returns true if the object is visible
     * @return whether the object is visible or not.
     */
    public boolean isVisible()
    {
        return this.visible;
    }
    
    /**
     * Set the object as visble.
     * @param value defines whether object visble or not 
     */
    
    public void setVisible(boolean value)
    {
        this.visible = value;
    }
   
    /**
     * Only sampling type 0 searches; other types, or an empty axis, return null; ties keep the
     * first axis vertex.
     */
    public float[] getClosestVertex(float[] point)
    {
        float[] pos=null;
        float minDistance=Float.MAX_VALUE;
        float distance;
        
        if(samplingType==0)
        {
            CAxisVertex[] medialAxisVertices=this.medialAxis.getAxis();
            for(CAxisVertex vertex:medialAxisVertices)
            {
                distance=CAlgebra.computeLength(vertex.getCoord(),point);
                if(distance<minDistance)
                {
                    minDistance=distance;
                    // Returns whatever getCoord gives for the nearest axis vertex.
                    pos=vertex.getCoord();
                }
            }
        }
        return pos;
    }
    public void setObjectId(int id) {
        reuseID = id;
    }
    
    /**
     * Always true; no fields are checked.
     */
    public boolean isValid()
    {
        return true;
    }
}
