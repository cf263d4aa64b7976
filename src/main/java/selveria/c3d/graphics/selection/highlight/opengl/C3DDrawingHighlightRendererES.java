/*
 * Draws highlight outlines for 2D drawing shapes. The first render call builds a GLSL program into
 * a ShaderState that this renderer owns. Each render call then refreshes the camera matrices,
 * optionally overwrites the highlight color, makes the program current and walks the component
 * tree. For each drawable shape it draws that shape's range of its holder's shared line index
 * buffer. setContextObjects must run before the first render, because setup and every render cast
 * the camera object. dispose resets the init flag, so the next render rebuilds everything.
 */
package selveria.c3d.graphics.selection.highlight.opengl;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.opengl.C3DShape2DBuffers;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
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

public class C3DDrawingHighlightRendererES extends C3DHighlightRendererES{
   
    /**
     * Projection and view matrix uniforms. They are created during setup and replaced on every
     * render by whatever the camera's getUniform methods return.
     */
    private GLUniformData prj, view;

    /**
     * Three-float color uniform that starts as yellow (1,1,0). Its buffer is rewritten in place
     * when a render call passes a color; otherwise it keeps the last color written.
     */
    private GLUniformData highlightColor;
    
    private ShaderProgram shaderProgram;
    
    /**
     * Set to true after the first setup call whatever the link result was, and cleared only by
     * dispose.
     */
    private boolean shaderInitizalized = false;
    
    /**
     * Owned by this renderer and registered on the GL context at each render. It is destroyed in
     * dispose.
     */
    private ShaderState drawingState = new ShaderState();
    
    /**
     * Base names passed to ShaderCode.create, which looks them up under the "shader" source and
     * "shader/bin" binary directories. The medium pair is used on mobile architectures.
     */
    private final static String DRAWING_VERTEX_SHADER_MEDIUM_NAME  = "drawing_hl_vertex_medium_shader";
    private final static String DRAWING_FRAG_SHADER_MEDIUM_NAME  = "drawing_hl_frag_medium_shader";
    
    private final static String DRAWING_VERTEX_SHADER_NAME = "drawing_hl_vertex_shader";
    private final static String DRAWING_FRAG_SHADER_NAME = "drawing_hl_frag_shader";
    
    /**
     * Context object whose getObject() must be an I3DCamera. A null value here fails on the first
     * render, which dereferences it.
     */
    private IContextObject camera;
    
    public void setContextObjects(IContextObject camera) {
        this.camera = camera;
    }
    
    /**
     * Chooses the shader pair, compiles and links it, creates the matrix and color uniforms and
     * uploads their first values. In the shown code it returns true even when linking fails, which
     * is only reported on System.err.
     */
    private boolean initShaderProgram(GL2ES2 gl,IContextObject camera) {
    
         String vshaderName;
         String fshaderName;
         if (CSystemChecker.isMobileArch()) {
            vshaderName = DRAWING_VERTEX_SHADER_MEDIUM_NAME;
            fshaderName = DRAWING_FRAG_SHADER_MEDIUM_NAME;
         } else {
            vshaderName = DRAWING_VERTEX_SHADER_NAME;
            fshaderName = DRAWING_FRAG_SHADER_NAME;
         }

        ShaderCode vshaderCode = ShaderCode.create(gl, GL3.GL_VERTEX_SHADER,
                C3DDrawingHighlightRendererES.class, "shader", "shader/bin", vshaderName, true);
        ShaderCode fshaderCode = ShaderCode.create(gl, GL3.GL_FRAGMENT_SHADER,
                C3DDrawingHighlightRendererES.class, "shader", "shader/bin", fshaderName, true);
        
        // Prepends a #version line that matches the GL profile of this context, so the same source
        // works on ES and desktop.
        vshaderCode.addGLSLVersion(gl);
        fshaderCode.addGLSLVersion(gl);
        
        shaderProgram = new ShaderProgram();
        shaderProgram.add(vshaderCode);
        shaderProgram.add(fshaderCode);
        shaderProgram.init(gl);
        // Attaches the program without enabling it; the program is enabled below only after the
        // uniforms exist.
        drawingState.attachShaderProgram(gl, shaderProgram, false);
        if (!shaderProgram.link(gl, System.err)) {
            System.err.println("C3D Rendering hl shader: cannot link program");
        }
        
        
        // The fresh CMat4 buffers only give the uniforms a 4x4 shape; the camera calls below
        // supply the values that are used.
        prj = new GLUniformData("u_matrixProj", 4, 4, new CMat4().createFloatBuffer());
        view = new GLUniformData("u_matrixView", 4, 4, new CMat4().createFloatBuffer());
        
        prj = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformPrjMatrix(prj);
        view = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformViewMatrix(view);
        
        //highlight стандартный желтый
        
        CVector3f hlColor = new CVector3f(1,1,0);
        highlightColor = new GLUniformData("u_staticColor", 3, hlColor.createFloatBuffer());
 
        // The program must be in use before ShaderState can upload uniforms to it.
        drawingState.useProgram(gl, true);
        drawingState.uniform(gl, prj);
        drawingState.uniform(gl, view);
        drawingState.uniform(gl, highlightColor);
        
        
        return true;
    }

