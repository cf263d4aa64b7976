/*
 * Registers a listener with the exception manager during init, but only when both the project
 * manager and the exception manager are found in the application context. The listener answers
 * false to both callbacks and takes no other action.
 */
package selveria.c3d.core.project;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.exception.IExceptionManagerListener;

public class CProjectCloseOnError extends CAppObject {
   
   private IContextObject projectManager = null;
   private IContextObject exceptionManager = null;
   
   public CProjectCloseOnError () {
      super();
   }
   
   public void init () throws Exception {
      super.init();
      
      projectManager = this.getContextObject("PROJECT_MANAGER");
      exceptionManager = this.getContextObject("EXCEPTION_MANAGER");
      
      // If either lookup returns null, no listener is added and init still completes without an
      // error.
      if (projectManager != null && exceptionManager!= null) {
         CloseProjectOnError closeOnError = new CloseProjectOnError();
         ((IExceptionManager)exceptionManager.getObject()).addExceptionManagerListener(closeOnError);
      }
   }
   
   
   class CloseProjectOnError implements IExceptionManagerListener {
      boolean projectOnClose = false;
      public boolean checkForConnectionError(Exception e) {
         return false;
      }

      public boolean exceptionThrown(Exception e) {
         return false;
      }

  }

}
