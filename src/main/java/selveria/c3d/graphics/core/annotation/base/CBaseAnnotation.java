/*
 * Base for annotation components. It adds a link to the container that holds the annotation and
 * makes subclasses supply an author and a go-to action.
 */
package selveria.c3d.graphics.core.annotation.base;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;

public abstract class CBaseAnnotation extends CComponent {

    private static final long serialVersionUID = 1L;
    /**
     * Set by CAnnotationContainer.setAnnotation and null until then.
     */
    private CContainer container;

   
    public CBaseAnnotation(String componentId) {
        super(componentId);
    }
    

    public CContainer getContainer() {
        return container;
    }
    

    public void setContainer(CContainer container) {
        this.container = container;
    }
    
    public abstract void goToAnnotation();
    
    public abstract String getAuthor();
    
}
