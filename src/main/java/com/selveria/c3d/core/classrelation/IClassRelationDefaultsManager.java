package com.selveria.c3d.core.classrelation;

import selveria.c3d.core.classrelation.base.CClassRelationDefaultsData;
import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.defaults.classrelations.CClassRelationDefaultsManagerException;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.updatecontainer.CUpdateContainerTemplate;

/**
 * Interface to be implemented by objects that aim to control and manage class relations
 * defaults definitions.
 */
public interface IClassRelationDefaultsManager extends IExportableManager<CClassRelation, CClassRelationDefaultsData> {

  /**
   * The globally unique identifier for this manager.
   */
  public static final String ID = "CLASS_RELATION_DEFAULTS_MANAGER";

  /**
   * Gets all of the defaults data currently setup.
   *
   * @return
   */
  public CClassRelationDefaultsData[] getClassRelationDefaultsData();

  /**
   * Gets the defaults data for a given relation.
   *
   * @param relationName
   *
   * @return
   */
  public CClassRelationDefaultsData getClassRelationDefaultsData(String relationName);

  /**
   * Gets the default table for a given relation.
   *
   * @param relation
   *
   * @return
   */
  public ITable getDefaultRelationTable(CClassRelation relation);

  /**
   * Verifies if a given relation has an associated SQL table or, in other words, if the relation
   * was created in a new SQL table or on top of an already existing SQL table.
   *
   * @param relation
   *
   * @return
   */
  public boolean hasNewSQLTable(CClassRelation relation);

  /**
   * Sets the default table for a given relation.
   *
   * @param relation
   * @param table
   * @param hasNewSQLTable
   *
   * @throws CClassRelationDefaultsManagerException
   */
  public void setDefaultRelationTable(CClassRelation relation, ITable table, boolean hasNewSQLTable) throws CClassRelationDefaultsManagerException;

  /**
   * Gets the default template for a given relation.
   *
   * @param relation
   *
   * @return
   */
  public CUpdateContainerTemplate getDefaultRelationTemplate(CClassRelation relation);

  /**
   * Sets a default template for a given relation.
   *
   * @param relation
   * @param template
   *
   * @throws CClassRelationDefaultsManagerException
   */
  public void setDefaultRelationTemplate(CClassRelation relation, CUpdateContainerTemplate template) throws CClassRelationDefaultsManagerException;
}
