/*
 * A command that sets its name to EditPinAnnotationCommand when constructed, leaves initialisation
 * to CCommand.init, and returns CEditPinAnnotationCommand as its caption for any command info,
 * since the argument is never read.
 */
package selveria.c3d.graphics.annotation.command;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;

public class CEditPinAnnotationCommand extends CCommand
{
	public CEditPinAnnotationCommand()
	{
		setCommandName( "EditPinAnnotationCommand" );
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
		return "CEditPinAnnotationCommand";
	}
}
