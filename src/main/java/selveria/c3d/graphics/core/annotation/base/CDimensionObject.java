/*
 * Holds a measurement between two points and derives the drawn values from it. In the default mode
 * the measured leg runs from vertex1 along one axis to vertexM, built from the largest signed
 * component of vertex2 - vertex1. After setIssueDimension, the straight line between vertex1 and
 * vertex2 is used instead. vertexM is computed lazily and dropped when a vertex changes. The
 * modified flag starts true, is raised again when a vertex moves, and only setModified clears it.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;

 public class CDimensionObject {

    private CVector3f vertex1 = null;
    private CVector3f vertex2 = null;
    private CVector3f vertexM = null;
    private CVector3f center = null;
    private StringBuffer text;
    private int textsize = 1;
    private boolean modified = true;
    private C3DElementBuffers buffer = null;
    private boolean issueDimension=false;


     public CDimensionObject(CVector3f p1, CVector3f p2) {
        this.vertex1 = p1;
        this.vertex2 = p2;

    }

    public CVector3f getVertex1() {
        return vertex1;
    }

    /**
     * Formats getDistance() into a fresh text buffer with a default-locale DecimalFormat. It
     * returns 6 for an issue dimension and 9 otherwise.
     */
    public int generateText() {
        DecimalFormat df = new DecimalFormat();
        text = new StringBuffer();
        df.format(getDistance(), text, new FieldPosition(NumberFormat.FRACTION_FIELD));
        return (isIssueDimension()?6:9);

    }

    public void setVertex1(float[] coords) {
        if (vertex1 == null)
            vertex1 = new CVector3f(coords);
        else
            vertex1.set(coords);
        // Issue dimensions skip this reset. They never use vertexM, and their modified flag is not
        // raised here.
        if (!isIssueDimension()){
        	vertexM = null;
        	center = null;
        	modified = true;
        }
    }

    public CVector3f getVertex2() {
        return vertex2;
    }

    public void setVertex2(float[] coords) {
        if (vertex2 == null)
            vertex2 = new CVector3f(coords);
        else
            vertex2.set(coords);
        if (!isIssueDimension()){
        	vertexM = null;
        	center = null;
        	modified = true;
        }
    }

    public int getTextsize() {
        return textsize;
    }

    public void setTextsize(int textsize) {
        this.textsize = textsize;
    }


    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setBuffer(C3DElementBuffers buffer) {
        this.buffer = buffer;
    }

    public C3DElementBuffers getBuffer() {
        return buffer;
    }

    
    /**
     * The center is recomputed on every call. Example: vertex1 (0,0,0) and vertex2 (3,4,1) give
     * vertexM (0,4,0) and center (0,2,0). As an issue dimension the same points give center
     * (1.5,2,0.5).
     */
    public float[] getCenter() {
    	computeCenter();
    	return center.getCoord();
    }
    
   
    private void computeCenter() {
        center = new CVector3f();
        if (isIssueDimension()) {
            center.set(vertex1).add(vertex2).mul(0.5f);
            return;
        }
        if (vertexM==null) computeVertexM();
    	// Get middle point
    	center.set(vertex1).add(vertexM).mul(0.5f);
		
	}

	public float getDistance() {
    	// Example: with vertex1 (0,0,0) and vertex2 (3,4,1) this returns 4 in the default mode and
    	// about 5.10 (the square root of 26) as an issue dimension.
    	if (isIssueDimension()) 
    		return vertex1.distance(vertex2);
    	if (vertexM == null)
    		computeVertexM();
    	return vertex1.distance(vertexM);
    }

    public CVector3f getMidVertex() {
        // Issue dimensions have no mid vertex, so callers must handle null.
        if (isIssueDimension()) return null;
    	if (vertexM == null) 
    		computeVertexM();
    	return vertexM;
    }

	private void computeVertexM() {
		vertexM = new CVector3f();
            // Keep only the largest component of the offset from vertex1 to vertex2
            CVector3f aux = new CVector3f().set(vertex2).sub(vertex1);
            // The comparisons use signed values, and ties go to z, then y. An offset of (3,4,1)
            // keeps (0,4,0). An offset of (-5,2,1) keeps (0,2,0), because -5 is the smallest.
            if (aux.z >= aux.y && aux.z >= aux.x) {
                aux.x = 0;
                aux.y = 0;
            } else if (aux.y >= aux.z && aux.y >= aux.x) {
                aux.x = 0;
                aux.z = 0;
            } else {
                aux.y = 0;
                aux.z = 0;
            }
            // vertexM is vertex1 moved along that single axis
            vertexM.set(vertex1).add(aux);
	}

    public StringBuffer getText() {
        return text;
    }

	/**
	 * One-way switch: no method turns it off.
	 */
	public void setIssueDimension() {
		issueDimension=true;
	
	}
	public boolean isIssueDimension() {
		return issueDimension;
	
	}
}
