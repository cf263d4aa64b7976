package selveria.c3d.graphics.core.hyper.common;

import selveria.c3d.graphics.core.hyper.I3DDrawable;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.io.Serializable;

/**
 * This class defines the class that will be used internally to represent the medial axis.
 */
public class CMedialAxis implements Serializable, I3DDrawable {
	static final long serialVersionUID = 1L;
	private CAxisVertex[] axis; // Initially defined as a set of lines, converted to vertices =)
	/**
	 * setAxis recomputes this, so a value from setDistance lasts only until the next setAxis.
	 */
	private float distance = 0f; // Length of the axis.

	@Override
	public void draw(GLAutoDrawable osd, C3DEngineState state, boolean fset) {
		// Vertices are joined in array order as one connected strip, so the order built by the
		// generator determines the drawn shape.
		GL2 gl = osd.getGL().getGL2();
		gl.glBegin(GL2.GL_LINE_STRIP);
		float[] v;
		for (CAxisVertex axi : axis) {
			v = axi.getCoord();
			gl.glVertex3f(v[0], v[1], v[2]);
		}
		gl.glEnd();
	}

	@Override
	public void drawShaded(GLAutoDrawable osd, C3DEngineState state, boolean fSet,
			float intensity) {
		draw(osd, state, fSet);
	}

	/**
	 * @return the distance
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * This method computes the length of the axis.
	 */
	private void computeDistance() {
		float segment;
		CAxisVertex v1, v2;
		if(axis == null)
			return;
		// Resetting before summing keeps repeated setAxis calls from accumulating. A single vertex
		// gives 0.
		distance = 0f;
		for(int i=1; i<axis.length; i++){
			v1 = axis[i-1];
			v2 = axis[i];
			segment = CAlgebra.computeLength(v1.getCoord(), v2.getCoord());
			distance += segment;
		}
	}
	
	/**
	 * @return the axis
	 */
	public CAxisVertex[] getAxis() {
		return axis;
	}

	/**
	 * @param axis the axis to set
	 */
	public void setAxis(CAxisVertex[] axis) {
		this.axis = axis;
		this.computeDistance();
	}

	/**
	 * This method gets the center of the medial axis as the mean of its vertices
	 * @return float[] center.
	 */
	public float[] getCenter(){
		// This is the unweighted mean of the vertices, not the midpoint along the length. For
		// example, (0,0,0), (1,0,0) and (10,0,0) give (11/3,0,0). An empty axis gives NaN.
		float[] c = {0f, 0f, 0f};
		float[] temp;
		for (CAxisVertex axi : axis) {
			temp = axi.getCoord();
			c[0] += temp[0];
			c[1] += temp[1];
			c[2] += temp[2];
		}
		c[0] /= axis.length;
		c[1] /= axis.length;
		c[2] /= axis.length;
		return c;
	}
}
