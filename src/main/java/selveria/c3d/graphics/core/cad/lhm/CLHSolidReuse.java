/*
 * Places one reusable unit solid, identified by unitSolid_id, inside a component and stores its
 * per-axis scale, translation and rotation angles, plus an orientation quaternion. The reposition
 * methods and updateSpatialPosition change translate, scale and the quaternion in place, then pass
 * the same arguments to the original geometry when one is set. The reuse ID also serves as the
 * object ID for the CLHObject contract. Scale and translate must be set before any move, and the
 * quaternion must be set before reposition is given a rotation.
 */
package selveria.c3d.graphics.core.cad.lhm;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

public class CLHSolidReuse extends CLHObject {
	/**
	 * Serves both getReuseID and getObjectID, so setObjectId also changes the reuse ID.
	 */
	private int reuse_id;
	private CQuaternion quaternion;
	private int component_id;
	/**
	 * Rotation angles as the caller gave them; the move methods leave them unchanged and track
	 * orientation in quaternion instead.
	 */
	private float[] rotate;
	private float[] scale;
	private float[] translate;
	private int unitSolid_id;
	private String layer_id;
	private int material;
	private int color;
	private CLHBoundingBox bounding_box;
	/**
	 * Defaults to bounding-box sampling until setSamplingType is called.
	 */
	private int samplingType = ISamplingType.BOUNDING_BOX_SAMPLING;

	private CLHMedialAxis medial_axis;
	/**
	 * Plain properties of this reuse, kept apart from the inherited quantity list.
	 */
	private ArrayList<CLHProperty> properties = new ArrayList<CLHProperty>();
	private CSGSurface originalGeometry;

	/**
	 * -1 marks each ID as unset; scale, translate and rotate stay null here and in the three-ID
	 * constructor, so a setter must run before repositioning.
	 */
	public CLHSolidReuse() {
		super();
		this.reuse_id = -1;
		this.component_id = -1;
		this.unitSolid_id = -1;
	}

	public CLHSolidReuse(int reuse_id, int component_id, int unitSolid_id) {
		super();
		this.reuse_id = reuse_id;
		this.component_id = component_id;
		this.unitSolid_id = unitSolid_id;
	}

	public CLHSolidReuse(int reuse_id, int component_id, int unitSolid_id, float scaleX,
			float scaleY, float scaleZ, float translateX, float translateY, float translateZ,
			float rotateX, float rotateY, float rotateZ) {
		super();
		this.reuse_id = reuse_id;
		this.component_id = component_id;
		this.unitSolid_id = unitSolid_id;
		this.setScale(scaleX, scaleY, scaleZ);
		this.setTranslate(translateX, translateY, translateZ);
		this.setRotate(rotateX, rotateY, rotateZ);
		
	}
	
	@Override
	public int getComponentID() {
		return this.component_id;
	}

	@Override
	public void setComponentID(int component_id) {
		this.component_id = component_id;
	}

	public int getReuseID() {
		return this.reuse_id;
	}
	public void setReuseID(int reuse_id) {
		this.reuse_id = reuse_id;
	}
	
	public float[] getRotate() {
		return rotate;
	}
	public void setRotate(float rotateX, float rotateY, float rotateZ) {
		this.rotate = new float[3];
		this.rotate[0] = rotateX;
		this.rotate[1] = rotateY;
		this.rotate[2] = rotateZ;
	}
	
	public float[] getScale() {
		return scale;
	}
	public void setScale(float scaleX, float scaleY, float scaleZ) {
		this.scale = new float[3];
		this.scale[0] = scaleX;
		this.scale[1] = scaleY;
		this.scale[2] = scaleZ;
	}
	
	public float[] getTranslate() {
		return translate;
	}
	public void setTranslate(float translateX, float translateY, float translateZ) {
		this.translate = new float[3];
		this.translate[0] = translateX;
		this.translate[1] = translateY;
		this.translate[2] = translateZ;		
	}
	
	public int getUnitSolidID() {
		return this.unitSolid_id;
	}
	
	public void setUnitSolidID(int unitSolid_id) {
		this.unitSolid_id = unitSolid_id;
	}
	
	@Override
	public String getLayerID() {
		return layer_id;
	}

	@Override
	public void setLayerID(String layer_id) {
		this.layer_id = layer_id;
	}

	@Override
	public int getMaterial() {
		return material;
	}

