/*
 * Turns mouse and key input into first-person camera motion. A left-button drag turns the view
 * horizontally, a right-button drag moves the camera when the motion is mostly vertical, and
 * W/S/A/D or the arrow keys zoom in, zoom out and move sideways. Held keys are kept as flags, and
 * each press or release recomputes continueNav through checkContinueNavigation, which also applies
 * one keyboard step. Handled events get a Boolean attachment, and the handlers that check
 * attachments return at once on an event that already has one. When a drag or a key navigation
 * ends, the camera position is pushed to the undo navigation manager.
 */
package selveria.c3d.graphics.core.navigation.mode;

import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;

public class CWalkNavigationMode extends CAbstractNavigationMode {

	/**
	 * Last pointer position; drag deltas are measured from it, and keyboardNavigate uses it as the
	 * point to zoom toward and translate from.
	 */
	private int xlast = 0;
	private int ylast = 0;
	private int currentButton = 0;
	private volatile boolean mousePressed = false;
	private volatile boolean mouseRightPressed = false;
	
	private volatile boolean upPressed = false;
	private volatile boolean downPressed = false;
	private volatile boolean leftPressed = false;
	private volatile boolean rightPressed = false;
	
	/**
	 * Zoom amount per keyboard step: up passes -factor and down passes +factor to zoomCamera.
	 */
	private volatile float factor = 1f;
	/**
	 * True while at least one direction key is held; it is recomputed only in
	 * checkContinueNavigation and cleared in resetKeyStatus.
	 */
	private volatile boolean continueNav = false;
	/**
	 * Set by mousePressed and cleared at the end of mouseReleased, so continueNavigation reports
	 * true while a button is down, even before any drag.
	 */
	private volatile boolean isNavigating = false;
	

	
	private float dx = 0;
	private float dy = 0;

	@Override
	public boolean continueNavigation() {
		return continueNav || isNavigating;
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// On enable the camera is realigned and its field of view set to 35 before any input
		// arrives.
		if (enabled) {
			
			((I3DCamera)camera.getObject()).alignCamera();
			((I3DCamera)camera.getObject()).setFieldofView(35);
		}
		
	}

	@Override
	public boolean requireAnimation() {
		return true;
	}
	
	@Override
	public void setContinuousMode(boolean continuous) {
		
	}

	
	
	
	
	@Override
	public void mouseClicked(MouseEvent event) {

	}
	
	@Override
	public void mouseDragged(MouseEvent event) {
		
		//One attachement is used
		if (event.getAttachment()!=null) {
			return;
		}
		
		currentButton = event.getButton();
		
		//Keep the initial position for rotatin and pan
		if (!mousePressed && currentButton==MouseEvent.BUTTON1) {
			// The first drag event for a button only records the start point, so the delta
			// computed below is zero for that event.
			mousePressed = true;
			xlast = event.getX();
			ylast = event.getY();
			checkContinueNavigation();
		}else if (!mouseRightPressed && currentButton==MouseEvent.BUTTON3) {
			mouseRightPressed = true;
			xlast = event.getX();
			ylast = event.getY();
			checkContinueNavigation();
		}
		
		
		// Left drag: the horizontal delta since the last event turns the view, halved with Shift
		// or doubled with Control, and the vertical delta is not passed on. For example, xlast 100
		// and x 110 with Shift give dx 5 and lookCamera(-5, 0).
		if (mousePressed) {
			dx = event.getX() - xlast;
			dy = event.getY() - ylast;
			
			// navigate
			if (event.isShiftDown()) {
				dx = dx/2;
				dy = dy/2;
			} else if (event.isControlDown()) {
				dx = 2 * dx;
				dy = 2 * dy;
			}
			xlast = event.getX();
			ylast = event.getY();

			((I3DCamera)camera.getObject()).lookCamera((int)-dx,0);
			sceneAnimator.refresh();
			event.setAttachment(new Boolean(true));
		} else if (mouseRightPressed) {
			
			dx = event.getX() - xlast;
			dy = event.getY() - ylast;
			
			// The call runs before ylast is updated, so it translates from the new point back to
			// the previous row at the same x, for example from (50,110) to (50,100).
			if ( Math.abs(dy)>Math.abs(dx)) {
				
				((I3DCamera)camera.getObject()).translateCamera(event.getX(), event.getY(), event.getX(), ylast);
				event.setAttachment(new Boolean(true));
			} 
			
			xlast = event.getX();
			ylast = event.getY();
		}
	
		
	}
	
	
	@Override
	public void mouseEntered(MouseEvent arg0) {
	}
	
	@Override
	public void mouseExited(MouseEvent event) {
		// Leaving the window drops every held direction key and stops keyboard navigation until a
		// key is pressed again.
		resetKeyStatus();
	}
	
	@Override
	public void mouseMoved(MouseEvent event) {
		
		
		
		// While no button is held, the position follows the pointer, so keyboard zoom and
		// translate act around the current pointer location.
		if (!mousePressed && !mouseRightPressed) {
			xlast = event.getX();
			ylast = event.getY();
		}
		
		
	}
	

    @Override
    public void mousePressed(MouseEvent event) {
            isNavigating = true;
            sceneAnimator.refresh();
    }

