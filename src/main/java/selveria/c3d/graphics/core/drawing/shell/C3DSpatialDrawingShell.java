/*
 * Keeps 2D shapes in a tree of shells: a leaf shell holds shapes and the buffers that draw them, a
 * grouping shell holds only child shells, and a shell with neither is empty. addShape sends each
 * shape to the leaf whose box lies nearest to it. divide splits a full leaf in two along X or Y,
 * turning it into a grouping shell whose halves are split again while they stay at or above
 * MAX_SHAPE_COUNT. Edits are counted on leaves, and setEdited reaches them from any grouping shell
 * above. Removing a leaf's last shape detaches it from its parent, and validate repeats that check
 * upward; computeVisibleBox must run before getVisibleBox reads its cached boxes.
 */
package selveria.c3d.graphics.core.drawing.shell;

import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.opengl.C3DShape2DBuffers;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;

public class C3DSpatialDrawingShell
{
	/**
	 * Shape count at or above which isDividable reports a leaf as ready to split; it is public and
	 * not final, so any code can change the threshold for later checks.
	 */
	public static int MAX_SHAPE_COUNT = 100000;
	
	private ArrayList<C3DSpatialDrawingShell> children = null;
	private ArrayList<CHyperShape2D> shapes = null;
	
	/**
	 * A counter, not a flag: each setEdited(true) on a leaf adds one and each false subtracts one,
	 * so isEdited stays true until they balance at zero.
	 */
	private int edited = 0;	// NO EDITING YET
	private int colorEdited = 0;	// NO EDITING YET
	
	private C3DShape2DBuffers buffers = null;
	private C3DShape2DBuffers transparentBuffers = null;
	
	private int[] vertexCount = {0,0};	//opaque, transparent
	private int[] shapeCount = {0,0};	//opaque, transparent
	
	/**
	 * Grows to enclose each shape added here or below; removing shapes never shrinks it, and only
	 * a parentless shell emptied by validate gets a fresh box.
	 */
	private CBoundingBox box = new CBoundingBox();
	/**
	 * Caches filled by computeVisibleBox from visible shapes only, the opaque one further limited
	 * to non-transparent shapes.
	 */
	private CBoundingBox visibleBox = new CBoundingBox();
	private CBoundingBox opaqueVisibleBox = new CBoundingBox();
	
	/**
	 * Set by addChild and read by validate to detach this shell once it is empty.
	 */
	private C3DSpatialDrawingShell parent = null;
	
	private ArrayList<CHyperShape2D> selectedSet = null;
	
