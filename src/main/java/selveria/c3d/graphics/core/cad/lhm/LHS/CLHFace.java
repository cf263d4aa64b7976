/*
 * A face of a solid that records its first edge, a bounding box id, a normal id, a center point
 * and a concave flag. Edge, box and normal are int ids, not objects, with -1 for unset edges and
 * normals.
 */
package selveria.c3d.graphics.core.cad.lhm.LHS;

public class CLHFace {
	private int face_id;
	private int edge_id; // starting edge ID of the face
	/**
	 * No constructor sets this, so it reads 0 until setBox is called.
	 */
	private int box;
	private int solid_id;
	private int normal_id;
	/**
	 * Every constructor allocates it as zeros; only the seven-argument one fills it.
	 */
	private float[] center;
	private boolean isConcave;

	/**
	 * The final flag replaces the false default for concavity.
	 */
	public CLHFace(int id, int s_id, int e_id, boolean flag,
			float c1, float c2, float c3) {
		face_id = id;
		solid_id = s_id;
		edge_id = e_id;
		center = new float[3];
		isConcave = false;
		normal_id = -1;
		isConcave = flag;
		setCenter(c1, c2, c3);
	}

	public CLHFace(int id, int s_id, int e_id, boolean flag) {
		face_id = id;
		solid_id = s_id;
		edge_id = e_id;
		center = new float[3];
		isConcave = false;
		normal_id = -1;
		isConcave = flag;
	}

	public CLHFace(int id, int s_id, int e_id) {
		face_id = id;
		solid_id = s_id;
		edge_id = e_id;
		center = new float[3];
		isConcave = false;
		normal_id = -1;
	}

	/**
	 * Leaves the starting edge at -1 until setEdgeID.
	 */
	public CLHFace(int id, int s_id) {
		face_id = id;
		solid_id = s_id;
		edge_id = -1;
		center = new float[3];
		isConcave = false;
		normal_id = -1;
	}

	public CLHFace() {
		face_id = -1;
		solid_id = -1;
		edge_id = -1;
		center = new float[3];
		isConcave = false;
		normal_id = -1;
	}

	/**
	 * Writes into the existing array, so a reference taken from getCenter sees the new values.
	 */
	public void setCenter(float c1, float c2, float c3) {
		center[0] = c1;
		center[1] = c2;
		center[2] = c3;
	}

	public int getBoundingBoxID() {
		return box;
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public float[] getCenter() {
		return center;
	}

	public int getEdgeID() {
		return edge_id;
	}

	public int getFaceID() {
		return face_id;
	}

	public int getNormalID() {
		return normal_id;
	}

	public void setNormal(int n_id) {
		normal_id = n_id;
	}

	public void setBox(int b_id) {
		box = b_id;
	}

	public void setEdgeID(int id) {
		edge_id = id;
	}

	public void setFaceID(int id) {
		face_id = id;
	}

	public boolean isConcave() {
		return isConcave;
	}

	public void setConcave(boolean flag) {
		isConcave = flag;
	}

	public int getSolidID() {
		return solid_id;
	}

	public void setSolidID(int id) {
		solid_id = id;
	}
}