    @Override
    public void mouseReleased(MouseEvent event) {
            
    if (event.getAttachment()!=null) {
		return;
	}
            
            // These flags are set only during a left or right drag, so a click without a drag
            // skips the reset, the animation stop and the undo entry.
            if (mousePressed || mouseRightPressed) {
    			currentButton = 0;
    			mousePressed= false;
    			mouseRightPressed = false;
    			dx = 0;
    			dy = 0;
    			xlast = 0;
    			ylast = 0;
    			checkContinueNavigation();
    			if (!continueNav && sceneAnimator.isAnimating())
    				sceneAnimator.stopAnimation();
    			((I3DUndoNavigationManager) undoNavigationManager
    					.getObject()).addCurrentCameraPosition();
    			event.setAttachment(new Boolean(true));
    		}
    		
    		
            
            // Runs for every release without an attachment, so continueNavigation then falls back
            // to the key state alone.
            isNavigating = false;
            sceneAnimator.refresh();
            
    }
    

    @Override
    public void mouseWheelMoved(MouseEvent arg0) {

    }
    

    @Override
    public void keyPressed(KeyEvent e) {
    	if (e.getAttachment()!=null) {
    		return;
    	}
    	
    	// Setting the flag again on a repeated press has no effect, but checkContinueNavigation
    	// below still runs, so each press event applies one more keyboard step.
    	if (e.getKeyCode() == KeyEvent.VK_W || e.getKeyCode() == KeyEvent.VK_UP) {//W key
    		if (!upPressed) {
    			upPressed = true;
    		}
    		e.setAttachment(new Boolean(true));
        } else if (e.getKeyCode() == KeyEvent.VK_S|| e.getKeyCode() == KeyEvent.VK_DOWN) {//S key
        	if (!downPressed) {
    			downPressed = true;
    		}
        	e.setAttachment(new Boolean(true));
        } else if (e.getKeyCode() == KeyEvent.VK_A|| e.getKeyCode() == KeyEvent.VK_LEFT) {//A key
        	if (!leftPressed) {
    			leftPressed = true;
    		}
        	e.setAttachment(new Boolean(true));
        } else if (e.getKeyCode() == KeyEvent.VK_D|| e.getKeyCode() == KeyEvent.VK_RIGHT) {//D key
        	if (!rightPressed) {
    			rightPressed = true;
    		}
        	e.setAttachment(new Boolean(true));
        }
    	// Also runs for keys outside the four directions, which applies a step for any key still
    	// held.
    	checkContinueNavigation();
        sceneAnimator.refresh();

    }
    
    @Override
    public void keyReleased(KeyEvent e) {
    	if (e.getAttachment()!=null) {
    		return;
    	}
    	
    	// Releases produced by key auto-repeat are ignored, so a held key keeps its flag.
    	if((e.getModifiers()&KeyEvent.AUTOREPEAT_MASK) != 0) {
		    return;
		}
    	// Taken before the flags change, so the block at the end runs only on the release that
    	// ends keyboard navigation.
    	boolean wasNavigating = continueNav;
    	
    	if (e.getKeyCode() == KeyEvent.VK_W || e.getKeyCode() == KeyEvent.VK_UP) {//W key
    		if (upPressed) {
    			upPressed = false;
    			checkContinueNavigation();
    		}
    		e.setAttachment(new Boolean(true));
        } else if (e.getKeyCode() == KeyEvent.VK_S|| e.getKeyCode() == KeyEvent.VK_DOWN) {//S key
        	if (downPressed) {
        		downPressed = false;
        		checkContinueNavigation();
        	}
        	e.setAttachment(new Boolean(true));
        } else if (e.getKeyCode() == KeyEvent.VK_A|| e.getKeyCode() == KeyEvent.VK_LEFT) {//A key
        	if (leftPressed) {
        		leftPressed = false;
        		checkContinueNavigation();
        	}
        	e.setAttachment(new Boolean(true));
        } else if (e.getKeyCode() == KeyEvent.VK_D|| e.getKeyCode() == KeyEvent.VK_RIGHT) {//D key
        	if (rightPressed) {
        		rightPressed = false;
        		checkContinueNavigation();
        	}
        	e.setAttachment(new Boolean(true));
        }
    	
    	// The undo position is recorded once, when keyboard navigation ends, not after each step.
    	if (wasNavigating && !continueNav){
    		((I3DCamera)camera.getObject()).resetTimers();
    		((I3DUndoNavigationManager) undoNavigationManager
    				.getObject()).addCurrentCameraPosition();
    	}
    	
        
    }


	public void keyTyped(KeyEvent arg0) {

		
	}
	

	private void checkContinueNavigation() {
		
		continueNav = upPressed || rightPressed || leftPressed || downPressed;
		
		keyboardNavigate();
		
		// Camera timers are reset whenever no direction key remains held, including when this is
		// reached from the mouse handlers.
		if (!continueNav) {
			((I3DCamera)camera.getObject()).resetTimers();
		}
		
	}
	
	private void resetKeyStatus() {
		continueNav = false;
		upPressed = false;
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		((I3DCamera)camera.getObject()).resetTimers();
	}
	
	

	
	private void keyboardNavigate() {
		
		if (!continueNav) {
			return;
		}
		
		
		
		// Each held key applies on its own, so holding opposite keys issues both calls in the same
		// step; the sideways moves translate 10 pixels along x from the last pointer position.
		if (upPressed) {
			((I3DCamera)camera.getObject()).zoomCamera(-factor,xlast,ylast);
		} 
		
		if (downPressed) {
			((I3DCamera)camera.getObject()).zoomCamera(factor,xlast,ylast);
		}
			
		if (rightPressed) {
			((I3DCamera)camera.getObject()).translateCamera(xlast,ylast,xlast+10,ylast);
		}
		
		if (leftPressed) {
			((I3DCamera)camera.getObject()).translateCamera(xlast,ylast,xlast-10,ylast);
		}

		
	}

	
}
