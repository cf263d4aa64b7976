/*
 * Picks scene content under the mouse for the 3D and 2D views. It renders selection passes with
 * OpenGL and reads pixels back. Clicks and box selections draw models, drawings and maps in ID
 * colors with blending off, read the pixel or region, and map each RGBA value to a component
 * through the model, drawing and map managers; volumes are picked the same way when Ctrl is held.
 * Depth comes from the depth buffer, or on mobile from a depth value packed into color, and is
 * unprojected through the camera to a 3D point. Window selection of 2D drawings instead tests a
 * quad of unprojected corners against components, following the granulator's class. All GL work
 * runs in C3DRunnable objects passed to the scene animator, and results come back through shared
 * fields, not return values.
 */
package selveria.c3d.graphics.core.pick;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CMapComponentUtils;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.opengl.common.C3DObjectEncoder;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;
import selveria.c3d.graphics.core.volume.C3DVolumeEncoder;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.core.granulator.IGranulator;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;
import com.selveria.c3d.graphics.core.map.I3DHyperMapManager;
import com.selveria.c3d.graphics.core.scene.C3DRunnable;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.selveria.c3d.graphics.core.volume.I3DVolumeManager;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class C3DScenePickHelper
{
	/**
	 * Filled by the runnable in the region getPixelDepth and returned after the command has been
	 * handed to the animator.
	 */
	private float[] regionDepth;	
	/**
	 * Written by retieveObjectRGBA and by the volume branch of pickObject, and read back by the
	 * callers, so every lookup overwrites the previous result.
	 */
	private CObject returnObject = null;
	private float[] returnPoint = null;	
	
	/**
	 * Read once in the constructor and used by getPixelDepth to choose between the depth-buffer
	 * read and the packed-color read.
	 */
	private boolean mobileArch = false;
	/**
	 * Together with maxZ this spans the whole double range, so the isInside checks in the
	 * selection code apply no depth limit.
	 */
	private double minZ = - Double.MAX_VALUE;	
	private double maxZ = Double.MAX_VALUE;
	/**
	 * Carries the depth from the GL runnables of both pixel-depth methods back to their callers.
	 */
	private float depth = 0;
	
	// weights of the RGBA bytes of a packed depth value
	double p1 = 1.0/(1<<8);
	/**
	 * Byte weights: with r = 64 and every other weighted byte zero, unpackDepth gives 64 * (1/256)
	 * = 0.25.
	 */
	double p2 = 1.0/(1<<16);
	double p3 = 1.0/(1<<24);
	double p4 = 1.0/(1L<<32);	

	// ctx data objects
	private IContextObject renderingEngine;
	private IContextObject camera;
	private IContextObject hyperModelManager;
	private IContextObject hyperDrawingManager;
	private IContextObject sceneManager;
	private I3DSceneAnimator sceneAnimator;
	private IContextObject granulator;
	private IContextObject searchEngine;
	private IContextObject classManager;
	private IContextObject volumeManager;	
	private IContextObject hyperMapManager;	

	public C3DScenePickHelper(IContextManager ctx) throws Exception 
	{
		// The rendering engine, camera, hyper model manager, hyper drawing manager and scene
		// manager are required; a missing one stops construction with a CObjectMissingException
		// naming it.
		renderingEngine = ctx.getContextObject("3D_RENDERING_ENGINE");
		if (renderingEngine == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Rendering Engine");
			throw e;
		}
		camera = ctx.getContextObject("3D_CAMERA");
		if (camera == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Camera");
			throw e;
		}
		hyperModelManager = ctx.getContextObject("3D_HYPER_MODEL_MANAGER");
		if (hyperModelManager == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("3D Hyper Model Manager");
			throw e;
		}
		hyperDrawingManager = ctx.getContextObject("HYPER_DRAWING_MANAGER");
		if (hyperDrawingManager == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("2D Hyper Drawing Manager");
			throw e;
		}
		
		sceneManager = ctx.getContextObject("3D_SCENE_MANAGER");
		if (sceneManager == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("3D Scene Manager");
			throw e;
		}
		// The animator is fetched once here, and every GL command of this class goes through it,
		// so the scene manager must already own one when the helper is built.
		sceneAnimator = ((I3DSceneManager)sceneManager.getObject()).getSceneAnimator();
		
		// The remaining context objects are optional and stay null when absent; the methods that
		// need them either check for null or are only reached when they exist.
		granulator = ctx.getContextObject("GRANULATOR");
		
		searchEngine = ctx.getContextObject("SEARCH_ENGINE");	
		classManager = ctx.getContextObject("CLASS_MANAGER");
		volumeManager = ctx.getContextObject("VOLUME_MANAGER");	
		hyperMapManager = ctx.getContextObject("3D_HYPER_MAP_MANAGER");	
		mobileArch = CSystemChecker.isMobileArch();
	}
	
	/**
	 * The anonymous runnable captures x, y and isCtrlPressed and writes its result into
	 * returnObject, which is returned after executeGLCommand.
	 */
	public CObject pickObject(int x, int y, boolean isCtrlPressed){
    
		C3DRunnable o = new C3DRunnable() 
	        {
	            @Override
				public boolean run(GLAutoDrawable drawable)
	            {	            	
		            int volumeId;
		            int[] returnedRGBA;
		            //volumeId == -1 means that no volume was hit
		        	if(volumeManager!=null && isCtrlPressed){
				        volumeId = selectVolumeColor(x, y, drawable, ((I3DRenderingEngine)renderingEngine.getObject()).getEngineState());
			            if (volumeId == -1)
			            {
			            	returnObject = null;
			            }
			            else
			            {
			            	returnObject = ((I3DVolumeManager)volumeManager.getObject()).getVolumeByID(volumeId);
			            }  
			        }else{
				        // The RGBA bytes of the clicked pixel are decoded twice: first with alpha
				        // inverted, and, when no object matches, with the raw alpha. A background
				        // pixel, cleared to opaque black, reads alpha 255, so the first try
				        // decodes with alpha 0.
				        returnedRGBA = selectObjectColor(x, y, drawable, ((I3DRenderingEngine) renderingEngine.getObject()).getEngineState());           

				        // try the inverted alpha first and fall back to the plain alpha if nothing was found
				        retieveObjectRGBA(returnedRGBA[0], returnedRGBA[1], returnedRGBA[2], 255 - returnedRGBA[3]);
				        
				        if (returnObject == null)
				        {
				        	retieveObjectRGBA(returnedRGBA[0], returnedRGBA[1], returnedRGBA[2], returnedRGBA[3]);
				        }
			        }
		        	
	    			return true;
	            }
	        };
	        sceneAnimator.executeGLCommand(o, true);
	        
	        // return the object
	        return returnObject;
	}
	
	private void retieveObject(int id)
	{
        if (id == -1)
        {
        	returnObject = null;
        }
        else
        {
        	returnObject = ((I3DHyperModelManager)hyperModelManager.getObject()).getComponent(id);
        	
        	// if it was not a 3D component try to check for a 2D hyper drawing one
        	if (hyperDrawingManager != null)
        	{
	        	if (returnObject == null)
	        	{
	        		returnObject = ((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getShape(id);
	        	}
        	}
        	
        	if (hyperMapManager != null)
        	{
				if (returnObject == null)
				{
					returnObject = ((I3DHyperMapManager)hyperMapManager.getObject()).getComponent(id);
				}
			}

        }            		
	}
	
	/**
	 * Decodes the color to an ID and looks it up in order: hyper models, then 2D drawing shapes,
	 * then map components. Each later manager is asked only while nothing has been found.
	 */
	private void retieveObjectRGBA(int r, int g, int b, int a)
	{
        int digitsRGBA = C3DObjectEncoder.decodeRGBAInt(r, g, b, a);
        // When the decoder returns -1, no manager is asked, and the flipped decode for map
        // components is not tried either.
        if (digitsRGBA == -1)
        {
        	returnObject = null;
        }
        else
        {
        	returnObject = ((I3DHyperModelManager)hyperModelManager.getObject()).getComponent(digitsRGBA);
        	
        	if (hyperDrawingManager != null)
        	{
	        	if (returnObject == null)
	        	{
	        		returnObject = ((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getShape(digitsRGBA);
	        	}
        	}

        	if (hyperMapManager != null)
        	{
				if (returnObject == null)
				{
					// Map components are looked up with the flipped decoding of the same bytes,
					// not the ID used for models and shapes.
					digitsRGBA = C3DObjectEncoder.decodeRGBAIntFlipped(r, g, b, a); // try with flipped IDs for map components
					returnObject = ((I3DHyperMapManager)hyperMapManager.getObject()).getComponent(digitsRGBA);
				}
			}
        }
	}

	
	/**
	 * Renders one selection frame and returns the four unsigned bytes of the pixel at window
	 * position (x, y), with y measured from the top.
	 */
	private int[] selectObjectColor(int x, int y, GLAutoDrawable drawable, C3DEngineState engineState)
	{
		GL2ES2 gl = drawable.getGL().getGL2ES2();
		// An alignment of 4 matches RGBA unsigned-byte rows, which are always a multiple of 4
		// bytes, so rows are read tightly packed.
		gl.glPixelStorei(GL2ES2.GL_PACK_ALIGNMENT, 4);
		gl.glPixelStorei(GL2ES2.GL_UNPACK_ALIGNMENT, 4);
		
		// clear the render buffers
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	  	gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT | GL2ES2.GL_DEPTH_BUFFER_BIT);
	  	
	  	// When drawings are loaded, the drawing manager's shader and selection pass are used in
	  	// place of the model manager's; maps are drawn on top in either case.
	  	if (hyperDrawingManager != null && ((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getDrawingCount() > 0)
		{
			((I3DCamera)camera.getObject()).setLookAt(drawable, ((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getAttachedShaderObject());	
		}
		else
		{
			((I3DCamera)camera.getObject()).setLookAt(drawable, ((I3DHyperModelManager)hyperModelManager.getObject()).getAttachedShaderObject());	
		}
		
		// Blending stays off during the selection pass so the ID colors reach the framebuffer
		// without being mixed with what lies behind them.
		gl.glDisable(GL2ES2.GL_BLEND);
		
        if (hyperDrawingManager != null && ((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getDrawingCount() > 0)
        {
        	((I3DHyperDrawingManager)hyperDrawingManager.getObject()).drawLoadedDrawingsSelection(drawable, engineState);        	
        }
        else
        {
        	((I3DHyperModelManager)hyperModelManager.getObject()).drawLoadedModelsSelection(drawable, engineState);        	
        }
		
        if (hyperMapManager != null)
        {
        	((I3DHyperMapManager)hyperMapManager.getObject()).drawMapSelection(drawable, engineState);      
        }
        
		ByteBuffer byteBuffer = Buffers.newDirectByteBuffer(4);
		byteBuffer.order(ByteOrder.nativeOrder());

		//Gets the color of the clicked pixel.
		IntBuffer viewport = IntBuffer.allocate(4);
		gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport);
		// glReadPixels counts rows from the bottom, so the top-based mouse y is flipped with the
		// viewport height; with height 600, y = 100 reads GL row 500.
		gl.glReadPixels(x, viewport.get(3) - y, 1, 1, GL2ES2.GL_RGBA, GL2ES2.GL_UNSIGNED_BYTE, byteBuffer);

		int[] colorRGBA = new int[4];
		// The & 0xff turns each signed Java byte into 0..255, so a byte of -1 becomes 255.
		colorRGBA[0] = byteBuffer.get(0) & 0xff;
		colorRGBA[1] = byteBuffer.get(1) & 0xff;
		colorRGBA[2] = byteBuffer.get(2) & 0xff;
		colorRGBA[3] = byteBuffer.get(3) & 0xff;		

		// turn the blending back on
		gl.glEnable(GL2ES2.GL_BLEND);

		// restore the background clear color
		float[] bgColor = ((I3DRenderingEngine) renderingEngine.getObject()).getBackgroundColor(); 
		// The clear color was set to black for the pass; it is put back to the engine's background
		// so later frames clear as before.
		gl.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
	 
		return colorRGBA;
	}
	
	// box selection of the objects in the scene
	public ArrayList<CObject> selectObjects(int lowx, int lowy, int highx, int highy)
	{
		// Filled inside the runnable and returned once executeGLCommand has been called.
		final ArrayList<CObject> objects = new ArrayList<CObject>();
		
		C3DRunnable o = new C3DRunnable() 
        {
            @Override
			public boolean run(GLAutoDrawable drawable)
            {	            
            	// The read starts at (lowx, highy) because the flip in selectObjectsColor turns
            	// the bottom edge of the box into GL's lower row. With viewport height 600, lowy
            	// 100 and highy 300, it reads 200 rows from GL row 300 up to 499, covering window
            	// rows 101 to 300.
            	ArrayList<int[]> returnedRGBA = selectObjectsColor(lowx, highy, highx-lowx, highy-lowy, drawable, 
            							((I3DRenderingEngine) renderingEngine.getObject()).getEngineState());
            	
            	// test the colors captured and get the objects
            	for (int i=0; i<returnedRGBA.size(); i++)
            	{
	            	// Every pixel of the box is decoded on its own, inverted alpha first and plain
	            	// alpha second, as in pickObject.
	            	int[] colorRGBA = returnedRGBA.get(i);	            			            	
					
		        	retieveObjectRGBA(colorRGBA[0], colorRGBA[1], colorRGBA[2], 255 - colorRGBA[3]);
		        	if (returnObject == null)
		        	{
		        		retieveObjectRGBA(colorRGBA[0], colorRGBA[1], colorRGBA[2], colorRGBA[3]);
		        	}
					 
		        	// Many pixels usually carry the same object, so only its first appearance is
		        	// added, keeping the list in order of first hit.
		        	if (returnObject != null && objectIncluded(returnObject, objects) == false)
		        	{
		        		objects.add(returnObject);
		        	}
            	}
    			
    			return true;
            }
        };
        sceneAnimator.executeGLCommand(o, true);
		
		return objects;
	}
		
	// box selection of the objects in the 2D drawing scene, depending on the selected granularity class

	public ArrayList<CObject> selectWindowDrawingObjects(int lowX, int lowY, int highX, int highY)
	{
		// The selection is found geometrically, by intersecting component outlines with a quad
		// built from the box, not by reading pixels.
		ArrayList<CObject> selectedShapes = new ArrayList<CObject>();	
		ArrayList<CComponent> auxContainersInRegion = new ArrayList<CComponent>();
		CClass granularityClass = ((IGranulator)granulator.getObject()).getClassGranularity();
		//we build a map component representing the selection square for intersection
		ArrayList<C3DHyperMapComponent> auxSqModel= new ArrayList<C3DHyperMapComponent>();
		
		//create CHyperMapComponent
		C3DHyperMapComponent clickedShapeQuad = new C3DHyperMapComponent();
		// Both corners are unprojected at window depth 0, and only their x and y are kept, so the
		// quad lies in the z = 0 plane.
		float[] firstUnProyectedPosition = ((I3DCamera)camera.getObject()).unproject(lowX, lowY, 0.0f);
		float[] secondUnproyectedPosistion = ((I3DCamera)camera.getObject()).unproject(highX, highY, 0.0f);
		// The vertices go corner, shared x, opposite corner, shared y, tracing the rectangle's
		// edges in order.
		clickedShapeQuad.addVertex(new CSGVertex(firstUnProyectedPosition[0],firstUnProyectedPosition[1],0.0f));				
		clickedShapeQuad.addVertex(new CSGVertex(firstUnProyectedPosition[0],secondUnproyectedPosistion[1],0.0f));
		clickedShapeQuad.addVertex(new CSGVertex(secondUnproyectedPosistion[0],secondUnproyectedPosistion[1],0.0f));
		clickedShapeQuad.addVertex(new CSGVertex(secondUnproyectedPosistion[0],firstUnProyectedPosition[1],0.0f));
		//add the CHyperMapComponent to the ArrayList
		auxSqModel.add(clickedShapeQuad);
		//collect the entities inside the selection according to the granularity class
		if (granularityClass.getName().equalsIgnoreCase("Component"))
		{
			calculateComponents(auxContainersInRegion, auxSqModel);
		}
		else if (granularityClass.getName().equals("<auto>"))
		{
			calculateAuto(auxContainersInRegion, auxSqModel);
		}
		else if (granularityClass.getName().equalsIgnoreCase("Shape2d"))
		{
			calculateComponents(auxContainersInRegion, auxSqModel);
		}
		else
		{
			// This branch replaces the list with the one returned, while the other branches append
			// to the list passed in.
			auxContainersInRegion = calculateWithGranularity(granularityClass, auxSqModel);
		}
		
		
		// The components are copied into a CObject list because the method returns the wider
		// element type.
		for (CComponent container : auxContainersInRegion)
		{
			selectedShapes.add(container);
		}
		
		return selectedShapes;
	}
	
	/*
	 * collects the selected elements for every container class found in the loaded models or drawings
	 */
	private void calculateAuto(ArrayList<CComponent> containers, ArrayList<C3DHyperMapComponent> auxSqModel2)
	{
		ArrayList<CClass> auxClasses = new ArrayList<CClass>();

		if (((I3DHyperModelManager) hyperModelManager.getObject()).getModelCount() > 0)
		{
			Iterator<C3DHyperModel> it = ((I3DHyperModelManager) hyperModelManager.getObject()).getAllModels().values().iterator();
			while (it.hasNext())
			{
				C3DHyperModel hyperModel = it.next();
				Iterator<C3DHyperComponent> iter = hyperModel.getComponents().values().iterator();
				while (iter.hasNext())
				{
					C3DHyperComponent component = iter.next();
					// The container is resolved per component, and its class picks the branch.
					CComponent auxContainer = ((IGranulator) granulator.getObject()).getGranularityContainer(component);
					//get the container class.
					CClass containerClass = ((IClassManager) classManager.getObject()).getClass(auxContainer.getClassId());
					if (!auxClasses.contains(containerClass))
					{
						if(containerClass.getName().equalsIgnoreCase("Component"))
						{
							if(component.isVisible()&&component.isTransparent()==false){
								// Hidden and transparent components are skipped before the
								// geometric test, so they cannot be box-selected.
								if(CMapComponentUtils.isInside(auxSqModel2, component, false, false,minZ,maxZ)){
									containers.add(component);
								}
							}	
						}
						else
						{
							// A non-leaf class is searched once; later components with the same
							// container class skip this search because the class is now in
							// auxClasses.
							ArrayList<CComponent> resutls = calculateWithGranularity(containerClass, auxSqModel2);
							containers.addAll(resutls);
							auxClasses.add(containerClass);
						}
					}
				}				
			}
		}
		else if (((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getDrawingCount() > 0)
		{
			Iterator<CHyperDrawing> it = ((I3DHyperDrawingManager) hyperDrawingManager.getObject()).getAllDrawings().values().iterator();
			while (it.hasNext())
			{
				CHyperDrawing hyperDrawing = it.next();
				Iterator<CHyperShape2D> iter = hyperDrawing.getShapes().values().iterator();
				while (iter.hasNext())
				{
					CHyperShape2D component = iter.next();
					CComponent auxContainer = ((IGranulator) granulator.getObject()).getGranularityContainer(component);
					//get the container class.
					CClass containerClass = ((IClassManager) classManager.getObject()).getClass(auxContainer.getClassId());
					if (!auxClasses.contains(containerClass))
					{
						if(containerClass.getName().equalsIgnoreCase("Shape2d"))
						{
							if(component.isVisible()&&component.isTransparent()==false){
								if(CMapComponentUtils.isInside(auxSqModel2, component, false, false,minZ,maxZ)){
									containers.add(component);
								}
							}	
						}
						else
						{
							ArrayList<CComponent> resutls = calculateWithGranularity(containerClass, auxSqModel2);
							containers.addAll(resutls);
							auxClasses.add(containerClass);
						}
					}
				}				
			}
		}

	}
	
	/**
	 * calculate elements using the selected class for selection granularity
	 */
	private ArrayList<CComponent> calculateWithGranularity(CClass containerClass, ArrayList<C3DHyperMapComponent> auxSqModel2)
	{
		// Returns only the containers of the class, looked up by class name, that isContained
		// accepts; a null answer from the search engine gives an empty list.
		ArrayList<CComponent> containers = new ArrayList<CComponent>();

		CContainer[] contains = ((ISearchEngine) searchEngine.getObject()).getContainers(containerClass.getName());

		if (contains != null)
		{
			int size = contains.length;
			for (int i = 0; i < size; i++)
			{
				//check if the container is inside the selected area for the class type
				if (isContained(contains[i], auxSqModel2) == true)
				{
					containers.add(contains[i]);
				}
			}
		}
		
		return containers;
	}
	
	private void calculateComponents(ArrayList<CComponent> containers, ArrayList<C3DHyperMapComponent> auxSqModel2)
	{
		// The granularity is read again from the granulator, so it matches the class
		// selectWindowDrawingObjects dispatched on.
		CClass granularityClass = ((IGranulator)granulator.getObject()).getClassGranularity();
		
		if (((I3DHyperModelManager) hyperModelManager.getObject()).getModelCount() > 0)
		{
			Iterator<C3DHyperModel> it = ((I3DHyperModelManager) hyperModelManager.getObject()).getAllModels().values().iterator();
			while (it.hasNext())
			{
				C3DHyperModel hyperModel = it.next();
				Iterator<C3DHyperComponent> iter = hyperModel.getComponents().values().iterator();
				while (iter.hasNext())
				{
					C3DHyperComponent component = iter.next();
					
					// Only visible, opaque components inside the quad count.
					if(component.isVisible()&&component.isTransparent()==false){
						if(CMapComponentUtils.isInside(auxSqModel2, component, false, false,minZ,maxZ)){							
							// At leaf granularity the component itself is added; at any other it
							// is replaced by its granularity container, added once and skipped
							// when null.
							if(granularityClass.getName().equalsIgnoreCase("Component")){
								containers.add(component);
							}else{
								CComponent container = ((IGranulator)granulator.getObject()).getGranularityContainer(component);
								if(container!=null && containers.contains(container)==false){
									containers.add(container);
								}
							}	
						}
					}
				}				
			}
		}
		else if (((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getDrawingCount() > 0)
		{
			Iterator<CHyperDrawing> it = ((I3DHyperDrawingManager) hyperDrawingManager.getObject()).getAllDrawings().values().iterator();
			while (it.hasNext())
			{
				CHyperDrawing hyperDrawing = it.next();
				Iterator<CHyperShape2D> iter = hyperDrawing.getShapes().values().iterator();
				while (iter.hasNext())
				{
					CHyperShape2D component = iter.next();
					
					if(component.isVisible()&&component.isTransparent()==false){
						if(CMapComponentUtils.isInside(auxSqModel2, component, false, false,minZ,maxZ)){							
							if(granularityClass.getName().equalsIgnoreCase("Shape2d")){
								containers.add(component);
							}else{
								CComponent container = ((IGranulator)granulator.getObject()).getGranularityContainer(component);
								if(container!=null && containers.contains(container)==false){
									containers.add(container);
								}
							}	
						}
					}
				}				
			}
		}
	}
	
	

	//recursive check whether the elements of a container lie inside the selection area
	private boolean isContained(CContainer container, ArrayList<C3DHyperMapComponent> auxSqModel2)
	{
		//iterate the elements of the container and check if they are inside the
		//array of CHyperMapComponent
		Enumeration en = container.getElements();
		boolean result = false;

		// Nested containers are checked recursively: one that fails stops the scan with false, and
		// one that passes lets the scan go on to the next element. Elements of any other type are
		// ignored.
		while(en.hasMoreElements()){
			CComponent obj = (CComponent)en.nextElement();
			
			if(obj instanceof C3DHyperComponent)
			{
				C3DHyperComponent component = (C3DHyperComponent)obj;				
				if(component.isVisible()&&component.isTransparent()==false)
				{
					if(CMapComponentUtils.isInside(auxSqModel2, component, false, false,minZ,maxZ))
					{
						result = true;
						break;
					}					
				}
			}
			else if(obj instanceof CHyperShape2D)
			{
				CHyperShape2D component = (CHyperShape2D)obj;				
				if(component.isVisible()&&component.isTransparent()==false)
				{
					if(CMapComponentUtils.isInside(auxSqModel2, component, false, false,minZ,maxZ))
					{
						result = true;
						break;
					}
				}
			}
			else 
			{
				if (obj instanceof CContainer)
				{
					result = isContained((CContainer)obj, auxSqModel2);
					if(result==false){
						break;
					}
				}
			}

		}
		return result;
	}
	
	private boolean objectIncluded(CObject object, ArrayList<CObject> objects)
	{
		if(objects.contains(object)){
			return true;
		}
		return false;
	}

	/**
	 * Renders one selection frame and returns one RGBA array per pixel of the w by h region whose
	 * lower-left GL corner is at window (lowx, lowy).
	 */
	public ArrayList<int[]> selectObjectsColor(int lowx, int lowy, int w, int h, GLAutoDrawable drawable, C3DEngineState engineState)
	{
		ArrayList returnedRGBA = new ArrayList<int[]>();
		
		GL2ES2 gl = drawable.getGL().getGL2ES2();
		gl.glPixelStorei(GL2ES2.GL_PACK_ALIGNMENT, 4);
		gl.glPixelStorei(GL2ES2.GL_UNPACK_ALIGNMENT, 4);
  
		// clear the render buffers
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT | GL2ES2.GL_DEPTH_BUFFER_BIT);
	  	
		((I3DCamera)camera.getObject()).setLookAt(drawable, ((I3DHyperModelManager)hyperModelManager.getObject()).getAttachedShaderObject());	
		gl.glDisable(GL2ES2.GL_BLEND);
        
		if (hyperDrawingManager != null && ((I3DHyperDrawingManager)hyperDrawingManager.getObject()).getDrawingCount() > 0)
        {
        	((I3DHyperDrawingManager)hyperDrawingManager.getObject()).drawLoadedDrawingsSelection(drawable, engineState);        	
        }
        else
        {
	        ((I3DHyperModelManager)hyperModelManager.getObject()).drawLoadedModelsSelection(drawable, engineState);
        }
		
		if (hyperMapManager != null)
        {
        	((I3DHyperMapManager)hyperMapManager.getObject()).drawMapSelection(drawable, engineState);        	
        }

		// Four bytes per pixel with an alignment of 4 leaves no row padding, so w * h * 4 bytes
		// hold the whole region.
		ByteBuffer byteBuffer = Buffers.newDirectByteBuffer(w*4*h);
		byteBuffer.order(ByteOrder.nativeOrder());

		IntBuffer viewport = IntBuffer.allocate(4);		
		gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport);

		//Gets the colors of the selected region.
		gl.glReadPixels(lowx, viewport.get(3) - lowy, w, h, GL2ES2.GL_RGBA, GL2ES2.GL_UNSIGNED_BYTE, byteBuffer);
		int [] auxRGBA;
		int amount = byteBuffer.remaining();
		// Absolute gets walk the buffer four bytes at a time, one pixel per step, in GL order:
		// left to right within a row and bottom row first.
		for (int i=0;i<amount;i+=4)
		{
			auxRGBA = new int[4];
			auxRGBA[0] = byteBuffer.get(0 + i) & 0xff;
			auxRGBA[1] = byteBuffer.get(1 + i) & 0xff;
			auxRGBA[2] = byteBuffer.get(2 + i) & 0xff;
			auxRGBA[3] = byteBuffer.get(3 + i) & 0xff;
			
			returnedRGBA.add(auxRGBA);			
		}
					
		// turn the blending back on
		gl.glEnable(GL2ES2.GL_BLEND);

		// restore the background clear color
		float[] bgColor = ((I3DRenderingEngine) renderingEngine.getObject()).getBackgroundColor(); 
		gl.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
		
		return returnedRGBA;
	}
    
    /**
     * Reads the volume selection pixel and decodes it with alpha inverted; as pickObject notes, -1
     * means no volume was hit.
     */
    private int selectVolumeColor(int x, int y, GLAutoDrawable drawable, C3DEngineState engineState)
    {
	    ByteBuffer byteBuffer = selectVolumePixel(x, y, drawable, engineState);	
	    return C3DVolumeEncoder.decodeVolumeIdRGBA(byteBuffer.get(0) & 0xff, byteBuffer.get(1) & 0xff, byteBuffer.get(2) & 0xff, 255 - (byteBuffer.get(3) & 0xff));    	                       
	}
    
    /**
     * Same selection-pass sequence as selectObjectColor, but only loaded volumes are drawn, and
     * the raw 4-byte pixel buffer is returned for the caller to decode.
     */
    public ByteBuffer selectVolumePixel(int x, int y, GLAutoDrawable drawable, C3DEngineState engineState){
    	    	
    	 GL2ES2 gl = drawable.getGL().getGL2ES2();
		 gl.glPixelStorei(GL2ES2.GL_PACK_ALIGNMENT, 8);
	  	 gl.glPixelStorei(GL2ES2.GL_UNPACK_ALIGNMENT, 8);
	  	    
	  	 // clear the render buffers
		 gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	     gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT | GL2ES2.GL_DEPTH_BUFFER_BIT);
	  	
		 ((I3DCamera)camera.getObject()).setLookAt(drawable, ((I3DHyperModelManager)hyperModelManager.getObject()).getAttachedShaderObject());
	  	 gl.glDisable(GL2ES2.GL_BLEND);		
		 ((I3DVolumeManager)volumeManager.getObject()).drawLoadedVolumesSelection(drawable, engineState, false);
		 
		 ByteBuffer byteBuffer = Buffers.newDirectByteBuffer(4);
		 byteBuffer.order(ByteOrder.nativeOrder());

		 //Gets the color of the clicked pixel.
		 IntBuffer viewport = IntBuffer.allocate(4);
		 gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport);
		 gl.glReadPixels(x, viewport.get(3) - y, 1, 1, GL2ES2.GL_RGBA, GL2ES2.GL_UNSIGNED_BYTE, byteBuffer);
	
		// turn the blending back on
		gl.glEnable(GL2ES2.GL_BLEND);

		// restore the background clear color
		float[] bgColor = ((I3DRenderingEngine) renderingEngine.getObject()).getBackgroundColor(); 
		gl.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
	 
		return byteBuffer;
    }
            
    public void setPickingType(int type)
    {
    }
    
    public float[] pickExactModelVertex(int mouseX, int mouseY){
    	return pickExactModelVertex(mouseX,mouseY,0.0f);
    }
    
    /**
     * The depth is taken at the pixel, shrunk by the correction factor, and unprojected to a world
     * point, which is also kept in returnPoint. For example, depth 0.8 with correction 0.1 gives
     * 0.8 - 0.08 = 0.72 before unprojection.
     */
    public float[] pickExactModelVertex(int mouseX, int mouseY, float proportioncorrection)
	{
    	float pixelDepth = getPixelDepth(mouseX, mouseY);
    	
    	//means the mouse clicked on blank scene space
    	if (pixelDepth == 0) 
    	{
    		returnPoint = null;
    	}
    	else
    	{		
			// get the pixel cutting vertex 
    		pixelDepth = pixelDepth - (pixelDepth*proportioncorrection);
			returnPoint = ((I3DCamera)camera.getObject()).unproject(mouseX, mouseY, pixelDepth);
	    }
    	
    	return returnPoint;
	}
        
    /**
     * Chosen once per helper by the mobileArch flag set in the constructor.
     */
    public float getPixelDepth(int x, int y)
	{
    	if (mobileArch)
    	{
    		return getPixelDepthMobile(x, y);
    	}
    	else
    	{
    		return getPixelDepthDesktop(x, y);
    	}    		
    }
    
    
    /**
     * Reads the depth buffer as it stands from the last frame, without drawing a new pass.
     */
    public float getPixelDepthDesktop(final int x, final int y)
   	{
    	C3DRunnable o = new C3DRunnable() 
        {
            @Override
			public boolean run(GLAutoDrawable drawable)
            {	            
            	
            	GL2ES2 gl = drawable.getGL().getGL2ES2();
	        	
	    		// get the view port information to ajust the Y coordinate of the mouse
	  			IntBuffer viewport = IntBuffer.allocate(4);
	  			gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport);
	  						  			
	  			// adjust the mouse y coordinate to opengl value
	  			float adjMouseY = viewport.get(3) - y;
	  			
				// An alignment of 1 lets the single float be read without row padding; only the
				// first of the three slots is filled and used.
				gl.glPixelStorei(GL2ES2.GL_PACK_ALIGNMENT, 1);		
				FloatBuffer deptharray = FloatBuffer.allocate(3);
				
				// read the depth buffer value where the mouse click occurred
				gl.glReadPixels(x, (int) adjMouseY , 1, 1, GL2ES2.GL_DEPTH_COMPONENT, GL2ES2.GL_FLOAT, deptharray);
				depth = deptharray.get(0);				
	
				// A depth of 1 is the far plane, which the default clear value leaves on empty
				// pixels, so it is mapped to the 0 that callers treat as blank.
				if (depth == 1) 
				{
					depth = 0;
				}
    			
    			return true;
            }
        };
        sceneAnimator.executeGLCommand(o, true);
                
    	return depth;
	}
	
    /**
     * Used where the depth buffer is read through a color pass instead: the models are redrawn
     * writing their depth into RGBA, and the bytes are unpacked.
     */
    public float getPixelDepthMobile(int x, int y)
    {
    	C3DRunnable o = new C3DRunnable() 
        {
            @Override
			public boolean run(GLAutoDrawable drawable)
            {
		    	GL2ES2 gl = drawable.getGL().getGL2ES2();
		    	
		    	gl.glPixelStorei(GL2ES2.GL_PACK_ALIGNMENT, 4);
				gl.glPixelStorei(GL2ES2.GL_UNPACK_ALIGNMENT, 4);
		  
				// clear the render buffers
				gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT | GL2ES2.GL_DEPTH_BUFFER_BIT);
			  	
				((I3DCamera)camera.getObject()).setLookAt(drawable, ((I3DHyperModelManager)hyperModelManager.getObject()).getAttachedShaderObject());	
				gl.glDisable(GL2ES2.GL_BLEND);
				
				// render the depth packed into the color buffer
				((I3DHyperModelManager)hyperModelManager.getObject()).drawLoadedModelsDepth(drawable, null);
		        
				ByteBuffer byteBuffer = Buffers.newDirectByteBuffer(4);
				byteBuffer.order(ByteOrder.nativeOrder());
		
				IntBuffer viewport = IntBuffer.allocate(4);		
				gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport);
		
				//Gets the color of the clicked pixel.
				gl.glReadPixels(x, viewport.get(3) - y, 1, 1, GL2ES2.GL_RGBA, GL2ES2.GL_UNSIGNED_BYTE, byteBuffer);
				
				// Background pixels stay cleared to opaque black, bytes (0, 0, 0, 255); the
				// inverted alpha is 0, so unpackDepth gives 0, the blank value.
				depth = unpackDepth(byteBuffer);		
							
				// turn the blending back on
				gl.glEnable(GL2ES2.GL_BLEND);
		
				// restore the background clear color
				float[] bgColor = ((I3DRenderingEngine) renderingEngine.getObject()).getBackgroundColor(); 
				gl.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
				
				return true;
            }
        };
        sceneAnimator.executeGLCommand(o, true);
    	
    	return depth;
    }

	
	/**
	 * Rebuilds the depth as a base-256 fraction, with r as the most significant byte and the
	 * inverted alpha as the least. For example, bytes (128, 0, 0, 255) give 128/256 = 0.5. With r,
	 * g and b at 255 and the inverted alpha 0, the sum stays just below 1.
	 */
	float unpackDepth(ByteBuffer bbuffer) {
		int r = bbuffer.get(0) & 0xff;
		int g = bbuffer.get(1) & 0xff;
		int b = bbuffer.get(2) & 0xff;
		int a = 255 - (bbuffer.get(3) & 0xff);
		
		float depth = (float)(
				r*p1 + 
				g*p2 +
				b*p3 +
				a*p4);
		
		return depth;
	}
	
	/**
	 * Returns width * height raw depth floats, bottom row first. y is the window row of the
	 * region's bottom edge, flipped like the other reads. Unlike getPixelDepthDesktop, values of 1
	 * are not changed to 0.
	 */
	public float[] getPixelDepth(final int x, final int y, final int width, final int height)
	{
    	C3DRunnable o = new C3DRunnable() 
        {
            @Override
			public boolean run(GLAutoDrawable drawable)
            {	            
            	
            	GL2ES2 gl = drawable.getGL().getGL2ES2();
	        	
	    		// get the view port information to ajust the Y coordinate of the mouse
	  			IntBuffer viewport = IntBuffer.allocate(4);
	  			gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport);
	  						  			
	  			// adjust the mouse y coordinate to opengl value
	  			float adjMouseY = viewport.get(3) - y;
	  			
				gl.glPixelStorei(GL2ES2.GL_PACK_ALIGNMENT, 1);		
				// A heap FloatBuffer is used so that its backing array can be handed back directly
				// as regionDepth.
				FloatBuffer deptharray = FloatBuffer.allocate(width*height);
				
				// read the depth buffer values of the region
				gl.glReadPixels(x, (int) adjMouseY , width, height, GL2ES2.GL_DEPTH_COMPONENT, GL2ES2.GL_FLOAT, deptharray);
				regionDepth = deptharray.array();
				
    			return true;
            }
        };
        sceneAnimator.executeGLCommand(o, true);
        
        return regionDepth;
	}
}
