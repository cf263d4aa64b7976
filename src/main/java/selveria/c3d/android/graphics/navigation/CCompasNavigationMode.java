/*
 * Turns rotation-vector sensor readings into camera rotations for a compass-style navigation mode.
 * The constructor picks the default rotation-vector sensor, and register() switches the listener
 * on or off. onSensorChanged acts only while the mode is enabled through setCompasNavigationMode
 * and setIsDrawing has not flagged drawing. Each accepted reading becomes a quaternion that is
 * passed to one of two camera methods chosen by isPositionCompasNavigation, along with a portrait
 * or landscape value from getDeviceDefaultOrientation. isFirstTime starts true and is cleared
 * after the first camera update.
 */
package selveria.c3d.android.graphics.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import selveria.c3d.android.R;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CDQuaternion;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.camera.I3DCamera;

public class CCompasNavigationMode implements SensorEventListener
{
	private C3DSceneActivity sceneActivity;
	private SensorManager sensorManager;
	private boolean isCompasNavigationActive;
	private boolean isRegisteredListeners;
	private Sensor mRotVector;
	/**
	 * True until the first reading reaches the camera; only the position variant of the camera
	 * update receives it.
	 */
	private boolean isFirstTime;
	private boolean isDrawing;
	protected IContextObject camera;
	/**
	 * Chooses between a combined position-and-rotation update and a rotation-only update of the
	 * camera.
	 */
	public boolean isPositionCompasNavigation;

	public CCompasNavigationMode(C3DSceneActivity activity, SensorManager sensorManager,
    		IContextObject camera)
    {
    	isCompasNavigationActive = false;
    	isRegisteredListeners = false;
    	isFirstTime = true;
    	isDrawing = false;
    	isPositionCompasNavigation = false;
    	
		this.sceneActivity = activity;
		this.sensorManager = sensorManager;
		this.camera = camera;
		mRotVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }	
    
	public void setCompasNavigationMode(boolean active)
	{
		isCompasNavigationActive = active;
	}
	
	public boolean getRegisterListeners()
	{
		return isRegisteredListeners;
	}
	
	/**
	 * Works as a toggle: calling it while already registered unregisters instead, so a caller that
	 * needs a definite state should check getRegisterListeners first.
	 */
	public void register()
	{
		if (!isRegisteredListeners)
		{
			sensorManager.registerListener(this, mRotVector, SensorManager.SENSOR_DELAY_NORMAL);
			isRegisteredListeners = true;
		}	
		else 
		{
			unRegister();
		}
	}
	
	public void unRegister()
	{
		sensorManager.unregisterListener(this);
		isRegisteredListeners = false;
	}
	
	public void setIsDrawing(boolean isDrawing)
	{
		this.isDrawing = isDrawing;
	}
	
	public boolean getIsDrawing()
	{
		return isDrawing;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (isCompasNavigationActive)
		{
			if (!getIsDrawing())
			{
				if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
				{
			    	// Android fills this array as w, x, y, z; the vector parts are moved first and
			    	// w is negated and passed last.
			    	float[] values = new float[4];
			    	SensorManager.getQuaternionFromVector(values, event.values);

					CDQuaternion oq = new CDQuaternion(values[1], values[2], values[3], -values[0]);
					
					int orientation = getDeviceDefaultOrientation();
					
	      			// Math.acos returns NaN for inputs outside [-1, 1], so a W component outside
	      			// that range shows a warning dialog instead of moving the camera.
	      			if (!Double.isNaN(Math.acos(oq.getW())))
	      			{
      					if (isPositionCompasNavigation)
      					{
      						((I3DCamera) this.camera.getObject()).mobilePositionCompasRotation(oq, orientation, isFirstTime);
      					}
      					else
      					{
      						((I3DCamera) this.camera.getObject()).mobileCompasRotation(oq, orientation);
      					}
      					
      					isFirstTime = false;
      					
	      			}
					else
					{
	      				(new AlertDialog.Builder(sceneActivity))
	     				.setTitle(R.string.compas_navigation)
	     				.setMessage(R.string.compas_navigation_warning)
	     				.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener()
	     				{
	      					public void onClick(DialogInterface d, int which) 
	      					{
	      						d.dismiss();
	      					}
	      				}).show();		
	      			}
				}
			}
		}
	}
	
	public int getDeviceDefaultOrientation() 
	{
		WindowManager windowManager = (WindowManager)sceneActivity.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = sceneActivity.getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();


	    // This starting value is overwritten by both branches below.
	    int orientation = Configuration.ORIENTATION_PORTRAIT;

		// A screen at rotation 0 or 180 that reports landscape, or at 90 or 270 that reports
		// portrait, means the device's natural orientation is landscape. For example, a phone
		// turned sideways reports rotation 90 with a landscape configuration, so the result is
		// PORTRAIT.
		if (	   
		((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&	  
		config.orientation == Configuration.ORIENTATION_LANDSCAPE)									
		|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
		config.orientation == Configuration.ORIENTATION_PORTRAIT)) { 
		orientation = Configuration.ORIENTATION_LANDSCAPE;	    
		} else {
		orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		
		return orientation;
	}

}
