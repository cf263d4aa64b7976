/*
 * Reads XML configuration files through an IResourceManager and merges them into one CReaderObject
 * tree rooted at an "application" node. Callers then query, edit, filter and save that tree back
 * as XML. A path-based load substitutes ${...} properties into the raw text, parses it, and
 * recursively loads the files named by import tags before merging the document itself. It then
 * merges the same path from each running addon's config directory. Merging matches sibling nodes
 * of the same tag by their id attribute, so a later file overrides attributes instead of
 * duplicating nodes, and elements can be dropped by a hidewhen script expression or a
 * dependonaddon attribute. The tree, script engine, config directory, addon list and not-found
 * list live on the instance and are shared by all nested loads.
 */
package selveria.c3d.core.resource.xml;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.session.IDevInspector;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of a {@link IReader} which opens a XML file and load into a
 * {@link CReaderObject} hierarchy.
 * 
 */
public class CXMLReader implements IReader {

    /**
     * Tag names are lowercased before they are compared with this constant, so PropertyFile or
     * PROPERTYFILE match as well.
     */
    private static final String PROPERTY_FILE_TAG = "propertyfile";

    /**
     * Replaced on every path-based load call; imports, addon files and property files are all read
     * through the manager passed last.
     */
    private IResourceManager resourceManager;

    /**
     * Built lazily by getDocumentBuilder and reused for every parse and for save; reset drops it.
     */
    private DocumentBuilder documentBuilder;

    /**
     * Merged result of every load; created lazily by getRootReaderObject and reassigned by
     * commonLoadAddons to whatever groupAddonsObject returns.
     */
    private CReaderObject rootReaderObject;

    /**
     * Set from outside through setFilterReader; filterReaderObject does nothing while it is null.
     */
    private CReaderObject filterObject;

    /**
     * Resolved once as the "config" file of the first manager seen and then kept, also across
     * reset.
     */
    private IFile configDirectory = null;

    /**
     * Paths that could be opened neither from the config directory nor directly; an addon that
     * supplies the path removes it again. Nothing clears it, so each load prints every entry
     * recorded so far.
     */
    private ArrayList<String> filesNotLoadedArr = new ArrayList<String>();

    /**
     * Holds a javax.script ScriptEngine when one named "js" was found on a desktop architecture;
     * while it is null, hidewhen attributes are not evaluated and the elements stay.
     */
    private Object engine = null;

    private Object[] argList = new Object[1];

    /**
     * Addon ids taken once from the addons_running_list property; stays null when no load received
     * properties containing that key.
     */
    private ArrayList<String> addonsRunningList;

    /**
     * Optional hooks that are told about each file, its imported files and the nodes grouped from
     * it.
     */
    private IDevInspector devInspector = null;

    /*
     * (non-Javadoc)
     * @see com.selveria.c3d.core.resource.config.IReader#getRootReaderObject()
     */
    public CReaderObject getRootReaderObject() {
        // The lazily created root is named "application", the same tag that save writes as the
        // document element.
        if (rootReaderObject == null) {
            rootReaderObject = new CReaderObject("application");
        }
        return rootReaderObject;
    }

    /**
     * Goes throught the "import" tag in the document and load all the files.
     * @param document
     * @param propertiesMap
     * @throws Exception
     */
    private void loadImportFiles(Document document, Properties propertiesMap) throws Exception {
        // getElementsByTagName searches all descendants, so import tags nested at any depth are
        // honoured, not only direct children of the root.
        Element documentElement = document.getDocumentElement();
        NodeList nodeList = documentElement.getElementsByTagName("import");
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element currentElement = (Element) nodeList.item(i);
            String value = currentElement.getAttribute("xml");
            // Skips a blank xml attribute and one still of the exact form ${...}, which is what
            // StrSubstitutor leaves when the property was not supplied; a partly replaced value
            // such as "${base}/menu.xml" does not end with } and is still loaded.
            if (Objects.equals(value.trim(), "") == false
                    && (value.startsWith("${") == false || value.endsWith("}") == false)) {
                boolean hide = false;
                // DOM getAttribute gives the empty string for a missing attribute, so empty is
                // turned into null to mean that there is no condition.
                String hideWhen = currentElement.getAttribute("hidewhen");
                if (hideWhen != null && "".equals(hideWhen)) {
                    hideWhen = null;
                }
                // Only a result whose string form is exactly "true" hides the import; an
                // evaluation error, including a null result whose toString throws, keeps it.
                if (hideWhen != null && engine != null) {
                    try {
                        argList[0] = hideWhen;
                        Object object = ((ScriptEngine) engine).eval(hideWhen);
                        hide = Objects.equals(object.toString(), "true");
                    } catch (Exception ex) {
                        hide = false;
                    }
                }
                if (hide == false) {
                    // One attribute may list several files, e.g. xml="a.xml,b.xml" loads both.
                    ArrayList<String> parsedXmls = parseImportXML(value);
                    files.addAll(parsedXmls);
                }
            }
        }
        // The inspector receives the whole list before any of the listed files is loaded.
        if (devInspector != null && files.isEmpty() == false) {
            devInspector.inspectSubFiles(files);
        }
        // Each import goes through the full path-based load: it is looked up in the config
        // directory first, gets its own imports and addon overlays, prints the not-found list, and
        // is merged into the shared root before the importing document.
        int lastIndex = 0;
        for (; lastIndex < files.size(); lastIndex++) {
            load(resourceManager, files.get(lastIndex), propertiesMap);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.selveria.c3d.core.resource.config.IReader#load(com.selveria.c3d.core
     * .resource.IResourceManager, java.lang.String)
     */
    public void load(IResourceManager resourceManager, String path) throws Exception {
        // Without properties no ${...} substitution takes place, and this call cannot set the
        // addon list.
        load(resourceManager, path, null);
    }

