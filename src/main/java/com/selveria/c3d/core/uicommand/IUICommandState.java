/*
 * Read-only view of one UI command, giving its name, key, display name and its visibility,
 * enablement, selection and toggle flags, with add and remove methods for listeners to its state
 * changes.
 */
package com.selveria.c3d.core.uicommand;

public interface IUICommandState {

	public String getUICommandName();

	public String getUICommandKey();

	public String getDisplayName();

	public boolean isVisible();

	public boolean isEnabled();

	public boolean isSelected();

	public boolean canBeToggled();

	public boolean enabledBothModes();

	public void addUICommandStateListener(IUICommandStateListener uiCommandStateListener);

	public void removeUICommandStateListener(IUICommandStateListener uiCommandStateListener);
}
