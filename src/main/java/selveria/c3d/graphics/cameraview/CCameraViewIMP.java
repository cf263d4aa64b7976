/*
 * Holds one named camera setup (view position, up vector, point of rotation, field of view and a
 * private flag) as plain fields, optionally alongside the CCameraViewData record it was built
 * from. The data-based constructor copies each value out of that record and also keeps the record,
 * so later setters change this object's fields but not what getData returns. The arrays are stored
 * and returned by reference, so a caller that changes an array changes the view.
 */
package selveria.c3d.graphics.cameraview;

import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.CCameraViewData;

/**
 * Default implementation of CCameraView
 *
 */
public class CCameraViewIMP extends CCameraView {

	//name of the camera view object
	private String name;
	
	//description of the camera view 
	private String description;
	
	//3x1 array containing the View Position
	private float[] viewPosition;
	
	//3x1 array containing the View Up Direction or the Up Vector
	private float[] viewUpDirection;
	
	//3x1 array containing the point of rotation
	private float[] pointOfRotation;
	
	/**
	 * Field of view handed straight to the camera when the view is applied; no range is checked
	 * here.
	 */
	private float fov;

	/**
	 * When true, the manager's getCameraViews leaves this view out of its list, although lookup by
	 * name still finds it.
	 */
	private boolean isPrivate;

	/**
	 * Set only by the data-based constructor or setData, so it stays null for views built from raw
	 * values, such as the current-camera snapshot.
	 */
	private CCameraViewData data;

	public CCameraViewIMP(
			String name,
			String description,
			float[] viewPosition,
			float[] viewUpDirection,
			float[] pointOfRotation,
			float fov,
			boolean isPrivate) {
		this.name = name;
		this.description = description;
		this.viewPosition = viewPosition;
		this.viewUpDirection = viewUpDirection;
		this.pointOfRotation = pointOfRotation;
		this.fov = fov;
		this.isPrivate = isPrivate;
	}
	
	public CCameraViewIMP(
			CCameraViewData data,
			boolean isPrivate) {
		this.name = data.getName();
		this.description = data.getDescription();
		this.viewPosition = data.getViewPosition();
		this.viewUpDirection = data.getViewUpDirection();
		this.pointOfRotation = data.getPointOfRotation();
		this.fov = data.getFov();
		this.isPrivate = isPrivate;	
		this.data = data;
	}

	/**
	 * Leaves every reference null, fov at zero and the view public until the setters are called.
	 */
	public CCameraViewIMP() {}

	public String getDescription()  {
		
		return description;
	}
	
	public void setDescription(String description)  {
		
		this.description = description;
	}
	
	public String getName() 		{
		
		return name;
	}
	
	public void setName(String name)  {
		
		this.name = name;
	}
	
	public float[] getPointOfRotation() 	{
		
		return pointOfRotation;
	}
	
	public void setPointOfRotation(float[] pointOfRotation)  {
		
		this.pointOfRotation = pointOfRotation;
	}
	
	public float[] getViewPosition() {
		
		return viewPosition;
	}
	
	public void setViewPosition(float[] viewPosition)  {
		
		this.viewPosition = viewPosition;
	}
	
	public float[] getViewUpDirection() {
		
		return viewUpDirection;
	}
	
	public void setViewUpDirection(float[] viewUpDirection) {
		
		this.viewUpDirection = viewUpDirection;
	}

	public boolean getPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String toString() {
		
		// A null or blank description gives just the name. For example, name "Top" with
		// description "  roof  " gives "Top (roof)".
		if (getDescription() == null || getDescription().trim().equalsIgnoreCase("")) {
			
			return getName();
		}
		
		return getName() + " (" + getDescription().trim() + ")" ;
	}

	public CCameraViewData getData() {
		return data;
	}

	public void setData(CCameraViewData data) {
		this.data = data;
	}


	public float getFov() {
		return fov;
	}

	public void setFov(float fov) {
		this.fov = fov;
	}

	/**
	 * Returns the fixed value -1.0 whatever the view holds, as do the two getters below.
	 */
	public double getBackClipDistance() {
		return -1.0;
	}

	public double getFrontClipDistance() {
		return -1.0;
	}

	public double getViewAngle() {
		return -1.0;
	}

}
