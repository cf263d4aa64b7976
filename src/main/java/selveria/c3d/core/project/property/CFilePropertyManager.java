package selveria.c3d.core.project.property;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IXMLBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CPropertyBag;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.property.CPropertyException;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This version uses a file to store the 
 * information.
 * This manager keeps a reference to one CPropertyBag
 * only.
 */
public class CFilePropertyManager extends CAppObject
{	
  public static String ID = "FILE_PROPERTY_MANAGER";
  
  /**
   * ContextObjects
   * 
   */
  private IContextObject projectManager;
  private IContextObject resourceManager;
  private IContextObject xmlBinder;
  private IBinder binder;
  private CFilePropertyBag filePropertyBag;
  private String fileName;
  
  /**
   * Init Method:
   *   - Get context objects
   *   
   */
  public void init() throws Exception
  {
    super.init();
    
    //Get Project Manager
     projectManager = getContextObject("PROJECT_MANAGER");
     if (projectManager == null)
      {
      	 CObjectMissingException ex = new CObjectMissingException();
	 ex.setObjectName("Project Manager");
	 throw ex;
      }
     
    //Get Resource Manager
     resourceManager = getContextObject("RESOURCE_MANAGER");
     if (resourceManager == null)
      {
      	 CObjectMissingException ex = new CObjectMissingException();
	 ex.setObjectName("Resource Manager");
	 throw ex;
      }

    //Get XML Binder	      
     xmlBinder = getContextObject("XML_BINDER");
     if (xmlBinder == null)
      {
      	 CObjectMissingException ex = new CObjectMissingException();
	 ex.setObjectName("XML Binder");
	 throw ex;
      }
  }

  /**
   * Get the binder for the mappings and the
   * filename to store the bag.
   * 
   */      
  public void start() throws Exception
  {
    super.start();  
    // This one binder is used both to write the bag in save and to read it back in readProperties.
    binder = ((IXMLBinder)xmlBinder.getObject()).getBinder("config/mapping.xml");    
    // The file name comes from the "fileName" attribute of the current reader object, read once at
    // start.
    fileName = getCurrentReaderObject().getAttribute("fileName");
    
    //Add a project handler
    ((IProjectManager)projectManager.getObject()).addProjectHandler
    (
    	new IProjectHandler()
    	{
    		public void openProject(CProject aProject) throws Exception
    		{
    			try
    			{
    				// Any read failure is passed on, so an empty bag is never saved over the
    				// stored properties.
    				readProperties();
    			} catch (Exception e)
    			{
    				throw e;
    			}  			
    		}
    		public void closeProject(CProject aProject) throws Exception
    		{
    		}

    		public void postCloseProject(CProject aProject) throws Exception
    		{
    		}
    		
    		public void postOpenProject(CProject aProject) throws Exception
    		{
    		}
    	}
    );
  }
 
  /**
   * Return the bag, creating it if needed.
   * 
   */ 
  public CPropertyBag getPropertyBag(String id)
  {  	  	 
  	//If was already created return the reference.	 
	  if (filePropertyBag != null)
	 	return filePropertyBag;	
	 
	 //Create a new bag
	 filePropertyBag = new CFilePropertyBag();
	 // The id is applied only when the bag is created. Later calls get this same bag whatever id
	 // they pass, including a bag loaded by readProperties.
	 filePropertyBag.setPropertyBagId(id);

    return filePropertyBag;
  }
  
  /**
   * Save the property bag to a file
   * 
   */
  public void save(CPropertyBag bag) throws CPropertyException
  {
	  // Only the bag this manager currently holds is written. Any other bag is ignored without
	  // error, and a null bag throws.
	  if (!bag.equals(filePropertyBag))
		  return;
	  try
	  {
		  String sBag = (String)binder.marshal(filePropertyBag);
		  
			OutputStream oStream = ((IResourceManager)resourceManager.getObject())
									.getOutputStream(fileName);  
		  BufferedOutputStream stream = new BufferedOutputStream(oStream);	
		  // The bytes use the platform default charset. readProperties decodes them with the same
		  // charset.
		  stream.write(sBag.getBytes());
		  stream.close();
		  oStream.close();
	  } catch (Exception e)
	  {
		// The same text is used for message and detail, with the bag id as {0}.
		CPropertyException ex = new CPropertyException();
		ex.setPreviousException(e);
		ex.setMessageDetail(CI18n.getString("Property Bag: {0} couldn't" +
										   " be saved",
										   filePropertyBag.getPropertyBagId()));
		ex.setMessage(CI18n.getString("Property Bag: {0} couldn't" +
									  " be saved",
									  filePropertyBag.getPropertyBagId()));
		throw ex; 						
	 }
  }
  
  /**
   * Read the properties from a file
   * using a binder
   * 
   */
  private void readProperties() throws Exception
  {
	  IFile file = ((IResourceManager)resourceManager.getObject())
							.getFile(fileName);
	  //Create a file
	  if ((file == null) ||
		  (!file.exists()))
	  {
		  OutputStream oStream = ((IResourceManager)resourceManager.getObject())
									  .getOutputStream(fileName);
		  if (oStream != null)
			  oStream.close();
	  	//Recheck the File
	  	file = ((IResourceManager)resourceManager.getObject())
				  .getFile(fileName);	  
	  }
  	
	InputStream iStream = file.getInputStream();  
	int value;
	StringBuffer sBuffer = null;
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	while((value = iStream.read()) != -1)
	{
		if (sBuffer == null)
			sBuffer = new StringBuffer();
		bytes.write(value);
	}
	iStream.close();
	
	// An empty file leaves the current bag untouched.
	if (sBuffer == null)
		return;
	sBuffer.append(bytes.toString());
	
	CFilePropertyBag bag;
	bag = (CFilePropertyBag)binder.unmarshal(sBuffer.toString());
	// A null unmarshal result also keeps the current bag.
	if (bag == null)
		return;
		
	// Bags handed out earlier by getPropertyBag are no longer the held bag, so save ignores them.
	filePropertyBag = bag;
  }  
}
