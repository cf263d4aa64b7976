/*
 * Declares a reader over a tree of CReaderObject nodes: it loads from a stream with properties or
 * from a URL through a resource manager, saves back through one, and reads or writes elements by
 * path. It also holds a separate filter reader object beside the root object, can be reset, and
 * accepts a dev inspector.
 */
package com.selveria.c3d.core.resource.config;

import selveria.c3d.core.session.IDevInspector;

import com.selveria.c3d.core.resource.IResourceManager;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

public interface IReader
{

   public final static String ROOT = "application";

   public void setElement(String path, CReaderObject element);

   public CReaderObject getElement(String path);

   public Iterator<CReaderObject> getElements(String path);

   public void load(InputStream is, Properties props) throws Exception;

   public void load(IResourceManager resourceMan, String url) throws Exception;

   public void load(IResourceManager resourceMan, String url,
                        Properties props) throws Exception;

   public void save(IResourceManager resourceMan, String url) throws Exception;

   public void reset();

   public void filterReaderObject(String filterPath);

   public void setFilterReader(CReaderObject newReader);

   public CReaderObject getFilterReader();

   public CReaderObject getRootReaderObject();

   public void setDevInspector(IDevInspector devInspector);
}
