package selveria.c3d.core.timeline.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import selveria.c3d.core.session.CSessionManager;

import org.junit.Test;

public class CTimelineObjectIMPTest
{
  @Test
  public void addedStageKeepsDescriptionAndCommandInfoApartInTheTimelineData()
  {
    CTimelineData data = new CTimelineData();
    CTimelineObjectIMP timeline = new CTimelineObjectIMP(data);
    timeline.setContext(new CSessionManager());

    CTimelineStageIMP stage = (CTimelineStageIMP) timeline.addTimelineStage("stage1", "Move the door", "<commandinfo/>");

    assertEquals("Move the door", stage.getDescription());
    assertEquals("<commandinfo/>", stage.getCommandInfoString());
    assertEquals(1, data.getTimelineStages().size());
    assertSame(stage.timelineStageData, data.getTimelineStages().get(0));
  }

  @Test
  public void aClonedStageIsRenamedApartFromItsOriginal()
  {
    CTimelineObjectIMP timeline = new CTimelineObjectIMP(new CTimelineData());
    timeline.setContext(new CSessionManager());
    CTimelineStageIMP stage = (CTimelineStageIMP) timeline.addTimelineStage("stage1", "Move the door", "<commandinfo/>");

    stage.cloneTimelineStage().setName("stage2");

    assertEquals("stage1", stage.getName());
  }
}
