/*
 * Lets the user drag a rectangle with the left mouse button and then zooms the camera to it. A
 * press records the corner, and each drag rebuilds the rectangle from that corner and the pointer,
 * widens it to the camera aspect ratio in setData and shares its corners with an inner handler
 * that draws it. Releasing after a drag passes the stored rectangle to the camera's zoomToWindow.
 * The handler is added to the rendering engine on enable and removed on disable.
 */
package selveria.c3d.graphics.core.navigation.mode;

import selveria.c3d.graphics.common.opengl.es.C3DScreenWindowRendererES;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.opengl.GLAutoDrawable;

public class CZoomToWindowNavigationMode extends CAbstractNavigationMode {

	private int xlast = -1;
	private int ylast = -1;
	private int currentButton = 0;
	
	private int initialY = 0;
	private int initialX = 0;
	
	private int xFinal = -1;
	private int yFinal = -1;
	
	private int lowx;
	private int highx;
	private int lowy;
	private int highy;
	private double selectHeight;
	private double selectWidth;
	private int centerX;
	private int centerY;
	
		
	
	/**
	 * Created on demand when the mode is enabled; the handler's dispose releases it and sets it to
	 * null, so the next enable builds a new one.
	 */
	private C3DScreenWindowRendererES renderer = null;
	private WindowSelectionRendererHandler handler = null;
	/**
	 * Corners passed to the overlay renderer; after a drag they are the low and high corners of
	 * the aspect-corrected rectangle, not the raw press and pointer positions.
	 */
	private float[] startingPoint;
	private float[] currentPoint;
	/**
	 * Whether the overlay draws the rectangle; only a left-button drag sets it, and a press, a
	 * release or another button clears it.
	 */
	private boolean drawRect;
	
