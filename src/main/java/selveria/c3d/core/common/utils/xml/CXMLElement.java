package selveria.c3d.core.common.utils.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Object that represents an XML nodes and its optional attributes.
 * A node represents and XML tag, so XML can be read and stored in memory by the use of 
 * this object.
 */
public class CXMLElement {
	
	public static final String ELEMENTNAME = "elementname";
	private HashMap nodes;
	private HashMap attributes;
	private String readerName;
	private String readerText;
	private boolean isIncludeText;
	private boolean hasParent;
	
	/**
	 * Empty constructor.
	 */
	public CXMLElement(){
		nodes = new HashMap(10, (float) 0.5);
		attributes = new HashMap(10, (float) 0.5);
		readerName = "";
		readerText = "";
		isIncludeText = false;
		hasParent = false;
	}
	
	/**
	 * This constructor generates an object with a specified Name, other than the default empty name.
	 * 
	 * @param readerName
	 */
	public CXMLElement(String readerName){
		this();
		this.readerName = readerName;
	}
	
	/**
	 * This methods adds a new node as a child of this object, so a tree conforming the specified
	 * XML can be generated.
	 * 
	 * @param nodeName The name of the node. 
	 * @param nodes An ArrayList object that contains a set of CXMLElement objects that represents the tag subtree.
	 * @see CXMLElement
	 */
	public void addNode(String nodeName, ArrayList<CXMLElement> nodes){
		this.addNode(nodeName, nodes, false);
	}
	
	/**
	 * Names are upper-cased, so lookups ignore case. With removePrevious, or when no list exists
	 * yet, the given list itself is stored, and later changes to it show in this element.
	 * Otherwise its elements are appended to the stored list.
	 */
	public void addNode(String nodeName, ArrayList<CXMLElement> nodes, boolean removePrevious){
		nodeName = nodeName.toUpperCase();
		if (removePrevious){
			this.nodes.put(nodeName, nodes);
		}
		else{
			
			Object newNodes = this.nodes.get(nodeName);
			if (newNodes == null){
				this.nodes.put(nodeName, nodes);
			}
			else {
				((ArrayList) newNodes).addAll(nodes);
			}
		}
	}
	
	/**
	 * Appends one child, creating the list on first use.
	 */
	public void addNode(String nodeName, CXMLElement node){
		nodeName = nodeName.toUpperCase();
		ArrayList<CXMLElement> nodes = (ArrayList<CXMLElement>)this.nodes.get(nodeName);
		if (nodes == null){
			nodes = new ArrayList<CXMLElement>();
			nodes.add(node);
			this.nodes.put(nodeName, nodes);
		}
		else{
			nodes.add(node);
		}
	}
	
	/**
	 * Returns a CXMLElement child of this object, with the name specified by nodeName.
	 * 
	 * @param nodeName The name of the child CXMLElement object.
	 * 
	 * @return A CXMLElement object if exists a child CXMLElement with this name.
	 */
	public CXMLElement getNode(String nodeName){
		nodeName = nodeName.toUpperCase();
		ArrayList<CXMLElement> children = (ArrayList<CXMLElement>)nodes.get(nodeName);
		return (children == null || children.isEmpty()) ? null : children.get(0);
	}
	
	/**
	 * This method removes children CXMLElements objects.
	 * 
	 * @param nodeName The name or tag of the CXMLElement objects to be removed.
	 */
	public void removeNode(String nodeName){
		nodeName = nodeName.toUpperCase();
		this.nodes.remove(nodeName);
	}
	
	public void removeAllNodes(){
		this.nodes.clear();
	}
	
	public String getName(){
		return this.readerName;
	}
	
