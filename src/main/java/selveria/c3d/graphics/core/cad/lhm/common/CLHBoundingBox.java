/*
 * Keeps an axis-aligned 3D box as low and high corner arrays and grows it by taking per-axis
 * minima and maxima of points or other boxes. Every constructor first fills low with
 * Float.MAX_VALUE and high with -Float.MAX_VALUE, so the first point passed to checkBounding sets
 * both corners. checkNAN reports a box that is still at those starting values or holds infinite or
 * NaN coordinates. The getters return the live arrays, so callers share the box's state.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

/**
 * This class implements the Bounding Box object.
 *
 */
public class CLHBoundingBox
{
    //Attributes
    private int box_id;
    private int solid_id;
    private float[] low;
    private float[] high;

    /**
     * Compared as a double against float coordinates in isNAN; a low coordinate within [-MIN_REAL,
     * MIN_REAL] counts as zero there.
     */
    private static final double MIN_REAL = 1.18 * Math.pow(10, -38);

    //CONSTRUCTORS
    public CLHBoundingBox()
    {
        this.box_id  = -1;
        this.solid_id = -1;
        this.low     = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        this.high    = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    }

    /**
     * The box IDs stay -1; the given corners are copied in without checking that each low value is
     * at most its high value.
     */
    public CLHBoundingBox(float low_x, float low_y, float low_z, float high_x, float high_y, float high_z)
    {
        this.box_id  = -1;
        this.solid_id = -1;
        this.low     = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        this.high    = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        this.setLow(low_x, low_y, low_z);
        this.setHigh(high_x, high_y, high_z);
    }

    public CLHBoundingBox(int box_id, int solid_id)
    {
        this.box_id = box_id;
        this.solid_id = solid_id;
        this.low     = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        this.high    = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    }

    //GETTERS
    public int getBoxID()
    {
        return box_id;
    }

    public float[] getHigh() {
        return high;
    }

    public float[] getLow() {
        return low;
    }

    public int getSolidID()
    {
        return solid_id;
    }

    //SETTERS
    public void setBoxID(int box_id)
    {
        this.box_id = box_id;
    }


    public void setHigh(float x, float y, float z)
    {
        high[0] = x;
        high[1] = y;
        high[2] = z;
    }

    public void setLow(float x, float y, float z)
    {
        low[0] = x;
        low[1] = y;
        low[2] = z;
    }

    public void setSolidID(int solid_id)
    {
        this.solid_id = solid_id;
    }

    /**
     * Keeps the caller's array as the new corner, so later changes to that array alter this box,
     * and checkBounding writes into it.
     */
    public void setHigh(float[] high) {
        this.high = high;
    }

    public void setLow(float[] low) {
        this.low = low;
    }

    //OTHER METHODS
    public boolean checkNAN()
    {
        if (Float.isInfinite(low[0]) ||
            Float.isInfinite(low[1]) ||
            Float.isInfinite(low[2]) ||
            Float.isInfinite(high[0]) ||
            Float.isInfinite(high[1]) ||
            Float.isInfinite(high[2]))
        {
            return true;
        }
        else if (Float.isNaN(low[0]) ||
                Float.isNaN(low[1]) ||
                Float.isNaN(low[2]) ||
                Float.isNaN(high[0]) ||
                Float.isNaN(high[1]) ||
                Float.isNaN(high[2]))
        {
            return true;
        }
        else if (low[0]  == Float.MAX_VALUE ||
                low[1]  == Float.MAX_VALUE ||
                low[2]  == Float.MAX_VALUE ||
                high[0] == -Float.MAX_VALUE ||
                high[1] == -Float.MAX_VALUE ||
                high[2] == -Float.MAX_VALUE)
        {
           return true;
        }
        return false;
    }

    /**
     * Each axis is tested on its own, so one point can lower low and raise high on the same axis;
     * on an empty box, (1, 2, 3) sets both corners to (1, 2, 3).
     */
    public void checkBounding(float x, float y, float z)
    {
        if (x < this.low[0])
            this.low[0] = x;
        if (y < this.low[1])
            this.low[1] = y;
        if (z < this.low[2])
            this.low[2] = z;

        if (x > this.high[0])
            this.high[0] = x;
        if (y > this.high[1])
            this.high[1] = y;
        if (z > this.high[2])
            this.high[2] = z;
    }

    /**
     * Merges another box by taking the smaller low and larger high per axis; an empty argument
     * box, still holding its sentinels, changes nothing.
     */
    public void checkBounding(CLHBoundingBox box)
    {
        float[] l = box.getLow();
        float[] h = box.getHigh();

        if (l[0] <this.low[0]) {
            this.low[0] = l[0];
        }
        if (l[1] < this.low[1]) {
            this.low[1] = l[1];
        }
        if (l[2] < this.low[2]) {
            this.low[2] = l[2];
        }

        if (h[0] > this.high[0]) {
            this.high[0] = h[0];
        }
        if (h[1] > this.high[1]) {
            this.high[1] = h[1];
        }
        if (h[2] > this.high[2]) {
            this.high[2] = h[2];
        }
    }

    /**
     * Bounds are inclusive on every axis, so points lying on a face or corner count as inside;
     * point must have at least three entries.
     */
    public boolean checkIfBelong(float[] point) {
        return point[0] <= high[0] && point[0] >= low[0] && point[1] <= high[1] && point[1] >= low[1] && point[2] <= this.high[2] && point[2] >= this.low[2];
    }

    /**
     * Returns the largest of the three extents, not a diagonal. For low (0, 0, 0) and high (2, 5,
     * 1), the extents are 2, 5 and 1, giving 5.
     */
    public float computeDistance() {
        float x = Math.abs(high[0] - low[0]);
        float y = Math.abs(high[1] - low[1]);
        float z = Math.abs(high[2] - low[2]);
        return Math.max(Math.max(x, y), z);
    }
    
    
    /**
     * Despite its name, this changes the box in place and returns nothing. It sets low coordinates
     * that are nonzero but within MIN_REAL of zero to exactly 0, and pulls high coordinates beyond
     * ±Float.MAX_VALUE, which only infinities can be, back to that limit. Low infinities and NaN
     * values pass through unchanged.
     */
    public void isNAN()
    {
    	if (low[0] >=-MIN_REAL && low[0] <=MIN_REAL && low[0] != 0.0f)
    		low[0] = 0.0f;
    	if (low[1] >= -MIN_REAL && low[1] <=MIN_REAL && low[1] != 0.0f)
    		low[1] = 0.0f;
    	if (low[2] >= -MIN_REAL && low[2] <=MIN_REAL && low[2] != 0.0f)
    		low[2] = 0.0f;
    	
    	if (high[0] < -Float.MAX_VALUE)
    		high[0] = -Float.MAX_VALUE;
    	if (high[1] < -Float.MAX_VALUE)
    		high[1] = -Float.MAX_VALUE;
    	if (high[2] < -Float.MAX_VALUE)
    		high[2] = -Float.MAX_VALUE;
    	
    	if (high[0] > Float.MAX_VALUE)
    		high[0] = Float.MAX_VALUE;
    	if (high[1] > Float.MAX_VALUE)
    		high[1] = Float.MAX_VALUE;
    	if (high[2] >= Float.MAX_VALUE)
    		high[2] = Float.MAX_VALUE;
    }
}
