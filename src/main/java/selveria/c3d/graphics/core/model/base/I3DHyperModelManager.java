/*
 * Declares the contract for a manager of hyper models, which getAllModels exposes as a map keyed
 * by Integer. Through it, callers add and remove models, reach components by index, draw them in
 * shaded, depth and selection passes, and answer picks by frustum or by window rectangle. It also
 * exposes shells, bounding boxes, counts, scene colours and toggles that make every model opaque
 * or transparent.
 */
package selveria.c3d.graphics.core.model.base;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.shell.C3DHyperModelsShell;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.ArrayList;
import java.util.HashMap;

public interface I3DHyperModelManager {

    public static final String ID = "3D_HYPER_MODEL_MANAGER";

    void addModel(C3DHyperModel model);

    void clearModelsThreadUnSafe();

    C3DHyperComponent getComponent(int modelIndexPlus);

    /**
     * The two overloads reach a component either by model index alone or by model and component
     * index, both in the same Plus form that getModel(int) uses.
     */
    C3DHyperComponent getComponent(int modelIndexPlus, int componentIndexPlus);

    void dispose(GLAutoDrawable drawable);

    void componentsDataUpdated(C3DHyperComponent component);

    void componentsColorsUpdated(C3DHyperComponent component);

    ShaderState getAttachedShaderObject();

    HashMap<Integer, C3DHyperModel> getAllModels();

    void drawShadedModels(GLAutoDrawable drawable, C3DEngineState engineState, int mode);

    void drawLoadedModelsDepth(GLAutoDrawable drawable, C3DEngineState engineState);

    void drawLoadedModelsSelection(GLAutoDrawable drawable, C3DEngineState engineState);

    C3DHyperModel getModel(String modelID);

    C3DHyperModel getModel(int modelIndexPlus);

    void invalidateShells();

    boolean isFullyRendered();

    boolean getDrawEdgeFlag();

    void setDrawEdgeFlag(boolean drawEdge);

    /**
     * Returns the bounding box of the models.
     *
     * @return The models' bounding box.
     */
    CBoundingBox getModelsBoundingBox();

    CBoundingBox getBoundingBox(int modelIndexPlus, int geometryIndexPlus);

    void initAnimationShells(int dlgListSize);

    C3DHyperModelsShell getModelShells();

    void makeAllOpaque();

    int getTrianglesCount();

    int getVertexCount();

    /**
     * Frustum picking returns hyper components, while the window pick takes an integer rectangle
     * as position and size and returns plain CComponent objects.
     */
    ArrayList<C3DHyperComponent> selectFromFrustum(CFrustum frustum);

    ArrayList<CComponent> selectFromWindow(int miX, int miY, int miWidth, int miHeight);

    void removeModel(ArrayList<C3DHyperModel> selectedModels);

    void removeAllModels();

    CBoundingBox getVisibleBox(boolean frustumCulling);

    int getModelCount();

    void makeAllTransparent();

    int getVisibleComponentCount();

    HashMap<Integer, CColor3f> getCurrentSceneColors();

    /**
     * A single vertex is reached through four nested indices (model, component, primitive and
     * vertex) and comes back as a float array.
     */
    float[] getVertex(int modelIndex, int componentIndex, int primitiveIndex, int verticesIndex);
}
