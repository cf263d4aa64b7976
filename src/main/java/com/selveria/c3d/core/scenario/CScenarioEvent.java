/*
 * Carries an int event type and the affected scenario to scenario listeners. Most types come in
 * PRE_x, x and POST_x triples numbered base, base plus one and base plus two, each triple starting
 * at a multiple of ten; PROJECT, DEFAULT and RUNTIME share the block starting at 70.
 */
package com.selveria.c3d.core.scenario;

/**
 * Propagate the Change of an Scenario
 */
public class CScenarioEvent
{

   public static final int PRE_OPENED = 0;
   public static final int OPENED = 1;
   public static final int POST_OPENED = 2;
   
   public static final int PRE_BLANK = 10;
   public static final int BLANK = 11;
   public static final int POST_BLANK = 12;
   
   public static final int PRE_RECALCED = 20;
   public static final int RECALCED = 21;
   public static final int POST_RECALCED = 22;
   
   public static final int PRE_SAVED = 40;
   public static final int SAVED = 41;
   public static final int POST_SAVED = 42;
   
   public static final int PRE_CLOSED = 30;
   public static final int CLOSED = 31;
   public static final int POST_CLOSED = 32;
   
   public static final int PRE_DEBUG = 50;
   public static final int DEBUG = 51;
   public static final int POST_DEBUG = 52;
   
   /**
    * CScenarioToolbarManager uses this block for its three open requests, which carry no scenario.
    */
   public static final int PROJECT = 70;
   public static final int DEFAULT = 71;
   public static final int RUNTIME = 72;
   
   public static final int PRE_STOPPED = 60;
   public static final int STOPPED = 61;
   public static final int POST_STOPPED = 62;

   // the type of this event
   int type;
   // this is the scenario for which the change occurs.
   CScenario scenario;

   /**
    * t is not checked against the constants, and c may be null, as CScenarioToolbarManager passes
    * it.
    */
   public CScenarioEvent(int t, CScenario c)
   {
      type  = t;
      scenario = c;
   }

   public int getType()
   {
      return type;
   }

   public CScenario getScenario()
   {
      return scenario;
   }
}