    /*
     * (non-Javadoc)
     * @see com.selveria.c3d.core.resource.config.IReader#load(com.selveria.c3d.core
     * .resource.IResourceManager, java.lang.String, java.util.Properties)
     */
    @Override
    public void load(IResourceManager resourceManager, String path, Properties properties) throws Exception {
        // Kept for the private helpers, which take no manager parameter.
        this.resourceManager = resourceManager;
        // Trimming lets comma-separated import lists with spaces, such as "a.xml, b.xml", resolve.
        path = path.trim();
        try {
            // Looked up only while still null; on other architectures, or when the lookup fails or
            // finds nothing, hidewhen has no effect.
            if (CSystemChecker.isDesktopArch() && engine == null) {
                engine = new ScriptEngineManager().getEngineByName("js");
            }
        } catch (Exception iex) {
            // No script engine available, hidewhen expressions are not evaluated
        }
        if (configDirectory == null) {
            // Only the first call resolves the config directory; later calls reuse it even when
            // they pass a different manager.
            configDirectory = resourceManager.getFile("config");
        }
        // Read only while unset, so the first call that brings addons_running_list fixes the list;
        // e.g. "core,,maps" splits into core, an empty id and maps, and removing the empty entry
        // leaves [core, maps].
        if (addonsRunningList == null && properties != null) {
            String list = properties.getProperty("addons_running_list");
            if (list != null) {
                addonsRunningList = new ArrayList<String>(Arrays.asList(list.split(",")));
                addonsRunningList.removeAll(Arrays.asList("", null));
            }
        }
        // The base file is merged first so the addon files applied next can override its same-id
        // nodes.
        loadFiles(path, properties);
        loadAddonsFiles(path, properties);
        // Missing files are reported on standard output instead of failing the load.
        for (String file : filesNotLoadedArr) {
            System.out.println("File " + file + " not found");
        }
    }

    /**
     * Load all files specified
     * @param path
     * @param propertiesMap
     * @throws Exception
     */
    private void loadFiles(String path, Properties propertiesMap) throws Exception {
        // Lookup order is the config directory first, then the path as given to the manager; an
        // exception in the first lookup counts as not finding the file there.
        InputStream inputStream = null;
        try {
            inputStream = resourceManager.getInputStream(configDirectory, path);
        } catch (Exception ex) {
            // I don't want an exception in the case the file was not found, I
            // want to continue working.
        }
        try {
            if (inputStream == null) {
                inputStream = resourceManager.getInputStream(path);
            }
            if (inputStream != null) {
                if (devInspector != null) {
                    devInspector.inspectFile(path);
                }
                load(inputStream, propertiesMap);
            } else {
                // A missing file is only recorded, and the load goes on.
                filesNotLoadedArr.add(path);
            }
        } catch (Exception ex) {
            // Any failure while reading, parsing or merging, including one from a nested import,
            // is wrapped with a message naming this path and the original attached; failures in
            // imports are therefore wrapped once per import level.
            CInitializationException e = new CInitializationException();
            e.setPreviousException(ex);
            e.setMessage(CI18n.getString("File {0} can't be read", path));
            throw e;
        }
    }

    /**
     * Load the addons files
     * @param path
     * @param propertiesMap
     * @throws Exception
     */
    private void loadAddonsFiles(String path, Properties propertiesMap) throws Exception {
        // If addonsRunningList is still null, the for loop throws at once and the catch below
        // swallows it, so no addon is loaded; the same catch also ends the loop at the first addon
        // whose file fails to parse or merge.
        try {
            for (String addonId : addonsRunningList) {
                // Skip empty addon ids
                if (Objects.equals(addonId, "")) {
                    continue;
                }
                // For addon "maps" and path "menu.xml", the file is looked up as "menu.xml" inside
                // the directory "addons//maps//config".
                String addonConfigPath = "addons//" + addonId + "//config";
                IFile addonConfDicectory = resourceManager.getFile(addonConfigPath);
                InputStream addonInpuStream;
                try {
                    // When this lookup throws, the addon is skipped and the next one is tried.
                    addonInpuStream = resourceManager.getInputStream(addonConfDicectory, path);
                } catch (Exception ex) {
                    continue;
                }
                // Finding the file in an addon counts as found, so the path is taken off the
                // not-found list that load prints.
                filesNotLoadedArr.remove(path);
                loadAddons(addonInpuStream, propertiesMap, addonId);
            }
        } catch (Exception e) {
            // Addon loading problems are ignored
        }
    }