	@Override
	public boolean continueNavigation() {
		// The mode never asks for continuous navigation or animation; each drag requests a single
		// refresh instead.
		return false;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			if (renderer == null) {
				renderer = new C3DScreenWindowRendererES();
			}
			
			if (handler == null) {
				handler = new WindowSelectionRendererHandler();
			}
		
		
			((I3DRenderingEngine)renderingEngine.getObject())
							.addRenderingEngineHandler(handler);
		}else {
			((I3DRenderingEngine)renderingEngine.getObject())
							.removeRenderingEngineHandler(handler);
		}
	}
	
	
	@Override
	public void setContext(IContextManager context) {
		super.setContext(context);	
	}

	

	@Override
	public boolean requireAnimation() {
		return false;
	}


	
	
	@Override
	public void mouseClicked(MouseEvent event) {

	}
	
	@Override
	public void mouseDragged(MouseEvent event) {
		
		if (event.getAttachment()!=null) {
			return;
		}

		// currentButton is set only by a left press and cleared on release, so drags with other
		// buttons or with no recorded press are ignored.
		if (currentButton == MouseEvent.BUTTON1 ) {
			
			xlast = event.getX();
			ylast = event.getY();
			// Min and max give the same rectangle whichever way the drag goes: a drag from (40,50)
			// to (10,20) gives low (10,20) and high (40,50).
			lowx = Math.min(initialX,xlast);
			lowy = Math.min(initialY, ylast);
			highx = Math.max(initialX,xlast);
			highy = Math.max(initialY, ylast);
			
			// setData may widen lowx/highx or lowy/highy, so the overlay corners are taken after
			// it.
			setData();
			drawRect = true;
			this.startingPoint = new float[] {lowx,lowy,0};
			this.currentPoint = new float[] {highx,highy,0};
			
			sceneAnimator.refresh();
			
			
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}
	
	@Override
	public void mouseExited(MouseEvent event) {
	
	}
	
	@Override
	public void mouseMoved(MouseEvent event) {
	}
	

    @Override
    public void mousePressed(MouseEvent event) {
    	
    	if (event.getAttachment() != null) {
    		return;
    	}
    	
    	// Any other button hides the overlay and leaves the stored press point unchanged.
    	if (event.getButton() != MouseEvent.BUTTON1) {
        	drawRect = false;
    		return;
    	}
    	
    	currentButton = event.getButton();
    	
    	xlast = event.getX();
        ylast = event.getY();
        initialY = event.getY();
        initialX = event.getX();
        this.startingPoint = new float[] {initialX,initialY,0};
        // A new press hides the previous rectangle until the pointer moves.
        drawRect = false;
        
        
        sceneAnimator.refresh();
        
    }

	

	
    @Override
    public void mouseReleased(MouseEvent event) {

    	if (event.getAttachment() != null) {
    		drawRect = false;
    		return;
    	}
    	
    	if (event.getButton() != MouseEvent.BUTTON1) {
    		drawRect = false;
    		return;
    	}
    	
    	xFinal = event.getX();
    	yFinal = event.getY();
    	// A press and release without a drag leaves drawRect false, so no zoom happens; the zoom
    	// uses the rectangle from the last drag, not xFinal and yFinal.
    	boolean dragged = drawRect;
    	drawRect = false;
    	sceneAnimator.refresh();
    	if (dragged) {
			zoomToWindow();
    	}
		currentButton =0;
	
    }
    

    @Override
    public void mouseWheelMoved(MouseEvent arg0) {

    }
    

    
    private void zoomToWindow() {

		((I3DCamera)camera.getObject()).zoomToWindow(lowx, lowy, highx, highy,selectWidth,selectHeight,centerX,centerY);
		
	}

	// Expands the selection rectangle around its center to match the camera aspect ratio
	private void setData() {
		
		
		
		// Centers are truncated to int: lowx 11 and highx 30 give centerX 20.
		selectHeight = highy - lowy;
		selectWidth = highx - lowx;
		centerX = (int)((highx+lowx)/2.0);
		centerY = (int) ((highy+lowy)/2.0);
		
		double ratio = ((I3DCamera)camera.getObject()).getAspectRatio();
		
		
		// The side that is long for the ratio is kept and the other is expanded. With ratio 2 and a
		// drag from (10,10) to (30,50), width 20 < 2 * height 40, so width becomes 80 around centerX
		// 20, giving lowx -20 and highx 60.
		if (selectWidth != ratio * selectHeight) {
			if (selectWidth < ratio * selectHeight) {
				selectWidth = ratio*selectHeight;
				lowx = (int) (centerX - selectWidth/2.0);
				highx = (int) (centerX + selectWidth/2.0);
			}else{
				// Otherwise the height grows: with ratio 2 and a drag 100 wide and 20 high, the
				// height becomes 50 around the center.
				selectHeight = (1/ratio)*selectWidth;
				lowy = (int) (centerY - selectHeight/2.0);
				highy = (int) (centerY + selectHeight/2.0);
			}
		}
		
	}
	
	

	
	@Override
	public void keyPressed(KeyEvent e) {
	
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
    }


	public void keyTyped(KeyEvent arg0) {

		
	}
	
	
	class WindowSelectionRendererHandler implements I3DRenderingEngineHandler {

		public WindowSelectionRendererHandler() {
			
		}
		
		@Override
		public boolean frameChanged(GLAutoDrawable drawable, C3DEngineState state,
				boolean refresh) {
			
			// Called for each frame the engine reports; currentPoint stays null until the first
			// drag, and drawRect tells the renderer whether to show the rectangle.
			renderer.renderWindow(drawable, startingPoint,currentPoint,drawRect);
			return true;
		}

		@Override
		public void dispose(GLAutoDrawable drawable) {
			// The null check makes a second dispose do nothing.
			if (renderer != null) {
				renderer.dispose(drawable);
				renderer = null;
			}
		}
		
		@Override
		public int getType() {
			
			return PASS_TWO;
		}
		
	}


	@Override
	public void setContinuousMode(boolean continuous) {
		
	}
	
	



}
