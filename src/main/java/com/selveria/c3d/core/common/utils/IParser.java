package com.selveria.c3d.core.common.utils;

import selveria.c3d.core.common.utils.xml.CXMLElement;

import com.selveria.c3d.core.resource.IResourceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Contract for an XML document of CXMLElement nodes. It can be loaded by resource name through an
 * IResourceManager or from a stream, and saved the same two ways. Both load forms take alias
 * properties. Elements are reached by id, from the root, or by an xpath that yields an iterator.
 */
public interface IParser {

  /**
   * Initializes the parser and loads the specified file
   *
   * @param rm      - an object that finds the filename (IResourceManager)
   * @param name    - the name of the file
   * @param aliases - aliases
   */
  void load(IResourceManager rm, String name, Properties aliases) throws Exception;

  /**
   * Initializes the parser and loads the specified file
   *
   * @param is      the input stream that describes the document
   * @param aliases aliases hashtable (key: aliasID, key: alias)
   */
  void load(InputStream is, Properties aliases) throws Exception;

  /**
   * Reset the parsing process
   */
  void reset();

  /**
   * Writes the XML into the Output Stream
   *
   * @param ouputStream the output stream
   */
  void save(OutputStream ouputStream) throws Exception;

  /**
   * Writes into a file the content
   *
   * @param rm       an object that finds the filename (IResourceManager)
   * @param filename the name of the file
   */
  void save(IResourceManager rm, String filename) throws Exception;


  /**
   * Retrieves a CXMLElement
   *
   * @param id id of the element
   * @return the element
   */
  CXMLElement getElement(String id);

  /**
   * Retrieves the Root element
   *
   * @return the root element
   */
  CXMLElement getRootElement();

  /**
   * Retrieves the elements whithin a path
   *
   * @param xpath xpath of the element
   * @return an iterator of elements
   */
  Iterator<CXMLElement> getElements(String xpath);

  /**
   * Inserts an element
   *
   * @param id
   * @param xmlElement
   */
  void setElement(String id, CXMLElement xmlElement);

  /**
   * Sets the name given to the root element.
   */
  void setRootName(String rootName);

}
