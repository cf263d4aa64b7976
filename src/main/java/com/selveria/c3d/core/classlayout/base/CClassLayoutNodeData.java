/*
 * One node of a class layout tree, grouping a class view name, a relation name, sort and label
 * expressions, a filter, hidden field names and two flags. Nodes nest through the child array, so
 * a layout is walked by starting from the layout's base nodes and descending through each node's
 * children. All fields are plain mutable state that the accessors read and write without checks.
 */
package com.selveria.c3d.core.classlayout.base;

/**
 * The base representation of the node data of a class layout
 */
public class CClassLayoutNodeData {

  private String classViewName;
  private String relationName;
  private CClassLayoutNodeData[] childNodes;
  private String sortExpression;
  private String labelExpression;
  /**
   * Kept apart from referencedNode; the constructor takes referenceNode first, so swapping the two
   * boolean arguments still compiles.
   */
  private boolean referenceNode;
  private boolean referencedNode;
  private String filter;
  private String[] hiddenFields;

  /**
   * Strings and arrays start null and both flags false.
   */
  public CClassLayoutNodeData() {
    super();
  }

  /**
   * Stores each argument as given; the two arrays are kept by reference, not copied.
   */
  public CClassLayoutNodeData(String classViewName, String relationName, CClassLayoutNodeData[] childNodes, String sortExpression, String labelExpression, boolean referenceNode, boolean referencedNode, String filter, String[] hiddenFields) {
    this.classViewName = classViewName;
    this.relationName = relationName;
    this.childNodes = childNodes;
    this.sortExpression = sortExpression;
    this.labelExpression = labelExpression;
    this.referenceNode = referenceNode;
    this.referencedNode = referencedNode;
    this.filter = filter;
    this.hiddenFields = hiddenFields;
  }

  public String getClassViewName() {
    return classViewName;
  }

  public void setClassViewName(String classViewName) {
    this.classViewName = classViewName;
  }

  public String getRelationName() {
    return relationName;
  }

  public void setRelationName(String relationName) {
    this.relationName = relationName;
  }

  public CClassLayoutNodeData[] getChildNodes() {
    return childNodes;
  }

  public void setChildNodes(CClassLayoutNodeData[] childNodes) {
    this.childNodes = childNodes;
  }

  public String getSortExpression() {
    return sortExpression;
  }

  public void setSortExpression(String sortExpression) {
    this.sortExpression = sortExpression;
  }

  public String getLabelExpression() {
    return labelExpression;
  }

  public void setLabelExpression(String labelExpression) {
    this.labelExpression = labelExpression;
  }

  public boolean getReferenceNode() {
    return referenceNode;
  }

  public void setReferenceNode(boolean referenceNode) {
    this.referenceNode = referenceNode;
  }

  public boolean getReferencedNode() {
    return referencedNode;
  }

  public void setReferencedNode(boolean referencedNode) {
    this.referencedNode = referencedNode;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * Returns the stored array, so a caller changing its elements changes this node.
   */
  public String[] getHiddenFields() {
    return hiddenFields;
  }

  public void setHiddenFields(String[] hiddenFields) {
    this.hiddenFields = hiddenFields;
  }
}
