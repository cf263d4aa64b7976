/*
 * Reads XML from a resource path or a stream into a tree of CXMLElement objects under a root
 * element that must be named first, and writes that tree back out as indented XML. Loading can
 * first replace ${name} placeholders from a Properties object. It then parses with a
 * DocumentBuilder that is built on first use and reused by later loads and saves. groupObject
 * copies the DOM into the root, merging same-tag siblings that share an id attribute. Path queries
 * and updates go to the root element, and saving builds a fresh DOM from the tree with
 * writeReaderObject before serializing it.
 */
package selveria.c3d.core.common.utils.xml;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.utils.IParser;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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
 * XML parser that reads and writes xml to/from a given IResourceManager object
 * which implements an input-output pipeline.
 * See IParser for details.
 */
public class CXMLParser implements IParser {

	/**
	 * Built on the first load or save and kept until reset, so every parse and every new document
	 * in this object comes from one builder.
	 */
	private DocumentBuilder documentBuilder;
	/**
	 * Target of load and source of save; a load adds into the existing tree, so loading two files
	 * without reset merges them.
	 */
	private CXMLElement rootElement;
	
	public CXMLParser(){
	}
	
	public CXMLParser(String rootName){
		rootElement = new CXMLElement(rootName);
	}
	
	/**
	 * Replaces any loaded tree with an empty element whose name is also the root tag that save
	 * writes.
	 */
	public void setRootName(String rootName){
		rootElement = new CXMLElement(rootName);
	}
	
	public CXMLElement getRootElement(){
		return rootElement;
	}
	
	public void load(IResourceManager resourceManager, String path, Properties properties) throws Exception{
		
		try {
			//Initializing document
			
			Document document = this.init(resourceManager, path, properties);
			
			// The document element's own tag is not stored; its children, attributes and text go
			// into rootElement, which must be set beforehand by the name constructor or
			// setRootName.
			this.rootElement = groupObject(document, this.rootElement, document.getDocumentElement());
		}
		catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Drops both the builder and the tree, so setRootName is needed again before load, getElement,
	 * getElements or setElement.
	 */
	public void reset(){
		this.documentBuilder = null;
		this.rootElement = null;
	}
	
	public void load(InputStream stream, Properties properties) throws Exception {
	
		try{
			//Initializing document
			
			Document document = this.init(stream, properties);
			
			this.rootElement = groupObject(document, this.rootElement, document.getDocumentElement());
		}
		catch(Exception e){
			throw e;
		}
	}
	
	private Document init(IResourceManager resourceManager, String path, Properties properties) throws Exception{
		
		try{
			// A missing resource raises a not-found exception, but the catch below also catches it
			// and wraps it in a can't-be-read exception. Callers therefore get the latter, with
			// the not-found exception as its previous exception.
			InputStream stream = resourceManager.getInputStream(path);
			if (stream == null){
				CInitializationException exception = new CInitializationException();
				exception.setMessage(CI18n.getString("File {0} not found", path));
				throw exception;
			}
			else {
				return this.init(stream, properties);
			}
		}
		catch (Exception e){
			CInitializationException exception = new CInitializationException();
			exception.setPreviousException(e);
			exception.setMessage(CI18n.getString("File {0} can't be read", path));
			throw exception;
		}
	}
	
	private Document init(InputStream stream, Properties properties) throws Exception{
		
		if (properties != null){
			// Placeholders are resolved in the whole text before parsing; with dir=maps,
			// "${dir}/a.xml" becomes "maps/a.xml", and unknown keys stay as written. Both this
			// decoding and getBytes use the platform default charset.
			String filterToParse = readInputStreamAsString(stream);
			filterToParse = StrSubstitutor.replace(filterToParse, properties);
			stream = new ByteArrayInputStream(filterToParse.getBytes());
		}
		if (this.documentBuilder == null){ 
			this.documentBuilder = newDocumentBuilder();
		}
		return this.init(stream);
	}
	
	private Document init(InputStream stream) throws Exception{
		
		//Getting document
		Document document;

		try {
			document = documentBuilder.parse(stream);
		}
		finally {
			// The stream is closed even when parsing throws, so callers must not reuse it after
			// load.
			stream.close();
		}
		
		return document;
	}
	
	//Creates a document builder that does not resolve external entities
	private static DocumentBuilder newDocumentBuilder() throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}
	
