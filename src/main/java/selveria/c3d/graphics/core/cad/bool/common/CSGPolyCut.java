/*
 * Rebuilds the contours of a face after it is cut by a set of segments lying in one plane. Callers
 * fill the trim lines, optionally with a plane through addTrimLine(line, plane), and then call
 * generateLoop. It handles the result in one of three ways: it cuts the stored loop along a single
 * line through CSGBooleanUtils.cutLoopByPlane, it chains the segments into closed contours added
 * beside the loop's own, or it splices an open chain into the loop's first contour through
 * combineWithPolycut. Chaining relies on nextPoint, which repeatedly consumes the segment whose
 * endpoint lies nearest the current point, so helpers work on clones of the trim list.
 * generateLoop itself removes duplicate and short segments from trimLines.
 */
package selveria.c3d.graphics.core.cad.bool.common;

import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

public class CSGPolyCut
{
	//members
	private CSGLoops loop = null;
	/**
	 * The live list handed out by getTrimLines; generateLoop removes entries from it, so callers
	 * see the pruned list afterwards.
	 */
	private ArrayList<CSGLine> trimLines = new ArrayList<CSGLine>();
	/**
	 * Set only by the two-argument addTrimLine and forwarded to cutLoopByPlane, so it stays null
	 * if only the other add methods are used.
	 */
	private CPlane plane;
	/**
	 * Multiplier on tolerance for deciding that a chain has closed: with tolerance 0.01, a new
	 * point within 0.1 of either end of the contour's first segment ends the contour.
	 */
	private float spatialEReduction = 10;
	
	/*************************************************
	 * Constructors.
	 *************************************************/
	public CSGPolyCut()
	{
		
	}
	public CSGPolyCut(CSGLoops loop)
	{
		this.loop = loop;
	}
	//getters-setters
	public CSGLoops getLoop()
	{
		return loop;
	}
	public void setLoop(CSGLoops loop)
	{
		this.loop = loop;
	}

	public CPlane getPlane()
	{
		return plane;
	}
	public ArrayList<CSGLine> getTrimLines()
	{
		return trimLines;
	}

	public void addTrimLine(CSGLine line)
	{
		trimLines.add(line);
	}

	public void addTrimLine(CSGLine line, CPlane p)
	{
		trimLines.add(line);
		plane = p;
	}
	
	public void addTrimlines(ArrayList<CSGLine> lines)
	{
		trimLines.addAll(lines);
	}

