package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.timeline.CTimelineEngineException;
import com.selveria.c3d.core.timeline.ITimelineConstants;
import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelineStateListener;

/**
 * Drives execution of a timeline object: run, step, play, skip, stop and end, with listeners for
 * engine events and state changes.
 */
public interface ITimelineEngine extends ITimelineConstants
{
  /**
   * String identifier of the engine; each service interface here defines its own ID.
   */
  public static final String ID = "TIMELINE_ENGINE";

  /**
   * @tag ScenarioTimelineStage, Execute
   * Runs and executes a ScenarioTimeline
   * @throws CTimelineEngineException
   */
  public void runTimeline(ITimelineObject timelineObject) throws CTimelineEngineException;

  /**
   * @tag TimelineStage, Step
   * Steps through the next timeline stage
   * @throws CTimelineEngineException
   */
  public void step() throws CTimelineEngineException;

  /**
   * @tag Play
   * Plays from the current position
   * @throws CTimelineEngineException
   */
  public void play() throws CTimelineEngineException;
  
  /**
   * @tag TimelineStage, Skip
   * Skips to the next TimelineStage
   * @throws CTimelineEngineException
   */
  public void skip() throws CTimelineEngineException;
  
  /**
   * @tag Stop
   * Stops the execution
   * @throws CTimelineEngineException
   */
  public void stop() throws CTimelineEngineException;

  /**
   * @tag End
   * Stops the execution and resets the state of the engine
   * @throws CTimelineEngineException
   */
  public void end() throws CTimelineEngineException;
  
  /**
   * @tag TimelineEngineListener, Add, Register
   * Adds a TimelineEngine listener which listens to events from the engine
   * @param listener
   * @return void
   */
  public void addTimelineEngineListener(ITimelineEngineListener listener);
  
  /**
   * @tag TimelineEngineListener, Remove, Unregister
   * Removes a TimelineEngineListener
   * @param listener
   * @return void
   */
  public void removeTimelineEngineListener(ITimelineEngineListener listener);

  /**
   * @tag TimelineStateListener, Add, Register
   * Adds a TimelineStateListener which listens to timeline state changes
   * @param listener
   * @return void
   */
  public void addTimelineStateListener(ITimelineStateListener listener);
  
  /**
   * @tag TimelineStateListener, Remove, Unregister
   * Removes a TimelineStateListener
   * @param listener
   * @return void
   */
  public void removeTimelineStateListener(ITimelineStateListener listener);
}
