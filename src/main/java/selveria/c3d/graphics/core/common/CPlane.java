/*
 * Represents a plane as a normal and an offset d, with points p satisfying normal·p + d = 0, so
 * distance returns a signed distance that is exact when the normal has unit length. The
 * constructors normalize the normal, while the component and point-normal set overloads store it
 * as given. The other methods classify points, project points, intersect rays, compare planes and
 * write the plane into four-float buffers.
 */
package selveria.c3d.graphics.core.common;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.nio.FloatBuffer;

public class CPlane {
	public enum PlaneSide {
		OnPlane, Back, Front
	};

	public CVector3f normal = new CVector3f();
	public float d = 0;

	public CPlane(CVector3f normal, float d) {
		this.normal.set(normal).normalize();
		this.d = d;
	}

	/**
	 * d is chosen so that the given point has distance zero: normal (0,0,1) with point (0,0,2)
	 * gives d = -2.
	 */
	public CPlane(CVector3f normal, CVector3f point) {
		this.normal.set(normal).normalize();
		this.d = -this.normal.dot(point);
	}

	public CPlane(CVector3f point1, CVector3f point2, CVector3f point3) {
		this.set(point1, point2, point3);
	}

	/**
	 * The normal is (p1-p2) × (p2-p3), normalized, worked out in double and narrowed to float; the
	 * point order decides which side is Front.
	 */
	public void set(CVector3f point1, CVector3f point2, CVector3f point3) {
		CVector3d p1 = new CVector3d(point1.x, point1.y, point1.z);
		CVector3d p2 = new CVector3d(point2.x, point2.y, point2.z);
		CVector3d p3 = new CVector3d(point3.x, point3.y, point3.z);

		CVector3d edge1 = p1.tmp().sub(p2);
		CVector3d edge2 = p2.tmp2().sub(p3);

		CVector3d normal = edge1.cross(edge2).normalize();

		double d = -p1.dot(normal);

		this.normal.set((float) normal.x, (float) normal.y, (float) normal.z);
		this.d = (float) d;
	}

	/**
	 * Stores the values without normalizing, so distance is scaled by the length of the normal.
	 */
	public void set(float nx, float ny, float nz, float d) {
		normal.set(nx, ny, nz);
		this.d = d;
	}

	public float distance(CVector3f point) {
		return normal.dot(point) + d;
	}

	public PlaneSide testPoint(CVector3f point) {
		return this.testPoint(point, 0f);
	}

	/**
	 * Points within epsilon of the plane are OnPlane. With normal (0,0,1) and d = -2, the point
	 * (0,0,5) has distance 3 and is Front.
	 */
	public PlaneSide testPoint(CVector3f point, float epsilon) {
		float dist = normal.dot(point) + d;
		if (dist < -epsilon)
			return PlaneSide.Back;
		else if (dist > epsilon)
			return PlaneSide.Front;
		else
			return PlaneSide.OnPlane;
	}

	/**
	 * project a point on the plane
	 */
	public void prj(CVector3f point) {
		// Moves the point along the normal by minus its signed distance, which lands it on the
		// plane when the normal has unit length.
		float dis = -this.distance(point);
		point.set(CAlgebra.add(point.getCoord(), normal.tmp().mul(dis).getCoord()));
	}
	
	/**
	 * Solves normal·(rayPos + t·rayDir) + d = 0, and a ray parallel to the plane gives null. For
	 * rayPos at the origin, rayDir (0,0,1) and the plane z = 2, t = 2 and the hit is (0,0,2). A
	 * negative t still yields a point, behind the ray origin. res is filled when given, otherwise
	 * a new vector is returned.
	 */
	public CVector3d intersetRay(CVector3d rayPos, CVector3d rayDir, CVector3d res) {
		CVector3d normalVec = new CVector3d(normal.x, normal.y, normal.z);
		double denom = rayDir.dot(normalVec);
		if (denom == 0)
			return null;
		double t = ((rayPos.dot(normalVec) + d) * -1) / denom;
		
		if (res != null) {
			res.set(rayPos).add( rayDir.tmp().mul(t) );
		} else {
			res = new CVector3d(rayPos).add( rayDir.tmp().mul(t) );
		}
		
		return res;
	}

