/*
 * Holds one 3D point as a float array; the constructor, getter and setter share the caller's array
 * rather than copying it.
 */
package selveria.c3d.graphics.core.hyper.common;

import java.io.Serializable;

/**
 * One point of a medial axis.
 */
public class CAxisVertex implements Serializable {

    static final long serialVersionUID = 1L;
    private float[] coord = new float[3];

    public CAxisVertex() {
    }

    public CAxisVertex(float[] coord) {
        this.coord = coord;
    }

    public float[] getCoord() {
        return coord;
    }

    public void setCoord(float[] coord) {
        this.coord = coord;
    }
}