	/**
	 * Puts element at a slash-separated path below this element. Each segment is matched ignoring
	 * case, and a null path or element is ignored. Missing segments are created under every
	 * element reached so far. For example, "a/b/c" on an empty tree makes A, then B, and stores
	 * element as C. If the last segment already exists, element is merged by id (see
	 * addReaderNodes).
	 */
	public void setElementByPath(String path, CXMLElement element){
		
		if (path == null || element == null){
			return;
		}
		
		path = path.trim();
		if (path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		
		String nextPath;
		boolean isFinished = false;
		ArrayList<CXMLElement> result, partialResult;
		ArrayList<CXMLElement> listSearchElements = new ArrayList<CXMLElement>();
		CXMLElement newElement;
		
		listSearchElements.add(this);
		
		result = null;
		
		while (!isFinished){
			
			// Splits at the first slash: "a/b/c" gives segment "a" and remainder "b/c". With no
			// slash this is the last segment.
			int lastIndex = path.indexOf('/');
			if (lastIndex != -1){
				
				nextPath = path.substring(lastIndex+1);
				path = path.substring(0, lastIndex);
			}
			else {
				isFinished = true;
				nextPath = path;
			}
			
			result = null;
			ArrayList<CXMLElement> first = null;
			for (CXMLElement readerObj : listSearchElements){
				
				partialResult = readerObj.getNodes(path);
				if (result == null){
					if (partialResult == null){
						result = partialResult;
					}
					else{
						first = partialResult;
						result = new ArrayList<CXMLElement>(partialResult);
					}
				}
				else{
					if (partialResult != null){
						for (CXMLElement tempElement : partialResult){
							result.add(tempElement);
						}
					}
				}
			}
			
			// No element has this segment under any search element, so one is created under each.
			// At the last segment the same element instance is stored under every parent.
			if (result == null){
				
				result = new ArrayList<CXMLElement>();
				for (CXMLElement readerObj : listSearchElements){
					if (!isFinished){
						newElement = new CXMLElement(path);
					}
					else {
						newElement = element;
					}
					ArrayList<CXMLElement> tempList = new ArrayList<CXMLElement>();
					tempList.add(newElement);
					// removePrevious is true, but this slot is known to be empty, so nothing is
					// dropped.
					readerObj.addNode(path, tempList, true);
					result.add(newElement);
				}
			}
			else if (isFinished){
				int before = result.size();
				addReaderNodes(result, element);
				if (result.size() > before){
					first.add(element);
				}
			}
			
			listSearchElements = result;
			
			path = nextPath;
		}
	}
	
	/**
	 * If elementToAdd has an id equal to one already in reader, its attributes overwrite that
	 * element's and its children are merged recursively by the same rule. Only the first matching
	 * id is used. With no id or no match, elementToAdd is appended.
	 */
	private void addReaderNodes(ArrayList<CXMLElement> reader, CXMLElement elementToAdd){
		
		boolean isUniqueId = false;
		Iterator<CXMLElement> itReader = reader.iterator();
		String id = elementToAdd.getAttribute("id");
		
		if (id != null){
			while (!isUniqueId && itReader.hasNext()){
				CXMLElement tempObj = itReader.next();
				String tempId = tempObj.getAttribute("id");
				if (tempId != null){
					if (tempId.equals(id)) {
						isUniqueId = true;
						
						Iterator it = elementToAdd.getAttributeKeys();
						while (it.hasNext()){
							String key = (String) it.next();
							tempObj.addAttribute(key, elementToAdd.getAttribute(key));
						}
						it = elementToAdd.getNodeKeys();
						while (it.hasNext()){
							String key = (String) it.next();
							for (CXMLElement element : elementToAdd.getNodes(key)){
								if (tempObj.getNodes(key) == null){
									tempObj.addNode(key, element);
								}
								else{
									this.addReaderNodes(tempObj.getNodes(key), element);
								}
							}
						}
					}
				}
			}
		}
		
		if (!isUniqueId){
			reader.add(elementToAdd);
		}
	}
	
	/**
	 * Returns the first element at the path, walking every match of each intermediate segment in
	 * list order. Returns null when a segment has no match or the walk throws. A null path throws
	 * before the try.
	 */
	public CXMLElement getElementByPath(String path){
		
		String nextPath;
		ArrayList<CXMLElement> result, partialResult;
		ArrayList<CXMLElement> listSearchElements = new ArrayList<CXMLElement>();
		
		path = path.trim();
		if (path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		listSearchElements.add(this);
		
		try{
			//Walks every path segment but the last one
			while (true){
				
				int lastIndex = path.indexOf('/');
				if (lastIndex == -1){
					break;
				}
				
				nextPath = path.substring(lastIndex+1);
				path = path.substring(0, lastIndex);
				
				result = null;
				for (CXMLElement readerObj : listSearchElements){
					
					partialResult = readerObj.getNodes(path);
					if (result == null){
						if (partialResult == null){
							result = partialResult;
						}
						else{
							result = new ArrayList<CXMLElement>(partialResult);
						}
					}
					else{
						if (partialResult != null){
							for (CXMLElement tempElement : partialResult){
								result.add(tempElement);
							}
						}
					}
				}
				
				if (result == null){
					return null;
				}
				
				listSearchElements = result;
				
				path = nextPath;
			}
			
			for (CXMLElement readerObj : listSearchElements){
				ArrayList<CXMLElement> nodes = readerObj.getNodes(path);
				if (nodes != null){
					for (CXMLElement element : nodes){
						return element; 
					}
				}
			}
			
			return null;
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Returns an iterator over every element at the path. A missing segment gives an empty
	 * iterator, not null; null comes back only when the walk throws.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<CXMLElement> getElementsByPath(String path){
		
		String nextPath;
		ArrayList<CXMLElement> result, partialResult;
		ArrayList<CXMLElement> listSearchElements = new ArrayList<CXMLElement>();
		
		path = path.trim();
		if (path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		listSearchElements.add(this);
		
		result = null;
		
		try{
			//Walks every path segment but the last one
			while (true){
				
				int lastIndex = path.indexOf('/');
				if (lastIndex == -1){
					break;
				}
				
				nextPath = path.substring(lastIndex+1);
				path = path.substring(0, lastIndex);
				
				result = null;
				for (CXMLElement readerObj : listSearchElements){
					
					if (result == null){
						partialResult = readerObj.getNodes(path);
						result = partialResult == null ? null : new ArrayList<CXMLElement>(partialResult);
					}
					else{
						partialResult = readerObj.getNodes(path);
						if (partialResult != null){
							for (CXMLElement reader : partialResult){
								result.add(reader);
							}
						}
					}
				}
				
				// Keeps walking with no elements, so later segments also find nothing.
				if (result == null){
					result = new ArrayList<CXMLElement>();
				}
				
				listSearchElements = result;
				
				path = nextPath;
			}
			
			result = null;
			for (CXMLElement readerObj : listSearchElements){
				
				if (result == null){
					partialResult = readerObj.getNodes(path);
					result = partialResult == null ? null : new ArrayList<CXMLElement>(partialResult);
				}
				else{
					partialResult = readerObj.getNodes(path);
					if (partialResult != null){
						for (CXMLElement reader : partialResult){
							result.add(reader);
						}
					}
				}
			}
			
			if (result == null){
				result = new ArrayList<CXMLElement>();
			}
			
			return result.iterator();
		}catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Returns an ArrayList that contains a set of CXMLElements objects that represent
	 * all the tags with the given name, specified by nodeName.
	 * If there'se only one object, this method will return an ArrayList with only one element.
	 *   
	 * @param nodeName Tag of the CXMLElement to find.
	 * 
	 * @return An ArrayList containing all the CXMLElements with the given tag.
	 */
	public ArrayList<CXMLElement> getNodes(String nodeName){
		// Returns the stored list itself, or null when no child has this name.
		nodeName = nodeName.toUpperCase();
		return (ArrayList<CXMLElement>)this.nodes.get(nodeName);
	}
	
	/**
	 * Returns an Iterator over the lists of CXMLElement children, one list per tag.
	 * 
	 * @return Iterator object with the lists of CXMLElement children.
	 */
	public Iterator getNodes(){
		return this.nodes.values().iterator();
	}
	
	/**
	 * Returns an Iterator, containing the keys (names) of nodes added to this object. 
	 * 
	 * @return Iterator with keys of children CXMLElement objects.
	 */
	public Iterator getNodeKeys(){
		return this.nodes.keySet().iterator();
	}
	
	/**
	 * Method used to add a new attribute to the XML element represented by this object.
	 * A tag may have any number of attributes provided that these attributes are added 
	 * to the object that represents the element that contains those attributes.
	 * 
	 * @param key Name of the attribute.
	 * @param value Value of the attribute.
	 */
	public void addAttribute(String key, String value){
		// Keys are upper-cased on add, get and remove, so "id" and "ID" name the same attribute. A
		// repeated key replaces the value.
		key = key.toUpperCase();
		this.attributes.put(key, value);
	}
	
	/**
	 * Returns the attribute with the specified key, if exists, or null if it doesn't exist.
	 * 
	 * @param key Name of the attribute to be found.
	 * 
	 * @return Value of the specified attribute (key).
	 */
	public String getAttribute(String key){
		key = key.toUpperCase();
		return ((String)this.attributes.get(key));
	}
	
	/**
	 * Removes the attribute associated with the key specified.
	 * 
	 * @param key Name of the attribute to delete.
	 */
	public void removeAttribute(String key){
		key = key.toUpperCase();
		this.attributes.remove(key);
	}
	
	/**
	 * Returns an Iterator containing all the keys of the attributes associated with 
	 * the XML element represented by this object (without value).
	 *   
	 * @return Iterator with the attribute keys.
	 */
	public Iterator getAttributeKeys(){
		return this.attributes.keySet().iterator();
	}
	
	@Override
	public String toString(){
		// Falls back to Object.toString when no such attribute is stored.
		String element = this.getAttribute(ELEMENTNAME);
		if (element != null){
			return element;
		}
		else{
			return super.toString();
		}
	}
	
	/**
	 * HashMap.clone is shallow, so the copy shares the child lists and child elements with this
	 * one. Text and both flags keep their defaults on the copy.
	 */
	public CXMLElement cloneObject(){
		
		CXMLElement element = new CXMLElement();
		element.attributes = (HashMap) this.attributes.clone();
		element.nodes = (HashMap) this.nodes.clone();
		element.readerName = new String(this.readerName.toCharArray());
		return element;
	}
	
	public void setReaderText(String text){
		this.readerText = text; 
	}
	
	public String getReaderText(){
		return this.readerText;
	}
	
	public void setIsIncludeText(boolean treeIncludeText){
		this.isIncludeText = treeIncludeText;
	}
	
	public boolean isIncludeText(){
		return this.isIncludeText;
	}
	
	public void setHasParent(boolean hasParent){
		this.hasParent = hasParent;
	}
	
	public boolean hasParent(){
		return this.hasParent;
	}
}
