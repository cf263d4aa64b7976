package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.exception.CException;

/**
 * Holds information that trigger when (an) exception(s) occured during
 * Timeline executing process.
 */
public class CTimelineExecuterException extends CException
{
  /**
   * Only a no-argument constructor; a message is set afterwards on the CException.
   */
  public CTimelineExecuterException()
  {
  }
}
