/*
 * Abstract geometry object keyed by a componentId string, whose subclasses supply the bounding
 * box. toString joins getClassId() and componentId with a dot. setProperty, compile and destroy
 * are empty hooks that subclasses may override.
 */
package com.selveria.c3d.core.geometry;

import java.io.Serializable;

public abstract class CComponent extends CObject implements Serializable {
	public static final String CLASSID = "Component";
	protected String componentId;

	public CComponent() {
	}

	public CComponent(String componentKey) {
		this.componentId = componentKey;
	}

	@Override
	public abstract CBoundingBox getBoundingBox();

	public String getComponentId() {
		return this.componentId;
	}

	public String getClassId() {
		return CLASSID;
	}

	@Override
	public String toString() {
		return this.getClassId() + "." + this.componentId;
	}

	/**
	 * On each axis, returns false only when this box lies wholly below or wholly above bb, so
	 * touching counts as overlap: x 0..1 against x 1..2 intersects. A null own box means no
	 * overlap.
	 */
	public boolean intersect(final CBoundingBox bb) {
		final CBoundingBox dbb = this.getBoundingBox();
		if (dbb == null) return false;
		if (dbb.getMinX() < bb.getMinX() && dbb.getMaxX() < bb.getMinX()) return false;
		if (dbb.getMinX() > bb.getMaxX() && dbb.getMaxX() > bb.getMaxX()) return false;

		if (dbb.getMinY() < bb.getMinY() && dbb.getMaxY() < bb.getMinY()) return false;
		if (dbb.getMinY() > bb.getMaxY() && dbb.getMaxY() > bb.getMaxY()) return false;

		if (dbb.getMinZ() < bb.getMinZ() && dbb.getMaxZ() < bb.getMinZ()) return false;
		if (dbb.getMinZ() > bb.getMaxZ() && dbb.getMaxZ() > bb.getMaxZ()) return false;
		return true;
	}

	public void setProperty(String key, Object o) {
	}

	public void compile() {
	}

	public void destroy() {
	}

}
