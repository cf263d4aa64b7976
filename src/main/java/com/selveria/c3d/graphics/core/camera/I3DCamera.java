/*
 * Contract for an interactive 3D camera. It turns screen deltas, screen rectangles and bounding
 * boxes into rotation, panning, zooming and framing of the view, and it switches between
 * perspective and orthographic projection. It exposes view data both as float arrays and as JOGL
 * GLUniformData for shader programs. Registered I3DCameraListener instances take CCameraModeEvent
 * objects, whose codes are ORTHO and PERSPECTIVE. Several operations come as overloads that add a
 * center point, a speed or scale factor, an animate flag or a notify flag to a base form.
 */
package com.selveria.c3d.graphics.core.camera;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CDQuaternion;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.ArrayList;

public interface I3DCamera {
   /**
    * Constant identifier text, shared by every implementation and readable without an instance.
    */
   String ID = "3D_CAMERA";

   void mobileCompasRotation(CDQuaternion rotation, int orientation);

   void mobilePositionCompasRotation(CDQuaternion rotation, int orientation, boolean updatePosition);

   boolean boxInFrustum(CBoundingBox box);

   void cameraHome();

   void alignCamera();

   void alignCamera2D();

   void resetTimers();

   void moveForward(float distance);

   void roll(double angle);

   void rollDrawing(float x, float y, float[] center);

   void rotateCamera(float dx, float dy);

   void rotateCamera(float dx, float dy, float[] center);

   void moveCamera(float dx, float dy);

   /**
    * Takes the start and end screen points as ints; the overload below has the same points without
    * the factor argument.
    */
   void translateCamera(int startX, int startY, int endX, int endY, double factor);

   void translateCamera(int startX, int startY, int endX, int endY);

   void zoomCamera(float factor, int x, int y, double speed);

   void zoomCamera(float factor, int x, int y);

   void lookCamera(int dx, int dy);

   void setFieldofView(float fieldOfView);

   float getFieldofView();

   void setPerspectiveView();

   void setOrthogonalView();

   void setOrthoFlag(boolean ortho);

   boolean getOrthoFlag();

   /**
    * The five-argument overload adds a notify flag; this form takes no such flag.
    */
   void setCamera(float[] position, float[] direction, float[] up, float distance);

   void setCamera(float[] position, float[] direction, float[] up, float distance, boolean notify);

   void lookAtCamera(float x, float y, float z);

   void setStereoEnabled(boolean enabled);

   void setStereoLeft();

   void setStereoRight();

   void setLookAt(GLAutoDrawable drawable);

   void setLookAt(GLAutoDrawable drawable, ShaderState shaderState);

   void setViewDepth(float near, float far);

   float[] getVP();

   float[] getVD();

   float[] getVU();

   float[] getCurrentCenter();

   float[] getPR();

   /**
    * Both accepts and returns a CMat4.
    */
   CMat4 getPmvMatrix(CMat4 matrix);

   void setViewport(int width, int height);

   void update(boolean changed, int width, int height, float fieldOfView, float aspectRatio, float near, float far);

   /**
    * The six fixed-view position methods take the box as min and max corner arrays rather than as
    * a CBoundingBox. positionPerspective is offered in both forms.
    */
   void positionFront(float[] min, float[] max);

   void positionBack(float[] min, float[] max);

   void positionTop(float[] min, float[] max);

   void positionBottom(float[] min, float[] max);

   void positionLeft(float[] min, float[] max);

   void positionRight(float[] min, float[] max);

   void positionPerspective(CBoundingBox box, boolean animate);

   void positionPerspective(float[] min, float[] max);

   void zoomToBoundingBox(CBoundingBox box);

   void setTarget(CBoundingBox box);

   /**
    * Takes the two window corners as ints, a width and height as doubles, and the viewport size as
    * ints.
    */
   void zoomToWindow(int x1, int y1, int x2, int y2, double width, double height, int viewportWidth, int viewportHeight);

   void zoomToObject(CObject object);

   void zoomToObject(CObject object, boolean animate);

   ArrayList<CComponent> selectFromWindow(int x1, int y1, int x2, int y2);

   boolean continueNavigation();

   void updateSceneSizes(int width, int height);

   /**
    * Each uniform has two methods: a getter that takes a GLUniformData and an update method that
    * takes no argument. This holds for the view matrix, camera direction, normal matrix and
    * projection matrix, and both methods return GLUniformData.
    */
   GLUniformData getUniformViewMatrix(GLUniformData uniform);

   GLUniformData updateUniformViewMatrix();

   GLUniformData getUniformCameraDirection(GLUniformData uniform);

   GLUniformData updateUniformCameraDirection();

   GLUniformData getUniformNormalMatrix(GLUniformData uniform);

   GLUniformData updateUniformNormalMatrix();

   GLUniformData getUniformPrjMatrix(GLUniformData uniform);

   GLUniformData updateUniformPrjMatrix();

   /**
    * project and unproject use different types. project takes and returns a CVector3d, while
    * unproject takes three floats and returns a float array.
    */
   CVector3d project(CVector3d point);

   float[] unproject(float x, float y, float z);

   void setNearOffset(int offset);

   CFrustum getFrustum();

   void disposeGLData();

   void setTileMode(boolean tileMode);

   float getNear();

   float getFar();

   float getAspectRatio();

   CVector3f getScreenSizes();

   CVector3f getCameraRight();

   /**
    * Registration point for I3DCameraListener, whose single callback takes a CCameraModeEvent.
    */
   void addCameraListener(I3DCameraListener listener);

   void removeCameraListener(I3DCameraListener listener);
}