	/**
	 * A leaf with buffers answers from their line count; any other shell sums its children, which
	 * gives 0 for a leaf whose buffers are not set yet.
	 */
	public int countLines()
	{
		if(isDrawable() && buffers!=null)
		{
			return buffers.getLineCount();
		}
		
		int result = 0;		
		if(children!=null)
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				result += shell.countLines();
			}
		}
		return result;
	}
	
	/**
	 * Reports the limit of the leaf's vertex buffer, otherwise sums over children the same way as
	 * countLines.
	 */
	public int countVertices()
	{
		if(isDrawable() && buffers!=null)
		{
			return buffers.getVerticesVBO().getBuffer().limit();
		}
		
		int result = 0;		
		if(children!=null)
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				result += shell.countVertices();
			}
		}
		return result;
	}
	
	public boolean isDividable()
	{
		return shapes!=null && shapes.size()>=MAX_SHAPE_COUNT;
	}
	
	/**
	 * Empty shapes are ignored. encapsulate with no distance bound finds the nearest leaf below;
	 * if there is none or it is this shell, the shape is stored here, otherwise that leaf stores
	 * it through placeShape. Either way this shell's own box grows to include the shape.
	 */
	public void addShape(CHyperShape2D shape)
	{
		if(shape.isEmpty()) return;
		C3DSpatialDrawingShell shell=encapsulate(shape,Float.MAX_VALUE);
		
		if(shell==null || shell==this)
		{
			if(!isGroupingShell())
			{
				if(shapes==null) shapes=new ArrayList<CHyperShape2D>();
				
				shapes.add(shape);
				shape.setHolder(this);
				setEdited(true);
			}
			else
			{
				System.err.println("Missed");
			}
			box.checkBounding(shape.getBoundingBox());
		}
		else
		{
			shell.placeShape(shape);
			box.checkBounding(shape.getBoundingBox());
		}
	}
	
	/**
	 * Depth-first search for the leaf whose box is nearest the shape and no farther than min. Each
	 * hit among the children lowers min to its distance, so later children must be at least as
	 * near; with distances 5, 3 and 3 the third child wins because the test is less-or-equal. A
	 * shell with neither shapes nor children yields null.
	 */
	protected C3DSpatialDrawingShell encapsulate(CHyperShape2D shape,float min)
	{
		C3DSpatialDrawingShell result=null;
		float distance;
		
		if(isDrawable())
		{
			if(box.distance(shape.getBoundingBox())<=min) result=this;
		}
		else if(isGroupingShell())
		{
			for(C3DSpatialDrawingShell child: children)
			{
				C3DSpatialDrawingShell found = child.encapsulate(shape,min);
				if(found!=null)
				{
					distance=found.getBox().distance(shape.getBoundingBox());
					result=found;
					min=distance;
				}
			} 
		}

		return result;
	}
	
	/**
	 * Stores the shape with no distance check. The list is non-empty before setEdited runs, so
	 * every call adds one to the edit counter: a leaf filled with three shapes by divide starts at
	 * a count of three.
	 */
	protected void placeShape(CHyperShape2D shape)
	{
		if(shapes==null) shapes=new ArrayList<CHyperShape2D>();
		
		shapes.add(shape);
		
		shape.setHolder(this);
		setEdited(true);
		box.checkBounding(shape.getBoundingBox());
	}
	
	/**
	 * When this shell has a list, only that list is searched, not the children. Emptying it nulls
	 * the list so isDrawable turns false, and validate then detaches the empty leaf. Otherwise the
	 * first child that removes the shape ends the search, and marking this shell edited adds one
	 * to every leaf below it.
	 */
	public boolean removeShape(CHyperShape2D shape)
	{
		if(shapes!=null)
		{
			boolean removed=shapes.remove(shape);
			if(removed) setEdited(true);
			if(shapes.isEmpty()) shapes=null;
			
			validate();
			
			return removed;
		}
		
		if(children!=null)
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				if(shell.removeShape(shape))
				{
					setEdited(true);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Halves that received no shapes arrive as null and are skipped. The strict size test reads
	 * this shell's list, which divideX and divideY clear only after both calls, and it stops the
	 * recursion when every shape lands in one half, for example when all centers coincide.
	 */
	private void addChild(C3DSpatialDrawingShell shell)
	{
		if(shell==null) return;
		
		if(children==null) 
		{
			children=new ArrayList<C3DSpatialDrawingShell>();
		}
		children.add(shell);
		shell.setParent(this);
		if(shell.isDividable() && shell.getShapes().size()<shapes.size()) shell.divide();
	}
	
	private void setParent(C3DSpatialDrawingShell value)
	{
		parent = value;
	}
	
	public C3DSpatialDrawingShell getParent()
	{
		return parent;
	}
	
	/**
	 * Returns the leaf holding the shape, searching children in order and stopping at the first
	 * match.
	 */
	public C3DSpatialDrawingShell contains(CHyperShape2D shape)
	{
		if(isDrawable())
		{
			if(shapes.contains(shape)) return this;
			return null;
		}
		
		if(children==null) return null;
		
		for(C3DSpatialDrawingShell shell: children)
		{
			C3DSpatialDrawingShell result = shell.contains(shape);
			if(result!=null) return result;
		}
		
		return null;
	}
	
	/**
	 * Empties every shape list in the tree but keeps the child shells, boxes and edit counters;
	 * emptied leaves stop counting as drawable.
	 */
	public void clear()
	{
		if(shapes!=null) shapes.clear();
		if(children!=null)
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				shell.clear();
			}
		}
	}
	
	/**
	 * Returns the list itself, so changes made through it are not counted as edits.
	 */
	public ArrayList<CHyperShape2D> getShapes() 
	{
		return shapes;
	}

	public void setShapes(ArrayList<CHyperShape2D> shapes) 
	{
		this.shapes = shapes;
	}

	public ArrayList<C3DSpatialDrawingShell> getChildren() 
	{
		return children;
	}
	
	/**
	 * Refreshes the cached boxes of every leaf; rerun it whenever shape visibility or transparency
	 * changes, since getVisibleBox reads only the caches.
	 */
	public void computeVisibleBox()
	{
		if(isDrawable())
		{
			visibleBox.reset();
			opaqueVisibleBox.reset();
			for(CHyperShape2D shape:shapes)
			{
				if(!shape.isVisible()) continue;
				
				if(!shape.isTransparent()) opaqueVisibleBox.checkBounding(shape.getBoundingBox());
				
				visibleBox.checkBounding(shape.getBoundingBox());
			}
		}
		else if(isGroupingShell())
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				shell.computeVisibleBox();		
			}	
		}
	}
	
	/**
	 * Merges each leaf's cached box into dest without resetting it, so a caller wanting only this
	 * tree's bounds passes an empty box.
	 */
	public void getVisibleBox(CBoundingBox dest, boolean opaque)
	{
		if(isDrawable())
		{
			if(opaque) dest.checkBounding(opaqueVisibleBox);
			else dest.checkBounding(visibleBox);
		}
		else if(isGroupingShell())
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				shell.getVisibleBox(dest,opaque);		
			}	
		}
	}
	
	public CBoundingBox getBox() 
	{
		return box;
	}
	
	public void divide()
	{
		// Z is never split, and equal X and Y extents, as in a square box, go to divideY.
		float[] high=box.getHigh();
		float[] size=CAlgebra.computeVector(box.getLow(),high);		
		
		// split along the longer of the X and Y extents
		if(Math.abs(size[0])>Math.abs(size[1])) divideX();
		else divideY();
		
		// By now this shell is grouping, so the increment reaches each new child.
		setEdited(true);
	}
	
	/**
	 * Halves the box at the X midpoint and sends each shape by its box center: with the box
	 * spanning x 0 to 10, a center at x 7 goes to the second half. box1 is tested first, so a
	 * center both halves contain goes there. A half with no shapes gets no shell, and dropping
	 * this list afterwards leaves this shell grouping over the new ones.
	 */
	private void divideX()
	{
		float[] high=box.getHigh();
		float[] low=box.getLow();
		float[] mid=CAlgebra.mid(high,low);
		CBoundingBox box1=new CBoundingBox(),box2=new CBoundingBox();
		// box1 spans low to (mid x, high y, high z) and box2 spans (mid x, low y, low z) to high,
		// so the halves share the plane x = mid.
		box1.checkBounding(low[0],low[1],low[2]);
		box1.checkBounding(mid[0],high[1],high[2]);
		box2.checkBounding(mid[0],low[1],low[2]);
		box2.checkBounding(high[0],high[1],high[2]);
		
		C3DSpatialDrawingShell shell1=null;
		C3DSpatialDrawingShell shell2=null;
		
		CHyperShape2D shape;
		for(int i=0;i<shapes.size();i++)
		{
			shape=shapes.get(i);
			float[] center=shape.getBoundingBox().getCenter();
			if(box1.contains(center))
			{
				if(shell1==null) 
				{
					shell1=new C3DSpatialDrawingShell();
					shell1.getBox().checkBounding(box1);
				}
				shell1.placeShape(shape);
			}
			else if(box2.contains(center))
			{
				if(shell2==null) 
				{
					shell2=new C3DSpatialDrawingShell();
					shell2.getBox().checkBounding(box2);
				}
				shell2.placeShape(shape);
			}
		}
		
		// addChild divides a half again if it still holds MAX_SHAPE_COUNT or more shapes and fewer
		// than this shell held.
		addChild(shell1);
		addChild(shell2);
		
		shapes.clear();
		shapes=null;
	}
	
	/**
	 * Same scheme as divideX, cut at the Y midpoint, with box1 keeping the lower Y half.
	 */
	private void divideY()
	{
		float[] high=box.getHigh();
		float[] low=box.getLow();
		float[] mid=CAlgebra.mid(high,low);
		CBoundingBox box1=new CBoundingBox(),box2=new CBoundingBox();
		box1.checkBounding(low[0],low[1],low[2]);
		box1.checkBounding(high[0],mid[1],high[2]);
		box2.checkBounding(low[0],mid[1],low[2]);
		box2.checkBounding(high[0],high[1],high[2]);
		
		C3DSpatialDrawingShell shell1=null;
		C3DSpatialDrawingShell shell2=null;
		
		CHyperShape2D shape;
		for(int i=0;i<shapes.size();i++)
		{
			shape=shapes.get(i);
			float[] center=shape.getBoundingBox().getCenter();
			
			if(box1.contains(center))
			{
				if(shell1==null) 
				{
					shell1=new C3DSpatialDrawingShell();
					shell1.getBox().checkBounding(box1);
				}
				shell1.placeShape(shape);
			}
			else if(box2.contains(center))
			{
				if(shell2==null) 
				{
					shell2=new C3DSpatialDrawingShell();
					shell2.getBox().checkBounding(box2);
				}
				shell2.placeShape(shape);
			}
		}
		
		addChild(shell1);
		addChild(shell2);
		
		shapes.clear();
		shapes=null;
	}
	
	public boolean isEdited() 
	{
		return edited!=0;
	}
	
	/**
	 * Counters live only on leaves: a grouping shell passes the call to every child, and a shell
	 * with neither shapes nor children ignores it.
	 */
	public void setEdited(boolean edited) 
	{
		if(isGroupingShell()) 
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				shell.setEdited(edited);
			}
		}
		else if(isDrawable())
		{
			if(edited) this.edited += 1;
			else this.edited -= 1;
		}
	}
	
	/**
	 * Unlike setEdited, only a leaf's own counter changes; a grouping shell does not pass the call
	 * down.
	 */
	public void setColorEdited(boolean edited) 
	{
		if(isDrawable())
		{
			if(edited) this.colorEdited += 1;
			else this.colorEdited -= 1;
		}
	}

	public int getEditCount() 
	{
		return edited;
	}
	
	public int getColorEditCount() 
	{
		return colorEdited;
	}
	
	/**
	 * Adds the delta directly, with no leaf test and nothing passed to children.
	 */
	public void updateEditCount(int add) 
	{
		this.edited += add;
	}
	
	public void updateColorEditCount(int add) 
	{
		this.colorEdited += add;
	}
	
	public C3DShape2DBuffers getShapeBuffers() 
	{
		return buffers;
	}

	public void setShapeBuffers(C3DShape2DBuffers buffers) 
	{
		this.buffers = buffers;
	}

	public C3DShape2DBuffers getTransparentShapeBuffers() 
	{
		return transparentBuffers;
	}

	public void setTransparentShapeBuffers(C3DShape2DBuffers buffers) 
	{
		this.transparentBuffers = buffers;
	}

	/**
	 * A shell can be neither drawable nor grouping when it is new or emptied.
	 */
	public boolean isDrawable() 
	{
		return shapes==null?false:!shapes.isEmpty();
	}
	
	public boolean isGroupingShell() 
	{
		return children==null?false:!children.isEmpty();	
	}

	public boolean isColorEdited() 
	{
		return colorEdited!=0;
	}

	/**
	 * A grouping shell passes. A shell without shapes is dropped by its parent through
	 * removeShell, which validates the parent in turn, so a chain of emptied shells collapses
	 * upward; a root instead just gets a fresh box.
	 */
	protected boolean validate()
	{
		if(isGroupingShell())
		{
			if(children==null || children.isEmpty())
			{
				if(getParent()!=null) getParent().removeShell(this);
				else box=new CBoundingBox();
				return false;
			}
			return true;
		}
		
		if(shapes==null || shapes.isEmpty())
		{
			if(getParent()!=null) getParent().removeShell(this);
			else box=new CBoundingBox();
		}
		return true;
	}
	
	private void removeShell(C3DSpatialDrawingShell shell)
	{
		if(children!=null) children.remove(shell);
		validate();
	}
	
	//***DEBUG***
	@Override
	public String toString()
	{
		if(isGroupingShell()) return "Shell: [children= "+children.size()+" , edited= "+edited+" , color= "+colorEdited+"]";
		return "\tShell: [shapes: "+(shapes!=null?shapes.size():"none")+" , buffer= "+(buffers!=null?buffers.getLineCount():"none")+" , edited= "+edited+" , color= "+colorEdited+", transparency= "+(transparentBuffers!=null?transparentBuffers.getLineCount():"none")+"]";
	}
	
	
	/**
	 * Selection is kept per shell and not passed to children; the list is created on first use and
	 * never holds a shape twice.
	 */
	public void setSelected(CHyperShape2D shape, boolean select)
	{
		if(selectedSet==null) selectedSet = new ArrayList<CHyperShape2D>();
		if(select) 
		{
			if(!selectedSet.contains(shape)) selectedSet.add(shape);
		}
		else
		{
			selectedSet.remove(shape);
		}
	}
	
	public ArrayList<CHyperShape2D> getSelectionSet()
	{
		return selectedSet;
	}
	
	public boolean hasSelectionSet()
	{
		return (selectedSet!=null && !selectedSet.isEmpty());
	}
	
	
	/**
	 * A grouping shell clears only its children's sets and returns before touching its own.
	 */
	public void clearSelectionSets()
	{
		if(isGroupingShell()) 
		{
			for(C3DSpatialDrawingShell shell: children)
			{
				shell.clearSelectionSets();
			}
			return;
		}
		if(selectedSet==null) return;
		
		selectedSet.clear();
	}
	
	public void setIntervalColor(int idx, CHyperShape2D shape, int color)
	{
		int location=getShapeLocation(shape);
		if(location==-1) return;		
	}
	
	// index among the visible opaque shapes, times two; -1 for hidden or transparent shapes
	private int getShapeLocation(CHyperShape2D shape)
	{
		if(!shape.isVisible() || shape.isTransparent()) return -1;
		
		int n=shapes.size();
		CHyperShape2D tmp;
		int location=-1;
		int idx=0;
		// Counts the visible opaque shapes ahead of the match by equals: for visible shapes A
		// opaque, B transparent, C opaque, C sits at index 1 and yields 2; a shape not in the list
		// yields -1.
		for(int i=0;i<n;i++)
		{
			tmp=shapes.get(i);
			if(shape.equals(tmp))
			{
				location=idx;
				break;
			}
			
			if(tmp.isVisible() && !tmp.isTransparent()) idx++;
		}
		
		return location==-1?-1:location*2;
	}
	
	public void setVertexCount(int opaque, int transparent)
	{
		vertexCount[0]=opaque;
		vertexCount[1]=transparent;
	}
	
	/**
	 * Returns the array itself, so writes through it change this shell's counts; getShapeCount
	 * behaves the same.
	 */
	public int[] getVertexCount()
	{
		return vertexCount;
	}
	
	public void setShapeCount(int opaque, int transparent)
	{
		shapeCount[0]=opaque;
		shapeCount[1]=transparent;
	}
	
	public int[] getShapeCount()
	{
		return shapeCount;
	}
}