	/**
	 * 
	 * @return float array that holds the coordinates of the projected point
	 */
	public float[] prj3f(float[] coord) {
		CVector3f point = new CVector3f(coord);
		this.prj(point);
		coord[0] = point.x;
		coord[1] = point.y;
		coord[2] = point.z;
		return coord;
	}

	/**
	 * Tests if the rayDirection (for example the direction of a ray) is
	 * front facing with respect to this {@link CPlane}, i.e. the dot product
	 * between the normal of the {@link CPlane} and the rayDirection is
	 * <p>
	 * n * rayDirection <= 0
	 */
	public boolean isFrontFacing(CVector3f rayDirection) {
		return normal.dot(rayDirection) <= 0;
	}

	public CVector3f getNormal() {
		return this.normal;
	}

	public float getOriginDistance() {
		return this.d;
	}

	/**
	 * Does not normalize; d comes from the dot product with the normal as given.
	 */
	public void set(CVector3f point, CVector3f normal) {
		this.normal.set(normal);
		this.d = -point.dot(normal);
	}

	public void set(CPlane plane) {
		this.normal.set(plane.normal);
		this.d = plane.d;
	}

	/**
	 * Parallel normals within epsilon match when the offsets agree within epsilon. Anti-parallel
	 * normals match only with degenerateEqual set and c1 + c2 near zero, since flipping a plane
	 * negates both the normal and d.
	 */
	public boolean isEqual(CPlane p2, float epsilon, boolean degenerateEqual) {
		float[] n1 = this.normal.getCoord();
		float[] n2 = p2.getNormal().getCoord();

		float c1 = this.d;
		float c2 = p2.getOriginDistance();

		float epsilon1 = 1.0f - epsilon;
		float epsilon2 = 1.0f + epsilon;
		// Check if normals are (anti)parallel
		float dot = CAlgebra.dot(n1, n2);
		if (dot <= epsilon2 && dot >= epsilon1) {
			// Check if the distances to the origin are close too
			if (Math.abs(c1 - c2) <= epsilon) {
				return true;
			}
		} else if (dot >= -epsilon2 && dot <= -epsilon1) {
			if (!degenerateEqual)
				return false;
			// Check if (anti)parallel normals and their distances have the same
			// sign
			if (Math.abs(c1 + c2) <= epsilon) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flips the plane in place, swapping Front and Back, and returns this same object.
	 */
	public CPlane inv() {
		normal.mul(-1.0f);
		d *= -1.0f;
		return this;
	}

	/**
	 * Goes through the normalizing constructor.
	 */
	public CPlane cpy() {
		return new CPlane(new CVector3f(normal), d);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof CPlane) {
			CPlane plane = (CPlane) obj;

			// Exact float comparison of the offsets, with no tolerance.
			if (this.normal.equal(plane.getNormal()) && this.d == plane.getOriginDistance()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Layout is nx, ny, nz, d, rewound so that a reader starts at the first value.
	 */
	public FloatBuffer createFloatBuffer() {
		FloatBuffer floatBuffer = FloatBuffer.allocate(4);
		floatBuffer.put(normal.x);
		floatBuffer.put(normal.y);
		floatBuffer.put(normal.z);
		floatBuffer.put(d);
		floatBuffer.rewind();
		return floatBuffer;
	}

	/**
	 * Overwrites the first four floats in the same layout, so the buffer needs room for four
	 * floats.
	 */
	public void updateFloatBuffer(FloatBuffer floatBuffer) {
		floatBuffer.rewind();
		floatBuffer.put(normal.x);
		floatBuffer.put(normal.y);
		floatBuffer.put(normal.z);
		floatBuffer.put(d);
		floatBuffer.rewind();
	}

	/**
	 * Every plane gets the same hash, which keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		return 0;
	}
}
