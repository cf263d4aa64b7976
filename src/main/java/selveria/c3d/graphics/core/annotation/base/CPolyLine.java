/*
 * Holds one polyline as an ordered list of CVector3f points, with a separate vertex counter, an
 * optional element-buffer slot and a sealed flag. Appending and inserting raise the counter by
 * one, while removing a vertex or replacing the whole list resets it from the list size.
 * CRedLinesObject reads the sealed flag to decide whether the next point starts a new line.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;

import java.util.ArrayList;

public class CPolyLine {
  private ArrayList<CVector3f> vertices = new ArrayList<CVector3f>();
  private int vertexCount = 0;
  private C3DElementBuffers buffer = null;
  private boolean sealed = false;

  public void addVertex(CVector3f vertex) {
    vertices.add(vertex);
    vertexCount++;
  }

  /**
   * Shifts the vertex at index and those after it up by one; index must lie from 0 to the current
   * size, or ArrayList throws.
   */
  public void putVertex(int index, CVector3f vertex) {
    vertices.add(index, vertex);
    vertexCount++;
  }

  public void removeVertex(CVector3f vertex) {
    vertices.remove(vertex);
    vertexCount = vertices.size();
  }

  public ArrayList<CVector3f> getVertices() {
    return vertices;
  }

  public void setVertices(ArrayList<CVector3f> vertices) {
    this.vertices = vertices;
    vertexCount = this.vertices.size();
  }

  public int getVertexCount() {
    return vertexCount;
  }

  public C3DElementBuffers getBuffer() {
    return buffer;
  }

  public void setBuffer(C3DElementBuffers buffer) {
    this.buffer = buffer;
  }

  public boolean isSealed() {
    return sealed;
  }

  public void setSealed(boolean sealed) {
    this.sealed = sealed;
  }
}
