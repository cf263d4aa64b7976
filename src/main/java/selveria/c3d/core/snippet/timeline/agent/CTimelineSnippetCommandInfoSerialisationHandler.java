/*
 * Serialises command info for timeline snippets by reusing the basic snippet handler unchanged.
 */
package selveria.c3d.core.snippet.timeline.agent;

import com.selveria.c3d.core.snippet.CBasicSnippetCommandInfoSerializationHandler;

public class CTimelineSnippetCommandInfoSerialisationHandler
    extends CBasicSnippetCommandInfoSerializationHandler
{
    public CTimelineSnippetCommandInfoSerialisationHandler()
    {
        super();
    }
}
