/*
 * Builds the application's configuration reader once, in postInit. It requires the resource
 * manager and the variable configuration from the context, and reads the current reader
 * descriptor. It then loads the reader class named in the descriptor's fileReader attribute and
 * can attach a filter read from an XML file. Finally it loads each conf file listed under the
 * context's config element into that reader, using the variable configuration's properties. The
 * reader is published through getReader only if at least one conf file loaded; otherwise getReader
 * returns null.
 */
package selveria.c3d.core.resource;

import selveria.c3d.core.resource.xml.CXMLReader;
import selveria.c3d.core.session.IDevInspector;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IAppVariableConfiguration;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;
import com.selveria.c3d.core.resource.config.IReaderProvider;

import java.util.Iterator;

public class CReaderComposer extends CAppObject implements IReaderProvider {
    private IReader composedReader;
    private IContextObject resourceManager;
    private IContextObject variableConfiguration;

    @Override
    public void postInit() throws Exception {
        super.postInit();
        // Becomes true once any conf file loads; only then is the reader published.
        boolean override = false;
        boolean filter = false;

        CReaderObject readerObject;
        IReader mainReader = null;

        resourceManager = getContextObject("RESOURCE_MANAGER");
        if (resourceManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Resource Manager");
            throw ex;
        }

        variableConfiguration = getContextObject("APP_VARIABLE_CONFIGURATION");
        if (variableConfiguration == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Variable Configuration");
            throw ex;
        }

        /* This is current configuration */
        readerObject = getCurrentReaderObject();

        if (readerObject != null) {
            String fileReaderName;
            String filterFileName;

            IResourceManager shared = (IResourceManager) resourceManager.getObject();

            fileReaderName = readerObject.getAttribute("fileReader");
            /* This is the real reader */
            if (fileReaderName != null) {
                // loadClass returns an instance of the named class, which is used directly as the
                // reader.
                mainReader = (IReader) shared.loadClass(fileReaderName);

                // May be null. It is handed to the reader as is and checked again before the
                // finish notice.
                IDevInspector devInspector = getObjectNoError(IDevInspector.class);

                if (mainReader != null) {
                    mainReader.setDevInspector(devInspector);

                    filterFileName = readerObject.getAttribute("confFilter");

                    // The filter file is skipped when it is missing, empty, or still contains a
                    // "${" placeholder.
                    if (filterFileName != null && !filterFileName.equals("") && filterFileName.indexOf("${") == -1) {
                        IReader filterReader = new CXMLReader();
                        filterReader.load(shared, filterFileName);

                        CReaderObject filterRO = filterReader.getRootReaderObject();

                        if (filterRO != null) {
                            mainReader.setFilterReader(filterRO);
                        }
                        // Set even when the filter file has no root object, so the filtering call
                        // at the end still runs.
                        filter = true;
                    }

                    // Conf elements are processed in document order, and a file loaded later goes
                    // into the same reader after the earlier ones.
                    Iterator<CReaderObject> confs = context.getContextConf().getElement("config")
                            .getElementsByPath("conf");
                    while (confs.hasNext()) {
                        CReaderObject confReader = confs.next();
                        String file = confReader.getAttribute("file");
                        // The first conf element without a file attribute ends the loop, and any
                        // entries after it are ignored.
                        if (file == null) {
                            break;
                        }
                        try {
                            // A failed file is skipped. If any other file loaded, override stays
                            // true and the reader is still published.
                            mainReader.load(shared, file, ((IAppVariableConfiguration) variableConfiguration.getObject()).getProperties());
                            override = true;
                        } catch (Exception e) {
                            /* Configuration files that cannot be loaded are skipped */
                        }
                    }
                }
                // The inspector is told that reading is finished even when the reader class failed
                // to load.
                if (devInspector != null) {
                    devInspector.finishedReadingFiles();
                }
            }
        }

        if (override) {
            this.composedReader = mainReader;
        }
        // Runs only when a filter file was read and the reader was published, after every conf
        // file has loaded.
        if (filter && composedReader != null) {
            composedReader.filterReaderObject(null);
        }
    }

    @Override
    public IReader getReader() {
        // Null until postInit has published a reader, and stays null if no conf file loaded.
        return composedReader;
    }
}
