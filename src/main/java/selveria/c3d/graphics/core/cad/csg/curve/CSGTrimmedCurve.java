package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.common.CImportExportException;

import java.util.ArrayList;

/**
 * Implements a trimmed curve by trimming the base curve from either ends or both ends.
 * 
 */
public class CSGTrimmedCurve extends CSGCurve{
	
	private float trim1, trim2;
	private float[] trim1Point, trim2Point;
	private boolean trim1Parametric = false, trim2Parametric = false;
	/**
	 * This holds the sense-agreement flag, not a winding order; it defaults to agreeing with the
	 * base curve.
	 */
	private boolean ccw = true;
	
	private CSGCurve baseCurve;
	
	public CSGTrimmedCurve(){}
	
	/**
	 * Instatiates a trimmed curve. If trim parameters are parametric, they will be obtained from trim1 and trim2 parameters. If not parametric, parameters
	 * of intersection points (will be calculated before generating a trimmed curve parameters) should supplied through trim1Point and trim2Point parameters.
	 * @param baseCurve base {@link CSGCurve}
	 * @param trim1 position of the first trim on base curve (if parametric). Otherwise, set to 0.
	 * @param trim2 position of the second trim on base curve (if parametric). Otherwise, set to 0.
	 * @param trim1Point if not parametric, intersection point of the first trim.
	 * @param trim2Point  if not parametric, intersection point of the second trim.
	 * @param trim1Parametric true if the first trim value is parametric.
	 * @param trim2Parametric true if the second trim value is parametric.
	 * @param senseAgreement true if the direction of trim is the same as the direction of the base curve.
	 */
	public CSGTrimmedCurve(CSGCurve baseCurve, float trim1, float trim2, float[] trim1Point, float[] trim2Point, boolean trim1Parametric, 
			boolean trim2Parametric, boolean senseAgreement){
		this.baseCurve = baseCurve;
		this.trim1 = trim1;
		this.trim2 = trim2;
		// The arrays are stored by reference, and the transform methods below change them in
		// place, so the caller's arrays change as well.
		this.trim1Point = trim1Point;
		this.trim2Point = trim2Point;
		this.trim1Parametric = trim1Parametric;
		this.trim2Parametric = trim2Parametric;
		this.ccw = senseAgreement;
	}		
	
	/**
	 * Generates a new curve object that is trimmed from the specified trim values of the base curve.
	 * @return if both trim values are parametric and the base curve is a conic or polyline, it returns a new conic or polyline;
	 * if neither is parametric, returns a polyline obtained from the base curve by trimming it at specified trim points;
	 * otherwise, returns null.
	 */
	private CSGCurve trim(){
		
		CSGCurve trimmedCurve = null;	
		
		//trimming with points
		if(!trim1Parametric && !trim2Parametric){
			trimmedCurve = trimByVertex(baseCurve,trim1Point, trim2Point);
		} 
		else if(trim1Parametric && trim2Parametric){
			
			// Point-string curves are cut parametrically only when they have exactly two points;
			// any other count returns null, and the untrimmed base curve is used instead.
			if(baseCurve instanceof CSGPointStringBasedCurve && ((CSGPointStringBasedCurve) baseCurve).getPointString().getNumPoints() != 2){
				//TODO:trim of number of points string length greater than two is not implemented yet.
				return null;
			}
			trimmedCurve = generateConicParametricCut();
		}	
		// Mixed parametric and point trims leave this null, which also falls back to the untrimmed
		// base curve.
		return trimmedCurve;
	}
	
