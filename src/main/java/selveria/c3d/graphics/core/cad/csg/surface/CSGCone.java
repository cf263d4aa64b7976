package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.core.CIHCone;
import selveria.c3d.graphics.core.cad.csg.core.CIHReducer;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

/**
 * 	CSG cone geometry class.
 */

public class CSGCone extends CSGSurface
{
/**
 * 	Empty constructor, sets all class members to their default values as follows:
 *	-	All float values to 0.0f.
 */

	public CSGCone()
	{
	}

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Constructor, sets class members to given values, for instance the two values for radius, set two ends of the cone.
 * 
 *	@param bottomRadius		The radius of the bottom center of the cone.
 *	@param bottomCenter		The center location of the bottom of the cone.
 *	@param topRadius		The radius of the top center of the cone.
 *	@param topCenter		The center location of the top of the cone.
 *	@param quaternion		The orientation of the cone.
 */

	public CSGCone(float bottomRadius, CSGVertex bottomCenter, float topRadius, CSGVertex topCenter, CQuaternion quaternion)
	{
		setBottomRadius(bottomRadius);
		setBottomCenter(bottomCenter);
		setTopRadius(topRadius);
		setTopCenter(topCenter);
		setQuaternion(quaternion);
	}

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Sets the radius of the bottom cap of the cone.
 *
 *	@param radius The radius value for the bottom cap of the cone.
 */

