/*
 * A NURBS surface tied to a solid and optionally a face, storing knot and control point counts in
 * each of the u and v directions and the control points as one flat float array. Only the no-arg
 * constructor sets the counts, to 0, explicitly; the others leave them at Java's default of 0.
 */
package selveria.c3d.graphics.core.cad.lhm.LHS;

public class CLHNurbsSurface extends CLHSurface {
	private int nurbs_id;
	private int face_id;
	private int solid_id;
	private int numKnotsU;
	private int numKnotsV;
	private int numControlPointsU;
	private int numControlPointsV;
	/**
	 * Null until setCtrlPoints is called, since no constructor assigns it.
	 */
	private float[] ctrlPoints;

	public CLHNurbsSurface() {
		nurbs_id = -1;
		solid_id = -1;
		face_id = -1;
		numKnotsU = 0;
		numKnotsV = 0;
		numControlPointsU = 0;
		numControlPointsV = 0;
	}

	/**
	 * The face id stays -1 here.
	 */
	public CLHNurbsSurface(int id, int s_id) {
		nurbs_id = id;
		solid_id = s_id;
		face_id = -1;
	}

	public CLHNurbsSurface(int id, int s_id, int f_id) {
		nurbs_id = id;
		solid_id = s_id;
		face_id = f_id;
	}

	public int getFaceId() {
		return face_id;
	}

	public void setFaceId(int f_id) {
		face_id = f_id;
	}

	public int getNurbsId() {
		return nurbs_id;
	}

	public void setNurbsId(int id) {
		nurbs_id = id;
	}

	public int getSolidId() {
		return solid_id;
	}

	public void setSolidId(int id) {
		solid_id = id;
	}

	public int getNumControlPointsU() {
		return numControlPointsU;
	}

	public void setNumControlPointsU(int num) {
		numControlPointsU = num;
	}

	public int getNumControlPointsV() {
		return numControlPointsV;
	}

	public void setNumControlPointsV(int num) {
		numControlPointsV = num;
	}

	public int getNumKnotsU() {
		return numKnotsU;
	}

	public void setNumKnotsU(int numU) {
		numKnotsU = numU;
	}

	public int getNumKnotsV() {
		return numKnotsV;
	}

	public void setNumKnotsV(int numV) {
		numKnotsV = numV;
	}

	public float[] getCtrlPoints() {
		return ctrlPoints;
	}

	/**
	 * Keeps the caller's array itself, so later edits to it change this surface.
	 */
	public void setCtrlPoints(float[] pts) {
		ctrlPoints = pts;
	}

}
