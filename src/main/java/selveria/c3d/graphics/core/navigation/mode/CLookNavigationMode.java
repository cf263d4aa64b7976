/*
 * Lets the user look around. A left drag turns the camera horizontally or vertically depending on
 * the dominant axis, and a right drag translates it. The first drag with each button latches a
 * flag and seeds the last position, and every drag then stores the new position, so deltas are
 * measured per event. Releasing after a left drag realigns the camera and records an undo
 * position. Enabling the mode aligns the camera and sets the field of view to 35.
 */
package selveria.c3d.graphics.core.navigation.mode;

import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;

public class CLookNavigationMode extends CAbstractNavigationMode {
	/**
	 * Starts at -1 until the first press stores a real position.
	 */
	private int									xlast		= -1, ylast = -1;
	private int									currentButton		= 0;
	private boolean mousePressed = false, mouseRightPressed = false;
	private boolean continueNav = false;
	private float dx = 1.0f, dy = 1.0f;
	@Override
	public void setEnabled(
			boolean enable){
		super.setEnabled(enable);
		if(enable){
			((I3DCamera) camera.getObject()).alignCamera();
			((I3DCamera) camera.getObject()).setFieldofView(35f);
		}
	}
	public CLookNavigationMode() {
		super();
	}
	@Override
	public void mouseClicked(
			MouseEvent event) {}

	@Override
	public void mouseDragged(
			final MouseEvent event) {
		if(event.getAttachment() != null){return;}
		this.currentButton = event.getButton();
		// The first left drag latches the flag and seeds the last position, so this event's delta
		// is zero. Processing still continues below even though the event is marked.
		if(this.currentButton == MouseEvent.BUTTON1 && !mousePressed){
			mousePressed = true;
			xlast = event.getX();
			ylast = event.getY();
			event.setAttachment(new Boolean(true));
		}else if(this.currentButton == MouseEvent.BUTTON3 && !mouseRightPressed){
			mouseRightPressed = true;
			xlast = event.getX();
			ylast = event.getY();
		}
		if(mousePressed){
			dx = 1.0f * (event.getX() - xlast);
			dy = 1.0f * (event.getY() - ylast);
			// Horizontal turning wins unless vertical motion is more than twice the horizontal.
			// With dx = 10, dy = 15 gives 20 > 15 and a horizontal turn, while dy = 25 turns
			// vertically.
			if(Math.abs(dx * 2) > Math.abs(dy)){
				((I3DCamera) camera.getObject()).lookCamera(-(int)dx,0);
			}else{
				((I3DCamera) camera.getObject()).lookCamera(0,-(int)dy);
			}
			event.setAttachment(new Boolean(true));
		}else if (mouseRightPressed){
			((I3DCamera) camera.getObject()).translateCamera(event.getX(), event.getY(), xlast, ylast);
			event.setAttachment(new Boolean(true));
		}
		this.sceneAnimator.refresh();
		// Storing the position after every drag keeps the next delta per event.
		this.xlast = event.getX();
		this.ylast = event.getY();
		
	}
	@Override
	public void	mousePressed(
			final MouseEvent event) {
		this.xlast = event.getX();
		this.ylast = event.getY();
		continueNav = true;
		sceneAnimator.refresh();
	}
	@Override
	public void mouseReleased(
			final MouseEvent event) {
		if(event.getAttachment() != null){return;}
		// Only a release after a left drag realigns the camera and adds an undo entry. A
		// right-only release just clears its flag.
		if(mousePressed){
			event.setAttachment(new Boolean(true));
			((I3DCamera) camera.getObject()).alignCamera();
			this.currentButton = 0;
			mousePressed = false;
			mouseRightPressed = false;
			dx = 0.f;
			dy = 0.f;
			xlast = 0;
			ylast = 0;
			((I3DUndoNavigationManager) this.undoNavigationManager
					.getObject()).addCurrentCameraPosition();
		}
		mouseRightPressed = false;
		continueNav = false;
	}
	
	@Override
	public void mouseMoved(
			MouseEvent event) {}
	
	@Override
	public void mouseWheelMoved(
			MouseEvent event) {}

	@Override
	public boolean	continueNavigation() {
		// True from press until release.
		return continueNav;
	}
	
	private void checkContinueNavigation() {
		resetKeyStatus();
	}

	private void resetKeyStatus() {
		this.currentButton = 0;
		this.mousePressed = false;
		this.continueNav = false;
		this.mousePressed = false;
		((I3DCamera) camera.getObject()).resetTimers();
	}

	@Override
	public void keyPressed(
			final KeyEvent event) {}
	@Override
	public void keyReleased(
			final KeyEvent event) {}
	public void keyTyped(
			final KeyEvent event) {}
	@Override
	public void mouseEntered(
			final MouseEvent event) {}
	@Override
	public void mouseExited(
			final MouseEvent event) {}

	@Override
	public boolean requireAnimation() {
		return true;
	}
	
	@Override
	public void setContinuousMode(boolean continuousMode){}
}
