/*
 * Computes points for placing annotations beside scene components, pushed out along a given
 * normal. For each component the point of its bounding box in the normal's direction is found;
 * computeLocationsOnBoundingBox offsets that point directly, while computeLocationsOnComp passes
 * it to computeLocation, which searches the component tree through closestToPlaneCenter for the
 * nearest vertex and offsets that instead. All methods are static and hold no state.
 */
package selveria.c3d.graphics.annotation.common;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

public class CAnnotationHelper 
{		
	//=====================================================================
	// Static Methods
	//=====================================================================

	public static HashMap<String, Object[]> computeLocationsOnComp(ArrayList<CComponent> boundingBoxComp, CVector3f normal, int distance)
	{
		// Null input gives null; components with no reachable vertex are left out, and a repeated
		// component id keeps the last position.
		if (boundingBoxComp == null)
			return null;

		HashMap<String, Object[]> positionMap = new HashMap<String, Object[]>();

		for (CComponent comp : boundingBoxComp)
		{				
			CVector3f location = computeLocation(comp, normal, distance);
			if (location == null)
				continue;
			Float[] newPos = new Float[] { location.getCoord()[0], location.getCoord()[1], location.getCoord()[2] };
			positionMap.put(comp.getComponentId(), newPos);
		} 

		return positionMap;
	}

	public static ArrayList<CVector3f> computeLocationsOnBoundingBox(ArrayList<CComponent> boundingBoxComp, CVector3f normal, int distance)
	{
		// No component is skipped here, so there is one point per input component, in input order.
		if (boundingBoxComp == null)
			return null;

		ArrayList<CVector3f> locations = new ArrayList<CVector3f>();

		for (CComponent comp : boundingBoxComp)
		{				
			CBoundingBox boundingBox = comp.getBoundingBox();		
			float[] center = boundingBox.getCenter();			
			float width = (float)boundingBox.getWidth() / 2;
			float height = (float)boundingBox.getHeight() / 2;
			float depth = (float)boundingBox.getDepth() / 2;	
			
			// For an axis normal this is the face centre: centre (0,0,0), depth 6 and normal
			// (0,0,1) give (0,0,3), and distance 5 then gives (0,0,8). The normal is not
			// normalised, so a diagonal one lands on an edge or corner.
			float[] boundaryPoint = new float[]{center[0] + normal.x * width, center[1] + normal.y * height, center[2] + normal.z * depth};
			float[] offset = new float[]{normal.x * distance, normal.y * distance, normal.z * distance};
			float[] sumFactors = new float[]{boundaryPoint[0] + offset[0], boundaryPoint[1] + offset[1], boundaryPoint[2] + offset[2]};

			CVector3f location = new CVector3f(sumFactors);
			
			locations.add(location);
		} 

		return locations;
	}

	private static CVector3f computeLocation(CComponent comp, CVector3f normal, int distance)
	{
		CBoundingBox boundingBox = comp.getBoundingBox();
		float[] center = boundingBox.getCenter();
		float width = (float)boundingBox.getWidth() / 2;
		float height = (float)boundingBox.getHeight() / 2;
		float depth = (float)boundingBox.getDepth() / 2;	

		float[] startPlaneLoc = new float[]{center[0] + normal.x * width, center[1] + normal.y * height, center[2] + normal.z * depth};
		
		// The search starts with no candidate; null comes back when the subtree has no handled
		// component.
		CVector3f vertexPos = closestToPlaneCenter(comp, startPlaneLoc, null);

		if (vertexPos == null)
			return null;

		float[] offset = new float[]{normal.x * distance, normal.y * distance, normal.z * distance};
		// The offset starts from the found vertex, not from the box face.
		float[] sumFactors = new float[] { vertexPos.x + offset[0], vertexPos.y + offset[1], vertexPos.z + offset[2] };

		return new CVector3f(sumFactors);
	}

	private static CVector3f closestToPlaneCenter(CComponent component, float[] planePos, CVector3f mostInternalPos)
	{
		CVector3f vertexPos = null;

		// Containers are tested first, so they are searched through their children only.
		if (component instanceof CContainer)
		{
			Enumeration<CComponent> children = ((CContainer)component).getElements();

			if (children != null)
			{
				while (children.hasMoreElements())
				{					
					CComponent child = children.nextElement();
					// The best point so far is passed down, so each child returns the closer of it
					// and its own subtree; a strictly shorter length is needed to replace it, so
					// ties keep the earlier point.
					vertexPos = closestToPlaneCenter(child, planePos, mostInternalPos);

					if (mostInternalPos == null || (vertexPos != null && (CAlgebra.computeLength(planePos, vertexPos.getCoord()) < CAlgebra.computeLength(planePos, mostInternalPos.getCoord()))))
						mostInternalPos = vertexPos;
				}
			}
		}
		else if (component instanceof C3DHyperComponent)
			vertexPos = new CVector3f(((C3DHyperComponent) component).getClosestVertex(planePos));
		else if (component instanceof CHyperShape2D)
		{					
			CBoundingBox boundingBox = ((CHyperShape2D) component).getBoundingBox();
			vertexPos = new CVector3f(boundingBox.getCenter());
		}
		else if (component instanceof C3DHyperMapComponent)
		{					
			vertexPos = new CVector3f(((C3DHyperMapComponent) component).getClosestVertex(planePos));
		}

		// An unhandled component type leaves vertexPos null and returns the incoming candidate
		// unchanged.
		mostInternalPos = (mostInternalPos == null || 
				(vertexPos != null && (CAlgebra.computeLength(planePos, vertexPos.getCoord()) < CAlgebra.computeLength(planePos, mostInternalPos.getCoord())))) ? vertexPos : mostInternalPos;

		return mostInternalPos;
	}
}
