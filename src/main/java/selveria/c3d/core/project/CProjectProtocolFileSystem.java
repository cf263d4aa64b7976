package selveria.c3d.core.project;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.project.IProjectPathResolver;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IProtocolFileSystem;
import com.selveria.c3d.core.resource.IProtocolIterator;
import com.selveria.c3d.core.resource.IProtocolResourceManager;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.apache.commons.vfs.FileSystemException;

/**
 * This class deals with project events, giving
 * an opportunity to store some physical folders related
 * to a project.
 */
public class CProjectProtocolFileSystem extends CAppObject implements IProjectHandler,IProjectManagerListener {

	private IContextObject projectManager=null;
	private IContextObject resourceManager=null;
  private IContextObject protocolResourceManager=null;
  private IContextObject serverManager=null;
  private IContextObject projectPathResolver=null;
  private IContextObject exceptionManager=null;
  private String prefix=null;
  private String path=null;
  private String pathPrefix=null;
	private int fileSysWeight=0;
  private String serverName=null;
	private String projectName =null;
  
  private ServerProjectProtocolFileSystem serverProjectResourceManager=null;

  public CProjectProtocolFileSystem() {
    super();
    
  }

  @Override
  public void init() throws Exception {
   
  	super.init();

    //latch onto various objects:

    serverManager=getContextObject("SERVER_MANAGER");
    if(serverManager==null) {
      CObjectMissingException e=new CObjectMissingException();
      e.setObjectName("Server Manager");
      throw e;
    }

    projectManager=getContextObject("PROJECT_MANAGER");
		if(projectManager==null) {
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("Project Manager");
			throw e;
		}

    resourceManager=getContextObject("RESOURCE_MANAGER");
    if(resourceManager==null) {
      CObjectMissingException e=new CObjectMissingException();
      e.setObjectName("Resource Manager");
      throw e;
    }

    protocolResourceManager=getContextObject("PROTOCOL_RESOURCE_MANAGER");
    if(protocolResourceManager==null) {
      CObjectMissingException e=new CObjectMissingException();
      e.setObjectName("Protocol Resource Manager");
      throw e;
    }

    projectPathResolver=getContextObject("PROJECT_PATH_RESOLVER");
    if(projectPathResolver==null) {
      CObjectMissingException e=new CObjectMissingException();
      e.setObjectName("PROJECT_PATH_RESOLVER");
      throw e;
    }
    
    // This is the only optional dependency. Without it, errors from renaming or deleting project
    // folders are dropped silently.
    exceptionManager=getContextObject("EXCEPTION_MANAGER");
    
    //let's see if I have attributes defined in my reader:

    CReaderObject readerObject=getCurrentReaderObject();

    if(readerObject!=null){

      prefix=readerObject.getAttribute("prefix");

      path=readerObject.getAttribute("path");

      pathPrefix=readerObject.getAttribute("pathPrefix");

      String sfileSysWeight=readerObject.getAttribute("weight");

      // A reader object without a numeric "weight" attribute makes init fail with
      // NumberFormatException. Without a reader object the weight stays 0.
      fileSysWeight=Integer.parseInt(sfileSysWeight);

    }



  }

  @Override
  public void start() throws Exception {

    
    // The handler is registered with the value 1000 as given; the listener is added right after
    // it.
    super.start();
		((IProjectManager)projectManager.getObject()).addProjectHandler(this,1000);
    ((IProjectManager)projectManager.getObject()).addProjectManagerListener(this);
  }

  @Override
  public void end() {

    
    super.end();
		((IProjectManager)projectManager.getObject()).removeProjectHandler(this);
		((IProjectManager)projectManager.getObject()).removeProjectManagerListener(this);

  }

  //IProjectHandler Stuff:

