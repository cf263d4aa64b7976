/*
 * A command that sets its name to CreateLabelCommand when constructed, leaves initialisation to
 * CCommand.init, and gives that same fixed caption for any command info, including null, since the
 * argument is never read.
 */
package selveria.c3d.graphics.annotation.command;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;

public class CCreateLabelCommand extends CCommand
{
	public CCreateLabelCommand()
	{
		setCommandName( "CreateLabelCommand" );
	}

	@Override
	public void init() throws Exception
    {
    	super.init();
    }

	@Override
	public Object execute( CCommandInfo commandInfo ) throws CCommandException 
	{
	    return null;
	}

	@Override
	public String getCaption( CCommandInfo commandInfo ) 
	{
		return "CreateLabelCommand";
	}
}