    /**
     * Applies the filter object's context entries to the already loaded tree; excludes,
     * replacements and additions go straight into rootReaderObject.
     */
    @Override
    public void filterReaderObject(String filePath) {
        if (filterObject == null) {
            return;
        }
        ArrayList<CReaderObject> objectList = new ArrayList<CReaderObject>();
        // A null path selects the maincontext entries; any other value selects the childcontext
        // entries, each naming its file in a fileName attribute.
        if (filePath == null) {
            objectList = filterObject.getNodes("maincontext");
        } else {
            objectList = filterObject.getNodes("childcontext");
        }
        for (CReaderObject filterElement : objectList) {
            String fileName = filterElement.getAttribute("fileName");
            // It was configured by a child context but this is not that file
            if (filePath != null && Objects.equals(filePath, fileName) == false) {
                // Childcontext entries whose fileName differs from filePath are skipped. Entries
                // listed after them are still applied when they match.
                continue;
            }
            // Excludes run before replacements and additions, so the same context can remove a
            // node and then add an entry with that id again.
            executeFilter(filterElement, "excludelist");
            executeFilter(filterElement, "replacelist");
            executeFilter(filterElement, "addlist");

        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selveria.c3d.core.resource.config.IReader#setDevInspector(selveria
     * .c3d.core.session.IDevInspector)
     */
    public void setDevInspector(IDevInspector devInspectorParam) {
        devInspector = devInspectorParam;
    }

    /**
     * Applies one kind of filter, excludelist, replacelist or addlist, from a context entry. Each
     * child tag under the filter block is a path into the tree, and each tag below it names the
     * kind of child to act on: with <excludelist><menus><menu id="save"/></menus></excludelist>,
     * key is "menus", filterItemType is "menu", and the menu with id "save" is removed from every
     * element that the root returns for path "menus".
     */
    private void executeFilter(CReaderObject filterElement, String filterType) {
        Iterator<CReaderObject> filterIterator = filterElement.getElementsByPath(filterType);
        while (filterIterator.hasNext()) {
            CReaderObject currentFilter = filterIterator.next();
            HashMap<String, ArrayList<CReaderObject>> nodes = currentFilter.getNodesMap();
            Set<String> keySet = nodes.keySet();
            Iterator<String> keyIterator = keySet.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                ArrayList<CReaderObject> currentList = nodes.get(key);
                Iterator<CReaderObject> currentListIterator = currentList.iterator();
                while (currentListIterator.hasNext()) {
                    CReaderObject currentNode = currentListIterator.next();
                    HashMap<String, ArrayList<CReaderObject>> currentFilterItem = currentNode.getNodesMap();
                    Set<String> filterItemKeySet = currentFilterItem.keySet();
                    Iterator<String> filterItemKeySetIterator = filterItemKeySet.iterator();
                    while (filterItemKeySetIterator.hasNext()) {
                        String filterItemType = filterItemKeySetIterator.next();
                        // Every entry of this kind in the filter block is read by path, and each
                        // supplies the id to look for.
                        Iterator<CReaderObject> configIterator = currentFilter.getElementsByPath(key + "/"
                                + filterItemType);
                        while (configIterator.hasNext()) {
                            CReaderObject currentConfig = configIterator.next();
                            String currentConfigId = currentConfig.getAttribute("id");
                            // The lookup runs against rootReaderObject directly, so the tree has
                            // to be loaded before any filter is applied.
                            Iterator<CReaderObject> reviewIterator = rootReaderObject.getElementsByPath(key);
                            while (reviewIterator.hasNext()) {
                                CReaderObject toReview = reviewIterator.next();
                                Iterator<CReaderObject> currentNodeIterator = toReview.getElementsByPath(filterItemType);
                                ArrayList<CReaderObject> childList = (ArrayList<CReaderObject>) toReview.getNodesMap()
                                        .get(filterItemType);
                                boolean found = false;
                                // The loop ends at the first id match, so at most one node per
                                // reviewed element is replaced or removed.
                                while (currentNodeIterator.hasNext() && found == false) {
                                    CReaderObject currentNodeItem = currentNodeIterator.next();
                                    // An addlist entry is appended once per reviewed element, with
                                    // no id match, but only when that element already has at least
                                    // one child of this kind, since otherwise the loop body never
                                    // runs.
                                    if ("addlist".equals(filterType)) {
                                        childList.add(currentConfig);
                                        break;
                                    } else if (Objects.equals(currentNodeItem.getAttribute("id"), currentConfigId)) {
                                        found = true;
                                    } else {
                                        continue;
                                    }
                                    if ("replacelist".equals(filterType)) {
                                        // The replacement takes the same position in the list as
                                        // the node it replaces.
                                        int index = childList.indexOf(currentNodeItem);
                                        childList.set(index, currentConfig);
                                    }
                                    if ("excludelist".equals(filterType)) {
                                        childList.remove(currentNodeItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The parser is configured and built once; each feature goes through disableFeature so that a
     * parser lacking one of them can still be built.
     */
    private DocumentBuilder getDocumentBuilder() throws Exception {
        if (documentBuilder == null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs out of the parsed documents
            disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            documentBuilder = dbf.newDocumentBuilder();
        }
        return documentBuilder;
    }

    /**
     * setFeature throws for a feature the parser does not know; ignoring that lets the remaining
     * features still be switched off.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (Exception ex) {
            // The parser does not support this feature
        }
    }

    /**
     * Method that parses a document from an input stream, substituting the
     * given properties first when they are specified.
     * @param inputStream
     * @param properties
     * @throws Exception
     */
    public void load(InputStream inputStream, Properties properties) throws Exception {
        // Unlike the path-based load, this neither looks up addon files nor touches the not-found
        // list; because imports are merged before this document, its attributes win over same-id
        // nodes from the imports.
        Document document = init(inputStream, properties);
        loadImportFiles(document, properties);
        commonLoad(document);
    }

    /**
     * Splits on commas without trimming or dropping empty parts: "a.xml, b.xml," gives "a.xml", "
     * b.xml" and "", and a value without commas gives a one-element list; the path-based load
     * trims each entry later.
     */
    private ArrayList<String> parseImportXML(String value) {
        ArrayList<String> files = new ArrayList<String>();
        int previousIndex = 0;
        int index = value.indexOf(",");
        while (index != -1) {
            String file = value.substring(previousIndex, index);
            previousIndex = index + 1;
            index = value.indexOf(",", previousIndex);
            files.add(file);
        }
        files.add(value.substring(previousIndex, value.length()));
        return files;
    }

    /**
     * This method loads a Document object into a {@link CReaderObject}
     * hierarchy.
     * @param document
     * @throws Exception
     */
    private void commonLoad(Document document) throws Exception {
        // The root is shared with every file this instance has loaded, so the document's top-level
        // children are merged next to what earlier files added.
        CReaderObject readerObjectRoot = getRootReaderObject();
        Element documentElement = document.getDocumentElement();
        // When the document element itself is hidden or depends on an addon that is not running,
        // groupObject returns null, and the shared root is kept as it is.
        groupObject(document, readerObjectRoot, documentElement);
    }

    private Document init(InputStream inputStream, Properties propertiesMap) throws Exception {
        // With properties, the whole stream is read as text and every ${name} whose name is a key
        // is replaced, e.g. base=ui turns "${base}/menu.xml" into "ui/menu.xml"; unknown names
        // stay as they are. Decoding and re-encoding use the platform default charset.
        if (propertiesMap != null) {
            String content = readInputStreamAsString(inputStream);
            String newContent = StrSubstitutor.replace(content, propertiesMap);
            inputStream = new ByteArrayInputStream(newContent.getBytes());
        }
        return init(inputStream);
    }

    /**
     * Parses an input stream and returns a Document representing it.
     * @param inputStream source to parsed
     * @return
     * @throws Exception
     */
    public Document init(InputStream inputStream) throws Exception {
        Document document = null;
        try {
            DocumentBuilder documentBuilder = getDocumentBuilder();
            document = documentBuilder.parse(inputStream);
        } catch (Exception ex) {
            // The stream is closed whether parsing succeeds or fails, and the parse exception is
            // rethrown unchanged.
            inputStream.close();
            throw ex;
        }
        inputStream.close();
        return document;
    }

    /**
     * Function that reads the input stream and returns the whole content of it as a String.
     * @param inputStream
     * @return
     * @throws Exception
     */
    private String readInputStreamAsString(InputStream inputStream) throws Exception {
        // Reads in chunks of 1024 characters until the end of the stream; closing the reader also
        // closes the caller's stream.
        StringBuffer str = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        char[] cbuf = new char[1024];
        int read;
        while ((read = reader.read(cbuf)) != -1) {
            str.append(cbuf, 0, read);
        }
        reader.close();
        return str.toString();
    }

    /**
     * Traverse all childs of the {@link Element} parameter and fill the
     * {@link CReaderObject} so that it matches the elements. Childs will be
     * stored as {@link HashMap}. Returns null when the element is hidden by a
     * <i>hidewhen</i> attribute or depends on an addon that is not running.
     * @param document
     * @param currentReaderObject
     * @param currentElement
     * @return
     * @throws Exception
     */
    private CReaderObject groupObject(Document document, CReaderObject currentReaderObject, Element currentElement)
            throws Exception {
        // Works in three passes: it expands propertyfile children into plain elements, builds and
        // merges the child elements, and then copies attributes and decides whether this element
        // is hidden.
        NodeList currentChilds = currentElement.getChildNodes();
        int childsLength = currentChilds.getLength();
        // Load all property files
        for (int i = 0; i < childsLength; i++) {
            Node currentNode = currentChilds.item(i);
            if (currentNode instanceof Element) {
                Element currentChildElement = (Element) currentNode;
                String currentChildTag = currentChildElement.getTagName().toLowerCase();
                if (Objects.equals(currentChildTag, PROPERTY_FILE_TAG)) {
                    parsePropertyFile(document, currentElement, currentChildElement);
                    // parsePropertyFile removes the propertyfile child and appends generated
                    // elements at the end of the live NodeList; i-- revisits the index the next
                    // sibling moved into, and childsLength-- stops before the appended elements.
                    // E.g. [A, propertyfile, B] producing X and Y becomes [A, B, X, Y], and this
                    // loop ends after B.
                    i--;
                    childsLength--;
                }
            }
        }
        HashMap<String, List<CReaderObject>> loadedNodes = new HashMap<String, List<CReaderObject>>();
        // The length is read again so the elements appended by property files are grouped too.
        int childLength = currentChilds.getLength();
        for (int i = 0; i < childLength; i++) {
            Node currentNode = currentChilds.item(i);
            if (currentNode instanceof Element) {
                Element currentElementAux = (Element) currentNode;
                String tagName = currentElementAux.getTagName().toLowerCase();
                if (tagName != null) {
                    // Each child is built into a fresh reader object, so a child that comes back
                    // null because it is hidden leaves nothing in the tree.
                    CReaderObject newReaderObject = new CReaderObject(tagName);
                    CReaderObject parsedReaderObject = groupObject(document, newReaderObject, currentElementAux);
                    if (parsedReaderObject != null) {
                        // Children are collected per lowercased tag in document order, but the
                        // tags themselves are merged in HashMap order, which is unspecified.
                        if (loadedNodes.containsKey(tagName) == false) {
                            loadedNodes.put(tagName, new ArrayList<CReaderObject>());
                        }
                        loadedNodes.get(tagName).add(parsedReaderObject);
                    }
                }
            }
        }
        if (loadedNodes.isEmpty() == false) {
            if (devInspector != null) {
                // The inspector sees the grouped children before they are merged into the tree.
                devInspector.currentFileReaders(loadedNodes);
            }
            Iterator<Map.Entry<String, List<CReaderObject>>> currentIterator = loadedNodes.entrySet().iterator();
            while (currentIterator.hasNext()) {
                Map.Entry<String, List<CReaderObject>> entry = currentIterator.next();
                List<CReaderObject> currentList = entry.getValue();
                String tagName = entry.getKey();
                Iterator<CReaderObject> currentIt = currentList.iterator();
                while (currentIt.hasNext()) {
                    CReaderObject currentEntry = currentIt.next();
                    // Because merging goes by id, two siblings with the same tag and id, in one
                    // file or across files, end up as a single node.
                    addNewReaderChild(currentEntry, currentReaderObject, tagName);
                }
            }
        }
        // Attributes are read only after the children were merged into currentReaderObject; for
        // the document element that object is the shared root, so its children are already in the
        // tree when a hide below returns null.
        NamedNodeMap attributeMap = currentElement.getAttributes();
        int attributeMapLength = attributeMap.getLength();
        boolean hide = false;
        for (int i = 0; i < attributeMapLength; i++) {
            Node currentAttributeNode = attributeMap.item(i);
            String attributeName = currentAttributeNode.getNodeName().toLowerCase();
            String attributeValue = currentAttributeNode.getNodeValue();
            // Every attribute, hidewhen and dependonaddon included, is stored under a lowercased
            // name before the checks.
            currentReaderObject.addAttribute(attributeName, attributeValue);
            if (attributeName.equalsIgnoreCase("hidewhen")) {
                // Hiding needs a script result whose string form is exactly "true"; with no
                // engine, an error or a null result, the element stays.
                if (engine != null) {
                    hide = false;
                    try {
                        argList[0] = attributeValue;
                        Object object = ((ScriptEngine) engine).eval(attributeValue);
                        hide = Objects.equals(object.toString(), "true");
                    } catch (Exception ex) {
                        hide = false;
                    }
                }
            }
            // The check runs after each attribute, so a hiding attribute ends the method before
            // any later attributes are stored.
            if (hide) {
                return null;
            }
            if (attributeName.equalsIgnoreCase("dependonaddon")) {
                argList[0] = attributeValue;
                // The element is hidden unless the value equals a running addon id exactly; with
                // no addon list, every element carrying dependonaddon is dropped. E.g.
                // dependonaddon="maps" survives only when "maps" is in addons_running_list.
                hide = true;
                // For every addon running, let's verify if this is one of
                // them
                for (String addonId : addonsRunningList != null ? addonsRunningList : new ArrayList<String>()) {
                    if (Objects.equals(addonId, attributeValue)) {
                        hide = false;
                    }
                }
            }
            if (hide) {
                return null;
            }
        }
        // getTextContent joins the text of all descendants, so an element with children also gets
        // their text and any indentation whitespace as its reader text.
        String includeText = currentElement.getTextContent();
        if (includeText != null && Objects.equals(includeText, "") == false) {
            currentReaderObject.setReaderText(currentElement.getTextContent());
        }
        return currentReaderObject;
    }

    /**
     * Merges newChild into the children of currentReaderObject under tagName. When newChild has an
     * id that an existing sibling shares, the sibling takes over newChild's attributes,
     * overwriting equal names, and newChild's children are merged into it recursively; the reader
     * text is not copied. Otherwise newChild is appended. E.g. <menu id="file" label="File"/>
     * followed by <menu id="file" label="Archivo" icon="f.png"/> leaves one menu with label
     * "Archivo" and icon "f.png".
     */
    private void addNewReaderChild(CReaderObject newChild, CReaderObject currentReaderObject, String tagName) {
        ArrayList<CReaderObject> childList = currentReaderObject.getNodes(tagName);
        if (childList == null) {
            childList = new ArrayList<CReaderObject>();
        }

        Iterator<CReaderObject> iterator = childList.iterator();
        // Group to nodes now
        boolean modif = false;
        String id = newChild.getAttribute("id");
        // A child without an id is always appended, so id-less siblings accumulate from every file
        // loaded.
        if (id != null) {
            while (iterator.hasNext() && modif == false) {
                CReaderObject currentAux = iterator.next();
                String idAux = currentAux.getAttribute("id");
                if (idAux != null && Objects.equals(idAux, id)) {
                    Iterator<String> attributeKeys = newChild.getAttributeKeys();
                    while (attributeKeys.hasNext()) {
                        String attributeName = attributeKeys.next();
                        String attributeValue = newChild.getAttribute(attributeName);
                        currentAux.addAttribute(attributeName, attributeValue);
                    }
                    Iterator<String> auxNodeKeys = newChild.getNodeKeys();
                    while (auxNodeKeys.hasNext()) {
                        String childTagName = auxNodeKeys.next();
                        ArrayList<CReaderObject> auxList = newChild.getNodes(childTagName);
                        Iterator<CReaderObject> auxIterator = auxList.iterator();
                        while (auxIterator.hasNext()) {
                            CReaderObject auxChild = auxIterator.next();
                            addNewReaderChild(auxChild, currentAux, childTagName);
                        }
                    }
                    modif = true;
                }
            }
        }
        if (modif == false) {
            childList.add(newChild);
        }
        // The list is registered again even when it already belonged to the node, which also
        // covers a list freshly created above.
        currentReaderObject.addNode(tagName, childList, true);
    }

    /**
     * Included to merge a new addon file to the resultin object.
     * @param inputStream
     * @param propertiesMap
     * @param addonId
     * @throws Exception
     */
    private void loadAddons(InputStream inputStream, Properties propertiesMap, String addonId) throws Exception {
        // Same steps as the stream load, but the document is merged by groupAddonsObject, which
        // tags nodes with the addon id.
        Document document = init(inputStream, propertiesMap);
        loadImportFiles(document, propertiesMap);
        commonLoadAddons(document, addonId);
    }

    private void commonLoadAddons(Document document, String addonId) throws Exception {
        CReaderObject readerObjectRoot = getRootReaderObject();
        Element documentElement = document.getDocumentElement();
        // The root is reassigned to the return value; when the addon's document element is hidden
        // this is null, and the next getRootReaderObject call starts a new empty "application"
        // root.
        rootReaderObject = groupAddonsObject(document, readerObjectRoot, documentElement, addonId);
    }

    /**
     * Works like groupObject with three differences: each child is merged as soon as it is built,
     * without the inspector; dependonaddon is not evaluated; and every resulting object, the
     * shared root included, gets an addon_id attribute naming this addon.
     */
    private CReaderObject groupAddonsObject(Document document, CReaderObject currentReaderObject, Element currentElement,
            String addonId) throws Exception {
        NodeList currentChilds = currentElement.getChildNodes();
        int childsLength = currentChilds.getLength();
        // Load all property files
        for (int i = 0; i < childsLength; i++) {
            Node currentNode = currentChilds.item(i);
            if (currentNode instanceof Element) {
                Element currentChildElement = (Element) currentNode;
                String currentChildTag = currentChildElement.getTagName().toLowerCase();
                if (Objects.equals(currentChildTag, PROPERTY_FILE_TAG)) {
                    parsePropertyFile(document, currentElement, currentChildElement);
                    // Same live-list bookkeeping as in groupObject: step back onto the sibling
                    // that moved in and leave the appended elements for the next loop.
                    i--;
                    childsLength--;
                }
            }
        }
        int childLength = currentChilds.getLength();
        for (int i = 0; i < childLength; i++) {
            Node currentNode = currentChilds.item(i);
            CReaderObject newReaderObject;
            if (currentNode instanceof Element) {
                Element currentElementAux = (Element) currentNode;
                String tagName = currentElementAux.getTagName().toLowerCase();
                if (tagName != null) {
                    newReaderObject = new CReaderObject(tagName);
                    CReaderObject parsedReaderObject = groupAddonsObject(document, newReaderObject, currentElementAux,
                            addonId);
                    if (parsedReaderObject != null) {
                        addNewReaderChild(parsedReaderObject, currentReaderObject, tagName);
                    }
                }
            }
        }
        NamedNodeMap attributeMap = currentElement.getAttributes();
        int attributeMapLength = attributeMap.getLength();
        boolean hide = false;
        for (int i = 0; i < attributeMapLength; i++) {
            Node currentAttributeNode = attributeMap.item(i);
            String attributeName = currentAttributeNode.getNodeName().toLowerCase();
            String attributeValue = currentAttributeNode.getNodeValue();
            currentReaderObject.addAttribute(attributeName, attributeValue);
            // Unlike groupObject, all attributes are stored first and hide is checked once after
            // the loop.
            if (attributeName.equalsIgnoreCase("hidewhen")) {
                if (engine != null) {
                    hide = false;
                    try {
                        argList[0] = attributeValue;
                        Object object = ((ScriptEngine) engine).eval(attributeValue);
                        hide = Objects.equals(object.toString(), "true");
                    } catch (Exception ex) {
                        hide = false;
                    }
                }
            }
        }
        // Set after the file's own attributes, so an addon_id written in the file is overwritten;
        // the shared root keeps the id of the last addon whose document reached this point.
        currentReaderObject.addAttribute("addon_id", addonId);
        if (hide) {
            return null;
        }
        String includeText = currentElement.getTextContent();
        if (includeText != null && Objects.equals(includeText, "") == false) {
            currentReaderObject.setReaderText(currentElement.getTextContent());
        }
        return currentReaderObject;
    }

    /**
     * Delegates to the root, creating an empty root first if nothing has been loaded yet.
     */
    public CReaderObject getElement(String path) {
        return getRootReaderObject().getElementByPath(path);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selveria.c3d.core.resource.config.IReader#getElements(java.lang.String)
     */
    public Iterator<CReaderObject> getElements(String path) {
        return getRootReaderObject().getElementsByPath(path);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selveria.c3d.core.resource.config.IReader#setElement(java.lang.String,
     * com.selveria.c3d.core.resource.config.CReaderObject)
     */
    public void setElement(String path, CReaderObject readerObject) {
        getRootReaderObject().setElementByPath(path, readerObject);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selveria.c3d.core.resource.config.IReader#save(com.selveria.c3d.core
     * .resource.IResourceManager, java.lang.String)
     */
    public void save(IResourceManager resourceManager, String path) throws Exception {
        // Nothing is written when there is no manager, no path or no loaded tree.
        if (resourceManager != null && path != null && rootReaderObject != null) {
            OutputStream outputStream = null;
            try {
                outputStream = resourceManager.getOutputStream(path);
                DocumentBuilder documentBuilder = getDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // The root object's attributes and children are written onto this new
                // "application" element, not below it, so the saved file has the same shape that
                // loading produces.
                Element rootElement = document.createElement("application");
                document.appendChild(rootElement);
                if (outputStream != null && rootReaderObject != null) {
                    writeReaderObject(document, outputStream, rootReaderObject, rootElement);
                    TransformerFactory tf = TransformerFactory.newInstance();
                    // Together with the indent output property, this indents nested elements by
                    // four spaces per level.
                    Integer indentNumer = new Integer(4);
                    tf.setAttribute("indent-number", indentNumer);
                    Transformer transformer = tf.newTransformer();
                    DOMSource source = new DOMSource(document);
                    transformer.setOutputProperty("indent", "yes");
                    StreamResult result = new StreamResult(outputStream);
                    transformer.transform(source, result);
                    // The stream is closed on success, and also on failure before the exception is
                    // rethrown; a null stream skips writing without an error.
                    outputStream.close();
                }
            } catch (Exception ex) {
                if (outputStream != null) {
                    outputStream.close();
                }
                throw ex;
            }
        }
    }

    /**
     * Writes the attributes, then each child list recursively in the order getNodeKeys gives, then
     * the text, but only when the object reports that text is included; names are lowercased to
     * match what parsing produced.
     */
    private void writeReaderObject(Document document, OutputStream outputStream, CReaderObject currentReaderObject,
            Element currentElement) throws Exception {
        Iterator<String> attributeKeys = currentReaderObject.getAttributeKeys();
        while (attributeKeys.hasNext()) {
            String attributeName = attributeKeys.next().toLowerCase();
            String attributeValue = currentReaderObject.getAttribute(attributeName);
            currentElement.setAttribute(attributeName, attributeValue);
        }
        Iterator<String> nodeKeys = currentReaderObject.getNodeKeys();
        while (nodeKeys.hasNext()) {
            String nodeTagName = nodeKeys.next().toLowerCase();
            ArrayList<CReaderObject> nodes = currentReaderObject.getNodes(nodeTagName);
            Iterator<CReaderObject> nodeIterator = nodes.iterator();
            while (nodeIterator.hasNext()) {
                CReaderObject currentObject = nodeIterator.next();
                Element newElement = document.createElement(nodeTagName);
                writeReaderObject(document, outputStream, currentObject, newElement);
                currentElement.appendChild(newElement);
            }
        }
        boolean includeText = currentReaderObject.isIncludeText();
        if (includeText) {
            String text = currentReaderObject.getReaderText();
            if (text != null && Objects.equals(text, "") == false) {
                currentElement.setTextContent(text);
            }
        }
    }

    /**
     * Only the parser and the tree are dropped; config directory, script engine, addon list,
     * not-found list and filter object are kept for the next load.
     */
    public void reset() {
        documentBuilder = null;
        rootReaderObject = null;
    }

    /**
     * Splits on dots: "menus.file.open" gives [menus, file, open], a string without dots gives a
     * one-element list, and an empty string gives null.
     */
    private ArrayList<String> getList(String list) {
        if (list.equalsIgnoreCase("") || list == null) {
            return null;
        }
        int lastIndex = list.indexOf('.');
        ArrayList<String> list1 = new ArrayList<String>();
        String aux;
        while (lastIndex != -1) {
            aux = list.substring(0, lastIndex);
            list = list.substring(lastIndex + 1);
            list1.add(aux);
            lastIndex = list.indexOf('.');
        }
        list1.add(list);
        return list1;
    }

    /**
     * Like addNewReaderChild, but returns the node now in the tree, either the same-id sibling
     * that absorbed newChild or newChild itself, so that parsePropertyFile can keep descending;
     * the list is registered only when newChild is appended.
     */
    private CReaderObject addReaderChild(CReaderObject newChild, CReaderObject currentReaderObject, String tagName) {
        ArrayList<CReaderObject> childList = currentReaderObject.getNodes(tagName);
        if (childList == null) {
            childList = new ArrayList<CReaderObject>();
        }

        Iterator<CReaderObject> iterator = childList.iterator();
        // Group to nodes now
        String id = newChild.getAttribute("id");
        if (id != null) {
            while (iterator.hasNext()) {
                CReaderObject currentAux = iterator.next();
                String idAux = currentAux.getAttribute("id");
                if (idAux != null && Objects.equals(idAux, id)) {
                    Iterator<String> attributeKeys = newChild.getAttributeKeys();
                    while (attributeKeys.hasNext()) {
                        String attributeName = attributeKeys.next();
                        String attributeValue = newChild.getAttribute(attributeName);
                        currentAux.addAttribute(attributeName, attributeValue);
                    }
                    Iterator<String> auxNodeKeys = newChild.getNodeKeys();
                    while (auxNodeKeys.hasNext()) {
                        String childTagName = auxNodeKeys.next();
                        ArrayList<CReaderObject> auxList = newChild.getNodes(childTagName);
                        Iterator<CReaderObject> auxIterator = auxList.iterator();
                        while (auxIterator.hasNext()) {
                            CReaderObject auxChild = auxIterator.next();
                            addReaderChild(auxChild, currentAux, childTagName);
                        }
                    }
                    return currentAux;
                }
            }
        }
        childList.add(newChild);
        currentReaderObject.addNode(tagName, childList, true);
        return newChild;
    }

    /**
     * Function that inserts into an XML file the information contained in the property file specified in the
     * attribute "file".
     * @param document
     * @param rootElement
     * @param currentChildElement
     * @throws Exception
     */
    private void parsePropertyFile(Document document, Element rootElement, Element currentChildElement) throws Exception {
        // Each property key has the form path|content, both parts split on dots. Path segments
        // become nested nodes whose id is their tag, except the last, whose id is the first
        // content part. With two content parts the value becomes an attribute of that node; with
        // three, of a child named and identified by the second part. E.g.
        // menus.menu|open.label=Open yields menus (id menus) containing menu (id open) with
        // label="Open".
        try {
            String file = currentChildElement.getAttribute("file");
            InputStream inputStream = resourceManager.getInputStream(file);
            if (inputStream != null) {
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();
                CReaderObject tempRootReaderObject = new CReaderObject("propertyfile");
                Set<String> keys = (Set<String>) (Set) properties.keySet();
                for (String keyAux : keys) {
                    String value = properties.getProperty(keyAux);
                    // A key without | makes substring throw, which ends in the wrapping exception
                    // below; the content also needs at least two parts.
                    String listPath = keyAux.substring(0, keyAux.indexOf("|"));
                    String listContent = keyAux.substring(keyAux.indexOf("|") + 1);
                    ArrayList<String> path = getList(listPath);
                    ArrayList<String> attr = getList(listContent);
                    // Search or create a path (creating), based on the path
                    // found.
                    CReaderObject currentObject = null;
                    // addReaderChild returns the existing node for a repeated segment, so keys
                    // sharing a prefix build a single branch.
                    for (int j = 0; j < path.size(); j++) {
                        String pathItem = path.get(j);
                        CReaderObject toAdd = new CReaderObject(pathItem);
                        if (j == path.size() - 1) {
                            toAdd.addAttribute("id", attr.get(0));
                        } else {
                            toAdd.addAttribute("id", pathItem);
                        }
                        if (currentObject == null) {
                            currentObject = addReaderChild(toAdd, tempRootReaderObject, pathItem);
                        } else {
                            currentObject = addReaderChild(toAdd, currentObject, pathItem);
                        }
                    }
                    if (attr.size() == 2) {
                        currentObject.addAttribute(attr.get(1), value);
                    } else { // This is a list, we need to create a new item in
                             // the config list
                        String newItemName = attr.get(1);
                        // E.g. menus.menu|open.item.label=Open adds, under the menu with id open,
                        // an item child with id "item" and label "Open".
                        CReaderObject toAdd = new CReaderObject(newItemName);
                        toAdd.addAttribute("id", newItemName);
                        toAdd.addAttribute(attr.get(2), value);
                        addNewReaderChild(toAdd, currentObject, newItemName);
                    }
                }
                // Only the nodes at the path named by the type attribute are turned back into
                // elements, and only with their attributes; their children and text are not
                // carried over.
                Iterator<CReaderObject> readersToAdd = tempRootReaderObject.getElementsByPath(currentChildElement
                        .getAttribute("type"));
                // The propertyfile element is replaced by the generated ones, which are appended
                // at the end of the parent; groupObject relies on this when it adjusts its loop.
                rootElement.removeChild(currentChildElement);
                while (readersToAdd.hasNext()) {
                    CReaderObject currentReaderToAdd = readersToAdd.next();
                    Iterator<String> attributeIterator = currentReaderToAdd.getAttributeKeys();
                    Element newElement = document.createElement(currentReaderToAdd.getName());
                    while (attributeIterator.hasNext()) {
                        String attrName = attributeIterator.next();
                        String attrValue = currentReaderToAdd.getAttribute(attrName);
                        newElement.setAttribute(attrName, attrValue);
                    }
                    rootElement.appendChild(newElement);
                }
            } else {
                // This not-found error is caught just below and wrapped again with the generic
                // message.
                CInitializationException e = new CInitializationException();
                e.setMessage(CI18n.getString("File {0} not found", file));
                throw e;
            }
        } catch (Exception ex) {
            // Every failure here, a missing file included, ends as an initialization exception
            // with the original attached.
            CInitializationException e = new CInitializationException();
            e.setPreviousException(ex);
            e.setMessage(CI18n.getString("File can't be read"));
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.selveria.c3d.core.resource.config.IReader#getFilterReader()
     */
    public CReaderObject getFilterReader() {
        return filterObject;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selveria.c3d.core.resource.config.IReader#setFilterReader(com.selveria
     * .c3d.core.resource.config.CReaderObject)
     */
    public void setFilterReader(CReaderObject filterObject) {
        this.filterObject = filterObject;
    }
}
