/*
 * Drives a fly camera from drags. A left drag turns the camera and moves it forward or back, a
 * right drag or two pointers pan vertically, and a middle drag or three pointers tilt.
 * mouseDragged recomputes the mode on every event from the pointer count and button, measures the
 * delta from the last stored position, and updates that position in the fly and pan cases. A
 * release sets the pointer count to zero, so setMode goes idle and records an undo position if a
 * drag happened. Enabling the mode sets the field of view to 35.
 */
package selveria.c3d.graphics.core.navigation.mode;

import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;

public class CFlyNavigationMode extends CAbstractNavigationMode {

	private static final int	YAW_MODE		= 2;
	private static final int	FLY_MODE		= 1;
	private static final int	IDLE_MODE	= 0;
	private static final int	PAN_MODE	= 3;

	/**
	 * Last pointer position. It is reset to zero on release and reseeded from the event on the
	 * first drag while idle.
	 */
	private int xlast = 0, ylast = 0;
	private float dx = 1.0f, dy = 1.0f;
	int mode = IDLE_MODE;
	int currentPointers = 0;
	boolean isNavigating = false;
	boolean isPressOnly = true;

	@Override
	public void setEnabled(
			boolean enable) {
		super.setEnabled(enable);
		if(enable){
			((I3DCamera) camera.getObject()).setFieldofView(35f);
		}
	}
	
	private void resetKeyStatus() {
		this.currentPointers = 0;
		this.mode = IDLE_MODE;
		((I3DCamera) camera.getObject()).resetTimers();
	}

	@Override
	public void mouseDragged(
			final MouseEvent event) {
		if (event.getAttachment() != null) {
			return;
		}
		currentPointers = event.getPointerCount();

		isPressOnly = false;
		// Seeding on the first drag after idle makes the first delta zero.
		if (mode == IDLE_MODE) {
			xlast = event.getX();
			ylast = event.getY();
		}
		setMode(event);

		switch (this.mode) {
		case FLY_MODE:
			// Shift halves the delta and Ctrl doubles it. For example, a 10-pixel move with Shift
			// held gives 5.
			dx = 1.0f * (event.getX() - xlast);
			dy = 1.0f * (event.getY() - ylast);
			if (event.isShiftDown()) {
				dx = dx / 2;
				dy = dy / 2;
			} else if (event.isControlDown()) {
				dx = dx * 2;
				dy = dy * 2;
			}
			xlast = event.getX();
			ylast = event.getY();
			// The camera moves forward or back only when vertical motion dominates. Horizontal
			// motion always turns it.
			if (Math.abs(dy) > Math.abs(dx)) {
				((I3DCamera) camera.getObject()).zoomCamera(dy, event.getX(), event.getY());
			}
			((I3DCamera) camera.getObject()).lookCamera((int) -dx, 0);
			event.setAttachment(new Boolean(true));
			break;
		case PAN_MODE:
			dx = 1.0f * (event.getX() - xlast);
			dy = 1.0f * (event.getY() - ylast);
			// The translate runs from (x, ylast) to (x, y), so only vertical motion pans, and only
			// when it dominates.
			if (Math.abs(dy) > Math.abs(dx)) {
				((I3DCamera) camera.getObject()).translateCamera(event.getX(), event.getY(), event.getX(), ylast);
			}
			xlast = event.getX();
			ylast = event.getY();
			break;
		case YAW_MODE:
			// ylast is not updated in this case, so dy measures from the last position stored
			// before the tilt began and grows with drag distance. It is scaled by 10.
			dy = 1.0f * (event.getY() - ylast);
			if (dy < 0.0f) {
				((I3DCamera) camera.getObject()).lookCamera(0, (int)(dy*10));
				this.sceneAnimator.refresh();
			} else {
				((I3DCamera) camera.getObject()).lookCamera(0, (int)(dy*10));
				this.sceneAnimator.refresh();
			}
			break;
		}
		this.sceneAnimator.refresh();
	}

	private void setMode(MouseEvent event) {
		switch (this.currentPointers) {
		case 1:
			if (event.getButton() == MouseEvent.BUTTON3) {
				mode = PAN_MODE;
			} else if (event.getButton() == MouseEvent.BUTTON2) {
				mode = YAW_MODE;
			} else {
				mode = FLY_MODE;
			}
			break;
		case 2:
			mode = PAN_MODE;
			break;
		case 3:
			mode = YAW_MODE;
			break;
		default:
			mode = IDLE_MODE;
			if (!isPressOnly) {
				((I3DUndoNavigationManager) this.undoNavigationManager
						.getObject()).addCurrentCameraPosition();
				isPressOnly = true;
			}
		}
	}

	@Override
	public void mouseEntered(
			final MouseEvent event) {
		resetKeyStatus();
	}

	@Override
	public void mouseExited(
			final MouseEvent event) {
		resetKeyStatus();
	}

	@Override
	public void mousePressed(
			final MouseEvent event) {
		isNavigating = true;
		sceneAnimator.refresh();
	}

	@Override
	public void mouseReleased(
			final MouseEvent event) {
		// A release already consumed by another handler is ignored.
		if (event.getAttachment() != null) {
			return;
		}
		currentPointers = 0;
		setMode(event);
		dx = 0;
		dy = 0;
		xlast = 0;
		ylast = 0;
		event.setAttachment(new Boolean(true));
		isNavigating = false;
	}

	@Override
	public void mouseWheelMoved(
			final MouseEvent event) {
		// The wheel's y rotation is truncated to an int and times 10 becomes a vertical look. Both
		// branches make the same call.
		int step = (int)event.getRotation()[1];
		isNavigating = true;
		sceneAnimator.refresh();
		if (step < 0) {
			((I3DCamera) camera.getObject()).lookCamera(0, step * 10);
			this.sceneAnimator.refresh();
		} else {
			((I3DCamera) camera.getObject()).lookCamera(0, step * 10);
			this.sceneAnimator.refresh();
		}
		isNavigating = false;
	}

	@Override
	public boolean continueNavigation() {
		
		// True between press and release, and briefly during wheel handling.
		return isNavigating;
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
	public void mouseClicked(
			final MouseEvent event) {}

	@Override
	public void mouseMoved(
			final MouseEvent event) {}

	@Override
	public boolean requireAnimation() {
		return true;
	}

	@Override
	public void setContinuousMode(boolean continuousMode){}
}
