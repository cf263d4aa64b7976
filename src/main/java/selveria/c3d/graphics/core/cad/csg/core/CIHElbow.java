/*
 * Builds a bent pipe by sweeping a circle around a center point. A circle of the given radius is
 * centred at point1 and turned so its normal runs from point1 toward the corner point2.
 * elbow_rotation_point derives a center from point2, point1 and point3. The circle is then
 * revolved about that center, through the angle between the directions to point1 and point3.
 * CSGRevolvedSurface turns the result into the mesh object that is returned.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.csg.surface.CSGRevolvedSurface;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

public class CIHElbow extends CIHObject implements ILHGenerator {

	private float[] point1, point2;

	/**
	 * end point on the second edge
	 */
	private float[] point3;

	/**
	 * radius of the elbow
	 */
	private float radius;

	/**
	 * resolution of the elbow
	 */
	private int surfaceResolution = 10;
	/**
	 * Samples around the swept circle; surfaceResolution sets the steps along the sweep.
	 */
	private int curveResolution = 10;

	private boolean hasLowerFace = true, hasTopFace = true;

	public CIHElbow(float[] c1, float[] c2, float[] c3, float r) {
		super();
		this.point1 = c1;
		this.point2 = c2;
		this.point3 = c3;
		this.radius = r;
	}

	public float[] getPoint1() {
		return point1;
	}

	public void setPoint1(float[] point1) {
		this.point1 = point1;
	}

	public float[] getPoint2() {
		return point2;
	}

	public void setPoint2(float[] point2) {
		this.point2 = point2;
	}

	public float[] getPoint3() {
		return point3;
	}

	public void setPoint3(float[] point3) {
		this.point3 = point3;
	}

	public boolean isHasLowerFace() {
		return hasLowerFace;
	}

	public void setHasLowerFace(boolean hasLowerFace) {
		this.hasLowerFace = hasLowerFace;
	}

	public boolean isHasTopFace() {
		return hasTopFace;
	}

	public void setHasTopFace(boolean hasTopFace) {
		this.hasTopFace = hasTopFace;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getSurfaceResolution() {
		return surfaceResolution;
	}

	public void setSurfaceResolution(int resolution) {
		this.surfaceResolution = resolution;
	}

	@Override
	public CLHObject generateHyperObject(int _objID, int _groupID, boolean _generatingMedialAxis) {

		/**
		 * compute the direction of the base disc
		 */
		float[] x = { 0, 0, 1 };// z axis
		// Unit direction from the start point toward the corner; the circle's normal is aligned to
		// it.
		float[] y = new float[3];
		y[0] = point2[0] - point1[0];
		y[1] = point2[1] - point1[1];
		y[2] = point2[2] - point1[2];

		y = CAlgebra.normalize(y);
		float[] rotationAxis = CAlgebra.cross(x, y);
		rotationAxis = CAlgebra.normalize(rotationAxis);

		double theta = Math.acos(CAlgebra.dot(x, y));
		if (theta > Math.PI)
			theta = theta - Math.PI;

		CQuaternion q = null;

		float qx = 1.0f;
		float qy = 0.0f;
		float qz = 0.0f;
		float qw = 0.0f;
		// When the direction is exactly −z the cross product is zero, so a fixed half turn is used
		// instead of a normalized axis.
		if (theta == Math.PI) {
			// half turn about the x axis
			qx = 1.0f;
			qy = 0.0f;
			qz = 0.0f;
			qw = 0.0f;
		} else if (theta == 2 * Math.PI || theta == 0) {
			qx = 0.0f;
			qy = 0.0f;
			qz = 0.0f;
			qw = 1.0f;
		} else {
			qx = (float) (rotationAxis[0] * Math.sin(theta / 2));
			qy = (float) (rotationAxis[1] * Math.sin(theta / 2));
			qz = (float) (rotationAxis[2] * Math.sin(theta / 2));
			qw = (float) Math.cos(theta / 2);
		}
		q = new CQuaternion(qx, qy, qz, qw);
		q.normalize();

		// Full 360° circle sampled at the curve resolution, oriented by q and centred at point1.
		CSGArc arc = new CSGArc(radius, 0, 360, q, point1);
		arc.setResolution(curveResolution);

		/**
		 * compute the center of the revolved arc
		 */
		float[] rotationCenter = elbow_rotation_point(point2, point1, point3);

		CSGVertex csgRotationCenter = new CSGVertex(rotationCenter[0], rotationCenter[1], rotationCenter[2]);

		// t1 and t2 point from the rotation center to the two end points. In the example above
		// they are (0,-1,0) and (-1,0,0): 90 degrees apart, with cross product (0,0,-1).
		float[] t1 = new float[3];
		t1[0] = point1[0] - rotationCenter[0];
		t1[1] = point1[1] - rotationCenter[1];
		t1[2] = point1[2] - rotationCenter[2];
		float[] t2 = new float[3];
		t2[0] = point3[0] - rotationCenter[0];
		t2[1] = point3[1] - rotationCenter[1];
		t2[2] = point3[2] - rotationCenter[2];
		double rotationRadians = Math.acos(CAlgebra.dot(CAlgebra.normalize(t1), CAlgebra.normalize(t2)));
		if (rotationRadians > Math.PI) {
			rotationRadians = rotationRadians - Math.PI;
		}
		// The sweep angle is handed to the revolved surface in degrees.
		float rotationDegrees = (float) Math.toDegrees(rotationRadians);

		float[] rotationAxis2 = CAlgebra.cross(t1, t2);

		CSGRevolvedSurface surface = new CSGRevolvedSurface(arc, rotationDegrees, csgRotationCenter, rotationAxis2);
		surface.setResolution(surfaceResolution);
		CLHObject lho = surface.generateHyperObject(_objID, _groupID, _generatingMedialAxis);
		// The returned object is tagged for medial-axis sampling.
		lho.setSamplingType(ISamplingType.MEDIAL_AXIS_SAMPLING);
		return lho;
	}

	/**
	 * Computes the center around which the arc is revolved.
	 * 
	 * @param cRect
	 *            the corner point of the elbow
	 * @param cArc
	 *            the arc center point
	 * @param e2
	 *            the end point whose connection to the vertex define edge2
	 */
	private float[] elbow_rotation_point(float[] cRect, float[] cArc, float[] e2) {

		// Squared distance from the corner to the second end point.
		float non_line = ((cRect[0] - e2[0]) * (cRect[0] - e2[0])
				+ (cRect[1] - e2[1]) * (cRect[1] - e2[1])
				+ (cRect[2] - e2[2]) * (cRect[2] - e2[2]));

		float[] p1 = new float[3];
		// Midpoint of the start point and the second end point.
		p1[0] = (cArc[0] + e2[0]) / 2.0f;
		p1[1] = (cArc[1] + e2[1]) / 2.0f;
		p1[2] = (cArc[2] + e2[2]) / 2.0f;

		// Squared distance from the midpoint to the corner. If they coincide this is 0, and t
		// becomes infinite or NaN.
		float line = ((p1[0] - cRect[0]) * (p1[0] - cRect[0])
				+ (p1[1] - cRect[1]) * (p1[1] - cRect[1])
				+ (p1[2] - cRect[2]) * (p1[2] - cRect[2]));

		float t = non_line / line;

		float[] cRot = new float[3];
		// The center lies on the ray from the corner through the midpoint, at t times the midpoint
		// distance. In the example that is (1,1,0), one unit from both end points.
		cRot[0] = cRect[0] - (cRect[0] - p1[0]) * t;
		cRot[1] = cRect[1] - (cRect[1] - p1[1]) * t;
		cRot[2] = cRect[2] - (cRect[2] - p1[2]) * t;

		return cRot;
	}

	public int getCurveResolution() {
		return curveResolution;
	}

	public void setCurveResolution(int arcResolution) {
		this.curveResolution = arcResolution;
	}

}
