/*
 * Wraps a single CAnnotation as a scene container. setAnnotation links the two both ways: it
 * copies the annotation's classId and makes this container the annotation's container. Property
 * changes go to the base container first and then trigger an animator refresh.
 */
package selveria.c3d.graphics.core.annotation.base;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;

public class CAnnotationContainer extends CContainer {

  private static final long serialVersionUID = 1L;

  private CAnnotation annotation = null;
  private I3DSceneAnimator animator;

  public CAnnotationContainer(String id) {
    super(id);
  }

  public void setAnimator(I3DSceneAnimator animator) {
    this.animator = animator;
  }

  /**
   * a must be non-null. classId is copied only once, so a later setClassId on the annotation is
   * not reflected here.
   */
  public void setAnnotation(CAnnotation a) {
    annotation = a;
    this.classId = a.getClassId();
    annotation.setContainer(this);
  }

  public String getSummary() {
    if (annotation != null)
      return annotation.getSummary();
    return null;
  }

  public String getType() {
    if (annotation != null) {
      // A label wins over a comment when both are set, and every other kind returns null.
      if (annotation.getLabel() != null)
        return "Label";
      else if (annotation.getComment() != null)
        return "Comment";
    }
    return null;
  }

  @Override
  public CBoundingBox getBoundingBox() {

    return super.getBoundingBox();
  }

  public boolean isEmpty() {
    return (annotation == null);
  }

  @Override
  public void setProperty(String propName, Object properties) {
    // setAnimator must have been called first, because animator is used without a null check.
    super.setProperty(propName, properties);
    animator.refresh();
  }

  public CAnnotation getAnnotation() {
    return annotation;
  }

}
