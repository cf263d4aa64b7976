/*
 * A transaction payload that serializes one CAnnotation to and from an annotation XML element
 * using Simple XML. The annotation field is transient. Private getter and setter pairs marked
 * @Attribute or @Element map its id, author, summary, location, color, label, comment, pin, view
 * vectors, redlines and dimensions. A separate properties map feeds both the properties and
 * cameraview elements. Every setter except the id setter writes into an annotation that must
 * already exist. Size, alpha and description are cached so they reach the label, comment or pin
 * whichever is read first.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CCommentObject;
import selveria.c3d.graphics.core.annotation.base.CDimensionObject;
import selveria.c3d.graphics.core.annotation.base.CLabelObject;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CRedLinesObject;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CColor3f;

import java.util.ArrayList;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.Convert;

@Root(name = "annotation")
public class CCloudTransactionAnnotationData extends ICloudTransactionData
{
	/**
	 * An optional attribute carried alongside the annotation; it is not applied to the annotation
	 * itself.
	 */
	@Attribute(name = "action", required = false)
	private String action;
	@Transient
	private CAnnotation annotation;
	@Transient
	private String linkedClass;
	@Transient
	private String linkedInstance;
	/**
	 * Transient map that is written and read through the properties and cameraview elements.
	 */
	@Transient
	private HashMap<String, Object> properties = new HashMap<String, Object>();
	public final static String SIZE_ATTRIBUTE = "size";
	public final static String ALPHA_ATTRIBUTE = "alpha";
	public final static String DESCRIPTION_NODE = "description";
	public final static String DIMENSION_NODE = "dimension";
	public final static String PROPERTIES_NODE = "properties";
	public final static String LINKED_CLASS_NODE ="linkedClass";
	public final static String LINKED_INSTANCE_NODE ="linkedInstance";
	public final static String VP_NODE ="vp";
	public final static String VU_NODE ="vu";
	public final static String PR_NODE ="pr";
	public final static String FOV_NODE ="fov";
	public final static String CAMERA_VIEW_NODE ="cameraview";
	/**
	 * This field and the two below hold values read from XML, and stay null until they are read.
	 * setLabel, setComment and setPin apply them when those objects arrive later.
	 */
	@Transient
	Integer size = null;
	@Transient
	Float alpha = null;
	@Transient
	String desc = null;
	
	public CAnnotation getAnnotation()
	{
		return annotation;
	}

	public void setAnnotation(CAnnotation annotation)
	{
		this.annotation = annotation;
	}

	public void setLinkToInstance(String className, String instanceName)
	{
		this.linkedClass = className;
		this.linkedInstance = instanceName;
	}

	public HashMap<String, Object> getProperties()
	{
		return properties;
	}

	public void setProperties(HashMap<String, Object> properties)
	{
		this.properties = properties;
	}

	
	/**
	 * Needs at least five values, or an ArrayIndexOutOfBoundsException is thrown. The entries are
	 * added to the existing map, replacing any values under the same keys.
	 */
	public void setProperties(Object[] cameraViewValues){//index 0 : properties, 1: vp, 2: vu, 3: pr, 4: fov
		properties.put(PROPERTIES_NODE, cameraViewValues[0]);
		properties.put(VP_NODE, cameraViewValues[1]);
		properties.put(VU_NODE, cameraViewValues[2]);
		properties.put(PR_NODE, cameraViewValues[3]);
		properties.put(FOV_NODE, cameraViewValues[4]);
	}
	@Override
	public CCloudTransactionType getType()
	{
		return CCloudTransactionType.ANNOTATION_TYPE;
	}

	/**
	 * Required on write; the annotation must be set before serializing.
	 */
	@Attribute(name = "id")
	private String getAnnotaionID()
	{
		return annotation.getId();
	}

	/**
	 * When the annotation does not exist yet, this creates it from the id. That is why the other
	 * setters, which dereference the annotation, depend on it.
	 */
	@Attribute(name = "id")
	private void setAnnotaionID(String id)
	{
		if (annotation == null)
		{
			annotation = new CAnnotation(id);
		} else
		{
			annotation.setId(id);
		}
	}

	/**
	 * Written as an attribute of a dimension child element. The first non-null source wins, in the
	 * order label, comment, pin. For example, a label of size 3 with a pin of size 5 writes 3.
	 * Returns null if none of them exists, which leaves the optional attribute out.
	 */
	@Attribute(name = SIZE_ATTRIBUTE, required = false)
	@Path(DIMENSION_NODE + "/")
	private Integer getSize()
	{
		if(annotation.getLabel() != null)
			return annotation.getLabel().getSize();
		if(annotation.getComment() != null)
			return annotation.getComment().getSize();
		if(annotation.getPinAnnotation() != null)
			return annotation.getPinAnnotation().getSize();
		return null;
	}
	
	/**
	 * Caches the value, then pushes it to every sub-object that already exists. Sub-objects set
	 * later get it from the cache in their own setter.
	 */
	@Attribute(name = SIZE_ATTRIBUTE, required = false)
	@Path(DIMENSION_NODE + "/")
	private void setSize(Integer size){	
		this.size = size;
		if(annotation.getLabel() != null)
			annotation.getLabel().setSize(this.size);
		if(annotation.getComment() != null)
			annotation.getComment().setSize(this.size);
		if(annotation.getPinAnnotation() != null)
			annotation.getPinAnnotation().setSize(this.size);	
	}
	
	/**
	 * Uses the same label, comment, pin precedence as getSize.
	 */
	@Attribute(name = ALPHA_ATTRIBUTE, required = false)
	@Path(DIMENSION_NODE + "/")
	private Float getAlpha(){
		if(annotation.getLabel() != null)
			return annotation.getLabel().getAlpha();
		if(annotation.getComment() != null)
			return annotation.getComment().getAlpha();
		if(annotation.getPinAnnotation() != null)
			return annotation.getPinAnnotation().getAlpha();
		return null;
	}
	
	/**
	 * Uses the same cache-then-push pattern as setSize.
	 */
	@Attribute(name = ALPHA_ATTRIBUTE, required = false)
	@Path(DIMENSION_NODE + "/")
	private void setAlpha(Float alpha){	
		this.alpha = alpha;
		if(annotation.getLabel() != null)
			annotation.getLabel().setAlpha(this.alpha);
		if(annotation.getComment() != null)
			annotation.getComment().setAlpha(this.alpha);
		if(annotation.getPinAnnotation() != null)
			annotation.getPinAnnotation().setAlpha(this.alpha);	
	}
	
	/**
	 * Reads the label text, the comment text or the pin description, in that order of precedence.
	 */
	@Element(name = DESCRIPTION_NODE, required = false)
	private String getDescription(){
		if(annotation.getLabel() != null)
			return annotation.getLabel().getText();
		if(annotation.getComment() != null)
			return annotation.getComment().getText();
		if(annotation.getPinAnnotation() != null)
			return annotation.getPinAnnotation().getDescription();
		return null;
	}
	
	/**
	 * Stores the value in desc so a label, comment or pin read later also receives it.
	 */
	@Element(name = DESCRIPTION_NODE, required = false)
	private void setDescription(String description){
		this.desc = description;
		if(annotation.getLabel() != null)
			annotation.getLabel().setText(this.desc);
		if(annotation.getComment() != null)
			annotation.getComment().setText(this.desc);
		if(annotation.getPinAnnotation() != null)
			annotation.getPinAnnotation().setDescription(this.desc);	
	}
	@Element(name =LINKED_CLASS_NODE,required = false)
	public String getLinkedClass()
	{
		return linkedClass;
	}
	
	@Element(name = LINKED_CLASS_NODE,required = false)
	public void setLinkedClass(String linkedClass)
	{
		this.linkedClass = linkedClass;
	}

	@Element(name = LINKED_INSTANCE_NODE,required = false)
	public String getLinkedInstance()
	{
		return linkedInstance;
	}

	@Element(name = LINKED_INSTANCE_NODE,required = false)
	public void setLinkedInstance(String linkedInstance)
	{
		this.linkedInstance = linkedInstance;
	}
	
	/**
	 * Author and summary have no required=false, so both must be present when reading.
	 */
	@Element(name = "annotationauthor")
	private String getAnnotaionAuthor()
	{
		return annotation.getAuthor();
	}

	@Element(name = "annotationauthor")
	private void setAnnotaionAuthor(String author)
	{
		annotation.setAuthor(author);
	}

	@Element(name = "summary")
	private String getSummary()
	{
		return annotation.getSummary();
	}

	@Element(name = "summary")
	private void setSummary(String summary)
	{
		annotation.setSummary(summary);
	}

	/**
	 * Location and color are required elements converted by their own converters.
	 */
	@Element(name = "location")
	@Convert(XYZConverter.class)
	private CVector3f getLocation()
	{
		return annotation.getLocation();
	}

	@Element(name = "location")
	@Convert(XYZConverter.class)
	private void setLocation(CVector3f location)
	{
		annotation.setLocation(location);
	}

	@Element(name = "color")
	@Convert(Color3FConverter.class)
	private CColor3f getColor()
	{
		return annotation.getColor();
	}

	@Element(name = "color")
	@Convert(Color3FConverter.class)
	private void setColor(CColor3f color)
	{
		annotation.setColor(color);
	}

	@Element(name = "label", required = false)
	@Convert(LabelConverter.class)
	private CLabelObject getLabel()
	{
		return annotation.getLabel();
	}

	/**
	 * Applies any size, description or alpha that was already read before storing the label, so
	 * attribute order in the XML does not matter.
	 */
	@Element(name = "label", required = false)
	@Convert(LabelConverter.class)
	private void setLabel(CLabelObject label)
	{
		if(size != null)
			label.setSize(size);
		if(desc != null)
			label.setText(desc);
		if(alpha != null)
			label.setAlpha(alpha);
		
		annotation.setLabel(label);
	}

	@Element(name = "comment", required = false)
	@Convert(CommentConverter.class)
	private CCommentObject getComment()
	{
		return annotation.getComment();
	}

	/**
	 * Uses the same cached-value handling as setLabel, applied to the comment.
	 */
	@Element(name = "comment", required = false)
	@Convert(CommentConverter.class)
	private void setComment(CCommentObject comment)
	{
		if(size != null)
			comment.setSize(size);
		if(desc != null)
			comment.setText(desc);
		if(alpha != null)
			comment.setAlpha(alpha);
		
		annotation.setComment(comment);
	}

	@Element(name = "pin", required = false)
	@Convert(PinConverter.class)
	private CPinAnnotationObject getPin()
	{
		return annotation.getPinAnnotation();
	}

	/**
	 * Uses the same cached-value handling, but the description goes to the pin's description field
	 * rather than a text field.
	 */
	@Element(name = "pin", required = false)
	@Convert(PinConverter.class) 
	private void setPin(CPinAnnotationObject pin)
	{
		if(size != null)
			pin.setSize(size);
		if(desc != null)
			pin.setDescription(desc);
		if(alpha != null)
			pin.setAlpha(alpha);
		
		annotation.setPinAnnotation(pin);
	}

	/**
	 * Boxes the float array into a list for XYZFloatListConverter. A null array returns null, so
	 * the optional element is omitted.
	 */
	@Element(name = "right", required = false)
	@Convert(XYZFloatListConverter.class)
	private ArrayList<Float> getRight()
	{
		float temp[] = annotation.getRight();
		if(temp == null)
			return  null;
		ArrayList<Float> right = new ArrayList<Float>();
		for (float f : temp)
		{
			right.add(f);
		}
		return right;
	}

	/**
	 * A null list is ignored, which keeps any existing right vector. Otherwise the list is copied
	 * into a float array of the same length, for example [1.0, 0.0, 0.0] becomes float[3].
	 */
	@Element(name = "right", required = false)
	@Convert(XYZFloatListConverter.class)
	private void setRight(ArrayList<Float> right)
	{
		float[] temp;
		if(right == null)
			return ;
		
		temp = new float[right.size()];
		int i = 0;
		for (float val : right)
		{
			temp[i++] = val;
		}
		annotation.setRight(temp);
	}

	/**
	 * Uses the same array-to-list conversion as getRight, for the look vector.
	 */
	@Element(name = "look", required = false)
	@Convert(XYZFloatListConverter.class)
	private ArrayList<Float> getLook()
	{
		float temp[] = annotation.getLook();
		if(temp == null)
			return  null;
		ArrayList<Float> look = new ArrayList<Float>();
		for (float f : temp)
		{
			look.add(f);
		}
		return look;
	}

	/**
	 * Uses the same null handling and copy as setRight, for the look vector.
	 */
	@Element(name = "look", required = false)
	@Convert(XYZFloatListConverter.class)
	private void setLook(ArrayList<Float> look)
	{
		float[] temp;
		if(look == null)
			return ;
		
		temp = new float[look.size()];
		int i = 0;
		for (float val : look)
		{
			temp[i++] = val;
		}
		annotation.setLook(temp);
	}

	/**
	 * Uses the same array-to-list conversion as getRight, for the up vector.
	 */
	@Element(name = "up", required = false)
	@Convert(XYZFloatListConverter.class)
	private ArrayList<Float> getUp()
	{
		
		float temp[] = annotation.getUp();
		if(temp == null)
			return  null;
		ArrayList<Float> up = new ArrayList<Float>();
		for (float f : temp)
		{
			up.add(f);
		}
		return up;
	}

	/**
	 * Uses the same null handling and copy as setRight, for the up vector.
	 */
	@Element(name = "up", required = false)
	@Convert(XYZFloatListConverter.class)
	private void setUp(ArrayList<Float> up)
	{
		float[] temp;
		if(up == null)
			return ;

		temp = new float[up.size()];
		int i = 0;
		for (float val : up)
		{
			temp[i++] = val;
		}
		annotation.setUp(temp);
	}

	@Element(name = "redlines", required = false)
	@Convert(CRedLinesObjectConverter.class)
	private CRedLinesObject getRedLines()
	{
		return annotation.getRedLines();
	}

	@Element(name = "redlines", required = false)
	@Convert(CRedLinesObjectConverter.class)
	private void setRedLines(CRedLinesObject redLines)
	{
		annotation.setRedLines(redLines);
	}

	@Element(name = "dimensions", required = false)
	@Convert(CDimensionObjectConverter.class)
	private CDimensionObject getDimension()
	{
		return annotation.getDimension();
	}

	@Element(name = "dimensions", required = false)
	@Convert(CDimensionObjectConverter.class)
	private void setDimension(CDimensionObject dimension)
	{
		annotation.setDimension(dimension);
	}

	/**
	 * Returns the same map as getCameraView, so both elements are written from one set of entries.
	 */
	@Element(name = PROPERTIES_NODE, required = false)
	@Convert(PropertiesConverter.class)
	private HashMap<String, Object> getAnnotationProperties()
	{
		return properties;
	}

	@Element(name = PROPERTIES_NODE, required = false)
	@Convert(PropertiesConverter.class)
	private void setAnnotationProperties(HashMap<String, Object> properties)
	{
		// Merges into the existing map instead of replacing it, so entries from the properties and
		// cameraview elements build up in one map.
		this.properties.putAll(properties);
	}
	
	@Element(name = CAMERA_VIEW_NODE, required = false)
	@Convert(CamerViewConverter.class)
	private HashMap<String, Object> getCameraView()
	{
		return properties;
	}
	
	@Element(name = CAMERA_VIEW_NODE, required = false)
	@Convert(CamerViewConverter.class)
	private void setCameraView(HashMap<String, Object> views)
	{
		// Also merges into the shared map; a key read from both elements keeps whichever value is
		// merged last.
		this.properties.putAll(views);
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	
};
