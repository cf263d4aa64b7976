/*
 * Draws the shared marker stack as a line strip followed by points, using a GLSL program loaded
 * from class resources. The program is built on the first renderDistance call. updateLines only
 * sets a flag, and the next renderDistance rebuilds the vertex buffer from the stack while a GL
 * context is current. The camera's projection and view matrices are uploaded again on each frame,
 * and a single color uniform is rewritten between the two draw calls.
 */
package selveria.c3d.graphics.annotation.measuredistance.opengl.es;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.jogamp.opengl.GL2ES1;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.util.Stack;

public class C3DMeasureDistanceES
{ 
	private static final String VERTEX_SHADER_NAME = "measure_vertex_shader";
	private static final String FRAG_SHADER_NAME   = "measure_frag_shader";
	
	private GLUniformData dimUniformViewMatrix;
	private GLUniformData dimUniformPrjMatrix;
	private GLUniformData staticColor;
	/**
	 * Same Stack object the manager mutates; it is only read here.
	 */
	private Stack<float[]> markersStack = null;
	/**
	 * Red line color; markerColor (white) is used for the points, and both go through the one
	 * u_staticColor uniform in turn.
	 */
	private CVector3f color = new CVector3f(1,0,0);
	private CVector3f markerColor = new CVector3f(1,1,1);
	  
	private boolean shaderInit = false ;
	/**
	 * Set by updateLines, which needs no GL context, and cleared by renderDistance after the
	 * buffer is rebuilt on the render thread.
	 */
	boolean modified = false;
	
	GLArrayDataServer verticesVBO = null;
	ShaderState shaderState = new ShaderState();

	private IContextObject camera;

	public C3DMeasureDistanceES(IContextManager contextManager,Stack<float[]>markersStack)
	{
		camera = contextManager.getContextObject("3D_CAMERA");
		this.markersStack = markersStack;
	} 

