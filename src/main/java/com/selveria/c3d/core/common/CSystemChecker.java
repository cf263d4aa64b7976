/*
 * Treats an os.arch value containing arm or aarch as mobile; any other value counts as desktop.
 */
package com.selveria.c3d.core.common;

public class CSystemChecker {

	public static boolean isDesktopArch() {
		return !isMobileArch();
	}

	public static boolean isMobileArch() {
		String osArch = System.getProperty("os.arch");
		return osArch.contains("arm") || osArch.contains("aarch");
	}
	
}
