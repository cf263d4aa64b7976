/*
 * Pairs a surface with the plane that trims it. Each transform call first forwards to the wrapped
 * surface and then moves the plane. pointsOnPlane picks three points on the plane, the points are
 * transformed, and a new CPlane is built through them. Because points rather than the normal are
 * moved, the plane follows any affine map, translation included. Both surface and plane must be
 * set before any transform call, since both are dereferenced without checks.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

/**
 * Implements a Boolean intersection between a surface and a half space
 * 
 *
 */
public class CSGTrimmedByPlaneSurface extends CSGSurface { 

	/**
	 * Surface being trimmed; it receives every transform before the plane is moved.
	 */
	private CSGSurface surface=null;
	private CPlane plane=null;
	
	public CSGTrimmedByPlaneSurface() {
		
	}
	
	public CSGTrimmedByPlaneSurface(CSGSurface surf, CPlane pln) {
		surface=surf;
		plane=pln;
	}

	public CSGSurface getSurface() {
		return surface;
	}

	public void setSurface(CSGSurface surface) {
		this.surface = surface;
	}

	public CPlane getPlane() {
		return plane;
	}

	public void setPlane(CPlane plane) {
		this.plane = plane;
	}


	@Override
	public void updateSpatialPosition(float[] matTransform, float[] translation, double []GRSOffset) {
		surface.updateSpatialPosition(matTransform, translation, GRSOffset);
		// The plane is read as normal·p + planeConstant = 0, the form pointsOnPlane solves.
		float[] normal=plane.getNormal().getCoord();
		float planeConstant=plane.getOriginDistance();

		float []point1=new float[3];
		float []point2=new float[3];
		float []point3=new float[3];		
		
		for (int i=0;i<3;i++){
			point1[i]=0;
			point2[i]=0;
			point3[i]=0;
		}
		// With a zero normal the three points stay at the origin.
		pointsOnPlane(normal, planeConstant, point1, point2, point3);
		
		
		// Points take the full matrix, so its translation moves the plane too.
		if (matTransform != null){
			point1=CAlgebra.matrixVectorMult(matTransform, point1);
			point2=CAlgebra.matrixVectorMult(matTransform, point2);
			point3=CAlgebra.matrixVectorMult(matTransform, point3);
		}
		
		if (translation !=null){
			for (int i=0;i<3;i++){
				point1[i]=point1[i]+translation[i];
				point2[i]=point2[i]+translation[i];
				point3[i]=point3[i]+translation[i];
			}
		}
		if (GRSOffset != null){
			for (int i=0;i<3;i++){
				point1[i]=(float) (point1[i]-GRSOffset[i]);
				point2[i]=(float) (point2[i]-GRSOffset[i]);
				point3[i]=(float) (point3[i]-GRSOffset[i]);
			}
		}
		
		CVector3f vecScaleV1=new CVector3f(point1);
		CVector3f vecScaleV2=new CVector3f(point2);
		CVector3f vecScaleV3=new CVector3f(point3);
		
		// Three transformed points fix the new plane, replacing the old CPlane object.
		plane=new CPlane(vecScaleV1, vecScaleV2, vecScaleV3);
	}

	@Override
	public void reposition(float scaleFactor, double[] GRSOffset) {
		surface.reposition(scaleFactor, GRSOffset);
		
		float[] normal=plane.getNormal().getCoord();
		float planeConstant=plane.getOriginDistance();

		// Scaling about the origin scales only the constant. Example: x − 2 = 0 scaled by 3
		// becomes x − 6 = 0.
		if (scaleFactor != 1.0f)
			planeConstant*=scaleFactor;
		
		if (GRSOffset != null){
			float []point1=new float[3];
			float []point2=new float[3];
			float []point3=new float[3];		
			
			// A zero normal gives no points to offset, so the scaled plane is kept and the offset
			// is skipped.
			if (!pointsOnPlane(normal, planeConstant, point1, point2, point3)) {
				plane=new CPlane(plane.getNormal(),planeConstant);
				return;
			}
		
			for (int i=0;i<3;i++){
				point1[i]=(float) (point1[i]-GRSOffset[i]);
				point2[i]=(float) (point2[i]-GRSOffset[i]);
				point3[i]=(float) (point3[i]-GRSOffset[i]);
			}
		
			CVector3f vecScaleV1=new CVector3f(point1);
			CVector3f vecScaleV2=new CVector3f(point2);
			CVector3f vecScaleV3=new CVector3f(point3);
					
			plane=new CPlane(vecScaleV1, vecScaleV2, vecScaleV3);
		}else {
			plane=new CPlane(plane.getNormal(),planeConstant);
		}
	}

