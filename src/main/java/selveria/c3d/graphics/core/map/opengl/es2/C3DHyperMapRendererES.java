/*
 * Draws a planar map model with OpenGL ES2 shaders: a translucent ground quad, filled component
 * regions with their outline contours, an in-progress creation outline or fill, and an optional
 * temporary container drawn at two heights. Changes are reported through integer mark counters:
 * setModified, setComponentColorModified and setCreationModified add or remove marks, and the next
 * renderMap rebuilds only the GPU buffers whose counter is non-zero. Component vertices from every
 * visible, non-creation component are packed into one shared buffer, and each component also gets
 * its own face index buffer into that same vertex range. renderSelection reuses the shared buffer
 * but swaps the colour attribute for one encoded from each component ID. setCamera must be called
 * before the first render, because shader setup reads the camera's matrices.
 */
package selveria.c3d.graphics.core.map.opengl.es2;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.opengl.common.C3DObjectEncoder;
import selveria.c3d.graphics.core.hyper.utils.tess.sweep.C3DSweepTriangulator;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;
import com.selveria.c3d.graphics.core.map.C3DHyperMapModel;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class C3DHyperMapRendererES {

  private static final String VERTEX_SHADER_NAME = "map_vertex_shader";

  private static final String FRAG_SHADER_NAME = "map_frag_shader";


  /**
   * Vertical shift uploaded as u_zvalue; stays 0 except while the temporary container is drawn.
   */
  private GLUniformData zValue;

  /**
   * Uploaded as u_lineColor: 1 for faces and the grid, 0.7 while component contours are drawn.
   */
  private GLUniformData lineColor;

  private C3DHyperMapModel model = null;

  /**
   * Set after the first initMapShaderProgram call, so either render method builds the program at
   * most once.
   */
  private boolean shaderInitizalized = false;

  private ShaderProgram shadedProgram;

  /**
   * Uploaded as u_cselection: 0 in renderMap, 1 in renderSelection.
   */
  private GLUniformData selection;

  private C3DElementBuffers gridBuffer = null;

  private C3DElementBuffers componentBuffer = null;

  private C3DElementBuffers creationBuffer = null;

  /**
   * Line index pairs that outline every packed component, indexing into componentBuffer's
   * vertices.
   */
  private GLArrayDataServer compContour = null;

  // non-zero while the map buffers have to be rebuilt
  private int modelPlanEdited = 0;

  /**
   * Counts pending colour-only changes; a non-zero value makes renderMap rewrite the colour buffer
   * without rebuilding geometry.
   */
  private int componentsColorEdited = 0;

  /**
   * Total outline vertices over the packed components, recomputed by initModelMapComponents; it
   * sizes the vertex buffers and the contour index count.
   */
  private int vertexCount = 0;

  /**
   * Total triangles over the packed components, recomputed by initModelMapComponents.
   */
  private int faceCount = 0;

  private C3DHyperMapComponent creationComponent;

  /**
   * Only one of this flag and renderCreationFaces is true at a time, chosen from the creation
   * outline's vertex count.
   */
  private boolean renderCreationLines = true;

  private boolean renderCreationFaces = false;

  private IContextObject camera;

  private GLUniformData prj;

  private GLUniformData view;

  private GLUniformData dir;

  private boolean available = true;

  /**
   * Mark counter for the creation buffer; non-zero makes initializeCreationBuffer destroy and
   * rebuild it.
   */
  private int creationModified = 0;

  /**
   * Colour given to selected components; starts as red and is replaced by any non-null colour
   * passed to renderMap.
   */
  private CVector3f color = new CVector3f(1, 0, 0);

  /**
   * Kept free of duplicates by setSelected.
   */
  private ArrayList<C3DHyperMapComponent> selectedComponents = new ArrayList<>();


  /**
   * When non-null, renderMap draws this component's faces twice, at minZ and maxZ relative to the
   * model level.
   */
  private C3DHyperMapComponent tempMapContainer = null;

  private float minZ = 0f;

  private float maxZ = 0f;

  private C3DSweepTriangulator triangulator;

  /**
   * Owns the vertex attribute arrays created here and holds the program used by both render
   * methods.
   */
  private ShaderState shaderState;

  public C3DHyperMapRendererES(C3DHyperMapModel model) {
    this.model = model;
    // Starts with one map mark so the first renderMap builds the grid and component buffers; the
    // grid draw later in renderMap has no null check and relies on this.
    setModified(true);

    this.triangulator = new C3DSweepTriangulator(false);
    this.shaderState = new ShaderState();
  }


  /**
   * A null component clears the container but keeps the previous minZ and maxZ values.
   */
  public void setTempSelectionContainer(C3DHyperMapComponent mapComponent, float minZ, float maxZ) {
    if(mapComponent==null){
      tempMapContainer = null;

    }else {
      tempMapContainer = mapComponent;
      this.minZ = minZ;
      this.maxZ = maxZ;
    }

  }

  /**
   * Takes effect on the next renderMap; only the temporary container pass reads these values.
   */
  public void updateMapRangeValues(float minZ, float maxZ) {
    this.minZ = minZ;
    this.maxZ = maxZ;
  }

  /**
   * Returns false when rendering is disabled, true when there is nothing to draw, and otherwise
   * true only if no buffers were rebuilt and the creation component was not dropped this frame. A
   * non-null colour replaces the selection colour and adds a colour mark.
   */
  public boolean renderMap(GLAutoDrawable glDrawable, CVector3f color) {
    if(!available){
      return false;
    }
    // With no drawable model the colour is still stored, but no colour mark is added and nothing
    // is drawn.
    if(this.model==null || !this.model.isDrawable()){

      if(color!=null){
        this.color = color;
      }

      return true;
    }

    final GL2ES2 gl = glDrawable.getGL().getGL2ES2();
    // Needs a GL context, so it is deferred to the first render call rather than done in the
    // constructor.
    if(!shaderInitizalized){
      initMapShaderProgram(gl,this.camera);
      shaderInitizalized = true;

    }
    boolean mapRebuilt = false;
    boolean creationComponentChanged = false;
    if(color!=null){
      this.color = color;
      setComponentColorModified(true);
    }


    // A full rebuild also rewrites colours, so the colour counter is cleared together with the map
    // counter.
    if (isMapEdited()) {
      // Snapshots are subtracted rather than zeroing the counters, so a mark added after the
      // snapshot still triggers another rebuild on the next frame.
      int tmp = modelPlanEdited;
      int tmp2 = componentsColorEdited;

      float level = this.model.getLevel();
      initRenderGrid2D(gl, this.model.getBoundingHigh(), this.model.getBoundinglow(), level);

      initMapComponentBuffers(gl);
      updateComponentColorBuffers(gl);

      // reset both counters after the full rebuild
      updateMapEdited(tmp * -1);
      updateComponentColorEdited(tmp2 * -1);

      mapRebuilt = true;
    }else {
      // Only the colour buffer is rewritten here; geometry and indices stay as they are.
      if(isComponentColorEdited()){
        int tmp2 = componentsColorEdited;
        updateComponentColorBuffers(gl);
        updateComponentColorEdited(tmp2 * -1);

        // The counter is non-zero again only if a new colour mark arrived during the first
        // rewrite, in which case colours are written once more.
        if(isComponentColorEdited()){
          int tmp3= componentsColorEdited;
          updateComponentColorBuffers(gl);
          updateComponentColorEdited(tmp3*-1);
        }
      }

    }
    // A creation component that is no longer in creation mode is dropped and the frame reports a
    // change; otherwise its buffer is built, or kept when it has no creation marks.
    if (creationComponent != null) {
      if(!creationComponent.isCreation()){
        creationComponent = null;
        creationComponentChanged = true;
      }
      if (creationComponent != null) {

        initializeCreationBuffer(gl);

      }
    }


    // Re-attached each frame without enabling, so the program is current in the state before
    // useProgram below.
    shaderState.attachShaderProgram(gl,shadedProgram,false);


    // The camera object is cast to I3DCamera, which refreshes the existing uniform objects with
    // its current matrices and direction.
    prj =  ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
    view =  ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);
    dir =  ((I3DCamera) camera.getObject()).getUniformCameraDirection(dir);

    // Resets values that renderSelection or the container pass may have left changed.
    selection.setData(0);
    zValue.setData(0f);
    lineColor.setData(1f);


    // Stores the shader state on the GL context under this key, so other code sharing the context
    // can look it up.
    gl.getContext().attachObject("selveria.c3d.ShaderState",shaderState);
    shaderState.useProgram(gl,true);

    shaderState.uniform(gl, prj);
    shaderState.uniform(gl, view);
    shaderState.uniform(gl, dir);
    shaderState.uniform(gl, selection);
    shaderState.uniform(gl, zValue);
    shaderState.uniform(gl, lineColor);

    // Reports any GL error raised since the last check, including errors from the uniform uploads
    // above; rendering carries on regardless.
    int error = gl.glGetError();
    if (error != GL.GL_NO_ERROR) {
      System.err.println("error map: " + this.getGLErrorMessage(error));
    }

    gl.glLineWidth(2f);



    // Component faces and outlines share one set of vertex, normal and colour attributes, so the
    // attributes are enabled once for both draws.
    if (this.componentBuffer != null) {


      this.componentBuffer.getVerticesVBO().enableBuffer(gl,true);
      this.componentBuffer.getNormalsVBO().enableBuffer(gl,true);
      this.componentBuffer.getColorsVBO().enableBuffer(gl,true);



      this.componentBuffer.getFaces().bindBuffer(gl, true);

      // The index buffer type decides the GL element type; component indices are created as GL_INT
      // and so are drawn as unsigned ints.
      if (this.componentBuffer.getFaces().getBuffer() instanceof ShortBuffer) {

        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.componentBuffer.getFaceCount() * 3,
            GL2ES2.GL_UNSIGNED_SHORT, 0);
      } else {
        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.componentBuffer.getFaceCount() * 3,
            GL2ES2.GL_UNSIGNED_INT, 0);
      }

      this.componentBuffer.getFaces().bindBuffer(gl, false);


      // Each packed vertex adds one index pair, so vertexCount * 2 indices draw every outline
      // edge; for example a 4-vertex and a 3-vertex component give 7 pairs, 14 indices.
      if(this.compContour != null){

        this.compContour.bindBuffer(gl, true);
        lineColor.setData(0.7f);
        shaderState.uniform(gl, lineColor);
        gl.glDrawElements(GL2ES2.GL_LINES, this.vertexCount * 2,
            GL2ES2.GL_UNSIGNED_INT, 0);

        this.compContour.bindBuffer(gl, false);
      }

      this.componentBuffer.getColorsVBO().enableBuffer(gl,false);
      this.componentBuffer.getNormalsVBO().enableBuffer(gl,false);
      this.componentBuffer.getVerticesVBO().enableBuffer(gl,false);

    }
    // Restored so the creation, container and grid passes use the face value.
    lineColor.setData(1f);
    shaderState.uniform(gl, lineColor);

    if (this.creationComponent != null) {
      this.creationBuffer.getVerticesVBO().enableBuffer(gl, true);
      this.creationBuffer.getNormalsVBO().enableBuffer(gl, true);
      this.creationBuffer.getColorsVBO().enableBuffer(gl, true);



      // Lines are used for a two-point outline, and in that case faceCount was set to 2, so the
      // line loop covers both vertices. With 0 or 1 vertices neither flag is set and nothing is
      // drawn.
      if (this.renderCreationLines) {
        gl.glDrawArrays(GL2ES2.GL_LINE_LOOP, 0, creationBuffer.getFaceCount());
      } else if (this.renderCreationFaces) {


        // Faces are drawn from the triangulated creation loop; its indices are the raw vertex IDs
        // because the creation buffer holds only that loop's vertices.
        this.creationBuffer.getFaces().bindBuffer(gl, true);


        if (this.creationBuffer.getFaces().getBuffer() instanceof ShortBuffer) {
          gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.creationBuffer.getFaceCount() * 3,
              GL2ES2.GL_UNSIGNED_SHORT, 0);
        } else {
          gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.creationBuffer.getFaceCount() * 3,
              GL2ES2.GL_UNSIGNED_INT, 0);
        }


        this.creationBuffer.getFaces().bindBuffer(gl, false);

      }

      this.creationBuffer.getColorsVBO().enableBuffer(gl, false);
      this.creationBuffer.getNormalsVBO().enableBuffer(gl, false);
      this.creationBuffer.getVerticesVBO().enableBuffer(gl, false);

    }
    // The container's face buffer holds indices offset into the packed component vertices, so
    // componentBuffer's attributes have to be enabled for it.
    if(this.tempMapContainer != null){



      this.componentBuffer.getVerticesVBO().enableBuffer(gl,true);
      this.componentBuffer.getNormalsVBO().enableBuffer(gl,true);
      this.componentBuffer.getColorsVBO().enableBuffer(gl,true);


      // Heights are relative to the model level; for example, level 10 with minZ 12 and maxZ 15
      // uploads u_zvalue 2 for the first pass and 5 for the second.
      float h = this.minZ - this.model.getLevel();
      zValue.setData(h);
      shaderState.uniform(gl, zValue);

      // Index count is three per cached triangle of the container component.
      this.tempMapContainer.getFaceBuffer().bindBuffer(gl, true);

      if (this.tempMapContainer.getFaceBuffer().getBuffer() instanceof ShortBuffer) {

        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.tempMapContainer.getCache().size() * 3,
            GL2ES2.GL_UNSIGNED_SHORT, 0);
      } else {
        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.tempMapContainer.getCache().size() * 3,
            GL2ES2.GL_UNSIGNED_INT, 0);
      }

      this.tempMapContainer.getFaceBuffer().bindBuffer(gl, false);

      h = this.maxZ - this.model.getLevel();
      zValue.setData(h);
      shaderState.uniform(gl, zValue);

      this.tempMapContainer.getFaceBuffer().bindBuffer(gl, true);

      if (this.tempMapContainer.getFaceBuffer().getBuffer() instanceof ShortBuffer) {

        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.tempMapContainer.getCache().size() * 3,
            GL2ES2.GL_UNSIGNED_SHORT, 0);
      } else {
        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.tempMapContainer.getCache().size() * 3,
            GL2ES2.GL_UNSIGNED_INT, 0);
      }

      this.tempMapContainer.getFaceBuffer().bindBuffer(gl, false);

      this.componentBuffer.getColorsVBO().enableBuffer(gl,false);
      this.componentBuffer.getNormalsVBO().enableBuffer(gl,false);
      this.componentBuffer.getVerticesVBO().enableBuffer(gl,false);


      // Put back to 0 so later draws in this frame are not shifted.
      zValue.setData(0f);
      shaderState.uniform(gl, zValue);

    }

    // Pushes the grid quad's fill depth away from the viewer, so faces at the same depth are drawn
    // in front of it.
    gl.glEnable(GL2ES2.GL_POLYGON_OFFSET_FILL);
    gl.glPolygonOffset(.5f, .5f);

           // The grid buffer is always present here, because the constructor's initial mark forces
           // initRenderGrid2D on the first drawable frame.
           this.gridBuffer.getVerticesVBO().enableBuffer(gl,true);
           this.gridBuffer.getNormalsVBO().enableBuffer(gl,true);
      this.gridBuffer.getColorsVBO().enableBuffer(gl,true);


      this.gridBuffer.getFaces().bindBuffer(gl, true);

      if (this.gridBuffer.getFaces().getBuffer() instanceof ShortBuffer) {

        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.gridBuffer.getFaceCount() * 3,
            GL2ES2.GL_UNSIGNED_SHORT, 0);
      } else {
        gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.gridBuffer.getFaceCount() * 3,
            GL2ES2.GL_UNSIGNED_INT, 0);
      }

      this.gridBuffer.getFaces().bindBuffer(gl, false);


      this.gridBuffer.getColorsVBO().enableBuffer(gl,false);
           this.gridBuffer.getNormalsVBO().enableBuffer(gl,false);
           this.gridBuffer.getVerticesVBO().enableBuffer(gl,false);


    // Line width and polygon offset are restored after the program is released, so later drawing
    // starts from GL defaults.
    shaderState.useProgram(gl,false);

    gl.glDisable(GL2ES2.GL_POLYGON_OFFSET_FILL);


    gl.glLineWidth(1f);
    // For example, a frame that rebuilt the map buffers returns false even though everything was
    // drawn.
    return !mapRebuilt && !creationComponentChanged;
  }

  /**
   * Maps the four common glGetError codes to their names; any other code is printed as a number
   * after "undefined - ".
   */
  private String getGLErrorMessage(int error) {
    String message;

    if(error==GL.GL_INVALID_ENUM){
      message = "GL_INVALID_ENUM";
    }else if(error==GL.GL_INVALID_VALUE){
      message = "GL_INVALID_VALUE";
    }else if(error==GL.GL_INVALID_OPERATION){
      message ="GL_INVALID_OPERATION";

    }else if(error==GL.GL_OUT_OF_MEMORY){
      message = "GL_OUT_OF_MEMORY";
    }else{
      message = "undefined - "+error;
    }


    return message;
  }

  /**
   * Draws only the component faces, using the colour encoded from each component ID instead of the
   * display colour; the grid, outlines, creation shape and container are skipped. Unlike renderMap
   * it does not check the available flag and never rebuilds buffers, so it uses whatever renderMap
   * last built.
   */
  public void renderSelection(GLAutoDrawable glDrawable) {


    if(this.model==null || !this.model.isDrawable()){


      return;
    }


    // Nothing is drawn until renderMap has built the component buffer at least once.
    if(this.componentBuffer == null){
      return;
    }
    final GL2ES2 gl = glDrawable.getGL().getGL2ES2();
    if(!shaderInitizalized){
      initMapShaderProgram(gl,this.camera);
      shaderInitizalized = true;

    }



    shaderState.attachShaderProgram(gl,shadedProgram,false);
    shaderState.useProgram(gl,true);


    prj =  ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
    view =  ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);
    dir =  ((I3DCamera) camera.getObject()).getUniformCameraDirection(dir);

    // u_zvalue is not uploaded here, so the shader keeps the last value it was given, which
    // renderMap leaves at 0.
    selection.setData(1);
    lineColor.setData(1f);


    gl.getContext().attachObject("selveria.c3d.ShaderState",shaderState);

    shaderState.uniform(gl, prj);
    shaderState.uniform(gl, view);
    shaderState.uniform(gl, dir);
    shaderState.uniform(gl, selection);
    shaderState.uniform(gl, lineColor);


    this.componentBuffer.getVerticesVBO().enableBuffer(gl,true);
    this.componentBuffer.getNormalsVBO().enableBuffer(gl,true);
    // The object VBO was also created under the attribute name _colors, so it takes the place of
    // the display colours for this pass.
    this.componentBuffer.getObjectVBO().enableBuffer(gl,true);



    this.componentBuffer.getFaces().bindBuffer(gl, true);


    if (this.componentBuffer.getFaces().getBuffer() instanceof ShortBuffer) {
      gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.componentBuffer.getFaceCount() * 3,
          GL2ES2.GL_UNSIGNED_SHORT, 0);
    } else {
      gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.componentBuffer.getFaceCount() * 3,
          GL2ES2.GL_UNSIGNED_INT, 0);
    }

    this.componentBuffer.getFaces().bindBuffer(gl, false);


    this.componentBuffer.getObjectVBO().enableBuffer(gl,false);
    this.componentBuffer.getNormalsVBO().enableBuffer(gl,false);
    this.componentBuffer.getVerticesVBO().enableBuffer(gl,false);


    shaderState.useProgram(gl,false);



  }

  /**
   * Must be called before the first render; shader setup and every frame dereference this
   * context's camera object.
   */
  public void setCamera(IContextObject cameraContext){
    this.camera = cameraContext;

  }

  /**
   * Builds and links the program, creates every uniform object and uploads the camera's current
   * values. Always returns true; a link problem is only printed to System.err.
   */
  private boolean initMapShaderProgram(final GL2ES2 gl, IContextObject cameraContext) {

    // Shader code is looked up by name under the "shader" source directory and the "shader/bin"
    // binary directory next to this class.
    final ShaderCode rsVp = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER,
        C3DHyperMapRendererES.class, "shader", "shader/bin", VERTEX_SHADER_NAME, true);
    final ShaderCode rsFp = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER,
        C3DHyperMapRendererES.class, "shader", "shader/bin", FRAG_SHADER_NAME, true);
    rsVp.addGLSLVersion(gl);
    rsFp.addGLSLVersion(gl);
    this.shadedProgram = new ShaderProgram();
    this.shadedProgram.add(rsVp);
    this.shadedProgram.add(rsFp);
    this.shadedProgram.init(gl);
    this.shaderState.attachShaderProgram(gl,shadedProgram,false);

    // Attribute locations must be bound before link to take effect: _vertices at 0, _colors at 1,
    // _normals at 2.
    this.shaderState.bindAttribLocation(gl,0,"_vertices");
    this.shaderState.bindAttribLocation(gl,1,"_colors");
    this.shaderState.bindAttribLocation(gl,2,"_normals");
    this.shadedProgram.link(gl, System.err);





    // Holds a 4x4 projection matrix, filled from the camera below.
    this.prj = new GLUniformData("u_matrixProj", 4, 4, new CMat4().createFloatBuffer());
    this.view = new GLUniformData("u_matrixView", 4, 4, new CMat4().createFloatBuffer());
    this.dir = new GLUniformData("u_cameraPosition", 3,new CVector3f().createFloatBuffer());
    zValue  = new GLUniformData("u_zvalue",0f);


    // Needs a non-null camera context; setCamera has to be called first.
    this.prj =  ((I3DCamera) cameraContext.getObject()).getUniformPrjMatrix(prj);
    this.view =  ((I3DCamera) cameraContext.getObject()).getUniformViewMatrix(view);
    this.dir =  ((I3DCamera) cameraContext.getObject()).getUniformCameraDirection(dir);
    this.selection = new GLUniformData("u_cselection",0);
    this.lineColor = new GLUniformData("u_lineColor",1f);


    // Uniforms can only be uploaded while the program is in use.
    this.shaderState.useProgram(gl,true);

    this.shaderState.uniform(gl, prj);
    this.shaderState.uniform(gl, view);
    this.shaderState.uniform(gl, dir);
    this.shaderState.uniform(gl, selection);
    this.shaderState.uniform(gl, zValue);
    this.shaderState.uniform(gl, lineColor);





    return true;
  }




  /**
   * Triangulates the outline of each visible, non-creation component and stores the triangles in
   * its cache, while summing outline vertices and triangles into vertexCount and faceCount. Those
   * totals size the buffers built by initMapComponentBuffers, which must call this first.
   */
  private void initModelMapComponents(GL2ES2 gl) {


    this.vertexCount = 0;
    this.faceCount = 0;

    ArrayList<C3DHyperMapComponent> mapComponentList = this.model.getComponents();

    if (mapComponentList == null) {
      return;
    }

    for (C3DHyperMapComponent component : mapComponentList) {

      // Skipped components keep whatever cache they had; the packing loop tests visibility and
      // creation again, so a stale cache is not drawn.
      if(!component.isVisible()){
        continue;
      }
      if(component.isCreation()){
        continue;
      }
      CSGLoops loop = component.getLoop();

      component.setAttachedRenderer(this);
      // Only the last contour's vertices are counted, matching the vertices later written to the
      // buffers.
      this.vertexCount = this.vertexCount + loop.getLastContour().getVertices().size();

      // Triangles refer to vertices by ID within this loop; initMapComponentBuffers shifts those
      // IDs into the shared buffer.
      ArrayList<CHMTriangle> triAll = this.triangulator.generateLoop(loop);

      this.faceCount = this.faceCount + triAll.size();

      component.setCache(triAll);




    }

  }

  /**
   * Builds the creation component's own vertex, normal, colour and optional index buffers from its
   * last contour. An existing buffer is kept unless there are creation marks, in which case it is
   * destroyed and rebuilt. Called every frame while a creation component is set, so the early
   * return keeps unchanged frames cheap.
   */
  private void initializeCreationBuffer(GL2ES2 gl) {


    if(this.creationBuffer != null && this.isCreationModified()){

      this.creationBuffer.getVerticesVBO().destroy(gl);
      this.creationBuffer.getNormalsVBO().destroy(gl);
      this.creationBuffer.getColorsVBO().destroy(gl);
      if(this.creationBuffer.getFaces() != null){
        this.creationBuffer.getFaces().destroy(gl);
      }
      this.creationBuffer.setFaceCount(0);
      this.creationBuffer = null;


      // Subtracting the current count clears every pending creation mark at once.
      this.updateCreationModified(this.creationModified*-1);

    }

    if (this.creationBuffer != null) {

      return;
    }

    CSGLoops creationLoop = this.creationComponent.getLoop();

    creationLoop.getContours();

    this.creationComponent.setAttachedRenderer(this);

    int vertexCount = creationLoop.getLastContour().getVertices().size();

    // Two vertices give a line, three or more give a filled polygon, and zero or one draw nothing.
    if (vertexCount < 3 && vertexCount > 1) {
      this.renderCreationLines = true;
      this.renderCreationFaces = false;

    } else if (vertexCount >= 3) {
      this.renderCreationFaces = true;
      this.renderCreationLines = false;

    } else {
      this.renderCreationFaces = false;
      this.renderCreationLines = false;

    }

    ArrayList<CHMTriangle> triAll = null;


    // Triangulation is skipped below three vertices, leaving the cache null and the index buffer
    // absent.
    if (vertexCount >= 3) {
      triAll = this.triangulator.generateLoop(creationLoop);

    }

    int faceCount;
    if (triAll != null) {
      faceCount = triAll.size();


    } else {
      // Without triangles the face count is set to 2, which the line loop draw uses as its vertex
      // count.
      faceCount = 2;
    }

    this.creationComponent.setCache(triAll);



    final GLArrayDataServer vertices;
    final GLArrayDataServer normals;
    GLArrayDataServer colors;
    final GLArrayDataServer indices;

    // Sized for exactly the contour's vertices: 3 floats each for position and normal, 4 for
    // colour.
    vertices = GLArrayDataServer.createGLSL("_vertices", 3, GL.GL_FLOAT, false, 3 * vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(vertices, true);

    normals = GLArrayDataServer.createGLSL("_normals", 3, GL.GL_FLOAT, false, 3 * vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(normals, true);
    colors = GLArrayDataServer.createGLSL("_colors", 4, GL.GL_FLOAT, false, 4 * vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(colors, true);



    FloatBuffer vertArr = (FloatBuffer)vertices.getBuffer();
    vertices.setVBOEnabled(true);
    FloatBuffer normarr = (FloatBuffer)normals.getBuffer();
    normals.setVBOEnabled(true);
    FloatBuffer colorarr = (FloatBuffer)colors.getBuffer();
    colors.setVBOEnabled(true);

    // Every vertex gets the upward normal (0, 0, 1) and the component colour at alpha 0.8.
    for(CSGVertex v : creationLoop.getLastContour().getVertices()){

      vertArr.put(v.getCoord()[0]);
      vertArr.put(v.getCoord()[1]);
      // lifted slightly above the map level
      vertArr.put(v.getCoord()[2] + this.model.getLevel() + 0.1f);
      normarr.put(0f);
      normarr.put(0f);

      normarr.put(1f);
      colorarr.put(this.creationComponent.getColor().getRed());
      colorarr.put(this.creationComponent.getColor().getGreen());
      colorarr.put(this.creationComponent.getColor().getBlue());
      colorarr.put(0.8f);


    }


    // Three int indices per triangle, taken from the triangulated loop's vertex IDs.
    if (triAll != null) {
      indices = GLArrayDataServer.createData(3, GL2ES2.GL_INT, faceCount * 3, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);


      for (CHMTriangle tri : triAll) {


        indices.puti(tri.getVertices()[0].getVertexID());

        indices.puti(tri.getVertices()[1].getVertexID());

        indices.puti(tri.getVertices()[2].getVertexID());


      }

    } else {
      indices = null;
    }

    // Sealing with true uploads each buffer to the GPU; the index buffer is rewound after sealing.
    vertices.seal(gl, true);
    normals.seal(gl, true);
    colors.seal(gl, true);
    if (indices != null) {
      indices.seal(gl, true);
      indices.rewind();
    }

    // The colour buffer is attached separately because the constructor takes only vertices,
    // normals and indices.
    this.creationBuffer = new C3DElementBuffers(vertices,normals,indices);
    this.creationBuffer.setColorsVBO(colors);
    this.creationBuffer.setFaceCount(faceCount);




  }

  /**
   * Rebuilds the shared component buffers: destroys the old ones, re-triangulates, then packs all
   * visible, non-creation components one after another into single vertex, normal, colour,
   * object-colour, triangle-index and outline-index buffers. Each component also gets its own face
   * index buffer into the same packed vertices, which the temporary container pass draws.
   */
  private void initMapComponentBuffers(GL2ES2 gl) {

    ArrayList<C3DHyperMapComponent> mapComponentList = this.model.getComponents();

    if (mapComponentList == null) {
      return;
    }

    // When the list holds a single component while a creation component is set, the existing
    // buffers are left as they are.
    if(mapComponentList.size()==1){
      if(this.creationComponent != null){
        return;
      }
    }

    // Old GPU buffers are freed before new ones are made; componentBuffer itself is replaced at
    // the end.
    if(this.componentBuffer != null){
      this.componentBuffer.getVerticesVBO().destroy(gl);
      this.componentBuffer.getColorsVBO().destroy(gl);
      this.componentBuffer.getNormalsVBO().destroy(gl);
      this.componentBuffer.getObjectVBO().destroy(gl);
      this.componentBuffer.getFaces().destroy(gl);
    }

    if(this.compContour != null){
      this.compContour.destroy(gl);

    }

    // Must run before allocation, because it sets the vertexCount and faceCount used to size every
    // buffer below.
    this.initModelMapComponents(gl);



    final GLArrayDataServer vertices;
    final GLArrayDataServer normals;
    GLArrayDataServer colors;
    GLArrayDataServer objectColor;

    vertices = GLArrayDataServer.createGLSL("_vertices", 3, GL.GL_FLOAT, false, 3 * this.vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(vertices, true);
    normals = GLArrayDataServer.createGLSL("_normals", 3, GL.GL_FLOAT, false, 3 * this.vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(normals, true);
    colors = GLArrayDataServer.createGLSL("_colors", 4, GL.GL_FLOAT, false, 4 * this.vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(colors, true);

    // A second colour array holding each component's encoded ID colour, read by renderSelection.
    objectColor = GLArrayDataServer.createGLSL("_colors", 4, GL.GL_FLOAT, false, 4 * this.vertexCount, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(objectColor, true);



    FloatBuffer vertArr = (FloatBuffer)vertices.getBuffer();
    vertices.setVBOEnabled(true);
    FloatBuffer normarr = (FloatBuffer)normals.getBuffer();
    normals.setVBOEnabled(true);
    FloatBuffer colorarr = (FloatBuffer)colors.getBuffer();
    colors.setVBOEnabled(true);

    FloatBuffer objColorarr = (FloatBuffer)objectColor.getBuffer();
    objectColor.setVBOEnabled(true);


    final GLArrayDataServer indices = GLArrayDataServer.createData(3, GL2ES2.GL_INT, this.faceCount * 3, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);
    // Two int indices per vertex, one edge from each vertex to the next.
    this.compContour = GLArrayDataServer.createData(2, GL2ES2.GL_INT, this.vertexCount * 2, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);

    // Running start offset of the current component within the packed vertex buffer.
    int idcount = 0;

    for (C3DHyperMapComponent tmpComponent : mapComponentList) {

      // Encoded before the skip test below, so skipped components also run through the encoder.
      float[] color = C3DObjectEncoder.encodeRGBAFlipped(tmpComponent.getComponentID());

      // Must skip exactly the components that initModelMapComponents skipped, or the packed data
      // would not fit the sizes it computed; updateComponentColorBuffers repeats the same test.
      if(tmpComponent.getCache() == null || !tmpComponent.isVisible() || tmpComponent.isCreation()){
        continue;
      }

      ArrayList<CSGVertex> vertexes = tmpComponent.getLoop().getLastContour().getVertices();

      for (int i = 0; i< vertexes.size();i++) {
        CSGVertex vertex = vertexes.get(i);
        vertArr.put(vertex.getCoord()[0]);
        vertArr.put(vertex.getCoord()[1]);
        vertArr.put(vertex.getCoord()[2]+this.model.getLevel());
        normarr.put(0f);
        normarr.put(0f);
        normarr.put(1f);
        colorarr.put(tmpComponent.getColor().getRed());
        colorarr.put(tmpComponent.getColor().getGreen());
        colorarr.put(tmpComponent.getColor().getBlue());
        colorarr.put(0.8f);

        // All four floats of the encoded colour go to every vertex of the component.
        objColorarr.put(color);

        // The last vertex links back to the component's first packed vertex, closing the outline;
        // for a 3-vertex component starting at offset 4 the pairs are (4,5), (5,6), (6,4).
        if(i==(vertexes.size()-1)){
          this.compContour.puti(i+idcount);

          this.compContour.puti(idcount);
        }else{
          this.compContour.puti(i+idcount);


          this.compContour.puti(i+1+idcount);
        }

      }

      ArrayList<CHMTriangle> cache = tmpComponent.getCache();

      // Per-component index buffer, sized three ints per cached triangle.
      GLArrayDataServer componentsFaceArray = GLArrayDataServer.createData(3, GL2ES2.GL_INT, cache.size()*3, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);


      for (CHMTriangle tri : cache) {


        // Loop-local vertex IDs are shifted by idcount so they point into the packed buffer.
        indices.puti(tri.getVertices()[0].getVertexID()+idcount);

        indices.puti(tri.getVertices()[1].getVertexID()+idcount);

        indices.puti(tri.getVertices()[2].getVertexID()+idcount);

        componentsFaceArray.puti(tri.getVertices()[0].getVertexID()+idcount);

        componentsFaceArray.puti(tri.getVertices()[1].getVertexID()+idcount);

        componentsFaceArray.puti(tri.getVertices()[2].getVertexID()+idcount);
      }
      // Advanced after the triangles so this component's offset applies to all of its indices.
      idcount = idcount + vertexes.size();

      componentsFaceArray.seal(gl, true);
      componentsFaceArray.rewind();

      // The previous face buffer is destroyed before it is replaced.
      if(tmpComponent.getFaceBuffer() != null){
        tmpComponent.getFaceBuffer().destroy(gl);
      }
      tmpComponent.setFaceBuffer(componentsFaceArray);

    }

    vertices.seal(gl, true);
    normals.seal(gl, true);
    colors.seal(gl, true);
    objectColor.seal(gl, true);
    indices.seal(gl, true);
    indices.rewind();
    this.compContour.seal(gl, true);
    this.compContour.rewind();
    // The face count is the triangle total from initModelMapComponents, so the draws use three
    // indices per triangle.
    this.componentBuffer = new C3DElementBuffers(vertices,normals,indices);
    this.componentBuffer.setColorsVBO(colors);
    this.componentBuffer.setObjectVBO(objectColor);
    this.componentBuffer.setFaceCount(this.faceCount);




  }


  /**
   * Rewrites the colour VBO of the shared component buffer in place, in the same component and
   * vertex order as initMapComponentBuffers, so the colour at position i still matches vertex i.
   * Selected components get the renderer's selection colour, the rest their own colour, all at
   * alpha 0.8.
   */
  private void updateComponentColorBuffers(GL2ES2 gl) {
    ArrayList<C3DHyperMapComponent> mapComponentList = this.model.getComponents();

    // Does nothing before the component buffer has been built.
    if (mapComponentList == null || this.componentBuffer == null) {
      return;
    }

    GLArrayDataServer colors;

    colors = this.componentBuffer.getColorsVBO();
    // Unsealing without a GL object lets the existing buffer be written again; sealing with gl at
    // the end uploads the new contents.
    colors.seal(false);
    FloatBuffer colorarr = (FloatBuffer) colors.getBuffer();
    colors.setVBOEnabled(true);
    // Resets the write position to the start, so new colours overwrite the old ones rather than
    // being appended.
    colorarr.clear();
    for (C3DHyperMapComponent tmpComponent : mapComponentList) {

      // Same skip test as the packing loop, which keeps the colours lined up with the vertices.
      if(tmpComponent.getCache() == null || !tmpComponent.isVisible() || tmpComponent.isCreation()){
        continue;
      }

      for(CSGVertex v : tmpComponent.getLoop().getLastContour().getVertices()){

        // Uses the component's own selected flag, not the selectedComponents list.
        if(tmpComponent.isSelected()){

          colorarr.put(this.color.x);
          colorarr.put(this.color.y);
          colorarr.put(this.color.z);
          colorarr.put(0.8f);

        }else {

          colorarr.put(tmpComponent.getColor().getRed());
          colorarr.put(tmpComponent.getColor().getGreen());
          colorarr.put(tmpComponent.getColor().getBlue());
          colorarr.put(0.8f);

        }

      }

    }

    colors.seal(gl, true);
  }

  /**
   * Builds a white, half-transparent quad at the model level spanning the bounding box's x and y.
   * For example, low (0, 0) and high (10, 5) give corners (0,0), (10,0), (10,5), (0,5) in that
   * order.
   */
  private void initRenderGrid2D (final GL2ES2 gl,float[] boundingHigh,float[] boundinglow,float level) {

    // Any previous grid buffers are freed before the quad is rebuilt.
    if(this.gridBuffer != null){
      this.gridBuffer.getVerticesVBO().destroy(gl);
      this.gridBuffer.getColorsVBO().destroy(gl);
      this.gridBuffer.getNormalsVBO().destroy(gl);
      this.gridBuffer.getFaces().destroy(gl);
    }



    final GLArrayDataServer vertices;
    final GLArrayDataServer normals;
    GLArrayDataServer colors;

    vertices = GLArrayDataServer.createGLSL("_vertices", 3, GL.GL_FLOAT, false, 3 * 4, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(vertices, true);
    normals = GLArrayDataServer.createGLSL("_normals", 3, GL.GL_FLOAT, false, 3 * 4, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(normals, true);
    colors = GLArrayDataServer.createGLSL("_colors", 4, GL.GL_FLOAT, false, 4 * 4, GL.GL_STATIC_DRAW);
    this.shaderState.ownAttribute(colors, true);

    FloatBuffer vertArr = (FloatBuffer)vertices.getBuffer();
    vertices.setVBOEnabled(true);
    FloatBuffer normarr = (FloatBuffer)normals.getBuffer();
    normals.setVBOEnabled(true);
    FloatBuffer colorarr = (FloatBuffer)colors.getBuffer();
    colors.setVBOEnabled(true);

    vertArr.put(boundinglow[0]);
    vertArr.put(boundinglow[1]);
    vertArr.put(level);
    normarr.put(0f);
    normarr.put(0f);
    normarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(0.5f);

    vertArr.put(boundingHigh[0]);
    vertArr.put(boundinglow[1]);
    vertArr.put(level);
    normarr.put(0f);
    normarr.put(0f);
    normarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(0.5f);

    vertArr.put(boundingHigh[0]);
    vertArr.put(boundingHigh[1]);
    vertArr.put(level);
    normarr.put(0f);
    normarr.put(0f);
    normarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(0.5f);

    vertArr.put(boundinglow[0]);
    vertArr.put(boundingHigh[1]);
    vertArr.put(level);
    normarr.put(0f);
    normarr.put(0f);
    normarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(1f);
    colorarr.put(0.5f);






    // Six short indices form triangles (0,1,2) and (0,2,3) across the quad; the short type makes
    // the draw use GL_UNSIGNED_SHORT.
    final GLArrayDataServer indices = GLArrayDataServer.createData(3, GL.GL_SHORT, 6, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);

    indices.puts((short) 0);

    indices.puts((short) 1);

    indices.puts((short) 2);

    indices.puts((short) 0);

    indices.puts((short) 2);

    indices.puts((short) 3);

    vertices.seal(gl, true);
    normals.seal(gl, true);
    colors.seal(gl, true);
    indices.seal(gl, true);
    indices.rewind();
    this.gridBuffer = new C3DElementBuffers(vertices,normals,indices);
    this.gridBuffer.setColorsVBO(colors);
    // Two triangles, so the draw uses six indices.
    this.gridBuffer.setFaceCount(2);




  }

  /**
   * Also adds a creation mark so the creation buffer is rebuilt on the next frame, even when the
   * same component is set again.
   */
  public void setCreationComponent(C3DHyperMapComponent mapComponent) {
    this.creationComponent = mapComponent;
    setCreationModified(true);
  }

  /**
   * true adds one mark and false removes one; marks from several true calls add up, and the buffer
   * is rebuilt while the sum is non-zero.
   */
  public void setCreationModified(boolean needsModify){
    if(needsModify){
      updateCreationModified(1);
    }else{
      updateCreationModified(-1);
    }

  }

  /**
   * Updates the selection list and adds a colour mark so colours are rewritten on the next frame.
   */
  public void setSelected(C3DHyperMapComponent mapPlanComponent, boolean selected) {

    if(selected){

      if(!this.selectedComponents.contains(mapPlanComponent)){
        this.selectedComponents.add(mapPlanComponent);
      }
    }else{

      // Removing a component that is not in the list leaves the list unchanged.
      this.selectedComponents.remove(mapPlanComponent);
    }

    setComponentColorModified(true);
  }

  /**
   * Marks the map as edited, for example when a component is changed or deleted, so that
   * its buffers are rebuilt on the next render.
   * @param needsModify true to mark the map as edited, false to take one mark back
   */
  public void setModified(boolean needsModify) {

    if (needsModify) {
      updateMapEdited(1);

    } else {
      updateMapEdited(-1);

    }

  }

  /**
   * Works like setModified, but for the colour-only counter.
   */
  public void setComponentColorModified(boolean needsModify) {
    if (needsModify) {
      updateComponentColorEdited(1);
    } else {
      updateComponentColorEdited(-1);

    }
  }

  /**
   * Any non-zero value, including a negative one left by extra false calls, counts as modified.
   */
  public boolean isCreationModified() {


    if(this.creationModified == 0){
      return false;

    }else{

      return true;
    }

  }

  /**
   * Adds a signed step; callers pass +1 or -1, or minus the current value to clear.
   */
  private void updateCreationModified(int status){

    this.creationModified = this.creationModified + status;


  }



  /**
   * Like the other checks, a negative counter also counts as edited.
   */
  private boolean isMapEdited() {

    if(this.modelPlanEdited==0){

      return false;

    }else{

      return true;
    }

  }

  private boolean isComponentColorEdited() {

    if(this.componentsColorEdited==0){

      return false;

    }else{

      return true;
    }

  }

  /**
   * Callers pass +1 or -1, or minus a snapshot to clear after a rebuild.
   */
  private void updateMapEdited(int status) {

    this.modelPlanEdited = this.modelPlanEdited + status;

  }

  private void updateComponentColorEdited(int status){
    this.componentsColorEdited = this.componentsColorEdited + status;
  }

  /**
   * Adds no map mark, so the buffers built from the previous model stay until setModified(true) is
   * called.
   */
  public void setModel(C3DHyperMapModel model){
    this.model = model;


  }

  /**
   * With false, renderMap returns false at once without drawing; renderSelection does not read
   * this flag.
   */
  public void setAvailable(boolean flag){
    this.available = flag;
  }
}
