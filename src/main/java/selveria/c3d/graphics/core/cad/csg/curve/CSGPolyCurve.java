/*
 * Joins a list of child curves into one point chain and returns it as a polygon when the closed
 * flag is set, or as a polyline otherwise. Every child is sampled with
 * generatePointBasedCurve(false), so polylines are taken as stored. In simple mode the point lists
 * are concatenated in list order, dropping only a shared joint point. In corrected mode the chain
 * grows outward from the first child that is not an arc or ellipse, and each neighbour is flipped
 * when its far end lies closer to the chain end it joins. Resolution, moves and scaling are
 * forwarded to every child.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A chain of curves joined end to end. It is open unless the "closed" property is set to true.
 * Each curve of the chain may itself be another poly curve.
 */
public class CSGPolyCurve extends CSGCurve {
	
	private ArrayList<CSGCurve> curves; // the rigid base of polycurve
	/**
	 * Chooses between the corrected joining (true) and plain concatenation (false) when points are
	 * generated.
	 */
	private boolean correctSegmentConnections = false;
	/**
	 * Tolerance for treating two points as one when a polyline neighbour meets the chain and when
	 * the finished chain's ends are compared; it grows with reposition(scale, rotation).
	 */
	private float spatialE = 0.00001f; 
	private boolean closed = false;
	/**
	 * Reset to true at the start of each corrected join and cleared as soon as a vertex from a
	 * non-polyline child is added; only while it stays true is a duplicate closing point dropped.
	 */
	private boolean isAllCSGPolyLine = true;
	
	public CSGPolyCurve(){
		curves = new ArrayList<CSGCurve>();
	}
	
	public CSGPolyCurve(ArrayList<CSGCurve> curves, float spatialE, boolean correctConnection, boolean closed){
		// The given list is kept by reference, so addCurve and removeCurve also change the
		// caller's list.
		this.curves = curves;
		this.spatialE = spatialE;
		this.correctSegmentConnections = correctConnection;
		this.closed = closed;
	}
	
	public CSGPolyCurve(CSGCurve[] curves){
		this.curves = new ArrayList<>();
		setCurves(curves);
	}
	
	public void setCurves(CSGCurve[] curves){
		if(curves != null){
			this.curves.addAll(Arrays.asList(curves));
		}
	}
	
	public void addCurve(CSGCurve curve){
		curves.add(curve);
	}
	
	public void removeCurve(CSGCurve curve){
		curves.remove(curve);
	}
	
	public CSGCurve[] getCurves(){
		// Returns a new array, so changing its slots does not alter the stored curves.
		CSGCurve[] _curves = new CSGCurve[curves.size()];
		curves.toArray(_curves);
		return _curves;
	}
	
	private ArrayList<CSGVertex> generateSimplePolyline(){
		ArrayList<CSGVertex> points = new ArrayList<>();
		for(CSGCurve curve : curves){
			CSGPointStringBasedCurve pointBasedCurve = curve.generatePointBasedCurve(false);
			// A child that yields no point-based curve is skipped and contributes nothing.
			if(pointBasedCurve == null)
				continue;
			CSGPointString pointString = pointBasedCurve.getPointString();
			ArrayList<CSGVertex> _points = pointString.getPointLists();		
			
			/*
			 * connecting the curves, assume the points were already in correct order
			 */
			if(!points.isEmpty()){
				CSGVertex vertex = _points.get(0);
				CSGVertex lastVertex = points.get(points.size() - 1);
				// Only the next curve's first point is compared with the chain's end, using
				// checkEquality's own tolerance rather than spatialE; the remaining points are
				// appended in their given order.
				if(CAlgebra.checkEquality(vertex.getCoord(), lastVertex.getCoord())){
					_points.remove(vertex);
				}
			}
			points.addAll(_points);
		}
		return points;
	}
	


