/*
 * Abstract scenario whose subclasses supply its key, reference id, name, description, parent
 * scenario and flags; only the close-timeline flag has a setter, and toString returns getName.
 */
package com.selveria.c3d.core.scenario;

public abstract class CScenario
{

   @Override
   public String toString()
   {
      return getName();
   }
   
   public abstract String getScenarioReferenceID();
   
   public abstract String getKey();
   
   public abstract String getName();
   
   public abstract String getDescription();
   
   public abstract boolean isStatic();
   
   public abstract CScenario getParentScenario();
   
   public abstract boolean isToBeRecalced();
   
   public abstract boolean isCloseTimeline();
   
   public abstract void setCloseTimeline(boolean aCloseTimeline);

   public abstract boolean isUseObjects();
}
