/*
 * Thrown by ITimelineObjectHandler's marshall and unmarshall methods; adds nothing to CException.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.exception.CException;

public class CTimelineObjectHandlerException extends CException
{
  public CTimelineObjectHandlerException()
  {
  }
}