	private ArrayList<CSGVertex> generateContinuousPolyline(){
		// A child that is not an arc or ellipse seeds the chain with its points in their given
		// order, and the arcs and ellipses around it are turned to fit.
		int index = findNonConicSegmentIndex(); // to find the most reliable segment as a start point 
		if(index == -1){
			/*
			 * this means that all the curves are CSGArc or CSGEllipse
			 */
			return generateSimplePolyline();
		}
		
		isAllCSGPolyLine = true;
		CSGCurve curve = curves.get(index);
		
		CSGPointStringBasedCurve pointBasedCurve = curve.generatePointBasedCurve(false);
		// If the seed yields no point-based curve, plain concatenation is used instead.
		if(pointBasedCurve == null)
			return generateSimplePolyline();
		
		CSGPointString pointString = pointBasedCurve.getPointString();
		ArrayList<CSGVertex> points = pointString.getPointLists();
		
		// going backward from the non-conic segment, and connecting the segments
		for(int i=index-1; i>=0; i--){
			curve = curves.get(i);
			pointBasedCurve = curve.generatePointBasedCurve(false);
			if(pointBasedCurve == null)
				continue;
			pointString = pointBasedCurve.getPointString();
			ArrayList<CSGVertex> curVertices = pointString.getPointLists();
			
			CSGVertex startVertex = curVertices.get(0);
			CSGVertex endVertex = curVertices.get(curVertices.size() - 1);
			
			// Earlier children are inserted at index 0, so each one is matched against the current
			// head of the chain.
			CSGVertex lastStartVertex = points.get(0);
			
			float len1 = CAlgebra.computeLength(lastStartVertex.getCoord(), startVertex.getCoord());
			float len2 = CAlgebra.computeLength(lastStartVertex.getCoord(), endVertex.getCoord());
			
			// Trace with child points [A,B,C] and A nearer the head H: inserting A, then B, then C
			// at index 0 gives [C,B,A,H], so the child is reversed and A touches H. In the else
			// branch C is nearer, and inserting C, B, A gives [A,B,C,H] in the original order.
			if(len2 > len1){
				for(int j=0; j<curVertices.size(); j++){
					// Each vertex is compared with the current head, which is the vertex just
					// inserted, so the joint point and repeated neighbours are skipped.
					if(!CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(0).getCoord())){
						// we must check if it's a polyline, it may has a closed structure.
						if(pointBasedCurve instanceof CSGPolyline){
							// For polylines a vertex is also skipped when it lies within spatialE
							// of the head, a looser test than the one above.
							boolean _closed = CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(0).getCoord(), spatialE);
							if(!_closed){
								points.add(0, curVertices.get(j));
							}
						}else{
							isAllCSGPolyLine = false;
							points.add(0, curVertices.get(j));
						}
					}
				}
			}else{
				for(int j=curVertices.size()-1; j>=0; j--){
					if(!CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(0).getCoord())){
						if(pointBasedCurve instanceof CSGPolyline){
							boolean _closed = CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(0).getCoord(), spatialE);
							if(!_closed){
								points.add(0, curVertices.get(j));
							}
						}else{
							isAllCSGPolyLine = false;
							points.add(0, curVertices.get(j));
						}
					}
				}
			}
		}
		
		// going forward from the non-conic segment
		for(int i=index+1; i<curves.size(); i++){
			// Later children are appended at the tail, mirroring the backward pass.
			pointBasedCurve = curves.get(i).generatePointBasedCurve(false);
			if(pointBasedCurve == null)
				continue;
			pointString = pointBasedCurve.getPointString();
			ArrayList<CSGVertex> curVertices = pointString.getPointLists();
			
			CSGVertex startVertex = curVertices.get(0);
			CSGVertex endVertex = curVertices.get(curVertices.size() - 1);
			
			CSGVertex lastVertex = points.get(points.size() - 1);

			float len1 = CAlgebra.computeLength(lastVertex.getCoord(), startVertex.getCoord());
			float len2 = CAlgebra.computeLength(lastVertex.getCoord(), endVertex.getCoord());
			
			// Start farther than end means the end touches the tail, so walking backward appends
			// the child reversed; otherwise it is appended in order.
			if(len1 > len2){
				for(int j=curVertices.size()-1; j>=0; j--){
					if(!CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(points.size() - 1).getCoord())){
						if(pointBasedCurve instanceof CSGPolyline){
							boolean _closed = CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(points.size() - 1).getCoord(), spatialE);
							if(!_closed){
								points.add(curVertices.get(j));
							}
						}else{
							isAllCSGPolyLine = false;
							points.add(curVertices.get(j));
						}
					}
				}
			}else{
				// Needs at least two points in the chain, so the seed must yield two or more
				// points.
				CSGVertex _vertex = points.get(points.size() - 2);
				float len3 = CAlgebra.computeLength(_vertex.getCoord(), lastVertex.getCoord());
				float len4 = CAlgebra.computeLength(_vertex.getCoord(), curVertices.get(0).getCoord());
				// Example: with the point before the tail at (0,0), the tail at (1,0) and the
				// child starting at (0.5,0), len3 is 1 and len4 is 0.5, so the child's first point
				// lies back inside the chain and is dropped; this edits the list the child
				// returned.
				if(len3 > len4){
					// remove the first vertex
					curVertices.remove(0);
				}
				for(int j=0; j<curVertices.size(); j++){
					if(!CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(points.size() - 1).getCoord())){
						if(pointBasedCurve instanceof CSGPolyline){
							boolean _closed = CAlgebra.checkEquality(curVertices.get(j).getCoord(), points.get(points.size() - 1).getCoord(), spatialE);
							if(!_closed){
								points.add(curVertices.get(j));
							}
						}else{
							isAllCSGPolyLine = false;
							points.add(curVertices.get(j));
						}
					}
				}
			}
		}

		/*
		 * Check if the given curves is closed and only contains CSGPolyline.
		 */
		if(isAllCSGPolyLine){
			// For an all-polyline chain whose first and last points lie within spatialE, the last
			// point is removed so the closure is not stored twice.
			boolean _closed = CAlgebra.checkEquality(points.get(0).getCoord(),
					points.get(points.size() - 1).getCoord(), spatialE);
			if(_closed){
				points.remove(points.size() - 1);
			}
		}
		return points;
	}
	
	/**
	 * Returns the index of the first child that is neither CSGArc nor CSGEllipse, or -1 for an
	 * empty list or one made only of those.
	 */
	private int findNonConicSegmentIndex(){
		for(int i=0; i<curves.size(); i++){
			CSGCurve curve = curves.get(i);
			if(!(curve instanceof CSGArc) && !(curve instanceof CSGEllipse))
				return i;
		}
		return -1;
	}
	
	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve() {
		
		ArrayList<CSGVertex> points = null;
		if(this.correctSegmentConnections){
			points = generateContinuousPolyline();
		}
		else{
			points = generateSimplePolyline();
		}
		
		// Both results wrap a new point string built from the joined list; the analyze flag plays
		// no part.
		if(closed){
			CSGPolygon polygon = new CSGPolygon();
			CSGPointString pointString = new CSGPointString();
			pointString.setPoints(points);
			polygon.setPointString(pointString);
			return polygon;
		}
		else{
			CSGPolyline polyLine = new CSGPolyline();
			CSGPointString pointString = new CSGPointString();
			pointString.setPoints(points);
			polyLine.setPointString(pointString);
			return polyLine;
		}
	}
	
	@Override
	public void setResolution(int resolution) {
		// No resolution is kept here; it reaches only the children already in the list, not curves
		// added later.
		for(CSGCurve curve : curves){
			curve.setResolution(resolution);
		}
	}

	@Override
	public void setProperty(String name, Object value) {
		// Names are matched without regard to case; values of the wrong type are ignored.
		if(name.equalsIgnoreCase("curve")){
			if(value instanceof CSGCurve){
				CSGCurve curve = (CSGCurve) value;
				addCurve(curve);
			}
		}else if(name.equalsIgnoreCase("closed")){
			if(value instanceof Boolean){
				setClosed(((Boolean) value).booleanValue());
			}
		}
	}
	
	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean analyze) {
		return generatePointBasedCurve();
	}
	
	/**
	 * Returns the tolerance used when connecting two curves.
	 * The default value is 1e-5
	 */
	public float getSpatialE(){
		return spatialE;
	}
	
	public void setClosed(boolean closed){
		this.closed = closed;
	}
	
	public boolean isClosed(){
		return closed;
	}
	
	@Override
	public void setClosed() {
		this.closed = true;
	}
	
	public boolean isCorrectSegmentConnections() {
		return correctSegmentConnections;
	}

	public void setCorrectSegmentConnections(boolean correctSegmentConnections) {
		this.correctSegmentConnections = correctSegmentConnections;
	}
	
	@Override
	public void updateSpatialPosition(float[] translation, float[] rotationCore, double[] inverseRotation) {
		for(CSGCurve curve : curves){
			curve.updateSpatialPosition(translation, rotationCore, inverseRotation);
		}
	}
	
	@Override
	public void reposition(float scale, double[] rotation) {
		// The tolerance is scaled with the geometry, so 1e-5 under a scale of 100 becomes 1e-3 and
		// joints stay matched at the new size.
		spatialE *= scale;
		for(CSGCurve curve : curves){
			curve.reposition(scale, rotation);
		}
	}
	
	@Override
	public void reposition(CVector3f translation, float[] rotationCore, float scale) {
		for(CSGCurve curve : curves){
			curve.reposition(translation, rotationCore, scale);
		}
		
	}

}
