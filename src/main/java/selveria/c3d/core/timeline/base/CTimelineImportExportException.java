/*
 * Thrown by ITimelineImportExportManager's import and export methods; adds nothing to CException.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.exception.CException;

public class CTimelineImportExportException extends CException
{
  public CTimelineImportExportException()
  {
  }
}
