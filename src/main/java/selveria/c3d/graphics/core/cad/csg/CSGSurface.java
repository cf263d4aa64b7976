/*
 * Abstract base for surfaces that generate LH objects and accept named properties. Subclasses can
 * be made hollow, report a name, change resolution, and be moved by matrix, scale, offset or
 * rotation.
 */
package selveria.c3d.graphics.core.cad.csg;

import selveria.c3d.graphics.core.cad.csg.common.ICSGPropertyHandler;
import selveria.c3d.graphics.core.cad.csg.core.ILHGenerator;
import selveria.c3d.graphics.core.cad.csg.quantifier.CCSGQuantityHelper;
import selveria.c3d.graphics.core.cad.csg.quantifier.CSGQuantityManager;
import selveria.c3d.graphics.core.common.CVector3f;

public abstract class CSGSurface implements ILHGenerator, ICSGPropertyHandler {

	/**
	 * Each instance gets its own quantity helper from CSGQuantityManager when it is constructed.
	 */
	public CCSGQuantityHelper quantHelper = CSGQuantityManager.createQuantHelper();

	public abstract void setHollow(boolean flag);

	public abstract String getName();

	@Override
	public abstract void setProperty(String propertyName, Object value);

	public abstract void updateSpatialPosition(float[] matrix, float[] translation, double[] offset);

	public abstract void reposition(float scale, double[] offset);

	public abstract void reposition(CVector3f translation, float[] orientation, float scale);

	public abstract void setResolution(int res);

}
