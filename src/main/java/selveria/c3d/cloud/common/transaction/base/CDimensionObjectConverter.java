/*
 * Converts a dimension to and from an entry child that holds vertex1 and vertex2 elements. It
 * hands each vertex's x, y and z attributes to a shared XYZConverter, so both sides depend on the
 * same nesting and element names.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.annotation.base.CDimensionObject;
import selveria.c3d.graphics.core.common.CVector3f;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class CDimensionObjectConverter implements Converter<CDimensionObject> {
	
	private static final String ENTRY_NODE = "entry";
	/**
	 * Stateless and shared, so it serves both vertices and both directions.
	 */
	private static final XYZConverter locationConverter = new XYZConverter();
	private static final String VERTEX1_NODE = "vertex1";
	private static final String VERTEX2_NODE = "vertex2";

	@Override
	public CDimensionObject read(InputNode node) throws Exception {
		// Read expects the entry, vertex1, vertex2 nesting that write produces. If the entry child
		// is absent, getNext returns null and the following call throws.
		InputNode dimension = node.getNext(ENTRY_NODE);
		CVector3f vertex1 = locationConverter.read(dimension.getNext(VERTEX1_NODE));
		CVector3f vertex2 = locationConverter.read(dimension.getNext(VERTEX2_NODE));
		return new CDimensionObject(vertex1, vertex2);
	}

	@Override
	public void write(OutputNode node, CDimensionObject value) throws Exception {
		OutputNode dimensionNode = node.getChild(ENTRY_NODE);
		locationConverter.write(dimensionNode.getChild(VERTEX1_NODE), value.getVertex1());
		locationConverter.write(dimensionNode.getChild(VERTEX2_NODE), value.getVertex2());
	}

}
