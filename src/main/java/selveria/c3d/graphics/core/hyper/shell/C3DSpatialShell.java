package selveria.c3d.graphics.core.hyper.shell;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.opengl.C3DAnimationBuffers;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.ArrayList;

/**
 * Defines the grouping of components in a hyper model.
 *
 */
public class C3DSpatialShell {

	// Public Members:
	/**
	 * Component count at which a shell gets divided into sub-shells.
	 */
	public static int MAX_COMPONENT_COUNT = 10000;

	/**
	 * Array list containing the children shells of this shell.
	 */
	private ArrayList<C3DSpatialShell> children = null;

	/**
	 * Array list containing the components of this shell.
	 */
	private ArrayList<C3DHyperComponent> components = null;
		
	/**
	 * Animation buffers of this shell.
	 */
	private C3DAnimationBuffers animationBuffers = null;
	
	/**
	 * Whether the layer of this shell is hidden.
	 */
	boolean layerHidden = false;
	
	/**
	 * Whether this shell is marked as edited count.
	 */
	private int edited = 0;

	/**
	 * Whether this shell is marked as color edited count.
	 */
	private int colorEdited = 0;
	
	/**
	 * Element buffers of the shell for drawing.
	 */
	private C3DElementBuffers buffers = null;
	
	/**
	 * Element buffers of the shell for transparent items drawing.
	 */
	private C3DElementBuffers transparentBuffers = null;

	/**
	 * Visible vertex count of the shell. [0]: opaque count, [1]: transparent count.
	 */
	private int[] vertexCount = new int[] { 0, 0 };

	/**
	 * Visible hyper components count of the shell.
	 */
	private int[] componentCount = new int[] { 0, 0 };

	/**
	 * The spatial bounding box that describes the shell's extent.
	 */
	private CBoundingBox box = new CBoundingBox();
		
	/**
	 * The bounding box of the visible components of the shell.
	 */
	private CBoundingBox visibleBox = new CBoundingBox();

	/**
	 * The bounding box of the visible opaque components of the shell.
	 */
	private CBoundingBox opaqueVisibleBox = new CBoundingBox();
	
	/**
	 * The parent container instance that contains this shell.
	 */
	private C3DSpatialShell parent = null;

	/**
	 * Selection set of the shell.
	 */
	private ArrayList<C3DHyperComponent> selectedSet = null;

	// Private members:
	/**
	 * Temporary spatial context used for spatial queries.
	 */
	private CVector3f[] bboxDistTemp16 = new CVector3f[16];

	// Methods:
	/**
	 * Constructor.
	 */
	public C3DSpatialShell(){
		// The 16 scratch vectors are allocated once here, so distance queries in encapsulate do
		// not allocate.
		for(int i=bboxDistTemp16.length -1 ; i>=0 ; --i) bboxDistTemp16[i] = new CVector3f();
	}

	/**
	 * Counts the number of triangles.
	 * @return Triangle count.
	 */
	public int countTriangles(){
		// if drawable return count otherwise return accumulated sum of children's
		if (isDrawable() && buffers != null) return buffers.getFaceCount();
		// A leaf with buffers reports its face count. Any other shell sums its children, and a
		// shell with no buffers and no children gives 0.
		int c = 0;
		if(children != null) for (C3DSpatialShell s : children) c += s.countTriangles(); // next level
		return c;		
	}

	/**
	 * Counts the number of vertices.
	 * @return Vertex count.
	 */
	public int countVertices(){
		// if drawable return count otherwise return accumulated sum of children's
		if (isDrawable() && buffers != null) return buffers.getVerticesVBO().getBuffer().limit() / 3;
		int c = 0;
		if(children != null) for (C3DSpatialShell s : children) c += s.countVertices(); // next level
		return c;
	}
	
	/**
	 * Is layer hidden.
	 * @see layerHidden
	 * @return Layer hidden boolean
	 */
	public boolean isLayerHidden(){
		return layerHidden;
	}
	
	/**
	 * Sets layer hidden.
	 * @param layerHidden Is hidden.
	 * @see layerHidden
	 */
	public void setLayerHidden(boolean layerHidden){
		this.layerHidden = layerHidden;
	}
	
	/**
	 * Determines if this shell needs to be divided into sub-shells.
	 * @return Whether the shell needs division or not.
	 */
	public boolean isDividable() {		
		// Note: non-leaf node can never be subdivided!
		return components != null && (components.size() >= MAX_COMPONENT_COUNT);
	}

