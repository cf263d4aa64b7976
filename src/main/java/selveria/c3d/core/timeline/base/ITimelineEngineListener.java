/*
 * Callbacks that report timelines being added, removed or executed, the cursor position within a
 * timeline, and stage additions, removals, skips and state changes.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelineStage;

/**
 * <p>
 * <code>ITimelineEngineListener</code> listens to timeline engine events
 */
public interface ITimelineEngineListener
{
  /**
   * State values passed to stageChanged: 0 not run, 1 running, 2 done.
   */
  public static final int STAGE_EXECUTED=2;
  public static final int STAGE_EXECUTING=1;
  public static final int STAGE_NOT_EXECUTED=0;

  public void removeAllTimelines();
  public void timelineAdded(ITimelineObject timelineObject, boolean selected, boolean edit);
  public void timelineRemoved(ITimelineObject timelineObject);
  public void timelineExecuted(ITimelineObject timelineObject);
  
  public void cursorAt(ITimelineObject timelineObject, int index);

  public void stageAdded(ITimelineStage stage, boolean edit);
  public void stageRemoved(ITimelineStage stage);
  public void stageSkipped(ITimelineStage stage);

  public void stageChanged(ITimelineStage stage, int state);

}
