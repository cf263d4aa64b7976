package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.command.info.CCommandInfo;

/**
 * Interface from timeline stages
 */
public interface ITimelineStage {

  /**
   * Get name stage
   * 
   * @return Name stage
   */  
  abstract public String getName();
  
  /**
   * Get description stage
   * 
   * @return Description stage
   */  
  abstract public String getDescription();
  
  /**
   * Get command info stage
   * 
   * @return CommandInfo stage
   */  
  abstract public CCommandInfo getCommandInfo();
  
  /**
   * Get parent timeline of the stage
   * 
   * @return Parent timeline
   */
  abstract public ITimelineObject getParentTimeline();
  
	/**
	 * These setters pair with getName, getDescription and getCommandInfo. getParentTimeline has no
	 * setter in this interface.
	 */
	abstract public void setName(String name);

	abstract public void setDescription(String description);
	
	abstract public void setCommandInfo(CCommandInfo commandInfo);
  
}
