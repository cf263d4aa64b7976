/*
 * Maps mouse and multi-touch gestures to camera rotate, zoom, pan and roll. mousePressed records
 * pointer positions and the pixel depth, and setMode picks a mode from the pointer count and
 * button. Each drag then shifts a tracked pointer's current position into prevt, stores the new
 * one in touches, and feeds the per-event delta to the camera for the active mode. Release and
 * wheel set the pointer count to zero, which drives setMode to idle and, after a real drag,
 * records the camera position for undo. Handlers mark events with an attachment, and drag and
 * wheel events that already carry one are skipped.
 */
package selveria.c3d.graphics.core.navigation.mode;

import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;
import com.selveria.c3d.graphics.core.pick.IPickManager;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;

import java.util.ArrayList;

public class CDefaultNavigationMode extends CAbstractNavigationMode {

	private static final int	IDLE_MODE			= 0;
	private static final int	ROT_MODE			= 1;
	private static final int	ZOOM_MODE			= 2;
	private static final int	ROLL_MODE			= 3;
	private static final int	PAN_MODE			= 4;
	/**
	 * Means no gesture has chosen a mode yet. The idle branch of setMode only records undo once
	 * previousMode holds a real mode.
	 */
	private static final int	PREVIOUS_MODE		= -1;
	/**
	 * Threshold, in screen units, that separates two-finger zoom from pan and from no movement.
	 */
	private static final float	EPSILON			= 1f;
	int							currentPointers	= 0;
	int mode = IDLE_MODE;
	int previousMode = PREVIOUS_MODE;
	/**
	 * Stays true until a drag happens. Going idle records undo only when it is false and then sets
	 * it back, so a plain click adds no undo entry.
	 */
	boolean isPressOnly = true;
	/**
	 * World point under the cursor at press time. It is the pivot for rotation and for drawing
	 * roll.
	 */
	float[] newPR = new float[3];
	/**
	 * Pixel depth under the cursor at press time. A value of zero makes rotation run without a
	 * pivot.
	 */
	float depth = 0;
	private final int	maxTouchCount		= 3;
	/**
	 * Holds three preallocated vectors that are reused on every event. Index i is pointer i, and
	 * prevt holds the position from the previous event.
	 */
	private ArrayList<CVector3f>	touches		= new ArrayList<CVector3f>();
	private ArrayList<CVector3f>	prevt		= new ArrayList<CVector3f>();
	private CVector3f	center				= new CVector3f();
	private CVector3f	pCenter				= new CVector3f();
	private int zoomX = -1, zoomY = -1;
	private boolean isNavigating = false;
	public CDefaultNavigationMode() {
		super();
		for (int i = 0; i < this.maxTouchCount; i++) {
			touches.add(new CVector3f(0, 0, 0));
			prevt.add(new CVector3f(0, 0, 0));
		}
	}

	@Override
	public void setContext(
			final IContextManager contextManager){
		super.setContext(contextManager);
	}

	/**
	 * With one pointer: button 3 rolls in drawing mode and pans otherwise; button 2 zooms anchored
	 * at the press point; any other button pans in drawing mode and otherwise rotates about the
	 * picked point. Two pointers zoom, three roll. Any other count goes idle, stops animation and
	 * may push an undo entry.
	 */
	private void setMode(MouseEvent event) {
		switch (this.currentPointers) {
		case 1:
			if(event.getButton() == MouseEvent.BUTTON3){
				if(isDrawing2D){
					mode = ROLL_MODE;
					previousMode = ROLL_MODE;
					newPR = ((IPickManager)this.pickManager.getObject()).getExactWorldLocation(event.getX(), event.getY(), 0);
				}else{
					mode = PAN_MODE;
					previousMode = PAN_MODE;
				}
			}else if(event.getButton() == MouseEvent.BUTTON2){
				mode = ZOOM_MODE;
				previousMode = ZOOM_MODE;
				zoomX = event.getX();
				zoomY = event.getY(); 
			}else{
				if(isDrawing2D){
					mode = PAN_MODE;
					previousMode = PAN_MODE;
				}else{
					mode = ROT_MODE;
					previousMode = ROT_MODE;
					newPR = ((IPickManager)this.pickManager.getObject()).getExactWorldLocation(event.getX(), event.getY(), 0);
					zoomX = event.getX();
					zoomY = event.getY(); 	
				}
			}
			break;
		case 2:
			mode = ZOOM_MODE;
			previousMode = ZOOM_MODE;
			break;
		case 3:
			mode = ROLL_MODE;
			previousMode = ROLL_MODE;
			break;
		default:
			mode = IDLE_MODE;
			if (this.sceneAnimator.isAnimating()) {
				this.sceneAnimator.stopAnimation();
			}
			if (previousMode != PREVIOUS_MODE && !isPressOnly) {
				isPressOnly = true;
				((I3DUndoNavigationManager) this.undoNavigationManager
						.getObject()).addCurrentCameraPosition();
			}
		}
	}

