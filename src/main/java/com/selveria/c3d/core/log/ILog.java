package com.selveria.c3d.core.log;

import java.util.List;

public interface ILog {
	
	/**
	 * Constant key naming this service.
	 */
	public final static String ID = "LOG";
	
	/**
	 * Severity levels passed as message_type. A higher number means a more severe level.
	 */
	public final static int DEBUG 	= 0;
	public final static int INFO 	= 1;
	public final static int WARNING = 2;
	public final static int ERROR 	= 3;
	
	/**
	 * Use this to display messages in a log
	 * @param message
	 * @param message_type
	 */
	public void printLog(String message, int message_type);
	
	/**
	 * Prints an object array on several lines
	 * @param message
	 * @param array
	 */
	public void printLog(String message, Object[] array, int message_type);

	/**
	 * Same as the Object[] overload, but takes a List.
	 */
	public void printLog(String message, List array, int message_type);
	
	/**
	 * Prints an object array on several line
	 * @param array
	 */
	public void printLog(int message_type, Object[] array, int i);

	/**
	 * Here the int arguments come in a different order from the String overloads.
	 */
	public void printLog(int i, List array, int message_type);

	
	/**
	 * Use this to display exceptions
	 * @param e
	 * @param message_type
	 */
	public void showException(Exception e, int message_type);
	
	public void addLogListener(ILogListener listener);
	
	public void removeLogListener(ILogListener listener);
	
}
