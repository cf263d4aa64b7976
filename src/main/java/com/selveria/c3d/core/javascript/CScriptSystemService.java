/*
 * Declares script user interaction: message dialogs, logging, a file chooser, and two kinds of
 * progress display.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptSystemService {
	/**
	 * Int codes 0 to 3 named for message kinds; showMessage likewise takes its type as an int and
	 * returns an int.
	 */
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int YES_NO = 2;
	public static final int YES_NO_CANCEL = 3;

	public abstract int showMessage(String message, int type);

	public abstract void log(String message);

	public abstract String openFileChooser(String title, String startDirectory, int type);

	/**
	 * Returns a String, while updateProgressMessage and closeProgressMessage each take a String
	 * progressID.
	 */
	public abstract String showProgressMessage(String message, String popupTitle, int minimum, int maximum);

	public abstract void updateProgressMessage(String progressID, String message, String popupTitle, int progress);

	public abstract void closeProgressMessage(String progressID);

	/**
	 * The status variant takes no message when shown, and its update method puts the message
	 * before the progressID, the reverse of updateProgressMessage.
	 */
	public abstract String showProgressStatusMessage(String title, int minimum, int maximum);

	public abstract void updateProgressStatusMessage(String message, String progressID, int progress);

	public abstract void closeProgressStatusMessage(String progressID);

}
