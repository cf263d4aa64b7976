package com.selveria.c3d.core.classrelation;

import selveria.c3d.core.classrelation.base.CClassRelationData;
import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Interface to be implemented by objects implementing the logic for the management of
 * relations among the defined C3D classes.
 */
public interface IClassRelationManager extends IExportableManager<CClassRelation, CClassRelationData> {

  /**
   * The globally unique identifier for this manager.
   */
  public static final String ID = "CLASS_RELATION_MANAGER";

  /**
   * Creates a relation given the source class, the source primary key expression and the destination class view.
   *
   * @param name The name with which to refer to the relation.
   * @param sourceClass The source class.
   * @param sourcePKExpression The source primary key expression.
   * @param destinationClassView The destination class view.
   *
   * @return The newly created relation.
   *
   * @throws CClassRelationManagerException
   */
  public CClassRelation createRelation(String name, CClass sourceClass, CSQLExpression sourcePKExpression, CClassView destinationClassView) throws CClassRelationManagerException;

  /**
   * Creates a relation given the source class, the source primary key expression, the destination class
   * and the destination primary key expression.
   *
   * @param name The name with which to refer to the relation.
   * @param sourceClass The source class.
   * @param sourcePKExpression The source primary key expression.
   * @param destinationName The name on the destination side.
   * @param destinationClass The destination class.
   * @param destinationPKExpression The destination primary key expression.
   *
   * @return The newly created relation.
   *
   * @throws CClassRelationManagerException
   */
  public CClassRelation createRelation(String name, CClass sourceClass, CSQLExpression sourcePKExpression, String destinationName, CClass destinationClass, CSQLExpression destinationPKExpression) throws CClassRelationManagerException;

  /**
   * Creates a relation given the source class view, the destination class and destination primary key expression.
   *
   * @param name The name with which to refer to the relation.
   * @param sourceClassView The source class view.
   * @param destinationClass The destination class.
   * @param destinationPKExpression The destination primary key expression.
   *
   * @return The newly created relation.
   *
   * @throws CClassRelationManagerException
   */
  public CClassRelation createRelation(String name, CClassView sourceClassView, CClass destinationClass, CSQLExpression destinationPKExpression) throws CClassRelationManagerException;

  /**
   * Creates a relation given the source class view, the destination class view and a constraint expression.
   *
   * @param name The name with which to refer to the relation.
   * @param sourceClassView The source class view.
   * @param destinationClassView The destination class view.
   * @param unmaskedSourcePKConstraintExpression The unmasked source primary key constraint expression.
   *
   * @return The newly created relation.
   *
   * @throws CClassRelationManagerException
   */
  public CClassRelation createRelation(String name, CClassView sourceClassView, CClassView destinationClassView, CSQLConstraint unmaskedSourcePKConstraintExpression) throws CClassRelationManagerException;

  /**
   * Creates a relation given the source class view and its constraint, and the destination class view and its constraint.
   *
   * @param name The name with which to refer to the relation.
   * @param sourceClassView The source class view.
   * @param sourceConstraint The source constraint expression.
   * @param destinationName The name on the destination side.
   * @param destinationClassView The destination class view.
   * @param destinationConstraint The destination constraint expression.
   *
   * @return The newly created relation.
   *
   * @throws CClassRelationManagerException
   */
  public CClassRelation createRelation(String name, CClassView sourceClassView, CSQLConstraint sourceConstraint, String destinationName, CClassView destinationClassView, CSQLConstraint destinationConstraint) throws CClassRelationManagerException;

  /**
   * Creates a relation given the existing relation to be inherited and the new relation name.
   *
   * @param inheritedRelationName
   * @param newRelationName
   *
   * @return The newly created relation.
   *
   * @throws CClassRelationManagerException
   */
  public CClassRelation createRelation(String inheritedRelationName, String newRelationName) throws CClassRelationManagerException;

  /**
   * Removes a given relation from the currently handled set
   * of relations.
   *
   * @param relation The relation to remove.
   *
   * @throws CClassRelationManagerException
   */
  public void removeRelation(CClassRelation relation) throws CClassRelationManagerException;

  /**
   * Searches for all the relations whose source is the passed class.
   *
   * @param whereClause The where clause to process.
   * @param sourceClass
   *
   * @return
   */
  public CClassRelation[] findRelationsFromClass(String whereClause, CClass sourceClass);

  /**
   * Searches for all the relations whose destination is the passed class.
   *
   * @param whereClause The where clause to process.
   * @param destinationClass
   *
   * @return
   */
  public CClassRelation[] findRelationsToClass(String whereClause, CClass destinationClass);

  /**
   * Finds relations according to the passed WHERE clause.
   *
   * @param whereClause The where clause to process.
   *
   * @return The relations found.
   */
  public CClassRelation[] findRelations(String whereClause);

  /**
   * Finds a single relation according to the passed WHERE clause, source and destination classes.
   *
   * @param whereClause The where clause to process.
   * @param sourceClass The source class of the relation.
   * @param destinationClass The destination class of the relation.
   *
   * @return The relation found.
   */
  public CClassRelation findRelation(String whereClause, CClass sourceClass, CClass destinationClass);

  /**
   * Finds all available relations
   *
   * @return The relations found.
   */
  public CClassRelation[] findAllRelations();

  /**
   * Searches for a relation according to the passed WHERE clause and the names of the source and destination classes.
   *
   * @param whereClause The where clause to process.
   * @param sourceClassName The name of the relation source class.
   * @param destinationClassName The name of the relation destination class.
   *
   * @return The relation found.
   */
  public CClassRelation findRelation(String whereClause, String sourceClassName, String destinationClassName);

  /**
   * Finds all the relations between a source class and a destination class.
   *
   * @param sourceClass The source class.
   * @param destinationClass The destination class.
   *
   * @return The set of relations found.
   */
  public CClassRelation[] findRelations(CClass sourceClass, CClass destinationClass);

  /**
   * Adds a class relation manager listener.
   *
   * @param listener
   */
  public void addClassRelationManagerListener(IClassRelationManagerListener listener);

  /**
   * Removes a class relation manager listener.
   *
   * @param listener
   */
  public void removeClassRelationManagerListener(IClassRelationManagerListener listener);

  /**
   * Sets the propagation of the class relation related events.
   *
   * @param propagate
   */
  public void setPropagateEventsFired(boolean propagate);

  /**
   * Gets a boolean representing if the class relation related events are propagated or not.
   *
   * @return
   */
  public boolean propagateEventsFired();

  /**
   * States if the used relation table is from the relation destination class.
   *
   * @param relation The relation for which the query is to be done.
   *
   * @return As per description.
   */
  public boolean isRelationTableFromDestinationClass(CClassRelation relation);

  /**
   * States if the used relation table is from one of the source classes.
   *
   * @param relation The relation for which the query is to be done.
   *
   * @return As per description.
   */
  public boolean isRelationTableFromSourceClass(CClassRelation relation);

  /**
   * States if the used relation table is from a different table than
   * the one that is available in the source/destination classes.
   *
   * @param relation The relation for which the query is to be done.
   *
   * @return As per description.
   */
  public boolean isRelationTableFromOtherTable(CClassRelation relation);

}
