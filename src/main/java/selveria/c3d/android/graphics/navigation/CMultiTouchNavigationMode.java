/*
 * Maps touch and mouse gestures onto camera operations. mousePressed records the pointer
 * positions, and setMode picks a mode from the pointer count: one pointer rotates (or pans when
 * isDrawing2D is set), two pointers zoom, roll or pan, three pan, and any other count idles.
 * mouseDragged moves the current positions into prevt, stores the new ones, and turns the
 * per-frame differences into camera calls. mouseDragged and mouseWheelMoved skip events that
 * already carry an attachment, and each handler that acts sets one.
 */
package selveria.c3d.android.graphics.navigation;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.navigation.mode.CAbstractNavigationMode;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.pick.IPickManager;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;

import java.util.ArrayList;

public class CMultiTouchNavigationMode extends CAbstractNavigationMode 
{
	private static final String TAG = "C3DMultiTouchNav";
	
	private static final int IDLE_MODE = 0;
	private static final int ROT_MODE = 1;
	private static final int ZOOM_MODE = 2;
	private static final int ROLL_MODE = 3;
	private static final int PAN_MODE = 4;
	/**
	 * Starting value of previousMode before any gesture has set a mode.
	 */
	private static final int PREVIOUS_MODE = -1;
	
	/**
	 * Pixel threshold for two-finger gestures, used both to scale zoom and to gate zoom against
	 * panning.
	 */
	private static final float EPSILON = 1.0f;
	
	int currentPointers = 0;
	int mode = IDLE_MODE;
	int previousMode = PREVIOUS_MODE;
	
	
	/**
	 * World point under the first press, used as the rotation pivot.
	 */
	float []newPR = new float[3];
	float depth = 0;
	/**
	 * Depth under the last press; it is -1 before any press, and 0 makes rotation use no pivot.
	 */
	private float pDepth = -1;
	
	// multi-touch support
	private final int maxTouchCount = 3;
	/**
	 * Slot i holds pointer i's latest position and prevt holds its previous one; the three slots
	 * are reused instead of reallocated.
	 */
	private ArrayList<CVector3f> touches;
	private ArrayList<CVector3f> prevt;

	private CVector3f center;
	private CVector3f pCenter;

	private int zoomX = -1;
	private int zoomY = -1;

	public CMultiTouchNavigationMode()
	{
	   super();
	   touches = new ArrayList<CVector3f>();
	   prevt = new ArrayList<CVector3f>();
	   center = new CVector3f();
	   pCenter = new CVector3f();
	  
	   // Filling the lists up front keeps get(i) valid for pointer indexes 0 to 2.
	   for (int i = 0; i < maxTouchCount; i++)
	   {
	   		touches.add(new CVector3f(0, 0, 0));
	   		prevt.add(new CVector3f(0, 0, 0));
	   }
	}
	


	@Override
	public void keyPressed(KeyEvent e) 
	{
	}

	@Override
	public void keyReleased(KeyEvent e) 
	{
	}

	@Override
	public boolean continueNavigation() 
	{
		// Always returns false; when no pointers remain, it also resets the camera timers.
		int ml = currentPointers;

		if(ml == 0)
		{
			((I3DCamera)camera.getObject()).resetTimers();
			
			return false;
		}
		
		return false;
	}

	@Override
	public void mouseClicked(MouseEvent e) 
	{

	}

	@Override
	public void mouseEntered(MouseEvent e) 
	{

	}

	@Override
	public void mouseExited(MouseEvent e) 
	{

	}

	private void setMode(MouseEvent pe)
	{
		switch (currentPointers)
		{
			case 1: 
			{
				mode = ROT_MODE;
				previousMode = ROT_MODE;
				
				if(isDrawing2D)
				{
					mode = PAN_MODE;
				}
				else
				{
					newPR = ((IPickManager)pickManager.getObject()).getExactWorldLocation(pe.getX(), pe.getY(), 0);
					zoomX = pe.getX();
					zoomY = pe.getY();
				}
			}
			break;
			
			case 2:
			{
				mode = ZOOM_MODE;
				previousMode = ZOOM_MODE;
			}
			break;
			
			case 3:
			{
				mode = PAN_MODE;
				previousMode = PAN_MODE;
			}
			break;
			
			// Zero or unexpected pointer counts idle the mode and stop any running animation.
			default:
			{
				mode = IDLE_MODE;
				
				if(sceneAnimator.isAnimating())
				{
					sceneAnimator.stopAnimation();
				}
			}
		}
	}

	
	@Override
	public void mousePressed(MouseEvent pe) 
	{
		pDepth = ((IPickManager)pickManager.getObject()).getPixelDepth(pe.getX(), pe.getY());
		
		int pointerCount = pe.getPointerCount();
		
		// A press with three or more pointers leaves the positions and currentPointers unchanged,
		// but setMode still runs with the old count.
		if(pointerCount < 3)
		{
			for(int i=0; i<pointerCount;i++)
			{
				prevt.get(i).set(pe.getX(i), pe.getY(i),0);
				touches.get(i).set(pe.getX(i), pe.getY(i),0);
			}
			currentPointers = pointerCount;
		}
		setMode(pe);
	}

