/*
 * Holds the GL array buffers for one group of shapes (vertices, colours, line indices and an
 * object buffer) along with their line count. Renderers fill it, and the colour update in
 * C3DAbstractShellDrawingRenderer rewrites its colour buffer in place.
 */
package selveria.c3d.graphics.core.drawing.opengl;

import com.jogamp.opengl.util.GLArrayDataServer;

public class C3DShape2DBuffers {

	private GLArrayDataServer verticesVBO = null;
	/**
	 * Stores four floats (RGBA) per vertex, shape after shape, which is the layout
	 * updateColorBuffers walks.
	 */
	private GLArrayDataServer colorsVBO = null;
	private GLArrayDataServer lines = null;
        private GLArrayDataServer objectVBO = null;
	/**
	 * Not computed here; whoever fills the buffers must set it.
	 */
	private int lineCount = 0;

	public C3DShape2DBuffers() {

	}

	/**
	 * Colour and object buffers stay null until their setters run.
	 */
	public C3DShape2DBuffers(GLArrayDataServer verticesVBO, GLArrayDataServer lines) {
		this.verticesVBO = verticesVBO;
		this.lines = lines;
	}

	public GLArrayDataServer getVerticesVBO() {
		return verticesVBO;
	}

	public void setVerticesVBO(GLArrayDataServer verticesVBO) {
		this.verticesVBO = verticesVBO;
	}

	public GLArrayDataServer getLines() {
		return lines;
	}

	public void setLines(GLArrayDataServer lines) {
		this.lines = lines;
	}

	public GLArrayDataServer getColorsVBO() {
		return colorsVBO;
	}

	public void setColorsVBO(GLArrayDataServer colorsVBO) {
		this.colorsVBO = colorsVBO;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	public int getLineCount() {
		return lineCount;
	}

/**
 * @return the objectVBO
 */
public GLArrayDataServer getObjectVBO() {
    return objectVBO;
}

/**
 * @param objectVBO the objectVBO to set
 */
public void setObjectVBO(GLArrayDataServer objectVBO) {
    this.objectVBO = objectVBO;
}

}
