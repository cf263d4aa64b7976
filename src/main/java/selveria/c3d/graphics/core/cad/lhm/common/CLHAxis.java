/*
 * Holds a straight segment between two 3D points, tagged with an axis ID and a solid ID, plus a
 * cached distance. The distance starts at -1 in both constructors and changes only through
 * setDistance or computeDistance, so callers must recompute it after moving either endpoint.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

public class CLHAxis
{
    private int axis_id;
    /**
     * Neither constructor assigns this, so it stays 0 until setSolidID is called.
     */
    private int solid_id;

    private float distance;
    private float[] vert1 = new float[3];
    private float[] vert2 = new float[3];

    //CONSTRUCTOR
    public CLHAxis()
    {
        axis_id = -1;
        distance = -1;
    }

    public CLHAxis(int axis_id)
    {
        this.axis_id = axis_id;
        distance = -1;
    }

    //GETTERS
    public int getAxisID() {
        return axis_id;
    }

    public int getSolidID() {
        return solid_id;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Returns the internal array itself, so writes through it move the endpoint without updating
     * distance.
     */
    public float[] getVert1() {
        return vert1;
    }

    public float[] getVert2() {
        return vert2;
    }

    //SETTERS
    public void setAxisID(int axis_id)
    {
        this.axis_id = axis_id;
    }

    public void setSolidID(int solid_id)
    {
        this.solid_id = solid_id;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public void setVert1(float x, float y, float z) {
        vert1[0] = x;
        vert1[1] = y;
        vert1[2] = z;
    }

    public void setVert2(float x, float y, float z) {
        vert2[0] = x;
        vert2[1] = y;
        vert2[2] = z;
    }

    /**
     * Builds the vector vert2 - vert1 component by component and stores whatever CAlgebra.norm
     * returns for it, overwriting any value given to setDistance.
     */
    public void computeDistance()
    {
        float[] temp = new float[3];
        temp[0] = vert2[0] - vert1[0];
        temp[1] = vert2[1] - vert1[1];
        temp[2] = vert2[2] - vert1[2];
        distance = CAlgebra.norm(temp);
    }
}