	private String readInputStreamAsString(InputStream in) throws Exception{
		StringBuffer out = new StringBuffer(1000);
		// Reads every character with the platform default charset and closes the original stream,
		// which the caller then replaces with a ByteArrayInputStream.
		BufferedReader bufferedReader= new BufferedReader(new InputStreamReader(in));
		
		char[] buffer = new char[1024];
		int charsRead;
		
		while ((charsRead = bufferedReader.read(buffer)) != -1)
		{
			out.append(buffer, 0, charsRead);
		}
		
		bufferedReader.close();
		
		return out.toString();
	}
	
	//Makes the tree to be built from XML document
	private CXMLElement groupObject(Document doc, CXMLElement object, Element el) throws Exception{

		// Children are built depth first, before this element's attributes and text are read.
		NodeList nodesList = el.getChildNodes();
		int numNodes = nodesList.getLength();

		for (int i = 0; i < numNodes; i++) {
			
			Node node = nodesList.item(i);
			if (node instanceof Element){
				Element tempEl = (Element)node;
				// Tag names are stored lowercased here, but CXMLElement uppercases its keys, so
				// "Item" and "ITEM" end up in one group.
				String identifier = tempEl.getTagName().toLowerCase();
				if (identifier != null){
					addNewReaderChild(groupObject(doc, new CXMLElement(identifier), tempEl), object, identifier);
				}
			}
		}
		
		NamedNodeMap attsingroup = el.getAttributes();
		int numatts = attsingroup.getLength();
		for(int j = 0 ; j < numatts; j++){
			Node attnode = attsingroup.item(j);
			object.addAttribute(attnode.getNodeName().toLowerCase(), attnode.getNodeValue());
		}
		
		// getTextContent joins the text of all descendants, so a parent with child elements gets
		// their text plus the whitespace between them; empty text leaves the default "".
		String text = el.getTextContent();
		if (text != null && !text.equals("")){
			object.setReaderText(el.getTextContent());
		}
			
		return object;
	}
	
	//Adds a child to its parent, merging it into an existing child with the same id
	private void addNewReaderChild(CXMLElement newChild, CXMLElement parentChild, String nameElement){
		
		// A new child whose id matches an existing sibling with the same tag is folded into that
		// sibling: its attributes overwrite the sibling's, and its children are merged by the same
		// rule. Anything else is appended. For example, <item id="a" x="1"/> followed by <item
		// id="a" y="2"/> gives one item with X=1 and Y=2.
		ArrayList<CXMLElement> readerChildren = parentChild.getNodes(nameElement);
		if (readerChildren == null){
			readerChildren = new ArrayList<CXMLElement>();
		}
		boolean anotherChild = false;
		String idNewElement;
		Iterator<CXMLElement> it = readerChildren.iterator();
		
		idNewElement = newChild.getAttribute("id");
		if (idNewElement != null){
			checkIfRepeatedId:
			while (it.hasNext()){
				CXMLElement tempReader = it.next();
	
				String idTempReader = tempReader.getAttribute("id");
				if (idTempReader != null){
					if (idTempReader.equals(idNewElement)){
						anotherChild = true;
						
						Iterator itAtts = newChild.getAttributeKeys();
						while (itAtts.hasNext()){
							String key = (String) itAtts.next();
							
							tempReader.addAttribute(key, newChild.getAttribute(key));
						}
						
						itAtts = newChild.getNodeKeys();
						while (itAtts.hasNext()){
							String key = (String) itAtts.next();
							
							for (CXMLElement tempChild : newChild.getNodes(key)){
								this.addNewReaderChild(tempChild, tempReader, key);
							}
						}
						
						break checkIfRepeatedId;
					}
				}
			}
		}
		if (!anotherChild){
			readerChildren.add(newChild);
		}
		// Stores the list under the tag; this is needed when the list was created above, and it
		// changes nothing when the list is the one already stored.
		parentChild.addNode(nameElement, readerChildren, true);
	}
	
