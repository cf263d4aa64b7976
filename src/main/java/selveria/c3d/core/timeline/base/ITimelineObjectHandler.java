/*
 * Creates empty timeline objects and converts them to and from a string form, failing with
 * CTimelineObjectHandlerException.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.timeline.ITimelineObject;

public interface ITimelineObjectHandler
{
  public final static String ID="TIMELINE_OBJECT_HANDLER";

  public ITimelineObject newTimelineObject();
  public String marshallTimelineObject(ITimelineObject object)throws CTimelineObjectHandlerException;
  public ITimelineObject unmarshallTimelineObject(String buffer)throws CTimelineObjectHandlerException;
}
