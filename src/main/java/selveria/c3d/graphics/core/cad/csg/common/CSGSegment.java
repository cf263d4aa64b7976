package selveria.c3d.graphics.core.cad.csg.common;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

/**
 * Line segment
 */
public class CSGSegment {

	/**
	 * Line parameter of one of the segment's ends
	 */
	private float alfa;
	/**
	 * Line parameter of the other segment end
	 */
	private float beta;
	/**
	 * the line on which the segment lies
	 */
	private CSGLine line;
	/**
	 * used to evaluate real precision - needed to find a starting point for
	 * finding the x=0 y=0,z=0 or any other plane parallel
	 */
	private float spatialE;

	/**
	 * get alfa
	 * @return
	 */
	public float getAlfa() {
		return alfa;
	}
	
	/**
	 * get beta
	 * @return
	 */
	public float getBeta() {
		return beta;
	}

	// constructor
	/**
	 * CSGSegment
	 * @param line - the line on which the segment lies
	 * @param lowPoint - the starting position of the segment
	 * @param highPoint - the ending position of the segment
	 * @param spatialE
	 */
	public CSGSegment( CSGLine line, float lowPoint[], float highPoint[], float spatialE ){
		this.line = line;
		this.spatialE = spatialE;
		this.setAlfaBeta( lowPoint, highPoint );
	}

	/**
	 * Returns the common segment if it exists
	 * @param csgSegment
	 */
	public CSGLine getCommonSegment( CSGSegment csgSegment ){
		// A zero-length segment cannot overlap anything, so it returns null before the other
		// segment is read.
		if( this.alfa == this.beta )return null;
		
		float tmpAlfa = csgSegment.getAlfa();
		float tmpBeta = csgSegment.getBeta();
		
		// Line parameters are packed as points with y and z set to zero, so the points differ only
		// in their first component.
		float[] minNew = new float[]{ Math.min( tmpAlfa, tmpBeta), 0, 0};
		float[] maxNew = new float[]{ Math.max( tmpAlfa, tmpBeta), 0, 0};
		float[] minSelf = new float[]{ Math.min( this.alfa, this.beta), 0, 0};
		float[] maxSelf = new float[]{ Math.max( this.alfa, this.beta), 0, 0};
		
		ArrayList<float[]> commonPoints = new ArrayList<float[]>();
		
		boolean selfMinInsideNew = CSGBooleanUtils.isInbetween( minNew, maxNew, minSelf );
		boolean selfMaxInsideNew = CSGBooleanUtils.isInbetween( minNew, maxNew, maxSelf );
		
		boolean newMinInsideSelf = CSGBooleanUtils.isInbetween( minSelf, maxSelf, minNew );
		boolean newMaxInsideSelf = CSGBooleanUtils.isInbetween( minSelf, maxSelf, maxNew );
		
		// Points are collected in a fixed order: own min, own max, other min, other max. Only the
		// first two are used. Example: own [0,1] and other [0.5,2] give 1 then 0.5.
		if( selfMinInsideNew ) commonPoints.add( minSelf );
		if( selfMaxInsideNew ) commonPoints.add( maxSelf );
		if( newMinInsideSelf && !( selfMinInsideNew && minNew[0] == minSelf[0] ) ) commonPoints.add( minNew );
		if( newMaxInsideSelf ) commonPoints.add( maxNew );
		
		if( commonPoints.size() >= 2 ){
			// Two equal parameters mean the overlap is a single point, which is returned as null.
			if( commonPoints.get(0)[0] == commonPoints.get(1)[0] ) return null;
			// The result is built on this segment's line from the other segment's parameters, so
			// both segments must be parameterised on the same line.
			return this.getLineSegment( commonPoints.get(0)[0], commonPoints.get(1)[0] );
		}
		else{
			return null;
		}
	}
	
	
	/**
	 * Sets the alfa and beta 
	 * @param lowPoint
	 * @param highPoint
	 */
	private void setAlfaBeta( float[] lowPoint, float[] highPoint ){
		// The defaults 0 and 1 remain when the line's two points are closer than spatialE on every
		// axis.
		this.alfa = 0;
		this.beta = 1;
		float[] p1 = this.line.getPoint1().getCoord();
		float[] p2 = this.line.getPoint2().getCoord();
		
		// The first axis (x, then y, then z) with an extent of at least spatialE is used, which
		// avoids dividing by a near-zero difference. Example: p1=(0,0,0), p2=(2,0,0) and lowPoint
		// x=1 give alfa=0.5.
		if( Math.abs( p2[0] - p1[0] ) >= this.spatialE ){
			this.alfa = (lowPoint[0] - p1[0] ) / (p2[0] - p1[0]);
			this.beta = (highPoint[0] - p1[0] ) / (p2[0] - p1[0]);
		}
		else if( Math.abs( p2[1] - p1[1] ) >= this.spatialE ){
			this.alfa = (lowPoint[1] - p1[1] ) / (p2[1] - p1[1]);
			this.beta = (highPoint[1] - p1[1] ) / (p2[1] - p1[1]);
		}
		else if( Math.abs( p2[2] - p1[2] ) >= this.spatialE ){
			this.alfa = (lowPoint[2] - p1[2] ) / (p2[2] - p1[2]);
			this.beta = (highPoint[2] - p1[2] ) / (p2[2] - p1[2]);
		}
	}
	