	public void setBottomRadius(float radius) { bottomRadius = radius; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Sets the radius of the top cap of the cone.
 *
 *	@param radius The radius value for the top cap of the cone.
 */

	public void setTopRadius(float radius) { topRadius = radius; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Sets the center location of the bottom cap of the cone.
 *
 *	@param bottomCenter The center position of the cone shape.
 */

	public void setBottomCenter(CSGVertex bottomCenter) { this.bottomCenter = bottomCenter; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Sets the center location of the top cap of the cone.
 *
 *	@param topCenter The center position of the top cap of the cone.
 */

	public void setTopCenter(CSGVertex topCenter) { this.topCenter = topCenter; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Retrieves the radius of the bottom cap of the cone.
 *
 *	@return The radius of the bottom cap.
 */

	public float getBottomRadius() { return bottomRadius; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Retrieves the radius of the top cap of the cone.
 *
 *	@return The radius of the top cap.
 */

	public float getTopRadius() { return topRadius; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Retrieves the center position of bottom cap of the cone.
 *
 *	@return The center position of bottom cap of the cone.
 */

	public CSGVertex getBottomCenter() { return bottomCenter; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Retrieves the center position of top cap of the cone.
 *
 *	@return The center position of top cap.
 */

	public CSGVertex getTopCenter() { return topCenter; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Retrieves the orientation of the cone.
 *
 *	@return The orientation of the cone, in terms of a quaternion.
 */

	public CQuaternion getQuaternion() { return quaternion; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Sets the orientation of the cone.
 *
 *	@param quaternion The orientation of the cone, in terms of a quaternion.
 */

	public void setQuaternion(CQuaternion quaternion) { this.quaternion = quaternion; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 * 	Uses a specialized hyper-cone and hyper-reducer to generate geometry on-the-fly.
 *
 *	@param objectID The ID number to give the generated object.
 *	@param groupID The ID number to give the generated group.
 *	@param bMedAxis If TRUE, the generated object will have a medial axis.
 */

	@Override
	public CLHObject generateHyperObject(int objectID, int groupID, boolean bMedAxis)
	{
		CLHObject theObject = null;

		// The quaternion must be set before this call, or it throws a NullPointerException.
		// normalize is called on the stored quaternion object itself, which may be shared with the
		// caller through setQuaternion.
		quaternion.normalize();

		float[] ct = new float[3];
		ct[0] = topCenter.getX(); ct[1] = topCenter.getY(); ct[2] = topCenter.getZ();
		float[] cl = new float[3];
		cl[0] = bottomCenter.getX(); cl[1] = bottomCenter.getY(); cl[2] = bottomCenter.getZ();

		// A zero top radius means the apex is at the top. CIHCone takes the apex end first, then
		// the base end, then the base radius. If both radii are 0, this branch is taken.
		if(topRadius == 0)
		{
			// The radius handed to CIHCone is the stored bottom radius divided by √2. For example,
			// 10 becomes about 7.071.
			CIHCone cone = new CIHCone(ct, cl, bottomRadius / (float) Math.sqrt(2));
			cone.setQuaternion(quaternion);
			cone.setResolution(resolution);
			theObject = cone.generateHyperObject(objectID, groupID, bMedAxis);
		}
		else if(bottomRadius == 0)
		{
			float baseRadius = topRadius / (float) Math.sqrt(2);
			// The ends are swapped compared with the branch above, so the bottom center becomes
			// the apex and the top radius becomes the base radius.
			CIHCone cone = new CIHCone(cl, ct, baseRadius);
			cone.setQuaternion(quaternion);
			if(ct[0] < ct[0])
				cone.setNeedInvertion(true);
			cone.setResolution(resolution);
			theObject = cone.generateHyperObject(objectID, groupID, bMedAxis);
		}
		else
		{
			// Both radii are non-zero, so the shape is a truncated cone built by the reducer from
			// both centers and both radii.
			CIHReducer reducer = new CIHReducer(ct, cl, bottomRadius, topRadius);
			reducer.setQuaternion(quaternion);
			reducer.setResolution(resolution);

			theObject = reducer.generateHyperObject(objectID, groupID, bMedAxis);
		}

		// The original geometry and the cone quantities are attached only when a generator
		// returned an object. A null result is returned as is.
		if(theObject != null)
		{
			theObject.setOriginalGeometry(this);
			theObject.addQuantityProperty(quantHelper.getConeQuantities(this));			
		}

		return theObject;
	}

	/**
	 * The cone has no cap flags, so hollow requests have no effect on it.
	 */
	@Override
	public void setHollow(boolean bHollow) {}

//------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setResolution(int res) { resolution = res; }
	
	public int getResolution() { return resolution; }

	@Override
	public String getName() { return "Cone"; }

	/**
	 * Property names match case-insensitively. An unknown name, or a value of the wrong type, is
	 * ignored without error. The name must not be null.
	 */
	@Override
	public void setProperty(String name, Object value)
	{
		if(name.equalsIgnoreCase("Quaternion"))
		{
			if(value instanceof CQuaternion)
			{
				setQuaternion((CQuaternion) value);
			}
		}
		else if(name.equalsIgnoreCase("LowCenter"))
		{
			if(value instanceof CSGFloatArray)
			{
				float[] v = ((CSGFloatArray) value).getValue();
				setBottomCenter(new CSGVertex(v));
			}
		}
		else if(name.equalsIgnoreCase("LowRadius"))
		{
			if(value instanceof Float)
			{
				setBottomRadius(((Float) value).floatValue());
			}		
		}
		else if(name.equalsIgnoreCase("TopRadius"))
		{
			if(value instanceof Float)
			{
				setTopRadius(((Float) value).floatValue());
			}		
		}
		else if(name.equalsIgnoreCase("TopCenter"))
		{
			if(value instanceof CSGFloatArray)
			{
				float[] v = ((CSGFloatArray) value).getValue();
				setTopCenter(new CSGVertex(v));
			}
		}
		else if(name.equalsIgnoreCase("matrix3d"))
		{
			if(value instanceof CSGFloatArray)
			{
				float[] v = ((CSGFloatArray) value).getValue();
				CQuaternion q = new CQuaternion();
				q.setFromMatrix(v);
				setQuaternion(q);
			}
		}
	}
	
	@Override
	public void updateSpatialPosition(float[] rot, float[] trans, double[] offset)
	{
		// The rotation is merged into the orientation only when both the rotation and the current
		// quaternion exist. The centers are not rotated here.
		if(rot != null && this.quaternion != null)
		{
			CMat4 mat = new CMat4(rot);
			CQuaternion quat = new CQuaternion();
			quat.setFromMatrix(mat);
			this.quaternion.add(quat);
		}

		float[] bot = this.bottomCenter.getCoord();
		float[] top = this.topCenter.getCoord();
		if(trans != null)
		{
			bot[0] += trans[0]; bot[1] += trans[1]; bot[2] += trans[2];
			top[0] += trans[0]; top[1] += trans[1]; top[2] += trans[2];
		}

		// The offset is applied after the translation. Compound assignment narrows each double
		// result back to float.
		if(offset != null)
		{
			bot[0] -= offset[0]; bot[1] -= offset[1]; bot[2] -= offset[2];
			top[0] -= offset[0]; top[1] -= offset[1]; top[2] -= offset[2];
		}	
	}
	
	@Override
	public void reposition(float scale, double[] offset)
	{
		float[] bot = this.bottomCenter.getCoord();
		float[] top = this.topCenter.getCoord();
		// Scaling multiplies both radii and both center coordinates about the origin. This happens
		// before the offset, so the offset itself is not scaled. For example, center (2,0,0),
		// scale 3, offset (1,0,0) gives (5,0,0).
		if(scale != 1.0f)
		{
			bottomRadius *= scale;
			topRadius *= scale;
			bot[0] *= scale; bot[1] *= scale; bot[2] *= scale;
			top[0] *= scale; top[1] *= scale; top[2] *= scale;
		}

		if(offset != null)
		{
			bot[0] -= offset[0]; bot[1] -= offset[1]; bot[2] -= offset[2];
			top[0] -= offset[0]; top[1] -= offset[1]; top[2] -= offset[2];
		}	
		
		// The adjusted coordinates are written back into both vertices.
		this.bottomCenter.setCoord(bot);
		this.topCenter.setCoord(top);
	}
	
	@Override
	public void reposition(CVector3f trans, float[] rot, float scale)
	{
		CMat4 rmat = null;
		CMat4 smat = null;
		
		if(scale != 1.0f)
		{
			bottomRadius *= scale;
			topRadius *= scale;
			smat = new CMat4().setToScaling(scale, scale, scale);
		}
		
		if(rot != null)
		{
			// The per-axis angles are multiplied in X, Y, Z product order. Rotations do not
			// commute, so reordering them changes the result.
			CMat4 xm = new CMat4().setToRotation(new CVector3f(1,0,0), rot[0]);
			CMat4 ym = new CMat4().setToRotation(new CVector3f(0,1,0), rot[1]);
			CMat4 zm = new CMat4().setToRotation(new CVector3f(0,0,1), rot[2]);
			CMat4 rm = new CMat4().mul(xm).mul(ym).mul(zm); 
			rmat = rm;
		}
		
		CVector3f cbot = new CVector3f(bottomCenter.getCoord());
		CVector3f ctop = new CVector3f(topCenter.getCoord());
		
		// The centers are scaled before the translation is added, so the translation is not
		// scaled. For example, center (1,0,0), scale 2, trans (1,0,0) gives (3,0,0).
		if(smat != null)
		{
			cbot.mul(smat);
			ctop.mul(smat);
		}
		
		// The rotation changes only the orientation. The centers are scaled and shifted but not
		// rotated.
		if(rmat != null && this.quaternion != null)
		{
			CQuaternion quat = new CQuaternion();
			quat.setFromMatrix(rmat);						
			this.quaternion.add(quat);
		}
		
		if(trans != null)
		{
			cbot.add(trans); ctop.add(trans);
		}
		
		bottomCenter.setCoord(cbot.getCoord());
		topCenter.setCoord(ctop.getCoord());
	}

	private CQuaternion quaternion;
	private float topRadius;
	private float bottomRadius;
	private CSGVertex topCenter;
	private CSGVertex bottomCenter;
	private int resolution;
}
