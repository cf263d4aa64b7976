/*
 * Wraps snippet removal as a named command, in the same shape as the create command. init looks up
 * the snippet manager in the context and throws if it is absent. execute takes the SNIPPET
 * parameter and returns whatever the manager's removeSnippet returns. getCaption labels the
 * command from that snippet. init must run before execute.
 */
package selveria.c3d.core.snippet.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.ISnippetManager;

public class CRemoveSnippetCommand extends CCommand {

    /**
     * Context handle set by init and resolved through getObject each time execute runs.
     */
    IContextObject snippetManager;

    public CRemoveSnippetCommand() {
        this.setCommandName("RemoveSnippet");
    }

    public void init() throws Exception {
        super.init();

        // Without this entry, init throws CObjectMissingException naming "Snippet Manager", and
        // the command cannot be used.
        snippetManager = getContextObject("SNIPPET_MANAGER");

        if (snippetManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("Snippet Manager");
            throw coe;
        }

    }

    public Object execute(CCommandInfo cmdInfo) throws CCommandException {

        CCommandException cce = new CCommandException();

        // The parameter is cast directly; a null value is rejected below with the "Invalid or
        // missing snippet" message.
        CSnippet snippet = (CSnippet) cmdInfo.getParameter("SNIPPET");

        if (snippet == null) {
            cce.setMessage(CI18n.getString("Invalid or missing snippet"));
            throw cce;
        }

        try {
            // Manager failures are rethrown as CCommandException with the original exception
            // attached as the previous exception.
            return ((ISnippetManager) snippetManager.getObject()).removeSnippet(snippet);
        }

        catch (Exception e) {
            cce.setMessage(CI18n.getString("Error removing snippet"));
            cce.setPreviousException(e);
            throw cce;
        }

    }

    public String getCaption(CCommandInfo cmdInfo) {
        if (cmdInfo == null) {
            return null;
        }

        // A null or empty caption falls back to the snippet name; name "Header" yields "Delete
        // Snippet [{0}]" with Header as the argument, and a null name yields plain "Delete
        // Snippet".
        String caption = ((CSnippet) cmdInfo.getParameter("SNIPPET")).getCaption();

        if (caption == null || caption.equals(""))
            caption = ((CSnippet) cmdInfo.getParameter("SNIPPET")).getName();

        if (caption == null)
            return CI18n.getString("Delete Snippet");
        else
            return CI18n.getString("Delete Snippet [{0}]", caption);

    }
}
