/*
 * Keeps the user's measurement markers on a stack, adds up the lengths of the segments between
 * consecutive markers, and reports every change to the registered measure-distance handlers. start
 * must run before any other call, because it resolves the rendering engine and scene animator and
 * builds the renderer around the same stack object. enable hooks an inner handler into the
 * rendering engine, so each frame the renderer draws whatever the stack holds at that moment. Each
 * add or remove marks the renderer's lines as stale and refreshes the scene animator so a new
 * frame is produced.
 */
package selveria.c3d.graphics.annotation.measuredistance;

import selveria.c3d.graphics.annotation.measuredistance.opengl.es.C3DMeasureDistanceES;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.annotation.measuredistance.CDistance;
import com.selveria.c3d.graphics.annotation.measuredistance.IMeasureDistanceHandler;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;
import java.util.Stack;

public class C3DDistancePointsManager extends CAppObject implements I3DDistancePointsManager
{
  private DimensionRendererHandler handler;
  private IContextObject renderingEngine;
  private I3DSceneAnimator sceneAnimator;
  
  private ArrayList<IMeasureDistanceHandler>handlers = new ArrayList<IMeasureDistanceHandler>();
  
  /**
   * Sum of the lengths of the segments between consecutive markers; it is set back to 0 whenever
   * fewer than two markers remain.
   */
  private double runningSum = 0.0;
   /**
    * Shared by reference with the renderer, which reads it on every frame; the top of the stack is
    * the most recent marker.
    */
   Stack<float[]> markersStack;
  
  private C3DMeasureDistanceES renderer = null;
  private boolean active = false;
 
  public C3DDistancePointsManager()
  {
	markersStack = new Stack<float[]>();
  }
  @Override
  public void start() throws Exception
  {
    renderingEngine = getContextObject("3D_RENDERING_ENGINE");
    if (renderingEngine == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("3D_RENDERING_ENGINE");
      throw exception;
    }
    
    IContextObject sceneManager = getContextObject("3D_SCENE_MANAGER");
    if (sceneManager == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("3D_SCENE_MANAGER");
      throw exception;
    }
    
    // The renderer gets this very stack instance, so pushes and pops become visible to it without
    // any copy.
    renderer = new C3DMeasureDistanceES(context,markersStack);
    
    sceneAnimator = ((I3DSceneManager)sceneManager.getObject()).getSceneAnimator();
  }
  
  @Override
  public void addMarker(float []marker) throws Exception {
	  
	  // The first marker has no predecessor, so a segment, and a handler update, only appears from
	  // the second marker on.
	  if(markersStack.size()>0){
	  float []last = markersStack.peek();
	  CDistance dist = new CDistance(last,marker);
	  runningSum += dist.getDistance();
	  updateHandlers(dist,runningSum);
	  }
	  markersStack.push(marker);
	  renderer.updateLines();
	  sceneAnimator.refresh();
  }
	  
	  /**
	   * With the stack A,B,C this pops C, subtracts the B-C segment, briefly pops B to peek at A,
	   * pushes B back, and reports A-B as the now-last segment with the reduced total.
	   */
	  public void removeLastMarker() throws Exception{
		  
		  if(markersStack.size() == 0){
			  sceneAnimator.refresh();
			  return;
		  }
		  
		  float[]top = markersStack.pop();
		  // Zero or one marker left means no segment remains, so the total is reset and handlers
		  // get a null distance.
		  if(markersStack.size()<=1){
			  runningSum = 0.0;
			  updateHandlers(null,runningSum);
			  sceneAnimator.refresh();
			  return;
		  }
		  float[]onePrevious = markersStack.peek();
		  CDistance dist1 = new CDistance(onePrevious,top);
		 
		  runningSum -= dist1.getDistance();
		  // temporarily pop the new top to reach the marker below it
		  markersStack.pop(); // removing next to actual removed
		  float[]twoPrevious = markersStack.peek();
		  CDistance dist2 = new CDistance(twoPrevious,onePrevious);
		  // Restores the marker that was popped only to reach the one below it, so the net effect
		  // is the removal of the single top marker.
		  markersStack.push(onePrevious);
		  
		  renderer.updateLines();
		  updateHandlers(dist2,runningSum);
		  sceneAnimator.refresh();
	 }

  
  
  @Override
  public void enable()
  {
    // Repeated calls are ignored; the handler is built once and reused so that disable removes the
    // same instance it added.
    if (active)
      return;
    if (handler == null)
    	handler = new DimensionRendererHandler();
    ((I3DRenderingEngine)renderingEngine.getObject()).addRenderingEngineHandler(handler);
    active = true;
  }
  
  @Override
  public void disable()
  {
    if (!active)
      return;
    ((I3DRenderingEngine)renderingEngine.getObject()).removeRenderingEngineHandler(handler);
    active = false;
  }
  
  @Override
  public void removeAllMarkers() {
	  
	  markersStack.clear();
	  runningSum = 0.0;
	  updateHandlers(null,runningSum);
	  renderer.updateLines();
	  sceneAnimator.refresh(); 
  }
  
  
  /**
   * Renders the markers in the engine's second pass and skips drawing while the stack is empty.
   */
  class DimensionRendererHandler implements I3DRenderingEngineHandler
  {
    @Override
    public boolean frameChanged(GLAutoDrawable drawable, C3DEngineState engineState, boolean isCicle)
    {
      if(markersStack.isEmpty())
    	  return true;
      
      return renderer.renderDistance(drawable);
    }
    
    @Override
    public int getType()
    {
      return PASS_TWO;
    }
    
	@Override
	public void dispose(GLAutoDrawable drawable) {
		if(renderer != null)
			renderer.dispose(drawable);
	}
  }
@Override
public void registerMeasureDistanceHandler(IMeasureDistanceHandler handler) {
	handlers.add(handler);  
}
@Override
public void unregisterMeasureDistanceHandler(IMeasureDistanceHandler handler) {
	handlers.remove(handler);
}

/**
 * dist is null when no segment is left, and value is then 0.
 */
private void updateHandlers(CDistance dist,double value){
	
	for(IMeasureDistanceHandler handler : handlers) {

		handler.updateValues(dist, value);
		
	}
}


  }
