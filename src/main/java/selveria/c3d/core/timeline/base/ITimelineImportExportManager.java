/*
 * Imports timelines from a file or a directory into a scenario, and exports one or many timelines
 * to a file or directory, throwing CTimelineImportExportException on failure.
 */
package selveria.c3d.core.timeline.base;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.timeline.ITimelineObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public interface ITimelineImportExportManager
{
  public static final String ID = "TIMELINE_IMPORT_EXPORT";
  /**
   * These option labels are localized through CI18n once, when the interface is first loaded, so
   * they keep the text of the locale in effect then; compare against these constants rather than
   * literal strings.
   */
  public static final String DELETE_REPLACE = CI18n.getString("Delete And Replace");
  public static final String DELETE =CI18n.getString("Delete");
  public static final String REPLACE_STAGES =CI18n.getString("Replace Stages");
  public static final String DO_NOT_REPLACE = CI18n.getString("Do Not Replace");

  void importTimeline(CScenario scenario, String filePath, boolean overWrite) throws CTimelineImportExportException;
  void importTimelineWithParent(CScenario scenario, String filePath) throws CTimelineImportExportException;
  void importTimelines(String dirPath, Properties fileProperties) throws CTimelineImportExportException;

  void exportTimeline(ITimelineObject timeline, String filePath) throws CTimelineImportExportException;
  void exportTimelines(ITimelineObject[] timelines, String parentTimeline, String dirPath, HashMap<String, ArrayList<String>> conflictTimelines)
      throws CTimelineImportExportException;
}
