/*
 * Base class for a scene manager that holds the GL window, the scene size, the camera and the
 * animator. init resolves 3D_CAMERA and THREAD_MANAGER and throws CObjectMissingException naming
 * whichever is absent. GL event listeners registered before glWindow exists are queued in
 * addToGLWindowList, and removals made before then take them back out of that queue. Nothing in
 * this class assigns glWindow, width, height, animator or oglES2Capable; they are protected so
 * subclasses can set them.
 */
package selveria.c3d.graphics.core.scene;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLEventListener;

import java.util.ArrayList;

public abstract class C3DAbstractSceneManager extends CAppObject implements I3DSceneManager
{
   /**
    * Holds GL event listeners added while glWindow is still null, with room for three before it
    * grows.
    */
   protected ArrayList<GLEventListener> addToGLWindowList = new ArrayList<GLEventListener>(3);
   protected GLWindow glWindow = null;

   protected int width = 0;
   protected int height = 0;

   protected IContextObject camera;

   protected boolean oglES2Capable = false;

   protected C3DAnimator animator;

   public C3DAbstractSceneManager()
   {
      super();
   }

   /**
    * Get the width of the scene
    * 
    * @return int
    */
   @Override
   public int getSceneWidth()
   {
      return this.width;
   }

   /**
    * Get the height of the scene
    * 
    * @return int
    */
   @Override
   public int getSceneHeight()
   {
      return this.height;
   }

   @Override
   public void init() throws Exception
   {
      super.init();

      this.camera = this.getContextObject("3D_CAMERA");
      if(this.camera == null)
      {
         final CObjectMissingException er = new CObjectMissingException();
         // The name given to the exception is a label for the error, not the key used for the
         // lookup; compare "Thread Manager" below.
         er.setObjectName("3D_CAMERA");

         throw (er);
      }
      this.threadManager = this.getContextObject("THREAD_MANAGER");
      if(this.threadManager == null)
      {
         final CObjectMissingException er = new CObjectMissingException();
         er.setObjectName("Thread Manager");

         throw (er);
      }
   }

   protected IContextObject threadManager;

   @Override
   public void start() throws Exception
   {
      super.start();
   }

   // Listeners added before the window exists are kept until it is created.
   @Override
   public void addGLEventListener(final GLEventListener eventlistener)
   {
      if(this.glWindow == null)
      {
         this.addToGLWindowList.add(eventlistener);
      }
      else
      {
         this.glWindow.addGLEventListener(eventlistener);
      }
   }

   @Override
   public void removeGLEventListener(final GLEventListener eventlistener)
   {
      // Mirrors addGLEventListener: before the window exists, the listener is taken out of the
      // pending list instead.
      if(this.glWindow == null)
      {
         this.addToGLWindowList.remove(eventlistener);
      }
      else
      {
         this.glWindow.removeGLEventListener(eventlistener);
      }
   }

   @Override
   public void addGLMouseListener(final MouseListener mouse)
   {
      // Unlike GL event listeners, a mouse listener added before the window exists is not queued;
      // it is dropped. Index 0 puts it first in the window's mouse listener list.
      if(this.glWindow != null)
      {
         this.glWindow.addMouseListener(0, mouse);
      }
   }

   @Override
   public void removeGLMouseListener(final MouseListener mouse)
   {
      this.glWindow.removeMouseListener(mouse);
   }

   @Override
   public void addGLKeyListener(final KeyListener key)
   {
      if(this.glWindow != null)
      {
         // The key listener is inserted at position 1 in the window's key listener list rather
         // than appended; it is dropped if the window does not exist yet.
         this.glWindow.addKeyListener(1, key);
      }
   }

   @Override
   public void removeGLKeyListener(final KeyListener key)
   {
      this.glWindow.removeKeyListener(key);
   }

   @Override
   public boolean isOglES2Capable()
   {
      return this.oglES2Capable;
   }

   @Override
   public Object getComponent()
   {
      // This base class has no component to expose.
      return null;
   }
}
