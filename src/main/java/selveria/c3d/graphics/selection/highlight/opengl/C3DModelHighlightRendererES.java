/*
 * Draws highlights for 3D hyper components as filled triangles. It uses the engine's shared
 * ShaderState, which is passed in through C3DEngineState. The first render call builds the
 * program. After that, each render call refreshes the camera matrices (projection, view and
 * normal), the color, the plane of the active clipping plane if one exists, and the flat-mix
 * value. The draw itself walks the component tree with depth testing set to GL_LEQUAL.
 * setContextObjects must run before the first render. If linking fails, every render call returns
 * false until dispose clears the flag.
 */
package selveria.c3d.graphics.selection.highlight.opengl;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Enumeration;

public class C3DModelHighlightRendererES extends C3DHighlightRendererES{

    /**
     * Projection, view and 3x3 normal matrix uniforms, replaced on each render by the values the
     * camera returns.
     */
    private GLUniformData prj, view, norm;
    
    /**
     * Three-float color uniform that starts as yellow (1,1,0). It is rewritten in place when a
     * render call passes a color.
     */
    private GLUniformData highlightColor;
    
    /**
     * planeUniform holds four floats taken from plane. planeFactor is set to 1.0 when an active
     * clipping plane exists and to 0.0 when the manager has none.
     */
    private GLUniformData planeUniform, planeFactor;
    
    private ShaderProgram shaderProgram;
    
    private IContextObject camera;
    
    /**
     * Optional. When it is null, clipping is never turned on, and the plane uniforms are sent with
     * their last values (a factor of 0.0 from setup if it was never changed).
     */
    private IContextObject clippingPlaneManager;
    
    private boolean shaderInitizalized = false;
    
    /**
     * Float uniform that is copied from state.flatmix before every draw.
     */
    private GLUniformData globalFlatmix;
    
    private final static String VERTEX_SHADER_MEDIUM_NAME  = "hl_vertex_medium_shader";
    private final static String FRAG_SHADER_MEDIUM_NAME  = "hl_frag_medium_shader";
    
    private final static String VERTEX_SHADER_NAME = "hl_vertex_shader";
    private final static String FRAG_SHADER_NAME = "hl_frag_shader";
    
    /**
     * Reused plane whose buffer form fills u_plane0. Its starting value only shapes the buffer at
     * setup; before each clipped draw it is overwritten from the active clipping plane.
     */
    private CPlane plane = new CPlane(new CVector3f(0.0f, 0.0f, 1.0f), 10);
    
    /**
     * Both objects are read on every render, so they must be set before the first render call.
     */
    public void setContextObjects(IContextObject camera, IContextObject clippingPlaneManager) {
        this.camera = camera;
        this.clippingPlaneManager = clippingPlaneManager;
    }
    
    /**
     * Builds the program into the ShaderState it is given. When linking fails it returns false
     * before any uniform is created, which is why the render methods check linked() before
     * touching the uniforms.
     */
    private boolean initShaderProgram(GL2ES2 gl,IContextObject camera,ShaderState state) {
   
        String vshaderName;
        String fshaderName;
        if (CSystemChecker.isMobileArch()) {
            vshaderName = VERTEX_SHADER_MEDIUM_NAME;
            fshaderName = FRAG_SHADER_MEDIUM_NAME;
        } else {
            vshaderName = VERTEX_SHADER_NAME;
            fshaderName = FRAG_SHADER_NAME;
        }

        ShaderCode vshaderCode = ShaderCode.create(gl, GL3.GL_VERTEX_SHADER,
                C3DModelHighlightRendererES.class, "shader", "shader/bin", vshaderName, true);
        ShaderCode fshaderCode = ShaderCode.create(gl, GL3.GL_FRAGMENT_SHADER,
                C3DModelHighlightRendererES.class, "shader", "shader/bin", fshaderName, true);
        
        vshaderCode.addGLSLVersion(gl);
        fshaderCode.addGLSLVersion(gl);
        
        shaderProgram = new ShaderProgram();
        shaderProgram.add(vshaderCode);
        shaderProgram.add(fshaderCode);
        shaderProgram.init(gl);
        // Attaches the program without enabling it, before linking, so the ShaderState knows this
        // program.
        state.attachShaderProgram(gl, shaderProgram, false);
        if (!shaderProgram.link(gl, System.err)) {
            System.err.println("C3D Rendering hl shader: cannot link program");
            return false;
        }
        
        
        prj = new GLUniformData("u_matrixProj", 4, 4, new CMat4().createFloatBuffer());
        view = new GLUniformData("u_matrixView", 4, 4, new CMat4().createFloatBuffer());
        // The normal matrix is 3x3, so its buffer comes from the 3x3 variant of CMat4.
        norm = new GLUniformData("u_normalMatrix", 3, 3, new CMat4().createFloatBuffer3x3());
        
        prj = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformPrjMatrix(prj);
        view = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformViewMatrix(view);
        norm = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformNormalMatrix(norm);
        
        globalFlatmix = new GLUniformData("u_flatmix", 0.0f);
        
        CVector3f hlColor = new CVector3f(1,1,0);
        highlightColor = new GLUniformData("u_staticColor", 3, hlColor.createFloatBuffer());
        
        planeUniform = new GLUniformData("u_plane0", 4, plane.createFloatBuffer());
        planeFactor = new GLUniformData("u_planeFactor", 0.0f);
        
        
        // Makes the program current so the ShaderState can upload the starting values of all seven
        // uniforms.
        state.useProgram(gl, true);
        state.uniform(gl, prj);
        state.uniform(gl, view);
        state.uniform(gl, norm);
        
        state.uniform(gl, highlightColor);
        
        state.uniform(gl, planeUniform);
        state.uniform(gl, planeFactor);
        
        state.uniform(gl, globalFlatmix);

        return true;
    }

