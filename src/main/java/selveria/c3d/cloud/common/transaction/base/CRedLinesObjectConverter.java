/*
 * Flattens a redline's strokes into a flat run of point elements. Each point is tagged with its
 * stroke index and its position within that stroke. Reading rebuilds the stroke list from those
 * tags, so the point elements can come in any order.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.annotation.base.CPolyLine;
import selveria.c3d.graphics.core.annotation.base.CRedLinesObject;
import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class CRedLinesObjectConverter implements Converter<CRedLinesObject> {

	private static final String POINT_NODE = "point";
	private static final String X_ATTRIBUTE = "x";
	private static final String Y_ATTRIBUTE = "y";
	private static final String Z_ATTRIBUTE = "z";
	private static final String STROKE_ATTRIBUTE = "stroke";
	private static final String ORDER_ATTRIBUTE = "order";
	
	
	@Override
	public CRedLinesObject read(InputNode node) throws Exception {
		CRedLinesObject redline = new CRedLinesObject();
		
		InputNode pointNode = null;
		// The loop ends when getNext finds no further point child. All five attributes are
		// required and parsed, so a missing or non-numeric one throws.
		while((pointNode = node.getNext(POINT_NODE)) != null) {
			float x = Float.parseFloat(pointNode.getAttribute(X_ATTRIBUTE).getValue());
			float y = Float.parseFloat(pointNode.getAttribute(Y_ATTRIBUTE).getValue());
			float z = Float.parseFloat(pointNode.getAttribute(Z_ATTRIBUTE).getValue());
			int stroke = Integer.parseInt(pointNode.getAttribute(STROKE_ATTRIBUTE).getValue());
			int order = Integer.parseInt(pointNode.getAttribute(ORDER_ATTRIBUTE).getValue());
			
			// some of the lines can be empty with place holder, we need to handle this scenario.
			while(redline.getLines().size() <= stroke) {
				// For example, with no lines yet and a point whose stroke is 2, addLine runs three
				// times, which creates indices 0, 1 and 2 so get(2) is valid.
				redline.addLine();
			}
				
			redline.getLines().get(stroke).putVertex(order, new CVector3f (x, y, z));
		}
		return redline;
	}

	@Override
	public void write(OutputNode node, CRedLinesObject value) throws Exception {
		ArrayList<CPolyLine> redline = value.getLines();
		for(int i = 0; i < redline.size(); i++) {
			ArrayList<CVector3f> vertices = redline.get(i).getVertices();
			// A stroke with no vertices writes nothing, but later strokes keep their index i, so
			// read recreates the skipped strokes as placeholders.
			if(vertices.size() > 0) {
				for(int j = 0; j < vertices.size(); j++) {
					CVector3f vertex = vertices.get(j);
					OutputNode pointNode = node.getChild(POINT_NODE);
					// Coordinates use Float's string form, which Float.parseFloat in read turns
					// back into the same value.
					pointNode.setAttribute(X_ATTRIBUTE, vertex.x + "");
					pointNode.setAttribute(Y_ATTRIBUTE, vertex.y + "");
					pointNode.setAttribute(Z_ATTRIBUTE, vertex.z + "");
					pointNode.setAttribute(STROKE_ATTRIBUTE, i + "");
					pointNode.setAttribute(ORDER_ATTRIBUTE, j + "");
				}
			}
		}
		
	}

}
