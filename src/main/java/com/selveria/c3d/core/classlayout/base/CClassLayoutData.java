/*
 * Plain mutable holder for a named class layout: the layout string it came from plus the root
 * nodes of a tree of CClassLayoutNodeData, each node carrying its own children.
 */
package com.selveria.c3d.core.classlayout.base;

/**
 * The base representation of a class layout
 */
public class CClassLayoutData {

  private String name;                      /* The name of this layout */
  private String originalLayout;            /* The original layout string */
  private CClassLayoutNodeData[] baseNodes;

  /**
   * Leaves every field null until the setters fill it.
   */
  public CClassLayoutData() {
    super();
  }

  public CClassLayoutData(String name, String originalLayout, CClassLayoutNodeData[] baseNodes) {
    this.name = name;
    this.originalLayout = originalLayout;
    this.baseNodes = baseNodes;
  }

  public String getOriginalLayout() {
    return originalLayout;
  }

  public void setOriginalLayout(String originalLayout) {
    this.originalLayout = originalLayout;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  /**
   * Returns the stored array itself, so edits to its elements change this layout.
   */
  public CClassLayoutNodeData[] getBaseNodes() {
    return baseNodes;
  }

  public void setBaseNodes(CClassLayoutNodeData[] baseNodes) {
    this.baseNodes = baseNodes;
  }
}
