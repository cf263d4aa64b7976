/*
 * String keys for environment settings: sky and ground files with enable switches, light scheme
 * and ambient color.
 */
package com.selveria.c3d.graphics.core.engine.base;

public interface I3DEnvironmentProperties {
   String SKY_FILE = "SKY_FILE";
   String GROUND_FILE = "GROUND_FILE";
   String ENABLE_SKY = "ENABLE_SKY";
   String ENABLE_GROUND = "ENABLE_GROUND";
   String LIGHT_SCHEME = "LIGHT_SCHEME";
   String AMBIENT_COLOR = "AMBIENT_COLOR";
}
