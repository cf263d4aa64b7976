/*
 * Receives GLU tessellator callbacks and replays the output directly as immediate-mode GL2
 * geometry. begin and end wrap glBegin/glEnd, and both vertex callbacks send the CHMVertex
 * coordinates through glVertex3fv. The combine callbacks build a new CHMVertex for each point the
 * tessellator creates where contour edges cross. The edge flag, error and remaining data callbacks
 * do nothing.
 */
package selveria.c3d.graphics.core.hyper.HMS;

import com.jogamp.opengl.GL2;

public class C3DTesselatorCallback {
	
	private GL2 gl;
	
	public C3DTesselatorCallback(GL2 gl){
		this.gl = gl;
	}

	public void begin(int which) {
		gl.glBegin(which);	
	}
	public void end() {
		gl.glEnd();
	}
	public void vertex(CHMVertex vertexData) {
		gl.glVertex3fv(vertexData.getCoords(), 0);
	}
	public void vertexData(CHMVertex vertexData, Object polygonData) {
		gl.glVertex3fv(vertexData.getCoords(), 0);
	}
	public void beginData(int which, Object polygonData){}
	public void edgeFlag(boolean boundaryEdge) {}
	public void edgeFlagData(boolean boundaryEdge, Object polygonData){}
	public void endData( Object polygonData){
	}
	/**
	 * Narrows the intersection coordinates to float and stores them in a new CHMVertex placed in
	 * dataOut[0].
	 */
	public void combine(double[] coords, Object[] data, float[] weight, Object[] dataOut) {
		double[] vertex;
		vertex = new double[3];
		vertex[0] = coords[0];
		vertex[1] = coords[1];
		vertex[2] = coords[2];
		dataOut[0] = new CHMVertex();
		((CHMVertex)dataOut[0]).setX((float)vertex[0]);
		((CHMVertex)dataOut[0]).setY((float)vertex[1]);
		((CHMVertex)dataOut[0]).setZ((float)vertex[2]);
	}
	/**
	 * The float copy of coords is overwritten by the weighted sum of the four neighbours'
	 * coordinates, so data must hold four CHMVertex entries; weights 0.5, 0.5, 0, 0 give the
	 * midpoint of the first two.
	 */
	public void combineData(double[] coords, Object[] data, float[] weight, Object[] dataOut, Object polygonData) {
		float[] vertex;
		vertex = new float[3];
		vertex[0] = (float)coords[0];
		vertex[1] = (float)coords[1];
		vertex[2] = (float)coords[2];

		for (int i = 0; i < 3; i++)
			vertex[i] = weight[0] * ((CHMVertex)data[0]).getCoords()[i] +
					weight[1] * ((CHMVertex)data[1]).getCoords()[i] +
					weight[2] * ((CHMVertex)data[2]).getCoords()[i] +
					weight[3] * ((CHMVertex)data[3]).getCoords()[i];
		dataOut[0] = new CHMVertex();
		((CHMVertex)dataOut[0]).setX(vertex[0]);
		((CHMVertex)dataOut[0]).setY(vertex[1]);
		((CHMVertex)dataOut[0]).setZ(vertex[2]);
	}
	public void error(int errnum){}
	public void errorData(int errnum, Object polygonData){}
}
