/*
 * Converts a pin annotation. Type and status go in attributes on the pin element, followed by one
 * child per media item and then a relatedobjects list. Each media child is named after its media
 * type and holds the Base64 bytes as CDATA. Reading walks the children in order and treats each
 * one as media until it meets a relatedobjects or relatedobject element. It then reads relations
 * from that element as annotates links from the annotation whose id is on the parent element.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;

import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class PinConverter implements Converter<CPinAnnotationObject> {
	
	private static final String RELATED_NODES = "relatedobjects";
	private static final String RELATED_NODE = "relatedobject";
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String COMPONENT_ATTRIBUTE = "component";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String STATUS_ATTRIBUTE = "status";

	@Override
	public CPinAnnotationObject read(InputNode node) throws Exception {
		CPinAnnotationObject pinComment = new CPinAnnotationObject();
		pinComment.setClassification(node.getAttribute(TYPE_ATTRIBUTE).getValue());
		pinComment.setStatus(node.getAttribute(STATUS_ATTRIBUTE).getValue());
		
		InputNode media = null;
		// Raw list of decoded byte arrays, kept index-aligned with mediaTyes so that media item i
		// has type i.
		ArrayList mediaData = new ArrayList();
		ArrayList<String> mediaTyes = new ArrayList<String>();
		// Unnamed getNext returns whatever child comes next, so the element name itself becomes
		// the media type; a png element, for example, yields type png. The stop names are compared
		// ignoring case.
		while((media = node.getNext()) != null && !media.getName().equalsIgnoreCase(RELATED_NODES) && !media.getName().equalsIgnoreCase(RELATED_NODE)) {
			String fileType = media.getName();
			mediaTyes.add(fileType);
			// Commons Codec decodes the CDATA text back into the original bytes.
			byte[] attach = Base64.decodeBase64(media.getValue());
			mediaData.add(attach);
		}
		pinComment.setMedia(mediaData);
		pinComment.setMediaTypes(mediaTyes);
		
		// The child that stopped the loop is reused as the container for relations. If the
		// children ran out instead, media is null and no relations are read.
		InputNode relatedObjects = media;
		if(relatedObjects != null) {
			InputNode relatedObject = null;
			while((relatedObject = relatedObjects.getNext(RELATED_NODE)) != null) {
				String childClass = relatedObject.getAttribute(CLASS_ATTRIBUTE).getValue();
				String childComponent = relatedObject.getAttribute(COMPONENT_ATTRIBUTE).getValue();
				// Each relation links class Annotation, with the id from the enclosing element, to
				// the listed class and component, and is typed annotates.
				C3DInstanceRelation relation = new C3DInstanceRelation("Annotation", node.getParent().getAttribute("id").getValue(), childClass, childComponent);
				relation.setType("annotates");
				pinComment.addObjectHeader(relation);
			}
		}
		
		return pinComment;
	}

	@Override
	public void write(OutputNode node, CPinAnnotationObject value) throws Exception {
		node.setAttribute(TYPE_ATTRIBUTE, value.getClassification());
		node.setAttribute(STATUS_ATTRIBUTE, value.getStatus());
		
		ArrayList<String> mediaTypes = value.getMediaTypes();
		// Types and media share indexes: byte array i of getMedia is written under the element
		// named by type i.
		if(mediaTypes != null) {
			for(int i = 0; i < mediaTypes.size(); i++) {
				OutputNode mediaNode = node.getChild(mediaTypes.get(i));
				// Marks the Base64 text to be written as CDATA.
				mediaNode.setData(true);
				mediaNode.setValue(new String(Base64.encodeBase64(value.getMedia().get(i))));
			}
		}
		

		ArrayList<C3DInstanceRelation> relatedComponents = value.getRelations();
		// Writes only each relation's child class and child id, which read turns back into
		// relations. A null list writes nothing.
		if(relatedComponents != null) {
			OutputNode relatedObjectsNode = node.getChild(RELATED_NODES);
			for(C3DInstanceRelation relation : relatedComponents) {
				OutputNode relatedObject = relatedObjectsNode.getChild(RELATED_NODE);
				relatedObject.setAttribute(CLASS_ATTRIBUTE, relation.getChild());
				relatedObject.setAttribute(COMPONENT_ATTRIBUTE, relation.getChildId());
			}
		}
	}
	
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
