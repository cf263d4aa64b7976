/*
 * An edge of a solid, linked to its next, previous and sibling edges and to its face by int ids
 * rather than object references, with -1 meaning unset. It also keeps an ordered list of vertex
 * ids, a sharp flag and an int level.
 */
package selveria.c3d.graphics.core.cad.lhm.LHS;

import java.util.ArrayList;

public class CLHEdge {
	private int edge_id;
	private int solid_id;
	private ArrayList<Integer> vertex_ids;
	private int next_edge;
	private int previous_edge;
	private int sibling_edge;
	private int face_id;

	private boolean sharp;
	private int level;

	/**
	 * Every id starts at -1 and the level at 0.
	 */
	public CLHEdge() {
		edge_id = -1;
		solid_id = -1;
		vertex_ids = new ArrayList<Integer>();
		next_edge = -1;
		previous_edge = -1;
		sibling_edge = -1;
		face_id = -1;
		sharp = false;
		level = 0;
	}

	public CLHEdge(int id, int s_id) {
		edge_id = id;
		solid_id = s_id;
		vertex_ids = new ArrayList<Integer>();
		next_edge = -1;
		previous_edge = -1;
		sibling_edge = -1;
		face_id = -1;
		sharp = false;
		level = 0;
	}

	/**
	 * The parameters map in order to next, previous and sibling edge (m_id), then face and sharp
	 * flag; level still starts at 0.
	 */
	public CLHEdge(int id, int s_id, int n_id, int p_id, int m_id, int f_id,
			boolean flag) {
		edge_id = id;
		solid_id = s_id;
		vertex_ids = new ArrayList<Integer>();
		next_edge = n_id;
		previous_edge = p_id;
		sibling_edge = m_id;
		face_id = f_id;
		sharp = flag;
		level = 0;
	}

	public int getID() {
		return edge_id;
	}

	public int getSolidID() {
		return solid_id;
	}

	public boolean isSharp() {
		return sharp;
	}

	public int getNextID() {
		return next_edge;
	}

	public int getPrevID() {
		return previous_edge;
	}

	public int getSiblingID() {
		return sibling_edge;
	}

	public int getFaceID() {
		return face_id;
	}

	public void setNext(int id) {
		next_edge = id;
	}

	public void setPrev(int id) {
		previous_edge = id;
	}

	public void setSibling(int id) {
		sibling_edge = id;
	}

	public void setFace(int id) {
		face_id = id;
	}

	public void setSharp(boolean isSharp) {
		sharp = isSharp;
	}

	/**
	 * Returns the live list, so callers' changes alter this edge.
	 */
	public ArrayList<Integer> getVertices() {
		return vertex_ids;
	}

	public void addVertex(Integer id) {
		vertex_ids.add(id);
	}

	/**
	 * Inserts at idx and shifts later entries right; idx must lie from 0 to the current size.
	 */
	public void addVertex(int idx, Integer id) {
		vertex_ids.add(idx, id);
	}

	/**
	 * Removes by the index of the first match: for [7, 3, 7], removing 7 gives [3, 7]. An absent
	 * id yields index -1 and remove throws IndexOutOfBoundsException.
	 */
	public void removeVertex(Integer id) {
		int idx = vertex_ids.indexOf(id);

		vertex_ids.remove(idx);
	}

	/**
	 * Adopts the caller's list itself, not a copy.
	 */
	public void setVertexIds(ArrayList<Integer> ids) {
		vertex_ids = ids;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int lvl) {
		level = lvl;
	}

	/**
	 * Unboxes the stored id; idx outside the list throws.
	 */
	public int getVertex(int idx) {
		return vertex_ids.get(idx);
	}

	public int getNumVertices() {
		return vertex_ids.size();
	}

	public void setSolidId(int sld_id) {
		solid_id = sld_id;
	}

	public void setEdgeId(int egd_id) {
		edge_id = egd_id;
	}

}
