package com.selveria.c3d.core.sql.tablesource;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Join statement as used in the SQL from part of a select statement.
 */
@SuppressWarnings("nls")
public class CSQLJoin extends CSQLAbstractTableSource
{

   /**
    * Cross join
    */
   public static final int CROSS_JOIN = 0;
   /**
    * Inner join
    */
   public static final int INNER_JOIN = 1;
   /**
    * Left outer join
    */
   public static final int LEFT_OUTER_JOIN = 2;
   /**
    * Right outer join
    */
   public static final int RIGHT_OUTER_JOIN = 3;
   /**
    * Full outer join
    */
   public static final int FULL_OUTER_JOIN = 4;

   private CSQLView sourceView;
   /**
    * Holds TableJoin entries in the order they were added; the source view is kept apart and never
    * appears in this list.
    */
   private Vector joinList = new Vector();

   /**
    * empty constructor
    */
   public CSQLJoin()
   {
   }

   /**
    * Constructs a new CSQLJoin object.
    * 
    * @param sourceView The table or view where other tables/views are joined to
    * @param view The table or view that is joined to sourceView
    * @param joinType One of CROSS_JOIN, INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN 
    * @param joinCriteria Predicate specifying the join criteria
    */
   public CSQLJoin(CSQLView sourceView, CSQLView view, int joinType, CSQLConstraint joinCriteria)
   {
      // sourceView is only returned by getSourceView and as the first element of getViews, never
      // by getJoins.
      this.sourceView = sourceView;

      addJoin(view, joinType, joinCriteria);
   }

   /**
    * Add a table to the CSQLJoin, with the join criteria. 
    * Will be added to the end of the joins Vector.
    * 
    * @param view The table or view that is joined to sourceView
    * @param joinType One of CROSS_JOIN, INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN 
    * @param joinCriteria Predicate specifying the join criteria
    * @return The TableJoin created
    */
   public TableJoin addJoin(CSQLView view, int joinType, CSQLConstraint joinCriteria)
   {
      TableJoin newTable = new TableJoin(view, joinType, joinCriteria);
      // Duplicates are not checked, so the same view can be joined more than once.
      this.joinList.add(newTable);
      return newTable;
   }

   /**
    * Removes any jointables from this CSQLJoin having the view parameter.
    * 
    * @param view The table to be removed from the joins.
    * @return Whether at least 1 table has been removed.
    */
   public boolean removeJoinFromView(CSQLView view)
   {
      boolean allFieldsRemoved = false;
      // Walks backwards so that removing an entry does not shift the indices still to be visited;
      // every matching entry is removed, not only the first. Each join must hold a non-null view,
      // because equals is called on it.
      for(int i=joinList.size()-1; i>=0; i--)
         if(((TableJoin)joinList.elementAt(i)).getView().equals(view))
         {
            joinList.remove(i);
            allFieldsRemoved = true;
         }
      return allFieldsRemoved;
   }

   /**
    * Returns the CSQLView that this is joined to
    * 
    * @return CSQLView that this is joined to
    */
   public CSQLView getSourceView()
   {
      return sourceView;
   }

   /**
    * Returns the array of CSQLViews joined together
    * 
    * @return The array of CSQLViews joined together
    * */
   public CSQLView[] getViews()
   {
      // The source view comes first, followed by the joined views in insertion order. For example,
      // source A with joins B and C gives [A, B, C]. After the empty constructor the first element
      // is null.
      Vector views = new Vector(10, 4);
      views.add(sourceView);
      for(Enumeration e=joinList.elements(); e.hasMoreElements(); )
         views.add(((TableJoin)e.nextElement()).getView());
      
      CSQLView[] returnVal = new CSQLView[views.size()];
      views.copyInto(returnVal);
      return returnVal;
   }
   /**
    * Returns the array of TableJoin
    * @return The array of TableJoin; sourceView cannot be obtained here
    * */
   public TableJoin[] getJoins()
   {
      // The array is new on each call, so changing it leaves the join list alone, but the
      // TableJoin objects are shared and edits to them change this join.
      Vector tables = new Vector(10, 4);
      for(Enumeration e=joinList.elements(); e.hasMoreElements(); )
         tables.add(e.nextElement());
      
      TableJoin[] returnVal = new TableJoin[tables.size()];
      tables.copyInto(returnVal);
      return returnVal;
   }
   /**
    * Returns the TableJoin containing the specified view
    * @param view The table to be searched for
    * @return The TableJoin if found, null otherwise
    */
   public TableJoin getJoin(CSQLView view)
   {
      for(Enumeration e=joinList.elements(); e.hasMoreElements(); )
      {
         TableJoin join = (TableJoin)e.nextElement();
         // Only the first matching join is returned, even if the view was joined more than once.
         if(join.getView().equals(view))
            return join;
      }
      return null;
   }

   public boolean removeTableJoin(TableJoin tableJoin){
      // TableJoin does not override equals, so only this very instance is removed, not another
      // entry holding the same view.
      return joinList.remove(tableJoin);
   }

   /**
    * This class contains a view, join type, and join constraint.
    * Used as an internal class for CSQLJoin.
    *
    */
   public class TableJoin{
      /**
       * This is a non-static inner class, so every instance is tied to an enclosing CSQLJoin.
       */
      private CSQLView table;
      private int type;
      private CSQLConstraint constraint;
      /**
       * Constructs a new TableJoin object.
       * @param table The table or view that is joined to sourceView
       * @param type One of CROSS_JOIN, INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN 
       * @param constraint Predicate specifying the join criteria
       */
      public TableJoin(CSQLView table, int type, CSQLConstraint constraint){
         this.table = table;
         // The type is stored as given and is not checked against the join constants.
         this.type = type;
         this.constraint = constraint;
      }

      /**
       * Returns the view in this object
       * @return The view in this object
       */
      public CSQLView getView(){
         return this.table;
      }

      /**
       * Sets the internal CSQLView to the param
       * @param newView The new view to replace the old
       */
      public void setTable(CSQLView newView){
         this.table = newView;
      }
      /**
       * Returns the type of join
       * @return One of CROSS_JOIN, INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN 
       */
      public int getType(){
         return this.type;
      }

      /**
       * Sets the type of join
       * @param newType One of CROSS_JOIN, INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN 
       */
      public void setType(int newType){
         this.type = newType;
      }

      /**
       * Returns the predicate for this join
       * @return The predicate for this join
       */
      public CSQLConstraint getConstraint(){
         return this.constraint;
      }

      /**
       * Sets the predicate for this join
       * @param newConstraint The predicate for this join
       */
      public void setConstraint(CSQLConstraint newConstraint){
         this.constraint = newConstraint;
      }
   }

}
