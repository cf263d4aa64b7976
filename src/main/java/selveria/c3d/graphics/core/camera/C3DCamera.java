package selveria.c3d.graphics.core.camera;

import selveria.c3d.graphics.core.annotation.base.CAnnotationContainer;
import selveria.c3d.graphics.core.annotation.base.I3DAnnotationManager;
import selveria.c3d.graphics.core.camera.common.ddouble.CDPerspectiveCamera;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CDQuaternion;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CMat4d;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.graphics.core.camera.CCameraModeEvent;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.camera.I3DCameraListener;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;
import com.selveria.c3d.graphics.core.pick.IPickManager;
import com.selveria.c3d.graphics.core.scene.C3DSceneBoundManagerEvent;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundListener;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class C3DCamera extends CAppObject implements I3DCamera {
	/**
	 * Margin applied to the box size to get the eye distance in the position* methods, setTarget
	 * and zoomToBoundingBox; a box diagonal of 10 puts the eye 14 away in setTarget.
	 */
	private static final double DIST_FACTOR = 1.4;
	private static final double MIN_DEPTH = 0.98;
	private static double DEFAULT_FOV = 35;

	private I3DSceneAnimator sceneAnimator;
	private IContextObject sceneManager;
	private IContextObject hyperModelManager;
	private IContextObject hyperDrawingManager;
	private IContextObject annotationManager;
	private IContextObject undoNavigationManager;
	private IContextObject pickManager;
	private IContextObject sceneBoundManager;

	/**
	 * Pivot point: orbit methods rotate the eye around it, pan and forward moves shift it with the
	 * eye, and animations interpolate it between initCenter and targetCenter. It is also handed to
	 * the inner camera's constructor.
	 */
	private CVector3d center = new CVector3d();
	/**
	 * Time stamp taken at the end of the last navigation call, or -1 after resetTimers; moveCamera
	 * derives its step size from the gap to it.
	 */
	private long lastTime = -1;
	private long currentTime = -1;

	/**
	 * Listeners told about projection-mode switches by setOrthogonalView and setPerspectiveView.
	 */
	private ArrayList<I3DCameraListener> listeners = new ArrayList<I3DCameraListener>(2);

	/**
	 * Sized 640x480 until start() replaces it with one sized to the scene.
	 */
	private CDPerspectiveCamera camera = new CDPerspectiveCamera(DEFAULT_FOV, 640, 480, center);

	/**
	 * Scratch objects shared by the navigation methods; their contents are only meaningful within
	 * a single call.
	 */
	private CMat4d tmpMat = new CMat4d();
	private CVector3d tmpVec = new CVector3d();
	private boolean animate = false;
	/**
	 * Extra distance added only by zoomToBoundingBox when backing the eye away from the box
	 * center.
	 */
	private int nearOffset = 0;
	
	/**
	 * Fraction of the eye-to-point distance covered by one wheel step in moveForwardZoom, and of
	 * orthoSize in orthographic mode.
	 */
	private double ZOOM_FACTOR = 0.03;

	private void setCenter(float[] ps) {
		center.set(ps[0], ps[1], ps[2]);
	}

	/**
	 * The scene, hyper model and hyper drawing managers are required, and a missing one raises
	 * CObjectMissingException carrying its name; the annotation, undo-navigation, pick and
	 * scene-bound managers may be absent. The inner camera is rebuilt from the scene width and
	 * height, and when a scene-bound manager exists a listener resets the view with cameraHome
	 * whenever the scene is cleared.
	 */
	@Override
	public void start() throws Exception {
		super.start();
		sceneManager = getContextObject("3D_SCENE_MANAGER");
		if (sceneManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D_SCENE_MANAGER");
			throw ex;
		}

		hyperModelManager = getContextObject("3D_HYPER_MODEL_MANAGER");
		if (hyperModelManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D_HYPER_MODEL_MANAGER");
			throw ex;
		}

		hyperDrawingManager = getContextObject("HYPER_DRAWING_MANAGER");
		if (hyperDrawingManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("HYPER_DRAWING_MANAGER");
			throw ex;
		}

		// Reached only after sceneManager was found non-null above.
		sceneAnimator = ((I3DSceneManager) sceneManager.getObject()).getSceneAnimator();
		annotationManager = getContextObject("ANNOTATION_MANAGER");
		undoNavigationManager = getContextObject("UNDO_NAVIGATION_MANAGER");
		pickManager = context.getContextObject("PICK_MANAGER");
		sceneBoundManager = context.getContextObject("3D_SCENE_BOUND_MANAGER");
		int width = ((I3DSceneManager) sceneManager.getObject()).getSceneWidth();
		int height = ((I3DSceneManager) sceneManager.getObject()).getSceneHeight();
		this.camera = new CDPerspectiveCamera(DEFAULT_FOV, width, height, center);
		if (this.sceneBoundManager != null) {
			((I3DSceneBoundManager) this.sceneBoundManager.getObject()).addSceneBoundsManager(new I3DSceneBoundListener() {
				@Override
				public void sceneBoundsChanged(C3DSceneBoundManagerEvent event) {
					if (event.getType() == C3DSceneBoundManagerEvent.SCENE_CLEARED) {
						cameraHome();
					}
				}
			});
		}
	}

	@Override
	public CVector3d project(CVector3d obj) {
		CVector3d res = new CVector3d(obj);
		camera.project(res);
		return res;
	}

	@Override
	public void updateSceneSizes(int width, int height) {
		camera.setWidth(width);
		camera.setHeight(height);
	}

	@Override
	public void update(boolean zoom, int res, int wid, float dp1, float dp2, float dp3, float dp4) {
		camera.update(zoom, res, wid, dp1, dp2, dp3, dp4);
	}

	/**
	 * When set, setLookAt skips camera.update(), so the matrices keep whatever was last computed.
	 */
	private boolean tileMode = false;

	@Override
	public void setTileMode(boolean tileMode) {
		this.tileMode = tileMode;
	}

	/**
	 * Animates the eye to the height of center while keeping its distance, with world z as up.
	 * Example: center (0,0,0) and eye (3,0,4) give distance 5; flattening yields offset (3,0,0),
	 * rescaled to 5, so the target is (5,0,0).
	 */
	@Override
	public void alignCamera() {
		targetUp.set(0, 0, 1);
		initUp.set(camera.up);

		double d = camera.position.tmp().sub(center).length();
		initPosition.set(camera.position);
		targetPosition.set(camera.position);
		targetPosition.z = center.z;
		CVector3d offset = targetPosition.tmp2().sub(center);
		// An eye straight above or below center has no horizontal offset, so +x is used rather
		// than normalizing a zero vector.
		if (offset.isZero())
			offset.set(1, 0, 0);
		offset.normalize().mul(d);
		targetPosition.set(center.tmp().add(offset));

		initCenter.set(center);
		targetCenter.set(center);

		targetDistance = targetPosition.distance(initPosition);
		currentDist = targetDistance;
		camera.orthoSize = -1;
		animate = true;
		sceneAnimator.refresh();
	}

	@Override
	public void alignCamera2D() {
		this.camera.up.set(0, 1, 0);
		this.camera.orthoSize = -1;
		this.camera.update();
		sceneAnimator.refresh();
	}

	/**
	 * Snaps to a fixed home pose without animation: eye at (40,40,15) aimed level toward (0,0,15),
	 * z up, pivot at the origin. Invoked by the scene-cleared listener registered in start().
	 */
	@Override
	public void cameraHome() {
		camera.position.set(40, 40, 15);
		camera.up.set(0, 0, 1);
		camera.lookAt(0, 0, 15);
		center.set(0, 0, 0);
		camera.update();
		sceneAnimator.refresh();
	}

	private CVector3d tPoint1 = new CVector3d();
	private CVector3d tVector = new CVector3d();
	private CVector3d tPoint2 = new CVector3d();

	/**
	 * Pixel size used to turn drag distances into angles in rotateCamera(x, y, point) and
	 * rollDrawing; it is separate from camera.viewportWidth/Height and stays 800x640 until
	 * setViewport is called.
	 */
	private float viewportWidth = 800;
	private float viewportHight = 640;

	@Override
	public void setViewport(int width, int height) {
		this.viewportWidth = width;
		this.viewportHight = height;
	}

	/**
	 * Orbits the eye around point, or around center when point is null, and makes that point the
	 * new center. The eye's offset from the pivot is rotated and then rescaled to its former
	 * length dl, so the orbit radius is kept.
	 */
	@Override
	public void rotateCamera(float x, float y, float[] point) {
		if (point == null) {
			rotateCamera(x, y, new float[] { (float) center.x, (float) center.y, (float) center.z });
		} else {
			currentTime = System.currentTimeMillis();

			tPoint1.set(point[0], point[1], point[2]);

			tPoint2.set(camera.position).sub(tPoint1);
			double dl = tPoint2.length();
			tPoint2.normalize();
			// Vertical drag wins only when it exceeds the horizontal one by more than one unit;
			// x=0, y=1 therefore takes the horizontal branch and yaws by zero.
			if (Math.abs(y) > (Math.abs(x) + 1)) {
				CVector3d axis = camera.up.tmp2().cross(camera.direction).normalize();
				tmpVec.set(axis);
				// Pitch about the sideways axis up × direction, turning up, offset and direction
				// together so they stay consistent; a drag of 64 over a 640-high viewport gives an
				// angle of 36.
				tmpMat.setToRotation(tmpVec, y / viewportHight * 360);
				camera.up.mul(tmpMat);
				tPoint2.mul(tmpMat);
				camera.direction.mul(tmpMat);
			} else {
				// Yaw about the current up vector, which itself is left unchanged.
				tmpVec.set(camera.up.x, camera.up.y, camera.up.z);
				tmpMat.setToRotation(tmpVec, x / viewportWidth * 360);
				tPoint2.mul(tmpMat);
				camera.direction.mul(tmpMat);
			}
			camera.position.set(tPoint2.mul(dl).add(tPoint1));
			center.set(point[0], point[1], point[2]);
			lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Orbits around center using x or y directly as the rotation angle, not scaled by viewport
	 * size. The rotated direction is scaled by the eye-to-center distance and subtracted from
	 * center, so the eye keeps its distance and keeps looking at center.
	 */
	@Override
	public void rotateCamera(float x, float y) {

		currentTime = System.currentTimeMillis();
		double dl = center.tmp().sub(camera.position).length();

		tVector.set(camera.direction);

		if (Math.abs(y) > (Math.abs(x) + 1)) {
			CVector3d axis = camera.up.tmp().cross(camera.direction).normalize();
			tmpVec.set(axis);
			tmpMat.setToRotation(tmpVec, y);
			tVector.mul(tmpMat).normalize();

			tVector.mul(dl);

			camera.up.mul(tmpMat);

			camera.position.set(center.tmp().sub(tVector));
			camera.direction.set(tVector.normalize());
		} else {
			tmpVec.set(camera.up.x, camera.up.y, camera.up.z);
			tmpMat.setToRotation(tmpVec, x);
			tVector.mul(tmpMat).normalize();
			tVector.mul(dl);

			camera.position.set(center.tmp().sub(tVector));
			camera.direction.set(tVector.normalize());
		}
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Turns the camera in place around its own position, by y about direction × up or by x about
	 * up, whichever input is larger in magnitude. Afterwards center moves to the eye plus the new
	 * direction times the direction's length before the turn, so later orbits pivot in front of
	 * the eye.
	 */
	@Override
	public void lookCamera(int x, int y) {
		currentTime = System.currentTimeMillis();
		double dl = camera.direction.length();
		if (Math.abs(y) > Math.abs(x)) {
			tmpVec.set(camera.direction.tmp().cross(camera.up).normalize());
			camera.rotate(y, tmpVec.x, tmpVec.y, tmpVec.z);
		} else {
			tmpVec.set(camera.up);
			camera.rotate(x, tmpVec.x, tmpVec.y, tmpVec.z);
		}
		center.set(camera.position.tmp().add(camera.direction.tmp2().mul(dl)));
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Rotates up and the view offset about the view direction by angle, then puts the eye back at
	 * its former distance behind center along that offset.
	 */
	@Override
	public void roll(double angle) {
		currentTime = System.currentTimeMillis();
		double dl = center.tmp().sub(camera.position).length();

		CVector3d lookPoint = new CVector3d(camera.direction);

		CVector3d axis = camera.direction.tmp().cross(camera.up).normalize();
		tmpVec.set(axis);
		tmpMat.setToRotation(camera.direction, angle);
		lookPoint.mul(tmpMat).normalize();
		lookPoint.mul(dl);
		camera.up.mul(tmpMat);

		camera.position.set(center.tmp().sub(lookPoint));
		lastTime = System.currentTimeMillis();
	}

	@Override
	public void resetTimers() {
		lastTime = -1;
	}

	/**
	 * Pans eye and center together so the view direction does not change. The step is 0.002 per
	 * input unit on the first call after resetTimers, otherwise 0.03 per millisecond since the
	 * last navigation call, so 20 ms between calls gives 0.6 per unit. The larger input picks a
	 * move along up or along up × direction.
	 */
	@Override
	public void moveCamera(float xAxis, float yAxis) {
		currentTime = System.currentTimeMillis();
		double scaledVelocity = ((lastTime == -1) ? .002 : (currentTime - lastTime) * 0.03);

		if (Math.abs(yAxis) > Math.abs(xAxis)) {
			CVector3d dd = camera.up.tmp().mul(scaledVelocity * yAxis);
			center.sub(dd);
			camera.position.sub(dd);
		} else {
			CVector3d dd = camera.up.tmp().cross(camera.direction).normalize().mul(scaledVelocity * xAxis);
			center.add(dd);
			camera.position.add(dd);
		}
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Uses the pick manager's depth under the cursor; when nothing is hit, the depth-zero rule of
	 * the five-argument version applies.
	 */
	@Override
	public void translateCamera(int lastX, int lastY, int x, int y) {
		double depth = ((IPickManager) pickManager.getObject()).getPixelDepth(x, y);
		translateCamera(lastX, lastY, x, y, depth);
	}

	/**
	 * Drags the scene with the cursor: screen points are unprojected at one shared depth and eye
	 * and center both move by the world-space difference.
	 */
	@Override
	public void translateCamera(int lastX, int lastY, int x, int y, double depth) {
		currentTime = System.currentTimeMillis();
		// a depth of 0 means nothing was hit, so use the depth of the current center
		if (depth == 0.0) {
			tPoint1.set(center);
			camera.project(tPoint1);
			depth = tPoint1.z;
		}
		// In orthographic mode the world delta between the two unprojected points is applied as it
		// is.
		if (getOrthoFlag()) {
			tPoint1.set(lastX, lastY, depth);
			tPoint2.set(x, y, depth);
			camera.unproject(tPoint1);
			camera.unproject(tPoint2);
			tVector.set(tPoint2).sub(tPoint1);
			camera.position.add(tVector);
			center.add(tVector);
		} else {
			tPoint1.set(x, y, depth);
			tPoint2.set(x, y, depth);
			tPoint3.set(lastX, lastY, depth);

			camera.unproject(tPoint1);
			camera.unproject(tPoint2);
			camera.unproject(tPoint3);
			double d2 = camera.position.tmp().distance(tPoint2);
			double d = camera.position.tmp().distance(tPoint1);
			// The delta from the last to the current cursor point is scaled by the ratio of the
			// two eye distances before being added to eye and center.
			tVector.set(tPoint1).sub(tPoint3).mul(d2 / d);

			camera.position.add(tVector);
			center.add(tVector);
		}
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Zooms toward the world point under the mouse by one step per call whatever the size of y,
	 * since only its sign is kept. A positive depth is unprojected directly; a depth of 0 means
	 * nothing was hit, so the mouse position is unprojected at the screen depth of center, giving
	 * a point on the plane through center.
	 */
	@Override
	public void zoomCamera(float y, int mouseX, int mouseY, double depth) {
		currentTime = System.currentTimeMillis();

		if (depth > 0.0f) {
			tPoint1.set(mouseX, mouseY, depth);
			camera.unproject(tPoint1);
		}

		if (depth == 0.0) {
			tPoint1.set(center);
			camera.project(tPoint1);
			tPoint1.set(mouseX, mouseY, tPoint1.z);
			camera.unproject(tPoint1);
		}

		if (depth > 0.0f) {
			tPoint1.set(mouseX, mouseY, depth);
			camera.unproject(tPoint1);
		}

		y = Math.signum(y);
		// A mouse coordinate of -1 on either axis skips the move, though the time stamps are still
		// updated.
		if (mouseX != -1 && mouseY != -1)
			moveForwardZoom(y, tPoint1, depth);

		lastTime = System.currentTimeMillis();
	}

	@Override
	public void zoomCamera(float y, int mouseX, int mouseY) {
		double z = ((IPickManager) pickManager.getObject()).getPixelDepth(mouseX, mouseY);
		zoomCamera(y, mouseX, mouseY, z);
	}

	private CVector3d tPoint3 = new CVector3d();

	/**
	 * Moves the eye by a ZOOM_FACTOR fraction through slerp between its position and p; y of 1
	 * passes -0.03 and any other value +0.03, so a y of 0 zooms like -1.
	 */
	private void moveForwardZoom(float y, CVector3d p, double depth) {
		if (this.getOrthoFlag()) {
			// Orthographic zoom also scales the view size: an orthoSize of 100 becomes 103 for y=1
			// and 97 for y=-1, and the eye still moves below.
			camera.orthoSize += (y * ZOOM_FACTOR * camera.orthoSize);
		}

		double zoomDivisor = ZOOM_FACTOR;
		if (y == 1) {
			zoomDivisor = -zoomDivisor;
		}
		tPoint3.set(camera.position.tmp().slerp(p, zoomDivisor));

		// With no hit, center becomes p shifted by the eye's own step, so the new pivot sits that
		// step away from p; with a hit the pivot jumps onto the picked point.
		if (depth == 0.0) {
			center.set(p).add(tPoint3.tmp().sub(camera.position));
		} else {
			center.set(p);
		}
		camera.position.set(tPoint3);
	}

	/**
	 * Moves the eye by y along direction, so the direction's length scales the step.
	 */
	@Override
	public void moveForward(float y) {
		currentTime = System.currentTimeMillis();

		camera.position.add(camera.direction.tmp().mul(y));
		// Once the eye is within 2 units of center, center is pushed ahead by the same step so the
		// pivot stays in front rather than being reached.
		if (camera.position.tmp().sub(center).length() < 2.0)
			center.add(camera.direction.tmp().mul(y));
		sceneAnimator.refresh();
		lastTime = System.currentTimeMillis();
	}

	@Override
	public void setLookAt(GLAutoDrawable drawable) {
		setLookAt(drawable, null);
	}

	/**
	 * In tile mode the matrices are left as they are; otherwise camera.update() recomputes them
	 * from the current pose. The shader state plays no part.
	 */
	@Override
	public void setLookAt(GLAutoDrawable drawable, ShaderState state) {
		if (tileMode)
			return;
		camera.update();
	}

	/**
	 * Frames the box at once from a three-quarter view: with dist = 1.4 times
	 * CAlgebra.computeLength of the corners, the eye goes to (max x + dist/2, max y + dist/2,
	 * middle z + dist/4), so dist 10 puts it 5 beyond the max x and y and 2.5 above the middle.
	 * Field of view resets to DEFAULT_FOV, up is world z, center becomes the box midpoint, and the
	 * pose is recorded for undo.
	 */
	@Override
	public void positionPerspective(float[] frame_min, float[] frame_max) {
		camera.fieldOfView = DEFAULT_FOV;
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		camera.up.set(0, 0, 1);

		camera.position.set(frame_max[0] + dist / 2.0d, frame_max[1] + dist / 2.0d, cz + dist / 4.0d);
		camera.lookAt(cx, cy, cz);
		setCenter(CAlgebra.mid(frame_min, frame_max));
		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject())
					.addCameraPosition(new float[] { (float) camera.position.x, (float) camera.position.y, (float) camera.position.z },
							new float[] { (float) camera.up.x, (float) camera.up.y, (float) camera.up.z },
							new float[] { (float) center.x, (float) center.y, (float) center.z }, (float) DEFAULT_FOV);
		sceneAnimator.refresh();
	}

	private CVector3d initPosition = new CVector3d();
	private CVector3d initCenter = new CVector3d();
	private CVector3d initUp = new CVector3d();
	private CVector3d targetPosition = new CVector3d();
	private CVector3d targetCenter = new CVector3d();
	private CVector3d targetUp = new CVector3d();
	private double targetDistance = 0;
	private CMat4d normalTempMat = new CMat4d();

	/**
	 * Without animation this defers to the array version; with it the same three-quarter pose
	 * becomes the target for continueNavigation, and the target rather than the current pose is
	 * recorded for undo.
	 */
	@Override
	public void positionPerspective(CBoundingBox box, boolean animate) {
		if (!animate) {
			positionPerspective(box.getLow(), box.getHigh());
		} else {
			float[] fmin = box.getLow();
			float[] fmax = box.getHigh();

			double dist = CAlgebra.computeLength(fmin, fmax) * DIST_FACTOR;
			double cx = CAlgebra.mid(fmin[0], fmax[0]);
			double cy = CAlgebra.mid(fmin[1], fmax[1]);
			double cz = CAlgebra.mid(fmin[2], fmax[2]);

			initUp.set(camera.up);
			initPosition.set(camera.position);
			initCenter.set(center);

			targetUp.set(0, 0, 1);
			targetPosition.set(fmax[0] + dist / 2.0d, fmax[1] + dist / 2.0d, cz + dist / 4.0d);
			targetCenter.set(cx, cy, cz);

			// targetDistance sets the step size in continueNavigation; seeding currentDist with it
			// restarts the interpolation at t = 0.
			this.targetDistance = targetPosition.distance(initPosition);
			this.currentDist = targetDistance;
			this.animate = true;

			if (undoNavigationManager != null)
				((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
						new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
						new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
						new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);
			sceneAnimator.refresh();
		}
	}

	/**
	 * Animates to a side view from -x at dist (1.4 times CAlgebra.computeLength) from the box
	 * middle, z up; positionRight, positionBack and positionFront do the same from +x, +y and -y.
	 */
	@Override
	public void positionLeft(float[] frame_min, float[] frame_max) {
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(center);

		targetUp.set(0, 0, 1);
		targetPosition.set(cx - dist, cy, cz);
		targetCenter.set(cx, cy, cz);

		animate = true;
		this.targetDistance = targetPosition.distance(initPosition);
		this.currentDist = targetDistance;

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);
		sceneAnimator.refresh();
	}

	@Override
	public void positionRight(float[] frame_min, float[] frame_max) {
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(center);

		targetUp.set(0, 0, 1);
		targetPosition.set(cx + dist, cy, cz);
		targetCenter.set(cx, cy, cz);

		animate = true;
		this.targetDistance = targetPosition.distance(initPosition);
		this.currentDist = targetDistance;

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);

		sceneAnimator.refresh();
	}

	/**
	 * Animates to a view from above at dist over the box middle; looking down z, world y becomes
	 * up. positionBottom mirrors this from below.
	 */
	@Override
	public void positionTop(float[] frame_min, float[] frame_max) {
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(center);

		targetUp.set(0, 1, 0);
		targetPosition.set(cx, cy, dist + cz);
		targetCenter.set(cx, cy, cz);

		targetDistance = targetPosition.distance(initPosition);
		currentDist = targetDistance;
		camera.orthoSize = -1;

		animate = true;

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);

		sceneAnimator.refresh();
	}

	@Override
	public void positionBottom(float[] frame_min, float[] frame_max) {
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(center);

		targetUp.set(0, 1, 0);
		targetPosition.set(cx, cy, cz - dist);
		targetCenter.set(cx, cy, cz);

		animate = true;
		this.targetDistance = targetPosition.distance(initPosition);
		this.currentDist = targetDistance;

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);
		sceneAnimator.refresh();
	}

	@Override
	public void positionBack(float[] frame_min, float[] frame_max) {
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(center);

		targetUp.set(0, 0, 1);
		targetPosition.set(cx, cy + dist, cz);
		targetCenter.set(cx, cy, cz);

		this.targetDistance = targetPosition.distance(initPosition);
		this.currentDist = targetDistance;

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);

		animate = true;
		sceneAnimator.refresh();
	}

	@Override
	public void positionFront(float[] frame_min, float[] frame_max) {
		double dist = CAlgebra.computeLength(frame_min, frame_max) * DIST_FACTOR;
		double cx = CAlgebra.mid(frame_min[0], frame_max[0]);
		double cy = CAlgebra.mid(frame_min[1], frame_max[1]);
		double cz = CAlgebra.mid(frame_min[2], frame_max[2]);

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(center);

		targetUp.set(0, 0, 1);
		targetPosition.set(cx, cy - dist, cz);
		targetCenter.set(cx, cy, cz);

		animate = true;
		this.targetDistance = targetPosition.distance(initPosition);
		this.currentDist = targetDistance;

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);
		sceneAnimator.refresh();
	}

	/**
	 * Forwards a screen-rectangle selection to the model manager when any models are loaded,
	 * otherwise to the drawing manager when any drawings exist; with neither it returns null.
	 */
	@Override
	public ArrayList<CComponent> selectFromWindow(int x1, int y1, int x2, int y2) {
		if (((I3DHyperModelManager) hyperModelManager.getObject()).getModelCount() > 0)
			return ((I3DHyperModelManager) hyperModelManager.getObject()).selectFromWindow(x1, y1, x2, y2);
		else if (((I3DHyperDrawingManager) hyperDrawingManager.getObject()).getDrawingCount() > 0)
			return ((I3DHyperDrawingManager) hyperDrawingManager.getObject()).selectFromWindow(x1, y1, x2, y2);
		return null;
	}

	/**
	 * Prepares an animated zoom so the picked region fills the view, keeping the current view
	 * direction and up.
	 */
	private void updateCameraToWindow(int x1, int y1, int x2, int y2, double d1, double d2, int cx, int cy) {
		float fv[] = ((IPickManager) pickManager.getObject()).getPixelDepth(x1, y2, (int) d1, (int) d2);
		double d3 = 1.0;
		// The smallest depth sample in the region wins, skipping samples of 1.0 and 0; d3 staying
		// 1.0 means nothing usable was found and the camera is left untouched.
		for (int i = 0; i < fv.length; i++) {
			if (fv[i] != 1.0 && fv[i] != 0 && fv[i] < d3)
				d3 = fv[i];
		}
		// nothing was hit inside the window
		if (d3 == 1.0)
			return;

		initUp.set(camera.up);
		initPosition.set(camera.position);
		initCenter.set(camera.position);

		// p3 is the world point under the window center; p2 lies at the viewport's right edge at
		// mid height and p1 at the window's right edge, all at depth d3.
		CVector3d p3 = new CVector3d(cx, cy, d3);
		camera.unproject(p3);

		CVector3d p2 = new CVector3d(camera.viewportWidth, camera.viewportHeight / 2.0, d3);
		camera.unproject(p2);

		CVector3d p1 = new CVector3d(x2, cy, d3);
		camera.unproject(p1);

		double d = p3.tmp().sub(p2).length();
		double d0 = p3.tmp().sub(p1).length();
		double dis = p3.tmp().sub(camera.position).length();

		// Scales the eye distance by the window's half-width over the width from window center to
		// viewport edge: eye 20 away, d0 = 2 and d = 8 give d5 = 5.
		double d5 = d0 * dis / d;

		targetUp.set(camera.up);
		targetCenter.set(p3);
		targetPosition.set(p3.tmp2().sub(camera.direction.normalize().mul(d5)));
		targetDistance = targetPosition.distance(initPosition);
		currentDist = targetDistance;
		animate = true;

		// Recorded for undo with a field of view of 35, the starting value of DEFAULT_FOV.
		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject())
					.addCameraPosition(
							new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
							new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
							new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, 35.0f);
	}

	@Override
	public void zoomToWindow(int x1, int y1, int x2, int y2, double d1, double d2, int cx, int cy) {
		updateCameraToWindow(x1, y1, x2, y2, d1, d2, cx, cy);
		sceneAnimator.refresh();
	}

	@Override
	public float[] unproject(float x, float y, float z) {
		CVector3d pos = new CVector3d(x, y, z);
		camera.unproject(pos);
		return new float[] { (float) pos.x, (float) pos.y, (float) pos.z };
	}

	/**
	 * Annotation containers go to the annotation manager, which shows them instead of moving the
	 * camera; without that manager the call does nothing for them. Other objects get an animated
	 * zoom.
	 */
	@Override
	public void zoomToObject(CObject object) {
		if (object != null && object instanceof CAnnotationContainer) {
			if (annotationManager != null)
				((I3DAnnotationManager) annotationManager.getObject()).showAnnotation((CAnnotationContainer) object);
		} else
			zoomToObject(object, true);
	}

	/**
	 * Clears the orthographic size before zooming, immediately through zoomToBoundingBox or
	 * animated through setTarget.
	 */
	@Override
	public void zoomToObject(CObject object, boolean animate) {
		camera.orthoSize = -1;
		if (!animate)
			zoomToBoundingBox(object.getBoundingBox());
		else
			setTarget(object.getBoundingBox());
	}

	/**
	 * Animates to the box while keeping the current view direction and up: the target eye sits
	 * distance back from the box center along direction, and fixCornersToCamera may push it
	 * farther. A 3x4x0 box has diagonal 5 and ends up 7 back. A null box does nothing.
	 */
	@Override
	public void setTarget(CBoundingBox boundingBox) {
		if (boundingBox == null) {
			return;
		}

		final float[] min = boundingBox.getLow();
		final float[] max = boundingBox.getHigh();
		double d = max[0] - min[0];
		double y = max[1] - min[1];
		double z = max[2] - min[2];
		double distance = Math.sqrt(d * d + y * y + z * z) * DIST_FACTOR;

		final float[] center = boundingBox.getCenter();
		targetPosition.set(center[0], center[1], center[2]);
		targetPosition.sub(camera.direction.tmp2().normalize().mul(distance));
		targetCenter.set(center[0], center[1], center[2]);

		initPosition.set(camera.position);
		initCenter.set(this.center);
		this.targetDistance = targetPosition.distance(initPosition);
		this.currentDist = targetDistance;

		initUp.set(camera.up);
		targetUp.set(camera.up);

		// Runs after targetDistance was taken, so any extra push-back is not counted in the step
		// size, though the slerp still ends at the pushed target.
		fixCornersToCamera(boundingBox, targetPosition, camera.direction);

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) targetPosition.x, (float) targetPosition.y, (float) targetPosition.z },
					new float[] { (float) targetUp.x, (float) targetUp.y, (float) targetUp.z },
					new float[] { (float) targetCenter.x, (float) targetCenter.y, (float) targetCenter.z }, (float) DEFAULT_FOV);
		animate = true;
		sceneAnimator.refresh();
	}

	// moves the position back along the direction until every corner lies beyond the near plane
	private void fixCornersToCamera(CBoundingBox boundingBox, CVector3d pos, CVector3d dir) {
		// The plane test works on float copies, so every push is applied to both fpos and the
		// double pos to keep them in step.
		final CVector3f fdir = new CVector3f((float) dir.x, (float) dir.y, (float) dir.z);
		final CVector3f fpos = new CVector3f((float) pos.x, (float) pos.y, (float) pos.z);
		CPlane p = new CPlane(fdir, fpos);
		for (CVector3f corner : boundingBox.getCorners()) {
			p.testPoint(corner);
			float d = p.distance(corner);
			// A corner short by near - d moves both copies back by that amount and rebuilds the
			// plane; with near 0.1 and d = -2 the eye steps back 2.1.
			if (d < camera.near) {
				fpos.sub(fdir.tmp().mul((float) camera.near - d));
				pos.sub(dir.tmp().mul(camera.near - d));
				p.set(fpos, fdir);
			}
		}
	}

	/**
	 * Immediate counterpart of setTarget: the eye is placed distance plus nearOffset back from the
	 * box center along the current direction, aimed at the center, then pushed clear of the
	 * corners. center here is the box's float array, shadowing the field.
	 */
	@Override
	public void zoomToBoundingBox(CBoundingBox boundingBox) {
		if (boundingBox == null) {
			return;
		}

		final float[] min = boundingBox.getLow();
		final float[] max = boundingBox.getHigh();
		double d = max[0] - min[0];
		double y = max[1] - min[1];
		double z = max[2] - min[2];
		double distance = Math.sqrt(d * d + y * y + z * z) * DIST_FACTOR;

		final float[] center = boundingBox.getCenter();
		CVector3d pos = new CVector3d(center[0], center[1], center[2]);
		pos.sub(camera.direction.tmp2().normalize().mul(distance + nearOffset));
		camera.position.set(pos);
		setCenter(center);
		camera.lookAt(center[0], center[1], center[2]);

		fixCornersToCamera(boundingBox, camera.position, camera.direction);

		if (undoNavigationManager != null)
			((I3DUndoNavigationManager) undoNavigationManager.getObject()).addCameraPosition(
					new float[] { (float) camera.position.x, (float) camera.position.y, (float) camera.position.z }, getVU(),
					new float[] { center[0], center[1], center[2] }, (float) DEFAULT_FOV);

		sceneAnimator.refresh();
	}

	/**
	 * Delegates to the animated variant with DEFAULT_FOV.
	 */
	@Override
	public void setCamera(float[] position, float[] up, float[] viewCenter, float f) {
		setCamera(position, up, viewCenter, (float) DEFAULT_FOV, true);
	}

	/**
	 * Animated calls store the pose as the target for continueNavigation; otherwise up, eye and
	 * center are written straight into the camera with no matrix update, so the pose shows after
	 * the next camera.update(), for example in setLookAt.
	 */
	@Override
	public void setCamera(float[] position, float[] up, float[] viewCenter, float fieldofView, boolean animated) {
		if (animated) {
			initUp.set(camera.up);
			initPosition.set(camera.position);
			initCenter.set(center);
			targetUp.set(up[0], up[1], up[2]);
			targetPosition.set(position[0], position[1], position[2]);
			targetCenter.set(viewCenter[0], viewCenter[1], viewCenter[2]);
			this.targetDistance = targetPosition.distance(initPosition);
			this.currentDist = targetDistance;
			animate = true;

		} else {
			camera.fieldOfView = DEFAULT_FOV;
			camera.up.set(up[0], up[1], up[2]);
			camera.position.set(position[0], position[1], position[2]);
			center.set(viewCenter[0], viewCenter[1], viewCenter[2]);
		}
		sceneAnimator.refresh();
	}

	/**
	 * Near and far take effect at once because update() recomputes the matrices.
	 */
	@Override
	public void setViewDepth(float nearZ, float farZ) {
		camera.far = farZ;
		camera.near = nearZ;
		camera.update();
	}


	/**
	 * Point along the view direction at the eye-to-center distance; it equals center only when
	 * direction is unit length and points at center.
	 */
	@Override
	public float[] getPR() {
		double dl = center.distance(camera.position);
		CVector3d p = camera.direction.tmp().mul(dl).add(camera.position);
				
		return new float[] {(float)p.x, (float)p.y, (float)p.z};
	}

	@Override
	public float[] getCurrentCenter(){
		return new float[] { (float) center.x, (float) center.y, (float) center.z };
	}

	@Override
	public float[] getVD() {
		return new float[] { (float) camera.direction.x, (float) camera.direction.y, (float) camera.direction.z };
	}

	@Override
	public float[] getVP() {
		return new float[] { (float) camera.position.x, (float) camera.position.y, (float) camera.position.z };
	}

	@Override
	public float[] getVU() {
		return new float[] { (float) camera.up.x, (float) camera.up.y, (float) camera.up.z };
	}

	@Override
	public float getFieldofView() {
		return (float) camera.fieldOfView;
	}

	@Override
	public void setFieldofView(float fieldofView) {
		camera.fieldOfView = fieldofView;
	}

	@Override
	public float getNear() {
		return (float) camera.near;
	}

	@Override
	public float getFar() {
		return (float) camera.far;
	}

	@Override
	public float getAspectRatio() {
		return (float) (camera.viewportWidth / camera.viewportHeight);
	}

	@Override
	public boolean boxInFrustum(CBoundingBox boundingBox) {
		return camera.frustum.boundsInFrustum(boundingBox);
	}

	@Override
	public CFrustum getFrustum() {
		return camera.frustum;
	}

	private GLUniformData uniformProjMatrix;
	private GLUniformData uniformNormalMatrix;
	private GLUniformData uniformViewMatrix;
	private GLUniformData uniformCameraDirection;

	/**
	 * The first call allocates a buffer and wraps it as u_matrixProj; later calls overwrite that
	 * same buffer so callers can keep the object. disposeGLData drops the cached objects so the
	 * next call allocates again.
	 */
	@Override
	public GLUniformData updateUniformPrjMatrix() {
		if (uniformProjMatrix != null) {
			camera.projection.updateFloatBuffer(uniformProjMatrix.floatBufferValue());
			return uniformProjMatrix;
		} else {
			final FloatBuffer prjMat = camera.projection.createFloatBuffer();
			uniformProjMatrix = new GLUniformData("u_matrixProj", 4, 4, prjMat);
			return uniformProjMatrix;
		}
	}

	/**
	 * The normal matrix is the inverse transpose of the view matrix written as its upper 3x3, so
	 * normals stay perpendicular under non-uniform scaling.
	 */
	@Override
	public GLUniformData updateUniformNormalMatrix() {
		if (uniformNormalMatrix != null) {
			normalTempMat.set(camera.view);
			normalTempMat.inv().tra();
			normalTempMat.updateFloatBuffer3x3(uniformNormalMatrix.floatBufferValue());
			return uniformNormalMatrix;
		} else {
			normalTempMat.set(camera.view);
			normalTempMat.inv().tra();
			final FloatBuffer normalMat = normalTempMat.createFloatBuffer3x3();
			uniformNormalMatrix = new GLUniformData("u_normalMatrix", 3, 3, normalMat);
			return uniformNormalMatrix;
		}
	}

	@Override
	public GLUniformData updateUniformViewMatrix() {
		if (uniformViewMatrix != null) {
			camera.view.updateFloatBuffer(uniformViewMatrix.floatBufferValue());
			return uniformViewMatrix;
		} else {
			uniformViewMatrix = new GLUniformData("u_matrixView", 4, 4, camera.view.createFloatBuffer());
			return uniformViewMatrix;
		}
	}

	@Override
	public GLUniformData updateUniformCameraDirection() {
		if (uniformCameraDirection != null) {
			camera.direction.updateFloatBuffer(uniformCameraDirection.floatBufferValue());
			return uniformCameraDirection;
		} else {
			// Uploads the view direction, a 3-component vector, under the uniform name
			// u_cameraPosition.
			uniformCameraDirection = new GLUniformData("u_cameraPosition", 3, camera.direction.createFloatBuffer());
			return uniformCameraDirection;
		}
	}

	@Override
	public void disposeGLData() {
		uniformProjMatrix = null;
		uniformViewMatrix = null;
		uniformCameraDirection = null;
		uniformNormalMatrix = null;
	}

	/**
	 * Replaces the caller's data with a freshly allocated buffer on each call, unlike the cached
	 * update* versions.
	 */
	@Override
	public GLUniformData getUniformPrjMatrix(GLUniformData umat) {
		umat.setData(camera.projection.createFloatBuffer());
		return umat;
	}

	@Override
	public GLUniformData getUniformViewMatrix(GLUniformData umat) {
		umat.setData(camera.view.createFloatBuffer());
		return umat;
	}

	/**
	 * Unlike its siblings this writes into umat's existing buffer, so umat must already hold a
	 * buffer with room for a 3x3 matrix.
	 */
	@Override
	public GLUniformData getUniformNormalMatrix(GLUniformData umat) {
		normalTempMat.set(camera.view);
		normalTempMat.inv().tra();
		normalTempMat.updateFloatBuffer3x3(umat.floatBufferValue());
		return umat;
	}

	@Override
	public GLUniformData getUniformCameraDirection(GLUniformData umat) {
		umat.setData(camera.direction.createFloatBuffer());
		return umat;
	}

	/**
	 * out becomes projection combined with view through CMat4.mul; the view is copied into a new
	 * CMat4 on each call.
	 */
	@Override
	public CMat4 getPmvMatrix(CMat4 out) {
		out.set(camera.projection.val);
		out.mul(new CMat4().set(camera.view.val));
		return out;
	}

	/**
	 * Right vector as direction × up, normalized after conversion to float.
	 */
	@Override
	public CVector3f getCameraRight() {
		CVector3d right = new CVector3d();

		right.set(camera.direction);
		right.cross(camera.up);

		return new CVector3f((float) right.x, (float) right.y, (float) right.z).normalize();

	}

	/**
	 * Remaining distance of the running animation; continueNavigation lowers it by a tenth of
	 * targetDistance per call.
	 */
	private double currentDist = 0;

	/**
	 * Returns false when no animation is running; otherwise it advances one step and returns true.
	 */
	@Override
	public boolean continueNavigation() {

		if (!animate)
			return false;

		// Final step: eye, center and up snap to their targets and animate clears. A
		// targetDistance of 0.05 or less, including 0 when the eye already sits at the target,
		// ends here on the first call, which also keeps the division below from dividing by zero.
		if (currentDist <= 0.05) {

			this.camera.position.set(targetPosition);
			center.set(targetCenter);
			this.camera.up.set(targetUp);
			this.camera.lookAt(targetCenter.x, targetCenter.y, targetCenter.z);
			this.camera.fieldOfView = DEFAULT_FOV;
			currentDist = 0;
			camera.orthoSize = -1;
			animate = false;
			return true;
		}

		camera.orthoSize = -1;
		// With targetDistance 10, calls see currentDist 10, 9, ..., 1 and so t of 0, 0.1, ...,
		// 0.9, and the next call snaps; any larger distance takes about ten steps. Eye, up and
		// center are slerped with the same t and the camera is re-aimed at the interpolated
		// center.
		double t = (targetDistance - currentDist) / targetDistance;
		currentDist = currentDist - targetDistance * 0.1;

		camera.position.set(initPosition.tmp().slerp(targetPosition, t));
		camera.up.set(initUp.tmp().slerp(targetUp, t));
		center.set(initCenter.tmp().slerp(targetCenter, t));
		camera.fieldOfView = DEFAULT_FOV;
		camera.lookAt(center.x, center.y, center.z);

		return true;
	}

	@Override
	public void lookAtCamera(float x, float y, float z) {
		camera.lookAt(x, y, z);
	}

	@Override
	public CVector3f getScreenSizes() {
		return new CVector3f(camera.width, camera.height, 0);
	}

	@Override
	public void setStereoEnabled(boolean value) {
		camera.setStereoEnabled(value);
	}

	@Override
	public void setStereoRight() {
		camera.setStereoRight();
	}

	@Override
	public void setStereoLeft() {
		camera.setStereoLeft();
	}

	/**
	 * Switches projection mode, recomputes the matrices, notifies listeners with ORTHO, then
	 * requests a redraw; setOrthoFlag below changes only the flag.
	 */
	@Override
	public void setOrthogonalView() {
		camera.setOrthoFlag(true);
		camera.update();
		fireEvent(CCameraModeEvent.ORTHO);
		sceneAnimator.refresh();
	}

	@Override
	public void setPerspectiveView() {
		camera.setOrthoFlag(false);
		camera.update();
		fireEvent(CCameraModeEvent.PERSPECTIVE);
		sceneAnimator.refresh();
	}

	@Override
	public void setNearOffset(int off) {
		this.nearOffset = off;
	}

	@Override
	public boolean getOrthoFlag() {
		return camera.getOrthoFlag();
	}

	@Override
	public void setOrthoFlag(boolean value) {
		camera.setOrthoFlag(value);
	}

	@Override
	public void addCameraListener(I3DCameraListener cl) {
		listeners.add(cl);
	}

	@Override
	public void removeCameraListener(I3DCameraListener cl) {
		listeners.remove(cl);
	}

	/**
	 * Builds one event and passes it to each listener in registration order.
	 */
	private void fireEvent(int mode) {
		CCameraModeEvent ev = new CCameraModeEvent(mode);
		for (int i = 0, cs = listeners.size(); i < cs; i++)
			listeners.get(i).cameraModeChanged(ev);
	}

	/**
	 * Computes a zoom-to-window pose without touching the camera. The pixel rectangle is mapped
	 * onto the frustum's near-plane extents, with y flipped because pixel rows grow downward.
	 */
	public float[] getZoomToWindowData(int x1, int y1, int x2, int y2) {
		double dy = camera.top - camera.buttom;
		double dx = camera.right - camera.left;
		double w = dx / camera.viewportWidth;
		double h = dy / camera.viewportHeight;
		double bx = x1 * w + camera.left;
		double ex = x2 * w + camera.left;
		double by = (camera.viewportHeight - y2) * h + camera.buttom;
		double ey = (camera.viewportHeight - y1) * h + camera.buttom;

		double wxy = ex - bx;
		double whz = Math.abs(by - ey);

		wxy = wxy > whz ? wxy : whz;
		wxy = wxy / 2.0; // the half box

		// Half-extent over near gives the half angle, and radians times 360/π yields the full
		// angle in degrees: half-extent 0.05 with near 0.1 gives atan(0.5) ≈ 0.464 and degz ≈
		// 53.1.
		double zoomAngle = Math.atan(wxy / camera.near);

		double degz = Math.abs(zoomAngle * 360 / Math.PI);
		CVector3d tmpCentPrj = new CVector3d(center);
		camera.project(tmpCentPrj);
		// The window center is unprojected at center's screen depth; its offset from center shifts
		// both eye and center sideways.
		CVector3d tmpPrj = new CVector3d((x2 + x1) / 2.0, (y2 + y1) / 2.0, tmpCentPrj.z);
		camera.unproject(tmpPrj);

		tmpPrj.sub(center);

		float[] dvu = { (float) camera.up.x, (float) camera.up.y, (float) camera.up.z };

		CVector3d ptmp1 = new CVector3d();
		ptmp1.set(camera.position).add(tmpPrj);
		float[] dvp = new float[] { (float) ptmp1.x, (float) ptmp1.y, (float) ptmp1.z };
		CVector3d ptmp2 = new CVector3d();
		ptmp2.set(center).add(tmpPrj);
		float[] vpr = new float[] { (float) ptmp2.x, (float) ptmp2.y, (float) ptmp2.z }; // - view PR

		// Packed as up (0-2), shifted eye (3-5), shifted center (6-8) and the angle (9).
		return new float[] { dvu[0], dvu[1], dvu[2], dvp[0], dvp[1], dvp[2], vpr[0], vpr[1], vpr[2], (float) degz };
	}

	/**
	 * Passes the orientation to the inner camera and requests a redraw.
	 */
	@Override
	public void mobileCompasRotation(CDQuaternion rotation, int state) {
		camera.mobileCompasRotation(rotation, state);
		sceneAnimator.refresh();
	}

	@Override
	public void mobilePositionCompasRotation(CDQuaternion rotation, int state, boolean restart) {
		camera.mobilePositionCompasRotation(rotation, state, restart);
		sceneAnimator.refresh();
	}

	/**
	 * Rolls the view about the direction axis around point, or around center when point is null,
	 * by the larger drag component over viewportHight times 360; eye offset, up and direction turn
	 * together and the eye keeps its distance. Only a non-null point replaces center.
	 */
	@Override
	public void rollDrawing(float x, float y, float[] point) {

		currentTime = System.currentTimeMillis();

		if (point == null)
			tPoint1.set(center);
		else
			tPoint1.set(point[0], point[1], point[2]);

		tPoint2.set(camera.position).sub(tPoint1);
		double dl = tPoint2.length();
		tPoint2.normalize();

		CVector3d axis = camera.up.tmp().cross(camera.direction).normalize();

		tmpVec.set(axis);
		float xy = Math.abs(x) > Math.abs(y) ? x : y;

		tmpMat.setToRotation(camera.direction, xy / viewportHight * 360);

		camera.up.mul(tmpMat);
		tPoint2.mul(tmpMat);
		camera.direction.mul(tmpMat);

		camera.position.set(tPoint2.tmp2().mul(dl).add(tPoint1));

		if (point != null)
			center.set(point[0], point[1], point[2]);

		lastTime = System.currentTimeMillis();
	}

}
