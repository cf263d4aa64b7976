/*
 * Wraps snippet creation as a named command. init looks up the snippet manager in the context and
 * fails if it is absent. execute reads the SNIPPET_DATA parameter and passes it to the manager's
 * createSnippet. getCaption builds a localized label from the same parameter. init must run before
 * execute, because execute relies on the manager field that init sets.
 */
package selveria.c3d.core.snippet.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.ISnippetManager;

public class CCreateSnippetCommand extends CCommand {

    /**
     * Context handle set by init; the manager itself is fetched through getObject on every
     * execute.
     */
    IContextObject snippetManager;

    public CCreateSnippetCommand() {
        this.setCommandName("CreateSnippet");
    }

    public void init() throws Exception {
        super.init();

        // A missing entry stops initialization with a CObjectMissingException named "Snippet
        // Manager", so after a successful init execute never sees a null handle.
        snippetManager = getContextObject("SNIPPET_MANAGER");

        if (snippetManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("Snippet Manager");
            throw coe;
        }

    }

    public Object execute(CCommandInfo cmdInfo) throws CCommandException {

        // One exception object is built up front and reused for both the missing-parameter case
        // and the failed-create case.
        CCommandException cce = new CCommandException();

        CSnippetData snippetData = (CSnippetData) cmdInfo.getParameter("SNIPPET_DATA");

        if (snippetData == null) {
            cce.setMessage(CI18n.getString("Missing Snippet Data"));
            throw cce;
        }

        try {
            // Any exception from the cast or the manager is wrapped, with the original kept as the
            // previous exception.
            return ((ISnippetManager) snippetManager.getObject()).createSnippet(snippetData);
        }

        catch (Exception e) {
            cce.setMessage(CI18n.getString("Error creating snippet"));
            cce.setPreviousException(e);
            throw cce;
        }

    }

    public String getCaption(CCommandInfo cmdInfo) {
        if (cmdInfo == null) {
            return null;
        }

        // Falls back from caption to name when caption is null or empty; caption "" with name
        // "Logo" passes Logo as the argument of the "Create Snippet [{0}]" pattern, while caption
        // and name both null give plain "Create Snippet".
        String caption = ((CSnippetData) cmdInfo.getParameter("SNIPPET_DATA")).getCaption();

        if (caption == null || caption.equals(""))
            caption = ((CSnippetData) cmdInfo.getParameter("SNIPPET_DATA")).getName();

        if (caption == null)
            return CI18n.getString("Create Snippet");
        else
            return CI18n.getString("Create Snippet [{0}]", caption);

    }
}
