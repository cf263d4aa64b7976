/*
 * A solid's vertex holding its coordinates, a second id called realID, the ids of edges meeting
 * it, a sharp flag and an int weight. Edges are listed by int id. Every constructor sets realID
 * and weight to 1 and sharp to false unless a flag is passed.
 */
package selveria.c3d.graphics.core.cad.lhm.LHS;

import java.util.ArrayList;

public class CLHVertex {
	private int vertex_id;
	/**
	 * Starts at 1 in every constructor, apart from vertex_id, which is -1 only in the no-arg one.
	 */
	private int realID;
	private int solid_id;
	private float x;
	private float y;
	private float z;
	private ArrayList<Integer> edge_ids;

	private boolean sharp;
	private int weight;

	public CLHVertex() {
		vertex_id = -1;
		realID = 1;
		solid_id = -1;
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
		edge_ids = new ArrayList<Integer>();
		sharp = false;
		weight = 1;
	}

	public CLHVertex(int id, int s_id) {
		vertex_id = id;
		realID = 1;
		solid_id = s_id;
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
		edge_ids = new ArrayList<Integer>();
		sharp = false;
		weight = 1;
	}

	/**
	 * Sharpness stays false here.
	 */
	public CLHVertex(int id, int s_id, float xCoord, float yCoord, float zCoord) {
		vertex_id = id;
		realID = 1;
		solid_id = s_id;
		x = xCoord;
		y = yCoord;
		z = zCoord;
		edge_ids = new ArrayList<Integer>();
		sharp = false;
		weight = 1;
	}

	public CLHVertex(int id, int s_id, float xCoord, float yCoord,
			float zCoord, boolean isSharp) {
		vertex_id = id;
		realID = 1;
		solid_id = s_id;
		x = xCoord;
		y = yCoord;
		z = zCoord;
		edge_ids = new ArrayList<Integer>();
		sharp = isSharp;
		weight = 1;
	}

	public int getID() {
		return vertex_id;
	}

	public int getSolidID() {
		return solid_id;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public boolean isSharp() {
		return sharp;
	}

	public void setCoordinates(float x_, float y_, float z_) {
		x = x_;
		y = y_;
		z = z_;
	}

	public void setSharp(boolean isSharp) {
		sharp = isSharp;
	}

	/**
	 * Returns the live list, so callers' changes alter this vertex.
	 */
	public ArrayList<Integer> getEdges() {
		return edge_ids;
	}

	public void addEdge(Integer id) {
		edge_ids.add(id);
	}

	/**
	 * Removes the first matching id by its index; an id that is absent gives index -1, making
	 * remove throw IndexOutOfBoundsException.
	 */
	public void removeEdge(Integer id) {
		int idx = edge_ids.indexOf(id);

		edge_ids.remove(idx);
	}

	/**
	 * Returns the same field as getID.
	 */
	public int getVertexID() {
		return vertex_id;
	}

	public void setVertexID(int v_id) {
		vertex_id = v_id;
	}

	public int getRealID() {
		return realID;
	}

	public void setRealID(int id) {
		realID = id;
	}

	public void setX(float x_) {
		x = x_;
	}

	public void setY(float y_) {
		y = y_;
	}

	public void setZ(float z_) {
		z = z_;
	}

	/**
	 * Adopts the caller's list, not a copy.
	 */
	public void setEdgeIds(ArrayList<Integer> ids) {
		edge_ids = ids;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weig) {
		weight = weig;
	}

	public void setSolidId(int sld_id) {
		solid_id = sld_id;
	}
}
