/*
 * Callback for receiving CAnnotationListEvent notices, each carrying a type code and class
 * relation.
 */
package selveria.c3d.graphics.annotation.base;

import selveria.c3d.graphics.annotation.common.CAnnotationListEvent;

public interface IAnnotationListListener 
{
	void annotationCreated(CAnnotationListEvent annotationListEvent);
}
