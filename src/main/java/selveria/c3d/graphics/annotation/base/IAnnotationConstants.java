/*
 * Constants naming the annotation layout and its enabling properties key.
 */
package selveria.c3d.graphics.annotation.base;

public interface IAnnotationConstants 
{
	String ANNOTATION_LAYOUT_NAME = "Annotations";
	String ANNOTATION_ENABLE_PROPERTIES = "ANNOTATIONPROPERTIES";
}
