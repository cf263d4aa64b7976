package selveria.c3d.graphics.core.pick;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.graphics.core.pick.IPickManager;
import com.selveria.c3d.graphics.core.pick.IPickManagerListener;
import com.selveria.c3d.graphics.core.pick.IPickableListener;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routes scene mouse clicks to the one IPickableListener that holds picking control. Holding CTRL
 * lets another listener take over for a while, and the earlier one is restored when CTRL is
 * released.
 */
public class C3DPickManager extends CAppObject implements IPickManager{
	
	
	/**
	 * Position of the last left click; -1 until the first click.
	 */
	private int mouseX = -1;
	private int mouseY = -1;
	private IContextObject sceneManager;

	
	private MouseManagerComponent mouseManagerComponent;

	private I3DSceneAnimator sceneAnimator;
	/**
	 * IPickableListener : the concrete factory objects which needs picking
	 * */
	private IPickableListener pickableListener;

	/**@param pickingType
	 * the type of picking. usually as per per picking type of 
	 * concrete IPickableListener factories 
	 * */
	private int pickingType = 0;

	/**@param C3DScenePickHelper
	 * object to perform the picking.
	 * */
	private C3DScenePickHelper pickHelper = null;
	
	/**
	 * To notify the picking changes happened
	 * */
	ArrayList<IPickManagerListener> listeners = new ArrayList<IPickManagerListener>(2);

	//for multi pick sipmolas
	private boolean isCtrlPressed;
	private IPickableListener	oldPickableListener;
	private int 				oldPickingType;	

	/**
	 * Throws CObjectMissingException when no 3D scene manager is registered. The mouse component
	 * and pick helper are built only after that check, so the other methods need init to have run.
	 */
	@Override
	public void init() throws Exception {
		sceneManager = getContextObject("3D_SCENE_MANAGER");
		if(sceneManager == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("3D Scene Manager");
			throw e;
		}
			
		I3DSceneManager scManager = (I3DSceneManager) sceneManager.getObject();
		sceneAnimator = scManager.getSceneAnimator();
		
		mouseManagerComponent = new MouseManagerComponent(context);
		
		pickHelper = new C3DScenePickHelper( context);
	}

	/**@param IPickManagerListener
	 * to add a listener that get notified of changes due to picking events
	 * 
	 * */
	public void addPickManagerListener(IPickManagerListener pick)
	{
		listeners.add(pick);
	}
	
	/**@param IPickManagerListener
	 * to remove a listener that get notified of changes due to picking events
	 * 
	 * */
	public void removePickManagerListener(IPickManagerListener pick)
	{
		listeners.remove(pick);
	}

	@Override
	/**@param pickingType
	 * to set the picking type that the concrete pickable object for example,
	 * hyper model factory needs. each pickable factory must provide the predefined 
	 * types, because the mouse listeners below must be aware of which to need.
	 * 
	 * */
	public void setPickingType(int pickingType) 
	{
		this.pickingType = pickingType;
		
		for (IPickManagerListener iPickManagerListener : listeners) {
			iPickManagerListener.pickingTypeChanged(pickingType);
		}
	}

	/**@param IPickableListener, IPickableListener
	 * to set the pickable type listener that the concrete pickable object 
	 * for example, hyper model factory needs. each pickable factory must 
	 * provide a its listener, because the mouse listeners below must be 
	 * aware of who to need.
	 * 
	 * */
	public void setPickableListener(IPickableListener pickableListener, int pickingType) 
	{
		// Passing the current listener again does nothing, so a new pickingType for it is ignored
		// here.
		if(this.pickableListener == pickableListener)
			return;
		
		// The old listener loses control before the new one is assigned. setPickingType then
		// notifies manager listeners, and only after that does the new listener get
		// gainedPickingControl.
		looseFocus();
		
		this.pickableListener = pickableListener;
		
		setPickingType(pickingType);
			
		if (this.pickableListener != null)
			this.pickableListener.gainedPickingControl(pickingType);	
		
		activateMouseListener();

		
	}
	
	public float[] getExactWorldLocation(int x, int y, float depthOffset)
	{
		return pickHelper.pickExactModelVertex(x,y,depthOffset);
	}
	
	public float getPixelDepth(int x, int y)
	{
		return pickHelper.getPixelDepth(x,y);
	}
	
