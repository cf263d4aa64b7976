/*
 * Holds the data of a comment annotation: its text, size and width, alpha, a cached 2D bounding
 * box and the objects it refers to. Related objects are tracked in two lists. relations holds
 * headers that can be recorded before the components are loaded, objects holds the loaded
 * components, and isRelatedLoaded compares the two counts. The modified flag guards the cached
 * box: raising it discards the box, and getBoundingBox2d returns null while the flag is set.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;

public class CCommentObject {

    private int size = 5;
    private int scale = 40;
    private CBoundingBox bbox2d = null;
    /**
     * Width is size times scale. With the defaults it starts at 5 * 40 = 200, and setSize keeps it
     * in step.
     */
    private int commentWidth=size*scale;
    
    private String text;
    
    private ArrayList <C3DInstanceRelation> relations=null;
    private ArrayList <CComponent> objects=null;
    private float alpha=-1;
    private boolean modified = false;

    public CCommentObject() {}

    public CCommentObject(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.setModified(true);
    }

    

    public CBoundingBox getBoundingBox2d() {
        // A null result means the box must be measured again. It also stays null after
        // setModified(false) until setBoundingBox2d stores a new box.
        if (modified) return null;
        return bbox2d;
    }

    public void setBoundingBox2d(CBoundingBox bb) {
    	// Keeps a new box holding bb's high and low, rather than keeping bb itself.
    	bbox2d=new CBoundingBox();
        bbox2d.setHigh(bb.getHigh());
        bbox2d.setLow(bb.getLow());
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        if (modified) {
            bbox2d = null;
        }
        this.modified = modified;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        // Example: setSize(3) sets the width to 40 * 3 = 120 and drops the cached box.
        setModified(true);
        setCommentWidth(this.scale * size);
        this.size = size;
    }

	public ArrayList<CComponent> getObjects() {
		return objects;
	}

	public void setObjects(ArrayList<CComponent> objs) {
		objects=objs;
		// objs must be non-null. A header is appended for each object without clearing the
		// existing relations, so calling this twice doubles the headers.
		for (CComponent cObject:objs)
			addObjectHeader(new C3DInstanceRelation("Annotation","0",cObject.getClassId(),cObject.getComponentId()));
	}

	public void addObjectHeader(C3DInstanceRelation obj) {
		if (relations==null) relations=new ArrayList<C3DInstanceRelation>();
		relations.add(obj);
	}

	/**
	 * With no headers nothing is pending, so the result is true. With headers but no objects list
	 * it is false. Otherwise the counts decide: 3 headers and 2 objects give false, 3 and 3 give
	 * true.
	 */
	public boolean isRelatedLoaded() {
		if (relations==null) return true;
		if (objects==null) return false;
		return objects.size()>=relations.size();
	}
	
	public ArrayList<C3DInstanceRelation> getRelations() {
		return relations;
	}

	public void addObject(CComponent cObject) {
		if (objects==null) objects=new ArrayList<CComponent>();
		// Duplicates, judged by equals, are skipped.
		if (!objects.contains(cObject))	objects.add(cObject);
	
	}
	
	public void removeObject(String classId, String objId) {
		CComponent cObject=null;
		
		if (objects==null) return;	
		if (objId==null) return;
		// Both ids are matched ignoring case, and only the first match is removed. With no match,
		// remove(null) leaves the list unchanged unless the list holds a null entry.
		for (CComponent obj:objects) 
			if ((obj.getClassId().equalsIgnoreCase(classId))&&(obj.getComponentId().equalsIgnoreCase(objId))) {
				cObject=obj;
				break;
			}
		objects.remove(cObject);
	}

	public void setRelations(ArrayList<C3DInstanceRelation> relations) {
		this.relations = relations;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public int getCommentWidth() {
		return commentWidth;
	}

	public void setCommentWidth(int commentWidth) {
		this.commentWidth = commentWidth;
	}
}