	/**
	 * Place a hyper component within this shell, or children of this shell.
	 * @param component Component to add to this shell.
	 */
	public void addComponent(C3DHyperComponent component) {
	
		// Components that report empty are never stored, and the box is not grown for them.
		if (component.isEmpty()) return;

		// if reached max threshold, subdivide instance and create receiver shell
		if (isDividable()) {
			// Dividing first lets the receiver search below run over the new children instead of
			// the oversized list.
			divide();		
		}
		
		// use self or children as container
		C3DSpatialShell receiver = encapsulate(component, Float.MAX_VALUE);

		// A null receiver means no leaf exists yet, as for an empty root that is neither drawable
		// nor grouping. The first component is then stored in this shell itself.
		if ( receiver == null || receiver == this) {			

			// if this is a leaf shell, put component in any case!
			if (!isGroupingShell()){
				
				if (components == null) {
					components = new ArrayList<C3DHyperComponent>();
				}

				components.add(component);
				component.setHolder(this);
				setEdited(true); 
				
				// Checking again after the insertion splits a leaf as soon as it reaches
				// MAX_COMPONENT_COUNT components, not on the next call.
				if (isDividable()) {
					divide();				
				}
			}else{
				// A grouping shell holds no components of its own, so on this path the component
				// is reported and not stored. Only the box below still grows.
				System.err.println("Missed");
			}			
			
			box.checkBounding(component.getBoundingBox());
						
		}else {
			// receiving container found, place component
			receiver.placeComponent(component);

			// check size
			if (receiver.isDividable()) {				
				receiver.divide();								
			}

			// update new root bounding box
			box.checkBounding(component.getBoundingBox());
		}
	}

	/**
	 * Stores the component in the components array of this shell.
	 * @protected
	 * @param component Component to set in the shell.
	 */
	protected void placeComponent(C3DHyperComponent component) {
		if (components == null) {
			components = new ArrayList<C3DHyperComponent>();
		}
		components.add(component);
		component.setHolder(this);
		setEdited(true);
		box.checkBounding(component.getBoundingBox());
	}