	/**
	 * Moves the three plane points in the same order the torus uses: scale, then the X·Y·Z
	 * rotation, then translation.
	 */
	@Override
	public void reposition(CVector3f translation, float[] rotation, float scaleFactor) {
		surface.reposition(translation, rotation, scaleFactor);
		
		CMat4 matRotation = null;
		CMat4 matScale = null;
		
		if (scaleFactor != 1) {
			matScale = new CMat4().setToScaling(scaleFactor, scaleFactor, scaleFactor);   
		}
		if (rotation != null) {
			CMat4 matRotx = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotation[0]);
			CMat4 matRoty = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotation[1]);
			CMat4 matRotz = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotation[2]);
			matRotation = new CMat4().mul(matRotx).mul(matRoty).mul(matRotz);
		}
		
		float[] normal=plane.getNormal().getCoord();
		float planeConstant=plane.getOriginDistance();

		float []point1=new float[3];
		float []point2=new float[3];
		float []point3=new float[3];		
		
		if (plane != null){
			pointsOnPlane(normal, planeConstant, point1, point2, point3);
		
			CVector3f vecScaleV1=new CVector3f();
			vecScaleV1.set(point1);
			CVector3f vecScaleV2=new CVector3f();
			vecScaleV2.set(point2);
			CVector3f vecScaleV3=new CVector3f();
			vecScaleV3.set(point3);
					
		if (matScale != null) {
			vecScaleV1.mul(matScale);
			vecScaleV2.mul(matScale);
			vecScaleV3.mul(matScale);
		}
			
		if (matRotation != null) {
			vecScaleV1.mul(matRotation);
			vecScaleV2.mul(matRotation);
			vecScaleV3.mul(matRotation);
		}
			
		if (translation != null) {
			vecScaleV1.add(translation);
			vecScaleV2.add(translation);
			vecScaleV3.add(translation);
		}
		plane=new CPlane(vecScaleV1, vecScaleV2, vecScaleV3);
		}
		
	}

	/**
	 * Puts three points of normal·p + planeConstant = 0 in the given zeroed points, solved along
	 * the first non-zero normal component, with the other coordinates set to 0 or 1. Example:
	 * normal (1,1,1) with constant -3 gives (3,0,0), (2,1,0) and (2,0,1). A zero normal leaves the
	 * points at 0 and returns false.
	 */
	private static boolean pointsOnPlane(float[] normal, float planeConstant, float[] point1, float[] point2, float[] point3) {
		if (normal[0] != 0){
			point1[0]=-planeConstant/normal[0];
			point2[0]=-(normal[1]+planeConstant)/normal[0];
			point2[1]=1;
			point3[0]=-(planeConstant+normal[2])/normal[0];
			point3[2]=1;
		} else if (normal[1] != 0) {
			point1[1]=-planeConstant/normal[1];
			point2[0]=1;
			point2[1]=-(normal[0]+planeConstant)/normal[1];
			point3[1]=-(planeConstant+normal[2])/normal[1];
			point3[2]=1;
		} else if (normal[2] != 0){
			point1[2]=-planeConstant/normal[2];
			point2[0]=1;
			point2[2]=-(normal[0]+planeConstant)/normal[2];
			point3[1]=1;
			point3[2]=-(planeConstant+normal[1])/normal[2];
		} else {
			return false;
		}
		return true;
	}

	@Override
	public CLHObject generateHyperObject(int id, int group, boolean isHollow) {
		return null;
	}

	@Override
	public void setResolution(int resolution) {
	}

	@Override
	public void setProperty(String key, Object value) {
	}

	@Override
	public void setHollow(boolean isHollow) {
	}

	@Override
	public String getName(){
		return "Halfspace Boolean";
	}
	
}
