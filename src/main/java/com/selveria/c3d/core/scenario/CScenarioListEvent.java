package com.selveria.c3d.core.scenario;

/**
 * Event used by the ScenarioListManager to inform IScenarioListListeners
 * about the changes in it's internal State
 */
public class CScenarioListEvent
{
   public static final int SCENARIO_ADDED = 0;
   public static final int SCENARIO_REMOVED = 1;
   public static final int SCENARIO_CHANGED = 2;
   public static final int REFRESH_SCENARIO = 3;
   
   CScenario scenario;
   int type;
   
   /**
    * Type values 0 to 3 must stay distinct. The constructor takes type before scenario and stores
    * both unchecked.
    */
   public CScenarioListEvent(int type, CScenario scenario)
   {
      this.scenario = scenario;
      this.type = type;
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
