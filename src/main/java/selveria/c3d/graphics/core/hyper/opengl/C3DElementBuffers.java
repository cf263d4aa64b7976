/*
 * Groups the buffer handles for one piece of geometry (vertex, normal, colour, object,
 * texture-coordinate and face buffers) with a face count, so they can be passed around as one
 * object. Every member only stores or returns a field. Nothing here allocates, fills or releases a
 * buffer.
 */
package selveria.c3d.graphics.core.hyper.opengl;

import com.jogamp.opengl.util.GLArrayDataServer;

public class C3DElementBuffers
{
	
	private GLArrayDataServer verticesVBO = null;
	private GLArrayDataServer normalsVBO = null;
	private GLArrayDataServer colorsVBO = null;
	private GLArrayDataServer objectVBO = null;
	private GLArrayDataServer texCoordsVBO = null;
	
	private GLArrayDataServer faces = null;
	/**
	 * Set separately and never derived from the face buffer, so a caller must keep it in step with
	 * what that buffer holds.
	 */
	private int faceCount = 0;

	public C3DElementBuffers()
	{

	}

	/**
	 * Fills only the three buffers given. Colours, object and texture coordinates stay null, and
	 * the face count stays 0, until their setters are called.
	 */
	public C3DElementBuffers(GLArrayDataServer verticesVBO, GLArrayDataServer normalsVBO, GLArrayDataServer faces)
	{
		this.verticesVBO = verticesVBO;
		this.normalsVBO = normalsVBO;
		this.faces = faces;
	}

	public int getFaceCount()
	{
		return faceCount;
	}

	public void setFaceCount(int faceCount)
	{
		this.faceCount = faceCount;
	}

	public GLArrayDataServer getVerticesVBO()
	{
		return verticesVBO;
	}

	public void setVerticesVBO(GLArrayDataServer verticesVBO)
	{
		this.verticesVBO = verticesVBO;
	}

	public GLArrayDataServer getNormalsVBO()
	{
		return normalsVBO;
	}

	public void setNormalsVBO(GLArrayDataServer normalsVBO)
	{
		this.normalsVBO = normalsVBO;
	}

	public GLArrayDataServer getFaces()
	{
		return faces;
	}

	public void setFaces(GLArrayDataServer faces)
	{
		this.faces = faces;
	}

	public GLArrayDataServer getColorsVBO() {
		return colorsVBO;
	}

	public void setColorsVBO(GLArrayDataServer colorsVBO) {
		this.colorsVBO = colorsVBO;
	}

	public GLArrayDataServer getObjectVBO() {
		return objectVBO;
	}

	public void setObjectVBO(GLArrayDataServer objectVBO) {
		this.objectVBO = objectVBO;
	}


	public void setTexCoordsVBO(GLArrayDataServer texCoordsVBO) {
		this.texCoordsVBO = texCoordsVBO;
	}

	public GLArrayDataServer getTexCoordsVBO() {
		return texCoordsVBO;
	}

}