    @Override
    public boolean renderShaded(CComponent component,GLAutoDrawable drawable,C3DEngineState state,CFrustum frustum, CColor3f color) {
        
        // A component entirely outside the frustum counts as done, so true is returned without
        // touching GL state.
        if(frustum.boundsInFrustum(component.getBoundingBox()) == false)
            return true;
        
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        if (shaderInitizalized == false) {
                initShaderProgram(gl,camera);
                shaderInitizalized = true;
        }
        
        // Refreshed on every call so that camera moves made since setup reach the shader.
        prj = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformPrjMatrix(prj);
        view = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformViewMatrix(view);
        
        // For example, red (1,0,0) overwrites the three floats. The second rewind puts the
        // position back to 0 so the upload reads all three values from the start.
        if (color != null) {
            FloatBuffer hlColor = (FloatBuffer) highlightColor.getBuffer();
            hlColor.rewind();
            hlColor.put(color.getRed());
            hlColor.put(color.getGreen());
            hlColor.put(color.getBlue());    
            hlColor.rewind();
        }
        
        
        // Re-attached and enabled on every call because other renderers may have made a different
        // program current since the last frame.
        drawingState.attachShaderProgram(gl, shaderProgram, true);
        // Publishes this renderer's ShaderState under a fixed key on the GL context, replacing
        // whatever another renderer stored there before.
        gl.getContext().attachObject("selveria.c3d.ShaderState", drawingState);

        drawingState.useProgram(gl, true);
        
        drawingState.uniform(gl, prj);
        drawingState.uniform(gl, view);
        
        drawingState.uniform(gl, highlightColor);
        
        boolean res = renderShell(component,drawable,frustum);
        

        // Leaves no program bound so that later drawing code starts from a known state.
        drawingState.useProgram(gl, false);
        return res;
    }

    @Override
    public boolean renderShaded(CComponent[] components,GLAutoDrawable drawable,C3DEngineState state,CFrustum frustum, CColor3f color) {
        
        // Uniform setup runs once for the whole batch, and culling is then done per component.
        // Because renderShell returns true in every branch, res stays true here.
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        if (shaderInitizalized == false) {
                initShaderProgram(gl,camera);
                shaderInitizalized = true;
        }
        
        prj = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformPrjMatrix(prj);
        view = ((com.selveria.c3d.graphics.core.camera.I3DCamera)camera.getObject()).getUniformViewMatrix(view);
        if (color != null) {
            FloatBuffer hlColor = (FloatBuffer) highlightColor.getBuffer();
            hlColor.rewind();
            hlColor.put(color.getRed());
            hlColor.put(color.getGreen());
            hlColor.put(color.getBlue());    
            hlColor.rewind();
        }       
        
        drawingState.attachShaderProgram(gl, shaderProgram, true);
        gl.getContext().attachObject("selveria.c3d.ShaderState", drawingState);

        drawingState.useProgram(gl, true);
         
        drawingState.uniform(gl, prj);
        drawingState.uniform(gl, view);
        
        drawingState.uniform(gl, highlightColor);
        
        boolean res = true;
        for(CComponent c : components) {
            if(frustum.boundsInFrustum(c.getBoundingBox())) {
                res &= renderShell(c,drawable,frustum);
            }
        }
       drawingState.useProgram(gl, false);
       return res;
    }

