package selveria.c3d.graphics.core.scene;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.INavigationMode;
import com.selveria.c3d.graphics.core.sampling.I3DSamplingManager;
import com.selveria.c3d.graphics.core.scene.C3DRunnable;
import com.selveria.c3d.graphics.core.scene.CRunnable;
import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLAutoDrawable;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Custom implementation of the animator interface for JOGL OpenGL.
 */
public class C3DAnimator implements GLAnimatorControl
{

   /**
    * lock guards the refresh flags and the loop's wait/notify. commandLock guards only the
    * commands list.
    */
   private Object lock = new Object();
   private Object commandLock = new Object();
   private boolean stepping = false;
   private volatile boolean animate = false;
   private INavigationMode navigation = null;
   private boolean navigationRefreshAnimation = false;
   private boolean samplingRefresh = false;
   private volatile Thread animThread = null;
   private volatile boolean shouldStop = false;
   private ArrayList<CRunnable> commands = new ArrayList<CRunnable>(3);
   private volatile boolean renderAnimate = false;
   private I3DCamera camera;
   private IContextObject samplingManager;

   public C3DAnimator(GLAutoDrawable drawable, IContextManager contextManager)
   {
      this.drawable = drawable;

      this.camera = (I3DCamera)contextManager.getContextObject("3D_CAMERA").getObject();
      this.samplingManager = contextManager.getContextObject("3D_SAMPLING_MANAGER");
   }

   public C3DAnimator(GLAutoDrawable drawable, IContextObject component, I3DCamera camera, IContextObject samplingManager)
   {
      this.drawable = drawable;

      this.camera = camera;
      this.samplingManager = samplingManager;
   }

   @Override
   public synchronized boolean start()
   {
      if(isStarted())
      {
         return false;
      }

      // The thread is named after the caller, for example "main - 3DAnimator".
      animThread = new Thread(new C3DAnimatorAction(), Thread.currentThread().getName() + " - 3DAnimator");
      getThread().setPriority(Thread.NORM_PRIORITY);
      animThread.start();

      return true;
   }

   @Override
   public synchronized boolean isStarted()
   {
      return (animThread != null);
   }

   /**
    * Has no effect before start(). Setting stepping makes the loop draw at least one frame even
    * when no other flag is set.
    */
   public synchronized void refresh()
   {
      if(!isStarted())
      {
         return;
      }

      try
      {
         // Signal animation thread so it can animate.
         synchronized(lock)
         {
            stepping = true;
            lock.notify();
         }
      }
      catch (final Exception e)
      {
         // Something must have gone wrong. Animation should be paused soon, so
         // don't do anything.
      }
   }

   @Override
   public synchronized boolean resume()
   {
      // Fail if thread is not running and should be running.
      if(!isStarted() || (isStarted() && !isPaused()))
      {
         return false;
      }

      // Wakes the waiting thread so it can begin animating as soon as a
      // time slice becomes available.
      synchronized(lock)
      {
         animate = true;
         lock.notify();
      }

      return true;
   }

   // Method that starts rendering continuously.
   // <br/><b>Details:</b> continuously calls display() on this.drawable.
   // <br/><b>TODO:</b> Update pause() and resume() methods to handle this state.
   public synchronized boolean startRenderAnimate()
   {
      // While renderAnimate is true the loop never waits, so display() runs back to back.
      synchronized(lock)
      {
         renderAnimate = true;
         lock.notify();

         return true;
      }
   }

   // Method that stops rendering continuously.
   // <br/><b>TODO:</b> Update pause() and resume() methods to handle this state.
   public synchronized boolean stopRenderAnimate()
   {
      synchronized(lock)
      {
         renderAnimate = false;
         lock.notify();

         return true;
      }
   }

   /**
    * Not synchronized on this, unlike start(), refresh() and resume(). Clearing
    * navigationRefreshAnimation stops navigation-driven frames as well.
    */
   @Override
   public boolean pause()
   {
      // Failure cases are if the thread isn't running, or is currently paused.
      if(!isStarted() || (isStarted() && isPaused()))
      {
         return false;
      }

      // Signal the animation thread to pause.
      synchronized(lock)
      {
         navigationRefreshAnimation = false;
         animate = false;
         lock.notify();

         return true;
      }
   }

   @Override
   public boolean isAnimating()
   {
      return isStarted() && !isPaused();
   }

   public boolean isNavigating()
   {
      // Updated by the loop after each frame while a navigation is set.
      return navigationRefreshAnimation;
   }

   /**
    * Render the target object a number of times continuously.
    * 
    * @param nCalls
    */
   public void animate(int nCalls)
   {
      // Draws on the caller's thread, not the animation thread. An nCalls of 0 or less draws
      // nothing.
      for(int i = 0; i < nCalls; i++)
      {
         drawable.display();
      }
   }

   /**
    * Set the navigation. While a navigation is set, the animation thread
    * keeps refreshing as long as the camera continues navigating.
    * 
    * @param navigation
    */
   public void setNavigation(INavigationMode navigation)
   {
      this.navigation = navigation;
   }

   /**
    * Invoke a command on the drawable's OpenGL thread.
    * 
    * @param glCommand
    * @param waitUntilDone
    */
   public void executeGLCommand(C3DRunnable glCommand, boolean waitUntilDone)
   {
      // With waitUntilDone true, the caller blocks until the command has run on the GL thread.
      this.drawable.invoke(waitUntilDone, glCommand);
   }

