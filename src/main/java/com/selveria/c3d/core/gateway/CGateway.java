/*
 * Abstract base for gateways; subclasses supply only a name through getName.
 */
package com.selveria.c3d.core.gateway;

public abstract class CGateway {
	public abstract String getName();
}
