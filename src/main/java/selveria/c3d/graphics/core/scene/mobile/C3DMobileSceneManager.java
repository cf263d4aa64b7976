/*
 * Builds and owns a NEWT OpenGL window with a GL2ES2 profile, attaches queued GL listeners, starts
 * an animator on it and keeps the width and height fields in step with the window. On desktop
 * architectures, init builds the window right away with a size, a title and a default navigation
 * mode, and start shows it. Elsewhere, the first getGLWindow call builds it, and a later call
 * rebuilds it and re-initialises the engine if the native window is no longer valid. Background
 * colour changes and animation control reach the engine and animator through the context object
 * and the inner adapter.
 */
package selveria.c3d.graphics.core.scene.mobile;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.navigation.mode.CDefaultNavigationMode;
import selveria.c3d.graphics.core.scene.C3DAbstractSceneManager;
import selveria.c3d.graphics.core.scene.C3DAnimator;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.navigation.INavigationMode;
import com.selveria.c3d.graphics.core.scene.C3DRunnable;
import com.selveria.c3d.graphics.core.scene.CRunnable;
import com.selveria.c3d.graphics.core.scene.I3DMobileSceneManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.event.WindowListener;
import com.jogamp.newt.event.WindowUpdateEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;

import java.awt.Container;

public class C3DMobileSceneManager extends C3DAbstractSceneManager implements I3DMobileSceneManager {

	/**
	 * Set by init from the context; getGLWindow and setBackgroundColor take the rendering engine
	 * from it, so they need init to have run.
	 */
	private IContextObject  renderingEngine;

