/*
 * Command exception subtype for UI commands that adds no members of its own.
 */
package com.selveria.c3d.core.uicommand;

import com.selveria.c3d.core.command.CCommandException;

public class CUICommandException extends CCommandException {
}
