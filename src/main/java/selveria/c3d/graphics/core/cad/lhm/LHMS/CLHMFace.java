package selveria.c3d.graphics.core.cad.lhm.LHMS;

import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;

import java.util.ArrayList;

/**
 * One face of a mesh. It holds its vertex ids in order, a face type, and flags used when the face
 * is treated as a hole.
 */
public class CLHMFace {
	private int face_id;
	private int mesh_id;
	private int face_type; // see IMeshFaceType
	private ArrayList<Integer> myVertices; // vertex_id's
	private CLHNormal normal;

	private boolean concave; // flag to indicate if face is concave
	private int holeTo; // if the face is chosen as a hole, holeTo maintains
						// the outer
	// boundary of the hole
	private boolean isHole; // flag to indicate if face is chosen as a hole
							// currently

	public CLHMFace(int f_id, int m_id, int f_type) {
		face_id = f_id;
		mesh_id = m_id;
		face_type = f_type;
		myVertices = new ArrayList<Integer>();
		concave = false;
		// -1 means the face is not assigned as a hole to any outer boundary.
		holeTo = -1;
		isHole = false;
	}

	public int getFaceID() {
		return face_id;
	}

	public void setFaceID(int id) {
		face_id = id;
	}

	public int getMeshID() {
		return mesh_id;
	}

	public void setMeshID(int id) {
		mesh_id = id;
	}

	/**
	 * Returns the face's own list, so changes made by callers change this face.
	 */
	public ArrayList<Integer> getMyVertices() {
		return myVertices;
	}

	public void setMyVertices(ArrayList<Integer> v) {
		myVertices = v;
	}

	public CLHNormal getNormal() {
		// Null until setNormal is called.
		return (normal == null ? null : normal);
	}

	public void setNormal(CLHNormal n) {
		normal = n;
	}

	public void addVertex(Integer id) {
		myVertices.add(id);
	}

	/**
	 * The argument is an Integer, so this removes by value, not by position. Only the first match
	 * goes, and an absent id changes nothing.
	 */
	public void removeVertex(Integer id) {
		myVertices.remove(id);
	}

	public int getFaceType() {
		return face_type;
	}

	public void setFaceType(int f_type) {
		face_type = f_type;
	}

	public boolean isConcave() {
		return concave;
	}

	public void setConcave(boolean flag) {
		concave = flag;
	}

	public boolean isHole() {
		return isHole;
	}

	public void setHole(boolean flag) {
		isHole = flag;
	}

	public int getHoleTo() {
		return holeTo;
	}

	public void setHoleTo(int holeID) {
		holeTo = holeID;
	}

}
