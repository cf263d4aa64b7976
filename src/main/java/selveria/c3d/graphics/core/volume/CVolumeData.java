package selveria.c3d.graphics.core.volume;

public abstract class CVolumeData {

    /**
     * Property keys. setProperty matches them ignoring case, and serialize writes them unchanged.
     */
    public static final String TYPE_VERTEX = "vertex";
    public static final String TYPE_ANGLE = "angle";
    public static final String TYPE_ZRANGE = "range";
    /**
     * class name and instance name for identifying the volume and its belonging
     */
    protected String className;
    protected String componentID;
    /**
     * volume description
     */
    protected String volumeDesc;

    public CVolumeData() {
    }

    /**
     * Get the name of the volume
     *
     * @return
     */
    public String getName() {
        // Returns the text after the first ':', e.g. Box:A1 gives A1. An ID without ':' is
        // returned whole, and a class name that contains ':' moves the split.
        return this.componentID.substring(this.componentID.indexOf(":") + 1);
    }

    /**
     * Set description for the volume
     *
     * @param description
     */
    public void setDesc(String description) {
        this.volumeDesc = description;
    }

    /**
     * Get description for the volume
     *
     * @return
     */
    public String getDesc() {
        return this.volumeDesc;
    }

    /**
     * Get class name of the object which contains this volume
     *
     * @return
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * Set class name of the volume belongs
     *
     * @param className
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Get the instance ID of the volume
     *
     * @return
     */
    public String getComponentID() {
        return this.componentID;
    }

    /**
     * Set the instance ID of the volume
     *
     * @param instanceID
     */
    public void setComponentID(String instanceID) {
        this.componentID = instanceID;
    }

    public abstract void setProperty(String type, int index, float a, float b, float c);

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Get column names of table model for the data
     *
     * @return
     */
    public static String[] getColumnNames() {
        return null;
    }

    /**
     * Subclasses override this to produce their CSV rows. The base returns null.
     */
    public String serialize() {
        return null;
    }
}