	/**
	 * Generates a new conic curve by trimming the base curve
	 */
	private CSGCurve generateConicParametricCut() {
		
		CSGCurve trimmedCurve = null;
		//dependent classes: arc, ellipse, polyline
		if(baseCurve instanceof CSGArc){
			CSGArc arc  = (CSGArc) baseCurve;
			trimmedCurve = new CSGArc(arc.getRadius(), arc.getSAngle(), arc.getEAngle(), arc.getQuaternion(), arc.getTranslationVector());
			CSGArc tArc = (CSGArc) trimmedCurve;
			tArc.setMatrix(arc.getMatrix());
			tArc.setSAngle(trim1);
			tArc.setEAngle(trim2);
			// The inverse flag is (trim1 > trim2) when the sense agrees and its negation
			// otherwise. Example: ccw with trim1 3 and trim2 1 gives an inverted arc.
			if(ccw){
				if(trim1 > trim2)
					tArc.setInverse(true);
				else
					tArc.setInverse(false);
			} else{
				if(trim1 > trim2)
					tArc.setInverse(false);
				else
					tArc.setInverse(true);
			}
		} else if(baseCurve instanceof CSGEllipse){
			CSGEllipse ellipse  = (CSGEllipse) baseCurve;
			trimmedCurve = new CSGEllipse(ellipse.getRadius1(), ellipse.getRadius2(), ellipse.getSAngle(), ellipse.getEAngle(), ellipse.getQuaternion(), ellipse.getTranslationVector());
			CSGEllipse tEllipse = (CSGEllipse) trimmedCurve;
			tEllipse.setSAngle(trim1);
			tEllipse.setEAngle(trim2);
			if(ccw){
				if(trim1 > trim2)
					tEllipse.setInverse(true);
				else
					tEllipse.setInverse(false);
			} else{
				if(trim1 > trim2)
					tEllipse.setInverse(false);
				else
					tEllipse.setInverse(true);
			}
		} else if(baseCurve instanceof CSGPolyline){
			ArrayList<CSGVertex> bp = ((CSGPolyline) baseCurve).getPointString().getPointLists();
			if(bp.size() == 2){
				CSGPointString pts = new CSGPointString();
				CSGVertex bpt1 = bp.get(0);
				CSGVertex bpt2 = bp.get(1);		
				// A descending pair keeps the vertices in trim order but marks the string as
				// reversed.
				if(trim1 > trim2)
					pts.setReverse(true);
				// The trim values act as fractions of the segment measured from the first vertex,
				// so neither point moves beyond its vertex while they stay within 0..1. Example:
				// vertices (0,0,0) and (10,0,0) with trim1 0.2 and trim2 0.5 give (2,0,0) and
				// (5,0,0).
				float[] s = CAlgebra.computeVector(bpt1.getCoord(), bpt2.getCoord());
				//vertex 1,
				if(trim1 != 0){
					float[] norm = CAlgebra.mult(s, trim1);
					pts.addPoint(new CSGVertex(CAlgebra.add(bpt1.getCoord(), norm)));
				} else{
					pts.addPoint(bpt1);
				}
				//vertex 2
				if(trim2 != 0){
					float[] norm = CAlgebra.mult(s, trim2);
					pts.addPoint(new CSGVertex(CAlgebra.add(bpt1.getCoord(), norm)));
				} else{
					pts.addPoint(bpt2);
				}
				// On failure the curve stays null, so the caller falls back to the base curve.
				try {
					trimmedCurve = new CSGPolyline(pts);
				} catch (CImportExportException e) {
					e.printStackTrace();
				}
			}
		} 
		return trimmedCurve;
	}

	/**
	 * Constructs a polyline between trim point 1 and trim point 2. 
	 * Generates an outline of a curve that is trimmed by vertex points and keeps a curve outline between two vertex points (start and end points).
	 * @param curve curve to be trimmed. It also accepts others as long as it extends {@link CSGCurve}.
	 * @param t1Points coordinates of first trim.
	 * @param t2Points coordinates of second trim.
	 */
	public CSGPointStringBasedCurve trimByVertex(CSGCurve curve, float[] t1Points, float[] t2Points) {
		
		// This sets the direction flag on the curve passed in, normally the shared base curve, so
		// that the generated points run in trim order.
		if(curve instanceof CSGArc){
			if(ccw)
				((CSGArc)curve).setInverse(false);
			else{
				((CSGArc)curve).setInverse(true);
			}
		} else if(curve instanceof CSGEllipse){
			if(ccw)
				((CSGEllipse)curve).setInverse(false);
			else{
				((CSGEllipse)curve).setInverse(true);
			}
		}
		
		CSGPointStringBasedCurve pbCurve = curve.generatePointBasedCurve();
		ArrayList<CSGVertex> bPoints = pbCurve.getPointString().getPointLists();
		ArrayList<CSGVertex> rsPoints = new ArrayList<CSGVertex>();
		//when two points are already trimmed.
		int segCnt = bPoints.size();
		// Only this two-point path accepts a null trim point, keeping the original endpoint for
		// that end.
		if(segCnt==2){
			if(t1Points != null)
				rsPoints.add(new CSGVertex(t1Points));
			else
				rsPoints.add(bPoints.get(0));
			if(t2Points != null)
				rsPoints.add(new CSGVertex(t2Points));
			else
				rsPoints.add(bPoints.get(1));
			pbCurve.getPointString().setPoints(rsPoints);
			return pbCurve;
		}
		
		boolean started = false;
		for(int i=0;i<segCnt-1;i++){
			CSGVertex ptl = bPoints.get(i);
			CSGVertex ptr = bPoints.get(i+1);//already a right vertex.

			// A segment holding the first trim point starts the result at that point instead of
			// its left vertex; if the second point is in the same segment, the walk ends there.
			if(CSGBooleanUtils.isInbetween(ptl.getCoord(), ptr.getCoord(), t1Points)){
				rsPoints.add(new CSGVertex(t1Points));
				started = true;
				if(CSGBooleanUtils.isInbetween(ptl.getCoord(), ptr.getCoord(), t2Points)){
					break;
				}
				continue;
			} else if(CSGBooleanUtils.isInbetween(ptl.getCoord(), ptr.getCoord(), t2Points)){
				rsPoints.add(ptl);
				break;
			} 
			if(started)
				rsPoints.add(ptl);
		}
		// Reached both after a break and after a full walk, so the second trim point always closes
		// the list.
		rsPoints.add(new CSGVertex(t2Points));//END
		pbCurve.getPointString().setPoints(rsPoints);
		return pbCurve;	
	}
	
