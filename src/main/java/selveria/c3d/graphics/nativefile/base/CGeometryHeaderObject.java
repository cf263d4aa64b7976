package selveria.c3d.graphics.nativefile.base;

import com.selveria.c3d.core.geometry.CBoundingBox;

/**
 * This class defines geometry header objects.
 */
public class CGeometryHeaderObject {

    /**
     * Location, bounding box and object ID of one geometry object. The no-arg constructor leaves
     * location 0, objectID 0 and boundingBox null.
     */
    private long location;
    private CBoundingBox boundingBox;
    private int objectID;

    public CGeometryHeaderObject() {
    }

    /**
     * Creates a new instance of the CGeometryHeaderObject class.
     *
     * @param objectID objectID
     * @param location location
     * @param boundingBox boundingbox
     */
    public CGeometryHeaderObject(int objectID, long location, CBoundingBox boundingBox) {
        this.objectID = objectID;
        this.location = location;
        // The bounding box is kept by reference, so later changes to the caller's box show through
        // here.
        this.boundingBox = boundingBox;
    }

    /**
     * This method returns the location.
     *
     * @return location
     */
    public long getLocation() {
        return this.location;
    }

    /**
     * This method sets the location.
     *
     * @param location location
     */
    public void setLocation(long location) {
        this.location = location;
    }

    /**
     * This method returns the boundingBox.
     *
     * @return boundingBox
     */
    public CBoundingBox getBoundingBox() {
        return this.boundingBox;
    }

    /**
     * This method sets the boundingBox.
     *
     * @param boundingBox boundingBox
     */
    public void setBoundingBox(CBoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /**
     * This method returns the objectID.
     *
     * @return objectID
     */
    public int getObjectID() {
        return this.objectID;
    }

    /**
     * This method sets the objectID.
     *
     * @param objectID objectID
     */
    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }
}
