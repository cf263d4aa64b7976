package selveria.c3d.android.graphics;

import android.app.Activity;
import android.view.Window;
import android.widget.LinearLayout;

import selveria.c3d.android.common.C3DBaseAppActivity;

import jogamp.newt.driver.android.WindowDriver;

/**
 * Base of the scene screen: it hosts the NEWT GL window of the scene inside one layout of the
 * activity, instead of as the whole content view.
 */
public abstract class C3DSceneBaseActivity extends C3DBaseAppActivity {

	public Activity getActivity() {
		return this;
	}

	/**
	 * Adds the Android view of the NEWT window to layout. The subclass detaches it again when it
	 * is destroyed, since a view can have only one parent.
	 */
	protected void setContentView(Window androidWindow, com.jogamp.newt.Window newtWindow, LinearLayout layout) {
		WindowDriver driver = (WindowDriver) newtWindow.getDelegatedWindow();
		driver.registerActivity(this);
		layout.addView(driver.getAndroidView());
	}
}
