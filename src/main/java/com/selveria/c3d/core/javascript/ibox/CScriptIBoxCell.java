package com.selveria.c3d.core.javascript.ibox;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Represents one cell of an iBox, either a regular cell or a group.
 */
public abstract class CScriptIBoxCell{
	/**
	 * Colour and icon use AWT and Swing types, so cells carry UI objects rather than plain values.
	 */
	public abstract Color getBackgroundColor();

	public abstract int getColumnIndex();

	public abstract String getColumnName();

	public abstract Icon getIcon();

	public abstract int getRowIndex();

	public abstract String getText();

	/**
	 * A group cell and a regular cell share this type. Check isGroup before treating the text as
	 * row data.
	 */
	public abstract boolean isGroup();

	public abstract boolean isSelected();

	public abstract void setBackgroundColor(Color color);

	public abstract void setIcon(Icon icon);

	public abstract void setText(String text);
}
