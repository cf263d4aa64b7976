package com.selveria.c3d.core.uicommand;

/**
 * A change of a UI command's state, handed to IUICommandStateListener. Nothing in the code reads
 * any member of it yet.
 */
public class CUICommandStateEvent
{
}
