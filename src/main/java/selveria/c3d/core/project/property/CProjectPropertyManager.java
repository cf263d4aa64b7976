package selveria.c3d.core.project.property;

import selveria.c3d.core.common.utils.serial.CObjectSerializer;
import selveria.c3d.core.common.utils.serial.CParsedObject;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CPropertyBag;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectPropertyManager;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.CPropertyException;
import com.selveria.c3d.core.project.property.IPropertyListener;

import java.util.Vector;

/**
 * This implementation sits on top of the
 * CFilePropertyManager; it saves the bag when
 * the project is closed, and when the project
 * is opened it spreads the properties over
 * the listeners.
 * 
 * It's here that I take care of serializing
 * and de-serializing the Objects going and
 * coming from the bag.
 */
public class CProjectPropertyManager extends CAppObject
                                     implements IProjectPropertyManager
{
  /**
   * ContextObjects and Managers
   * 
   */
  private IContextObject exceptionManager;               
  private IContextObject filePropertyManager;
  private IContextObject projectManager;
  
  /**
   * Property Bag
   * 
   */
  private CPropertyBag propertyBag;
  
  //Listeners
  private Vector listeners = new Vector(3,2);
  
  /**
   * Pre-Init Method:
   *   - Get context objects
   *   
   */
  public void preInit(IContextManager aContextManager) throws Exception
  {
    super.preInit(aContextManager);
    
    //Get File Property Manager
     filePropertyManager = getContextObject(CFilePropertyManager.ID);
     // This is looked up in preInit so a missing file manager stops startup before start registers
     // the handler.
     if (filePropertyManager == null)
      {
      	 CObjectMissingException ex = new CObjectMissingException();
	 ex.setObjectName("File Property Manager");
	 throw ex;
      }  	  
      
    //Get Project Manager
     projectManager = getContextObject("PROJECT_MANAGER");
     if (projectManager == null)
      {
      	 CObjectMissingException ex = new CObjectMissingException();
	 ex.setObjectName("Project Manager");
	 throw ex;
      }
      
    //Get Exception Manager	    
     exceptionManager = getContextObject("EXCEPTION_MANAGER");
  }

  /**
   * Add a project handler that loads the bag
   * on open and saves it on close
   * 
   */      
  public void start() throws Exception
  {
    super.start();
       
    ((IProjectManager)projectManager.getObject()).addProjectHandler
    (
    	new IProjectHandler()
    	{
    		public void openProject(CProject aProject) throws Exception
    		{
    		}
    		
    		public void closeProject(CProject aProject) throws Exception
    		{
    			try
    			{
    				// The file manager writes only if propertyBag is the bag it currently holds.
    				save();
    			} catch (Exception e)
    			{
    				// The exception manager is optional. Without it, a failure to save on close is
    				// lost.
    				if (exceptionManager != null)
    				 ((IExceptionManager)exceptionManager.getObject())
    				  .throwException(e);
    			}    		
    		}
    		
    		public void postOpenProject(CProject aProject) throws Exception
    		{
    			// The bag is fetched on every open. Until the first open, propertyBag is null, so
    			// setProperty does nothing and getProperty returns null.
    			propertyBag = 
					((CFilePropertyManager)filePropertyManager.getObject())
						.getPropertyBag("PROJECT");
    		    // Each listener gets one event per stored property: the property name, the
    		    // deserialized value, and null.
    		    spreadProperties();
    		}

    		public void postCloseProject(CProject aProject) throws Exception
    		{
    		}
    	}
    );
  }
  
  /**
   * Spread the properties of the bag
   * over the listeners
   * 
   */
  private void spreadProperties()
  {
	  String[] names = propertyBag.getPropertyNames();
	  if (names == null)
		  return;
	  // The listener count is taken once, so listeners added while spreading are not notified in
	  // this pass.
	  int size = listeners.size();
	  for (int i=0;i<names.length;i++)
      {
	  	String serialString = propertyBag.getProperty(names[i]);
	  	//Let's notify every listener
	  	CPropertyEvent evt = new CPropertyEvent(names[i],
	  									 getSerializedObject(serialString),
	  									 null);
	  	for (int j=0;j<size;j++)
      	{
			((IPropertyListener)listeners.get(j)).propertyChange(evt);
      	}
      }
  }
  
  /**
   * Set a property
   * 
   */
  public void setProperty(String name,Object obj)
  {
	  
	// A missing bag, name or value makes the call do nothing.
	if ((propertyBag == null) ||
		(name == null) ||
		(obj == null))
		return;
  	
	//I serialize the property
  	CParsedObject parsedObj = CObjectSerializer.getParsedObject(obj);
  	// The value is stored as its serialized string, under a name the bag upper-cases.
  	propertyBag.setProperty(name,parsedObj.serialize());	  
  }
  
  /**
   * Get a property
   * 
   */
  public Object getProperty(String name)
  {
  	if (propertyBag == null)
  		return null;
  	String serialString = propertyBag.getProperty(name);
  	return getSerializedObject(serialString);
  }
  
  /**
   * Get a serialized object
   * 
   */
  private Object getSerializedObject(String serialString)
  {
  	// getProperty and spreadProperties use this same path to turn stored strings back into
  	// objects.
  	CParsedObject parsedObj = new CParsedObject(serialString);
  	return CObjectSerializer.getObject(parsedObj);	  
  }
  
  /**
   * Save the property bag to a file
   * 
   */
  public void save() throws CPropertyException
  {
	  ((CFilePropertyManager)filePropertyManager.getObject())
	   .save(propertyBag);
  }  
  
  
  /**
   * Implementation for the interface
   * IProjectPropertyManager methods
   * 
   */
  public void addPropertyListener(IPropertyListener pListener)
  {
  	// Duplicates are kept, so a listener added twice gets every event twice.
  	listeners.addElement(pListener);
  }
  
  public void removePropertyListener(IPropertyListener pListener)
  {
  	// Only the first occurrence is removed.
  	listeners.remove(pListener);
  }  
}
