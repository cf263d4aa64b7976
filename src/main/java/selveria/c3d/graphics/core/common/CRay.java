/*
 * Holds a ray as an origin and a direction that the constructor normalizes, while the set
 * overloads copy values without normalizing.
 */
package selveria.c3d.graphics.core.common;

public class CRay {
	/**
	 * A single scratch vector shared by all rays and overwritten by every mul call.
	 */
	static CVector3f tmp = new CVector3f();
	public final CVector3f origin;
	public final CVector3f direction;

	public CRay(CVector3f origin, CVector3f direction) {
		this.origin = new CVector3f();
		this.direction = new CVector3f();

		this.origin.set(origin);
		this.direction.set(direction).normalize();
	}

	public CRay copy() {
		return new CRay(origin, direction);
	}

	/**
	 * Point at origin + t·direction: origin (1,0,0), direction (0,1,0) and t = 3 give (1,3,0).
	 */
	public CVector3f getEndPoint(float t) {
		return new CVector3f(this.origin).add(this.direction.tmp().mul(t));
	}

	/**
	 * Transforms origin and origin + direction by the matrix and takes their difference, so any
	 * translation cancels out of the direction. The result is not renormalized.
	 */
	public CRay mul(CMat4 matrix) {
		tmp.set(origin).add(direction);
		tmp.mul(matrix);
		origin.mul(matrix);
		direction.set(tmp.sub(origin));
		return this;
	}

	public CRay set(CVector3f origin, CVector3f direction) {
		this.origin.set(origin);
		this.direction.set(direction);
		return this;
	}

	public CRay set(float opx, float opy, float opz, float dpx, float dpy, float dpz) {
		this.origin.set(opx, opy, opz);
		this.direction.set(dpx, dpy, dpz);
		return this;
	}

	public CRay set(CRay ray) {
		this.origin.set(ray.origin);
		this.direction.set(ray.direction);
		return this;
	}
}
