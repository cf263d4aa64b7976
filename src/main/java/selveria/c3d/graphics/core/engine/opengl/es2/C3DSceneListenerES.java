/*
 * Drives a shader-based (GL2ES2) OpenGL scene through JOGL's drawable and tile-renderer callbacks,
 * using the scene state, camera, managers, handler lists and sizes held by the base listener. init
 * sets fixed GL state, publishes a sweep triangulator in state.gluTess, and builds the grid and
 * axis shaders. Each display clears the buffers, points the camera at the active shader, and
 * renders either the animation path or the model/drawing/map path, then the grid and a corner axis
 * gizmo. reshape and reshapeTile both feed the camera through reshapeImpl. The tile flag, set
 * between the tile add and remove notifications, suppresses the buffer swap and the gizmo.
 */
package selveria.c3d.graphics.core.engine.opengl.es2;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.engine.opengl.C3DSceneBaseListener;
import selveria.c3d.graphics.core.hyper.HMS.C3DTesselatorCallback;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.utils.tess.sweep.C3DSweepTriangulator;

import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.map.I3DHyperMapManager;
import selveria.c3d.graphics.core.animation.I3DAnimationManager;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.TileRendererBase;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Serves both as the drawable's GL event listener and as a tile renderer listener, so the same
 * render path can produce window frames or image tiles.
 */
public class C3DSceneListenerES extends C3DSceneBaseListener implements GLEventListener, TileRendererBase.TileRendererListener {

  /**
   * Created in init with the camera and scene bounds, and drawn only while enableGrid is set.
   */
  private C3DSceneGridRendererES gridRenderer;

  /**
   * One callback object registered for all four tessellator callback types in init.
   */
  private C3DTesselatorCallback tessCallback;

  /**
   * Wall-clock start of the current display call in milliseconds, used for the per-frame rate.
   */
  private long beforeTime = 0;

  /**
   * Built on the first drawAxis call; later calls unseal, refill and reseal the same buffers.
   */
  private C3DElementBuffers axisBuffers = null;

  private ShaderState axisShaderState = null;

  private GLUniformData axisUniformViewMatrix = null;

  private GLUniformData axisUniformPrjMatrix = null;

  /**
   * World point unprojected from 20% of the width to the right of screen centre; its distance to
   * cAxis sets the gizmo line length.
   */
  private final CVector3f axis = new CVector3f();

  /**
   * World point unprojected from the screen centre at depth 0.3; all three gizmo lines start here.
   */
  private final CVector3f cAxis = new CVector3f();

  /**
   * Last glGetError code seen at the end of renderScene.
   */
  private int error = 0;  

  /**
   * Can only be true while an animation manager exists, as setAnimationMode enforces.
   */
  private boolean animationMode = false;

  /**
   * Base name that ShaderCode.create resolves under "shader" and "shader/bin" relative to this
   * class.
   */
  String AXIS_VERTEX_SHADER_NAME = "axis_vertex_shader";

  String AXIS_FRAG_SHADER_NAME = "axis_frag_shader";

  int frameCount = 0;

  /**
   * True between addTileRendererNotify and removeTileRendererNotify.
   */
  private boolean tile = false;

  private TileRendererBase tileRenderer  = null;

  @Override
  public void init(GLAutoDrawable drawable) {
    GL2ES2 gl = drawable.getGL().getGL2ES2();

    // Swap interval 1 makes each buffer swap wait for one display refresh.
    gl.setSwapInterval(1); 
    gl.glClearColor(state.backColor[0], state.backColor[1], state.backColor[2], state.backColor[3]);
    gl.glClearDepth(1.0f);
    gl.glLineWidth(3f);
    gl.glEnable(GL2.GL_DEPTH_TEST);
    gl.glDepthFunc(GL2.GL_LESS);
    gl.glDepthRange(0, 1);
    gl.setSwapInterval(1);

    gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);

    C3DSweepTriangulator sweepTr = new C3DSweepTriangulator();
    tessCallback = new C3DTesselatorCallback(null);
    // GLU tessellator callback types
    sweepTr.addCallback(100101, tessCallback);
    sweepTr.addCallback(100100, tessCallback);
    sweepTr.addCallback(100102, tessCallback);
    sweepTr.addCallback(100103, tessCallback);

    // Shared through state so other renderers can triangulate polygons with the same callbacks.
    state.gluTess = sweepTr;

    gridRenderer = new C3DSceneGridRendererES(camera, sceneBoundManager);
    // Compiling the grid program needs the GL context that is current during init.
    gridRenderer.initGridShaderProgram(gl);

