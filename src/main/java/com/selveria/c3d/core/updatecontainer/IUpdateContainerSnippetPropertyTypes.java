/*
 * Declares one string constant, UPDATE_CONTAINER_TEMPLATE_NAME, whose value matches its own name.
 */
package com.selveria.c3d.core.updatecontainer;

public interface IUpdateContainerSnippetPropertyTypes {
	public static String UPDATE_CONTAINER_TEMPLATE_NAME = "UPDATE_CONTAINER_TEMPLATE_NAME";
}
