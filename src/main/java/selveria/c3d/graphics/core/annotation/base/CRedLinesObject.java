/*
 * Groups drawn points into a list of CPolyLine strokes. Each new point goes to the last line
 * unless that line is sealed, in which case a new line is started first. A running point total and
 * a modified flag, which starts true, record additions.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;

public class CRedLinesObject {
  private ArrayList<CPolyLine> lines = new ArrayList<CPolyLine>();
  private int vertexCount = 0;
  private boolean modified = true;

  public void addLine() {
    lines.add(new CPolyLine());
  }

  public void addVertexToLastLine(float[] coords) {
    if (lines.size() == 0)
      addLine();
    else {
      if (lines.get(lines.size() - 1).isSealed())
        addLine();
    }
    lines.get(lines.size() - 1).addVertex(new CVector3f(coords));
    vertexCount++;
    modified = true;
  }

  public int getVertexCount() {
    return vertexCount;
  }

  public boolean isModified() {
    return modified;
  }

  public ArrayList<CPolyLine> getLines() {
    return lines;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  /**
   * Requires at least one line; once it is sealed, the next added point opens a new line.
   */
  public void sealLastLine() {
    lines.get(lines.size() - 1).setSealed(true);
  }
}