    initAxisShader(gl);

    gl.glEnable(GL2.GL_BLEND);

    IntBuffer textureParams = IntBuffer.allocate(1);       
    gl.glGetIntegerv(GL2.GL_MAX_TEXTURE_SIZE, textureParams);
    // Reads the GL limit on texture edge size into a one-int buffer and keeps it in
    // maxTextureSize.
    maxTextureSize = textureParams.get(0);

    fireInitEvent();
  }

  @Override
  public void setAnimationMode(boolean animationMode) {
    if (this.animationManager == null) {
      this.animationMode = false;
      return;
    }
    this.animationMode = animationMode;
  }

  /**
   * Compiles the axis vertex and fragment shaders, attaches them without enabling the program, and
   * links. Returns false and prints to System.err if linking fails.
   */
  private boolean initAxisShader(GL2ES2 gl) {
    this.axisShaderState = new ShaderState();

    ShaderCode rsVp = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DSceneListenerES.class, "shader", 
        "shader/bin", AXIS_VERTEX_SHADER_NAME, true);
    ShaderCode rsFp = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DSceneListenerES.class, "shader", 
        "shader/bin", AXIS_FRAG_SHADER_NAME, true);
    rsVp.addGLSLVersion(gl);
    rsFp.addGLSLVersion(gl);

    final ShaderProgram sp0 = new ShaderProgram();
    sp0.add(rsVp);
    sp0.add(rsFp);
    sp0.init(gl);

    this.axisShaderState.attachShaderProgram(gl, sp0, false);
    // Attribute locations take effect only at link time, so these binds must come before link.
    this.axisShaderState.bindAttribLocation(gl, 0, "_vertices");
    this.axisShaderState.bindAttribLocation(gl, 1, "_colors");
    FloatBuffer pmvMatrixBuffer = new CMat4().createFloatBuffer();
    axisUniformViewMatrix = new GLUniformData("u_matrixView", 4, 4, pmvMatrixBuffer);
    axisUniformPrjMatrix = new GLUniformData("u_matrixProj", 4, 4, pmvMatrixBuffer);
    if (!sp0.link(gl, System.err)) {
      System.err.println("C3D AXIS Renderer: cannot link program");
      return false;
    }
    return true;
  }

  @Override
  public void display(GLAutoDrawable drawable) {
    final GLContext ctx = drawable.getContext();

    if (!ctx.isCurrent()) {
      ctx.makeCurrent();
    }

    beforeTime =  System.currentTimeMillis();

    GL2ES2 gl = ctx.getGL().getGL2ES2();

    if (visualChange) {
      //background color changed
      if (this.backgroundChanged) {
        gl.glClearColor(state.backColor[0], state.backColor[1], state.backColor[2], state.backColor[3]);
        this.backgroundChanged = false;
      }

      visualChange = false;
    }

    gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

    if (this.hyperDrawingManager != null) {
      ((I3DCamera) camera.getObject()).setLookAt(drawable, this.hyperDrawingManager.getAttachedShaderObject());
    } else {
      ((I3DCamera) camera.getObject()).setLookAt(drawable, this.hyperModelManager.getAttachedShaderObject());
    }

    renderScene(drawable);

    // While tiling, the frame stays in the back buffer for the tile renderer instead of being
    // swapped.
    if (!this.tile) {
      drawable.swapBuffers();
    }

    frameCount++;
    long elapsed = System.currentTimeMillis() - beforeTime;
    // Guards against a zero elapsed time, which would make the rate infinite; e.g. 20 ms gives
    // 1/(20*0.001) = 50, added to fps.
    if (elapsed > 0) {
      float el = (float) (1.0/(elapsed * 0.001));
      this.fps += el;
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void renderScene(GLAutoDrawable drawable) {
    GL2ES2 gl = drawable.getGL().getGL2ES2();

    int width = this.Width;
    int height = this.Height;
    gl.glViewport(0, 0, width, height);

    if (animationMode) {

      //render all animation handlers
      ((I3DAnimationManager) this.animationManager.getObject()).renderAnimation(drawable, state);

      for (int i = 0, len = aHandlers.size(); i < len; i++) {
        try {
          I3DRenderingEngineHandler intH = aHandlers.get(i);
          if (intH != null) {
            intH.frameChanged(drawable, state, this.sceneAnimator.isNavigating());
          } 
        } catch (Exception e) {
          break;
        }
      }
    } else {      
      //render all models
      this.hyperModelManager.drawShadedModels(drawable, state, 1);
      state.shaderState = this.hyperModelManager.getAttachedShaderObject();

      if (this.hyperDrawingManager != null && this.hyperDrawingManager.getDrawingCount() > 0) {
        this.hyperDrawingManager.drawShadedDrawings(drawable, state, 1);
        state.shaderState = this.hyperDrawingManager.getAttachedShaderObject();
      }

      //render pre scene elements
      for (int i = 0, len = pHandlers.size(); i < len; i++) {
        try {
          I3DRenderingEngineHandler intH = pHandlers.get(i);
          if (intH != null) {
            intH.frameChanged(drawable, state, this.sceneAnimator.isNavigating());
          } 
        } catch (Exception e) {
          break;
        }
      }

      this.hyperModelManager.drawShadedModels(drawable, state, 2);
      state.shaderState = this.hyperModelManager.getAttachedShaderObject();

      if (this.hyperDrawingManager != null && this.hyperDrawingManager.getDrawingCount() > 0) {
        this.hyperDrawingManager.drawShadedDrawings(drawable, state, 2);
        state.shaderState = this.hyperDrawingManager.getAttachedShaderObject();
      }

      //draw map
      if (this.hyperMapManager != null) {
        ((I3DHyperMapManager) this.hyperMapManager.getObject()).drawShadedMap(drawable, state);
      }

      //render scene elements
      for (int i = 0, len = this.handlers.size(); i < len; i++) {
        try{
          I3DRenderingEngineHandler intH = this.handlers.get(i);
          if (intH != null) {
            intH.frameChanged(drawable, state, this.sceneAnimator.isNavigating());
          } 
        } catch (Exception e) {
          break;
        }
      }
    }

    //grid renderer
    if (enableGrid) {
      this.gridRenderer.renderGrid(drawable);
    }

    drawAxis(drawable);

    // Reports one pending GL error flag after the whole frame, not per call.
    if ((error = gl.glGetError()) != GL.GL_NO_ERROR) {
      System.err.println("error: " + getGLErrorMessage(error));      
    }    
  }

  /**
   * Maps the four common GL error codes to names; any other code is reported as "undefined - "
   * followed by its number.
   */
  private String getGLErrorMessage(int error) {
    if (error == GL.GL_INVALID_ENUM) {
      return "GL_INVALID_ENUM";
    } else if (error == GL.GL_INVALID_VALUE) {
      return "GL_INVALID_VALUE";
    } else if (error == GL.GL_INVALID_OPERATION) {
      return "GL_INVALID_OPERATION";
    } else if (error == GL.GL_OUT_OF_MEMORY) {
      return "GL_OUT_OF_MEMORY";
    } 
    return "undefined - " + error;
  }

  @Override
  public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
    this.gldrawable = drawable;
    this.Width = width;
    this.Height = height;

    if (height <= 0) {
      this.Height = 1;
    }

    GL2ES2 gl = drawable.getGL().getGL2ES2();
    gl.setSwapInterval(1);

    // A window reshape is a single region at origin 0,0 covering the whole scene.
    reshapeImpl(drawable, 0 ,0, width, height, this.Width, this.Height);

    ((I3DCamera) camera.getObject()).setViewport(this.Width, this.Height);
  }

  /**
   * Shared by window and tile reshapes: x, y, width and height describe the region within a
   * sceneWidth by sceneHeight image. The viewport always uses the stored full size. The camera
   * gets the scene size before update, and the animation manager gets the region only in animation
   * mode.
   */
  private void reshapeImpl(GLAutoDrawable drawable, int x, int y, int width, int height,
      int sceneWidth, int sceneHeight) {

    GL2ES2 gl = drawable.getGL().getGL2ES2();    
    gl.glViewport(0, 0, this.Width, this.Height);

    ((I3DCamera) camera.getObject()).updateSceneSizes(sceneWidth , sceneHeight);
    ((I3DCamera) camera.getObject()).update(false, x ,y, width, height, sceneWidth, sceneHeight);

    if (this.animationMode) {
      ((I3DAnimationManager) this.animationManager.getObject()).setTile(x ,y, width, height, sceneWidth, sceneHeight);
    }
  }

  /**
   * Draws red, green and blue lines for the x, y and z axes from the unprojected screen centre
   * into a corner viewport, using the camera's current projection and view matrices. Skipped while
   * tiling.
   */
  private void drawAxis(GLAutoDrawable drawable) {

    if (tile) {
      return;
    }

    GL2ES2 gl = drawable.getGL().getGL2ES2();

    cAxis.set(((I3DCamera) camera.getObject()).unproject(Width / 2, Height / 2, 0.3f));
    axis.set(((I3DCamera) camera.getObject()).unproject(Width / 2 + Width * 0.2f, Height / 2, 0.3f));

    // Viewport height is 10% of the window height and its width follows the aspect ratio; e.g.
    // Height 600 and aspect 1.5 give a 90 by 60 viewport.
    float size = Height * 0.1f;
    float widthEl = size * ((I3DCamera) this.camera.getObject()).getAspectRatio();

    initAxisBuffers();

    // draw the axis gizmo in a small viewport at the lower left corner
    gl.glViewport(0, 0, (int)widthEl, (int)size);  

    GLUniformData prjMatrixUni0 = ((I3DCamera) this.camera.getObject()).getUniformPrjMatrix(this.axisUniformPrjMatrix);
    GLUniformData viewMatrixUni0 = ((I3DCamera) this.camera.getObject()).getUniformViewMatrix(this.axisUniformViewMatrix);

    axisShaderState.useProgram(gl, true);
    axisShaderState.uniform(gl, prjMatrixUni0);
    axisShaderState.uniform(gl, viewMatrixUni0);

    axisBuffers.getVerticesVBO().enableBuffer(gl, true);
    axisBuffers.getColorsVBO().enableBuffer(gl, true);

    axisBuffers.getFaces().bindBuffer(gl, true);
    // Six indices drawn as GL_LINES give three segments, one per axis.
    gl.glDrawElements(GL.GL_LINES, 6, GL.GL_UNSIGNED_SHORT, 0);
    axisBuffers.getFaces().bindBuffer(gl, false);

    axisBuffers.getVerticesVBO().enableBuffer(gl, false);
    axisBuffers.getColorsVBO().enableBuffer(gl, false);

    axisShaderState.useProgram(gl, false);

    // Restores the full viewport so later drawing is not confined to the gizmo corner.
    gl.glViewport(0, 0, this.Width, this.Height);    
  }

  /**
   * On the first call, creates vertex (3 floats) and colour (4 floats) attribute buffers owned by
   * the axis shader state, plus a fixed index buffer. Later calls unseal and rewind the attribute
   * buffers. Both paths then write six vertices and reseal, so the data is uploaded on the next
   * enable.
   */
  private void initAxisBuffers() {
    //axis buffers
    FloatBuffer verticesBuff = null;
    FloatBuffer colorsBuff = null;

    if (this.axisBuffers == null) {
      this.axisBuffers = new C3DElementBuffers();

      //init buffers
      GLArrayDataServer vertBuff = GLArrayDataServer.createGLSL("_vertices", 3,
          GL2ES2.GL_FLOAT, false, 3*2*3, GL2.GL_DYNAMIC_DRAW);
      axisShaderState.ownAttribute(vertBuff, true);
      GLArrayDataServer colorsBuff0 = GLArrayDataServer.createGLSL("_colors", 4,
          GL2ES2.GL_FLOAT, false, 4*2*3, GL2.GL_DYNAMIC_DRAW);
      axisShaderState.ownAttribute(colorsBuff0, true);
      verticesBuff = (FloatBuffer) vertBuff.getBuffer();
      vertBuff.setVBOEnabled(true);

      colorsBuff = (FloatBuffer) colorsBuff0.getBuffer();
      colorsBuff0.setVBOEnabled(true);

      this.axisBuffers.setVerticesVBO(vertBuff);
      this.axisBuffers.setColorsVBO(colorsBuff0);

      GLArrayDataServer eb = GLArrayDataServer.createData(3, GL.GL_SHORT, 6,
          GL2ES2.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);
      // Indices 0..5 in order pair consecutive vertices into one line each; the list is sealed
      // once and never rewritten.
      eb.puts((short) 0);eb.puts((short) 1);eb.puts((short) 2);
      eb.puts((short) 3);eb.puts((short) 4);eb.puts((short) 5);
      eb.seal(true);eb.rewind();

      this.axisBuffers.setFaces(eb);
      this.axisBuffers.setFaceCount(3);

      FloatBuffer pmvMatrixBuffer = new CMat4().createFloatBuffer();
      // Replaces the uniform objects made in initAxisShader, which the camera then fills before
      // each upload.
      this.axisUniformViewMatrix = new GLUniformData("u_matrixView", 4, 4, pmvMatrixBuffer);
      this.axisUniformPrjMatrix = new GLUniformData("u_matrixProj", 4, 4, pmvMatrixBuffer);
    } else {
      this.axisBuffers.getVerticesVBO().seal(false);
      this.axisBuffers.getColorsVBO().seal(false);

      verticesBuff = (FloatBuffer) this.axisBuffers.getVerticesVBO().getBuffer();
      verticesBuff.rewind();

      colorsBuff = (FloatBuffer) this.axisBuffers.getColorsVBO().getBuffer();
      colorsBuff.rewind();      

      this.axisBuffers.getVerticesVBO().setVBOEnabled(true);
      this.axisBuffers.getColorsVBO().setVBOEnabled(true);
    }

    // World-space length matching 20% of the screen width at depth 0.3, so the gizmo keeps a
    // steady on-screen size as the camera moves.
    float lineL = this.axis.distance(cAxis);    

    verticesBuff.put(this.cAxis.x);
    verticesBuff.put(this.cAxis.y);
    verticesBuff.put(this.cAxis.z);

    // Opaque red for both ends of the x line; green and blue follow for y and z.
    colorsBuff.put(1); colorsBuff.put(0); colorsBuff.put(0); colorsBuff.put(1);



    verticesBuff.put(this.cAxis.x + lineL);
    verticesBuff.put(this.cAxis.y);
    verticesBuff.put(this.cAxis.z);

    colorsBuff.put(1); colorsBuff.put(0); colorsBuff.put(0); colorsBuff.put(1);





    verticesBuff.put(this.cAxis.x);
    verticesBuff.put(this.cAxis.y);
    verticesBuff.put(this.cAxis.z);

    colorsBuff.put(0); colorsBuff.put(1); colorsBuff.put(0); colorsBuff.put(1);



    verticesBuff.put(this.cAxis.x);
    verticesBuff.put(this.cAxis.y + lineL);
    verticesBuff.put(this.cAxis.z);

    colorsBuff.put(0); colorsBuff.put(1); colorsBuff.put(0); colorsBuff.put(1);





    verticesBuff.put(this.cAxis.x);
    verticesBuff.put(this.cAxis.y);
    verticesBuff.put(this.cAxis.z);

    colorsBuff.put(0); colorsBuff.put(0); colorsBuff.put(1); colorsBuff.put(1);



    verticesBuff.put(this.cAxis.x);
    verticesBuff.put(this.cAxis.y);
    verticesBuff.put(this.cAxis.z + (lineL));

    colorsBuff.put(0); colorsBuff.put(0); colorsBuff.put(1); colorsBuff.put(1);

    // Sealing marks the refilled data as complete for the next enable.
    this.axisBuffers.getVerticesVBO().seal(true);      
    this.axisBuffers.getColorsVBO().seal(true);      
  }

  @Override
  public void dispose(GLAutoDrawable drawable) {
    this.hyperModelManager.dispose(drawable);

    if (this.hyperDrawingManager != null) {
      this.hyperDrawingManager.dispose(drawable);
    }

    if (this.pHandlers != null && !this.pHandlers.isEmpty()) {
      for (int i = 0; i < this.pHandlers.size(); i++) {
        try {
          I3DRenderingEngineHandler intH = this.pHandlers.get(i);
          if (intH != null) {
            intH.dispose(drawable);
          } 
        } catch (Exception e) {
        }
      }
    }

    if (this.handlers != null && !this.handlers.isEmpty()) {
      for (int i = 0; i < this.handlers.size(); i++) {
        try {
          I3DRenderingEngineHandler intH = this.handlers.get(i);
          if (intH != null) {
            intH.dispose(drawable);
          } 
        } catch (Exception e) {
        }
      }
    }

    ((I3DCamera) camera.getObject()).disposeGLData();
  }

  @Override
  public void addTileRendererNotify(TileRendererBase tr) {
    // Entering tile mode disables the buffer swap and the axis gizmo.
    this.tile = true;
  }

  @Override
  public void removeTileRendererNotify(TileRendererBase tr) {
    this.tile = false;
  }

  @Override
  public void reshapeTile(TileRendererBase tr, int tileX, int tileY, int tileWidth, int tileHeight, int imageWidth,
      int imageHeight) {

    GLAutoDrawable drawable = tr.getAttachedDrawable();

    GL2ES2 gl = drawable.getGL().getGL2ES2();
    gl.setSwapInterval(0);

    reshapeImpl(drawable, tileX, tileY, tileWidth, tileHeight, imageWidth, imageHeight);
  }

  @Override
  public void startTileRendering(TileRendererBase tr) {
    // Kept only for the duration of a tiled render and cleared in endTileRendering.
    this.tileRenderer = tr;
  }

  @Override
  public void endTileRendering(TileRendererBase tr) {
    this.tileRenderer = null;
  }
}