	@Override
	public void mousePressed(
			final MouseEvent event) {
		depth = ((IPickManager)this.pickManager.getObject()).getPixelDepth(event.getX(),event.getY());
		final int totalCount = event.getPointerCount();
		// Only one or two pointers are recorded here. With three or more, the positions and
		// currentPointers keep their earlier values before setMode runs.
		if (totalCount < maxTouchCount) {
			for (int i = 0; i < totalCount; i++) {
				prevt.get(i).set(event.getX(i), event.getY(i), 0);
				touches.get(i).set(event.getX(i), event.getY(i), 0);
			}
			currentPointers = totalCount;
		}
		setMode(event);
	}

	@Override
	public void mouseReleased(
			final MouseEvent event) {
		// A count of zero forces setMode into its idle branch.
		currentPointers = 0;
		event.setAttachment(new Boolean(true));
		setMode(event);
	}

	@Override
	public void mouseDragged(
			final MouseEvent event) {
		if (event.getAttachment() != null || mode == IDLE_MODE) {
		} else {
			final int totalCount = event.getPointerCount();
			// Drags with more than three pointers are ignored entirely.
			if (totalCount > maxTouchCount) { return; }
			for (int i = 0; i < totalCount; i++) {
				// A pointer that is already tracked shifts its current position into prevt. A
				// newly appearing pointer gets prevt equal to touches, so its first delta is zero.
				if (i < currentPointers) {
					prevt.get(i).set(touches.get(i));
					touches.get(i).set(event.getX(i), event.getY(i), 0);
				} else {
					touches.get(i).set(event.getX(i), event.getY(i), 0);
					prevt.get(i).set(event.getX(i), event.getY(i), 0);
				}
			}
			// A change in pointer count switches the mode mid-drag. For example, a second finger
			// landing during a rotate turns it into zoom.
			if (totalCount != currentPointers) {
				currentPointers = totalCount;
				setMode(event);
			}
			isPressOnly = false;
			if (mode == ROT_MODE) {
				CVector3f f = touches.get(0);
				CVector3f p = prevt.get(0);
				final float dx = f.x - p.x;
				final float dy = f.y - p.y;
				if(depth == 0){
					((I3DCamera) camera.getObject()).rotateCamera(dx, -dy, null);
				}else{
					((I3DCamera) camera.getObject()).rotateCamera(dx, -dy, newPR);
				}
			}			
			if (mode == ZOOM_MODE) {
				if (currentPointers == 1) {
					final float dy = touches.get(0).y - prevt.get(0).y;
					((I3DCamera) camera.getObject()).zoomCamera((int) dy, zoomX, zoomY);
				} else if (currentPointers > 1) {
					CVector3f f = touches.get(0);
					CVector3f p = prevt.get(0);
					CVector3f f1 = touches.get(1);
					CVector3f p1 = prevt.get(1);
					// dd is the shrink in finger spacing. Example: spacing going from 100 to 120
					// gives dd = -20. If the midpoint moved 3, then 20 > 3 + 1 and zoomCamera gets
					// -40. If the spacing is unchanged but the midpoint moved 10, the camera
					// translates instead.
					final float dd = p.distance(p1)-f.distance(f1);
					center.set(f).add(f1).mul(0.5f);
					pCenter.set(p).add(p1).mul(0.5f);
					final float dcc = center.distance(pCenter);
					if(Math.abs(dd) >  dcc + EPSILON){
						((I3DCamera) camera.getObject()).zoomCamera(dd/0.5f, (int) center.x, (int) center.y,depth);
					}else if(dcc >= EPSILON){
						((I3DCamera) camera.getObject()).translateCamera( (int) center.x, (int) center.y,
								(int) pCenter.x, (int) pCenter.y, depth);
					}
				}
			} else if (mode  == PAN_MODE) {
				if (currentPointers == 1) {
					((I3DCamera) camera.getObject()).translateCamera( (int) touches.get(0).x, (int) touches.get(0).y,
							(int) prevt.get(0).x, (int) prevt.get(0).y);
				} else {
					CVector3f f = touches.get(0);
					CVector3f p = prevt.get(0);
					CVector3f f1 = touches.get(1);
					CVector3f p1 = prevt.get(1);
					center.set(f).add(f1).mul(0.5f);
					pCenter.set(p).add(p1).mul(0.5f);
					((I3DCamera) camera.getObject()).translateCamera( (int) center.x, (int) center.y,
							(int) pCenter.x, (int) pCenter.y, depth);
				}
			}else if (mode == ROLL_MODE) {
				if (isDrawing2D){
					rollDrawing(event);
				}else{
					CVector3f f = touches.get(0);
					CVector3f p = prevt.get(0);
					CVector3f f1 = touches.get(1);
					CVector3f v1 = createVector(prevt.get(1), p);
					final float currentAngle = createVector(f1, f).sAngle();
					final float previousAngle = v1.sAngle();
					// angles on opposite sides of the axis are combined instead of subtracted
					double yaw = Math.signum(currentAngle) != Math.signum(previousAngle)
							? (double) (Math.signum(currentAngle) * (previousAngle + currentAngle))
							: previousAngle - currentAngle;
					((I3DCamera) camera.getObject()).roll(yaw);
				}
			}
			// Each handled drag refreshes the scene and marks the event as consumed.
			this.sceneAnimator.refresh();
			event.setAttachment(new Boolean(true));
		}
	}

