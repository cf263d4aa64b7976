/*
 * Mutable holder for a timeline snippet's descriptive fields, parameters and timeline string, on
 * top of CAgentSpecificSnippetData. Apart from the name set at construction, each field stays null
 * until its setter is called.
 */
package selveria.c3d.core.snippet.timeline.base;

import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;

/**
 * Agent-specific data for a timeline snippet: name, caption, description, parameters and the
 * timeline string it runs.
 */
public class CTimelineSnippetData extends CAgentSpecificSnippetData
{
    private String name;
    private String caption;
    private String description;
    private CSnippetParameter[] parameters;
    private String timelineString;

    public CTimelineSnippetData(String name)
    {
        // Calls setName rather than assigning the field, so a subclass that overrides setName also
        // runs its version here.
        setName(name);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The array is stored as given, so later changes to its elements by the caller show through
     * getParameters.
     */
    public void setParameters(CSnippetParameter[] parameters)
    {
        this.parameters = parameters;
    }

    public CSnippetParameter[] getParameters()
    {
        return parameters;
    }

    public void setTimelineString(String timelineString)
    {
        this.timelineString = timelineString;
    }

    public String getTimelineString()
    {
        return timelineString;
    }
}
