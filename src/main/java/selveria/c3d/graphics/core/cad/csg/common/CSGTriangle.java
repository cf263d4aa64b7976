/*
 * Holds a triangle as a list of CSGVertex objects and moves those vertices in place. Vertices come
 * in through the two-argument-free or three-vertex constructor, setVertices or the "vertex"
 * property, all of which append to the same list. The positioning methods each read a vertex's
 * coordinates, transform them and write them back with setCoord. The curve-generation overrides
 * yield null and isClosed reports true regardless of state.
 */
package selveria.c3d.graphics.core.cad.csg.common;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

/**
 * CSGTriangle defines a triangle object
 * 
 */
public class CSGTriangle extends CSGCurve{
	/**
	 * Filled in insertion order; getVertices hands out this same list, so changes made through it
	 * affect the triangle.
	 */
	private  ArrayList<CSGVertex> vertices;
		
	public CSGTriangle()
	{
		this.vertices = new ArrayList<CSGVertex>();
	}
	
	public CSGTriangle( CSGVertex v, CSGVertex v1, CSGVertex v2 )
	{
		this.vertices = new ArrayList<CSGVertex>();
		this.vertices.add( v );
		this.vertices.add( v1 );
		this.vertices.add( v2 );
	}
	
	/**
	 * Appends after any vertices already present rather than replacing them, so calling it on a
	 * three-vertex triangle leaves six entries.
	 */
	public void setVertices( CSGVertex a, CSGVertex b, CSGVertex c )
	{
		this.vertices.add( a );
		this.vertices.add( b );
		this.vertices.add( c );
	}
	
	public ArrayList<CSGVertex> getVertices()
	{
		return this.vertices;
	}

	@Override
	public void setProperty(String name, Object parameter) 
	{
		// The name is matched ignoring case; any other name, or a parameter that is not a
		// CSGFloatArray, changes nothing.
		if( name.equalsIgnoreCase( "vertex" ) && parameter instanceof CSGFloatArray )
		{
			this.vertices.add( new CSGVertex( ((CSGFloatArray)parameter).value ) );
		}
	}

    @Override
    public void updateSpatialPosition( float[] transform, float[] translation, double[] cameraRef ){
    	float[] v;
    	
    	// Steps run as transform matrix, then translation, then camera offset, and a null argument
    	// skips its step. Example: vertex (1,2,3) with no transform, translation (10,0,0) and
    	// cameraRef (5,5,5) ends at (6,-3,-2).
    	for ( CSGVertex vertex : this.vertices ) {
    		v = vertex.getCoord();
    		
    		if( transform != null ){
    			v = CAlgebra.matrixVectorMult( transform, v );
    		}
    		
    		if( translation != null ){
    			v[0] = v[0] + translation[0];
    			v[1] = v[1] + translation[1];
    			v[2] = v[2] + translation[2];
    		}
    		
    		if( cameraRef != null ){
    			// cameraRef holds doubles, so each difference is narrowed back to float.
    			v[0] = (float)(v[0] - cameraRef[0]);
    			v[1] = (float)(v[1] - cameraRef[1]);
    			v[2] = (float)(v[2] - cameraRef[2]);
    		}
    		
    		vertex.setCoord( v );	
    	}
    	
    }
    
    @Override
    public void reposition( float scaleFactor, double[] cameraRef ){
    	float[] v;
    	
    	for ( CSGVertex vertex : this.vertices ) {
    		v = vertex.getCoord();

    		// A factor of exactly 1 skips scaling; scaling happens before the camera offset is
    		// subtracted, so the offset itself is not scaled.
    		if( scaleFactor != 1 ){
    			v[0] = v[0] * scaleFactor;
    			v[1] = v[1] * scaleFactor;
    			v[2] = v[2] * scaleFactor;
    		}
    		
    		if( cameraRef != null ){
    			v[0] = (float)(v[0] - cameraRef[0]);
    			v[1] = (float)(v[1] - cameraRef[1]);
    			v[2] = (float)(v[2] - cameraRef[2]);
    		}
    		
    		vertex.setCoord( v );
    	}
    }

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve() {
		return null;
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean closed) {
		return null;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public void setClosed() {		
	}
	
	@Override
	public void setResolution( int resolution ){
		
	}
	 
	@Override
	public void reposition(CVector3f translation, float[] rotations, float scale) 
	{
		CMat4 transformation = null;
		CMat4 scaleT = null;
		CMat4 rotX = null;
		CMat4 rotY = null;
		CMat4 rotZ = null;
		
		if( scale != 1.0f )
		{
			scaleT = new CMat4().setToScaling( scale, scale, scale );
		}
		
		// rotations must hold at least three angles, for x, y and z; the three matrices are
		// chained with mul in x, y, z order.
		if( rotations != null )
		{
			rotX = new CMat4().setToRotation( new CVector3f( 1f, 0f, 0f ), rotations[0]);
			rotY = new CMat4().setToRotation( new CVector3f( 0f, 1f, 0f ), rotations[1] );
			rotZ = new CMat4().setToRotation( new CVector3f( 0f, 0f, 1f ), rotations[2] );
			transformation = new CMat4().mul( rotX ).mul(  rotY ).mul(  rotZ );
		}
			
		// Each vertex is copied into a CVector3f, then scaled, rotated and translated in that
		// order, and the result is written back.
		for ( CSGVertex vertex : this.vertices ) {
			CVector3f vertexP = new CVector3f(vertex.getCoord() );	

    		if( scaleT != null )
    		{
    			vertexP.mul( scaleT );
    		}
    		if( transformation != null )
    		{
    			vertexP.mul( transformation );
    		}
    		if( translation != null )
    		{
    			vertexP.add( translation );
    		}		
		
			vertex.setCoord( vertexP.getCoord() );	
		}		
	}
}
