/*
 * Streams 3D models from byte buffers into C3DHyperModel objects, reading components one by one
 * and placing them on the model inside a bulk change of the component property manager. init
 * fetches that manager, and start sizes the memory limits, checks for the scene manager and, off
 * mobile, builds the triangulator, normal generator and unit-cylinder counts that every placement
 * receives, so both must run before streaming. streamCachedModel reads components up to a vertex
 * limit, while streamModel first checks estimated memory, then reads components, then a footer of
 * header objects. Component byte sizes are kept per model name for unloadModel.
 */
package selveria.c3d.graphics.nativefile.streamer;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.common.C3DUnitReuseGenerator;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.reader.geometry.model.C3DNativeHyperModelReader;
import selveria.c3d.graphics.nativefile.reader.geometry.model.C3DNativeMobileModelReader;
import selveria.c3d.graphics.nativefile.streamer.common.CGeometryModelHeader;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CNativeFileMemoryException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.graphics.nativefile.streamer.I3DGeometryStreamer;

import java.util.HashMap;
import java.util.Iterator;

public class C3DGeometryStreamer extends CAppObject implements I3DGeometryStreamer
{
  private IContextObject componentPropertyManager;
  private CVertexNormalGenerator generator;
  private I3DTriangulator triangulator;
  /**
   * Heap bytes in use as last sampled (total minus free memory), compared against byteMemoryLimit
   * in streamModel and lowered by unloadModel.
   */
  private long currentBytevalue = 0;
  /**
   * These defaults (1 GiB and half of it) hold only until start replaces them from the runtime's
   * maximum heap.
   */
  private long byteMemoryLimit = 1024 * 1024 * 1024;
  private long dataLimit = (long)(byteMemoryLimit * 0.5);
  /**
   * Estimated bytes per component, multiplied by the component count in the memory check of
   * streamModel.
   */
  private final int SIZE_REDUCED_COMPONENT = 44;

  /**
   * Last full component read; streamModel clears its elements once it switches to reduced
   * components, and unloadAllModels drops it.
   */
  private C3DHyperComponent lastComponent = null;

  /**
   * Bytes of component data consumed per model, keyed by model name, so two models with the same
   * name share one entry.
   */
  private HashMap<String, Long> modelSizes = new HashMap<String, Long>();
  private HashMap<C3DHyperModel, IByteBuffer> models = new HashMap<C3DHyperModel, IByteBuffer>();
  /**
   * Vertex and triangle counts of the triangulated unit cylinder, passed to every placeComponent
   * call; they stay zero on mobile.
   */
  private int cvCount, ctCount;
  /**
   * Vertices placed so far by streamCachedModel, reset once a read finishes its loop.
   */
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


  @Override
  public void start() throws Exception
  {
    super.start();

    // Example: with a 1000 MB maximum heap, dataLimit becomes 100 MB and byteMemoryLimit 900 MB.
    byteMemoryLimit = Runtime.getRuntime().maxMemory();
    dataLimit = (long)(byteMemoryLimit * 0.1);
    byteMemoryLimit -= dataLimit;

    currentBytevalue = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

    // The scene manager is only checked for presence here, and start fails if it is missing.
    IContextObject manager = getContextObject("3D_SCENE_MANAGER");
    if (manager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("3D_SCENE_MANAGER");
      throw e;
    }


    // On mobile the triangulator and generator stay null and the cylinder counts stay zero, and
    // these are what placeComponent then receives.
    if (!CSystemChecker.isMobileArch())
    {
      triangulator = C3DTriangulation.create();
      generator = new CVertexNormalGenerator();

      // triangulate a unit cylinder once to get its vertex and triangle counts
      CHyperMesh cyllinder = C3DUnitReuseGenerator.generateUnitCylinder(12);
      cyllinder.setCache(triangulator.generateMesh(cyllinder));
      cvCount = cyllinder.getVertices().length;
      ctCount = cyllinder.getCache().size();
    }
  }