	/**
	 * The adapter reads the animator field on every call, so it keeps working with the new
	 * animator after getGLWindow rebuilds the window.
	 */
	protected C3DSceneAnimator sceneAnimator = new C3DSceneAnimator();
	//-----------------------------------------------------
	@Override  public void  init() throws Exception {

		super.init();

		// Only desktop builds the window during init; on other architectures it is built lazily by
		// getGLWindow.
		if (CSystemChecker.isDesktopArch()) {

			setupDesktopClient();

		}

		oglES2Capable = true;

		renderingEngine = getContextObject("3D_RENDERING_ENGINE");

	}
	//-----------------------------------------------------
	private void setupMobileClient() {

		/* MOBILE CLIENT  */
		GLCapabilities glCapabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2ES2));
		oglES2Capable = true;
		glWindow =  GLWindow.create(glCapabilities);
		// Buffers are not swapped automatically after each display, so swapping is left to the
		// rendering code.
		glWindow.setAutoSwapBufferMode(false);

		// Listeners queued before the window existed are attached here; the list is then cleared,
		// so a later rebuild attaches only listeners queued after this point.
		for (GLEventListener listener : addToGLWindowList) {
			glWindow.addGLEventListener(listener);
		}

		// -- Pending GLEventListeners have been added to the GLWindow --
		addToGLWindowList.clear();

		//--initialize the animator --
		animator = new C3DAnimator(glWindow, getContext());
		// Until this assignment runs, every C3DSceneAnimator call is a no-op or returns false.
		animator.start();

		//---------------
		glWindow.addWindowListener(new WindowListener() {
			public void windowResized(WindowEvent e) {
				width = glWindow.getWidth();
				height = glWindow.getHeight();
			}
			public void windowMoved(WindowEvent e) {
				width = glWindow.getWidth();
				height = glWindow.getHeight();
			}
			public void windowDestroyNotify(WindowEvent e) {}
			@Override
			public void windowDestroyed(WindowEvent windowEvent) {
			}
			public void windowGainedFocus(WindowEvent e) {}
			public void windowLostFocus(WindowEvent e) {}
			public void windowRepaint(com.jogamp.newt.event.WindowUpdateEvent windowUpdateEvent) {}
		});

		// Registers a key listener whose handlers are all empty.
		glWindow.addKeyListener(new C3DAccelerator());

	}
	//-----------------------------------------------------
	private void setupDesktopClient() {
		GLCapabilities glCapabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2ES2));
		oglES2Capable = true;
		glWindow =  GLWindow.create(glCapabilities);
		glWindow.setAutoSwapBufferMode(false);

		for (GLEventListener listener : addToGLWindowList) {
			glWindow.addGLEventListener(listener);
		}

		// -- Pending GLEventListeners have been added to the GLWindow --
		addToGLWindowList.clear();

		//--initialize the animator --
		animator = new C3DAnimator(glWindow, getContext());
		animator.start();

		//---------------
		glWindow.addWindowListener(new WindowListener() {
			@Override
			public void windowResized(WindowEvent e) {
				width = glWindow.getWidth();
				height = glWindow.getHeight();
			}

			@Override
			public void windowMoved(WindowEvent e) {
				width = glWindow.getWidth();
				height = glWindow.getHeight();
			}

			@Override
			public void windowDestroyNotify(WindowEvent e) {}

			@Override
			public void windowDestroyed(WindowEvent windowEvent) {

			}

			@Override
			public void windowGainedFocus(WindowEvent e) {}

			@Override
			public void windowLostFocus(WindowEvent e) {}

			@Override
			public void windowRepaint(com.jogamp.newt.event.WindowUpdateEvent windowUpdateEvent) {}
		});

		glWindow.addKeyListener(new C3DAccelerator());

		// Unlike the mobile path, the desktop window also gets a fixed 640x480 size, a localised
		// title, and a default navigation mode that receives key and mouse input and drives the
		// animator.
		glWindow.setSize(640, 480);
		String LS = CI18n.getString("C3D Mobile Viewer");
		glWindow.setTitle(LS);

		INavigationMode navigationMode = new CDefaultNavigationMode();

		navigationMode.setContext(context);
		navigationMode.setEnabled(true);
		addGLKeyListener(navigationMode);
		addGLMouseListener(navigationMode);
		animator.setNavigation(navigationMode);
	}
	//---------------------------------------------------
	@Override  public void  start() throws Exception {

		super.start();

		if (CSystemChecker.isDesktopArch()) {
			// On other architectures the window is neither created nor shown here.
			glWindow.setVisible(true);
		}
	}
	@Override
	public GLWindow getGLWindow()
	{
		// Three cases: no window yet builds one; a window whose native resources are gone has its
		// animator stopped, is destroyed and rebuilt, and the engine is re-initialised; otherwise
		// the existing window is returned unchanged.
		if (glWindow == null)
		{
			// -- MOBILE CLIENT SETUP --
			setupMobileClient();
		}
		else if (!glWindow.isNativeValid())
		{
			// -- Setting up the client again --
			animator.stop();
			glWindow.destroy();
			setupMobileClient();

			// -- Re-initiating the 3D engine --
			try {
				// A failing engine re-initialisation is only printed, and the rebuilt window is
				// still returned.
				I3DRenderingEngine engine =  (I3DRenderingEngine)renderingEngine.getObject();
				engine.reInitEngine();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return glWindow;
	}

	@Override
	public void setBackgroundColor(float[] backgroundColor)
	{
		try {
			I3DRenderingEngine engine = (I3DRenderingEngine)renderingEngine.getObject();
			// Takes 0–255 components and needs at least three of them; for example {255, 128, 0}
			// becomes {1.0, about 0.502, 0.0, 1.0}, with alpha fixed at 1. A shorter array throws,
			// and the exception is caught and printed below.
			engine.getEngineState().backColor = new float[] {backgroundColor[0]/255.0f, backgroundColor[1]/255.0f, backgroundColor[2]/255.0f, 1F};
			// Asks for a redraw so the new colour shows without waiting for other scene changes.
			sceneAnimator.refresh();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public I3DSceneAnimator getSceneAnimator ()
	{
		return sceneAnimator;
	}

	@Override
	public Container getOverlayContainer() {
		// No overlay container exists for this manager, so callers get null.
		return null;
	}

	class C3DAccelerator implements KeyListener {
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {}
		public void keyTyped(KeyEvent e) {}
	}

	/**
	 * Forwards each call to the current animator, doing nothing or returning false while no
	 * animator has been created.
	 */
	class C3DSceneAnimator implements I3DSceneAnimator
	{
		@Override
		public void refresh ()
		{
			if (animator == null)
				return;

			animator.refresh();
		}

		@Override
		public void startAnimation ()
		{
			if (animator == null)
				return;

			animator.resume();
		}

		@Override
		public void stopAnimation ()
		{
			if (animator == null)
				return;

			animator.pause();
		}

		@Override
		public void animate (int fps_)
		{
			if (animator == null)
				return;

			animator.animate(fps_);
		}

		@Override
		public void setNavigation (INavigationMode navMode_)
		{
			if (animator == null)
				return;

			animator.setNavigation(navMode_);
		}

		@Override
		public void executeGLCommand (C3DRunnable command_, boolean wait_)
		{
			if (animator == null)
				return;

			animator.executeGLCommand(command_, wait_);
		}

		@Override
		public boolean isAnimating()
		{
			if (animator == null)
				return false;

			return animator.isAnimating();
		}

		@Override
		public void executeCommand (CRunnable command_)
		{
			if (animator == null)
				return;

			animator.executeCommand(command_);
		}

		@Override
		public boolean isNavigating ()
		{
			if (animator == null)
				return false;

			return animator.isNavigating();
		}

		/**
		 * Neither method touches the animator; both always report false.
		 */
		@Override
		public boolean startRenderingAnimation()
			{
				return false;
			}

		@Override
		public boolean stopRenderingAnimation()
			{
				return false;
			}
	}
}