  public void openProject(CProject proj) throws Exception {


    // Both prefix and path must be configured. Otherwise this handler does nothing on open or
    // close.
    if(prefix!=null && path!=null){

      //determine if the active server is an actual server

      CServer activeServer=((IServerManager)serverManager.getObject()).getActiveServer();
      // With no active server, serverName keeps whatever value it had from an earlier open.
      if(activeServer!=null) {
        serverName=activeServer.getServerName();
      }

			projectName=proj.getName();
			if(serverProjectResourceManager==null) {
        serverProjectResourceManager=new
          ServerProjectProtocolFileSystem();
      }
      // Each open reuses the same inner instance and registers it again. postCloseProject
      // unregisters it and deactivates it.
      serverProjectResourceManager.init();

    }
  }

  public void closeProject(CProject proj) throws Exception {

  }

  public void postOpenProject(CProject proj) throws Exception {



  }

  public void postCloseProject(CProject proj) throws Exception {


    if(prefix!=null && path!=null){
      // Nothing was registered if no project was opened with this configuration.
      if(serverProjectResourceManager==null) {
        return;
      }
      
      ((IProtocolResourceManager)protocolResourceManager.getObject()).unregisterProtocolFileSystem(serverProjectResourceManager);
      serverProjectResourceManager.end();
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.selveria.c3d.core.project.IProjectManagerListener#projectEventFired(com.selveria.c3d.core.project.CProjectManagerEvent)
   */
  public void projectEventFired(CProjectManagerEvent event) {
  	  	
  	int type=event.getType();
  	
  	// Only the delete (22) and rename (23) events are handled; all other event types are ignored.
  	switch(type) {
  	
  	case CProjectManagerEvent.PROJECT_REMOVED:
  		
  		delete(event.getProject().getName());
  		
  		break;
  		
  	case CProjectManagerEvent.PROJECT_UPDATED:
  		
  		// The project object already carries the new name, so the old one is taken from the event
  		// properties.
  		String oldName=event.getProperties().getProperty("old_project_name");
  		String newName=event.getProject().getName();
  		
  		renameProject(oldName,newName);
  		
  		break;
  	
  	}
  	
  }
  
  /**
   * 
   * @param oldProjectName old name of project
   * @param newProjectName new name of project
   */
  private void renameProject(String oldProjectName, String newProjectName) {
  	// No storage folder for the old name means there is nothing to rename.
  	IFile file=getProjectFile(oldProjectName);
  	if(file==null) {
  		return;
  	}
  	try {
  		file.renameTo(newProjectName);
  	}catch(Exception e) {
  		if(exceptionManager!=null) {
  			
  			CException ex=new CException();
  			// The project itself is already renamed at this point, so a failure is only reported
  			// and not undone.
  			String msg=CI18n.getString("Project {0} was successfully renamed to {1}, but some errors happened while renaming the storage folders of that project.",oldProjectName,newProjectName)+"\n";
  			msg += CI18n.getString("Check the log file for more details.");
  			ex.setMessage(CI18n.getString("Error renaming project folders !"));
  			ex.setMessageDetail(msg);
  			ex.setPreviousException(e);
  			((IExceptionManager)exceptionManager.getObject()).throwException(ex);
  		}
  	}
  }
  
  private void delete(String projectName) {
  	IFile file=getProjectFile(projectName);
  	if(file==null) {
  		return;
  	}
  	try {
  		// FileSystemException from commons VFS is ignored. Any other exception is reported through
  		// the exception manager if one is present.
  		deleteAll(file);
  	}catch(FileSystemException ef) {
  		//file system errors while deleting are ignored
  	}catch(Exception e) {
  		if(exceptionManager!=null) {
  			
  			CException ex=new CException();
  			String msg=CI18n.getString("Project {0} was successfully deleted, but some errors happened while deleting the storage folders of that project.",projectName)+"\n";
  			msg += CI18n.getString("Check the log file for more details.");
  			ex.setMessage(CI18n.getString("Error deleting project folders !"));
  			ex.setMessageDetail(msg);
  			ex.setPreviousException(e);
  			((IExceptionManager)exceptionManager.getObject()).throwException(ex);
  		}
  	}  	
  }
  
  /**
   * Deletes all the files, recursively
   */
  private void deleteAll(IFile file) throws Exception {
  	if(!file.isDirectory()) {
  		file.delete();
  	}else {
  		// Children are deleted first so that the directory is empty when its own delete runs.
  		IFile[] list=file.list();
  		for(int i=0;i<list.length;i++) {
  			deleteAll(list[i]);
  		}
  		file.delete();
  	}
  }
  
  /**
   * Retrieves the project file (or null if the file doesn't exist).
   * @param projectName the project's name for which you want to retrieve the
   * project file. 
   * @return the project file (or null if the file doesn't exist).
   */
  private IFile getProjectFile(String projectName) {
  	// The path is resolved against the server that is active when the event arrives. A missing
  	// folder yields null, so callers skip the project.
  	CServer activeServer=((IServerManager)serverManager.getObject()).getActiveServer();
  	if(activeServer==null) {
  		return null;
  	}
  	String svName=activeServer.getServerName();
  	String projectPath=((IProjectPathResolver)projectPathResolver.getObject()).getProjectPath(svName,projectName);
  	IFile file=((IResourceManager)resourceManager.getObject()).getFile(pathPrefix+projectPath);
  	if(file!=null && file.exists()) {
  		return file;
  	}
  	return null;
  }
  
  /**
   * Replaces any space in the input string with a hyphen: "-"
   */
  private String encode(String s) {
  	
  	// Spaces become hyphens, for example "My Server" becomes "My-Server".
  	char[] c=s.toCharArray();
  	
  	return new String(c).replace(" ","-");  	
  }
  
  /**
   * A class to handle a IFile object that
   * belongs to a Project
   */
  private class ProjectFile implements IFile {
  	
  	
  	private IFile oldFile;
  	
  	private String handlerPrefix;
  	
  	public ProjectFile(IFile f) {
  		
  		oldFile=f;    		   		
  		// The outer prefix is captured when the wrapper is built. The wrapper is matched against
  		// it later to decide whether to unwrap.
  		handlerPrefix=prefix; //for example: "proj" in "proj://myFile.txt" or "proj://myFolder/"
  		
  	}
  	
  	public FileChannel getChannel() throws Exception {
  		return oldFile.getChannel();
  	}
    
    public String getHandlerPrefix() {
    	return handlerPrefix;
    }
    
    public IFile getOldFile() {
    	return oldFile;
    }
    
		public void delete() throws Exception {
			oldFile.delete();
		}
		
		public boolean exists() {
			return oldFile.exists();
		}
		
		public String getAbsolutePath() {
			return oldFile.getAbsolutePath();
		}
		
		public String getCanonicalPath() {
			return oldFile.getCanonicalPath();
		}
		
    public String getRelativePath(IFile baseFile) {
    	if (baseFile instanceof ProjectFile) {
    		return oldFile.getRelativePath(((ProjectFile)baseFile).getOldFile());
    	}
    	// A base that is not a ProjectFile is resolved against the wrapped file directly.
    	return oldFile.getRelativePath(baseFile);
    }
    
		public String getFileName() {
			return oldFile.getFileName();
		}
		
		public InputStream getInputStream() throws Exception {
			return oldFile.getInputStream();
		}
		
    public long getLastModifiedTime() throws Exception {
    	return oldFile.getLastModifiedTime();
    }
		
		public OutputStream getOutputStream(boolean append) throws Exception {
			return oldFile.getOutputStream(append);
		}
		
		public IFile getParent() {
			return oldFile.getParent();
		}
		
		public boolean isDirectory() {
			return oldFile.isDirectory();
		}
		
		public IFile[] list() {
			return oldFile.list();
		}
		
		public IFile[] list(String filter) {
			return oldFile.list(filter);
		}
		
		public IFile mkDir(String dirName) throws Exception {
			return oldFile.mkDir(dirName);
		}
		
		public void mkDir() throws Exception {
			oldFile.mkDir();
		}
		
		public void renameTo(String name) throws Exception {
			oldFile.renameTo(name);
		}
		
    public String toString() {
      return oldFile.toString();
    }

    
    
  }
  
  /**
   * This class servant will map a protocol and will store the project contents.
   * 
   */
  private class ServerProjectProtocolFileSystem implements IProtocolFileSystem {

    IFile rootFile=null;
    private boolean active=false;//set to true once this FileSystem has been registered
    private String prefix=null;
    private String pathResolver=null;
    private String projectName=null;
		private String rootPath;
		private IProtocolIterator protocolIterator;

    public ServerProjectProtocolFileSystem() {
      super();
    }

    public InputStream getInputStream(String name) throws Exception {
      // Every call is delegated to the next file system in the chain. This system only rewrites
      // project names and unwraps ProjectFile arguments.
      IProtocolFileSystem resManager = protocolIterator.next(this);
      if (active) {
        
        String projectFileName = getProjectFileName(name);
        
        if (projectFileName!=null) { //file does belong to the PROJECT protocol, select proper project
        	return resManager.getInputStream(getRootFile(),projectFileName);
        }
        else {
        	return resManager.getInputStream(name); //file does not belong to the PROJECT protocol, select proper resource manager
        }
      }
      else {
        return resManager.getInputStream(name);
      }
    }

    public InputStream getInputStream(IFile directory, String name) throws Exception {
      IProtocolFileSystem resManager = protocolIterator.next(this);
    	//check if this is an IFile object that has been originated from this CProjectProtocolFileSystem
      if (directory instanceof ProjectFile) {
        ProjectFile pf=(ProjectFile)directory; 	
      	// Only files wrapped by a handler with the same prefix are unwrapped. A ProjectFile from a
      	// handler with another prefix is passed on unchanged.
      	if(pf.getHandlerPrefix().equals(prefix)) { 
      		return resManager.getInputStream(pf.getOldFile(),name);
      	}
      }
    	return resManager.getInputStream(directory,name);//file does not belong to the PROJECT protocol, select proper resource manager
    }

    //returns an inputStream to the given IFile
    public InputStream getInputStream(IFile f) throws Exception {
      IProtocolFileSystem resManager = protocolIterator.next(this);
      //check if this is an IFile object that has been originated from this CProjectProtocolFileSystem
      if (f instanceof ProjectFile) {
        ProjectFile pf=(ProjectFile)f;  
      	if(pf.getHandlerPrefix().equals(prefix)) { 
      		return resManager.getInputStream(pf.getOldFile());
      	}  		
      }
    	return resManager.getInputStream(f);//file does not belong to the PROJECT protocol, select proper resource manager
    }
		//
    //outputStream
    //   	 
    public OutputStream getOutputStream(String name) throws Exception {
    	IProtocolFileSystem resManager = protocolIterator.next(this);
      if (active) {
        
      	String projectFileName = getProjectFileName(name);
      	
        if (projectFileName!=null){  //file does belong to the PROJECT protocol
        	// Writing through a project name always truncates, because append is false.
        	return resManager.getOutputStream(getRootFile(),projectFileName,false);
        }
        else {
        	return resManager.getOutputStream(name);//file does not belong to the PROJECT protocol, select proper resource manager
        }
      }
      else {
        return resManager.getOutputStream(name);
      }
    }
    
    public OutputStream getOutputStream(String name, boolean append) throws Exception {
    	IProtocolFileSystem resManager = protocolIterator.next(this);
      if (active) {
        
      	String projectFileName = getProjectFileName(name);
      	
        if (projectFileName!=null){  //file does belong to the PROJECT protocol
        	return resManager.getOutputStream(getRootFile(),projectFileName,append);
        }
        else {
        	return resManager.getOutputStream(name,append);//file does not belong to the PROJECT protocol, select proper resource manager
        }
      }
      else {
        return resManager.getOutputStream(name,append);
      }
    }
    
    //returns an outputStream to the given IFile
    public OutputStream getOutputStream(IFile f, boolean append) throws Exception {
    	IProtocolFileSystem resManager = protocolIterator.next(this);
      //check if this is an IFile object that has been originated from this CProjectProtocolFileSystem
      if (f instanceof ProjectFile) {
        ProjectFile pf=(ProjectFile)f;   
      	if(pf.getHandlerPrefix().equals(prefix)) {   		
      		return resManager.getOutputStream(pf.getOldFile(),append);
      	}
      }
      return resManager.getOutputStream(f,append);//file does not belong to the PROJECT protocol, select proper resource manager
    }
    
    //returns an outputStream to the given file in the given directory
    public OutputStream getOutputStream(IFile directory, String name, boolean append) throws Exception {
    	IProtocolFileSystem resManager = protocolIterator.next(this);
      //check if this is an IFile object that has been originated from this CProjectProtocolFileSystem
      if (directory instanceof ProjectFile) {
        ProjectFile pf=(ProjectFile)directory;    	
      	if(pf.getHandlerPrefix().equals(prefix)) { 
      		return resManager.getOutputStream(pf.getOldFile(),name,append);
      	}
      }
      return resManager.getOutputStream(directory,name,append);//file does not belong to the PROJECT protocol, select proper resource manager
    }
    
    public IFile mkDir(IFile dir, String name) throws Exception {
    	IProtocolFileSystem resManager = protocolIterator.next(this);
      if (dir instanceof ProjectFile) {
    	  ProjectFile pf=(ProjectFile)dir;    	
      	if(pf.getHandlerPrefix().equals(prefix)) { 
      		return resManager.mkDir(pf.getOldFile(),name);
      	}  		
      } 
    	return resManager.mkDir(dir,name);
    }
    
    public String getFileId(String name) {
    	IProtocolFileSystem resManager = protocolIterator.next(this);
      String fileId=null;
      
      String projectFileName = getProjectFileName(name);      
    	if (projectFileName!=null){ //file does belong to the PROJECT protocol
        // The id joins three parts with "_": the next system's id for the root, this system's own
        // id, and the next system's id for the relative name. Files with the same relative name in
        // different projects or servers therefore get different ids.
        fileId = resManager.getFileId(getRootFile())+"_"+getFileId()+"_"+resManager.getFileId(projectFileName);
    	}
    	else {
    		fileId = resManager.getFileId(name);//file does not belong to the PROJECT protocol, select proper resource manager
    	}
      
      return fileId;
    }
    
    public String getFileId(IFile f) {
    	IProtocolFileSystem resManager = protocolIterator.next(this);

      //check if this is an IFile object that has been originated from this CProjectProtocolFileSystem
      if (f instanceof ProjectFile) {
        ProjectFile pf=(ProjectFile)f;
      	if(pf.getHandlerPrefix().equals(prefix)) {   		
      	  // The id is built from the path relative to the project root, so it matches the id
      	  // produced for the same file by name.
      	  String relativeFilePath=getRootFile().getRelativePath(pf.getOldFile());
        	return resManager.getFileId(getRootFile())+"_"+getFileId()+"_"+resManager.getFileId(relativeFilePath);
      	}
      }
      return resManager.getFileId(f); //file does not belong to the PROJECT protocol, select proper resource manager
    }

    public IFile getFile(String name) {
      IProtocolFileSystem resManager = protocolIterator.next(this);
      if (active) { //an active FileSystem
        
        String projectFileName = getProjectFileName(name);
        
        if (projectFileName!=null){ //file does belong to the PROJECT protocol
        	
        	if(projectFileName.trim().equals("")) { //this is a link to the real root file
        		return new ProjectFile(getRootFile()); 
        	}
        	else {
        		
        		//first checks in the directory list if there's the file we want
        		IFile[] list=getRootFile().list();
        		for(int i=0;i<list.length;i++) {
        			if(list[i].getFileName().equalsIgnoreCase(projectFileName)) {
        				return new ProjectFile(list[i]);
        			}
        		}
        		//otherwise ask the next file system, relative to the root file
          	IFile targetFile = resManager.getFile(getRootFile() , projectFileName);
          	// Results are wrapped so that later calls taking an IFile recognise them by
          	// handlerPrefix and unwrap them before delegating.
          	return new ProjectFile(targetFile);
        	}
        	
        }
        else {
        	return resManager.getFile(name);//file does not belong to the PROJECT protocol, select proper resource manager
        }
      } else {
        return resManager.getFile(name);
      }
    }

    //returns an IFile to the given IFile
    public IFile getFile(IFile pathFile, String name) {
      IProtocolFileSystem resManager = protocolIterator.next(this);

    	//check if this is an IFile object that has been originated from this CProjectProtocolFileSystem
      if (pathFile instanceof ProjectFile) {
        ProjectFile pf=(ProjectFile)pathFile;
      	if(pf.getHandlerPrefix().equals(prefix)) {
      		IFile targetFile = resManager.getFile(pf.getOldFile(), name);
      		return new ProjectFile(targetFile);  
      	}
      } 
    	return resManager.getFile(pathFile, name);//file does not belong to the PROJECT protocol, select proper resource manager
      
    }

    //registers this FileSystem
    private void init() throws Exception {
      // The prefix is copied before registration, and active is only set once registration
      // returned without throwing. Until then every name is passed through untouched.
      this.prefix = CProjectProtocolFileSystem.this.prefix;
      ((IProtocolResourceManager) protocolResourceManager.getObject()).
          registerProtocolFileSystem(this, fileSysWeight);
      active = true;
    }

    //gets the root IFile for this FileSystem
    private IFile getRootFile() {
      projectName=CProjectProtocolFileSystem.this.projectName;
      //search path
      rootFile = ( (IResourceManager) resourceManager.getObject()).getFile(
          pathPrefix);
      
      if (rootFile == null || !rootFile.exists()) {
          IFile rFile = ( (IResourceManager) resourceManager.getObject()).
              getFile(pathPrefix);
          try { //create the path
            rootFile = ( (IResourceManager) resourceManager.getObject()).mkDir(
                rFile, path);
          }
          catch (Exception e) {
          }
      }
      
      //search for project path
  	  String projectPath=((IProjectPathResolver)projectPathResolver.getObject()).getProjectPath(serverName,projectName);
  	  
  	  IFile fileProjectPath=((IResourceManager)resourceManager.getObject()).getFile(pathPrefix+projectPath);
  	  if(fileProjectPath!=null && fileProjectPath.exists()) {
				rootFile=fileProjectPath;
  	  }else {
  	  	//the path doesn't exists, so we create it:
        try {
          rootFile=((IResourceManager)resourceManager.getObject()).mkDir(rootFile, projectPath);
        }catch(Exception e) {
          
        }
  	  }
			
		  rootPath=pathPrefix+projectPath;

      return rootFile;
    }

    //frees resources allocated with this ProtocolFileSystem
    private void end() {
      // Once inactive, name-based calls skip project resolution and delegate the name unchanged.
      rootFile = null;
      active = false;
    }



    private String getProjectFileName(String name) {
    	

    	int protocColon=name.length(); //position where the name of the file ends
    	if (protocColon < (prefix.length() + 3)) {
    		return null; //not enough characters
    	}
    	else if (name.toLowerCase().startsWith(prefix.toLowerCase()+"://")) { //file does belong to the PROJECT protocol
    	  
    		return name.substring(prefix.length()+3);
    	}
    	else {
    		return null; //name does not belong to the PROJECT protocol   		
    	}
    }

    /**
     * Builds the id from path with "/" turned into "_", then the encoded server and project names.
     * With path "data/p", server "My Server" and project "A B" this gives "data_pMy-Server_A-B".
     * No separator is added between the path part and the server name.
     */
    public String getFileId() {
    	

    	String pathId=path.replace("/","_");
    	return pathId+encode(serverName)+"_"+encode(projectName);
	}



		public void setProtocolIterator(IProtocolIterator protocolIterator) {
			
			this.protocolIterator=protocolIterator;
			
		}
		
  }

}