	@Override
	public void mouseReleased(MouseEvent pe) 
	{
		// Dropping the count to zero makes setMode enter idle and stop the animation.
		currentPointers = 0;
		pe.setAttachment(new Boolean(true));
		setMode(pe);
	}

	
	
	@Override
	public void mouseDragged(MouseEvent pe) 
	{
		float dx = 0;
		float dy = 0;
		
		if(pe.getAttachment()!= null)
		{
			return; // event already handled
		}
		if (mode == IDLE_MODE)
		{
			return;
		}
			
		int us = pe.getPointerCount();
		
		// Only three slots exist, so larger pointer counts are ignored.
		if(us > 3)
			return;
		
		for(int i=0; i<us;i++)
		{
			 // Known pointers shift their last position into prevt, while newly added pointers get
			 // equal current and previous values, so their first delta is zero.
			 if(i < currentPointers)
			 {
				 prevt.get(i).set(touches.get(i));	
				 touches.get(i).set(pe.getX(i), pe.getY(i),0);
			 }
			 else
			 {
				 touches.get(i).set(pe.getX(i), pe.getY(i),0);
				 prevt.get(i).set(pe.getX(i), pe.getY(i),0);
			 }
		}
		
		// A change in finger count mid-drag re-picks the mode before deltas are applied.
		if (us != currentPointers)
		{
			currentPointers = us;
			
			setMode(pe);
		}
		
		if (mode == ROT_MODE)
		{
			CVector3f n = touches.get(0);
			CVector3f p = prevt.get(0);
			dx = (n.x - p.x); 
			dy = (n.y - p.y); 
			if(pDepth == 0)
			{
				((I3DCamera)camera.getObject()).rotateCamera(dx,  -dy, null );
			}
			else
			{
				((I3DCamera)camera.getObject()).rotateCamera(dx,  -dy, newPR);	
			}
		}
	
		if (mode == ZOOM_MODE)
		{
			//if no multitouch - normal mode of zoom
			if(currentPointers == 1)
			{
				dy = (int)(touches.get(0).y - prevt.get(0).y);
				
				((I3DCamera)camera.getObject()).zoomCamera((int)dy, zoomX , zoomY, pDepth );
			}
			else if(currentPointers > 1)
			{
				//calculations of angles and zoom 
				CVector3f v1 = touches.get(0);
				CVector3f v2 = prevt.get(0);
				
				CVector3f a1 = touches.get(1);
				CVector3f a2 = prevt.get(1);
				
				// Previous spacing minus current spacing: fingers moving from 200 to 180 pixels
				// apart give 20, a positive value for a pinch.
				float h1 = v2.distance(a2);
				float h2 = v1.distance(a1);
				float zoomDistance = h1 - h2;
				
				// Both finger lines are oriented left to right, so the angle does not depend on
				// which finger is index 0.
				CVector3f l1 = createVector(a2,v2);
				CVector3f l2 = createVector(a1,v1);
				float angle1 =  l2.sAngle(); 
				float angle2 =  l1.sAngle();
				
				double angle;
				
				// With angle1 = 5 and angle2 = -3, the signs differ, giving 1 * (-3 + 5) = 2; with
				// angle2 = 3, the signs match, giving 3 - 5 = -2.
				if( Math.signum(angle1) != Math.signum(angle2))
				{
					angle = Math.signum(angle1)*(angle2 + angle1);
				}
				else
				{
					angle = angle2 - angle1;
				}
				
				center.set(v1).add(a1).mul(0.5f);
				pCenter.set(v2).add(a2).mul(0.5f);
				float distance = center.distance(pCenter);
				
				// A twist above 10 switches to ROLL_MODE, which stays active until the pointer
				// count changes. Otherwise, a spacing change larger than the centre's movement
				// plus EPSILON zooms by zoomDistance times 2 (20 becomes 40), and a centre move of
				// at least EPSILON pans.
				if(Math.abs(angle) > 10 )
				{
					mode = ROLL_MODE;
					((I3DCamera)camera.getObject()).roll(angle);
				}
				
				else if(Math.abs(zoomDistance) > EPSILON + distance)
				{
					((I3DCamera)camera.getObject()).zoomCamera(zoomDistance/(EPSILON/2), (int)center.x , (int)center.y, pDepth );
					
				}
				else if(distance >= EPSILON )
				{
					((I3DCamera)camera.getObject()).translateCamera((int)center.x, (int)center.y, (int)pCenter.x, (int)pCenter.y, pDepth);		
				}
				
			}
		}
		
		else if (mode == PAN_MODE)
		{
			if(currentPointers == 1)
			{
				((I3DCamera)camera.getObject()).translateCamera((int)touches.get(0).x, (int)touches.get(0).y, (int)prevt.get(0).x, (int)prevt.get(0).y, pDepth);
			}
			else
			{
				
				CVector3f v1 = touches.get(0);
				CVector3f v2 = prevt.get(0);
				
				CVector3f a1 = touches.get(1);
				CVector3f a2 = prevt.get(1);
				
				center.set(v1).add(a1).mul(0.5f);
				pCenter.set(v2).add(a2).mul(0.5f);
				((I3DCamera)camera.getObject()).translateCamera((int)center.x, (int)center.y, (int)pCenter.x, (int)pCenter.y, pDepth);		
			}
		}
		
		else if (mode == ROLL_MODE)
		{
			
			CVector3f v1 = touches.get(0);
			CVector3f v2 = prevt.get(0);
			
			CVector3f a1 = touches.get(1);
			CVector3f a2 = prevt.get(1);
			
			CVector3f ls =createVector(a2,v2);
			CVector3f lf =createVector(a1,v1);

			double angle;
			
			float angle1 = lf.sAngle() ;
			float angle2 = ls.sAngle();
			
			if( Math.signum(angle1) != Math.signum(angle2))
			{
				angle = Math.signum(angle1)*(angle2 + angle1);
			}
			else
			{
				angle = angle2 - angle1;
			}
			
			
			((I3DCamera)camera.getObject()).roll(angle);
		}

		// Redraws after each handled drag, then marks the event as consumed.
		sceneAnimator.refresh();
		pe.setAttachment(new Boolean(true));
	
	}

