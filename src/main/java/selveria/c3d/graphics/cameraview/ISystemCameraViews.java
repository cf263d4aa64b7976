/*
 * Declares the names of five standard camera views as string constants, implicitly public, static
 * and final.
 */
package selveria.c3d.graphics.cameraview;

public interface ISystemCameraViews 
{
	static final String FRONT_VIEW = "Front View";
	static final String BACK_VIEW  = "Back View";
	static final String RIGHT_VIEW = "Right View";
	static final String LEFT_VIEW  = "Left View";
	static final String TOP_VIEW   = "Top View";
}
