/*
 * Notification given to ISnippetManagerListener, pairing a snippet with whether it was added or
 * removed.
 */
package com.selveria.c3d.core.snippet;

public class CSnippetManagerEvent {
    public final static int SNIPPET_ADDED = 0;
    public final static int SNIPPET_REMOVED = 1;

    private CSnippet snippet;
    private int type;

    /**
     * eventType is stored without checking, so values other than the two constants pass through
     * unchanged.
     */
    public CSnippetManagerEvent(int eventType, CSnippet snippet) {
	this.type = eventType;
	this.snippet = snippet;
    }

    public int getType() {
        return type;
    }

    public CSnippet getSnippet() {
	return snippet;
    }
}
