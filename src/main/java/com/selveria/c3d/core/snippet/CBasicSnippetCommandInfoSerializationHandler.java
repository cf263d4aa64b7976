/*
 * Lets the command info handler ask whether decryption should stop for a serialized command info
 * string. init looks up the context object named COMMAND_INFO_HANDLER and fails if it is absent.
 * postInit then registers this handler with it, so init must succeed first. stopDecryption parses
 * the string as XML, takes the first String child whose name attribute is COMMAND_NAME, and
 * returns true only when its text is CreateSnippet, ignoring case.
 */
package com.selveria.c3d.core.snippet;

import selveria.c3d.core.common.utils.xml.CXMLUtilities;

import com.selveria.c3d.core.command.info.ICommandInfoHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.serialization.ICommandInfoSerializationHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CBasicSnippetCommandInfoSerializationHandler extends CAppObject implements ICommandInfoSerializationHandler {

    private IContextObject commandInfoHandler;

    /**
     * Looking the handler up here, not in postInit, lets a missing handler abort initialization
     * before postInit dereferences it.
     */
    @Override
    public void init() throws Exception {
        super.init();
        commandInfoHandler = this.getContextObject("COMMAND_INFO_HANDLER");
        if (commandInfoHandler == null) {
            CObjectMissingException oe = new CObjectMissingException();
            oe.setObjectName("Command Info Handler");
            throw oe;
        }
    }

    @Override
    public void postInit() throws Exception {
        // Registration depends on the commandInfoHandler field set in init; without a successful
        // init this line would dereference null.
        super.postInit();
        ((ICommandInfoHandler)commandInfoHandler.getObject()).registerCommandInfoSerializationHandler(this);
    }

    @Override
    public boolean stopDecryption(String strCommandInfo) {
        // Null input, unparsable XML, a missing root element or a missing COMMAND_NAME entry all
        // give false rather than an exception.
        if (strCommandInfo == null) {
            return false;
        }
        try {
            Object obj = CXMLUtilities.stringToXML(strCommandInfo);
            Element objectElement = null;
            // stringToXML may return an Element or a whole Document; a Document is reduced to its
            // root element, and any other result returns false.
            if (obj instanceof Element) {
                objectElement = (Element)obj;
            } else if (obj instanceof Document) {
                objectElement = ((Document) obj).getDocumentElement();
            }
            if (objectElement == null) {
                return false;
            }
            // Only direct children of the root are scanned, so a deeper COMMAND_NAME is not found;
            // the tag match ignores case, but the name attribute must match exactly.
            NodeList nl = objectElement.getChildNodes();
            String commandName = null;
            for (int i = 0; i < nl.getLength(); i++) {
                // <String name="COMMAND_NAME">
                if (nl.item(i) instanceof Element) {
                    Element element = (Element) nl.item(i);
                    if (element.getTagName().equalsIgnoreCase("String")) {
                        if (element.getAttribute("name").equals("COMMAND_NAME")) {
                            commandName = element.getTextContent();
                            // The first match wins, so later duplicate COMMAND_NAME entries are
                            // ignored.
                            break;
                        }
                    }
                }
            }
            // The text is compared untrimmed, so for example createsnippet returns true, while the
            // same text with a leading space returns false.
            if (commandName == null) {
                return false;
            }
            // Decryption stops only for CreateSnippet commands.
            if (commandName.equalsIgnoreCase("CreateSnippet")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
