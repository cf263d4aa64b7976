/*
 * Builds and runs a nested context manager from this object's own configuration section. preInit
 * reads the "session" and "reader" elements, merges variable properties with any listed property
 * files, loads the reader class and its file (optionally filtered), and keeps the reader's
 * "inheritance" element. createChildContext then uses the stored class name and reader to build a
 * Child, hands it the resource manager, the arguments manager and the inherited parent objects,
 * and runs preInit, init, postInit and start in that order. Child moves configured context objects
 * and UI command states between parent and child as they appear, and end clears inherited objects
 * before ending the child.
 */
package selveria.c3d.core.common.childsession;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.resource.xml.CXMLReader;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IAppArgumentsManager;
import com.selveria.c3d.core.resource.IAppVariableConfiguration;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;
import com.selveria.c3d.core.uicommand.IUICommandManager;
import com.selveria.c3d.core.uicommand.IUICommandState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public abstract class CChildSession  extends CAppObject
{
    /**
     * Holds the child's configuration; it stays null whenever preInit returns early, and
     * prepareChildContext then returns null.
     */
    private IReader childContextReader;
    private String contextClassName;
    private IContextObject resourceManagerSO;
    private IContextObject variableConfiguration;
    IAppArgumentsManager aap;
    /**
     * The "inheritance" element of the child reader; it lists the parent context objects and UI
     * commands passed down to each Child.
     */
    private CReaderObject inheritance;
    /**
     * Set only when a usable confFilter is configured, so that the loaded reader is then filtered
     * by readerFileName.
     */
    private boolean applyFilter = false;

    /**
     * Reads the attribute named by this object's id from the "childcontext" element of the context
     * configuration, or returns null when that element is absent; preInit uses it only in its
     * error message.
     */
    public String getSectionName()
    {
        CReaderObject rootReaderObject = context.getContextConf().getElement("childcontext");
        if(rootReaderObject == null)
            return null;
        return rootReaderObject.getAttribute(getObjectId());
    }

    @Override
    public void preInit(IContextManager ctx) throws Exception
    {
        super.preInit(ctx);
        variableConfiguration = getContextObject("APP_VARIABLE_CONFIGURATION");
        CReaderObject currentReaderObject = getCurrentReaderObject();
        resourceManagerSO = getContextObject("RESOURCE_MANAGER");
        if(getContextObject("APP_ARGUMENTS_MANAGER") != null)
            aap = (IAppArgumentsManager)getContextObject("APP_ARGUMENTS_MANAGER").getObject();
        // Missing configuration returns quietly, leaving the session unconfigured rather than
        // failing initialization.
        if(currentReaderObject == null || resourceManagerSO == null)
            return;
        CReaderObject sessionElement = currentReaderObject.getElementByPath("session");
        CReaderObject readerElement = currentReaderObject.getElementByPath("reader");
        if(sessionElement == null || readerElement == null)
            return;
        contextClassName = sessionElement.getAttribute("classname");
        String readerClassName = readerElement.getAttribute("classname");
        String readerFileName = readerElement.getAttribute("filename");
        if(contextClassName == null || readerClassName == null || readerFileName == null)
            return;
        IResourceManager iresourcemanager = (IResourceManager)resourceManagerSO.getObject();
        // Variable-configuration properties go in first, so values from the listed property files
        // override them on duplicate keys.
        Properties properties = new Properties();
        IContextObject icontextobject = variableConfiguration;
        if(icontextobject != null)
        {
            IAppVariableConfiguration iappvariableconfiguration = (IAppVariableConfiguration)icontextobject.getObject();
            properties.putAll(iappvariableconfiguration.getProperties());
        }
        String propertyFiles = currentReaderObject.getAttribute("properties");
        if(propertyFiles != null)
        {
            // For a value such as "a.properties,b.properties", each file is loaded in order and
            // merged, so b's keys win over a's and over the variable configuration.
            Vector vector = CStringUtilities.decompose(propertyFiles, ',');
            for(String propertyFile : (Vector<String>)vector)
            {
                InputStream inputstream = iresourcemanager.getInputStream(propertyFile);
                Properties properties1 = new Properties();
                try
                {
                    properties1.load(inputstream);
                }
                finally
                {
                    // The finally block releases the stream even when load fails; that exception
                    // then propagates out of preInit.
                    inputstream.close();
                }
                properties.putAll(properties1);
            }
        }
        childContextReader = (IReader)iresourcemanager.loadClass(readerClassName);
        String confFilter = readerElement.getAttribute("confFilter");
        // An empty filter value, or one still holding "${", is ignored and no filtering is
        // applied.
        if(confFilter != null && !confFilter.equals("") && confFilter.indexOf("${") == -1)
        {
            IReader ireader = new CXMLReader();
            ireader.load(iresourcemanager, confFilter);
            CReaderObject readerobject = ireader.getRootReaderObject();
            if(readerobject != null)
                childContextReader.setFilterReader(readerobject);
            applyFilter = true;
        }
        // The filter reader has to be set before load, and the filtering pass runs after loading
        // against the same file name.
        childContextReader.load(iresourcemanager, readerFileName, properties);
        if(applyFilter)
            childContextReader.filterReaderObject(readerFileName);
        if(childContextReader != null)
            try
            {
                inheritance = childContextReader.getElement("inheritance");
            }
            catch(Exception e)
            {
                // Any failure while fetching the inheritance element is reported as an
                // initialization exception whose localized message names this section.
                CInitializationException initializationexception;
                initializationexception = new CInitializationException();
                initializationexception.setMessage(CI18n.getString("Error while initializing the reader for {0}", getSectionName()));
                throw initializationexception;
            }
    }

    protected IReader getChildContextConf()
    {
        return childContextReader;
    }

    /**
     * Returns null without running any lifecycle step when prepareChildContext cannot build the
     * child.
     */
    protected Child createChildContext()
        throws Exception
    {
        Child child = prepareChildContext();
        if(child != null)
            initializeChildContext(child);
        return child;
    }

    /**
     * Each Child step runs the matching child context step and then retries sending pending
     * objects to the parent, so this order is what lets late-created objects reach the parent.
     */
    protected void initializeChildContext(Child child)
        throws Exception
    {
        child.preInit();
        child.init();
        child.postInit();
        child.start();
    }

    protected IResourceManager getResourceManager()
    {
        return (IResourceManager)resourceManagerSO.getObject();
    }

    protected Child prepareChildContext()
        throws Exception
    {
        IResourceManager iresourcemanager = getResourceManager();
        Child child = new Child(context);
        // Returns null when loadClass gives no context manager or preInit never produced a reader.
        child.setChildContext((IContextManager)iresourcemanager.loadClass(contextClassName));
        if(child.getChildContext() == null || childContextReader == null)
            return null;
        // The child receives the shared resource manager, and the arguments manager when present,
        // as external objects before its configuration is set.
        child.getChildContext().setExternalObject("RESOURCE_MANAGER", iresourcemanager);
        if(aap != null)
            child.getChildContext().setExternalObject("APP_ARGUMENTS_MANAGER", aap);
        child.getChildContext().setContextConf(childContextReader);
        if(inheritance != null)
        {
            for(Iterator iterator = inheritance.getElementsByPath("contextobject"); iterator.hasNext();)
            {
                CReaderObject readerobject = (CReaderObject)iterator.next();
                String id = readerobject.getAttribute("id");
                String alias = readerobject.getAttribute("alias");
                // The first contextobject entry without an id ends the scan; any later entries are
                // skipped.
                if(id == null)
                    break;
                IContextObject icontextobject = getContextObject(id);
                // Ids the parent lacks are skipped; each found id is recorded in inheritanceList
                // and published under its alias when given, else under the id, e.g. id "DB" with
                // alias "PDB" appears in the child as "PDB".
                if(icontextobject != null)
                {
                    child.inheritanceList.addElement(id);
                    if(alias != null)
                        child.getChildContext().setExternalObject(alias, icontextobject.getObject());
                    else
                        child.getChildContext().setExternalObject(id, icontextobject.getObject());
                }
            }

        }
        return child;
    }

    /**
     * Wraps one child context manager together with its parent and tracks which ids were
     * inherited, which are still waiting to be sent to the parent and which were sent.
     */
    public class Child
    {

        private IContextManager childContext;
        private Vector inheritanceList;
        /**
         * Ids still to be sent to the parent; null when none are pending.
         */
        private ArrayList objectsLeft;
        private ArrayList sentToParentList;
        private IContextManager parentContext;

        public void setChildContext(IContextManager ictxmgr)
        {
            childContext = ictxmgr;
        }

        public IContextManager getChildContext()
        {
            return childContext;
        }

        public void preInit()
            throws Exception
        {
            childContext.preInit();
            // Pending ids come from "sendtoparent/contextobject" elements, and the first element
            // without an id stops the scan.
            for(Iterator iterator = childContextReader.getElements("sendtoparent/contextobject"); iterator.hasNext();)
            {
                CReaderObject readerobject = (CReaderObject)iterator.next();
                String id = readerobject.getAttribute("id");
                if(id == null)
                    break;
                if(objectsLeft == null)
                    objectsLeft = new ArrayList();
                objectsLeft.add(id);
            }

            trySendingToParent();
        }

        private void trySendingToParent()
        {
            if(objectsLeft == null)
                return;
            // A snapshot is iterated because matched ids are removed from objectsLeft inside the
            // loop; with pending [A, B] and only A present after init, A is sent and B is retried
            // after postInit and start.
            Object pending[] = objectsLeft.toArray();
            for(int i = 0; i < pending.length; i++)
            {
                String id = (String)pending[i];
                IContextObject icontextobject = childContext.getContextObject(id);
                if(icontextobject != null)
                {
                    parentContext.setExternalObject(id, icontextobject.getObject());
                    sentToParentList.add(id);
                    objectsLeft.remove(id);
                }
            }

            // Resetting to null makes later calls return at once.
            if(objectsLeft.size() == 0)
                objectsLeft = null;
        }

        public void init()
            throws Exception
        {
            childContext.init();
            trySendingToParent();
            // Inherited commands are copied first, then the ones sent to the parent.
            sendCommands(true);
            sendCommands(false);
        }

        private void sendCommands(boolean inherited)
        {
            String path = inherited ? "inheritance/uicommand" : "sendtoparent/uicommand";
            Iterator iterator = childContextReader.getElements(path);
            // Ids are gathered until the end or the first element without an id.
            ArrayList arraylist = null;
            do
            {
                if(!iterator.hasNext())
                    break;
                CReaderObject obj = (CReaderObject)iterator.next();
                String id = obj.getAttribute("id");
                if(id == null)
                    break;
                if(arraylist == null)
                    arraylist = new ArrayList();
                arraylist.add(id);
            } while(true);
            if(arraylist == null)
                return;
            Object ids[] = arraylist.toArray();
            IContextObject sourceManager = childContext.getContextObject("UI_COMMAND_MANAGER");
            // This lookup goes to the enclosing session's context, so targetManager starts as the
            // parent's command manager.
            IContextObject targetManager = getContextObject("UI_COMMAND_MANAGER");
            // inherited commands go from the parent to the child
            if(inherited)
            {
                IContextObject swap = targetManager;
                targetManager = sourceManager;
                sourceManager = swap;
            }
            // Nothing is copied unless both managers exist, and ids the source manager doesn't
            // know are skipped.
            if(sourceManager != null && targetManager != null)
            {
                for(int i = 0; i < ids.length; i++)
                {
                    String id = (String)ids[i];
                    IUICommandState iuicommandstate = ((IUICommandManager)sourceManager.getObject()).getUICommandStateByID(id);
                    if(iuicommandstate != null)
                        ((IUICommandManager)targetManager.getObject()).addUICommand(iuicommandstate);
                }

            }
        }

        public void postInit()
            throws Exception
        {
            childContext.postInit();
            trySendingToParent();
        }

        public void start()
            throws Exception
        {
            childContext.start();
            trySendingToParent();
        }

        public void end()
        {
            if(childContext == null)
                return;
            // Inherited objects are unset in the child by their id before the child ends.
            int i = inheritanceList.size();
            for(int j = 0; j < i; j++)
                childContext.setObject((String)inheritanceList.get(j), null);

            childContext.end();
        }

        protected Child(IContextManager ictxmgr)
        {
            // Starts with room for 10 inherited ids and grows by 5 at a time.
            inheritanceList = new Vector(10, 5);
            sentToParentList = new ArrayList();
            parentContext = ictxmgr;
        }
    }
}
