/*
 * Contract for the volume list service found under ID. It extends IExportableManager typed by
 * CVolume and CVolumeData. It turns CVolumeData or raw geometry into saved CVolume objects,
 * updates and deletes them, and looks them up by name. Most methods fail with
 * CVolumeListManagerException; createVolumes instead declares CDBEngineException and
 * CObjectEngineException.
 */
package com.selveria.c3d.graphics.core.volume;

import selveria.c3d.core.generics.export.IExportableManager;
import selveria.c3d.graphics.core.volume.CVolumeData;

import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.kernel.CObjectEngineException;

import java.util.ArrayList;
import java.util.Collection;

public interface IVolumeListManager extends IExportableManager<CVolume, CVolumeData> {
    String ID = "VOLUME_LIST_MANAGER";

    /**
     * Four boolean flags control notification, controller notification, controller update and
     * persistence for the whole batch of CVolumeData.
     */
    CVolume[] createVolumes(CVolumeData[] volumeData, boolean notify, boolean notifyController, boolean updateController, boolean persist) throws CDBEngineException, CObjectEngineException;

    /**
     * These two saveVolume overloads take the same parameters as
     * I3DVolumeManager.saveComplexVolume and saveSimpleVolume, but declare
     * CVolumeListManagerException.
     */
    CVolume saveVolume(float shapeHeight, float height, int numOfSides, Float[] pointsX, Float[] pointsY, String volumename, String volumeclass, String volumegroup) throws CVolumeListManagerException;

    CVolume saveVolume(float height, float[] center, float[] rotation, String volumename, String volumeclass, String volumegroup)
            throws CVolumeListManagerException;

    void deleteVolumes(CVolume[] selected) throws CVolumeListManagerException;

    void deleteVolume(CVolume selected) throws CVolumeListManagerException;

    void updateVolume(CVolume modifiedVolume) throws CVolumeListManagerException;

    CVolume getVolume(String volumeName);

    CVolume createEmptyVolumeInstance(int volumeType);

    /**
     * Saves a single CVolumeData and returns the resulting CVolume; the two flags match the
     * controller flags of createVolumes.
     */
    CVolume saveVolume(CVolumeData volume, boolean notifyController, boolean updateController) throws CVolumeListManagerException;

    Collection<CVolume> getSavedVolumes();

    CVolume[] saveVolumes(ArrayList<ArrayList<float[]>> points, String volumeclass, String volumegroup, ArrayList<String> volumenames) throws CVolumeListManagerException;

    void saveVolume(CVolume volume, String volumename, String volumeclass, String volumegroup) throws CVolumeListManagerException;
}
