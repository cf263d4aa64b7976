/*
 * Describes one change reported by the annotation manager: a type code from the constants below,
 * plus, when given, the annotation concerned and extra string-array properties.
 */
package selveria.c3d.graphics.core.annotation.base;

import java.util.Vector;

public class CAnnotationManagerEvent {

  //Constants
  public static final int ANNOTATION_ADDED = 1;
  public static final int ANNOTATION_REMOVED = 2;
  public static final int ANNOTATION_MODIFIED = 3;
  public static final int ANNOTATIONS_LOADED = 4;

  // Private data
  private int type;
  private CAnnotation annotation;
  private Vector<String[]> additionalProperties;

  // Public constructor

  public CAnnotationManagerEvent(int type) {
    // Leaves annotation and additionalProperties null, so listeners must check for null before
    // using them.
    this.type = type;
  }

  public CAnnotationManagerEvent(int type, CAnnotation annotation,
                                 Vector<String[]> additionalProperties) {
    this.type = type;
    this.annotation = annotation;
    // Keeps the given vector itself, so later changes made by the sender show through
    // getAdditionalProperties.
    this.additionalProperties = additionalProperties;
  }

  // Set & Get methods

  public int getType() {
    return type;
  }

  public CAnnotation getAnnotation() {
    return annotation;
  }

  public Vector<String[]> getAdditionalProperties() {
    return additionalProperties;
  }

}
