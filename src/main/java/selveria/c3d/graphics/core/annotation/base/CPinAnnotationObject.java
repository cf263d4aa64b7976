/*
 * Holds the data of a pin annotation: classification, status, description, attached media with
 * their type names, size and alpha, and the objects the pin refers to. Related objects use the
 * same two-list scheme as comments: relation headers can be recorded before the components load,
 * and isRelatedLoaded compares the counts. The content and size setters raise the modified flag.
 * Here it is a plain flag, with no cached box to clear.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;

import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;

public class CPinAnnotationObject {

	public static String MEDIA_TYPE_PICTURE="picture";
	
	private int size = 5;
	private int scale = 10;
	// Issue Statuses
	static public String STATUS_NEW = "NEW";
	static public String STATUS_DONE = "DONE";
	
	//Types
	static public String TYPE_A = "A";
	static public String TYPE_B = "B";
	static public String TYPE_C = "C";
	static public String TYPE_D = "D";
	private float alpha=-1;
	/**
	 * Starts at 5 * 10 = 50, and setSize(8) makes it 80. That is a quarter of a comment's width at
	 * the same size.
	 */
	private int pinWidth=size*scale;
	/**
	 * STATUS_NEW and STATUS_DONE are the named values, but setStatus accepts any string.
	 */
	private String status;
	/**
	 * Set through setClassification. TYPE_A to TYPE_D are the named values, but any string is
	 * accepted.
	 */
	private String type;
	private String description;
	/**
	 * media and mediaTypes are separate lists that are set independently. Nothing here keeps their
	 * lengths or order matched.
	 */
	private ArrayList<byte[]> media=null;
	private ArrayList <String> mediaTypes=null;
	private ArrayList <C3DInstanceRelation> relations=null;
	private ArrayList <CComponent> objects=null;
    private boolean modified = false;
	
	
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.setModified(true);
		this.setPinWidth(this.scale * size);
		this.size = size;
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * Changing alpha does not raise the modified flag.
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public String getClassification() {
		return type;
	}

	public void setClassification(String issueClass) {
		this.type = issueClass;
		this.setModified(true);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		this.setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		this.setModified(true);
	}

	public ArrayList<byte[]> getMedia() {
		return media;
	}

	public void setMedia(ArrayList<byte[]> media) {
		this.media = media;
		this.setModified(true);
	}

	public ArrayList<String> getMediaTypes() {
		return mediaTypes;
	}

	public void setMediaTypes(ArrayList<String> mediaTypes) {
		this.mediaTypes = mediaTypes;
		this.setModified(true);
	}

	public ArrayList<CComponent> getObjects() {
		return objects;
	}

	public void setObjects(ArrayList<CComponent> objs) {
		objects=objs;
		// objs must be non-null. Headers are appended to any relations already recorded.
		for (CComponent cObject:objs)
			addObjectHeader(new C3DInstanceRelation("Annotation","0",cObject.getClassId(),cObject.getComponentId()));
	}

	public void addObjectHeader(C3DInstanceRelation obj) {
		if (relations==null) relations=new ArrayList<C3DInstanceRelation>();
		relations.add(obj);
	}

	/**
	 * Two headers with two loaded objects give true. Headers with no objects list give false.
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
		if (!objects.contains(cObject))	objects.add(cObject);
	
	}
	
	/**
	 * Both ids are matched ignoring case, and only the first match is removed. A null classId
	 * matches nothing.
	 */
	public void removeObject(String classId, String objId) {
		CComponent cObject=null;
		
		if (objects==null) return;	
		if (objId==null) return;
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

	public void setModified(boolean b) {
		modified=b;
	}

	public boolean isModified() {	
		return modified;
	}

	public int getPinWidth() {
		return pinWidth;
	}

	public void setPinWidth(int pinWidth) {
		this.pinWidth = pinWidth;
	}

}
