/*
 * Names the property key under which a snippet stores its timeline text.
 */
package selveria.c3d.core.snippet.timeline.base;

public interface ITimelineSnippetPropertyTypes{
    public static final String TIMELINE_STRING = "TIMELINE_STRING";
}
