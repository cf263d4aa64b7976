/*
 * Both operations take a CScenario and may throw CProjectOpenTimelineHelperException; opening also
 * takes three state flags and a context identifier.
 */
package com.selveria.c3d.core.scenario;

/**
 * Timeline Management for Opening and Deleting Scenario Timelines
 */
public interface IProjectOpenTimelineHelper {
    String ID = "OPEN_TIMELINE_HELPER";

    public void openTimeline(
        CScenario scenario,
        boolean isProjectOpen,
        boolean immediateRecalc,
        boolean isImportWizardOpen,
        String contextIdentifier)
        throws CProjectOpenTimelineHelperException;

    public void deleteTimeline(CScenario scenario) throws CProjectOpenTimelineHelperException;
}