	/**
	 * Uses the first pointer's delta, with y inverted as in rotation, around the pivot picked at
	 * press time.
	 */
	private void rollDrawing(final MouseEvent event) {
		CVector3f f = touches.get(0);
		CVector3f p = prevt.get(0);
		final float dx = f.x - p.x;
		final float dy = f.y - p.y;
		((I3DCamera) camera.getObject()).rollDrawing(dx, -dy,newPR);
	}

	/**
	 * Returns p1 minus p2, negated when needed so x is never negative, which makes the result
	 * independent of which point lies to the left. Example: p1 = (2,5) and p2 = (6,1) give (4,-4).
	 */
	private CVector3f createVector(CVector3f p1, CVector3f p2) {
		CVector3f v = new CVector3f();
		v.z = 0;
		if (p1.x - p2.x >= 0) {
			v.x = p1.x - p2.x;
			v.y = p1.y - p2.y;
		} else {
			v.x = p2.x - p1.x;
			v.y = p2.y - p1.y;
		}
		return v;
	}

	@Override
	public void mouseWheelMoved(
			final MouseEvent event) {
		if (event.getAttachment() != null) { return; }
		isNavigating = true;
		// Setting the count to zero makes setMode go idle, which stops a running animation and may
		// record undo before the zoom. The wheel's y rotation is negated before it is passed on.
		currentPointers = 0;
		setMode(event);
		((I3DCamera) camera.getObject()).zoomCamera(event.getRotation()[1]*-1, event.getX(), event.getY());
		// Refreshes only when no animation is already driving redraws.
		if (!this.sceneAnimator.isAnimating()) {
			this.sceneAnimator.refresh();
		}
		event.setAttachment(new Boolean(true));
		isNavigating = false;
	}

	@Override
	public boolean	continueNavigation() {
		// Resets camera timers whenever no pointer is down. The return value is true only while
		// mouseWheelMoved is running.
		if (currentPointers == 0) {
			(( I3DCamera) camera.getObject()).resetTimers();
		}
		return isNavigating;
	}

	@Override
	public void keyPressed(
			final KeyEvent event) {}

	@Override
	public void keyReleased(
			KeyEvent event) {}

	public void keyTyped(
			KeyEvent event) {}

	@Override
	public void mouseClicked(
			MouseEvent event) {}

	@Override
	public void mouseEntered(
			final MouseEvent event) {}

	@Override
	public void mouseExited(
			final MouseEvent event) {}

	@Override
	public void mouseMoved(
			MouseEvent event) {}

	@Override
	public boolean requireAnimation() {
		return true;
	}

	@Override
	public void setContinuousMode(boolean continuousMode){}
}
