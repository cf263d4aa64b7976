/*
 * Holds a mesh packed into direct, native-order NIO buffers: three floats per vertex for positions
 * and for normals, and three indices per face, stored either as shorts or as ints. The create
 * methods allocate each buffer, record the vertex or face count, and return the buffer so the
 * caller can fill it. getClosestVertex reads positions back with relative gets, so it depends on
 * the buffer position the caller leaves behind. Most other CHyperObject methods return fixed
 * values.
 */
package selveria.c3d.graphics.core.hyper;

import selveria.c3d.graphics.core.hyper.common.CMedialAxis;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CHyperMeshCache extends CHyperObject  implements Serializable{

    static final long serialVersionUID = 1L;
    
    private int meshId;
    private FloatBuffer vertices;
    private FloatBuffer normals;
    private Buffer faces;
    private CBoundingBox box;
    private String layerID;
    /**
     * Set only by createVertexBuffer; getClosestVertex uses it as its loop bound.
     */
    private int numVertices=0;
    private int numFaces=0;

    public int getMeshID() {
        return meshId;
    }

    public void setMeshID(int id) {
        meshId = id;
    }


    public CHyperMeshCache() {
    }

    
    public CHyperMeshCache (int meshID, int numFaces) {
        meshId = meshID;
    }
    
    public int getBoundingBox() {
        return meshId;
    }

    public CBoundingBox getBox() {
        return box;
    }

    public void setBox(CBoundingBox box1) {
        this.box = box1;
    }

    /**
     *
     * @return layer id
     */
    
    public String getLayerID() {
        return this.layerID;
    }

    public void setLayerID(String ID) {
        this.layerID = ID;
    }

    public int getObjectID() {
        return meshId;
    }

    public float getDistance() {
           // The box is never computed here, so setBox must be called before this.
           return box.getMaxDistance();
        
    }
    
    public float[] getClosestVertex(float[] point)
    {
        float[] pos=null;
        float minDistance=Float.MAX_VALUE;
        float[] vertexPoint;
        float distance;
        
        // Relative gets start at the current position, so the buffer must be at position 0; if it
        // is left at its end after filling, get throws BufferUnderflowException.
        for(int i=0;i<numVertices;i++)
        {
            vertexPoint = new float[3];
            vertexPoint[0] = this.vertices.get();
            vertexPoint[1] = this.vertices.get();
            vertexPoint[2] = this.vertices.get();
            distance=CAlgebra.computeLength(vertexPoint,point);
            
            if(distance<minDistance)
            {
                minDistance=distance;
                pos=vertexPoint;
            }
        }
       
        // Rewinding brings the position back to 0, so repeated calls scan the same vertices.
        vertices.rewind();
        return pos;
    }

  public FloatBuffer createVertexBuffer(int numVertices)
  {
      this.numVertices = numVertices;
      // 12 bytes is three 4-byte floats per vertex; for example, 100 vertices give 1200 bytes,
      // which is a FloatBuffer with capacity 300.
      this.vertices = ByteBuffer.allocateDirect(12 *
                                                numVertices)
                        .order(ByteOrder.nativeOrder()).
                        asFloatBuffer();
      return vertices;
  }
  
  public FloatBuffer createNormalBuffer(int numNormals)
  {
      // The same 12-byte layout as positions, but the normal count is not stored.
      this.normals = ByteBuffer.allocateDirect(12 * numNormals ).
                     order(ByteOrder.nativeOrder()).
                     asFloatBuffer();
      return normals;
  }
  
  public Buffer createMobileFaceBuffer(int numFaces) {
      this.numFaces = numFaces;
      // 6 bytes is three 2-byte shorts per face, so each index must fit in a Java short, which is
      // at most 32767 as a signed value.
      this.faces = ByteBuffer.allocateDirect(6 * numFaces).
              order(ByteOrder.nativeOrder()).asShortBuffer();
      return faces;
  }
  
   public Buffer createDesktopFaceBuffer(int numFaces) 
   {
        this.numFaces = numFaces;
        // 12 bytes is three 4-byte ints per face, which allows larger vertex indices than the
        // short variant.
        this.faces = ByteBuffer.allocateDirect(12 * numFaces).
                     order(ByteOrder.nativeOrder()).asIntBuffer();
        return faces;
   }

  public FloatBuffer getVertices() {
     return this.vertices;
  }

 public FloatBuffer getNormals() {
     return this.normals;
  }

 public Buffer  getFaces() {
     return this.faces;
  }
  
 public int getNumVertices() {
     return this.numVertices;
 }    
 
 public int getNumFaces() {
     return this.numFaces;
 }    

    public boolean isVisible() {
        return true;
    }

    public void setVisible(boolean visible) {
        
    }
    public CMedialAxis getMedialAxis() {
        return null;
    }

    public void setMedialAxis(CMedialAxis medialAxis) {
        
    }

    public int getSamplingType() {
    return 0;
    }

    public boolean isCached() 
    {
        return true;
    }
    public void setObjectId(int id) {
        meshId = id;
    }

    public boolean isValid() {
        return true;
    }
}
