/*
 * Streams a 2D drawing from a byte buffer: a reader parses a small header and the drawing details,
 * then reads shapes one by one and places them on a new drawing inside a bulk change of the
 * component property manager. init must run first, since it fetches that manager and fails if it
 * is absent. Each streamed drawing is kept with its buffer so that unloadDrawing or
 * unloadAllDrawings can close the buffer later.
 */
package selveria.c3d.graphics.nativefile.streamer;

import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.reader.drawing.manager.C3DNativeHyperDrawingReader;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.graphics.nativefile.drawing.I3DDrawingStreamer;

import java.util.HashMap;
import java.util.Iterator;

public class C3DDrawingStreamer extends CAppObject implements I3DDrawingStreamer
{
  /**
   * Context handle for the component property manager, set by init and used to open and close the
   * bulk change around each read.
   */
  private IContextObject componentPropertyManager;
  private HashMap<CHyperDrawing, IByteBuffer> drawings = new HashMap<CHyperDrawing, IByteBuffer>();
  private int vCount = 0;

  @Override
  public void init() throws Exception
  {
    super.init();

    componentPropertyManager = getContextObject("COMPONENT_PROPERTY_MANAGER");
    if (componentPropertyManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("COMPONENT_PROPERTY_MANAGER");
      throw e;
    }
  }


  /**
   * Reads a drawing from the buffer, shape by shape, until the shapes end
   * or the vertex limit is reached.
   * @return the streamed drawing
   * @param buffer the buffer to read from
   */
  @Override
  public CHyperDrawing streamDrawing(IByteBuffer buffer, boolean fullDraw, int vertexLimit) throws CNativeFileException
  {
    // Only a full draw is bounded by vertexLimit; otherwise the limit becomes Integer.MAX_VALUE,
    // so reading stops only when the reader returns no shape.
    if (fullDraw == false) 
    {
      vertexLimit = Integer.MAX_VALUE;
    }

    // Tracks whether the bulk change is still open, so the finally block ends it only when an
    // exception left it open and not a second time after the normal end.
    boolean bulkOpen = false;

    // binary reading...
    ((IComponentPropertyManager)componentPropertyManager.getObject()).startBulkChange();
    bulkOpen = true;
    try
    {
      C3DNativeHyperDrawingReader reader = new C3DNativeHyperDrawingReader();
      CHyperDrawing drawing = new CHyperDrawing();

      reader.readSmallHeader(buffer);
      reader.readDrawingDetails( drawing, buffer);

      // must be "START SHAPES"
      if (buffer.get() != I3DObjectsIdentifiers.START_SHAPE2D_CODE)
      {
        CNativeFileException e = new CNativeFileException();
        e.setMessage("File Corrupted: \"START SHAPES\" not found.");
        throw e;
      }

      vCount = 0;
      CHyperShape2D hyperShape;
      do
      {
        hyperShape = reader.readShape2D(buffer);
        if (hyperShape == null || 
            hyperShape.getCurves() == null ||
            hyperShape.getCurves().size() <= 0) 
        {
          // In a do-while, continue jumps to the loop condition, so an empty shape is skipped and
          // reading goes on, while a null shape ends the loop.
          continue;
        }

        drawing.placeShape(hyperShape, fullDraw);
        // This count is a field that is reset before the loop, so the limit is checked against
        // vertices from this drawing only.
        vCount += hyperShape.getVertexCount();
        
      } 
      while ((hyperShape != null) && (vCount < vertexLimit));

      ((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
      bulkOpen = false;

      try
      {
        // If reset or put fails, the error is only logged and the drawing is still returned, but
        // its buffer is not recorded, so neither unload method will close it.
        buffer.reset();
        drawings.put(drawing,buffer);
      } 
      catch (Exception e)
      {
        System.err.println("Error with file marking");
      }

      return drawing;
    }
    finally
    {
      if (bulkOpen)
      {
        ((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
      }
    }
  }

  @Override
  public void unloadDrawing (CHyperDrawing drawing) 
  {
    // A drawing that was never recorded is ignored.
    if (drawings.containsKey(drawing)) 
    {
      drawings.get(drawing).close();
      drawings.remove(drawing);
    }
  } 

  @Override
  public void unloadAllDrawings () 
  {
    Iterator en = drawings.values().iterator();
    while (en.hasNext())
    {
      IByteBuffer buffer;
      // An entry whose value cannot be taken is skipped instead of stopping the loop.
      try { buffer = (IByteBuffer)en.next(); }
      catch (Exception ex) { continue; }
      buffer.close();
    }

    // Replacing the map drops every drawing-to-buffer entry once all buffers are closed.
    drawings = new HashMap<CHyperDrawing, IByteBuffer>();
  }
}
