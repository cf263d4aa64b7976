/*
 * Builds a torus mesh by sweeping a circle around an axis. generateHyperObject turns circleVector
 * into a quaternion that rotates +Z onto it and builds a closed CSGArc of circleRadius at
 * circleCenter with that orientation. It then revolves the arc through endAngle about origin and
 * upVector with a CSGRevolvedSurface. The fields are the only state; the transform methods rewrite
 * them, so they must run before generateHyperObject for the mesh to show the change. Directions
 * are moved without the transform's translation, and points are moved with it.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

/**
 * Constructs a torus as a special case of a revolved surface
 * 
 */
public class CSGTorus extends CSGSurface {

	/**
	 * Axis of revolution handed to CSGRevolvedSurface; it is a direction, so transforms leave out
	 * any translation when updating it.
	 */
	private float[] upVector;
	/**
	 * Normal of the generator circle; it may have any length because generateHyperObject
	 * normalizes it before use.
	 */
	private float[] circleVector;
	private float circleRadius;
	private float[] circleCenter;
	/**
	 * Point the circle is revolved around; the constructor stores the caller's array itself, and
	 * reposition(float, double[]) changes it in place.
	 */
	private float[] origin;

	/**
	 * Segment count of the generator circle, passed to CSGArc.setResolution.
	 */
	private int curveResolution = 12;
	/**
	 * Step count around the axis of revolution, passed to CSGRevolvedSurface.setResolution.
	 */
	private int surfaceResolution = 12;
	/**
	 * Sweep of the revolution, in the same unit as the 360 used for the closed generator arc;
	 * below 360 it gives a partial torus.
	 */
	private float endAngle = 360;

	/**
	 * 
	 * @param upVector
	 *            the up vector which helps to rotate the generator circle
	 * @param circleVector
	 *            the normal of the circle generator or the axis vector
	 * @param circleRadius
	 *            the radius of the circle
	 * @param circleCenter
	 *            the center of the circle
	 * @param origin
	 *            the origin to rotate the circle around
	 */
	public CSGTorus(float[] upVector, float[] circleVector, float circleRadius, float[] circleCenter, float[] origin) {
		super();
		this.upVector = upVector;
		this.circleVector = circleVector;
		this.circleRadius = circleRadius;
		this.circleCenter = circleCenter;
		this.origin = origin;
	}

	
	public float[] getCircleVector() {
		return circleVector;
	}

	public void setCircleVector(float[] circleVector) {
		this.circleVector = circleVector;
	}

	public int getCurveResolution() {
		return curveResolution;
	}

	public void setCurveResolution(int curveResolution) {
		this.curveResolution = curveResolution;
	}

	public int getSurfaceResolution() {
		return surfaceResolution;
	}

	public void setSurfaceResolution(int surfaceResolution) {
		this.surfaceResolution = surfaceResolution;
	}

	public float[] getUpVector() {
		return upVector;
	}

