/*
 * Timeline object that adds a readable and writable description and a writable name.
 */
package com.selveria.c3d.core.snippet;

import com.selveria.c3d.core.timeline.ITimelineObject;

public interface CSnippetTimeline extends ITimelineObject {
    public void setDescription(String description);
    public String getDescription();
    public void setName(String name);
}