    /**
     * Recurses through the component tree. A CHyperShape2D draws its slice of the holder's line
     * indices, a CContainer recurses into its children that pass the frustum test, and any other
     * type is ignored. It returns true on every path, and the results of recursive calls are
     * dropped.
     */
    private boolean renderShell(CComponent component,GLAutoDrawable drawable,CFrustum frustum) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();
            if(component instanceof CHyperShape2D) {   
                 CHyperShape2D cache = (CHyperShape2D) component;
                 C3DSpatialDrawingShell container = cache.getHolder();
                 

                 // Shapes with no holder, an undrawable holder, a hidden flag or a box outside the
                 // frustum are skipped as success.
                 if(container == null)
                     return true;
                 
                 if(!container.isDrawable())
                     return true;
                 
                 
                 if(!cache.isVisible() || !frustum.boundsInFrustum(container.getBox()))
                     return true;
                 
                 if(!frustum.boundsInFrustum(component.getBoundingBox()))
                    return true;
 
                // Outlines are drawn two pixels wide, and the width is reset to 1 after the draw.
                gl.glLineWidth(2);
                
                C3DShape2DBuffers cacheBuffers = container.getShapeBuffers();
                
                if(cacheBuffers != null){
                    
                    GLArrayDataServer lines;
                    Buffer linesBuffer;
                    

                    // Turns on the vertex attribute array for the holder's positions; it is turned
                    // off again after the draw.
                    cacheBuffers.getVerticesVBO().enableBuffer(gl, true);
                    lines = cacheBuffers.getLines();
                    
                    linesBuffer = lines.getBuffer();

                    cacheBuffers.getLines().bindBuffer(gl, true);   

                    // Each line has two indices, so a shape with 5 lines draws 10 indices.
                    int count = cache.getLineCount()*2;



                    // The index type follows the buffer class, and the byte offset is the shape's
                    // first index times the index size. For example, position 100 with 2-byte
                    // shorts starts 200 bytes into the element buffer.
                    if(linesBuffer instanceof ShortBuffer)
                        gl.glDrawElements(GL3.GL_LINES, count , GL3.GL_UNSIGNED_SHORT, cache.getPosition() * lines.getComponentSizeInBytes());
                    else
                        gl.glDrawElements(GL3.GL_LINES, count, GL3.GL_UNSIGNED_INT, cache.getPosition() * lines.getComponentSizeInBytes());

                    // Unbinds in reverse order of setup so that no buffer stays bound for the next
                    // shape.
                    lines.bindBuffer(gl, false);
                    cacheBuffers.getVerticesVBO().enableBuffer(gl, false);
                    
                }
                gl.glLineWidth(1);
                
            }
            else if(component instanceof CContainer) {
                // Uses a raw Enumeration whose elements are cast to CComponent. Each child is
                // culled here before the recursive call.
                Enumeration e = ((CContainer) component).getElements();
                while(e.hasMoreElements()) {
                    CComponent currentComponent = (CComponent) e.nextElement();
                    if(!frustum.boundsInFrustum(currentComponent.getBoundingBox()))
                        continue;

                    renderShell(currentComponent,drawable,frustum);
                }
           }
            
           return true;   
    }

    /**
     * Destroys the shader program and clears the flag, so the next render call builds a new
     * shader program and uniforms.
     */
    @Override
    public void dispose(GLAutoDrawable drawable) {
        // destroy is skipped when setup never ran, because there is no program to release.
        if (drawable != null && shaderInitizalized) {
            drawingState.destroy(drawable.getGL().getGL2ES2());
        }
        shaderInitizalized = false;
    }
    
}