	public void setUpVector(float[] upVector) {
		this.upVector = upVector;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public void setCircleRadius(float circleRadius) {
		this.circleRadius = circleRadius;
	}

	public float[] getCircleCenter() {
		return circleCenter;
	}

	public void setCircleCenter(float[] circleCenter) {
		this.circleCenter = circleCenter;
	}

	public float[] getOrigin() {
		return origin;
	}
	
	/**
	 * Ignored; hollowness is taken from the isHollow argument of generateHyperObject instead.
	 */
	@Override
	public void setHollow(boolean isHollow){
	}

	/**
	 * Ignored; use setCurveResolution and setSurfaceResolution to control tessellation.
	 */
	@Override
	public void setResolution(int resolution) {
	}

	@Override
	public CLHObject generateHyperObject(int id, int group, boolean isHollow) {
		
		float []axis=CAlgebra.normalize(circleVector);
		float []cross;
		double theta;
		
		float []cirVec=new float[3];
		
		cirVec[0]=0;
		cirVec[1]=0;
		cirVec[2]=1;
		
		// Rotation axis perpendicular to +Z and the circle normal. When the normal is parallel to
		// Z the product is zero, theta is 0 or pi, and the branches below pick a fixed quaternion
		// without using it.
		cross=CAlgebra.cross(cirVec, axis);
		cross = CAlgebra.normalize(cross);

		double dotProd = CAlgebra.dot(cirVec, axis);
		// Angle in radians between +Z and the normal; Math.acos returns it in 0..pi.
		theta = Math.acos(dotProd);
		
		float x,y,z,w;
		
		if (theta>Math.PI)
			theta-=Math.PI;
		
		// Normal points along -Z, so a half turn about X (x=1, w=0) flips +Z onto it.
		if (theta == Math.PI) {
			x = 1;
			y = 0;
			z = 0;
			w = 0;
		} else if (theta != 2 * Math.PI && theta != 0) {
			// Axis-angle to quaternion uses half the angle: (sin(θ/2)·cross, cos(θ/2)). For normal
			// (1,0,0), cross is (0,1,0) and θ=π/2, giving (0, 0.7071, 0, 0.7071), a 90° turn about
			// Y that carries +Z to +X.
			theta = theta / 2;
			x = (float) (Math.sin(theta) * cross[0]);
			y = (float) (Math.sin(theta) * cross[1]);
			z = (float) (Math.sin(theta) * cross[2]);
			w = (float) Math.cos(theta);
		} else {
			// Normal already along +Z, so the identity quaternion is used.
			x = 0;
			y = 0;
			z = 0;
			w = 1;
		}

		CQuaternion qOrientation = new CQuaternion(x, y, z, w);

		// Normalize
		qOrientation.normalize();
		
		// Closed circle lying in the plane whose normal is circleVector, because qOrientation
		// rotates +Z onto that normal.
		CSGArc circleGenerator = new CSGArc(circleRadius, 360, 0, qOrientation, circleCenter);
		circleGenerator.setResolution(curveResolution);

		// Sweeps the circle through endAngle about the line through origin along upVector.
		CSGRevolvedSurface revolvedSurface = new CSGRevolvedSurface(circleGenerator, endAngle,
				new CSGVertex(origin[0], origin[1], origin[2]), upVector);
		revolvedSurface.setResolution(surfaceResolution);

		CLHObject clhObject = revolvedSurface.generateHyperObject(id, group, isHollow);
		
		// explicitly set the normals to point inside.
		((CLHMesh)clhObject).setNeedInversion(true);
		
		if (clhObject != null){
			// The revolved surface, not this torus, is recorded as the source geometry, while the
			// quantities are computed from this torus's fields.
			clhObject.setOriginalGeometry(revolvedSurface);
			clhObject.addQuantityProperty(quantHelper.getTorusQuantities(this));
		}

		return clhObject;
		
	}

	/**
	 * Takes effect at the next generateHyperObject call.
	 */
	public void setTrimAngle(float angle) {
		endAngle = angle;
	}

	@Override
	public void updateSpatialPosition(float[] matTransform, float[] translation, double []GRSOffset) {
		if (matTransform != null) {
			// Transforming the zero point yields the matrix's translation. Subtracting it from
			// transformed directions keeps only rotation and scale. Example: a pure translation by
			// (5,0,0) maps upVector (0,1,0) to (5,1,0), and the difference is (0,1,0) again.
			float []zero={0,0,0};
			float[] zeroTup = CAlgebra.matrixVectorMult(matTransform, zero);
			
			float []upTup=CAlgebra.matrixVectorMult(matTransform, upVector);
			upVector=new float[3];
			for (int i=0;i<3;i++){
				upVector[i]=upTup[i]-zeroTup[i];
			}
			
			float []cirTup=CAlgebra.matrixVectorMult(matTransform, circleVector);
			circleVector=new float[3];
			for (int i=0;i<3;i++){
				circleVector[i]=cirTup[i]-zeroTup[i];
			}
			// Points take the full transform, translation included.
			circleCenter=CAlgebra.matrixVectorMult(matTransform, circleCenter);
			origin=CAlgebra.matrixVectorMult(matTransform, origin);
			
		}
		// The extra translation moves points only; the direction vectors stay as they are.
		if (translation != null){
			for (int i=0;i<3;i++){
				circleCenter[i]=circleCenter[i]+translation[i];
				origin[i]=origin[i]+translation[i];
			}
		}
		// The offset is subtracted in double and narrowed back to float.
		if (GRSOffset != null){
			for (int i=0;i<3;i++){
				circleCenter[i]=(float) (circleCenter[i]-GRSOffset[i]);
				origin[i]=(float) (origin[i]-GRSOffset[i]);
			}
		}

	}

	@Override
	public void reposition(float scaleFactor, double[] GRSOffset) {
		// Uniform scale about the world origin scales the radius and both points. The direction
		// vectors keep their direction, so they are left alone. A factor of exactly 1 skips the
		// work.
		if (scaleFactor != 1) {
			circleRadius *= scaleFactor; 
			for (int i=0;i<3;i++){
				circleCenter[i]*=scaleFactor;
				origin[i]*=scaleFactor;
			}
		}
		
		if (GRSOffset != null){
			for (int i=0;i<3;i++){
				circleCenter[i]=(float) (circleCenter[i]-GRSOffset[i]);
				origin[i]=(float) (origin[i]-GRSOffset[i]);
			}
		}
	}


	/**
	 * Applies scale first, then the X, Y and Z rotations composed into one matrix, and then the
	 * translation. Angles are read from rotation[0..2], one per axis.
	 */
	@Override
	public void reposition(CVector3f translation, float[] rotation, float scaleFactor) {
		CMat4 matRotation = null;
		CMat4 matScale = null;
		
		if (scaleFactor != 1) {
			circleRadius *= scaleFactor;
			matScale = new CMat4().setToScaling(scaleFactor, scaleFactor, scaleFactor);   
		}
		if (rotation != null) {
			CMat4 matRotx = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotation[0]);
			CMat4 matRoty = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotation[1]);
			CMat4 matRotz = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotation[2]);
			matRotation = new CMat4().mul(matRotx).mul(matRoty).mul(matRotz);
		}
		
		CVector3f circleCenterVec=new CVector3f(circleCenter);
		CVector3f circleVectorVec=new CVector3f(circleVector);
		CVector3f upVectorVec=new CVector3f(upVector);
		CVector3f originVec=new CVector3f(origin);
		// The zero point goes through the same matrices so that any offset they add can be removed
		// from upVector at the end.
		CVector3f zeroTup=new CVector3f (0,0,0);
		
		if (matScale != null) {
			circleCenterVec.mul(matScale);
			circleVectorVec.mul(matScale);
			originVec.mul(matScale);
			zeroTup.mul(matScale);
			upVectorVec.mul(matScale);
		}
			
		if (matRotation != null) {
			circleCenterVec.mul(matRotation);
			circleVectorVec.mul(matRotation);
			originVec.mul(matRotation);
			zeroTup.mul(matRotation);
			upVectorVec.mul(matRotation);
		}
		
			
		// Translation is added to the points only.
		if (translation != null) {
			circleCenterVec.add(translation);
			originVec.add(translation);
		}
		
		circleCenter=circleCenterVec.getCoord();
		circleVector=circleVectorVec.getCoord();
		origin=originVec.getCoord();
		
		// upVector is rebuilt as a difference from the moved zero point, so it stays a pure
		// direction.
		upVector=new float[]{upVectorVec.x-zeroTup.x, upVectorVec.y-zeroTup.y, upVectorVec.z-zeroTup.z};
		
	}

	@Override
	public String getName(){
		return "Torus";
	}
	
	/**
	 * All keys are ignored; the torus is set only through its constructor and setters.
	 */
	@Override
	public void setProperty(String key, Object value) {
	}

}
