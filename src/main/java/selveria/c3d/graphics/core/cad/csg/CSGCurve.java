/*
 * Abstract base for curves that carry a list of composite quantity properties and can be turned
 * into point-string curves. Subclasses can also be closed, given a resolution, and moved by
 * matrix, scale, offset or rotation.
 */
package selveria.c3d.graphics.core.cad.csg;

import selveria.c3d.graphics.core.cad.csg.common.ICSGPropertyHandler;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;

public abstract class CSGCurve implements ICSGPropertyHandler {

	/**
	 * getQuantities hands out this live list rather than a copy, so a caller's additions or
	 * removals show up here.
	 */
	protected ArrayList<CLHCompositeProperty> quantitiesProperties = new ArrayList<CLHCompositeProperty>();

	public ArrayList<CLHCompositeProperty> getQuantities() {
		return this.quantitiesProperties;
	}

	public abstract boolean isClosed();

	public abstract void setClosed();

	public abstract void setResolution(int res);

	public abstract CSGPointStringBasedCurve generatePointBasedCurve();

	public abstract CSGPointStringBasedCurve generatePointBasedCurve(boolean applyTransform);

	@Override
	public abstract void setProperty(String propertyName, Object value);

	public abstract void updateSpatialPosition(float[] matrix, float[] translation, double[] offset);

	public abstract void reposition(float scale, double[] offset);

	public abstract void reposition(CVector3f translation, float[] orientation, float scale);

}
