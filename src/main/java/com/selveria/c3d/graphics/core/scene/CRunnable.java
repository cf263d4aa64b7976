/*
 * No-op Runnable base type that I3DSceneAnimator.executeCommand accepts.
 */
package com.selveria.c3d.graphics.core.scene;

public class CRunnable implements Runnable{
    @Override
    public void run() {
    }
}
