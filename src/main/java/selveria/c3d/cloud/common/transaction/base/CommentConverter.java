/*
 * Converts a comment annotation. Writing lists each related component as a relatedobject element,
 * with class and component attributes, under one relatedobjects element. Reading turns each
 * relatedobject back into an annotates relation from the annotation to that component. The
 * annotation's own id comes from the parent element, so the comment node must sit inside an
 * element that carries an id attribute.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.annotation.base.CCommentObject;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;

import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class CommentConverter implements Converter<CCommentObject> {
	
	private static final String RELATED_NODES = "relatedobjects";
	private static final String RELATED_NODE = "relatedobject";
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String COMPONENT_ATTRIBUTE = "component";
	private static final CCompnentConverter cComponentConverter = new CCompnentConverter();

	@Override
	public CCommentObject read(InputNode node) throws Exception {
		CCommentObject comment = new CCommentObject();
		
		// relatedobjects is optional on read; without it the comment gets no relations.
		InputNode relatedObjects = node.getNext(RELATED_NODES);
		if(relatedObjects != null) {
			InputNode relatedObject = null;
			while((relatedObject = relatedObjects.getNext(RELATED_NODE)) != null) {
				String childClass = relatedObject.getAttribute(CLASS_ATTRIBUTE).getValue();
				String childComponent = relatedObject.getAttribute(COMPONENT_ATTRIBUTE).getValue();
				// Each relation runs from class Annotation, with the id taken from the enclosing
				// element, to the listed class and component.
				C3DInstanceRelation relation = new C3DInstanceRelation("Annotation", node.getParent().getAttribute("id").getValue(), childClass, childComponent);
				relation.setType("annotates");
				comment.addObjectHeader(relation);
			}
		}
		
		return comment;
	}

	@Override
	public void write(OutputNode node, CCommentObject value) throws Exception {
		ArrayList<CComponent> relatedComponents = value.getObjects();
		// A null list writes no relatedobjects element, while an empty list writes an empty one.
		if(relatedComponents != null) {
			OutputNode relatedObjectsNode = node.getChild(RELATED_NODES);
			for(CComponent component : relatedComponents) {
				OutputNode relatedObject = relatedObjectsNode.getChild(RELATED_NODE);
				cComponentConverter.write(relatedObject, component);
			}
		}
	}
	
	/**
	 * Used here only for writing: it puts the component's class id and component id on the given
	 * node.
	 */
	static class CCompnentConverter implements Converter<CComponent> {

		@Override
		public void write(OutputNode node, CComponent value) throws Exception {
			node.setAttribute(CLASS_ATTRIBUTE, value.getClassId());
			node.setAttribute(COMPONENT_ATTRIBUTE, value.getComponentId());
		}

		@Override
		public CComponent read(InputNode node) throws Exception {
			return null;
		}
		
	}

}
