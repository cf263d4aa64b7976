package selveria.c3d.core.snippet.script.agent;

import com.selveria.c3d.core.snippet.CBasicSnippetCommandInfoSerializationHandler;

/**
 * Used to handle persistence for the script snippet agent supported commands.
 */

public class CScriptSnippetCommandInfoSerialisationHandler extends CBasicSnippetCommandInfoSerializationHandler
{
}
