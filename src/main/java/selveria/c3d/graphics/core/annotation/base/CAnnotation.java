/*
 * Holds one annotation in the 3D scene and records which kinds it is. Each optional part (comment,
 * label, tag, query, pin, redlines, dimension) is its own field, and the is... checks report a
 * kind by testing that field for null. Placement data (location, the up/look/right vectors and
 * color) and the display flags sit beside those parts. setProperty changes color, transparency or
 * visibility and flags the comment or pin part as modified, which makes the comment drop its
 * cached 2D box. getBoundingBox gathers the world points of the comment, label and query parts
 * into one reused box.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;

public class CAnnotation extends CBaseAnnotation {

    private static final long serialVersionUID = 1L;

    private String summary = "";
    private CCommentObject comment;// if it is a comment
    private CLabelObject label;// if it is a label
    private CQueryAnnotationObject queryAnnotation; // if it is a query annotation
    private CPinAnnotationObject pinAnnotation; // if it is a pin annotation
    private CRedLinesObject redLines;
    private CDimensionObject dimension;//if it is a dimension
    private String classId;
    private String id;
    private CVector3f location;
    private CColor3f color;
    private float[] up, look, right;
    private boolean alphaNeedsUpdate = true;
    private boolean oldAnnotationSystem = false;
    private boolean hasDimension = false;
    private boolean visible = true;
    private boolean transparent = false;

    /**
     * A single box is reused by every getBoundingBox call, so a box handed out earlier is reset
     * and refilled by the next call.
     */
    private CBoundingBox box=new CBoundingBox();
    private String author;

    /**
     * A null id reaches the base component as the string "null" through id + "", while this.id
     * stays null.
     */
    public CAnnotation(String id) {
        super(id + "");
        this.id = id;
    }

    public CCommentObject getComment() {
        return comment;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setComment(CCommentObject comment) {
        this.comment = comment;
    }

    public CLabelObject getLabel() {
        return label;
    }

    public void setLabel(CLabelObject label) {
        this.label = label;
    }

    public CTagObject getTag() {
        return tag;
    }

    public void setTag(CTagObject tag) {
        this.tag = tag;
    }

    /**
     * Tag part. Unlike the other parts it has no is... check in this class, so callers test
     * getTag() for null.
     */
    private CTagObject tag; // if it is a tag

    public CQueryAnnotationObject getQueryAnnotation() {
        return queryAnnotation;
    }

    public void setQueryAnnotation(CQueryAnnotationObject queryAnnotation) {
        this.queryAnnotation = queryAnnotation;
    }

    public CPinAnnotationObject getPinAnnotation() {
        return pinAnnotation;
    }

    public void setPinAnnotation(CPinAnnotationObject pinAnnotation) {
        this.pinAnnotation = pinAnnotation;
    }

    public CDimensionObject getDimension() {
        return dimension;
    }

    public void setDimension(CDimensionObject dimension) {
        this.dimension = dimension;
        // hasDimension stays true afterwards, even when dimension is null, because nothing in this
        // class clears it.
        hasDimension = true;
    }

    public CVector3f getLocation() {
        return location;
    }

    public void setLocation(CVector3f location) {
        this.location = location;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        // Also updates the inherited componentId, so getComponentId() and getId() carry the same
        // text after this call.
        componentId = id + "";
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public CColor3f getColor() {
        return color;
    }

    public void setColor(CColor3f color) {
        this.color = color;

    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean isTransparent) {
        this.transparent = isTransparent;
    }

    /**
     * Each check only tests its own part for null. Several can be true at once, since setting one
     * part never clears the others.
     */
    public boolean isLabel() {
        return (getLabel() != null);
    }

    public boolean isComment() {
        return (getComment() != null);
    }

    public boolean isQueryAnnotation() {
        return (getQueryAnnotation() != null);
    }

    public boolean isPinAnnotation() {
        return (getPinAnnotation() != null);
    }

    public boolean hasDimension() {
        return hasDimension;
    }


    public void goToAnnotation() {

    }

    /**
     * Resets the shared box and then adds points. A comment adds the annotation location. A label
     * adds that location plus the label's own location. A query annotation adds every location in
     * its map. Pin, dimension, redline and tag parts add nothing. location must be non-null
     * whenever a comment or label is set.
     */
    public CBoundingBox getBoundingBox() {
        box.reset();
        if (comment != null){
            box.checkBounding(location.getCoord()[0],location.getCoord()[1],location.getCoord()[2]);
        }
        if (label != null) {
            box.checkBounding(location.getCoord()[0],location.getCoord()[1],location.getCoord()[2]);
            box.checkBounding(label.getLocation().getCoord()[0],label.getLocation().getCoord()[1],label.getLocation().getCoord()[2]);
        }
        if (queryAnnotation != null) {
            for (CVector3f vector3f : queryAnnotation.getLocations().values()) {
                box.checkBounding(vector3f.getCoord()[0],vector3f.getCoord()[1],vector3f.getCoord()[2]);
            }
        }
        return box;
    }


    /**
     * Unknown property names are ignored. A null value picks a default: red (1,0,0) for COLOR,
     * false for TRANSPARENT and true for VISIBLE. A non-null value must be a CColor3f or Boolean,
     * or the cast throws ClassCastException.
     */
    @Override
    public void setProperty(String propName, Object properties) {
        if (propName.equals("COLOR")) {
            if (properties == null) {
                setColor(new CColor3f(1, 0, 0));
            } else {
                setColor((CColor3f) properties);
            }
            // Marking the comment modified discards its cached 2D bounding box so it is measured
            // again. Only COLOR also flags the pin part.
            if (getComment() != null)
                getComment().setModified(true);
            if (getPinAnnotation() != null)
                getPinAnnotation().setModified(true);
        } else if (propName.equals("TRANSPARENT")) {
            setTransparent(properties == null ? false : ((Boolean) properties));
            if (getComment() != null)
                getComment().setModified(true);
        } else if (propName.equals("VISIBLE")) {
            setVisible(properties == null ? true : ((Boolean) properties));
            if (getComment() != null)
                getComment().setModified(true);
        }

    }

    public CRedLinesObject getRedLines() {
        return redLines;
    }

    public void setRedLines(CRedLinesObject redLines) {
        this.redLines = redLines;
    }

    public float[] getUp() {
        return up;
    }

    public void setUp(float[] up) {
        this.up = up;
    }

    public float[] getLook() {
        return look;
    }

    public void setLook(float[] look) {
        this.look = look;
    }

    public float[] getRight() {
        return right;
    }

    public void setRight(float[] right) {
        this.right = right;
    }

    public void setAlphaNeedsUpdate(boolean alphaNeedsUpdate) {
        this.alphaNeedsUpdate = alphaNeedsUpdate;
    }

    public boolean getAlphaNeedsUpdate() {
        return alphaNeedsUpdate;
    }

    public boolean getOldAnnotationSystem() {
        return oldAnnotationSystem;
    }

    public void setOldAnnotationSystem(boolean oldAnnotationSystem) {
        this.oldAnnotationSystem = oldAnnotationSystem;
    }


}
