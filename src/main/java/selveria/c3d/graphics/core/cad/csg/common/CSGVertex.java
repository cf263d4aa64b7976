package selveria.c3d.graphics.core.cad.csg.common;

/**
 * A CSG point. The three float coordinates are kept in one array; getCoord returns that array,
 * so writes to it move the vertex. The constructors and setCoord copy the values given.
 */
public class CSGVertex {
	private float[] coords = new float[3];

	public CSGVertex() {
	}

	public CSGVertex(float x, float y, float z) {
		coords[0] = x;
		coords[1] = y;
		coords[2] = z;
	}

	public CSGVertex(float[] coord) {
		setCoord(coord);
	}

	public float getX() {
		return coords[0];
	}

	public void setX(float x) {
		coords[0] = x;
	}

	public float getY() {
		return coords[1];
	}

	public void setY(float y) {
		coords[1] = y;
	}

	public float getZ() {
		return coords[2];
	}

	public void setZ(float z) {
		coords[2] = z;
	}

	/**
	 * Returns the backing array.
	 */
	public float[] getCoord() {
		return coords;
	}

	/**
	 * Copies the first three values of coord.
	 */
	public void setCoord(float[] coord) {
		coords[0] = coord[0];
		coords[1] = coord[1];
		coords[2] = coord[2];
	}

	@Override
	public String toString() {
		return coords[0] + "," + coords[1] + "," + coords[2];
	}
}
