/*
 * Holds a text label placed at its own location and tied to one component by class id and
 * component id. The text, size, location and object setters raise the modified flag. The 2D
 * bounding box is stored flattened to z = 0 and, unlike the comment's box, is returned whether or
 * not the label is modified.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;

public class CLabelObject {

    private String text;
    private CVector3f location;
    private boolean modified;
    private int size = 5;
    private float scale = 40;
    private CBoundingBox bbox2d=null;
    /**
     * Starts at 5 * 40 = 200. setSize keeps it equal to scale * size, so setSize(7) gives 280.
     */
    private float lableWidth=size*scale;
    
    private C3DElementBuffers buffer = null;
    /**
     * Empty until setActsOn or setObject names the target.
     */
    private String classId="";
    private String componentId="";
	private float alpha=-1;
	private CComponent object = null;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.setModified(true);
    }

    public void setSize(int size) {
        this.size = size;
        lableWidth=scale*size;
        this.setModified(true);
    }


    public CVector3f getLocation() {
        return location;
    }

    public void setLocation(CVector3f location) {
        this.location = location;
        this.setModified(true);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public void setActsOn(String classId, String objectId) {
		this.classId=classId;
		this.componentId=objectId;	
	}

	public int getSize() {
        return size;
    }

    public void setBuffer(C3DElementBuffers buffer) {
        this.buffer = buffer;
    }

    public C3DElementBuffers getBuffer() {
        return buffer;
    }

	public CComponent getObject() {
		return object;
	}

	public void setObject(CComponent object) {
		this.object = object;
		// A null object clears the reference but leaves the previous classId and componentId in
		// place.
		if (object != null)
			setActsOn(object.getClassId(), object.getComponentId());
		this.setModified(true);


	}

	public String getClassId() {
		return classId;
	}

	public String getComponentId() {
		return componentId;
	}

	public float getLabelWidth() {
		return lableWidth;
	}

	public CBoundingBox getBoundingBox2d() {
		return bbox2d;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setBoundingBox2d(CBoundingBox boundingBox) {
		if (bbox2d == null) bbox2d = new CBoundingBox();
		bbox2d.setLow(boundingBox.getLow());
		bbox2d.setHigh(boundingBox.getHigh());
		// Reuses the existing box when there is one and zeroes z on both corners, so only x and y
		// carry extent.
		bbox2d.getHigh()[2]=0;
		bbox2d.getLow()[2]=0;
	}
}