	@Override
	public void setMaterial(int material) {
		this.material = material;
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setMedialAxis(CLHMedialAxis medial_axis) {
		this.medial_axis = medial_axis;
	}

	@Override
	public CLHMedialAxis getMedialAxis() {
		return medial_axis;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public void setAppearence(int color2, int material2) {
		this.color = color2;
		this.material = material2;
	}
	
	public void setRotate(float rotate[]) {
		this.rotate = rotate;
	}
	
	/**
	 * Stores the array itself, so the reposition methods that scale in place also change the
	 * caller's array.
	 */
	public void setScale(float scale[]) {
		this.scale = scale;
	}
	
	/**
	 * Stores the array itself, so updateSpatialPosition and the scale-and-offset reposition, which
	 * edit translate in place, also change the caller's array.
	 */
	public void setTranslate(float translate[]) {
		this.translate = translate;
	}
	
	public CQuaternion getQuaternion() {
		return quaternion;
	}

	public void setQuaternion(CQuaternion quaternion) {
		this.quaternion = quaternion;
	}
	
	@Override
	public int getObjectID() {
		return reuse_id;
	}

	@Override
	public CLHBoundingBox getBoundingBox() {
		return this.bounding_box;
	}
	
	public void setBoundingBox(CLHBoundingBox bb) {
		this.bounding_box = bb;
	}

	/**
	 * Needs a bounding box set through setBoundingBox first.
	 */
	@Override
	public int getBoundingBoxID() {
		return this.bounding_box.getBoxID();
	}
	
	public ArrayList<CLHProperty> getProperties() {
		return properties;
	}
	
	public void setProperties(ArrayList<CLHProperty> properties) {
		this.properties = properties;
	}
	
	public void addProperty(CLHProperty newproperty) {
		properties.add(newproperty);
	}
	
	public void removeProperty(CLHProperty removeproperty) {
		properties.remove(removeproperty);
	}
	
	/**
	 * Returns null, not an empty array, when there are no properties.
	 */
	public CLHProperty[] getPropertiesList() {
		if (properties.size() == 0)
			return null;
		
		CLHProperty[] properties_list = new CLHProperty[properties.size()];
		properties.toArray(properties_list);
		return properties_list;

	}

	@Override
	public int getSamplingType() {
		return this.samplingType;
	}
	
	@Override
	public void setSamplingType(int samplingtype){
		this.samplingType = samplingtype;
	}

	@Override
	public void setObjectId(int surfaceid) {
		this.reuse_id = surfaceid;
	}

	@Override
	public void updateSpatialPosition(float[] rotation, float[] translation,
			double[] translation_to_corner) {

		// A starts as the z-axis; only the image of that axis is tracked to rebuild the
		// orientation.
		float[] A = new float[] { 0, 0, 1 };

		if (rotation != null) {
			// A missing or NaN quaternion is replaced by the identity (0,0,0,1) before use.
			if( this.quaternion == null || this.quaternion.isNaN()) {
				this.quaternion = new CQuaternion( 0.0f, 0.0f, 0.0f, 1.0f );
			}

			// The z-axis is turned first by the current orientation and then by rotation, and the
			// new quaternion is built from the z-axis and that result.
			A = CAlgebra
					.matrixVectorMult(rotation, CAlgebra
							.matrixVectorMult(
									this.quaternion.toMatrix(), A));
			this.quaternion = new CQuaternion(new float[] { 0, 0, 1 }, A);

			// The position is rotated as well and written back into the same array.
			float[] result = CAlgebra.matrixVectorMult(rotation, this.translate);
			this.translate[0] = result[0];			
			this.translate[1] = result[1];
			this.translate[2] = result[2];
		}

		// Offsets apply after the rotation: with no rotation, translate (1,2,3), translation
		// (10,0,0) and corner (1,1,1) give (10,1,2).
		if (translation != null) {
			this.translate[0] += translation[0];
			this.translate[1] += translation[1];
			this.translate[2] += translation[2];
		}

		if (translation_to_corner != null) {
			this.translate[0] -= translation_to_corner[0];
			this.translate[1] -= translation_to_corner[1];
			this.translate[2] -= translation_to_corner[2];
		}
		
		// The original geometry receives the same three arguments, unchanged.
		if(this.getOriginalGeometry() != null) {
			this.getOriginalGeometry().updateSpatialPosition(rotation,
					translation, translation_to_corner);
		}

	}

	@Override
	public void reposition(float scale, double[] translate, boolean onlyGeometry) {

		// With onlyGeometry true, this placement is left alone and only the original geometry
		// moves.
		if(!onlyGeometry) {
			this.translate[0] *= scale;
			this.translate[1] *= scale;
			this.translate[2] *= scale;
			this.scale[0] *= scale;
			this.scale[1] *= scale;
			this.scale[2] *= scale;
			
			// The offset is subtracted after scaling: translate (2,4,6) with scale 0.5 becomes
			// (1,2,3), and offset (1,1,1) then gives (0,1,2).
			if (translate != null) {
				this.translate[0] -= translate[0];
				this.translate[1] -= translate[1];
				this.translate[2] -= translate[2];
			}
		}

		// Runs whether or not onlyGeometry is set.
		if(this.getOriginalGeometry() != null) {
			this.getOriginalGeometry().reposition(scale, translate);
		}
	}

	@Override
	public void reposition(CVector3f t, float[] r) {
		reposition(t, r, 1.0f);
	}

	public void reposition(CVector3f t, float[] r, float scale) {

		// The order is scale, then rotation, then translation: translate (1,0,0) with scale 2, no
		// rotation and t (0,0,5) ends at (2,0,5).
		if (scale != 1.0f) {
			this.scale[0] *= scale;
			this.scale[1] *= scale;
			this.scale[2] *= scale;

			CVector3f translate_vector = new CVector3f(this.translate[0],
					this.translate[1], this.translate[2]);
			translate_vector.mul(scale);
			this.translate = translate_vector.getCoord();
		}

		if ( r != null ) {
			CMat4 mat = new CMat4();
			CMat4 rxMat = (new CMat4())
					.setToRotation(new CVector3f(1.0f, 0.0f, 0.0f), r[0]);
			CMat4 ryMat = (new CMat4())
					.setToRotation(new CVector3f(0.0f, 1.0f, 0.0f), r[1]);
			CMat4 rzMat = (new CMat4())
					.setToRotation(new CVector3f(0.0f, 0.0f, 1.0f), r[2]);

			// combined rotation matrix Rx * Ry * Rz:
			mat.mul(rxMat);
			mat.mul(ryMat);
			mat.mul(rzMat);
			
			CVector3f res = new CVector3f(this.translate[0], this.translate[1],
					this.translate[2]);
			res.mul(mat);

			// keep the translation length unchanged by the rotation
			if(res.length() != CAlgebra.norm(this.translate)) {
				// The lengths are compared exactly, so any float drift triggers the rescale back
				// to the original norm.
				res.normalize();
				res.mul(CAlgebra.norm(this.translate));
			}
			
			this.translate[0] = res.x;
			this.translate[1] = res.y;
			this.translate[2] = res.z;			
			
			// As in updateSpatialPosition, the z-axis is turned by the current quaternion and then
			// by mat; here the quaternion is not defaulted, so it must already be set.
			float[] A = new float[] { 0, 0, 1 };
			A = CAlgebra
					.matrixVectorMult(
							this.quaternion.toMatrix(), A);
			A = CAlgebra.matrixVectorMult(mat.val, A);
			
			this.quaternion = new CQuaternion(new float[] { 0, 0, 1 }, A);
		}

		// t is added last, after scaling and rotation, so t itself is neither scaled nor rotated.
		if (t != null) {
			this.translate[0] += t.x;
			this.translate[1] += t.y;
			this.translate[2] += t.z;
		}

		if(this.getOriginalGeometry() != null) {
			this.getOriginalGeometry().reposition(t, r, scale);
		}
	}


	@Override
	public void setOriginalGeometry(CSGSurface originalGeometry) {
		this.originalGeometry = originalGeometry;
	}

	@Override
	public CSGSurface getOriginalGeometry() {
		return this.originalGeometry;
	}

	@Override
	public ArrayList<CLHCompositeProperty> getQuantitiesProperties() {
		return this.quantitiesProperties;
	}

	/**
	 * Replaces the inherited list with the given one rather than appending to it.
	 */
	@Override
	public void addQuantityProperty(
			ArrayList<CLHCompositeProperty> newquantitiesProperties) {
		this.quantitiesProperties = newquantitiesProperties;		
	}
}
