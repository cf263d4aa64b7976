/*
 * Service contract, keyed by ID, for volumetric classes and the volumes linked to their instances.
 * It adds and removes classes by name, looks them up by ID, lists them, and notifies registered
 * listeners. It also links volumes to a container class, container and instance, either from an
 * existing volume or from point arrays with a height, and unlinks them singly or in bulk. The
 * IExportableManager parent, typed to the class and its data type, adds the export side.
 */
package com.selveria.c3d.core.volumetricclass;

import selveria.c3d.core.generics.export.IExportableManager;
import selveria.c3d.core.volumetricclass.base.CVolumetricClassData;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.graphics.core.volume.CVolumeListManagerException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Engine for managing volumetric classes and their linked volumes
 */
public interface IVolumetricClassManager extends IExportableManager<CVolumetricClass,CVolumetricClassData>
{
	/*
	 * Suffix and ID
	 */
	static final String ID = "VOLUMETRIC_CLASS_MANAGER";
        static final String VOLUMES_VIEW_SUFFIX = "_volumes_v";
        static final String VOLUMES_CLASS_VIEW_SUFFIX = "_volumes_cv";
        
	public CVolumetricClass addVolumetricClass(String name) throws CVolumetricClassManagerException;




	public CVolumetricClassData getVolumetricClassData(String id);
	
	public CVolumetricClass getVolumetricClass(String id);

	public CVolumetricClass removeVolumetricClass(String name) throws CVolumetricClassManagerException;
        
	
	public CVolumetricClass[] getVolumetricClasses();


	public Object[] getVolumetricObjects();


	public void addVolumetricClassManagerListener(IVolumetricClassManagerListener listener);



	public void removeVolumetricClassManagerListener(IVolumetricClassManagerListener listener);

        
        public boolean isVolumetric(String className);
        
	public boolean isLinkedToVolume(String containerName,String instanceName);

       /**
        * Link lookup works both ways: from a container or from names to a volume, and from a
        * volume back to its component.
        */
       public CVolume getLinkedVolume(CContainer container);

       public CVolume getLinkedVolume(String className,String instanceName);
       
       public void createVolumesClassView(String child) throws Exception;
     
      public void unlinkVolume(String className,String instanceName);

     public CComponent getLinkedInstance(CVolume volume);
     
    /**
     * Returns a set, so duplicate instance names collapse to one entry.
     */
    public HashSet<String> availableInstances(CVolumetricClass vclass) throws Exception ;
    
    /**
     * Two point-array overloads: this one takes boxed Float arrays plus size and decimals, the
     * next takes primitive float arrays. Both also declare the manager's own exception.
     */
    public CVolume linkVolume(float height,float size,int decimals,Float[] values,Float[] values2,String containerClassName,String containerName,String instanceName) throws CObjectEngineException, CVolumeListManagerException, CVolumetricClassManagerException;        

    public CVolume linkVolume(float height,float[] values,float[] values2,String containerClassName,String containerName,String instanceName) throws CObjectEngineException, CVolumeListManagerException, CVolumetricClassManagerException;        

    
    /**
     * This overload links a volume that already exists instead of building one from points, and it
     * does not declare the manager's own exception.
     */
    public CVolume linkVolume(CVolume volume,String containerClassName,String containerName,String instanceName) throws CObjectEngineException, CVolumeListManagerException;

    /**
     * Unlinking by volume declares engine and volume-list exceptions, while unlinking by class and
     * instance name declares none.
     */
    public void unlinkVolume(CVolume volume)throws CObjectEngineException,CVolumeListManagerException ;

    public void unlinkVolumes(CVolume[] volumeObjs) throws CObjectEngineException, CVolumeListManagerException;

    /**
     * Bulk link that takes a list of names and a list of point lists, and returns the linked
     * volumes as an array.
     */
    public CVolume[] linkVolumes(ArrayList<String> volumeNames, ArrayList<ArrayList<float[]>> volumePoints, String volumeClassName,String ontologyName) throws CObjectEngineException, CVolumeListManagerException ;
}
