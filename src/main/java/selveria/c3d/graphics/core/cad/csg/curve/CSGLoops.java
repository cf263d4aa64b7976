/*
 * Groups several contours into one closed region. When the contours are read, the largest one (by
 * getSize) becomes the outer boundary and every other contour is turned to the opposite winding,
 * so it acts as a hole. Contours arrive through the constructors, the add methods or
 * setProperty("curve"); in that last path any other curve is first sampled into points at this
 * object's resolution. Each of these entry points except the vertex-list constructor clears the
 * validated flag, and getContours reruns the orientation pass lazily only while that flag is
 * clear. Moves and scaling are passed straight to each contour.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra.Winding;

import java.util.ArrayList;

/**
 * A closed curve made of contours. The largest contour is taken as the boundary
 * and all other contours are oriented opposite to it, as holes.
 */
public class CSGLoops extends CSGCurve {

	private ArrayList<CSGContour> contours;
	/**
	 * Sampling count given to curves added through setProperty before they are turned into points;
	 * it is not applied to contours already stored.
	 */
	private int resolution = 12;
	/**
	 * Cleared by every add method and by setProperty("curve"), and set by getContours once
	 * orientation has run.
	 */
	private boolean validated = false;
	
	public CSGLoops(int resolution){
		contours = new ArrayList<CSGContour>();
		this.resolution = resolution;
	}
	
	public CSGLoops(int resolution, ArrayList<CSGVertex> vertices){
		contours = new ArrayList<CSGContour>();
		this.resolution = resolution;
		// The vertex list becomes a single first contour, so getLastContour has something to
		// return right after construction.
		addContour(new CSGContour());
		for(CSGVertex vertex : vertices){
			getLastContour().addVertex(vertex);
		}
	}

	@Override
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}
	
	public int getResolution(){
		return resolution;
	}

	/**
	 * Throws IndexOutOfBoundsException while the list is empty, as it is after the resolution-only
	 * constructor.
	 */
	public CSGContour getLastContour() {
		return contours.get(contours.size() - 1);
	}

	@Override
	public void setProperty(String name, Object value) {
		if(name.equalsIgnoreCase("curve")){
			// Cleared even when the value turns out to be neither supported type and nothing is
			// added.
			validated = false;
			if(value instanceof CSGContour){
				contours.add((CSGContour) value);
			}
			else if(value instanceof CSGCurve){
				CSGCurve curve = (CSGCurve) value;
				// Resolution is pushed onto the incoming curve so its sampled points match this
				// loop's density; this changes the caller's curve object.
				curve.setResolution(resolution);
				CSGPointStringBasedCurve pointBasedCurve = curve.generatePointBasedCurve(false);
				CSGPointString pointString = pointBasedCurve.getPointString();
				ArrayList<CSGVertex> vertices = pointString.getPointLists();
				CSGContour contour = new CSGContour();
				contour.setVertices(vertices);
				contours.add(contour);
				
			}
		}
	}
	
	public void addContour(CSGContour contour){
		contours.add(contour);
		validated = false;
	}
	
	public void addContours(ArrayList<CSGContour> contours){
		this.contours.addAll(contours);
		validated = false;
	}
	
	/**
	 * For adding contour directly from the given vertices
	 * @param vertices
	 */
	public CSGContour addContourFromVertices(ArrayList<CSGVertex> vertices){
		CSGContour contour = new CSGContour();
		contour.setVertices(vertices);
		contours.add(contour);
		validated = false;
		return contour;
	}
	
	/**
	 * Orientation runs on the first call and again on the next call after any contour is added,
	 * because adding a contour resets validated.
	 */
	public ArrayList<CSGContour> getContours(){
		if(!validated){
			validate();
			validated = true;
		}
		return contours;
	}
	
	private void validate(){
		// Zero or one contour leaves no holes to orient, so nothing changes.
		if(contours.size() <= 1){
			return;
		}
		
		// first we have to find the boundary contour
		CSGContour boundary = null;
		// Starting below every finite size lets the first contour become the boundary, and the
		// strict comparison keeps the earlier contour on ties.
		float size = -Float.MAX_VALUE; 
		for(CSGContour contour : contours){
			float _size = contour.getSize();
			if(_size > size){
				boundary = contour;
				size = _size;
			}
		}
		
		// Example: if the boundary winds CCW, every other contour is forced CW; any other result,
		// CW included, makes the rest CCW. The boundary itself is never reoriented.
		Winding winding = CAlgebra.getWinding3f(boundary.getVertices());
		for(CSGContour contour : contours){
			if(contour == boundary)
				continue;
			if(winding.equals(Winding.CCW)){
				contour.orient(Winding.CW);
			}
			else{
				contour.orient(Winding.CCW);
			}
		}
	}
	
	public boolean isEmpty(){
		return contours.size() == 0;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public void updateSpatialPosition(float[] source, float[] dest,
			double[] rotation) {
		for(CSGContour contour : contours){
			contour.updateSpatialPosition(source, dest, rotation);
		}
	}

	@Override
	public void setClosed() {
		
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve() {
		return null;
	}

	@Override
	public void reposition(float scale, double[] rotation) {
		for(CSGContour contour : contours){
			contour.reposition(scale, rotation);
		}
	}

	@Override
	public void reposition(CVector3f center, float[] vector,
			float scale) {
		for(CSGContour contour : contours){
			contour.reposition(center, vector, scale);
		}
		
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean analyze) {
		return null;
	}

}
