package org.mozilla.javascript.edu.emory.mathcs.backport.java.util;

/**
 * Stand-in for the backport Arrays class that CSGRuledSurface imports (no Rhino release holds it):
 * the called member only, handed on to java.util.Arrays.
 */
public class Arrays {
	public static void fill(int[] a, int val) {
		java.util.Arrays.fill(a, val);
	}
}
