/*
 * Lighting manager contract. The String constants name lighting choices: no light, directional or
 * lamp head lights, and flat or smooth scene lights. setLightingMode takes its mode as a String
 * along with the GL drawable, and separate methods initialize and update the scene lights.
 */
package com.selveria.c3d.graphics.core.light;

import com.jogamp.opengl.GLAutoDrawable;

public interface I3DLightingManager {
   String ID = "3D_LIGHTING_MANAGER";
   String NO_LIGHT = "NO_LIGHT";
   String HEAD_LIGHT_DIRECTIONAL = "HEAD_LIGHT_DIRECTIONAL";
   String HEAD_LIGHT_LAMP = "HEAD_LIGHT_LAMP";
   String SCENE_LIGHT_FLAT = "SCENE_LIGHT_FLAT";
   String SCENE_LIGHT_SMOOTH = "SCENE_LIGHT_SMOOTH";

   void initializeSceneLights(GLAutoDrawable drawable);

   void updateSceneLights(GLAutoDrawable drawable);

   void setLightingMode(GLAutoDrawable drawable, String lightingMode);
}
