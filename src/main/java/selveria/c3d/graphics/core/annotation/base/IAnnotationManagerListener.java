/*
 * Single-method callback interface that receives a CAnnotationManagerEvent; listeners are added
 * and removed through I3DAnnotationManager.
 */
package selveria.c3d.graphics.core.annotation.base;

public interface IAnnotationManagerListener {
  public void annotationModified(CAnnotationManagerEvent annotationManagerEvent);
}
