package com.selveria.c3d.core.classlayout;

import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classview.CClassView;

import java.util.ArrayList;

/**
 * Basic layout node for the class layout
 */
public abstract class CClassLayoutNode {

	public abstract CClassView getNodeClassView();
	public abstract CClassRelation getNodeRelation();
	public abstract ArrayList<CClassLayoutNode> getChildNodes();
	public abstract String[] getHiddenFields();
	/**
	 * Returns if it is a referenced node
	 * 
	 * @return boolean
	 */
	public abstract boolean isReferencedNode();
	/**
	 * Returns true if there is a link on this node to a referenced node
	 * 
	 * @return boolean
	 */
	public abstract boolean isReferenceNode();
	/**
	 * Filter, sort and label are strings here, but IClassLayoutManager.changeNodeProperties takes
	 * the filter and sort as CSQLExpression.
	 */
	public abstract String getFilter();
	public abstract String getSortExpression();
	public abstract String getLabelExpression();
}
