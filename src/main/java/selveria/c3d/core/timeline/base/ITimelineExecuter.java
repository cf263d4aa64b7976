package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.snippet.CSnippetParameter;

public interface ITimelineExecuter
{
  /**
   * Identifier of this service; runTimeline takes the timeline as a string, not as a timeline
   * object.
   */
  public final static String ID="TIMELINE_EXECUTER";

  /**
   * @tag Timeline, Execute
   * Runs and executes a Timeline
   * @param timeline The timeline which is executed.
   * @param attachedObjects attached objects .
   * @param objects return object need.
   * @return Object.
   * @throws CTimelineExecuterException
   */
  public Object runTimeline(String timeline, CSnippetParameter[] attachedObjects, Object[][] objects)throws CTimelineExecuterException;
}
