package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.IReuseUnitType;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

/**
 *	Geometry object represents a 3 dimensional cylinder with the ability to adjust
 *	its resolution, height, radius, position, and orientation.
 */

public class CSGCylinder extends CSGSurface
{
 	/**
 	* 	Empty constructor, sets all class members to their default values as follows:
 	*	-	All float values to 0.0f.
 	*	-	The resolution is set to 12.
 	* 	-	The translation vector is set to NULL.
 	*/
 	
	public CSGCylinder()
	{
 	}

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Constructor sets the radius, height, quaternion, and translation vector data
 *	members to the four parameters given.
 *	
 *	@param radius The desired radius of the cylinder.
 *	@param height	The desired height of this cylinder.
 *	@param q	The orientation transformation to be assigned.
 *	@param trans The translation in 3D that is to be performed.
 */

	public CSGCylinder(float radius, float height, CQuaternion q, float[] trans)
	{
 		// The quaternion and translation array are stored by reference, not copied. The
 		// translation array needs at least three entries before any generation or repositioning.
 		setRadius(radius);
 		setHeight(height);
 		setQuaternion(q);
 		setTranslationVector(trans);
	}

	//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Sets the radius of this cylinder.
 *	
 *	@param radius The radius of this cylinder.
 */

	public void setRadius(float radius) { this.radius = radius; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Sets the height of this cylinder.
 *	
 *	@param height The height of this cylinder.
 */

	public void setHeight(float height) { this.height = height; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Returns the radius that is assigned to this cylinder.
 *	
 *	@return The radius of this cylinder.
 */

	public float getRadius() { return radius; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Returns the height that is assigned to this cylinder.
 *	
 *	@return The height of this cylinder.
 */

	public float getHeight() { return height; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Returns the orientation of this cylinder in the 3D world.
 *	
 *	@return Orientation of this cylinder, as a quaternion.
 */

	public CQuaternion getQuaternion() { return quaternion; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Sets the orientation of this cylinder, with a quaternion.
 *	
 *	@param q Orientation of this cylinder.
 */

	public void setQuaternion(CQuaternion q) { this.quaternion = q; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Returns the translation in 3D that is to be performed or was calculated.
 *	
 *	@return The translation vector that defines the translation to be performed in the 3D world.
 */

	public float[] getTranslationVector() { return translationVector; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Sets the translation in 3D that is to be performed.
 *	
 *	@param translationVector The translation vector value to be used in the 3D translation calculation.
 */

	public void setTranslationVector(float[] translationVector)
	{ this.translationVector = translationVector; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Tells whether the bottom cap of the cylinder is present.
 *	
 *	@return Returns TRUE if the floor is present, FALSE otherwise.
 */

	public boolean isHasLowerFace() { return hasLowerFace; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Sets whether the bottom cap of the cylinder is present.
 *	
 *	@param hasLowerFace If TRUE, the floor is present, FALSE if hollow.
 */

	public void setHasLowerFace(boolean hasLowerFace) { this.hasLowerFace = hasLowerFace; }
	
	//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Tells whether the top cap of the cylinder is present.
 *	
 *	@return Returns TRUE if the ceiling is present, FALSE otherwise.
 */	
	public boolean isHasTopFace() { return hasTopFace; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Sets whether the top cap of the cylinder is present.
 *	
 *	@param hasTopFace If TRUE, the ceiling is present, FALSE otherwise.
 */

	public void setHasTopFace(boolean hasTopFace) { this.hasTopFace = hasTopFace; }

//------------------------------------------------------------------------------------------------------------------------------

/**
 *	Generates the hyper-object of this cylinder: an extruded, hollow mesh when both caps
 *	are absent, otherwise a reusable solid that is rotated, translated and scaled.
 *	
 *	@param objectID The ID number that will be given to the generated hyper-object.
 *	@param groupID The group ID that will be given to the generated hyper-object.
 *	@param bMedAxis If TRUE, a medial-axis will be generated.
 */

	@Override
	public CLHObject generateHyperObject(int objectID, int groupID, boolean bMedAxis)
	{
 		// With both caps absent, the cylinder is built as an open extruded circle. If even one cap
 		// is present, the reusable solid below is used instead.
 		if(hasTopFace == false && hasLowerFace == false)
 		{ 			
 			// A full 360-degree arc of the given radius at the origin, with identity orientation,
 			// is extruded along +Z by the height. This produces a tube from z=0 to z=height.
 			CSGArc arc = new CSGArc(radius, 360, 0.0f, new CQuaternion(0,0,0,1), new float[]{0,0,0});
 			float[] vp = new float[]{0f,0f,height};
 			CSGExtrudedSurface surf = new CSGExtrudedSurface(arc, vp);
 			surf.setResolution(resolution);
 			surf.setHollow(true);
 			
 			// The cast assumes the extruded surface yields a CLHMesh.
 			CLHMesh geom = (CLHMesh) surf.generateHyperObject(objectID, groupID, bMedAxis);
 			this.quaternion.normalize();
 			float[] rotMat = quaternion.toMatrix();
 			// Vertices are rotated by the orientation first, then shifted by the translation.
 			// Reversing this order would rotate the translation as well.
 			for(CLHMVertex v : geom.getVertices())
 			{
 				float[] vpos = CAlgebra.matrixVectorMult(rotMat, v.getCoord());
 				vpos[0] += translationVector[0];
 				vpos[1] += translationVector[1];
 				vpos[2] += translationVector[2];
 				v.setX(vpos[0]); v.setY(vpos[1]); v.setZ(vpos[2]);
 			}
 			
 			// Normals are directions, so they are only rotated, never translated.
 			for(CLHMFace f : geom.getFaces())
 			{
 				float[] normal = CAlgebra.matrixVectorMult(rotMat, f.getNormal().getCoord());
 				f.getNormal().setCoord(normal);
 			}
 			
 			if(geom != null) { geom.setOriginalGeometry(this); }
 			geom.addQuantityProperty(quantHelper.getCylinderQuantities(this));
 			return geom;  			
 		}
 		else
 		{ 		
 			// Both caps are not absent, so a reusable solid is placed by rotation, translation and
 			// scale.
 			CLHSolidReuse cylinder = new CLHSolidReuse(objectID, groupID, IReuseUnitType.UNIT_CYLINDER);
 			//normalize the orientation before handing it over
 			this.quaternion.normalize();

 			//set the rotation, translation and scale of the solid
 			cylinder.setQuaternion(quaternion);
 			// A new three-element array is passed, so later changes to translationVector do not
 			// move this solid.
 			cylinder.setTranslate(new float[]{translationVector[0], translationVector[1], translationVector[2]});
 			// The solid is scaled by radius on X and Y and by height on Z. For example, radius 2
 			// and height 5 gives the scale (2,2,5).
 			cylinder.setScale(radius, radius, height);

 			cylinder.setSamplingType(ISamplingType.MEDIAL_AXIS_SAMPLING);
 			if(bMedAxis== true) { generateMedialAxis(cylinder); }
 			cylinder.setOriginalGeometry(this);
 			cylinder.addQuantityProperty(quantHelper.getCylinderQuantities(this));

 			return cylinder;
 		}
	}
	
	/**
	 * Builds a single axis from the rotated top point (0,0,height) to the origin, with both ends
	 * shifted by the translation. For example, height 5, identity rotation and translation (1,2,3)
	 * give an axis from (1,2,8) to (1,2,3).
	 */
	private void generateMedialAxis(CLHObject obj)
	{
		float[] p1 = new float[]{0,0,height};
		float[] p2 = new float[]{0,0,0};
		
		float[] rotMat = quaternion.toMatrix();
		
		float[] pp1 = CAlgebra.matrixVectorMult(rotMat, p1);
		
		CLHMedialAxis med = new CLHMedialAxis(obj.getObjectID(), obj.getObjectID());
		
		CLHAxis axis = new CLHAxis(0);
		axis.setVert1(pp1[0] + translationVector[0], pp1[1] + translationVector[1], pp1[2] + translationVector[2]);
		// p2 is the origin, which rotation leaves unchanged, so only the translation is added to
		// it.
		axis.setVert2(p2[0] + translationVector[0], p2[1] + translationVector[1], p2[2] + translationVector[2]);
		axis.computeDistance();
		
		med.addAxis(axis);
		
		obj.setMedialAxis(med);
	}
//------------------------------------------------------------------------------------------------------------------------------

	public int getResolution() { return resolution; }

//------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setResolution(int res) { resolution = res; }

//------------------------------------------------------------------------------------------------------------------------------

	public boolean isMakeMesh() { return makeMesh; }

//------------------------------------------------------------------------------------------------------------------------------

	public void setMakeMesh(boolean makeMesh) { this.makeMesh = makeMesh; }

//------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void setHollow(boolean bHollow)
	{ 
 		// Both caps are switched together. Hollow removes both caps, which routes generation to
 		// the extruded-tube branch.
 		hasTopFace = !bHollow;
 		hasLowerFace = !bHollow;
 	}

	//------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String getName() { return "Cylinder"; }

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
		else if(name.equalsIgnoreCase("Location"))
		{
			if(value instanceof CSGFloatArray)
			{
				float[] v = ((CSGFloatArray) value).getValue();
				// The array from the property value becomes the translation vector itself, not a
				// copy.
				setTranslationVector(v);
			}
		}
		else if(name.equalsIgnoreCase("radius"))
		{
			if(value instanceof Float)
			{
				setRadius(((Float) value).floatValue());
			}
		}
		else if(name.equalsIgnoreCase("height"))
		{
			if(value instanceof Float)
			{
				setHeight(((Float) value).floatValue());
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
		else if(name.equalsIgnoreCase("matrix4d"))
		{
			if(value instanceof CSGFloatArray)
			{
				float[] v = ((CSGFloatArray) value).getValue();
				float[] rot = CAlgebra.extractRotation(v);
				float[] trans = CAlgebra.extractVector(v);
				
				CQuaternion q = new CQuaternion();
				q.setFromMatrix(rot);
				setQuaternion(q);
				
				setTranslationVector(trans);
			}
		}
	}
	
	@Override
	public void updateSpatialPosition(float[] rot, float[] trans, double[] offset)
	{	
		// The rotation is merged into the orientation only when both the rotation and the current
		// quaternion exist. The translation is not rotated.
		if(rot != null && this.quaternion != null)
		{
			CMat4 mat = new CMat4(rot);
			CQuaternion quat = new CQuaternion();
			quat.setFromMatrix(mat);
			this.quaternion.add(quat);
		}
		
		if(trans != null)
		{
			this.translationVector[0] += trans[0];
			this.translationVector[1] += trans[1];
			this.translationVector[2] += trans[2];
		}
		
		// The offset is subtracted after the translation is added. Compound assignment narrows
		// each double result back to float.
		if(offset != null)
		{
			this.translationVector[0] -= offset[0];
			this.translationVector[1] -= offset[1];
			this.translationVector[2] -= offset[2];
		}	
	}
	
	@Override
	public void reposition(float scale, double[] offset)
	{
		// Scaling applies to radius, height and position about the origin, before the offset. So
		// translation (2,0,0), scale 3 and offset (1,0,0) give (5,0,0).
		if(scale != 1.0f)
		{
			radius *= scale;
			height *= scale;
			this.translationVector[0] *= scale;
			this.translationVector[1] *= scale;
			this.translationVector[2] *= scale;
		}
		
		if(offset != null)
		{
			this.translationVector[0] -= offset[0];
			this.translationVector[1] -= offset[1];
			this.translationVector[2] -= offset[2];
		}	
	}
	
	@Override
	public void reposition(CVector3f trans, float[] rot, float scale)
	{
		CMat4 rmat = null;
		CMat4 smat = null;
		
		if(scale != 1.0f)
		{
			radius *= scale;
			height *= scale;
			smat = new CMat4().setToScaling(scale, scale, scale);
		}
		
		if(rot != null)
		{
			CMat4 xm = new CMat4().setToRotation(new CVector3f(1,0,0), rot[0]);
			CMat4 ym = new CMat4().setToRotation(new CVector3f(0,1,0), rot[1]);
			CMat4 zm = new CMat4().setToRotation(new CVector3f(0,0,1), rot[2]);
			CMat4 rm = new CMat4().mul(xm).mul(ym).mul(zm); 
			rmat = rm;
		}
		
		// The position is scaled before trans is added, so trans is not scaled. The rotation is
		// not applied to the position.
		CVector3f ct = new CVector3f(this.translationVector);
		
		if(smat != null)
			ct.mul(smat);
		
		if(rmat != null && this.quaternion != null)
		{
			CQuaternion quat = new CQuaternion();
			quat.setFromMatrix(rmat);						
			this.quaternion.add(quat);
		}
		
		if(trans != null)
		{
			ct.add(trans);
		}

		// The translation vector is replaced by a new array, so arrays obtained earlier from
		// getTranslationVector no longer reflect the position.
		this.translationVector = ct.getCoord();
	}

//------------------------------------------------------------------------------------------------------------------------------

	private CQuaternion quaternion;
	private float radius;
	private float height;
	/**
	 * Both caps default to present, so a new cylinder is generated as a solid.
	 */
	private boolean hasTopFace = true;
	private boolean hasLowerFace = true;
	private float[] translationVector;
	private int resolution = 12;
	private boolean makeMesh = false;
}