	public CXMLElement getElement(String path){
		// Segments are split on '/', so "a/b" returns the first b found under any a; rootElement
		// must be set.
		return this.rootElement.getElementByPath(path);
	}
	
	public Iterator<CXMLElement> getElements(String path) {
		return this.rootElement.getElementsByPath(path);
	}
	
	public void setElement(String path, CXMLElement element){
		this.rootElement.setElementByPath(path, element);
	}
	
	public void save(IResourceManager resourceManager, String path) throws Exception {
		
		// When the manager, the path or the tree is null, nothing is written and no exception is
		// thrown.
		if (resourceManager != null){
			
			if (path != null && this.rootElement != null){
				
				
				OutputStream stream = resourceManager.getOutputStream(path); 
				try {

				if (this.documentBuilder == null){ 
					this.documentBuilder = newDocumentBuilder();
				}

				Document newDocument = this.documentBuilder.newDocument();
				// The root tag comes from the root element's name, not from the document that was
				// loaded.
				Element rootElement = newDocument.createElement(this.rootElement.getName());
				newDocument.appendChild(rootElement);
				if (stream != null){
					
					CXMLElement tempRootElement = this.rootElement;
					if (tempRootElement != null){
						
						this.writeReaderObject(newDocument, stream, tempRootElement, rootElement);
						
						TransformerFactory tf = TransformerFactory.newInstance();
						// Sets four spaces of indentation per level in the serialized output.
						tf.setAttribute("indent-number", new Integer(4));
						Transformer transf = tf.newTransformer();
						
						DOMSource docSource = new DOMSource(newDocument);
						transf.setOutputProperty(OutputKeys.INDENT, "yes");
						transf.transform(docSource, new StreamResult(stream));
				
					}
				}
				}
				finally {
					if (stream != null){
						// This method opens the stream, so it closes it; the OutputStream overload
						// leaves closing to the caller.
						stream.close();
					}
				}
			}
		}
	}

	/**
	 * Does not close the stream; a null stream writes nothing, but the empty document is still
	 * built.
	 */
	public void save(OutputStream stream) throws Exception {

		if (this.rootElement == null) return;

		if (this.documentBuilder == null){ 
			this.documentBuilder = newDocumentBuilder();
		}

		Document newDocument = this.documentBuilder.newDocument();
		Element rootElement = newDocument.createElement(this.rootElement.getName());
		newDocument.appendChild(rootElement);

		if (stream != null){

			CXMLElement tempRootElement = this.rootElement;
			if (tempRootElement != null){
				this.writeReaderObject(newDocument, stream, tempRootElement, rootElement);

				TransformerFactory tf = TransformerFactory.newInstance();
				tf.setAttribute("indent-number", new Integer(4));
				Transformer transf = tf.newTransformer();

				DOMSource docSource = new DOMSource(newDocument);
				transf.setOutputProperty(OutputKeys.INDENT, "yes");
				transf.transform(docSource, new StreamResult(stream));

			}
		}
	}
	
	private void writeReaderObject(Document newDocument, OutputStream stream, CXMLElement sourceElement, Element destElement) throws Exception{
		
		Iterator it = sourceElement.getAttributeKeys();
		while (it.hasNext()){
			// Keys come back uppercased and are written lowercased; getAttribute uppercases them
			// again, so the lookup still finds the value.
			String key = ((String) it.next()).toLowerCase();
			destElement.setAttribute(key, sourceElement.getAttribute(key));
		}
	
		// Tag groups follow HashMap key order, so tags may be written in a different order than
		// they were read; elements with one tag keep their list order.
		it = sourceElement.getNodeKeys();
		while (it.hasNext()){
			String key = ((String) it.next()).toLowerCase();
			for (CXMLElement child : sourceElement.getNodes(key)){
				Element newChild = newDocument.createElement(key);
				writeReaderObject(newDocument, stream, child, newChild);
				destElement.appendChild(newChild);
			}
		}
		
		// Text is written only when isIncludeText was set, and setTextContent replaces all of
		// destElement's children, including the elements appended above, with one text node.
		if (sourceElement.isIncludeText()){
			
			String text = sourceElement.getReaderText();
			if (text != null && !text.equals("")){
				destElement.setTextContent(text);
			}
		}
	}
}