	/**
	 * Returns whichever of v1 - v2 or v2 - v1 has a non-negative x, with z set to 0. For example,
	 * v1 = (3,4) and v2 = (5,1) give xv = -2, so the result is (2,-3).
	 */
	private CVector3f createVector(CVector3f v1,CVector3f v2)
	{
		CVector3f result = new CVector3f();
		result.z = 0;
		float xv = v1.x - v2.x;
		
		if(xv >= 0)
		{
			result.x = v1.x - v2.x;
			result.y = v1.y - v2.y;
		}
		else
		{
			result.x = v2.x - v1.x;
			result.y = v2.y - v1.y;
		}
				
		return result;
	}
	
	
	@Override
	public void mouseMoved(MouseEvent e) 
	{

	}

	@Override
	public void mouseWheelMoved(MouseEvent pe) 
	{
		if(pe.getAttachment()!= null)
		{
			return; // event already handled
		}
		
		// Resetting the count makes setMode stop any animation before zooming by the negated
		// vertical wheel rotation.
		currentPointers = 0;
		setMode(pe);
		((I3DCamera)camera.getObject()).zoomCamera(-1*pe.getRotation()[1], pe.getX(), pe.getY());
		
		// A running animation already redraws, so refresh is called only when idle.
		if (!sceneAnimator.isAnimating())
		{
			sceneAnimator.refresh();
		}
		
		pe.setAttachment(new Boolean(true));
	}

	@Override
	public void setContext(IContextManager context) 
	{
		super.setContext(context);
	}

	@Override
	public void setContinuousMode(boolean val) 
	{ 
		// do nothing 
	}

	
	public void keyTyped(KeyEvent e) 
	{
		// do nothing
	}

	@Override
	public boolean requireAnimation() { return true; }
}
