/*
 * Converts objects to and from single-line XML using a list of registered type handlers.
 * Marshalling picks the handler whose canHandleObject accepts the object. It writes an element
 * named after that handler's type name, holding text for constant types or nested child elements,
 * built from a content map, for variable types. Unmarshalling parses the string and matches each
 * element's tag to a handler name. It wraps the element in a TypeInstance that decodes only when
 * asked, so the children of a composite arrive as undecoded instances.
 */
package selveria.c3d.core.type;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.type.ITypeConstant;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CTypeManager extends CAppObject implements ITypeManager {
    /**
     * Registration order matters: every lookup scans from the front and stops at the first match,
     * so an earlier, broader handler shadows later ones for the same object or tag.
     */
    private ArrayList<ITypeObject> typeDefinitions = new ArrayList<ITypeObject>();

    /**
     * Attribute carrying a child's key from the content map; written on every non-root element and
     * read back as the map key when decoding.
     */
    private static final String ATTRIBUTE = "name";

    public void preInit(IContextManager contextManager) throws Exception {
        super.preInit(contextManager);
    }

    public Iterator<ITypeObject> getTypeObjects() {
        if (typeDefinitions != null)
            return typeDefinitions.iterator();
        else
            return null;
    }

    /**
     * Returns the type name of the first registered handler that accepts obj, or null when none
     * does, including when nothing is registered.
     */
    public String getTypeObjectDisplay(Object obj) {
        for (int iIdx = 0, size = typeDefinitions.size(); iIdx < size; iIdx++) {
            ITypeObject typeObject = typeDefinitions.get(iIdx);
            if (typeObject.canHandleObject(obj)) {
                return typeObject.getObjectTypeName();
            }
        }
        return null;
    }

    public void registerTypeObject(ITypeObject typeObject) {
        typeDefinitions.add(typeObject);
    }

    /**
     * A fresh Marshaller per call gives each result its own DOM Document, which can hold only one
     * root element, so reusing one would make a second appendChild fail.
     */
    public String marshall(Object obj) {
        Marshaller marshaller = new Marshaller();
        return marshaller.marshall(obj);
    }

    public Object unmarshall(String xmlStr) {
        Unmarshaller unmarshaller = new Unmarshaller();
        return unmarshaller.unmarshall(xmlStr);
    }

    class Marshaller {
        Marshaller() {
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                document = builder.newDocument();
            } catch (Exception e) {
            }
        }

        Document document;

        private String marshall(Object obj) {
            // The root is serialized with no name attribute; null here means no handler accepted
            // obj or the handler gave null text or content, and no document is produced.
            Element element = serialize(obj, null);
            if (element == null)
                return null;
            document.appendChild(element);
            try {
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                StringWriter sw = new StringWriter();
                transformer.transform(new DOMSource(document), new StreamResult(sw));
                StringBuffer sb = sw.getBuffer();
                // flatten the output to a single line
                for (int iIdx = 0, length = sb.length(); iIdx < length; iIdx++) {
                    // Each newline becomes one space in place, so the length is unchanged; for
                    // example "<a>\n<b/></a>" yields "<a> <b/></a>".
                    if (sb.charAt(iIdx) == '\n')
                        sb.setCharAt(iIdx, ' ');
                }
                return new String(sb);
            } catch (Exception e) {
                // Transformation failures are printed to the console and the method falls through
                // to return null.
                System.out.println("Error in calling marshall");
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds the element for obj, named after the first handler that accepts it, with objName
         * as the name attribute when non-null. Returns null when no handler accepts obj, or the
         * chosen handler yields null text or a null content map; a null child is simply left out
         * of its parent.
         */
        private Element serialize(Object obj, String objName) {
            for (int iIdx = 0, size = typeDefinitions.size(); iIdx < size; iIdx++) {
                ITypeObject typeObject = typeDefinitions.get(iIdx);
                if (typeObject.canHandleObject(obj)) {
                    Element element;
                    String nodeName = typeObject.getObjectTypeName();
                    // Any handler that is not an ITypeConstant is cast to ITypeVariable below, so
                    // every registered handler must implement one of the two.
                    if (typeObject instanceof ITypeConstant) {
                        String constText = ((ITypeConstant) typeObject).getText(obj);
                        if (constText == null)
                            return null;
                        element = document.createElement(nodeName);
                        if (objName != null)
                            element.setAttribute(ATTRIBUTE, objName);
                        Text text = document.createTextNode(constText);
                        element.appendChild(text);
                    } else {
                        Element compositeElement = document.createElement(typeObject.getObjectTypeName());
                        if (objName != null)
                            compositeElement.setAttribute(ATTRIBUTE, objName);
                        Map<String, Object> contentMap = ((ITypeVariable) typeObject).getContentMap(obj);
                        if (contentMap == null)
                            return null;
                        // Children are appended in the map's iteration order, so element order
                        // follows whatever order the handler's map gives.
                        for (Iterator<String> it = contentMap.keySet().iterator(); it.hasNext();) {
                            String key = it.next();
                            Object value = contentMap.get(key);
                            Element childElement;
                            // A value still undecoded from unmarshall is copied verbatim by a deep
                            // import, since its element belongs to another document; it keeps its
                            // stored tag and name attribute rather than taking key.
                            if (value instanceof TypeInstance) {
                                Element objectElement = ((TypeInstance)value).objectElement;
                                childElement = (Element)document.importNode(objectElement, true);
                            } else {
                                childElement = serialize(value, key);
                            }
                            if (childElement != null)
                                compositeElement.appendChild(childElement);
                        }
                        element = compositeElement;
                    }
                    return element;
                }
            }
            return null;
        }

    }

    /**
     * Holds a deep copy of one parsed element plus the handler matched to its tag, and decodes it
     * only when getObject is called; each call decodes afresh, so no result is cached.
     */
    class TypeInstance implements ITypeInstance {
        String name;
        ITypeObject typeObject;
        Element objectElement;
        Unmarshaller unmarshaller;

        TypeInstance(Unmarshaller _unmarshaller, String _name, Element element, ITypeObject _typeObject) {
            unmarshaller = _unmarshaller;
            name = _name;
            objectElement = (Element)element.cloneNode(true);
            typeObject = _typeObject;
        }

        public String getName() {
            return name;
        }

        public Object getObject() {
            return unserialize();
        }

        /**
         * For a constant, the first child must be a text node. A constant with no children decodes
         * to null. For a composite, each child element whose tag matches a registered type becomes
         * a map entry keyed by its name attribute. Entries stay undecoded TypeInstances, and a
         * repeated name keeps the last one.
         */
        private Object unserialize() {
            String objName = objectElement.getAttribute(ATTRIBUTE);
            Object obj = null;
            if (typeObject instanceof ITypeConstant) {
                NodeList children = objectElement.getChildNodes();
                Text element = (Text)children.item(0);
                if (element != null)
                    obj = ((ITypeConstant)typeObject).getConstant(element.getNodeValue());
            } else {
                NodeList children = objectElement.getChildNodes();
                // Non-element nodes such as whitespace are skipped. An element with no child
                // elements still reaches getObjectValue, with an empty map.
                int length = children.getLength();
                Map<String, Object> map = new HashMap<String, Object>();
                for (int iIdx = 0; iIdx < length; iIdx++) {
                    Node node = children.item(iIdx);
                    if (node instanceof Element) {
                        TypeInstance typeIns = unmarshaller.unserialize((Element)node);
                        if (typeIns != null) {
                            String instanceName = typeIns.getName();
                            map.put(instanceName, typeIns);
                        }
                    }
                }
                obj = ((ITypeVariable)typeObject).getObjectValue(map);
            }
            return obj;
        }
    }

    class Unmarshaller {
        /**
         * Returns the decoded root object, or null when the input is null or unparseable, the root
         * tag matches no handler, or decoding throws; every exception is swallowed.
         */
        public Object unmarshall(String xmlStr) {
            ByteArrayInputStream is;
            try {
                is = new ByteArrayInputStream(xmlStr.trim().getBytes("UTF8"));
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // reject DOCTYPE declarations to prevent external entity resolution
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document document = builder.parse(is);
                TypeInstance typeIns = unserialize(document.getDocumentElement());
                if (typeIns == null)
                    return null;
                else
                    return typeIns.getObject();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Matches the tag against handler type names ignoring case, first registration wins, and
         * returns null when none matches; decoding is deferred to the returned instance.
         */
        public TypeInstance unserialize(Element element) {
            String nodeName = element.getTagName();
            String instanceName = element.getAttribute(ATTRIBUTE);
            for (int iIdx = 0, size = typeDefinitions.size(); iIdx < size; iIdx++) {
                ITypeObject typeObject = typeDefinitions.get(iIdx);
                if (typeObject.getObjectTypeName().equalsIgnoreCase(nodeName)) {
                    return new TypeInstance(this, instanceName,element , typeObject);
                }
            }
            return null;
        }
    }
}