	/**
	 * Removes the specified component from the shell.
	 * @param component The component to remove.
	 * @return Component removal result.
	 */
	public boolean removeComponent(C3DHyperComponent component) {
		if (components != null) {
			boolean result = components.remove(component);
			if(!result) return false;
			// When the last component has just been removed, the shell is no longer drawable, so
			// this call leaves the counter unchanged.
			setEdited(true);			
			if(components.isEmpty()) components = null;
			// An emptied leaf detaches itself from its parent through validate, while a root
			// resets its box instead.
			validate();
			return result;			
		}
		
		if( children == null) return false;
		for (C3DSpatialShell shell : children) {
			if (shell.removeComponent(component)) {
				// setEdited on a grouping shell is forwarded to every leaf below it, so all leaves
				// under this shell are marked, not only the one that lost the component.
				setEdited(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a new shell element to shell's children.
	 * This shell is set as the added shell's parent.
	 * @param shell The shell element to add.
	 */
	private void addChild(C3DSpatialShell shell){
		if(shell == null) return;
		if(children == null) children = new ArrayList<C3DSpatialShell>();
		children.add(shell);
		shell.setParent(this);
	}
	
	/**
	 * Proceeds to reparenting of the shell. 
	 * @param shell The parent element to set. 
	 */
	private void setParent(C3DSpatialShell shell){
		parent = shell;
	}
	
	/**
	 * Gets the shell parent element.
	 * @return Shell parent.
	 */
	public C3DSpatialShell getParent(){
		return parent;
	}

	/**
	 * Searches this shell (or its children) for the shell holding the component.
	 * @param component Hyper component to search for.
	 * @return The shell holding the component, or null. 
	 */
	public C3DSpatialShell contains( C3DHyperComponent component ) {
		if( isDrawable() ) {
			return components.contains(component) ? this : null;
		}

		// A shell with neither components nor children holds nothing.
		if( children != null ) for( C3DSpatialShell child : children ) {
			C3DSpatialShell cs = child.contains(component);
			if( cs != null ) return cs;
		}
		return null;
	}

	/**
	 * First round spatial closest match is center of component is within volume of children bounding boxes.
	 * @param shot Hyper component to place.
	 * @return best match shell for shot or null if shot is out of bounds.
	 */
	protected C3DSpatialShell encapsulate( C3DHyperComponent shot ) {

		// [1] check this current level
		if (!box.contains(shot.getBoundingBox().getCenter())) return null;
		
		// [2] check children for containment
		if (children != null) for (C3DSpatialShell child : children) {
			// The search is depth-first and the first containing child wins. The result is the
			// deepest shell on that branch and may be a grouping shell.
			C3DSpatialShell cs = child.encapsulate(shot);
			if( cs != null ) return cs;
		}
				
		// [3]at last level of containment (or leaf), return this as container
		return this;
	}

	/**
	 * Spatial closest match is closest children bounding box
	 * to the position of the hyper shot.
	 * @param shot Hyper component to place.
	 * @param searchDistance Maximum distance of a matching shell.
	 * @return best match shell for shot or null if shot is out of bounds.
	 */
	protected C3DSpatialShell encapsulate(C3DHyperComponent shot, float searchDistance) {
		
		// if leaf, find closest shell within search distance
		if (components != null){	
			// compute closest bounding box from outside
			synchronized (bboxDistTemp16) {
				// bboxDistTemp16 holds scratch vectors shared by every query on this shell. The
				// lock keeps two concurrent queries from overwriting each other's values.
				if(box.distance(shot.getBoundingBox(),bboxDistTemp16) <= searchDistance) return this;
			}

		// pass to children, find closest of children(if bounding boxes are completely separated)
		}else if (isGroupingShell()){
			C3DSpatialShell neibour = null;			
			// Each child is searched with the distance of the best match so far, so the limit only
			// shrinks. A later child replaces the earlier match only when it is at least as close.
			// Starting from Float.MAX_VALUE, as addComponent does, any leaf is accepted.
			for(C3DSpatialShell shell : children){
				C3DSpatialShell bestMatch = shell.encapsulate(shot, searchDistance);
				if( bestMatch != null ){						
					neibour = bestMatch;
					searchDistance = bestMatch.getBox().distance(shot.getBoundingBox());
				}
			}
			return neibour;		
		}
		// A shell with neither components nor children, such as an empty root, matches nothing.
		return null;
	}

	/**
	 * Removes all the components from the shell.
	 */
	public void clear(){		
		if(components != null){
			// The tree structure, boxes and GPU buffers stay as they are. Each leaf keeps an empty
			// list and so stops being drawable.
			components.clear();
		}				
		if(children != null ){
			for(C3DSpatialShell child : children){
				child.clear();
			}				
		}
	}	

	/**
	 * Returns a list of all the components in the shell.
	 * @return Components of the shell.
	 */
	public ArrayList<C3DHyperComponent> getComponents() {
		return components;
	}

	/**
	 * Sets the components of this shell.
	 * @param components components to set 
	 */
	public void setComponents(ArrayList<C3DHyperComponent>components) {
		// The list is replaced as is; holders, the edited count and the box are not updated.
		this.components = components;
	}

	/**
	 * Returns a list of the children for this shell.
	 * @return Children of the shell.
	 */
	public ArrayList<C3DSpatialShell> getChildren() {
		return children;
	}

	/**
	 * Computes the bounding box of the visible components of this shell to achieve further calculations and optimizations
	 * during rendering and interaction.
	 */
	public void computeVisibleBox(){
		if(isDrawable()){
			// Only leaves hold visible boxes; grouping shells leave theirs untouched.
			visibleBox.reset();
			opaqueVisibleBox.reset();
			for(C3DHyperComponent component : components)
				if(component.isVisible()){
					// Transparent components extend visibleBox only.
					if(!component.isTransparent())
						opaqueVisibleBox.checkBounding(component.getBoundingBox());
					visibleBox.checkBounding(component.getBoundingBox());
				}
			
		}else if (isGroupingShell()) {
			for (C3DSpatialShell child : children) {
				child.computeVisibleBox();
			}
		}
	}
	
	/**
	 * Method to retrieve the visible box incrementally.
	 * Encapsulate its visible box of shell to computed bounding box.
	 * @param box Bounding box to extend.
	 * @param opaqueOnly Whether to use only the opaque visible box.
	 */
	public void getVisibleBox(CBoundingBox box, boolean opaqueOnly){
		// This only extends the given box, so the caller resets it before the first call.
		if (isDrawable()){
			if(opaqueOnly){
				box.checkBounding(opaqueVisibleBox);
			}else{
				box.checkBounding(visibleBox);
			}			
		}else if (isGroupingShell()){
			for(C3DSpatialShell child : children) {
				child.getVisibleBox(box,opaqueOnly);
			}
		}
	}

	/**
	 * Returns the bounding box of the shell.
	 * @return Boundning box of the shell.
	 */
	public CBoundingBox getBox(){
		return box;
	}	

	/**
	 * Divides the shell into four sub-shells, splitting along its two largest axes.
	 */
	public void divide() {
		// build four bounding boxes and assign
		float[] high = box.getHigh();
		float[] low = box.getLow();
		float[] vec = CAlgebra.computeVector(low, high);
		
		float dxa = Math.abs(vec[0]);
		float dya = Math.abs(vec[1]);
		float dza = Math.abs(vec[2]);		
		
		// The axis with the smallest extent is kept whole and the other two are halved, giving
		// four quadrants. Example: extents 10, 4, 2 make Z the smallest, so divideZ cuts X at 5
		// and Y at 2. With equal extents such as 4, 4, 4 both tests fail and divideZ is used.
		if(dxa<dya){
			if(dxa<dza) divideX();
			else divideZ();
		}else{
			if(dya<dza) divideY();
			else divideZ();
		}
		// This runs after the split, when this is a grouping shell, so every new child's counter
		// goes up once more. Each child was already incremented once per placed component, so a
		// child that received 3 components ends at 4.
		setEdited(true);
	}
	
	private void divideX() {
		
		float[] high = box.getHigh();
		float[] low = box.getLow();
		float[] mid = CAlgebra.mid(high, low);
	
		CBoundingBox box0 = new CBoundingBox();
		box0.checkBounding(low[0], low[1], low[2]);
		box0.checkBounding(high[0], mid[1], mid[2]);

		CBoundingBox box1 = new CBoundingBox();
		box1.checkBounding(low[0], low[1], mid[2]);
		box1.checkBounding(high[0], mid[1], high[2]);

		CBoundingBox box2 = new CBoundingBox();
		box2.checkBounding(low[0], mid[1], low[2]);
		box2.checkBounding(high[0], high[1], mid[2]);

		CBoundingBox box3 = new CBoundingBox();
		box3.checkBounding(low[0], mid[1], mid[2]);
		box3.checkBounding(high[0], high[1], high[2]);

		C3DSpatialShell subDiv0 = null;
		C3DSpatialShell subDiv1 = null;
		C3DSpatialShell subDiv2 = null;
		C3DSpatialShell subDiv3 = null;

		// 1- check component to it's specific box.		
		for(int i = 0 ; i<components.size() ; ++i){
			C3DHyperComponent comp = components.get(i);
			
			float cp[] = comp.getBoundingBox().getCenter();
			
			// 2- if component center is within the box we can assign him to shell 0
			if (box0.contains(cp)) {
				if (subDiv0 == null) {
					subDiv0 = new C3DSpatialShell();
					subDiv0.getBox().checkBounding(box0);
				}
				subDiv0.placeComponent(comp);
			} else if (box2.contains(cp)) {
				if (subDiv1 == null) {
					subDiv1 = new C3DSpatialShell();
					subDiv1.getBox().checkBounding(box2);
				}
				subDiv1.placeComponent(comp);
			} else if (box3.contains(cp)) {
				if (subDiv2 == null) {
					subDiv2 = new C3DSpatialShell();
					subDiv2.getBox().checkBounding(box3);
				}
				subDiv2.placeComponent(comp);
			} else {
				if (subDiv3 == null) {
					subDiv3 = new C3DSpatialShell();
					subDiv3.getBox().checkBounding(box1);
				}
				subDiv3.placeComponent(comp);
			}			
		}
		
		addChild(subDiv0);
		addChild(subDiv1);
		addChild(subDiv2);
		addChild(subDiv3);
		
		//cleanup:
		components.clear();
		// Nulling the list after the children are attached turns this leaf into a grouping shell,
		// so later setEdited calls are forwarded to the new children. The children are not divided
		// here, even if one of them still holds MAX_COMPONENT_COUNT or more components.
		components = null;		
	}

	private void divideY() {
		float[] high = box.getHigh();
		float[] low = box.getLow();
		float[] mid = CAlgebra.mid(high, low);
		
		CBoundingBox box0 = new CBoundingBox();
		box0.checkBounding(low[0], low[1], low[2]);
		box0.checkBounding(mid[0], high[1], mid[2]);

		CBoundingBox box1 = new CBoundingBox();
		box1.checkBounding(low[0], low[1], mid[2]);
		box1.checkBounding(mid[0], high[1], high[2]);

		CBoundingBox box2 = new CBoundingBox();
		box2.checkBounding(mid[0], low[1], low[2]);
		box2.checkBounding(high[0], high[1], mid[2]);

		CBoundingBox box3 = new CBoundingBox();
		box3.checkBounding(mid[0], low[1], mid[2]);
		box3.checkBounding(high[0], high[1], high[2]);

		C3DSpatialShell subDiv0 = null;
		C3DSpatialShell subDiv1 = null;
		C3DSpatialShell subDiv2 = null;
		C3DSpatialShell subDiv3 = null;

		// found component to it's specific box.		
		for(int i = 0 ; i<components.size() ; ++i){
			C3DHyperComponent comp = components.get(i);
			
			float cp[] = comp.getBoundingBox().getCenter();
			
			// 2- if component center is within the box we can assign him to shell 0
			if (box0.contains(cp)) {
				if (subDiv0 == null) {
					subDiv0 = new C3DSpatialShell();
					subDiv0.getBox().checkBounding(box0);
				}
				subDiv0.placeComponent(comp);
			} else if (box2.contains(cp)) {
				if (subDiv1 == null) {
					subDiv1 = new C3DSpatialShell();
					subDiv1.getBox().checkBounding(box2);
				}
				subDiv1.placeComponent(comp);
			} else if (box3.contains(cp)) {
				if (subDiv2 == null) {
					subDiv2 = new C3DSpatialShell();
					subDiv2.getBox().checkBounding(box3);
				}
				subDiv2.placeComponent(comp);
			} else {
				if (subDiv3 == null) {
					subDiv3 = new C3DSpatialShell();
					subDiv3.getBox().checkBounding(box1);
				}
				subDiv3.placeComponent(comp);
			}
		}		

		
		addChild(subDiv0);
		addChild(subDiv1);
		addChild(subDiv2);
		addChild(subDiv3);
		
		//cleanup:
		components.clear();
		components = null;			
	}

	private void divideZ() {
		float[] high = box.getHigh();
		float[] low = box.getLow();
		float[] mid = CAlgebra.mid(high, low);
		
		CBoundingBox box0 = new CBoundingBox();
		box0.checkBounding(low[0], low[1], low[2]);
		box0.checkBounding(mid[0], mid[1], high[2]);

		CBoundingBox box1 = new CBoundingBox();
		box1.checkBounding(low[0], mid[1], low[2]);
		box1.checkBounding(mid[0], high[1], high[2]);

		CBoundingBox box2 = new CBoundingBox();
		box2.checkBounding(mid[0], low[1], low[2]);
		box2.checkBounding(high[0], mid[1], high[2]);

		CBoundingBox box3 = new CBoundingBox();
		box3.checkBounding(mid[0], mid[1], low[2]);
		box3.checkBounding(high[0], high[1], high[2]);

		C3DSpatialShell subDiv0 = null;
		C3DSpatialShell subDiv1 = null;
		C3DSpatialShell subDiv2 = null;
		C3DSpatialShell subDiv3 = null;

		// found component to it's specific box.		
		for(int i = 0 ; i<components.size() ; ++i){
			C3DHyperComponent comp = components.get(i);
			
			float cp[] = comp.getBoundingBox().getCenter();
			
			// 2- if component center is within the box we can assign him to shell 0
			if (box0.contains(cp)) {
				if (subDiv0 == null) {
					subDiv0 = new C3DSpatialShell();
					subDiv0.getBox().checkBounding(box0);
				}
				subDiv0.placeComponent(comp);
			} else if (box2.contains(cp)) {
				if (subDiv1 == null) {
					subDiv1 = new C3DSpatialShell();
					subDiv1.getBox().checkBounding(box2);
				}
				subDiv1.placeComponent(comp);
			} else if (box3.contains(cp)) {
				if (subDiv2 == null) {
					subDiv2 = new C3DSpatialShell();
					subDiv2.getBox().checkBounding(box3);
				}
				subDiv2.placeComponent(comp);
			} else {
				if (subDiv3 == null) {
					subDiv3 = new C3DSpatialShell();
					subDiv3.getBox().checkBounding(box1);
				}
				subDiv3.placeComponent(comp);
			}			
		}					
		
		addChild(subDiv0);
		addChild(subDiv1);
		addChild(subDiv2);
		addChild(subDiv3);
		
		//cleanup:
		components.clear();
		components = null;			
	}
	
	/**
	 * Checks if a shell is marked as modified.
	 * The purpose of this shell status check is GPU rendering buffer synchronization.
	 * Whenever a shell is marked as edited, the GPU buffers can be adjusted accordingly.
	 * @return Whether the shell is edited or not.
	 */
	public boolean isEdited() {
		return edited != 0;
	}
	
	/**
	 * Marks a shell as modified by increasing the edited count variable. 
	 * @param setEdited Whether to increase or decrease edited count.
	 */
	public void setEdited(boolean setEdited) {		
		if(isGroupingShell()){
			for (C3DSpatialShell child : children) {
				child.setEdited( setEdited );
			}		
		}else if( isDrawable() ){
			// edited is a counter, not a flag: setEdited(false) undoes one setEdited(true), and
			// isEdited reports any nonzero value, negative included. Grouping shells keep no count
			// and only forward the call.
			if( setEdited ) edited++;
			else edited--;
		}
	}
	
	/**
	 * Marks a shell as color modified by increasing the color edited count variable. 
	 * @param colorEdited Whether to increase or decrease color edited count.
	 */
	public void setColorEdited(boolean colorEdited) {
		// Unlike setEdited, a grouping shell ignores this call instead of forwarding it.
		if( isDrawable() ){
			if( colorEdited ) this.colorEdited++;
			else this.colorEdited--;
		}
	}
	
	/**
	 * Gets the edited count of the shell.
	 * @return Edited count.
	 */
	public int getEditCount(){
		return this.edited;
	}
	
	/**
	 * Gets the color edited count of the shell.
	 * @return Color edited count.
	 */
	public int getColorEditCount(){
		return this.colorEdited;
	}
	
	/**
	 * Increases or decreases the edited count by a certain adjustment value.
	 * @param editDelta Numeric value to increase or decrease edited count.
	 */
	public void updateEditCount(int editDelta){
		// The change applies to this shell only, whether or not it is a leaf.
		this.edited += editDelta;
	}
	
	/**
	 * Increases or decreases the color edited count by a certain adjustment value.
	 * @param colorEditDelta Numeric value to increase or decrease color edited count.
	 */
	public void updateColorEditCount(int colorEditDelta){
		this.colorEdited += colorEditDelta;
	}

	/**
	 * Get the drawable element buffers for rendering.
	 * @return Element buffers.
	 */
	public C3DElementBuffers getElementBuffers() {
		return buffers;
	}

	/**
	 * Sets the drawable element buffers for rendering.
	 * @param eb Element buffers.
	 */
	public void setElementBuffers( C3DElementBuffers eb ) {
		this.buffers = eb;
	}

	/**
	 * Get the drawable element buffers for transparent items rendering.
	 * @return Element buffers.
	 */
	public C3DElementBuffers getTransparentElementBuffers() {		
		return transparentBuffers;
	}

	/**
	 * Sets the drawable element buffers for transparent items rendering.
	 * @param eb Element buffers.
	 */
	public void setTransparentElementBuffers( C3DElementBuffers eb ) {
		this.transparentBuffers = eb;
	}
	
	/**
	 * Checks whether a shell is drawable or not.
	 * <b>Note:</b> Element buffers is not a criterion here because other aspects such as the
	 * graphics engine or the type of model may create buffers from highers level manager and then assign.
	 * @return Whether the shell is drawable or not.
	 */
	public boolean isDrawable(){
		// A shell can be neither drawable nor grouping, for example an empty root or a leaf after
		// clear().
		if(components == null) return false;
		return components.size() != 0;
	}
	
	/**
	 * Checks whether a shell is a grouping shell or not.
	 * The decision is made based on the number of children the shell has.
	 * @return Grouping shell result.
	 */
	public boolean isGroupingShell(){
		if(children == null) return false;
		return children.size() != 0;
	}

	/**
	 * Checks the shell's color edit status.
	 * @return Whether a shell is color edited or not.
	 */
	public boolean isColorEdited() {
		return this.colorEdited != 0;
	}
	
	/**
	 * Check if node is committed to drawable state and remove from parent if not.
	 * @return Validation status
	 */
	protected boolean validate(){
		if( isGroupingShell() ){
			if( children != null && children.size() != 0 ) return true;
			// remove from parent (also recursive)
			if(getParent() != null) getParent().removeShell(this);
			// we are root
			else box = new CBoundingBox();
			return false;
		}else{
			if( components == null || components.size() == 0 ){
				// remove from parent (also recursive)
				if(getParent() != null) getParent().removeShell(this);
				// we are root, reset its box
				else box = new CBoundingBox();
			}
		}
		return true;						
	}
	
	/**
	 * This only takes the shell out of the list. A parent whose list becomes empty stays attached
	 * and is then neither drawable nor grouping.
	 */
	private void removeShell(C3DSpatialShell shell){
		// recursive normaly should not happen!
		if(children != null) children.remove(shell);
		else validate();
	}
	
	@Override
	public String toString(){
		
		return isGroupingShell() ?
			"Shell: [children= " + children.size() + " , edited= " + edited + " , color= " + colorEdited + "]"
			: "\tShell: [components: " + ((components != null) ? components.size() : "none") + " , buffer= "
				+ ((buffers != null) ? buffers.getFaceCount() : "none") + " , edited= " + edited + " , color= " + colorEdited
				+ ", transparency= " + ((transparentBuffers != null) ? transparentBuffers.getFaceCount() : "none") + "]";
	}

	/**
	 * Sets selection to a hyper component in a shell's selection set.
	 * @param component Hyper component to set in the select set.
	 * @param selected Whether we want to add or remove it.
	 */
	public void setSelected( C3DHyperComponent component, boolean selected ) {
		if( selectedSet == null ) selectedSet = new ArrayList<C3DHyperComponent>();
		if( selected ){
			// A component already in the set is not added again, so each appears at most once.
			if( !selectedSet.contains( component ) ) selectedSet.add( component );
		}else {
			try{
				selectedSet.remove( component );				
			}catch(Exception ex){ ex.printStackTrace(); }
		}
	}

	/**
	 * Gets the selection set contained by the shell.
	 * @return Selection set of the shell.
	 */
	public ArrayList<C3DHyperComponent> getSelectionSet() {
		return selectedSet;
	}

	/**
	 * Checks whether a non-empty selection set exists or not.
	 * @return Whether the shell has a selection set.
	 */
	public boolean hasSelectionSet() {
		return selectedSet != null && !selectedSet.isEmpty();
	}

	/**
	 * Removes all the selection sets from the shell.
	 */
	public void clearSelectionSets(){
		// Only leaf selection sets are cleared; a grouping shell's own set is left as is.
		if(isGroupingShell()){
			for(C3DSpatialShell sub : children){
				sub.clearSelectionSets();
			}		
		}else{			
			if(selectedSet == null) return;		
			selectedSet.clear();
		}		
	}

	/**
	 * Sets the color for an interval texel.
	 * **step important. step must correspont to component location here inside shell.
	 * @param interval The interval texel index to get modified.
	 * @param component The component that makes the modification. 
	 * @param color The color to set.
	 */
	public void setIntervalColor( int interval, C3DHyperComponent component, int color ) {
		// The texel position is local to this shell's component list, so this must be called on
		// the leaf that holds the component. animationBuffers must first be created by
		// createAnimationShellBuffers.
		int i = getComponentLocation(component);
		if( i == -1 ) return;
		// correspont to this shell only (local coords)
		animationBuffers.setTexel( interval, i, color );
	}
	
	/**
	 * Gets the location of a component in shell's components array.
	 * @param component The desired component to return its location.
	 * @return The item index in the array.
	 *  
	 */
	private int getComponentLocation(C3DHyperComponent component) {
		// This function shold be called only if component visible
		// order always correspont
		if( !component.isVisible() || component.isTransparent() ) return -1;
		// 2 pixels jump each step
		// incleasing only step by step
		int c = 0 , s=-1 , count = components.size();
		C3DHyperComponent comp;
		for(int i=0; i<count; ++i){
			comp = components.get(i);			
			if( component.equals(comp) ){
				s = c;
				break;
			}
			// increment counter for next step only if visible
			if( comp.isVisible() && !comp.isTransparent() ) ++c;
		}
		// The result is twice the rank of the component among the visible opaque components before
		// it. Example: with A opaque, B transparent and C opaque, C has rank 1 and location 2.
		// Hidden or transparent components get -1 and have no texel.
		return s < 0 ? -1 : s*2;
	}

	/**
	 * Creates the animation GPU specific buffers of the shell
	 * @param task The task assigned to  the shell.
	 */
	public void createAnimationShellBuffers( int task ) {
		//also must be divided. create node buffers.
		if( isDividable() ) divide();
		// Dividing before the drawable test turns an oversized leaf into a grouping shell. The
		// recursion below then divides any child still at or above the threshold, so buffers are
		// only created for leaves under MAX_COMPONENT_COUNT.
		if( isDrawable() ){
			// The buffers are sized by componentCount[0], the visible opaque count set through
			// setComponentCount. These are the same components that getComponentLocation counts.
			animationBuffers = new C3DAnimationBuffers(this, task, componentCount[0]);
		}else if (isGroupingShell()){
			for(C3DSpatialShell sub : children){
				sub.createAnimationShellBuffers( task );
			}
		}
	}

	/**
	 * Seals the animation buffers of the shell.
	 * @param gl GL2ES2 instance.
	 * @param state Shader state.
	 * @return Always true.
	 */
	public boolean sealAnimation( GL2ES2 gl, ShaderState state ) {
		if( isDrawable() ){
			// This requires createAnimationShellBuffers to have run for this tree, since
			// animationBuffers is not checked for null here.
			animationBuffers.seal( gl, state );
		}else if (isGroupingShell()){
			for(C3DSpatialShell sub : children){
				sub.sealAnimation( gl, state );
			}
		}
		return true;
	}

	/**
	 * Checks whether the animation buffers of the shell is sealed or not.
	 * @return Whether the animation buffers sealed or not.
	 */
	public boolean isAnimationSealed() {
		if(isDrawable()){
			return animationBuffers.isSealed();
		}else if(isGroupingShell()){
			for(C3DSpatialShell sub : children){
				if(!sub.isAnimationSealed()) return false;
			}
			return true;
		}
		// A shell with neither components nor children reports that it is not sealed.
		return false;
	}

	/**
	 * Sets the vertex count of the shell.
	 * @param opaque The opque vertex count.
	 * @param transparent The transparent vertex count.
	 */
	public void setVertexCount(int opaque, int transparent){
		this.vertexCount[0] = opaque;
		this.vertexCount[1] = transparent;
	}
	
	/**
	 * Gets the array with the vertex count values assigned to the shell.
	 * @return Vertex count array.
	 */
	public int[] getVertexCount(){
		// The array itself is returned, so writes by the caller change this shell's counts.
		return vertexCount;
	}
	
	/**
	 * Sets the visible component count of the shell.
	 * @param opaque The opque component count.
	 * @param transparent The transparent component count.
	 */
	public void setComponentCount(int opaque, int transparent){
		this.componentCount[0] = opaque;
		this.componentCount[1] = transparent;
	}
	
	/**
	 * Gets the array with the visible component count values assigned to the shell.
	 * @return Component count array.
	 */
	public int[] getComponentCount(){
		// As with getVertexCount, the array itself is returned.
		return componentCount;
	}

	/**
	 * Calculates the number of visible components contained by the shell.
	 * @return Visible component count.
	 */
	public int getVisibleComponentCount() {
		int c = 0;
		if(components != null){
			// For a shell whose list is non-null, even an emptied one, the stored opaque count is
			// returned without recounting.
			c = componentCount[0];
		}else if(getChildren() != null && getChildren().size() > 0){
			for(C3DSpatialShell child : children){
				c += child.getVisibleComponentCount();
			}
		}
		return c;
	}

	/**
	 * Gets the animation buffers assigned to the shell.
	 * @return Animation buffers.
	 */
	public C3DAnimationBuffers getAnimationBuffers() {
		return animationBuffers;
	}

	/**
	 * Destroys the animation buffers of the shell from GPU.
	 * @param gl GL2ES2 instance.
	 */
	public void destroyAnimation(GL2ES2 gl) {
		if(isDrawable()){	
			if(animationBuffers != null){
				animationBuffers.destroy( gl );
				// Nulling after destroy makes a second call a no-op for this shell.
				animationBuffers = null;				
			}			
		}
		else if (isGroupingShell()){
			for(C3DSpatialShell child : children){
				child.destroyAnimation(gl);
			}
		}
	}

}