	public float[] getPixelDepth(int x, int y, int x1, int x2)
	{
		return pickHelper.getPixelDepth(x,y,x1,x2);
	}
	
	public CObject getSelectedObject(int x,int y,boolean isCtrlDown)
	{
		return pickHelper.pickObject(x,y,isCtrlDown);
	}
	
	/**
	 * Give up focus from certain IPickableListener, that is for example when a menu selected
	 * then the caller should make others release their focus to their current picking
	 * */
	public void unSetPickableListener(IPickableListener pickableListener) {
		// Only the listener holding control can give it up; calls from any other listener are
		// ignored.
		if(this.pickableListener != pickableListener)
			return;

		// Forget it as the saved listener so releasing CTRL does not hand control back to it.
		if(oldPickableListener == pickableListener)
		{
			oldPickableListener = null;
		}
		
		// Deactivating also calls looseFocus, so the listener gets lostPickingControl, but only if
		// the mouse component was active.
		desactivateMouseListener();
		
	}

	/**
	 * assists to make focus lose when call starts. and the old picking aware of to request 
	 * it again when that call ends.
	 * */
	private void looseFocus(){
		if (pickableListener != null)
		{
			// The field is cleared before lostPickingControl is called, so a callback that asks
			// for picking again sees no current holder.
			IPickableListener currPickalbeListener = pickableListener;
			pickableListener = null;
			//makes the caller implement an interface to notify it.
			// for example to makes re request 
			currPickalbeListener.lostPickingControl();
		}
	}
	
	private void activateMouseListener(){
		mouseManagerComponent.activateComponent();
	}

	private void desactivateMouseListener(){
		mouseManagerComponent.desactivateComponent();
	}

	class MouseManagerComponent {

		public MouseManagerComponent(IContextManager context) throws Exception
		{
			 ioListener = new SceneMousePickListener( context); 
		}
		/**
		 * Needed to holds info between calls
		 * */
		private SceneMousePickListener ioListener = null;
		
		boolean isActive;;

		public boolean activateComponent()
		{
			// Stops the same listener being added to the scene twice; returns false when nothing
			// changed.
			if(isActive)
				return false;

			
			isActive = ! isActive;
			((I3DSceneManager)sceneManager.getObject()).addGLMouseListener(ioListener);
			((I3DSceneManager)sceneManager.getObject()).addGLKeyListener(ioListener);
			
			return true;
		}

		public boolean desactivateComponent()
		{
			if(!isActive)
				return false;
			
			isActive = ! isActive;
			
			// Control is released before the scene listeners are removed.
			looseFocus();
				
			((I3DSceneManager)sceneManager.getObject()).removeGLMouseListener(ioListener);
			((I3DSceneManager)sceneManager.getObject()).removeGLKeyListener(ioListener);

			return true;
		}
	
		
		public void desactivate()
		{
			
			if (pickableListener != null)
			{
				unSetPickableListener(pickableListener);
			}
	
			desactivateMouseListener();
			
		}
		
	}
	
	
	/**
	 * to make mapping for mouse operations to pick a CObject or to show models if the mouse hover over the objects
	 * this helps in keeping the charm of the whole mouse sequence like mouse pressed goes followed by mouse released
	 * and having the click listener in middle.
	 * 
	 * */
	class SceneMousePickListener implements MouseListener , KeyListener
    {

		HashMap<String, String> hashMap = new HashMap<>();
		String ctrl="CTRL", other="OTHER";
		int keyEvent=KeyEvent.VK_CONTROL;

		public SceneMousePickListener( IContextManager context) throws Exception {
			
		}
		
		@Override
	    public void mousePressed(MouseEvent arg0) {
			//Note: due to click was coming automatically after pressed 
			//so this made us to extra catching by using attachment
			Object attachment = arg0.getAttachment();
			if (attachment != null)
		        return;
			
			if(arg0.getButton() == MouseEvent.BUTTON1)
		 		arg0.setAttachment(new Boolean(true));
	    }

