/*
 * Holds an open chain of points in a point string and can normalise its direction on request.
 * Vertices are appended as given, with no cleanup. Closing appends a copy of the first point when
 * the ends differ. Moves and scaling act on the point string in place.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.common.CImportExportException;

import java.util.ArrayList;

/**
 * Open curve defined by a list of points
 */
public class CSGPolyline extends CSGPointStringBasedCurve {
	
	public CSGPolyline(){
	}
	
	public CSGPolyline(CSGPointString pointString) throws CImportExportException{
		super(pointString);
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve() {
		// With fewer than three points there is no turn to measure and the list stays as is.
		if(pointString.getNumPoints() > 2){
			CSGVertex[] vertices = pointString.getPoints();
			float x0 = vertices[0].getX();
			float y0 = vertices[0].getY();
			float z0 = vertices[0].getZ();
			
			float x1 = vertices[1].getX();
			float y1 = vertices[1].getY();
			float z1 = vertices[1].getZ();
			
			float x2 = vertices[2].getX();
			float y2 = vertices[2].getY();
			float z2 = vertices[2].getZ();
			
			/*
			 * Reverse the point order when the first three vertices have orientation 1.
			 */
			int orientation = CAlgebra.checkOrientation(new float[]{x0, y0, z0}, new float[]{x1, y1, z1},
					new float[]{x2, y2, z2});
			// Only the first three vertices decide; when checkOrientation returns 1 the whole list
			// is replaced by its reverse, so every later point follows the same flip.
			if(orientation == 1){
				// reverse the points
				ArrayList<CSGVertex> vertices_ = new ArrayList<CSGVertex>();
				for(int i=vertices.length-1; i>=0; i--){
					vertices_.add(vertices[i]);
				}
				pointString.setPoints(vertices_);
			}
		}
		return this;
	}
	
	@Override
	public void setProperty(String name, Object value) {
		if(name.equalsIgnoreCase("vertex")){
			if(value instanceof CSGFloatArray){
				CSGVertex vertex = new CSGVertex(((CSGFloatArray) value).getValue());
				if(pointString == null){
					pointString = new CSGPointString();
				}
				pointString.addPoint(vertex);
			}
		}
	}
	
	public void addVertex(CSGVertex vertex){
		if(pointString == null){
			pointString = new CSGPointString();
		}
		pointString.addPoint(vertex);
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean analyze) {
		// With analyze false the points are returned untouched, which is how CSGPolyCurve samples
		// its children.
		if(analyze)
			return generatePointBasedCurve();
		return this;
	}

	@Override
	public void setClosed() {
		ArrayList<CSGVertex> points = pointString.getPointLists();
		int last = points.size() - 1;
		// Equality uses checkEquality's default tolerance; an empty list makes get(0) throw.
		boolean closed = CAlgebra.checkEquality(points.get(0).getCoord(), points.get(last).getCoord());
		if(!closed){
			// The appended vertex is a new object built from the first point's coordinates, so the
			// polyline then starts and ends at the same place.
			pointString.addPoint(new CSGVertex(points.get(0).getCoord()));
		}
	}

	@Override
	public boolean isClosed() {
		ArrayList<CSGVertex> points = pointString.getPointLists();
		int last = points.size() - 1;
		// Closed means first and last points match; a single point counts as closed because it is
		// compared with itself.
		return CAlgebra.checkEquality(points.get(0).getCoord(), points.get(last).getCoord());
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

	@Override
	public void setResolution(int resolution) {
		
	}
}