   /**
    * Execute a particular CRunnable command and force a draw call.
    * 
    * @param command
    *           - Command to execute.
    */
   public synchronized void executeCommand(CRunnable command)
   {
      // Commands are dropped without notice while the drawable is not realized.
      if(!drawable.isRealized())
      {
         return;
      }

      synchronized(commandLock)
      {
         commands.add(command);
      }
      // The queued command runs on the animation thread the next time it wakes from wait(),
      // followed by a frame.
      refresh();
   }

   @Override
   public boolean isPaused()
   {
      return !animate;
   }

   @Override
   public boolean stop()
   {
      // Returns true as soon as the flag is set. The thread may still be running and exits only
      // after finishing its current iteration.
      if(animThread == null)
      {
         return false;
      }

      shouldStop = true;

      // If we are paused we must wake the thread to get it to stop.
      if(isPaused())
      {
         // A waiting thread never sees shouldStop, so it is woken. It still draws one frame before
         // re-checking the loop condition.
         resume();
      }

      return true;
   }

   /**
    * Cleared by remove(); the loop calls display() on it without a null check.
    */
   public GLAutoDrawable drawable;

   @Override
   public Thread getThread()
   {
      return animThread;
   }

   public long getCurrentTime()
   {
      // Timing and FPS queries all return 0, and the related setters do nothing.
      return 0;
   }

   public long getDuration()
   {
      return 0;
   }

   @Override
   public long getFPSStartTime()
   {
      return 0;
   }

   @Override
   public float getLastFPS()
   {
      return 0;
   }

   @Override
   public long getLastFPSPeriod()
   {
      return 0;
   }

   @Override
   public long getLastFPSUpdateTime()
   {
      return 0;
   }

   public long getStartTime()
   {
      return 0;
   }

   @Override
   public float getTotalFPS()
   {
      return 0;
   }

   @Override
   public long getTotalFPSDuration()
   {
      return 0;
   }

   @Override
   public int getTotalFPSFrames()
   {
      return 0;
   }

   public int getTotalFrames()
   {
      return 0;
   }

   @Override
   public GLAnimatorControl.UncaughtExceptionHandler getUncaughtExceptionHandler()
   {
      return null;
   }

   @Override
   public int getUpdateFPSFrames()
   {
      return 0;
   }

   public void resetCounter()
   {
   }

   @Override
   public void resetFPSCounter()
   {
   }

   @Override
   public void setUncaughtExceptionHandler(GLAnimatorControl.UncaughtExceptionHandler ueh)
   {
   }

   @Override
   public void setUpdateFPSFrames(int frames, PrintStream out)
   {
   }

   @Override
   public void remove(GLAutoDrawable drawable)
   {
      // Only clears the field if the same instance is passed.
      if(this.drawable == drawable)
      {
         this.drawable = null;
      }
   }

   @Override
   public void add(GLAutoDrawable drawable)
   {
   }

   /**
    * Internal class that implements the animation thread's main loop.
    */
   private class C3DAnimatorAction implements Runnable
   {

      public C3DAnimatorAction()
      {
      }

      @Override
      public void run()
      {
         try
         {
            // Animation loop.
            while(!shouldStop)
            {
               // Keep drawing while there is something to refresh, otherwise
               // wait until signalled.
               synchronized(lock)
               {
                  // Any set flag skips the wait, so frames follow each other immediately.
                  if(stepping || animate || samplingRefresh || navigationRefreshAnimation || renderAnimate)
                  {
                  }
                  else
                  {
                     // Queued commands run only on this branch. While a flag keeps the loop busy,
                     // commands wait until the loop next sleeps and wakes.
                     lock.wait();

                     // Runs requested commands.
                     // <br/><b>Details:</b> These are commands that require an OpenGL thread to run,
                     // added through C3DAnimator.executeCommand(CRunnable).
                     synchronized(commandLock)
                     {
                        if(commands.size() != 0)
                        {
                           for(Iterator<CRunnable> itr = commands.iterator(); itr.hasNext();)
                           {
                              CRunnable command = itr.next();
                              command.run();
                           }
                           commands.clear();
                        }
                     }
                  }

                  // display() runs while holding lock, so refresh(), pause() and the
                  // render-animate methods block until the frame is done.
                  drawable.display();

                  // Decide whether another frame needs to be painted.
                  if(navigation != null)
                  {
                     final boolean refresh = navigationRefreshAnimation;
                     // The previous value is kept so that the moment navigation stops can be
                     // detected.
                     navigationRefreshAnimation = camera.continueNavigation();

                     // Get a resample from the sampling manager too.
                     samplingRefresh = ((I3DSamplingManager) samplingManager.getObject()).isSampled();

                     // Navigation just ended (true before, false now) with no resample pending, so
                     // one extra frame is forced.
                     if(!samplingRefresh && !navigationRefreshAnimation && refresh)
                     {
                        samplingRefresh = true;
                     }
                  }
                  else
                  {
                     // isSampled() also clears the sampling manager's counter and may fire
                     // end-of-scene-generation events.
                     samplingRefresh = ((I3DSamplingManager) samplingManager.getObject()).isSampled();
                  }

                  // Cleared after each frame so one refresh() yields one frame.
                  stepping = false;
               }
            }
         }
         catch (final Exception e)
         {
            System.out.println("Animator Exception");
            e.printStackTrace();
         }
         finally
         {
            // An exception also ends the loop. Clearing animThread makes isStarted() false so
            // start() can create a new thread.
            animThread = null;
         }
      }
   }
}
