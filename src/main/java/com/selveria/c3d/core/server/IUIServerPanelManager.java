package com.selveria.c3d.core.server;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Description: UI server panel interface
 */
public interface IUIServerPanelManager {

    /**
     * create server panel.
     * @param server: CServer (Server)
     * @param isNewServer: boolean (new/existing server)
     * @return: JPanel (server panel)
     */
    JPanel createServerPanel(CServer server, boolean isNewServer);

    /**
     * create edit Server settins panel
     * @param btnOk: JButton (on ok click)
     * @return: JPanel (Edit server setting panel)
     */
    JPanel createEditServerSettingsPanel(JButton btnOk);

    /**
     * populate panel for certain server with different settings.
     * @param panel: Object
     * @param server: CServer
     */
    void populatePanel(Object panel, CServer server);

    /**
     * save server information
     * @param panel: Object (Server panel)
     * @return : CServer
     * @throws Exception
     */
    CServer save(Object panel) throws Exception;

    /**
     * populatePanel and save take the panel as Object, not JPanel, so the compiler cannot check
     * that it came from createServerPanel. save declares plain Exception, and ID is inlined into
     * readers.
     */
    final static String ID = "UI_SERVER_PANEL_MANAGER";

}
