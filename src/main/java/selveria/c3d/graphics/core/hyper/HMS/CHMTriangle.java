package selveria.c3d.graphics.core.hyper.HMS;

import java.io.Serializable;

/**
 * Triangle of a hyper mesh cache, holding its three vertices in winding order.
 */
public class CHMTriangle implements Serializable {

    static final long serialVersionUID = 1L;
    private int id;
    private CHMVertex[] vertices;

    public CHMTriangle(CHMVertex v0, CHMVertex v1, CHMVertex v2) {
        this.vertices = new CHMVertex[]{v0, v1, v2};
    }

    public void setId(int id) {
        this.id = id;
    }

    public CHMVertex[] getVertices() {
        return vertices;
    }
}
