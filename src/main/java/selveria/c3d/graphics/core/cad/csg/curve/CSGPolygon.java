/*
 * Holds a closed ring of points in a point string and tidies it as it is built and read. When a
 * vertex is set by name and would be exactly collinear with the last two points, it replaces the
 * previous point. Point generation removes near-duplicate neighbours once the ring has more than
 * four points. The last point is joined back to the first, and isClosed strips a stored repeat of
 * the first point. Moves, scaling and reversal act on the point string in place.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

/**
 * Closed curve defined by a list of points; the last point is connected back to the first point
 */
public class CSGPolygon extends CSGPointStringBasedCurve {
	
	/**
	 * Only stored and returned here; nothing in this class reads it to change the points.
	 */
	private boolean hole = false;
	
	public CSGPolygon(){
	}
	
	public CSGPolygon(CSGPointString pointString){
		super(pointString);
	}
	
	public int getNumPoints(){
		return pointString.getNumPoints();
	}
	
	@Override
	public void setClosed() {
		
	}
	
	public boolean isEmpty(){
		return (pointString.getNumPoints() == 0);
	}
	
	public ArrayList<CSGVertex> getPoints(){
		return pointString.getPointLists();
	}
	
	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(){
		// Rings of four or fewer points are returned unchanged; otherwise the cleanup runs on this
		// object and the same instance is returned.
		if(getNumPoints() > 4){
			validate();
		}
		return this;
	}
	
	/**
	 * Remove the duplicated vertex in polygon points
	 */
	private void validate(){
		ArrayList<CSGVertex> vertices = pointString.getPointLists();
		ArrayList<CSGVertex> newVertices = new ArrayList<CSGVertex>();
		CSGVertex lastVertex = vertices.get(0);
		newVertices.add(lastVertex);
		for(int i=1; i<vertices.size(); i++){
			CSGVertex vertex = vertices.get(i);
			// Distance is measured to the last kept vertex, not the previous one. With x at 0,
			// 0.0005 and 0.0012, the second point is dropped and the third kept, being 0.0012 from
			// the first. The wrap from the last point back to the first is not checked.
			float dist = CAlgebra.computeLength(vertex.getCoord(), lastVertex.getCoord());
			if(dist > 0.001f){
				newVertices.add(vertex);
				lastVertex = vertex;
			}
		}
		if(vertices.size() != newVertices.size()){
			// this mean we have duplicated vertex
			pointString.setPoints(newVertices);
		}
	}
	
	public void translate(float[] offset){
		// Coordinates are changed through each vertex's setters, so any other holder of these
		// vertex objects sees the move.
		CSGVertex[] vertices = pointString.getPoints();
		for(int i=0; i<vertices.length; i++){
			CSGVertex vertex = vertices[i];
			float[] trans = CAlgebra.add(vertex.getCoord(), offset);
			vertex.setX(trans[0]);
			vertex.setY(trans[1]);
			vertex.setZ(trans[2]);
		}
	}

	@Override
	public void setProperty(String name, Object value) {
		if(name.equalsIgnoreCase("vertex")){
			if(value instanceof CSGFloatArray){
				CSGVertex vertex = new CSGVertex(((CSGFloatArray) value).getValue());
				if(pointString == null){
					pointString = new CSGPointString();
				}
				boolean valid = isValid(vertex);
				// Example: with (0,0) and (1,0) stored, adding (2,0) is collinear, so (1,0) is
				// removed and the ring becomes (0,0),(2,0); a straight run keeps only its ends.
				if(!valid){
					pointString.removeLastPoint();
				}
				pointString.addPoint(vertex);
				
			}
		}
	}
	
	/**
	 * Test if a point is valid as a part of polygon
	 * @param vertex
	 * @return
	 */
	private boolean isValid(CSGVertex vertex){
		if(pointString.getNumPoints() > 1){
			ArrayList<CSGVertex> vertices = pointString.getPointLists();
			CSGVertex lastVertex = vertices.get(vertices.size() - 1);
			CSGVertex _lastVertex = vertices.get(vertices.size() - 2);

			// remove colinear vertices
			boolean collinear = CAlgebra.checkCollinear(_lastVertex.getCoord(), lastVertex.getCoord(), vertex.getCoord(), 0.f);
			if(collinear) return false;
		}
		return true;
	}
	
	public void addVertex(CSGVertex vertex){
		if(pointString == null)
			pointString = new CSGPointString();
		pointString.addPoint(vertex);
	}

	@Override
	public void setResolution(int resolution) {
		
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean analyze) {
		return generatePointBasedCurve();
	}

	@Override
	public boolean isClosed() {
		ArrayList<CSGVertex> points = pointString.getPointLists();
		int last = points.size() - 1;
		boolean closed = CAlgebra.checkEquality(points.get(0).getCoord(), points.get(last).getCoord());
		if(closed){
			// The duplicated closing point is removed from the stored list as a side effect, and
			// the method reports true in every case.
			pointString.getPointLists().remove(last);
		}
		return true;
	}
	
	public void reverse(){
		pointString.reverse();
	}

	@Override
	public void updateSpatialPosition(float[] translation, float[] rotationCore, double[] _double) {
		pointString.updateSpatialPosition(translation, rotationCore, _double);
	}

	@Override
	public void reposition(float scale, double[] rotation) {
		pointString.reposition(scale, rotation);
	}

	@Override
	public void reposition(CVector3f translation, float[] rotationCore, float scale) {
		pointString.reposition(translation, rotationCore, scale);
		
	}

	public boolean isHole() {
		return hole;
	}

	public void setHole(boolean hole) {
		this.hole = hole;
	}

}
