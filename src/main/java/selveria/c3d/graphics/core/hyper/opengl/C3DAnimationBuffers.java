/*
 * Builds a per-component color animation as an RGBA texture whose rows are time intervals and
 * whose columns hold two identical texels per component, plus a one-float-per-vertex attribute
 * telling each vertex which column to sample. setTexel fills a client-side byte buffer, and seal
 * uploads it once and writes the attribute for the shell's visible opaque components. destroy
 * releases the texture and the attribute buffer.
 */
package selveria.c3d.graphics.core.hyper.opengl;

import static com.jogamp.opengl.GL.*;

import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;

import com.selveria.c3d.core.geometry.CColor3f;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL2ES3;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class C3DAnimationBuffers {
    //OpenGL texture texCoords

    private GLArrayDataServer texCoordsVBO = null;
    private int intervalCount = 0;
    private int componentCount = 0;
    private ByteBuffer buffer = null;
    private int texId = 0;
    private boolean sealed = false;
    public final static int BYTES_PER_PIXEL = 4;//each texture pixel has 4 byte colors
    private C3DSpatialShell shell;

    public C3DAnimationBuffers(C3DSpatialShell shell, int timeIntervals, int comps) {
        this.intervalCount = timeIntervals;
        // Two texels per component, so a component's texture coordinate can sit on the boundary
        // between its pair and still sample that color.
        this.componentCount = comps * 2;
        this.shell = shell;
        // Zero-filled direct buffer of width × height × 4 bytes, e.g. 3 components over 5
        // intervals gives 6 × 5 × 4 = 120 bytes.
        buffer = ByteBuffer.allocateDirect(timeIntervals * componentCount * BYTES_PER_PIXEL);
    }

    public void seal(GL2ES2 gl, ShaderState state) {
        // Sealing runs once; nothing here uploads the texture again, so later setTexel calls
        // change only the client-side buffer.
        if (this.sealed) {
            return;
        }
        int[] res = new int[1];
        gl.glGenTextures(1, res, 0);
        this.texId = res[0];
        ((Buffer) buffer).rewind();
        // Rows are read from the buffer tightly packed.
        gl.glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

        gl.glBindTexture(GL_TEXTURE_2D, this.texId);//2D texture
        // Nearest filtering, edge clamping and a single mip level keep sampled colors exact and
        // make the texture complete without mipmaps.
        gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL_TEXTURE_2D, GL2ES3.GL_TEXTURE_BASE_LEVEL, 0);
        gl.glTexParameteri(GL_TEXTURE_2D, GL2ES3.GL_TEXTURE_MAX_LEVEL, 0);
        gl.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, componentCount, intervalCount, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
        gl.glBindTexture(GL_TEXTURE_2D, 0);

        int err = gl.glGetError();
        if (err != GL_NO_ERROR) {
            System.err.println("M1Error: " + getGLErrorMessage(err));
        }

        // One 4-byte float per vertex, sized from the first entry of the shell's vertex counts.
        texCoordsVBO = GLArrayDataServer.createGLSL("_texcoords", 1, GL_FLOAT, false, 0, ByteBuffer.allocateDirect(shell.getVertexCount()[0] * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(), GL_STATIC_DRAW);
        state.ownAttribute(texCoordsVBO, true);
        FloatBuffer coordsBuffer = (FloatBuffer) texCoordsVBO.getBuffer();
        texCoordsVBO.setVBOEnabled(true);

        ArrayList<C3DHyperComponent> shellComponents = shell.getComponents();
        int textCompIndex = 0;
        for (int c = 0; c < shellComponents.size(); c++) {
            C3DHyperComponent comp = shellComponents.get(c);
            // Only visible, non-transparent components get coordinates, taken in shell order like
            // the renderer's opaque group.
            if ((!comp.isVisible()) || (comp.isTransparent())) {
                continue;
            }
            // (index + 1) / width lands on the edge between a component's two equal texels; e.g.
            // width 6 gives 1/6, 3/6 and 5/6 for the first three opaque components.
            float texCoord = ((float) (textCompIndex + 1)) / componentCount;
            int vertexCount = comp.getVertexCount();
            for (int v = 0; v < vertexCount; v++) {
                coordsBuffer.put(texCoord);
            }
            textCompIndex += 2;
        }
        texCoordsVBO.seal(gl, true);
        sealed = true;
    }

    private String getGLErrorMessage(int err) {
        if (err == GL_INVALID_ENUM) {
            return "GL_INVALID_ENUM";
        } else if (err == GL_INVALID_VALUE) {
            return "GL_INVALID_VALUE";
        } else if (err == GL_INVALID_OPERATION) {
            return "GL_INVALID_OPERATION";
        } else if (err == GL_OUT_OF_MEMORY) {
            return "GL_OUT_OF_MEMORY";
        } else {
            return "undefined - " + err;
        }
    }

    public void setTexCoordsVBO(GLArrayDataServer texCoordsVBO) {
        this.texCoordsVBO = texCoordsVBO;
    }

    public GLArrayDataServer getTexCoordsVBO() {
        return texCoordsVBO;
    }

    /**
     * timeInterval is 1-based and componentIndex is a texel column; the k-th opaque component
     * samples columns 2k and 2k + 1. The color goes into that column and the next, then recursion
     * repeats it for each later interval, so setting interval 2 of 4 colors rows 2, 3 and 4.
     */
    public void setTexel(int timeInterval, int componentIndex, int color) {
        CColor3f texelColor;
        // Integer.MAX_VALUE marks an empty color: all four bytes become 0, including alpha.
        if (color != Integer.MAX_VALUE) {
            texelColor = new CColor3f(color);
        } else {
            texelColor = new CColor3f(0.0f, 0.0f, 0.0f, 0.0f);
        }
        // Row-major byte offset, e.g. width 6, interval 2, column 2 gives 1 × 6 × 4 + 2 × 4 = 32;
        // absolute puts leave the buffer position unchanged for seal's rewind.
        int toffset = ((timeInterval - 1) * componentCount * BYTES_PER_PIXEL + componentIndex * BYTES_PER_PIXEL);
        //first texel
        buffer.put(toffset, (byte) (texelColor.getRed() * 255));
        // Channels are scaled to 0–255 and narrowed to a byte, so 1.0 becomes (byte) -1, which
        // GL_UNSIGNED_BYTE reads back as 255.
        buffer.put(toffset + 1, (byte) (texelColor.getGreen() * 255));
        buffer.put(toffset + 2, (byte) (texelColor.getBlue() * 255));
        buffer.put(toffset + 3, (byte) (texelColor.getAlpha() * 255));
        //second texel of the same color
        toffset = ((timeInterval - 1) * componentCount * BYTES_PER_PIXEL + (componentIndex + 1) * BYTES_PER_PIXEL);
        buffer.put(toffset, (byte) (texelColor.getRed() * 255));
        buffer.put(toffset + 1, (byte) (texelColor.getGreen() * 255));
        buffer.put(toffset + 2, (byte) (texelColor.getBlue() * 255));
        buffer.put(toffset + 3, (byte) (texelColor.getAlpha() * 255));
        // One nested call per remaining interval, so recursion depth grows with the row count.
        if (timeInterval < intervalCount) {
            this.setTexel(timeInterval + 1, componentIndex, color);
        }
    }

    public int getTexId() {
        return texId;
    }

    public boolean isSealed() {
        return sealed;
    }

    /**
     * Expects seal to have run, since texCoordsVBO is created there.
     */
    public void destroy(GL2ES2 gl) {
        texCoordsVBO.destroy(gl);
        gl.glDeleteTextures(1, new int[]{this.texId}, 0);
        this.shell = null;
        buffer = null;
        this.sealed = false;
    }

}
