/*
 * A mesh vertex with an id, the id of its mesh and x, y, z coordinates held in one three-element
 * float array.
 */
package selveria.c3d.graphics.core.cad.lhm.LHMS;

public class CLHMVertex {
	private float[] coords; // 3D coordinates
	private int vertex_id; // vertex ID
	private int mesh_id; // mesh ID

	public CLHMVertex(int v_id, int m_id, float x, float y, float z) {
		coords = new float[3];
		vertex_id = v_id;
		mesh_id = m_id;
		coords[0] = x;
		coords[1] = y;
		coords[2] = z;
	}

	/**
	 * Coordinates start at 0, 0, 0 until the setters are called.
	 */
	public CLHMVertex(int v_id, int m_id) {
		coords = new float[3];
		vertex_id = v_id;
		mesh_id = m_id;
	}

	public int getMeshID() {
		return mesh_id;
	}

	public void setMeshID(int id) {
		mesh_id = id;
	}

	public int getVertexID() {
		return vertex_id;
	}

	public void setVertexID(int id) {
		vertex_id = id;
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
	 * Returns the live array, so writes through it change this vertex.
	 */
	public float[] getCoord() {
		return coords;
	}

}