  @Override
  public C3DHyperModel streamCachedModel(IByteBuffer buffer, int _vertexLimit) throws CNativeFileException
  {
    System.gc();

    boolean bulkOpen = false;

    // binary reading...
    ((IComponentPropertyManager)componentPropertyManager.getObject()).startBulkChange();
    bulkOpen = true;
    try
    {
      C3DNativeMobileModelReader reader = new C3DNativeMobileModelReader();
      C3DHyperModel model = new C3DHyperModel();

      reader.readSmallHeader(buffer);
      reader.readModelDetails( model, buffer);

      byteMemoryLimit = Runtime.getRuntime().maxMemory(); 

      // must be "START COMPONENTS"
      if (buffer.get() != I3DObjectsIdentifiers.START_COMPONENT_CODE)
      {
        CNativeFileException e = new CNativeFileException();
        e.setMessage(CI18n.getString("File Corrupted: \"START COMPONENTS\" not found."));
        throw e;
      }

      C3DHyperComponent component;
      long size = 0;
      do
      {
        long position = buffer.position();
        try
        {
          // An OutOfMemoryError while reading is printed and turned into a null component, which
          // ends the loop, so the model keeps only the components read before it.
          component = reader.readComponent(buffer);
        }
        catch (OutOfMemoryError ex)
        {
          ex.printStackTrace();
          component = null;
        }

        lastComponent = component;

        if (component != null && 
            component.getElements() != null &&
            component.getElements().length > 0)
        {
          model.placeComponent(component, triangulator, generator, cvCount, ctCount);

          vCount += component.getVertexCount();
        }

        if (CSystemChecker.isDesktopArch())
        {
          currentBytevalue = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        }

        // Bytes this component took in the buffer; their sum is stored under the model name after
        // the loop.
        long compSize = buffer.position() - position;
        size += compSize;
      } 
      // Example: with _vertexLimit 1000 and components of 400 vertices, the loop stops after the
      // third placed component, when vCount reaches 1200.
      while ((component != null) && 
             (vCount < _vertexLimit));

      ((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
      bulkOpen = false;

      // Reset here, after the loop, so the next cached read starts counting from zero.
      vCount = 0;
      modelSizes.put(model.getModelName(), size);

      System.gc();

      try
      {
        // A failure to close is only logged, and the model is still returned.
        buffer.close();
      } 
      catch (Exception e)
      {
        vCount = 0;
        System.err.println("Error with file marking");
      }

      return model;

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
  public C3DHyperModel streamModel(IByteBuffer buffer) throws CNativeFileException
  {
    boolean bulkOpen = false;

    // binary reading...
    ((IComponentPropertyManager)componentPropertyManager.getObject()).startBulkChange();
    bulkOpen = true;
    try
    {
      C3DNativeHyperModelReader reader = new C3DNativeHyperModelReader();
      C3DHyperModel model = new C3DHyperModel();

      reader.readSmallHeader(buffer);
      reader.readModelDetails( model, buffer);

      // The limit keeps dataLimit of the maximum heap in reserve.
      byteMemoryLimit = Runtime.getRuntime().maxMemory() - dataLimit; 

      int numComp = reader.getNumComponents();
      // Example: with 800 MB in use and 1000 components the estimate adds 44,000 bytes; the model
      // is refused before any component is read when the sum reaches byteMemoryLimit.
      if ((currentBytevalue + (numComp * SIZE_REDUCED_COMPONENT) ) >= byteMemoryLimit) 
      {
        CNativeFileMemoryException e = new CNativeFileMemoryException();
        e.setMessage(CI18n.getString("Cant Load model: Not enough virtual memory"));   
        throw e;         
      }

      // must be "START COMPONENTS"
      if (buffer.get() != I3DObjectsIdentifiers.START_COMPONENT_CODE)
      {
        CNativeFileException e = new CNativeFileException();
        e.setMessage(CI18n.getString("File Corrupted: \"START COMPONENTS\" not found."));
        throw e;
      }

      C3DHyperComponent component;
      long size = 0;
      boolean firstComponent = true;
      do
      {
        long position = buffer.position();

        // Because canRead returns true, every component is read in full; once it returns false,
        // all following components are read in reduced form.
        if (firstComponent)
        {
          // read full components while canRead() allows it
          firstComponent = this.canRead();
          component = reader.readComponent(buffer);
          lastComponent = component;
        }
        else
        {
          // release the elements of the last full component
          if (lastComponent != null)
          {
            // lastComponent is not updated in this branch, so it stays the last full component
            // while reduced ones follow.
            lastComponent.setElements(null);
          }

          component = reader.readReducedComponent(buffer);
        }

        if (component != null && 
            component.getElements() != null &&
            component.getElements().length > 0)
        {
          model.placeComponent(component, triangulator, generator, cvCount, ctCount);
        }

        if (CSystemChecker.isDesktopArch())
        {
          currentBytevalue = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        }

        long compSize = buffer.position() - position;
        size += compSize;
      } 
      while ( component != null);

      ((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
      bulkOpen = false;

      // The bulk change is already ended here, so a corrupt footer throws without calling
      // endBulkChange again; the header collects one object per component and takes the model
      // name.
      CGeometryModelHeader header = new CGeometryModelHeader();

      // must be "START FOOTER"
      if (buffer.get() != I3DObjectsIdentifiers.START_HEADER_CODE)
      {
        CNativeFileException e = new CNativeFileException();
        e.setMessage(CI18n.getString("File Corrupted: \"START FOOTER\" not found."));
        throw e;
      }

      // The footer must hold exactly numComp header objects, the count read with the model
      // details, between its two markers.
      for (int i = 0; i < numComp; i++) 
      {
        header.addHeaderObject(reader.readHeaderObject(buffer));
      }

      // must be "END FOOTER" 
      if (buffer.get() != I3DObjectsIdentifiers.END_HEADER_CODE)
      {
        CNativeFileException e = new CNativeFileException();
        e.setMessage(CI18n.getString("File Corrupted: \"END FOOTER\" not found."));
        throw e;
      }

      modelSizes.put(model.getModelName(), size);
      header.setModelName(model.getModelName());

      try
      {
        // Unlike streamCachedModel, a failure to close here fails the whole read.
        buffer.close();
      } 
      catch (Exception e)
      {
        CNativeFileException ex = new CNativeFileException();
        ex.setMessage(CI18n.getString("Error with file marking."));
        throw ex;
      }

      return model;
    } // try
    finally
    {
      if (bulkOpen)
      {
        ((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
      }
    }
  }

  @Override
  public void unloadModel (C3DHyperModel model) 
  {
    // The model's recorded component bytes are subtracted from the tracked heap usage and its
    // entry is removed.
    long size = modelSizes.get(model.getModelName()).longValue();
    currentBytevalue -= size;
    modelSizes.remove(model.getModelName());
  }

  @Override
  public void unloadAllModels () 
  {
    // Closes every buffer held in models, then resamples heap usage from the runtime and clears
    // the per-model state.
    Iterator en = models.values().iterator();
    while (en.hasNext())
    {
      IByteBuffer buffer;
      try { buffer = (IByteBuffer)en.next(); }
      catch (Exception ex) { continue; }
      buffer.close();
    }
    currentBytevalue = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

    lastComponent = null;
    models = new HashMap<C3DHyperModel, IByteBuffer>();
    modelSizes = new HashMap<String, Long>();
  }

  /**
   * Always true, so streamModel never switches to reduced components.
   */
  public boolean canRead()
  {
    return true;
  }
}
