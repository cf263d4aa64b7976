/*
 * Declares the operations a drawing manager exposes: keeping drawings in an integer-keyed map and
 * a shell, looking up drawings and their 2D shapes, and reporting vertex, line and bounding-box
 * totals. It also declares depth, selection and shaded drawing passes on a GLAutoDrawable, window
 * selection returning components, change notifications for shape data and colours, and disposal of
 * GL resources. Only the contract appears here, so call order and threading are set by
 * implementations.
 */
package selveria.c3d.graphics.core.drawing.base;

import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.shell.C3DHyperDrawingsShell;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.ArrayList;
import java.util.HashMap;

public interface I3DHyperDrawingManager {

    /**
     * Constant key string for this manager type.
     */
    public static final String ID = "HYPER_DRAWING_MANAGER";

    int getDrawingCount();

    void clearDrawingsThreadUnSafe();

    CBoundingBox getDrawingsBoundingBox();

    int getVertexCount();

    int getLinesCount();

    CHyperDrawing getDrawing(String id);

    void drawLoadedDrawingsDepth(GLAutoDrawable drawbl, C3DEngineState state);

    void drawLoadedDrawingsSelection(GLAutoDrawable drawbl, C3DEngineState state);

    ArrayList<CComponent> selectFromWindow(int x1, int y1, int x2, int y2);

    /**
     * The pass number is passed through as-is; drawings shells treat pass 1 as the main shaded
     * pass and other values as the overlap pass.
     */
    void drawShadedDrawings(GLAutoDrawable drawbl, C3DEngineState state, int pass);

    boolean isFullyRendered();

    void addDrawing(CHyperDrawing drw);

    C3DHyperDrawingsShell getDrawingShells();

    HashMap<Integer, CHyperDrawing> getAllDrawings();

    CHyperDrawing getDrawing(int id);

    /**
     * Shape lookup by drawing number plus shape id; the overload below takes only the shape id.
     */
    CHyperShape2D getShape(int drwNum, int pid);
    
    CHyperShape2D getShape(int pid);

    void removeAllModels();

    HashMap<Integer, CColor3f> getCurrentSceneColors();

    void removeDrawing(ArrayList<CHyperDrawing> removeDrawings);

    void componentsDataUpdated(CHyperShape2D comp);

    void componentsColorsUpdated(CHyperShape2D comp);

    ShaderState getAttachedShaderObject();

    void dispose(GLAutoDrawable drawable);

}