	    @Override
	    public void mouseClicked(MouseEvent arg0) {        
	    	//Note: due to attachment deny to pick up twice simolas.
	    	Object attachment = arg0.getAttachment();
			// Events that already carry an attachment are skipped so one event is never picked
			// twice. After handling, the click is marked the same way.
			if (attachment != null)
		        return;
			
	 		if(arg0.getButton() == MouseEvent.BUTTON1)
	 		{
	 			mouseX=arg0.getX();
	 			mouseY=arg0.getY();
	 			// Types 1, 2, 3 and 6 report an exact model vertex as float[]. Type 0 reports a
	 			// CObject and passes the CTRL state for multi-pick. Any other type picks nothing,
	 			// but the event is still marked and the scene refreshed.
	 			if(pickingType == 2 && pickableListener != null)
	 			{
	 				float[] f = pickHelper.pickExactModelVertex(mouseX, mouseY); 
	 				pickableListener.objectPicked(f);	 				
	 			}

	 			else if(pickingType == 1 && pickableListener != null)
	 			{
	 				float[] f = pickHelper.pickExactModelVertex(mouseX, mouseY); 
	 				pickableListener.objectPicked(f);	 				
	 			}
	 			else if(pickingType == 0 && pickableListener != null)
	 			{
	 				CObject object = pickHelper.pickObject(mouseX, mouseY,arg0.isControlDown());
	 				pickableListener.objectPicked(object);
	 			}
	 			else if(pickingType == 3 && pickableListener != null)
	 			{
	 				float[] f = pickHelper.pickExactModelVertex(mouseX, mouseY); 
	 				pickableListener.objectPicked(f);	 				
	 			}
	 			else if(pickingType == 6 && pickableListener != null)
	 			{
	 				float[] f = pickHelper.pickExactModelVertex(mouseX, mouseY); 
	 				pickableListener.objectPicked(f);	 				
	 			}

	 			arg0.setAttachment(new Boolean(true));
	 			sceneAnimator.refresh();
	 		}
	    }

	    @Override
	    public void mouseDragged(MouseEvent arg0) {        
	    	if(arg0.getButton() == MouseEvent.BUTTON1)
	    	{
	    		
	    	}
	     }

	    @Override
	    public void mouseMoved(MouseEvent arg0) {
	    	if(arg0.getButton() == MouseEvent.BUTTON1)
	    	{
	    	
	    	}
	    }

		public void keyTyped(KeyEvent e) {
		}

    	@Override
		public void keyPressed(KeyEvent keyEvent)
		{
    		// CTRL counts only while no other key is recorded as held. CTRL pressed after another
    		// key is recorded as an ordinary key.
    		if(keyEvent.getKeyCode() == this.keyEvent && (hashMap.size() == 0 || (hashMap.size() == 1 && hashMap.containsKey(ctrl)) ) )
    		{
    			// On the first CTRL press the current listener and type are saved. A listener that
    			// takes over while CTRL is held can then be replaced by them on release.
    			if(!isCtrlPressed && pickableListener != null)
    			{	
					oldPickableListener = pickableListener;
					oldPickingType = pickingType;
    			}
			
    			isCtrlPressed = true;
    			hashMap.put(ctrl,ctrl);
    		}
    		else
    		{
    			hashMap.put(other,other);
    		}	 
		}

    	@Override
		public void keyReleased(KeyEvent keyEvent)
		{
    		// With no listener set, the release is ignored and the recorded key state is kept.
    		if(pickableListener == null) 
    			return;	
    		
    		if(keyEvent.getKeyCode() == this.keyEvent)
    		{
    			// A different listener took control while CTRL was held, so drop it and restore
    			// the saved one.
    			if(isCtrlPressed && pickableListener != oldPickableListener)
    			{
    				unSetPickableListener(pickableListener);
    				if(oldPickableListener != null)
    				{
    					setPickableListener(oldPickableListener,oldPickingType);
    					oldPickableListener = null;
    				}
    			}
    			hashMap.remove(ctrl);    			
    			isCtrlPressed = false;    			
    		}
    		else if(keyEvent.isControlDown())
    		{
    			// Another key was released while CTRL is still down. The saved listener is
    			// forgotten if it is the current one.
    			if(oldPickableListener == pickableListener)
    			{
    				oldPickableListener = null;
    			}
    			isCtrlPressed = true;;    			
    			hashMap.remove(other);
    		}
    		else
    		{
    			isCtrlPressed = false;;
    			hashMap.remove(other);
    		}
		}

	    @Override
	    public void mouseEntered(MouseEvent arg0) {
	    }

	    @Override
	    public void mouseExited(MouseEvent arg0) {
	    }

	    @Override
	    public void mouseReleased(MouseEvent arg0) {
	    }

	    @Override
	    public void mouseWheelMoved(MouseEvent arg0) {
	    }
    }



}
