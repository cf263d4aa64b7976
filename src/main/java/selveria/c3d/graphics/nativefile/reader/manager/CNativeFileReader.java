package selveria.c3d.graphics.nativefile.reader.manager;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;
import selveria.c3d.graphics.nativefile.base.CByteBufferMemCopy;
import selveria.c3d.graphics.nativefile.base.CByteBufferMemMap;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.reader.geometry.model.C3DNativeHyperModelReader;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.CLoaderEvent;
import com.selveria.c3d.core.kernel.CLoaderException;
import com.selveria.c3d.core.kernel.ILoader;
import com.selveria.c3d.core.kernel.ILoaderListener;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.graphics.nativefile.CC3DNativeFileNameResolver;
import com.selveria.c3d.graphics.nativefile.INativeFileReader;
import com.selveria.c3d.graphics.nativefile.streamer.I3DGeometryStreamer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.vfs.FileSystemException;

/**
 * Native Model reader
 */
public class CNativeFileReader extends CAppObject implements INativeFileReader,
        ILoader {

    private static final String fileProtPrefix = "file://";
    private IByteBuffer c3dhIn;
    private ZipInputStream zipInputStream;
    private ArrayList<ILoaderListener> listeners =
            new ArrayList<ILoaderListener>();
    private String localPath;
    private String centralPath;
    private IContextObject resourceManager;
    private IContextObject projectManager;
    private IContextObject hyperModelManager;
    private String mobileFileRootDir = null; // used in mobile architecture in
    // charge swing for reading c3dh cached
    // files
    private int capacity = 2000000; // max number of vertices to be loaded in
    // mobile architecture
    private String filename = "";
    private IContextObject geometryStreamer;
    private boolean loading = false;
    private boolean streaming = false;
    private int modelCount = 0;
    private int currentModelIndex = 0;
    /**
     * Model loading reports progress from 5 to 50, and each model gets a 45 / modelCount share of
     * that range.
     */
    private int initialProgress = 5;
    private int progressTotalSpan = 45;
    private float progressPerModel = 0;

    @Override
    public void preInit(IContextManager parent) throws Exception {
        super.preInit(parent);

        // The reader registers itself as "LOADER" during preInit, so it is available from the
        // context before init runs.
        parent.setObject("LOADER", this);
    }

    /**
     * initializes the native file reader attributes
     *
     * @throws Exception, if context objects are not found
     */
    @Override
    public void init() throws Exception {
        super.init();

        // setup resource manager
        resourceManager = getContextObject("RESOURCE_MANAGER");
        // init fails on the first missing dependency, naming it in the exception.
        if (resourceManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Resource Manager");
            throw e;
        }

        // setup project manager
        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Project Manager");
            throw e;
        }

        // set up hypermodel manager
        hyperModelManager = getContextObject("3D_HYPER_MODEL_MANAGER");
        if (hyperModelManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("3D Hyper Model Manager");
            throw e;
        }

        // get local path
        localPath = getCurrentReaderObject().getAttribute("localpath");
        if (localPath == null) {
            CInitializationException e = new CInitializationException();
            e.setMessage(CI18n.getString("Missing Attribute local path"));
            throw e;
        }

        // get central path
        centralPath = getCurrentReaderObject().getAttribute("centralpath");
        if (centralPath == null) {
            CInitializationException e = new CInitializationException();
            e.setMessage(CI18n.getString("Missing Attribute central path"));
            throw e;
        }

        // set up geometry streamer loader
        geometryStreamer = getContextObject("3D_STREAMER_LOADER");
        if (geometryStreamer == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("3D Streamer Loader");
            throw e;
        }
    }

    /**
     * sets the root directory in which cached files are going to be searched
     *
     * @param mobileFileRootDir the mobile file root directory
     */
    @Override
    public void setMobileFileRootDir(String mobileFileRootDir) {
        this.mobileFileRootDir = mobileFileRootDir;
    }

    @Override
    public void setMobileMaxVertexCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Used to start loading models.
     *
     * @param modelCount model count
     */
    @Override
    public void startLoading(int modelCount) {
        this.modelCount = modelCount;
        // Resetting the index restarts progress at the start of the band for a new batch.
        currentModelIndex = 0;
        loading = true;
    }

    /**
     * Used to end the loading process.
     */
    @Override
    public void endLoading() {
        // This clears the counters so a later batch starts from zero.
        loading = false;
        modelCount = 0;
        currentModelIndex = 0;
    }

    /**
     * Is native file reader loading models?
     *
     * @return true if model loading, false otherwise
     */
    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * gets local project file
     *
     * @return the local Project file
     * @throws Exception if the file cannot be created or retrieved
     */
    private IFile getLocalProjectFile() throws Exception {
        IFile file = ((IResourceManager) resourceManager.getObject()).getFile(localPath);

        // Validate...
        if (!file.exists() || !file.isDirectory()) {
            // A missing directory, or a path that is not a directory, is created before use.
            file.mkDir();
        }
        return file;
    }

    /**
     * gets Central project file
     *
     * @return the central local Project file
     * @throws Exception if the central file cannot be retrieved or created
     */
    private IFile getCentralProjectFile() throws Exception {
        IFile file = ((IResourceManager) resourceManager.getObject()).getFile(centralPath);

        // Validate...
        if (!file.exists() || !file.isDirectory()) {
            file.mkDir();
        }
        return file;
    }

    /**
     * Starts processing a 3D model file.
     *
     * @param filename, the filename to be processed
     * @return true, if the file could be processed successful
     * @throws CNativeFileException, if the file could not be processed
     */
    @Override
    public boolean startReader(String filename) throws CNativeFileException {
        // The masked name is stored and reused by openModel and the progress messages, so every
        // later file lookup uses the masked form.
        this.filename = CStringUtilities.maskFilenameSpecialChars(filename);
        // This reports 40 percent of the current model's progress slice.
        fireEvent(getCurrentTotalProgress(40), CI18n.getString("Reading C3D Model..."));

        // Only desktop opens the zipped project file here. Other architectures just record the
        // filename.
        if (CSystemChecker.isDesktopArch()) {
            //Load model from project zipped file
            try {
                IFile centralProjectFile = getCentralProjectFile();
                InputStream inputStream =
                        ((IResourceManager) resourceManager.getObject()).getInputStream(centralProjectFile,
                        CC3DNativeFileNameResolver.resolveNativeFile(this.filename));
                // This stream stays open across openModel and is closed in endReader or after a
                // cache hit.
                zipInputStream = new ZipInputStream(inputStream);
            } catch (Exception e) {
                CNativeFileException e1 = new CNativeFileException();
                e1.setMessage(e.getMessage());
                e1.setPreviousException(e);
                throw e1;
            }
        }
        return true;
    }

    /**
     * deletes the C3D Model and Geometry files from the central project
     * directory
     * 
     * @param filename, the filename to be deleted
     * @throws Exception in case of error while deleting the file
     */
    @Override
    public void deleteFile(String filename) throws Exception {
        // The name is masked the same way as in startReader, so the same files are matched.
        filename = CStringUtilities.maskFilenameSpecialChars(filename);
        IFile centralProjectFile = getCentralProjectFile();
        String name = CC3DNativeFileNameResolver.resolveNativeFile(filename);

        IFile[] zipFiles = centralProjectFile.list(name);
        // list may return null when nothing matches; every file it returns is deleted.
        if (zipFiles != null) {
            for (IFile file : zipFiles) {
                file.delete();
            }
        }

        //delete geometry file
        IFile localProjectFile = getLocalProjectFile();
        // The extracted geometry file lives in the local directory, not the central one, so it is
        // deleted separately.
        String nativeFileName =
                CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename);
        IFile[] geomFiles = localProjectFile.list(nativeFileName);
        if (geomFiles != null) {
            for (IFile file : geomFiles) {
                file.delete();
            }
        }

    }

    /**
     * get a list of components
     * 
     * @param ptrs an array list of pointers to the components
     * @return an array with the model components
     * @throws CNativeFileException if the model cannot be opened
     */
    @Override
    public C3DHyperComponent[] getComponents(ArrayList<Integer> ptrs) throws CNativeFileException {
        // Every call reopens the model and replaces c3dhIn with a new buffer.
        openModel();

        C3DNativeHyperModelReader reader = new C3DNativeHyperModelReader();

        return reader.getComponents(c3dhIn, ptrs);
    }

    /**
     * Stops processing a 3D model file.
     *
     * @throws CNativeFileException if the reader cannot be closed
     */
    @Override
    public void endReader() throws CNativeFileException {
        try {
            if (c3dhIn != null) {
                 // A streamed buffer is flushed before closing. A failure on the close that
                 // follows the flush is swallowed, while a failure in flush is rethrown.
                 if (!streaming) {
                     c3dhIn.close();
                 } else {
                     c3dhIn.flush();
                     try {
                        c3dhIn.close();
                     } catch (Exception e) {
                         // closing after the flush may fail, it is ignored
                     }
                 }
            }
        } catch (Exception e) {
            CNativeFileException e1 = new CNativeFileException();
            e1.setMessage(e.getMessage());
            e1.setPreviousException(e);
            throw e1;
        } finally {
            // The field is cleared whether or not closing succeeds, so a later call does not close
            // it again.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                    zipInputStream = null;
                } catch (Exception e) {
                    zipInputStream = null;
                }
            }
        }
    }

    /**
     * gets the current total progress
     *
     * @param percent, the current progress
     * @return the percent progress
     */
    private int getCurrentTotalProgress(int percent) {
        // Each model gets an equal slice of the progress band, and percent is the position within
        // that slice. With modelCount 3, each slice is 45 / 3 = 15, so at index 1 and percent 40
        // the result is 5 + 15 + 6 = 26.
        return initialProgress + ((int) (currentModelIndex * progressPerModel))
                + ((int) (progressPerModel * percent * .01f));
    }

    /**
     * get an input stream from a project file
     *
     * @param theResourceManager, resource manager
     * @param file, the source file
     * @param name, the name
     * @return input stream or null at error
     * @throws FileSystemException if an error occurs
     */
    private InputStream getInputStreamFromIFile(IResourceManager theResourceManager,
            IFile file, String name) throws FileSystemException {
        String path = theResourceManager.getFile(file, name).getCanonicalPath();
        if (path.startsWith(fileProtPrefix)) {
            path = path.substring(fileProtPrefix.length());
        }
        File f = new File(path);
        InputStream result = null;
        // A direct FileInputStream is preferred so openModel can memory map it. Otherwise the
        // resource manager stream is used, and any failure there returns null.
        if (f.canRead()) {
            try {
                result = new FileInputStream(f);
            } catch (FileNotFoundException fnfe) {
                //do nothing, result is null
            }
        }
        try {
            return result == null ? theResourceManager.getInputStream(file, name) : result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Initializes reading from native ASCII 3D model file. It reads mobile or desktop .3dh files. 
     * Tries first to read from cache. If cache not available,it unzips child model and obtains an
     * input stream from it.
     *
     * @throws CNativeFileException in case of error while loading the model
     */
    private void openModel() throws CNativeFileException {
        // Mobile reads only the cached geometry file and never touches the zip.
        if (CSystemChecker.isMobileArch()) {
            openModelMobile();
            return;
        }
        try {
            IFile localProjectFile = getLocalProjectFile();
            InputStream inputStream = null;
            try {
                //Get the native file stream
                try {//try to get the buffer from the cache first
                    inputStream = getInputStreamFromIFile((IResourceManager) resourceManager.getObject(),
                            localProjectFile,
                            CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename));
                    if (inputStream == null) {
                        // fall back to the resource manager stream
                        inputStream =
                                ((IResourceManager) resourceManager.getObject()).getInputStream(localProjectFile,
                                CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename));
                    }
                    // This throws FileSystemException when the zip entry is newer than the cached
                    // geometry file. The catch below then falls through to decompression. Before
                    // throwing, it reopens the zip stream, so the entry scan below starts again
                    // from the first entry.
                    checkModelValidity(localProjectFile, inputStream);
                    try {
                        // On a cache hit the zip is no longer needed. The field is cleared only if
                        // closing fails.
                        zipInputStream.close();
                    } catch (IOException ioE) {
                        zipInputStream = null;
                    }
                    return;
                } catch (FileSystemException fsE) {
                    // the zipped version is loaded instead
                    inputStream = null;
                }
                // This reports 45 percent of the slice, once decompression is needed.
                fireEvent(getCurrentTotalProgress(45), CI18n.getString("Decompressing 3D Model..."));
                final String fileToResolve = CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename);
                // The zip is scanned for the entry whose name equals the geometry file name. Only
                // that entry is extracted into the local project directory. If no entry matches,
                // nothing is written.
                ZipEntry entry = zipInputStream.getNextEntry();
                while (entry != null) {
                    final String entryName = entry.getName();
                    if (entryName.equals(fileToResolve)) {
                        OutputStream outputStream =
                                ((IResourceManager) resourceManager.getObject()).getOutputStream(localProjectFile,
                                CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename),
                                false);
                        try {
                            int c;
                            byte[] buffer = new byte[2048];
                            // ZipInputStream.read returns -1 at the end of the current entry, so this
                            // copies exactly the matched entry in 2048-byte chunks.
                            while ((c = zipInputStream.read(buffer)) >= 0) {
                                outputStream.write(buffer, 0, c);
                            }
                        } finally {
                            outputStream.close();
                        }
                        break;
                    }
                    entry = zipInputStream.getNextEntry();
                }
                // The freshly extracted file is reopened as a direct FileInputStream where
                // possible, so it can be memory mapped.
                inputStream = getInputStreamFromIFile((IResourceManager) resourceManager.getObject(),
                        localProjectFile,
                        CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename));
                if (inputStream == null) {
                    inputStream = ((IResourceManager) resourceManager.getObject()).getInputStream(localProjectFile,
                                CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename));
                }
            } finally {
                // local files are memory mapped, other streams are copied
                if (inputStream instanceof FileInputStream) {
                    // This finally block runs on every exit from the inner try, including the
                    // early return after a valid cache hit and the path after decompression. So
                    // c3dhIn is always reassigned to whichever stream was opened last.
                    c3dhIn = new CByteBufferMemMap((FileInputStream) inputStream);
                } else {
                    c3dhIn = new CByteBufferMemCopy(inputStream);
                }
            }
        } catch (Exception e) {
            CNativeFileException e1 = new CNativeFileException();
            e1.setMessage(e.getMessage());
            e1.setPreviousException(e);
            throw e1;
        }

    }

    /**
     * Initializes reading from the cached geometry file in the mobile file
     * root directory.
     *
     * @throws CNativeFileException in case of error while loading the model
     */
    private void openModelMobile() throws CNativeFileException {
        try {
            // The cache file is resolved under mobileFileRootDir, so setMobileFileRootDir must be
            // called first. Mobile buffers are always copied into memory, never mapped.
            FileInputStream inputStream =
                    new FileInputStream(mobileFileRootDir + "/"
                    + CC3DNativeFileNameResolver.resolveNativeGeometryCacheFile(filename));
            c3dhIn = new CByteBufferMemCopy(inputStream);
        } catch (Exception e) {
            CNativeFileException e1 = new CNativeFileException();
            e1.setMessage(e.getMessage());
            e1.setPreviousException(e);
            throw e1;
        }
    }

    /**
     * checks the model validity in comparison with the one in the zip file
     * @param localProjectFile the local project directory
     * @param inputStream the stream of the cached geometry file
     * @throws FileSystemException if the cached geometry is outdated
     * @throws Exception in case of error while reading the zip file
     */
    private void checkModelValidity(IFile localProjectFile, InputStream inputStream) throws FileSystemException, Exception {
        // Only desktop mode opens a zip stream in startReader, so other architectures have nothing
        // to compare against.
        if (!CSystemChecker.isDesktopArch()) {
            return;
        }
        final String fileToResolve = CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename);
        IFile geometryFile = ((IResourceManager) resourceManager.getObject()).getFile(localProjectFile, fileToResolve);
        ZipEntry entry = zipInputStream.getNextEntry();
        while (entry != null) {
            final String entryName = entry.getName();
            if (entryName.equals(fileToResolve)) {
                // A zip entry timestamp newer than the cached file's modification time means the
                // cache is outdated. The cache is then closed and deleted, and the zip is reopened
                // for a fresh scan.
                if (entry.getTime() > geometryFile.getLastModifiedTime()) {
                    //redo geometry
                    inputStream.close();
                    geometryFile.delete();
                    zipInputStream.close();
                    //reload zip entries
                    InputStream zipStream =
                            ((IResourceManager) resourceManager.getObject()).getInputStream(getCentralProjectFile(),
                            CC3DNativeFileNameResolver.resolveNativeFile(filename));
                    zipInputStream = new ZipInputStream(zipStream);
                    // The message is empty because openModel relies only on the exception type to
                    // choose the decompression path.
                    throw new FileSystemException("");
                }
                // A matching entry that is not newer leaves the cache in use. The scan stops, and
                // the zip stream is left positioned inside that entry.
                break;
            }
            entry = zipInputStream.getNextEntry();
        }
    }
    
    /**
     * Reads an ASCII 3D model file.
     *
     * @return the 3D model
     * @throws CNativeFileException if the model cannot be loaded
     */
    @Override
    public C3DHyperModel readModel() throws CNativeFileException {
        openModel();
        C3DNativeHyperModelReader reader = new C3DNativeHyperModelReader();
        C3DHyperModel model = reader.readModel(c3dhIn);
        // The streaming flag decides how endReader closes c3dhIn. readModel clears it and
        // streamModel sets it.
        streaming = false;
        return model;
    }

    /**
     * Streams an ASCII 3D model file.
     *
     * @return the 3D model
     * @throws CNativeFileException if the model cannot be loaded
     */
    @Override
    public C3DHyperModel streamModel() throws CNativeFileException {
        openModel();
        // This reports 60 percent of the slice, once the buffer is open.
        fireEvent(getCurrentTotalProgress(60), CI18n.getString("Streaming: {0}", filename));
        // On mobile the cached model is streamed with the vertex cap, which defaults to 2000000.
        // Desktop streams without a cap.
        C3DHyperModel model = CSystemChecker.isMobileArch() ? 
            ((I3DGeometryStreamer) geometryStreamer.getObject()).streamCachedModel(c3dhIn, capacity): 
                ((I3DGeometryStreamer) geometryStreamer.getObject()).streamModel(c3dhIn);
        streaming = true;
        return model;
    }

    /**
     * Loads a 3D models file.
     *
     * @param filename The file to be loaded
     * @return an array with objects loaded from 3D model file
     * @throws CLoaderException // not used
     * @throws CNativeFileException if the model could not be loaded
     */
    @Override
    public CComponent[] load(String filename) throws CLoaderException,
            CNativeFileException {
        // startLoading must set modelCount before this call. With zero, float division yields
        // infinity rather than throwing.
        progressPerModel = (float) progressTotalSpan / (float) modelCount;

        // The order matters: startReader opens the zip, streamModel reads from it, and endReader
        // closes both streams before the model is registered.
        startReader(filename);
        C3DHyperModel model;
        try {
            model = streamModel();
        } finally {
            endReader();
        }

        ((I3DHyperModelManager) hyperModelManager.getObject()).addModel(model);

        Collection<C3DHyperComponent> colComps = model.getComponents().values();

        currentModelIndex++;
        if (currentModelIndex == modelCount) {
            // 5 + 45 = 50, the end of the band reserved for model loading.
            fireEvent(
                    initialProgress + progressTotalSpan,
                    CI18n.getString("Loading Objects..."));
        }

        // A model without components returns null.
        if (colComps == null || colComps.size() == 0) {
            return null;
        }

        CComponent[] comps = new CComponent[colComps.size()];
        colComps.toArray(comps);

        return comps;
    }

    /**
     * Adds a loader listenerto the reader.
     *
     * @param listener, to be added to the listener list
     */
    @Override
    public void addLoaderListener(ILoaderListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a loader listener from this reader.
     *
     * @param listener, to be removed to the listener list
     */
    @Override
    public void removeLoaderListener(ILoaderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires a loader event. This means calls the loaderEventFired methods of
     * all loader listeners.
     *
     * @param progress, the progress of the event
     * @param msg, the message of the event
     */
    private void fireEvent(int progress, String msg) {
        CLoaderEvent event = new CLoaderEvent(progress, msg);
        // Listeners are called in the order they were added, on the calling thread.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).loaderEventFired(event);
        }
    }

    @Override
    public IByteBuffer getC3dhIn() {
        return c3dhIn;
    }

    /**
     * Loading several files is not supported.
     *
     * @param filenames the files to be loaded
     * @return always null
     * @throws CLoaderException not thrown
     */
    @Override
    public CComponent[] load(String[] filenames) throws CLoaderException {
        // This always returns null, without loading anything.
        return null;
    }
}
