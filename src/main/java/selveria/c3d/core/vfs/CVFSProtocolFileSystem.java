/*
 * Builds virtual file system objects from the configured "protocol" elements during preInit, then
 * registers the inner VFSProtocolFileSystem with the protocol resource manager at the configured
 * weight. Each lookup by path first tries the per-configuration VFS objects in the order they were
 * added. Once loading has ended, it then tries one shared protocol object per handler class.
 * Anything left unresolved goes to the next file system from the protocol iterator. The inner
 * class reads the outer lists and the loading flag directly. preInit needs RESOURCE_MANAGER,
 * PROTOCOL_RESOURCE_MANAGER and APP_ARGUMENTS_MANAGER in the context, and the fallback paths need
 * setProtocolIterator to have been called first.
 */
package selveria.c3d.core.vfs;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IAppArgumentsManager;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IProtocolFileSystem;
import com.selveria.c3d.core.resource.IProtocolIterator;
import com.selveria.c3d.core.resource.IProtocolResourceManager;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.vfs.CVFSException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class CVFSProtocolFileSystem extends CAppObject {

    /**
     * Prefix value of configured protocols that preInit skips when launchMode is "JWS".
     */
    public static final String LOCAL_STORAGE        = "LOCAL_STORAGE";
    /**
     * This and the next three constants are the argument names read from the app arguments manager
     * when a file system is built without a configuration element.
     */
    public static final String PROTOCOL_PREFIX      = "protocol_prefix";
    public static final String PROTOCOL             = "protocol_protocol";
    public static final String PROTOCOL_PATH        = "protocol_path";
    public static final String PROTOCOL_TRAVERSABLE = "protocol_traversable";
    /**
     * Created in preInit before any createFileSystem call, because every VFS object is given it as
     * its resolver.
     */
    VFSProtocolFileSystem                            fileResourceManager;
    String prefix;
    /**
     * Stays true until every configured protocol has been created; while true, resolveVFSFile
     * skips the shared protocol objects.
     */
    boolean loading = true;

    /**
     * Per-configuration VFS objects, searched in insertion order; the first one whose handlesFile
     * accepts a path wins.
     */
    private ArrayList<IVFSObject> vfsObjectList = new ArrayList();

    /**
     * Holds one object per distinct handler class, created with an empty path and re-pointed at
     * each looked-up path through setPath.
     */
    private ArrayList<IVFSObject> vfsProtocolObjectList = new ArrayList();


    File rootDirectory;

    public CVFSProtocolFileSystem() {
    }

    /**
     * Throws CObjectMissingException naming whichever required manager is absent from the context.
     */
    public void preInit( IContextManager contextManager ) throws Exception {
        super.preInit( contextManager );
        IContextObject resourceObject = getContextObject( "RESOURCE_MANAGER" );
        if( resourceObject == null ) {
            CObjectMissingException coe= new CObjectMissingException();
            coe.setObjectName( "Resource Manager" );
            throw coe;
        }
        IContextObject prm = getContextObject( "PROTOCOL_RESOURCE_MANAGER" );
        if( prm == null ) {
            CObjectMissingException coe= new CObjectMissingException();
            coe.setObjectName( "Protocol Resource Manager" );
            throw coe;
        } else {
            fileResourceManager = new VFSProtocolFileSystem( ( IResourceManager )resourceObject.getObject() );

            CReaderObject  cReaderObject = getCurrentReaderObject();
            // create the vfs objects for each configured protocol, then register the file system on the protocol resource manager

            String weight     =  cReaderObject.getAttribute( "weight" );
            String launchMode = getCurrentReaderObject().getAttribute("launchMode");
            // Integer.parseInt throws NumberFormatException when the weight attribute is missing
            // or not an integer.
            int w = Integer.parseInt( weight );

            // Shared across all createFileSystem calls so that each handler class gets only one
            // shared protocol object.
            Vector<IVFSHandler> v = new Vector();

            Iterator<CReaderObject> it = cReaderObject.getElementsByPath("protocol");
            while ( it.hasNext() ) {
                CReaderObject r = it.next();
                // A null element ends the scan instead of being skipped.
                if ( r == null ) { break; }
                if ( "JWS".equals(launchMode) &&
                     ( r.getAttribute( "prefix" ).equals( LOCAL_STORAGE ) )) { continue; }
                createFileSystem( v, r );
            }
            // In JWS mode, one more file system is built from the app arguments; passing null
            // selects that path in createFileSystem.
            if (launchMode != null && launchMode.equals("JWS")) {
                createFileSystem( v, null );
            }

            // Cleared before registration, so lookups made through the registered file system can
            // also reach the shared protocol objects.
            loading = false;

            ( ( IProtocolResourceManager )prm.getObject() ).registerProtocolFileSystem( fileResourceManager, w );

        }
    }

    /**
     * A null readerObject means the protocol, prefix, path and traversable values come from the
     * app arguments rather than from the element.
     */
    private void createFileSystem( Vector<IVFSHandler> v, CReaderObject readerObject) throws Exception {
        String prefix, path, traversable, protocol;

        IContextObject aam = getContextObject("APP_ARGUMENTS_MANAGER");

        if ( aam == null ) {
            CObjectMissingException coe= new CObjectMissingException();
            coe.setObjectName( "APP_ARGUMENTS_MANAGER" );
            throw coe;
        }

        if (readerObject != null) {
           protocol = readerObject.getAttribute("protocol");
        } else {
           protocol  = ( (IAppArgumentsManager) aam.getObject() ).getArgument( PROTOCOL );
        }
        // When the factory returns null for the protocol, nothing is added to either list.
        IVFSHandler vfsHandler = CVFSHandlersFactory.createVFSHandler( protocol );

        if ( vfsHandler != null ) {
            v.trimToSize();
            boolean found = false;
            // Handlers are compared by exact runtime class, not by protocol string, so two
            // protocols served by the same class share one protocol object.
            for ( int i = 0; i < v.size(); i++ ) {
                if ( v.elementAt( i ).getClass().equals( vfsHandler.getClass() ) ) {
                    found = true;
                }
            }

            if ( ! found ) {
                v.add( vfsHandler );
                // The shared protocol object uses the protocol string as its prefix, traversable
                // "true" and an empty path.
                IVFSObject pvfs = vfsHandler.createVFSObject( protocol, "true", "" );
                vfsProtocolObjectList.add( pvfs );
            }

            IVFSObject vfs;

            if (readerObject != null)  {
                vfs = vfsHandler.createVFSObject(readerObject);
            } else {
                prefix = ( (IAppArgumentsManager) aam.getObject() ).getArgument( PROTOCOL_PREFIX );
                path   = ( (IAppArgumentsManager) aam.getObject() ).getArgument( PROTOCOL_PATH );
                traversable = ( (IAppArgumentsManager) aam.getObject()).getArgument( PROTOCOL_TRAVERSABLE );
                vfs = vfsHandler.createVFSObject(prefix, traversable, "file://".concat( path ));
            }

            // If setVFSResolver throws, the object is not added to vfsObjectList and the exception
            // is dropped.
            try {
                vfs.setVFSResolver( fileResourceManager );

                vfsObjectList.add( vfs );
            } catch ( Exception e ) {}
        }

    }

    /**
     * Serves two roles: a resolver for the VFS objects, and a protocol file system in the
     * manager's chain.
     */
    class VFSProtocolFileSystem implements IProtocolFileSystem, IVFSResolver {

        /**
         * Supplies the next file system in the chain through next(this); each fallback below uses
         * it.
         */
        private IProtocolIterator
        protocolIterator;

        public VFSProtocolFileSystem( IResourceManager resourceManager ) {
        }

        /**
         * Returns the first match, stamped with the matching object's prefix, or null when nothing
         * handles the path; callers treat null as a cue to delegate.
         */
        public IVFSFile resolveVFSFile( String s ) {
            int   localPathSize = vfsObjectList.size();
            for ( int i = 0; i < localPathSize; i++ ) {
                IVFSObject vfs = vfsObjectList.get( i );
                if ( vfs.handlesFile( s ) ) {
                    IVFSFile f = vfs.resolveVFSFile( s );
                    f.setHandlerPrefix( vfs.getPrefix() );
                    return f;
                }
            }

            if (!loading) {
                localPathSize = vfsProtocolObjectList.size();
                for ( int i = 0; i < localPathSize; i++ ) {
                    IVFSObject vfs = vfsProtocolObjectList.get( i );
                    if ( vfs.handlesFile( s ) ) {
                        // setPath followed by resolveVFSFile("") mutates the shared object, so the
                        // lock keeps concurrent lookups on the same object from swapping paths
                        // between the two calls.
                        synchronized ( vfs ) {
                            try {
                                vfs.setPath(s);
                                IVFSFile f = vfs.resolveVFSFile("");
                                f.setHandlerPrefix( vfs.getPrefix() );
                                return f;
                            } catch (Exception e) { }
                        }
                    }
                }
            }

            return null;
        }

        public IFile getFile( String s ) {

            // resolve it to local path first
            IVFSFile f = resolveVFSFile( s );
            if ( f != null ) {
                return f;
            }

            return protocolIterator.next( this ).getFile( s );
        }

        /**
         * A VFS parent resolves the child itself, and the child inherits the parent's handler
         * prefix; other parents go to the next file system.
         */
        public IFile getFile( IFile file, String s ) {

            //resolve it to local path
            if ( file instanceof IVFSFile ) {
                IVFSFile parent = ( IVFSFile )file;
                IVFSFile f = parent.resolve( s );
                f.setHandlerPrefix( parent.getHandlerPrefix() );

                return f;
            }

            return protocolIterator.next( this ).getFile( file, s );
        }

        public InputStream getInputStream( String s ) throws Exception  {

            // resolve it to local path first
            IVFSFile f = resolveVFSFile( s );
            if ( f != null ) {
                return f.getInputStream();
            }

            return protocolIterator.next( this ).getInputStream( s );
        }

        public InputStream getInputStream( IFile file ) throws Exception {

            // resolve it to local path
            if ( file instanceof IVFSFile ) {
                return ( ( IVFSFile )file ).getInputStream();
            }

            return protocolIterator.next( this ).getInputStream( file );
        }

        public InputStream getInputStream( IFile file, String s ) throws Exception {

            // resolve it to local path
            if ( file instanceof IVFSFile ) {
                IVFSFile parent = ( IVFSFile )file;
                IVFSFile f = parent.resolve( s );
                return f.getInputStream();
            }

            return protocolIterator.next( this ).getInputStream( file, s );
        }

        /**
         * Same as getOutputStream(s, false): a resolved file is opened without appending.
         */
        public OutputStream getOutputStream( String s ) throws Exception {

            // resolve it to local path first
            IVFSFile f = resolveVFSFile( s );
            if ( f != null ) {
                return f.getOutputStream( false );
            }

            return protocolIterator.next( this ).getOutputStream( s );
        }

        public OutputStream getOutputStream( String s, boolean append ) throws Exception {

           //resolve it to local path first
            IVFSFile f = resolveVFSFile( s );
            if ( f != null ) {
                return f.getOutputStream( append );
            }

            return protocolIterator.next( this ).getOutputStream( s,append );
        }

        public OutputStream getOutputStream( IFile file, boolean append ) throws Exception {

            //resolve it to local path first
            if ( file instanceof IVFSFile ) {
                return ( ( IVFSFile )file ).getOutputStream( append );
            }

            return protocolIterator.next( this ).getOutputStream( file, append );
        }

        public OutputStream getOutputStream( IFile file, String s, boolean append ) throws Exception {

            //resolve it to local path
            if ( file instanceof IVFSFile ) {
                IVFSFile parent = ( IVFSFile )file;
                IVFSFile f = parent.resolve( s );
                return f.getOutputStream( append );
            }

            return protocolIterator.next( this ).getOutputStream( file, s, append );
        }

        /**
         * Null or non-VFS parents go to the next file system; otherwise the parent must be a
         * directory and the child must not yet exist as either a file or a directory.
         */
        public IFile mkDir( IFile file, String s ) throws Exception {
            IVFSFile f;
            if ( file == null || ! ( file instanceof IVFSFile ) ) {
                return protocolIterator.next( this ).mkDir( file, s );
            }

            // A single exception instance is filled with whichever message applies before it is
            // thrown.
            CVFSException vfse = new CVFSException();

            IVFSFile p = ( IVFSFile )file;

            if ( ! p.isDirectory() ) {
                vfse.setMessage( CI18n.getString( "Error creating directory on the local disk: the parent" +
                                                                     " should be a directory" ) );
                throw vfse;
            }

            String globalPrafix =  p.getHandlerPrefix();

            f = p.resolve( s );

            if ( f.exists() && f.isDirectory() ) {
                vfse.setMessage( CI18n.getString( "directory already exists" ) );
                throw vfse;
            }

            if ( f.exists() && ! f.isDirectory() ) {
                vfse.setMessage( CI18n.getString( "file already exists" ) );
                throw vfse;
            }

            // Success is judged by checking exists and isDirectory again afterwards; if the folder
            // is not there, null is returned and no exception is thrown.
            f.createFolder();
            if ( f.exists() && f.isDirectory() ) {
                f.setHandlerPrefix( globalPrafix );
                return f;
            }

            return null;
        }

        public String getFileId( String s ) {
            // resolve it to local path first
            IVFSFile f = resolveVFSFile( s );
            if ( f != null ) {
                String globalPrefix = f.getHandlerPrefix();
                // The id is the handler prefix minus its last three characters, e.g. "abcdef"
                // gives "abc"; a prefix shorter than three characters makes substring throw.
                return globalPrefix.substring( 0, globalPrefix.length() - 3 );
            }

            return protocolIterator.next( this ).getFileId( s );
        }

        public String getFileId( IFile file ) {

            //resolve it to local path

            if ( file instanceof IVFSFile ) {
                String globalPrefix = ( ( IVFSFile )file ).getHandlerPrefix();
                return globalPrefix.substring( 0, globalPrefix.length() - 3 );
            }

            return protocolIterator.next( this ).getFileId( file );
        }

        public void setProtocolIterator( IProtocolIterator protocolIterator ) {
            this.protocolIterator = protocolIterator;
        }

        /**
         * Fixed id of this file system itself, as opposed to the per-file ids above.
         */
        public String getFileId() {
            return "vfs";
        }

    }

}
