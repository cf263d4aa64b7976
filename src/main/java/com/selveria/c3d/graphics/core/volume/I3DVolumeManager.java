/*
 * Contract for the volume service found under ID that creates, modifies, draws and saves 3D
 * volumes. Modification is started in face, free-move or rotation form and ended with
 * stopModification. Changes are committed with commitVolume. Registered IVolumeManagerListener
 * objects receive CVolumeManagerEvent notifications. Drawing methods take the GLAutoDrawable and
 * the C3DEngineState from the caller's GL code.
 */
package com.selveria.c3d.graphics.core.volume;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.volume.C3DComplexVolume;
import selveria.c3d.graphics.core.volume.C3DVolume;
import selveria.c3d.graphics.core.volume.CVolumeGroup;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;
import java.util.Collection;

public interface I3DVolumeManager {
    String ID = "VOLUME_MANAGER";

    /**
     * Face picking is bracketed by startVolumeFacePick and endVolumeFacePick, and getSelectedFace
     * returns the face as an int.
     */
    void startVolumeFacePick(CVolume volume);

    void endVolumeFacePick();

    int getSelectedFace();

    /**
     * volumeType is an int code of the same kind that IVolumeListManager.createEmptyVolumeInstance
     * takes.
     */
    CVolume createVolume(int volumeType);

    void drawLoadedVolumes(GLAutoDrawable c, C3DEngineState state, boolean update);

    void saveVolume(CVolume volume, String volumeName, String xmlGeometry, String volumeClass);

    CVolume[] getModifiedVolumes(CVolume volume);

    ArrayList<CComponent> getVolumeComponents(CVolume volume, String className, int location);

    /**
     * Overload that adds a recursive flag and returns a raw ArrayList, while the three-argument
     * form returns ArrayList<CComponent>.
     */
    ArrayList getVolumeComponents(CVolume volume, String className, int location, boolean recursive);

    void modifyVolume(CVolume volume);

    void hideVolume(CVolume[] volume);

    Collection<CVolume> getSavedVolumes();

    /**
     * Deletion fails with CVolumeListManagerException, the list manager's exception type, whereas
     * commit and update use CVolumeManagerException.
     */
    void deleteVolume(CVolume volume) throws CVolumeListManagerException;

    void deleteVolumes(CVolume[] volumes) throws CVolumeListManagerException;

    void addVolume(CVolume[] volume);

    void commitVolume(boolean update) throws CVolumeManagerException;

    ArrayList<CVolume> getVolumesByClass(String volumeClass);

    /**
     * Outline coordinates arrive as separate boxed Float arrays for x and y, in the same form
     * saveComplexVolume takes.
     */
    void updateComplexVolume(C3DComplexVolume volume, float height1,
                             float height2, int sides, Float[] xPoints, Float[] yPoints, boolean update)
            throws CVolumeManagerException;

    /**
     * Overload that takes only the two heights and the update flag.
     */
    void updateComplexVolume(C3DComplexVolume volume, float height1,
                             float height2, boolean update) throws CVolumeManagerException;

    CVolume getVolumeByID(int volumeID);

    int getVisibleVolumeCount();

    CVolume getCurrentVolume();

    /**
     * Group modification is switched on and off through boolean results rather than exceptions.
     */
    boolean enableGroupModification();

    boolean disableGroupModification();

    /**
     * Entry points for volumes loaded from or deleted in the database, each passed as an array.
     */
    void volumesLoadedFromDatabase(CVolume[] volumes);

    void volumesDeletedFromDatabase(CVolume[] volumes);

    CColor3f getVolumeColor();

    /**
     * This form declares no exception, while the overload with an update flag throws
     * CVolumeManagerException.
     */
    void updateSimpleVolume(C3DVolume volume, float[] center, float[] rotation, float height);

    void updateSimpleVolume(C3DVolume volume, float[] center, float[] rotation, float height, boolean update) throws CVolumeManagerException;

    /**
     * Returns the created CVolume. The simple form takes center and rotation arrays with a height;
     * the complex form below takes heights, a side count and outline points.
     */
    CVolume saveSimpleVolume(float height, float[] center, float[] rotation, String volumename, String volumeclass, String volumegroup);

    CVolume saveComplexVolume(float shapeHeight, float height, int numOfSides, Float[] pointsX, Float[] pointsY, String volumename, String volumeclass, String volumegroup);

    CVolume getVolumeByName(String volumeName);

    void createComplexVolume(ArrayList<CSGVertex> points, float dragPoint, float globalDragPoint);

    /**
     * Batch save that takes nested lists of float[] points and a list of names, and returns an
     * array of CVolume. IVolumeListManager.saveVolumes has the same parameters.
     */
    CVolume[] saveVolumes(ArrayList<ArrayList<float[]>> points, String volumeclass, String volumegroup, ArrayList<String> volumenames);

    void addVolumeManagerListener(IVolumeManagerListener volumeManagerListener);

    void removeVolumeManagerListener(IVolumeManagerListener volumeManagerListener);

    void checkVolumeCreationInterruption();

    /**
     * The three start methods and stopModification each report their outcome as a boolean.
     */
    boolean startFaceModification();

    boolean startFreeMoveModification();

    boolean startRotationModification();

    boolean stopModification();

    void drawLoadedVolumesSelection(GLAutoDrawable c, C3DEngineState state, boolean update);

    /**
     * @return the bounding box of the volumes
     */
    CBoundingBox getVolumesBoundingBox(boolean visible);

    /**
     * Takes no arguments and returns nothing, so the groups it reads are kept in the
     * implementation's state.
     */
    void readVolumeGroups();

    void setDefaultVolumeClass(String volumeClass);

    String getDefaultVolumeClass();

    void addVolumeGroup(CVolumeGroup volumeGroup);
}
