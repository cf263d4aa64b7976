/*
 * Stores a 3-component direction with an ID and optional solid ID, and can scale it to unit length
 * or reverse it. Normalization depends on the constructor used. The 4-argument constructor always
 * normalizes, the 5-argument one never does, and the 6-argument one normalizes only when its flag
 * is true.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

/**
 * This class implements the Normal object.
 * Normal are taken from triangles and quads face.
 */
public class CLHNormal
{
    //Attributes
    private int id;
    private float[] coord;
    private int solid_id;

    //CONSTRUCTORS
    public CLHNormal()
    {
        this.id   = -1;
        this.coord = new float[3];
    }

    /**
     * Leaves solid_id at 0, as does the no-argument constructor.
     */
    public CLHNormal(int id, float x, float y, float z)
    {
        this.id = id;
        this.coord = new float[3];
        this.coord[0] = x;
        this.coord[1] = y;
        this.coord[2] = z;
        normalize();
    }

    public CLHNormal(int id, int solid_id, float x, float y, float z)
    {
        this(id, solid_id, x, y, z, false);
    }

    public CLHNormal(int id, int solid_id, float x, float y, float z, boolean normalized)
    {
        this.id = id;
        this.solid_id = solid_id;

        this.coord = new float[3];

        this.coord[0] = x;
        this.coord[1] = y;
        this.coord[2] = z;

        if (normalized)
            normalize();
    }

    //METHODS
    public void normalize()
    {
        float module = (float)Math.sqrt(coord[0]*coord[0] + coord[1]*coord[1] + coord[2]*coord[2]);
        if (module == 0.0f || Float.isNaN(module))
            return;

        coord[0] /= module;
        coord[1] /= module;
        coord[2] /= module;
    }

    //GETTERS
    public float[] getCoord() {
        return coord;
    }

    public int getSolidID() {
        return solid_id;
    }

    //SETTERS
    public void setCoord(float[] coord)
    {
        this.coord = coord;
    }

    public int getId() {
        return id;
    }

    public void setSolidID(int solid_id)
    {
        this.solid_id = solid_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void invert()
    {
        this.coord[0] *= -1.0f;
        this.coord[1] *= -1.0f;
        this.coord[2] *= -1.0f;
    }
}