	/**
	 * side is only forwarded to cutLoopByPlane. Any exception is printed and the stored loop is
	 * returned unchanged.
	 */
	public CSGLoops generateLoop(CSGPolygonArray polygon, CPlane.PlaneSide side, float tolerance)
	{
		try {
		//first test for the special case where we have only 2 coincident lines and the original loop is present
		if(trimLines.size() ==2)
		{
			CSGLine test1 = trimLines.get(0), test2 = trimLines.get(1);
			Boolean remove = false;
			// Two segments with the same endpoints in either order are one cut, so the second is
			// dropped and the single-line branch below handles it.
			if((CAlgebra.checkEquality(test1.getPoint1().getCoord(), test2.getPoint1().getCoord(), tolerance))
			&& (CAlgebra.checkEquality(test1.getPoint2().getCoord(), test2.getPoint2().getCoord(), tolerance)))
				remove = true;
			else if((CAlgebra.checkEquality(test1.getPoint1().getCoord(), test2.getPoint2().getCoord(), tolerance))
			&& (CAlgebra.checkEquality(test1.getPoint2().getCoord(), test2.getPoint1().getCoord(), tolerance)))
				remove = true;
			// Segments sharing just one endpoint form a corner; with a loop present it is spliced
			// in, and a null result falls through to general chaining.
			if(remove) trimLines.remove(1);
			else if((CAlgebra.checkEquality(test1.getPoint1().getCoord(), test2.getPoint1().getCoord(), tolerance) 
					|| CAlgebra.checkEquality(test1.getPoint1().getCoord(), test2.getPoint2().getCoord(), tolerance) ||
							CAlgebra.checkEquality(test1.getPoint2().getCoord(), test2.getPoint1().getCoord(), tolerance) || 
							CAlgebra.checkEquality(test1.getPoint2().getCoord(), test2.getPoint2().getCoord(), tolerance)) && loop !=null)
			{
				CSGLoops newLoop = combineWithPolycut(polygon, tolerance);
				if(newLoop !=null)
					return newLoop;
			}
		
		}
		
		
		if (trimLines.size() < 2)
		{
			if(loop == null)
				return null;
			return CSGBooleanUtils.cutLoopByPlane(loop, trimLines.get(0), plane, side, tolerance);
		}
		else
		{
			CSGLoops clock = new CSGLoops(10);
			
			if (loop != null)
				clock.addContours(loop.getContours());

			CSGContour cc = new CSGContour();
			
			// The clone is iterated while short segments are removed from trimLines, which avoids
			// modifying the list being iterated, and afterwards serves as the pool of unused
			// segments that nextPoint consumes.
			ArrayList<CSGLine> newTrimLines = (ArrayList<CSGLine>) trimLines.clone();
			
			//remove lines not longer than the tolerance from trimlines
			for (CSGLine line : newTrimLines)
			{
				if (CAlgebra.computeLength(line.getPoint1().getCoord(), line.getPoint2().getCoord()) <= tolerance)
					trimLines.remove(line);
			}
			
			Stack<CSGVertex> points = new Stack<CSGVertex>();
			
			if (trimLines.size() == 0)
				if(loop == null)
					return null;
				else
					return loop;
			
			boolean first = true;
			boolean complete = false;
			CSGLine current3 = trimLines.get(0);
			CSGVertex previous3 = null;
			boolean reversed = false;

			// The iterator only caps the number of steps at the pruned line count; the line it
			// yields is replaced in the first-step branch and ignored otherwise.
			Iterator<CSGLine> itt = trimLines.iterator();

			while (itt.hasNext())
			{
				CSGLine c = itt.next();
				if (first)
				{
					// A new contour starts from the first trim line not yet consumed, with both
					// endpoints seeded on the stack so the chain can grow from either end.
					for (CSGLine t : trimLines)
						if (newTrimLines.contains(t)) { c = t; break; }
					clock.addContour(cc);
					clock.getLastContour().addVertex(c.getPoint1());
					clock.getLastContour().addVertex(c.getPoint2());
					points.push(c.getPoint1());
					points.push(c.getPoint2());
					newTrimLines.remove(c);
					current3 = c;
					first = false;
				}
				else
				{
					// The top of the stack is the growing end of the chain.
					previous3 = points.pop();
					CSGVertex next3 = nextPoint(previous3, newTrimLines,tolerance);

					if (next3 == null)
					{
						complete = false;
						break;
					}
					else
						if (CAlgebra.checkEquality(next3.getCoord(), previous3.getCoord()))
						{
							// A step that returns the popped point does not advance, so the other
							// end of the chain, below it on the stack, is tried instead; if that
							// also fails to advance, the stored loop is returned.
							previous3 = points.pop();
							next3 = nextPoint(previous3, newTrimLines,tolerance);
							if (CAlgebra.checkEquality(next3.getCoord(), previous3.getCoord()))
							{
								if (loop == null)
									return null;
								else
									return loop;
							}
							else
							reversed = !reversed;
							// The other end goes back on the stack so that the point pushed next
							// sits above it as the new growing end.
							points.push(previous3);
						}
					// Closure test: the new point lands back on the contour's starting segment,
					// and it is not added because that vertex is already present.
					if (CAlgebra.checkEquality(next3.getCoord(), current3.getPoint1().getCoord(), spatialEReduction*tolerance) ||
							CAlgebra.checkEquality(next3.getCoord(), current3.getPoint2().getCoord(), spatialEReduction*tolerance))
					{
						// Fewer than three unused segments cannot close another contour, so the
						// loops built so far are returned.
						if (newTrimLines.size() < 3)
						{
							return clock;
						}
						else
						{
							// Otherwise a fresh contour begins on the next step, and complete
							// records that the last contour closed.
							first = true;
							complete = true;
							cc = new CSGContour();
						}
					}
					else
					{
						// After a reversal the chain grows from its original start, so vertices
						// are prepended to keep them in chain order.
						if (reversed)
							clock.getLastContour().getVertices().add(0, next3);
						else
							clock.getLastContour().addVertex(next3);
						points.push(next3);
					}
				}
			}
			if (complete == false)
			{
				boolean allCollinear = true;
				
				ArrayList<CSGVertex> colinearPoints = clock.getLastContour().getVertices();
				
				// Triples wrap around, so for A,B,C,D the checks are ABC, BCD, CDA and DAB, and
				// every one must pass.
				for (int i = 0; i < colinearPoints.size(); i++)
				{
					CSGVertex p1 = colinearPoints.get(i% colinearPoints.size());
					CSGVertex p2 = colinearPoints.get((i+1)% colinearPoints.size());
					CSGVertex p3 = colinearPoints.get((i+2)% colinearPoints.size());
					
					if (!CAlgebra.checkCollinear(p1.getCoord(), p2.getCoord(), p3.getCoord(), tolerance))
					{
						allCollinear = false;
					}
				}
				if (allCollinear)
				{
					if (loop == null)
					{
						return null;
					}
					else
					{
						// A straight open chain acts as one cut, represented by the segment
						// between its two farthest-apart vertices.
						CSGLine longestLine = getLongestLine(colinearPoints);
						return CSGBooleanUtils.cutLoopByPlane(loop, longestLine, plane, side, tolerance);
					}
				}
				else
					if (loop != null)
						return combineWithPolycut(polygon, tolerance);
					else
						return clock;
			}
			else
				return clock;
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
		return this.loop;
	}
	}
	
	
	/**
	 * Finds the endpoint nearest a among all remaining lines, removes that line and returns its
	 * other endpoint, so repeated calls walk a chain while consuming it. With a=(0,0,0) and lines
	 * (5,0,0)-(1,0,0) and (0,0,0)-(0,3,0), the nearest endpoint is at distance 0, so the second
	 * line is removed and (0,3,0) returned. Returns null on a null or empty list.
	 */
	private CSGVertex nextPoint(CSGVertex a, ArrayList<CSGLine> line, float tolerance)
	{
		if ((line == null) || line.isEmpty())
			return null;
		else
		{
			CSGVertex p1 = line.get(0).getPoint1();

			CSGLine first = line.get(0);

			float bestdistance = CAlgebra.computeLength(a.getCoord(), p1.getCoord());
			for (CSGLine ln : line)
			{
				ArrayList<CSGVertex> cc = new ArrayList<CSGVertex>();
				cc.add(ln.getPoint1());
				cc.add(ln.getPoint2());
				for (CSGVertex c : cc)
				{
					float dist = CAlgebra.computeLength(a.getCoord(), c.getCoord());

					// The strict comparison keeps the earliest endpoint among equal distances,
					// starting from the first line's point1.
					if (dist < bestdistance)
					{
						bestdistance = dist;
						p1 = c;
						first = ln;
					}
				}
			}
			// p1 is one of first's own endpoints, so these tests find which end matched, and the
			// opposite end is returned.
			if (CAlgebra.checkEquality(first.getPoint1().getCoord(), p1.getCoord()))
			{
				line.remove(first);
				return first.getPoint2();
			}
			else
				if (CAlgebra.checkEquality(first.getPoint2().getCoord(), p1.getCoord()))
				{
					line.remove(first);
					return first.getPoint1();
				}
		}
		return null;
	}

	/**
	 * Checks every ordered pair and keeps the first pair with strictly greater distance: for
	 * points at x=0, 2 and 5 it returns the segment from index 0 to 2, length 5. If all points
	 * coincide, it returns a zero-length segment from index 0 to itself.
	 */
	private CSGLine getLongestLine(ArrayList<CSGVertex> colinearPoints)
	{
		int longestLine1 = 0, longestLine2 = 0;
		float maxLength = 0;
		
		for (int i = 0; i < colinearPoints.size(); i++)
			for (int j = 0; j < colinearPoints.size(); j++)
				if (i != j)
				{
					float length = CAlgebra.computeLength(colinearPoints.get(i).getCoord(), colinearPoints.get(j).getCoord());
					if (length > maxLength)
					{
						maxLength = length;
						longestLine1 = i;
						longestLine2 = j;
					}
				}
		
		return new CSGLine(colinearPoints.get(longestLine1), colinearPoints.get(longestLine2));
	}
	/**
	 * Walks the chain from the first trim line's point1 until no segment is left or a step returns
	 * to the current point, and takes the point reached as one open end. A second walk from that
	 * end over a fresh clone reaches the other end. For A-B and B-C, the first walk ends at C and
	 * the second goes C, B, A, giving {C, A}.
	 */
	private CSGVertex[] findTrimExtremities(float tolerance)
	{
		ArrayList<CSGLine> trimLinesClone = (ArrayList<CSGLine>) trimLines.clone();
		
		CSGVertex[] extremities = new CSGVertex[2];
		
		CSGVertex start = trimLinesClone.get(0).getPoint1();
		CSGVertex next = nextPoint(start, trimLinesClone, tolerance);

		while (next !=null && (!CAlgebra.checkEquality(next.getCoord(), start.getCoord())))
		{
			// Stores a new vertex built from the coordinate rather than the line's own vertex
			// object.
			start = new CSGVertex(next.getCoord());
			next = nextPoint(next, trimLinesClone, tolerance);
		}
		
		extremities[0] = start;
		
		trimLinesClone = (ArrayList<CSGLine>) trimLines.clone();
		
		next = nextPoint(start, trimLinesClone, tolerance);
		while (next != null && !CAlgebra.checkEquality(next.getCoord(), start.getCoord()))
		{
			start = new CSGVertex(next.getCoord());
			next = nextPoint(next, trimLinesClone, tolerance);
		}
		extremities[1] = start;
		return extremities;
	}
	//find trim extremity indexes, check closes lines to trim extremities taking into acount only endpoints 
	private CSGLoops combineWithPolycut(CSGPolygonArray polygon, float tolerance)
	{
		// The chain walks from both extremities consume this one clone, so segments used from the
		// first end are not walked again from the second.
		ArrayList<CSGLine> trimLinesClone = (ArrayList<CSGLine>) trimLines.clone();
		
		CSGLoops resultLoop = new CSGLoops(10);
		
		resultLoop.addContours(loop.getContours());
		
		// Only the first contour is rebuilt; the remaining contours are appended unchanged at the
		// end.
		ArrayList<CSGVertex> polyCutPoints = resultLoop.getContours().get(0).getVertices();
		
		CSGVertex[] trimExtremities = findTrimExtremities(tolerance);
		
		// Each index i names the contour edge from vertex i to i+1, with wrapping, that lies
		// closest to that chain end.
		int[] extremityIndexes = findIntersectionIndices(polyCutPoints, trimExtremities, tolerance);
		
		CSGVertex firstPoint = null;
		
		for (int i = 0; i < polyCutPoints.size(); i++)
		{
			CSGVertex test = polyCutPoints.get(i);
			if(CSGBooleanUtils.pointPosition(polygon, test, tolerance) == CSGBooleanUtils.OUTSIDE)
			{
				firstPoint = test;
				break;
			}
		}
		
		// When both ends fall on the same edge, they are ordered so the chain is entered at the
		// end nearer that edge's start vertex.
		if(extremityIndexes[0] == extremityIndexes[1] && CAlgebra.computeLength(trimExtremities[0].getCoord(), polyCutPoints.get(extremityIndexes[0]).getCoord()) > CAlgebra.computeLength(trimExtremities[1].getCoord(), polyCutPoints.get(extremityIndexes[0]).getCoord()))
		{
			CSGVertex aux = trimExtremities[0];
			trimExtremities[0] = trimExtremities[1];
			trimExtremities[1] = aux;
		}
		CSGContour auxContour = new CSGContour();
		
		int startingIndex = polyCutPoints.indexOf(firstPoint);
		boolean didLoop = false;
		for(int i = 0; i <polyCutPoints.size(); i++)
		{
			int currentVertex = startingIndex + i;
			auxContour.addVertex(polyCutPoints.get(currentVertex % polyCutPoints.size()));
			
			// On reaching an edge that holds a chain end, the end is inserted after the edge's
			// start vertex and the trim chain is followed, which replaces the contour between the
			// two cut points.
			if(currentVertex % polyCutPoints.size() == extremityIndexes[0])
			{
				auxContour.addVertex(trimExtremities[0]);
				CSGVertex next = nextPoint(trimExtremities[0], trimLinesClone, tolerance);
				while(next != null && (!CAlgebra.checkEquality(next.getCoord(), auxContour.getVertices().get(auxContour.getVertices().size()-1).getCoord())))
				{
					auxContour.addVertex(next);
					next = nextPoint(next, trimLinesClone, tolerance);
					// Once the clone is empty, the last returned point, the chain's far end, is
					// added and the forward walk stops.
					if(trimLinesClone.isEmpty() && next != null)
					{
						auxContour.addVertex(next);
						didLoop = true;
						break;
					}
				}
				if(didLoop)
					break;
			}
			else if(currentVertex % polyCutPoints.size() == extremityIndexes[1])
			{
				auxContour.addVertex(trimExtremities[1]);
				CSGVertex next = nextPoint(trimExtremities[1], trimLinesClone, tolerance);
				while(next != null && (!CAlgebra.checkEquality(next.getCoord(), auxContour.getVertices().get(auxContour.getVertices().size()-1).getCoord())))
				{
					auxContour.addVertex(next);
					next = nextPoint(next, trimLinesClone, tolerance);
					if(trimLinesClone.isEmpty() && next != null)//first point was completed but we want to close the contour
					{
						auxContour.addVertex(next);
						didLoop = true;
						break;
					}
				}
				if(didLoop)
					break;
			}
		}
		
		//now pick any other part of the array that is not in aux and proceed with it
		ArrayList<CSGVertex> restOfArray = new ArrayList<CSGVertex>();
		
		// Walks backwards from the vertex before the start, collecting vertices until an extremity
		// edge index is hit, then appends them reversed to close the contour. With 6 vertices,
		// start 4 and extremity edges 1 and 2, index 3 is taken and index 2 stops the walk.
		for(int j = 1; j< polyCutPoints.size(); j++)
		{
			CSGVertex auxPoint = polyCutPoints.get((polyCutPoints.size()+startingIndex-j)%polyCutPoints.size());
			if((polyCutPoints.size()+startingIndex-j)%polyCutPoints.size() == extremityIndexes[0] || (polyCutPoints.size()+startingIndex-j)%polyCutPoints.size() == extremityIndexes[1] )
				break;
			restOfArray.add(auxPoint);
		}
		
		if(!restOfArray.isEmpty())
		{
			Collections.reverse(restOfArray);
			auxContour.getVertices().addAll(auxContour.getVertices().size(),restOfArray);
		}
		
		CSGLoops finalResult = new CSGLoops(10);
		
		finalResult.addContour(auxContour);
		
		for(int i = 1; i<resultLoop.getContours().size(); i++)
			finalResult.addContour(resultLoop.getContours().get(i));
		
		return finalResult;
		
		
	}
	
	private int[]findIntersectionIndices(ArrayList<CSGVertex> auxPoints, CSGVertex[] trimExtremities, float tolerance)
	{
		int[] extremityIndexes = new int[2];
		extremityIndexes[0] = findIndexOfClosestLineToPoint(auxPoints, trimExtremities[0], tolerance);
		extremityIndexes[1] = findIndexOfClosestLineToPoint(auxPoints, trimExtremities[1], tolerance);
		
		return extremityIndexes;
	}
	/**
	 * Returns the index i of the edge from vertex i to i+1, with wrapping, nearest to the point.
	 * Edge 0 is the default, and a later edge replaces it only if it is strictly closer and the
	 * point lies no farther from either of its endpoints than the edge's length: edge (0,0)-(4,0)
	 * rejects (10,0) because 10 > 4. Needs at least two vertices.
	 */
	private int findIndexOfClosestLineToPoint(ArrayList<CSGVertex> auxPoints, CSGVertex point, float tolerance)
	{
		float minDist = new CSGLine(auxPoints.get(0), auxPoints.get(1)).getPointDistance(point);
		int indexMinDist = 0;
		
		for(int i = 0; i<auxPoints.size(); i++)
		{
			CSGLine test = new CSGLine(auxPoints.get(i), auxPoints.get((i+1)%auxPoints.size()));
			float auxMinDist = test.getPointDistance(point);
			if(auxMinDist < minDist)
			{
				if(CAlgebra.computeLength(test.getPoint1().getCoord(), point.getCoord()) <= CAlgebra.computeLength(test.getPoint1().getCoord(), test.getPoint2().getCoord()) && 
						CAlgebra.computeLength(test.getPoint2().getCoord(), point.getCoord()) <= CAlgebra.computeLength(test.getPoint1().getCoord(), test.getPoint2().getCoord()))
				{
					minDist = auxMinDist;
					indexMinDist = i;
				}
			}
		}
		
		return indexMinDist;
	}

}
