package com.selveria.c3d.core.timeline;

/**
 * All four operations return void and declare no checked exception, so callers get neither a
 * result nor an error through the signature. updateTimeline deletes and re-adds, so everything
 * stored under the timeline id is replaced rather than merged.
 */
public interface ITimelineUtilityManager {

	//Utility manager id
	public static final String ID = "TIMELINE_UTILITY_MANAGER";

	/**
	 * Imports a new timeline. 
	 * The imported timeline and parent, if not null, have to exist in database and have the correct structure. 
	 * 
	 * @param importFileName XML file name
	 * @param timelineIdPrefix Ask for timeline id prefixes
	 * @param overwriteIfExists Ask if doesn't exist, create
	 */
	abstract public void importTimeline(String importFileName, String timelineIdPrefix, boolean overwriteIfExists);
	
	
	/**
	 * Imports a new timeline.
	 * The imported timeline must have parent, and the new parent timeline have to exist in database and have the correct structure. 
	 * 
	 * @param importFileName XML file name
	 * @param timelineIdPrefix Ask for timeline id prefixes
	 * @param parentTimelineId Parent timeline id reference
	 * @param overwriteIfExists Ask if doesn't exist, create
	 */
	abstract public void importTimelineWithParent(String importFileName, String timelineIdPrefix, String parentTimelineId, boolean overwriteIfExists);
	
	/**
	 * Deletes all timeline elements that depend on timeline
	 * 
	 * @param timelineId Timeline id
	 * @param deleteTimelineFromDb Delete timeline from database
	 */
	abstract public void deleteTimeline(String timelineId, boolean deleteTimelineFromDb);	

	
	/**
	 * Updates the timeline with new data. Deletes everything on timeline id and adds the timeline 
	 * 
	 * @param fileName File name
	 * @param timelineId Timeline id
	 * @param overwriteIfExists Ask if doesn't exist, create
	 */
	abstract public void updateTimeline(String fileName, String timelineId, boolean overwriteIfExists);	

}