	private boolean initShaders(GLAutoDrawable drawable)
	{
	  GL2ES2 gl = drawable.getGL().getGL2ES2();
	  ShaderCode shVrt      = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DMeasureDistanceES.class, "shader", "shader/bin", VERTEX_SHADER_NAME, true);
	  ShaderCode shFrag     = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DMeasureDistanceES.class, "shader", "shader/bin", FRAG_SHADER_NAME, true);

	  shVrt.addGLSLVersion(gl);
	  shFrag.addGLSLVersion(gl);
	  ShaderProgram shLights = new ShaderProgram();
	  shLights.add(shVrt);
	  shLights.add(shFrag);
	  shLights.init(gl);
	  shaderState.attachShaderProgram(gl, shLights, false);
	  // Attribute location 0 is bound before linking, because a binding takes effect only when the
	  // program is linked.
	  shaderState.bindAttribLocation(gl, 0, "_vertices");
	  if (!shLights.link(gl, System.err))
		return false;
	  
	  // Both matrix uniforms are created over the same buffer, and the color uniform starts out
	  // with markerColor.
	  FloatBuffer buffer = new CMat4().createFloatBuffer();
	  dimUniformViewMatrix  = new GLUniformData("u_matrixView", 4, 4, buffer);
	  dimUniformPrjMatrix   = new GLUniformData("u_matrixProj", 4, 4, buffer);
	  staticColor           = new GLUniformData("u_staticColor", 3, markerColor.createFloatBuffer());

	  shaderState.useProgram(gl, true);
	  shaderState.uniform(gl, dimUniformViewMatrix);
	  shaderState.uniform(gl, dimUniformPrjMatrix);
	  shaderState.uniform(gl, staticColor);
	  shaderState.useProgram(gl, false);
	  
	  return true;
	}

	/**
	 * Releases and destroys any previous vertex buffer first, so the shader state stops tracking a
	 * buffer that no longer exists, then fills a new one with x, y, z from each marker in stack
	 * order.
	 */
	private void initLines(GLAutoDrawable drawable){
	  
	  GL2ES2 gl = drawable.getGL().getGL2ES2();
	  if (verticesVBO != null) {
		  shaderState.ownAttribute(verticesVBO, false);
		  verticesVBO.destroy(gl);
	  }
	  verticesVBO = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT, false, markersStack.size()*3, GL2ES2.GL_STATIC_DRAW);
	  shaderState.ownAttribute(verticesVBO,true);
		
	  FloatBuffer buffer = (FloatBuffer)verticesVBO.getBuffer();
	  verticesVBO.setVBOEnabled(true);
	  
	  for(float[]marker: markersStack) {
		  
		  buffer.put(marker[0]);
		  buffer.put(marker[1]);
		  buffer.put(marker[2]);
	  } 
	  // Sealing uploads the filled buffer, and it is then unbound until renderDistance enables it
	  // for drawing.
	  verticesVBO.seal(gl, true);
	  verticesVBO.enableBuffer(gl, false);
	  
	}
	
	public void updateLines() {
		
		modified = true;
	}
	/**
	 * Lazily builds the shaders and rebuilds the lines if they are stale, then binds the program,
	 * matrices and buffer, and draws the line strip in color and the points in markerColor. Every
	 * call returns true.
	 */
	public boolean renderDistance(GLAutoDrawable drawable)
	{
	  if (!shaderInit){
	     initShaders(drawable);
	     shaderInit = true;
	  }
	  
	  if(modified){
		  initLines(drawable);
		 modified = false;
      }
	  
	  GL2ES2 gl = drawable.getGL().getGL2ES2();
	  
	  GLUniformData prejectionMatrix = ((I3DCamera)camera.getObject()).getUniformPrjMatrix(dimUniformPrjMatrix);
	  GLUniformData viewMatix        = ((I3DCamera)camera.getObject()).getUniformViewMatrix(dimUniformViewMatrix);

	  gl.getContext().attachObject("selveria.c3d.ShaderState"  ,shaderState );
	  shaderState.useProgram(gl, true);
	  shaderState.uniform(gl, prejectionMatrix);	
	  shaderState.uniform(gl, viewMatix);
	  verticesVBO.enableBuffer(gl, true);
	  FloatBuffer sBuffer = (FloatBuffer)staticColor.getBuffer();
	  
	  // Rewinding first makes the three floats overwrite positions 0 to 2; the second rewind lets
	  // the upload read them from the start.
	  sBuffer.rewind();
	  sBuffer.put(color.x);
	  sBuffer.put(color.y);
	  sBuffer.put(color.z);
	  
	  sBuffer.rewind();
	  shaderState.uniform(gl, staticColor);
	  
	  // A strip over n vertices draws n-1 segments, so a single marker produces no visible line,
	  // only its point.
	  gl.glDrawArrays(GL2ES2.GL_LINE_STRIP, 0, markersStack.size());
	  
	  sBuffer.rewind();
	  sBuffer.put(markerColor.x);
	  sBuffer.put(markerColor.y);
	  sBuffer.put(markerColor.z);
	  
	  sBuffer.rewind();
	  shaderState.uniform(gl, staticColor);
	  
	  // GL_PROGRAM_POINT_SIZE lets the vertex shader set the point size; both states are turned
	  // off right after the draw so they do not carry into other rendering.
	  gl.glEnable(GL2ES1.GL_POINT_SPRITE);
	  gl.glEnable(GL3.GL_PROGRAM_POINT_SIZE);
	  gl.glDrawArrays(GL2ES2.GL_POINTS, 0, markersStack.size());
	  
	  gl.glDisable(GL2ES1.GL_POINT_SPRITE);
	  gl.glDisable(GL3.GL_PROGRAM_POINT_SIZE);
	  
	  verticesVBO.enableBuffer(gl, false);
	  shaderState.useProgram(gl, false);
	  
	  return true;
	}
	public void dispose(GLAutoDrawable drawable) {
		
	}

}
