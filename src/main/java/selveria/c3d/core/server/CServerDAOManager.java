/*
 * Loads saved server entries from files named in the context configuration, keeps them by server
 * name and writes a server list back out. init looks up the resource manager and XML binder, and
 * both must exist. postInit then reads each configured input, unmarshals its XML into a
 * CServerList, offers every entry to the registered handlers and stores it in objectsMap. The file
 * name and binder of the last input are kept in fields and reused by saveServerList, so saving
 * depends on readData having found at least one input.
 */
package selveria.c3d.core.server;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.server.base.IServerDAOHandler;
import selveria.c3d.core.server.base.IServerDAOManager;

import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IXMLBinder;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;
import com.selveria.c3d.core.server.CServerManagerException;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CServerDAOManager extends CAppObject implements IServerDAOManager {

	private IContextObject resourceManager;
	
	private IContextObject xmlBinder;
	
	/**
	 * Keyed by server name; a later entry with the same name replaces the earlier one.
	 */
	protected HashMap<String, CServerData> objectsMap = new HashMap<String, CServerData>();
	
	/**
	 * Each handler receives, through load and in registration order, every entry read from file
	 * before that entry is stored, so handlers must be registered before postInit.
	 */
	protected ArrayList<IServerDAOHandler> handlers = new ArrayList<IServerDAOHandler>();
	
	private String fileName;
	
	private IBinder binder;
	
	/**
	 * @see com.selveria.c3d.core.context.CAppObject#init()
	 */
	public void init() throws Exception {
		super.init();
		
		resourceManager = this.getContextObject( "RESOURCE_MANAGER" );
		if ( resourceManager == null ) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName( "Resource Manager" );
            throw e;			
		}
		
		xmlBinder = this.getContextObject( "XML_BINDER" );
		if ( xmlBinder == null ) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName( "XML Binder" );
            throw e;
		}
		
	}
	
	/**
	 * @see com.selveria.c3d.core.context.CAppObject#postInit()
	 */
	public void postInit() throws Exception {
		super.postInit();
		
		readData();
	}	
	
	public CServerData createServerData( String serverName, String serverAddress, String serverPort, 
										 String user, String password, String driver )
								  throws com.selveria.c3d.core.server.CServerManagerException {
		// Kept in memory only; nothing is written until saveServerList is called with a list.
		CServerData obj = new CServerData( serverName, serverAddress, serverPort, user, password, driver );
		this.objectsMap.put( obj.getServerName(), obj );
		return obj;
	}
	
	public void deleteServerData( CServerData serverData ) throws com.selveria.c3d.core.server.CServerManagerException {
		this.objectsMap.remove( serverData.getServerName() );
	}
	
	public CServerData updateServerData( CServerData serverData, String serverName, String serverPort,
		     							 String user, String password ) throws com.selveria.c3d.core.server.CServerManagerException {
		// Removes the entry under its old name before renaming, since the key is the name;
		// reversing the order would leave the old key behind. Address and catalog stay unchanged.
		this.objectsMap.remove( serverData.getServerName() );
		serverData.setServerName( serverName );
		serverData.setUser( user );
		serverData.setPassword( password );
		serverData.setPort( serverPort );

		this.objectsMap.put( serverData.getServerName(), serverData );

		return serverData;
	}
	
	public void addDAOManagerHandler( IServerDAOHandler handler )  {
		this.handlers.add( handler );
	}
	
	public void removeDAOManagerHandler( IServerDAOHandler handler ) {
		this.handlers.remove( handler );
	}	
	
	protected void readData() throws Exception {
		
		IReader confObj = this.getContext().getContextConf();
		// With no servermanagerinput element nothing is read, and fileName and binder stay unset.
		CReaderObject io = confObj.getElement( "servermanagerinput" );
		if ( io == null )
			return;
		Iterator<CReaderObject> itr = io.getElementsByPath( "input" );

		String map;

		while ( itr.hasNext() ) {
			io = itr.next();
			if ( io == null )
				continue;
			// Each input overwrites fileName and binder, so with several inputs the last one
			// decides where saveServerList writes.
			fileName = io.getAttribute( "filename" ); // for saving
			map = io.getAttribute( "mapping" );
			binder = ((IXMLBinder)xmlBinder.getObject()).getBinder( map );
			if ( binder == null ) {
				CInitializationException e = new CInitializationException();
				e.setMessage(CI18n.getString("Can't create binder for file {0}", map));
				throw e;	
			}	
			
			IFile file = ((IResourceManager)resourceManager.getObject()).getFile( fileName );
			// Creates a missing file empty and skips it, so the next start finds the file present.
			if ( file == null || !file.exists() ) {
				// create file
				OutputStream out = ((IResourceManager)resourceManager.getObject()).getOutputStream( fileName );
				out.close();
				continue;
			}
		
			// read the serialized server list
			StringBuffer xml = null;
			
			InputStream ins =null; 
			
			try
			{
			ins=((IResourceManager)resourceManager.getObject()).getInputStream( fileName ); 
			}catch(Exception e){
				throw e;
				
			}
			if ( ins != null ) {
				xml = new StringBuffer();
				// Reads one char at a time using the platform default charset; any read error
				// propagates out of postInit.
				InputStreamReader reader = new InputStreamReader( ins );
				int c;
				while ( true ) {
					c = reader.read();
					if ( c == -1 )
						break;
					xml.append( (char)c );
				}
				ins.close();
			}

			// An empty file yields no entries instead of an unmarshal error.
			if ( xml == null || xml.length() <= 0 )
				continue;

			Object obj = binder.unmarshal( xml.toString() );
			// The mapping must produce a CServerList; anything else fails this cast.
			CServerList serverList = (CServerList)obj;
			
			CServerData[] serverDatas = serverList.getServerDatas();
			if ( serverDatas == null )
				continue;
			
			CServerData serverData;
			int handlerCount;
			for ( int i = 0; i < serverDatas.length; i++ ) {
				serverData = serverDatas[ i ];
				handlerCount = handlers.size();
				for ( int j = 0; j < handlerCount; j++ )
					handlers.get( j ).load( serverData );
				this.objectsMap.put( serverData.getServerName(), serverData );
			}
		}
	}
	
	public void saveServerList(CServerList serverList) throws com.selveria.c3d.core.server.CServerManagerException {
		try {
			String xml;
			OutputStream ous;
			BufferedOutputStream bos;
			
			// A null list, null array or empty array writes an empty file instead of XML; readData
			// later skips that file.
			if( serverList != null && serverList.getServerDatas() != null && serverList.getServerDatas().length != 0 ){
			
			xml = (String)binder.marshal( serverList );
			ous = ((IResourceManager)resourceManager.getObject()).getOutputStream( fileName );
			bos = new BufferedOutputStream( ous );
			// getBytes uses the platform default charset, the same one the reader in readData
			// uses.
			bos.write( xml.getBytes() );
			bos.close();
			}
			else{
				//Create Empty File
				ous = ((IResourceManager)resourceManager.getObject()).getOutputStream( fileName );
				bos = new BufferedOutputStream( ous );
				bos.write( new byte[0] );
				bos.close();
			}
		} catch ( Exception e ) {
			// Wraps any failure, marshalling or stream alike, and keeps the original as the
			// previous exception.
			com.selveria.c3d.core.server.CServerManagerException ex = new com.selveria.c3d.core.server.CServerManagerException();
			ex.setPreviousException( e );
			ex.setMessage(CI18n.getString("Can't save server list to file {0}", fileName));
			throw ex;
		}
	}	
}
