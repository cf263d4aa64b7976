package selveria.c3d.graphics.core.hyper.HMS;

import java.io.Serializable;

/**
 * Vertex with an integer ID and float coordinates. The fixed serialVersionUID keeps stored
 * instances readable while the fields stay the same.
 */
public class CHMVertex implements Serializable{

	static final long serialVersionUID = 1L;
	private int vertexID;
    private float x, y, z;


    /**
     * Leaves the ID and all coordinates at zero.
     */
    public CHMVertex(){}

    /**
     * Class constructor
     *
     * @param vertexID
     *                ID of vertex
     */
    public CHMVertex(int vertexID) {
        this.vertexID = vertexID;
    }

    public CHMVertex(int vertexID, float x, float y, float z) {
        this.vertexID = vertexID;
        this.x = x;
        this.y = y;
        this.z = z;
    }


    /**
     * Getter of ID field
     */
    public int getVertexID() {
        return vertexID;
    }

    /**
     * Setter of ID field
     *
     * @param vertexID
     *                ID of vertex
     */
    public void setVertexID(int vertexID) {
        this.vertexID = vertexID;
    }

    /**
     * Getter of X field
     */
    public float getX() {
        return x;
    }

    /**
     * Setter of X field
     *
     * @param x
     *                X coordinate of vertex
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * Getter of Y field
     */
    public float getY() {
        return y;
    }

    /**
     * Setter of Y field
     *
     * @param y
     *                Y coordinate of vertex
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * Getter of Z field
     */
    public float getZ() {
        return z;
    }

    /**
     * Setter of Z field
     *
     * @param z
     *                Z coordinate of vertex
     */
    public void setZ(float z) {
        this.z = z;
    }

    /**
     * Getter of vertex coordinates
     */
    public float[] getCoords(){
        // A new array in x, y, z order; writing to it does not change the vertex.
        float[] coords = new float[3];
        coords[0] = x;
        coords[1] = y;
        coords[2] = z;
        return coords;
    }

 	@Override
	public CHMVertex clone(){
		return new CHMVertex(vertexID, x, y, z);
	}
}
