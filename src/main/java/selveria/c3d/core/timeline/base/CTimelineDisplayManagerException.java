/*
 * A CException subtype with no added state or behavior.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.exception.CException;

public class CTimelineDisplayManagerException extends CException
{
  public CTimelineDisplayManagerException()
  {
  }
}