    @Override
    public boolean renderShaded(CComponent component,GLAutoDrawable drawable,C3DEngineState state,CFrustum frustum, CColor3f color) {
        
        if(frustum.boundsInFrustum(component.getBoundingBox()) == false)
            return true;
 
        // This is the engine-wide ShaderState, not one owned here, so attaching the program below
        // makes it that state's current program.
        ShaderState shaderState = state.shaderState;
        
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        if (shaderInitizalized == false) {
                initShaderProgram(gl,camera,shaderState);
                shaderInitizalized = true;
        }
        // After a failed link the flag is already true, so no rebuild is tried, and every call
        // returns false until dispose resets the flag.
        if (!shaderProgram.linked())
            return false;
        
        // Refreshed on every call so that camera moves made since setup, including the normal
        // matrix, reach the shader.
        prj = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformPrjMatrix(prj);
        view = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformViewMatrix(view);
        norm = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformNormalMatrix(norm);
        
        // For example, blue (0,0,1) overwrites the buffer, and the final rewind lets the upload
        // read all three floats from position 0.
        if (color != null) {
            FloatBuffer hlColor = (FloatBuffer) highlightColor.getBuffer();
            hlColor.rewind();
            hlColor.put(color.getRed());
            hlColor.put(color.getGreen());
            hlColor.put(color.getBlue());    
            hlColor.rewind();
        }
        
        
        shaderState.attachShaderProgram(gl, shaderProgram, true);
        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

        shaderState.useProgram(gl, true);
       
        shaderState.uniform(gl, prj);
        shaderState.uniform(gl, view);
        shaderState.uniform(gl, norm);
        
        shaderState.uniform(gl, highlightColor);
        

        boolean isClip = false;
        // Copies the active plane's center and normal into plane, writes the result into the
        // uniform buffer in place and turns on clip distance 0. isClip records this so that only a
        // draw that turned clipping on turns it off again.
        if(clippingPlaneManager != null){

            CClippingPlane p = ((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getActive();
            if (p !=null) {
                plane.set(p.getCenter(),p.normal);
                FloatBuffer pBuf = (FloatBuffer) planeUniform.getBuffer();
                plane.updateFloatBuffer(pBuf);
                planeFactor.setData(1.0f);
                gl.glEnable(GL3.GL_CLIP_DISTANCE0);
                isClip = true;
            } else {
                planeFactor.setData(0.0f);
            }

         }
        
        shaderState.uniform(gl, planeUniform);
        shaderState.uniform(gl, planeFactor);
        
        // The engine state's flatmix is read for every draw, so changes to it take effect on the
        // next highlight.
        globalFlatmix.setData(state.flatmix);
        
        shaderState.uniform(gl, globalFlatmix);
     
        // GL_LEQUAL lets highlight fragments at exactly the depth already stored in the depth
        // buffer pass the test. Afterwards the depth function is reset to GL_LESS, not to whatever
        // was set before.
        gl.glDepthFunc(GL.GL_LEQUAL);

        boolean res = renderShell(component,drawable,state,frustum);
        
        gl.glDepthFunc(GL.GL_LESS);
        
        if(isClip) {
            gl.glDisable(GL3.GL_CLIP_DISTANCE0);
        }

        // Leaves the shared state with no program in use for the next renderer.
        shaderState.useProgram(gl, false);
        
        return res;
    }

    @Override
    public boolean renderShaded(CComponent[] components,GLAutoDrawable drawable,C3DEngineState state,CFrustum frustum, CColor3f color) {
        
        // Setup, clipping and depth state are configured once for the batch, and each component is
        // culled before drawing. Since renderShell returns true on every path, res stays true.
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        ShaderState shaderState = state.shaderState;
        
        if (shaderInitizalized == false) {
                initShaderProgram(gl,camera,shaderState);
                shaderInitizalized = true;
        }
        if (!shaderProgram.linked())
            return false;
        
        prj = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformPrjMatrix(prj);
        view = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformViewMatrix(view);
        norm = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformNormalMatrix(norm);
        
        if (color != null) {
            FloatBuffer hlColor = (FloatBuffer) highlightColor.getBuffer();
            hlColor.rewind();
            hlColor.put(color.getRed());
            hlColor.put(color.getGreen());
            hlColor.put(color.getBlue());    
            hlColor.rewind();
        }       
        
        shaderState.attachShaderProgram(gl, shaderProgram, true);
        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

        shaderState.useProgram(gl, true);
         
        shaderState.uniform(gl, prj);
        shaderState.uniform(gl, view);
        shaderState.uniform(gl, norm);
        
        shaderState.uniform(gl, highlightColor);

        boolean isClip = false;
        if(clippingPlaneManager != null){

            CClippingPlane p = ((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getActive();
            if (p !=null) {
                plane.set(p.getCenter(),p.normal);
                FloatBuffer pBuf = (FloatBuffer) planeUniform.getBuffer();
                plane.updateFloatBuffer(pBuf);
                planeFactor.setData(1.0f);
                gl.glEnable(GL3.GL_CLIP_DISTANCE0);
                isClip = true;
            } else {
                planeFactor.setData(0.0f);
            }

         }
        
        shaderState.uniform(gl, planeUniform);
        shaderState.uniform(gl, planeFactor);
        
        globalFlatmix.setData(state.flatmix);
        
        shaderState.uniform(gl, globalFlatmix);
            
        gl.glDepthFunc(GL.GL_LEQUAL);
        boolean res = true;
        for(CComponent c : components) {
            if(frustum.boundsInFrustum(c.getBoundingBox())) {
                res &= renderShell(c,drawable,state,frustum);
            }
        }
            
        gl.glDepthFunc(GL.GL_LESS);

         if(isClip) {
             gl.glDisable(GL3.GL_CLIP_DISTANCE0);
         }
       
       shaderState.useProgram(gl, false);
        
        return res;
    }

    /**
     * Recurses through the tree. A C3DHyperComponent draws its triangle range from the holder's
     * shared face indices, a CContainer recurses into its children inside the frustum, and other
     * types are ignored. It always returns true.
     */
    private boolean renderShell(CComponent component,GLAutoDrawable drawable,C3DEngineState state,CFrustum frustum) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        
            if(component instanceof C3DHyperComponent) {   
                 C3DHyperComponent cache = (C3DHyperComponent) component;
                 C3DSpatialShell container = cache.getHolder();
                 

                 // Components with no holder, an undrawable holder, a hidden flag or a box outside
                 // the frustum are skipped as success.
                 if(container == null)
                     return true;
                 
                 if(!container.isDrawable())
                     return true;
                 
                 
                 if(!cache.isVisible() || !frustum.boundsInFrustum(container.getBox()))
                     return true;
                 
                 if(!frustum.boundsInFrustum(component.getBoundingBox()))
                    return true;
                 
                C3DElementBuffers cacheBuffers = container.getElementBuffers();


                if(cacheBuffers != null){

                    GLArrayDataServer  faces;
                    Buffer facesBuffer;

                    // The vertex and normal attribute arrays are both enabled for the draw and
                    // disabled afterwards in reverse order.
                    cacheBuffers.getVerticesVBO().enableBuffer(gl, true);
                    cacheBuffers.getNormalsVBO().enableBuffer(gl, true);

                    faces = cacheBuffers.getFaces();
                    faces.bindBuffer(gl, true);

                    facesBuffer = faces.getBuffer();

                    // Three indices per triangle, starting at position times the index size. For
                    // example, 4 triangles at position 30 with 4-byte ints draw 12 indices from
                    // byte offset 120.
                    if(facesBuffer instanceof ShortBuffer)
                        gl.glDrawElements(GL3.GL_TRIANGLES, cache.getCacheCount()*3, GL3.GL_UNSIGNED_SHORT, cache.getPosition() * faces.getComponentSizeInBytes());
                    else
                        gl.glDrawElements(GL3.GL_TRIANGLES, cache.getCacheCount()*3, GL3.GL_UNSIGNED_INT, cache.getPosition() * faces.getComponentSizeInBytes());
                        
                    faces.bindBuffer(gl, false);
                    cacheBuffers.getNormalsVBO().enableBuffer(gl, false);
                    cacheBuffers.getVerticesVBO().enableBuffer(gl, false);
                } 
                
            }
            else if(component instanceof CContainer) {
                // Children are culled against the frustum before recursing, and the child results
                // are ignored.
                Enumeration e = ((CContainer) component).getElements();
                while(e.hasMoreElements()) {
                    CComponent currentComponent = (CComponent) e.nextElement();
                    if(!frustum.boundsInFrustum(currentComponent.getBoundingBox()))
                        continue;

                    renderShell(currentComponent,drawable,state,frustum);
                }
           }
            
           return true;   
    }

    /**
     * Destroys the program and clears the flag, so the next render call rebuilds the program and
     * uniforms.
     */
    @Override
    public void dispose(GLAutoDrawable drawable) {
        // Only the program is destroyed, because the ShaderState belongs to the engine. Setting
        // the field to null makes a second dispose call do nothing.
        if (drawable != null && shaderProgram != null) {
            shaderProgram.destroy(drawable.getGL().getGL2ES2());
            shaderProgram = null;
        }
        shaderInitizalized = false;
    }
    
}
