/*
 * Abstract contract for a placed object inside a component: its identity, owning component,
 * bounding box, appearance, layer, sampling type, medial axis, original geometry and quantity
 * properties, plus the methods that move it. Subclasses supply every accessor, and only the
 * quantity list field is held here.
 */
package selveria.c3d.graphics.core.cad.lhm;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;

public abstract class CLHObject {
	
	public abstract void reposition(float scale, double[] translate, boolean onlyGeometry);
	
	public abstract void reposition(CVector3f t, float[] r);
	
	public abstract void setComponentID(int id);
	public abstract int getComponentID();
	
	public abstract int getBoundingBoxID();
	public abstract CLHBoundingBox getBoundingBox();
	
	public abstract int getObjectID();
	public abstract void setObjectId(int id);
	
	public abstract void setAppearence(int color, int material);
	public abstract void setMedialAxis(CLHMedialAxis medialfigure);
	public abstract CLHMedialAxis getMedialAxis();
	
	public abstract int getMaterial();
	public abstract void setMaterial(int materialID);

	public abstract int getColor();
	public abstract void setColor(int color);

	public abstract String getLayerID();
	public abstract void setLayerID(String id);
	
	public abstract int getSamplingType();
	public abstract void setSamplingType(int type);
	
	public abstract void updateSpatialPosition(float[] rotation,
			float[] translation, double[] translation_to_corner);
	
	public abstract void setOriginalGeometry(CSGSurface surface);
	public abstract CSGSurface getOriginalGeometry();
	
	public abstract ArrayList<CLHCompositeProperty> getQuantitiesProperties();
	public abstract void addQuantityProperty(ArrayList<CLHCompositeProperty> newquantitiesProperties);
	/**
	 * Public and created empty with each instance, so getQuantitiesProperties starts out non-null;
	 * subclasses may replace it through addQuantityProperty.
	 */
	public ArrayList<CLHCompositeProperty> quantitiesProperties = new ArrayList<CLHCompositeProperty>();

}