	/**
	 * Generates a point based curve by trimming the base curve.
	 * @return {@link CSGPointStringBasedCurve} that is trimmed by specified trim values
	 */
	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(){
		//basic algorithm to generate point based curve is as follows:
		//if trim is parametric and is not point-based generate conic.
		//if trim is parametric and point based generate polyline.
		//if trim is not parametric generate polyline from base curve trimmed by coordinates of given intersection points.
		if(baseCurve==null)
			return null;
		
		// Trimming runs again on every call, so changes made through the setters show up in the
		// next generated curve.
		CSGCurve tCurve = trim();
		if(tCurve != null)
			return tCurve.generatePointBasedCurve();
		else
			return baseCurve.generatePointBasedCurve();	
	}
	
	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean includeKinks){
		return generatePointBasedCurve();
	}
	/**
	 * @return the trim1
	 */
	public float getTrim1() {
		return trim1;
	}

	/**
	 * @param trim1 the trim1 to set
	 */
	public void setTrim1(float trim1) {
		this.trim1 = trim1;
	}

	/**
	 * @return the trim2
	 */
	public float getTrim2() {
		return trim2;
	}

	/**
	 * @param trim2 the trim2 to set
	 */
	public void setTrim2(float trim2) {
		this.trim2 = trim2;
	}

	/**
	 * @return the trim1Point
	 */
	public float[] getTrim1Point() {
		return trim1Point;
	}

	/**
	 * @param trim1Point the trim1Point to set
	 */
	public void setTrim1Point(float[] trim1Point) {
		this.trim1Point = trim1Point;
	}

	/**
	 * @return the trim2Point
	 */
	public float[] getTrim2Point() {
		return trim2Point;
	}

	/**
	 * @param trim2Point the trim2Point to set
	 */
	public void setTrim2Point(float[] trim2Point) {
		this.trim2Point = trim2Point;
	}

	/**
	 * @return the trim1Parametric
	 */
	public boolean isTrim1Parametric() {
		return trim1Parametric;
	}

	/**
	 * @param trim1Parametric the trim1Parametric to set
	 */
	public void setTrim1Parametric(boolean trim1Parametric) {
		this.trim1Parametric = trim1Parametric;
	}

	/**
	 * @return the trim2Parametric
	 */
	public boolean isTrim2Parametric() {
		return trim2Parametric;
	}

	/**
	 * @param trim2Parametric the trim2Parametric to set
	 */
	public void setTrim2Parametric(boolean trim2Parametric) {
		this.trim2Parametric = trim2Parametric;
	}

	/**
	 * @param baseCurve the baseCurve to set
	 */
	public void setBaseCurve(CSGCurve baseCurve) {
		this.baseCurve = baseCurve;
	}

	/**
	 * @return the baseCurve
	 */
	public CSGCurve getBaseCurve() {
		return baseCurve;
	}
	
	/**
	 * Determines whether the trimming direction is same as the direcction of the base curve or not. 
	 * @return true if direction of trim is same with the base curve direction
	 */
	public boolean isCCW() {
		return ccw;
	}

	/**
	 * Sets whetether the trim direction is the same as the direcction of the base curve. 
	 * @param senseAgreement true if direction of trim is same with the base curve direction
	 */
	public void setCCW(boolean senseAgreement) {
		this.ccw = senseAgreement;
	}

	@Override
	public boolean isClosed() {
		// A trimmed curve always reports itself as open, and setClosed does nothing.
		return false;
	}

	@Override
	public void setClosed() {
		
	}

	@Override
	public void setProperty(String property, Object val) {
	}

	@Override
	public void setResolution(int res) {
	}
	
	@Override
	public void updateSpatialPosition(float[] rotMat, float[] transv, double[] rotc) {
		// The base curve is moved first, then the trim points get the same rotation, translation
		// and rotation-centre offset in that order, so they stay on the moved curve.
		baseCurve.updateSpatialPosition (rotMat, transv, rotc);
		if(rotMat != null){
			if(trim1Point!=null)
				trim1Point = CAlgebra.matrixVectorMult(rotMat, trim1Point);
			if(trim2Point!=null)
				trim2Point = CAlgebra.matrixVectorMult(rotMat, trim2Point);
		}
		if(transv != null){
			if(trim1Point!=null){
				trim1Point[0] +=transv[0];
				trim1Point[1] +=transv[1];
				trim1Point[2] +=transv[2];
			}
			if(trim2Point!=null){
				trim2Point[0] +=transv[0];
				trim2Point[1] +=transv[1];
				trim2Point[2] +=transv[2];
			}	
		}
		if(rotc != null){
			if(trim1Point!=null){
				trim1Point[0]-=rotc[0];
				trim1Point[1]-=rotc[1];
				trim1Point[2]-=rotc[2];
			}
			if(trim2Point!=null){
				trim2Point[0]-=rotc[0];
				trim2Point[1]-=rotc[1];
				trim2Point[2]-=rotc[2];
			}	
		}	
	}
	
	@Override
	public void reposition(float scale, double[] repct) {
		baseCurve.reposition(scale, repct);
		// A scale of exactly 1 is skipped, and the repositioning offset is subtracted after
		// scaling.
		if(scale != 1.0f){
			if(trim1Point!=null){
				trim1Point[0] *= scale;
				trim1Point[1] *= scale;
				trim1Point[2] *= scale;
			}
			if(trim2Point!=null){
				trim2Point[0] *= scale;
				trim2Point[1] *= scale;
				trim2Point[2] *= scale;
			}
		}
		if(repct != null){
			if(trim1Point!=null){
				trim1Point[0]-=repct[0];
				trim1Point[1]-=repct[1];
				trim1Point[2]-=repct[2];
			}
			if(trim2Point!=null){
				trim2Point[0]-=repct[0];
				trim2Point[1]-=repct[1];
				trim2Point[2]-=repct[2];
			}	
		}
	}	
	
	@Override
	public void reposition(CVector3f trans, float[] rotang, float scale) {
		baseCurve.reposition(trans, rotang, scale);
		CMat4 mScale = null;
		CMat4 mRotate = null;

		if(scale != 1.0f)
			mScale = new CMat4().setToScaling(scale, scale, scale);
		
		if(rotang != null){
			CMat4 xRotate = new CMat4().setToRotation(new CVector3f(1,0,0), rotang[0]);
			CMat4 yRotate = new CMat4().setToRotation(new CVector3f(0,1,0), rotang[1]);
			CMat4 zRotate = new CMat4().setToRotation(new CVector3f(0,0,1), rotang[2]);
			// Rotation is composed as X, then Y, then Z, and is applied after scaling and before
			// translation.
			mRotate = new CMat4().mul(xRotate).mul(yRotate).mul(zRotate);
		}

		CVector3f ot1 = trim1Point != null ? new CVector3f(trim1Point) : null;		
		CVector3f ot2 = trim2Point != null ? new CVector3f(trim2Point) : null;
		
		if(mScale!=null){
			if(ot1 != null)
				ot1.mul(mScale);
			if(ot2 != null)
				ot2.mul(mScale);
		}
			
		if(mRotate !=null){
			if(ot1 != null)
				ot1.mul(mRotate);
			if(ot2 != null)
				ot2.mul(mRotate);
		}		
		
		if(trans != null){
			if(ot1 != null)
				ot1.add(trans);
			if(ot2 != null)
				ot2.add(trans);
		}
			
		if(ot1 != null)
			trim1Point = ot1.getCoord();
		if(ot2 != null)
			trim2Point = ot2.getCoord();
	}
}