	/**
	 * get line segment
	 * @param point - starting point
	 * @param point2 - ending point
	 * @return
	 */
	public CSGLine getLineSegment( float[] point,  float[] point2 ){
		// Interpolates between the two given points with this segment's alfa and beta, not between
		// the line's points.
		float[] v1 = CAlgebra.add( CAlgebra.mult( point, 1 -
			this.alfa ), CAlgebra.mult( point2, this.alfa ) );
		float[] v2 = CAlgebra.add( CAlgebra.mult( point, 1 -
			this.beta ), CAlgebra.mult( point2, this.beta ) );
		return new CSGLine( new CSGVertex( v1 ), new CSGVertex( v2 ) );
	}
	
	/**
	 * get the segment of the line between the line parameters t and t2
	 * @param t
	 * @param t2
	 * @return
	 */
	public CSGLine getLineSegment( float t, float t2 ){
		// t=0 gives point1 and t=1 gives point2; t=0.5 gives their midpoint.
		float[] v1 = CAlgebra.add( CAlgebra.mult( this.line.getPoint1().getCoord(), 1 - t ), CAlgebra.mult( this.line.getPoint2().getCoord(), t ) ); 
		float[] v2 = CAlgebra.add( CAlgebra.mult( this.line.getPoint1().getCoord(), 1 - t2 ), CAlgebra.mult( this.line.getPoint2().getCoord(), t2 ) ); 
		return new CSGLine( new CSGVertex( v1 ), new CSGVertex( v2 ) );
	}
	
	/**
	 * Checks if a point lies on the segment
	 * @param point
	 * @return
	 */
	public boolean acceptedPoint( float[] point ){
		// If the line's points coincide, t stays -1 and the range test below runs with that value.
		float t = -1;
		boolean accepted = false;
		
		//point is between alfa and beta?
		if( this.line.getPoint2().getCoord()[0] - this.line.getPoint1().getCoord()[0] != 0 ) {
			t = ( point[0] - this.line.getPoint1().getCoord()[0] ) / 
					(  this.line.getPoint2().getCoord()[0] - 
						this.line.getPoint1().getCoord()[0] );
		}
		else if( this.line.getPoint2().getCoord()[1] - this.line.getPoint1().getCoord()[1] != 0 ) {
			t = ( point[1] - this.line.getPoint1().getCoord()[1] ) / 
					(  this.line.getPoint2().getCoord()[1] - this.line.getPoint1().getCoord()[1]);
		}
		else if( this.line.getPoint2().getCoord()[2] - this.line.getPoint1().getCoord()[2] != 0 ) {
			t = ( point[2] - this.line.getPoint1().getCoord()[2] ) / 
					(  this.line.getPoint2().getCoord()[2] - this.line.getPoint1().getCoord()[2]);
		}
		
		
		// alfa and beta may come in either order. Both bounds are inclusive.
		if( this.beta > this.alfa ){
			if( t <= this.beta && t >= this.alfa ) {
				accepted = true;
			}
		}
		else{
			if( t >= this.beta && t <= this.alfa ) {
				accepted = true;
			}
		}
		
		return accepted;
	}
}
