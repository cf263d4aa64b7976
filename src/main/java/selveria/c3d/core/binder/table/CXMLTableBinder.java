/*
 * Stores arbitrary objects in a database table as marshalled XML text, split into fixed-width
 * chunks kept as rows with id, order and xml columns. init must run first: it resolves the
 * required context objects, derives the chunk width from the database adapter's row limit and
 * obtains the marshalling binder named by the reader's "filename" attribute. register then builds
 * an XMLTableHandler for each class and table. Its save marshals, optionally Base64-encodes,
 * chunks and batch-inserts an object, while load groups rows by key and reassembles them into
 * objects. All handlers share the outer binder, row mapper, sizes and context objects.
 */
package selveria.c3d.core.binder.table;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CTableBinderException;
import com.selveria.c3d.core.binder.xml.CTableHandlerException;
import com.selveria.c3d.core.binder.xml.CXMLTableBinderException;
import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IEncryptedObjectMapper;
import com.selveria.c3d.core.binder.xml.IObjectMapper;
import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.binder.xml.ITableHandler;
import com.selveria.c3d.core.binder.xml.IXMLAutoObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLLikeConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLMaxFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;

public class CXMLTableBinder extends CAppObject implements IXMLTableBinder
{
	/**
	 * Marshals objects to XML strings and unmarshals them back; only set at the end of init, so
	 * handlers cannot work before init completes.
	 */
	protected IBinder binder;
	private IContextObject tableBinder;
	protected IContextObject viewComposer;
	private IContextObject dbEngine;
	private IContextObject xmlBinder;
	/**
	 * Maximum characters per stored chunk and width of the xml column. The default 1000 applies
	 * only when no DB_ADAPTER exists.
	 */
	protected int xmlFieldSize = 1000;
	/**
	 * Width of the id column; it is also subtracted from the adapter's row limit when sizing
	 * chunks.
	 */
	protected int idSize = 200;
	/**
	 * Row mapper for XMLObject rows, shared by every handler when registering its table with the
	 * table binder.
	 */
	protected XMLObjectMapper objectMapper;
	/**
	 * Optional; used only in createObject to report unmarshalling failures.
	 */
	private IContextObject exceptionManager;
	
	public CXMLTableBinder()
	{
	}

	/**
	 * Each of TABLE_BINDER, XML_BINDER, VIEW_COMPOSER and DB_ENGINE is required, and a missing one
	 * aborts with CObjectMissingException naming it; DB_ADAPTER and EXCEPTION_MANAGER may be
	 * absent.
	 */
	public void init() throws Exception
	{
		super.init();
		
		tableBinder = getContextObject("TABLE_BINDER");
		
		if (tableBinder==null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Table Binder");
			
			throw e;
		}
		
		xmlBinder = getContextObject("XML_BINDER");
		
		if (xmlBinder==null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("XML Binder");
			
			throw e;
		}
		
		viewComposer = getContextObject("VIEW_COMPOSER");
		
		if (viewComposer==null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("View Manager");
			
			throw e;
		}
		
		dbEngine = getContextObject("DB_ENGINE");
		
		if (dbEngine==null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Engine");
			
			throw e;
		}

		// The chunk width fills the rest of a row after the id column and a further 4 bytes. For
		// example, a max row byte count of 4000 gives 4000 - (200 + 4) = 3796 characters per
		// chunk.
		IContextObject dbAdapter = getContextObject("DB_ADAPTER");
		
		if (dbAdapter!=null)
		{
			xmlFieldSize = ((IDBAdapter)dbAdapter.getObject()).getMaxRowByte();
			xmlFieldSize -= (idSize+4);
		}
		
		objectMapper = new XMLObjectMapper();
		
		// The "filename" attribute names the mapping file handed to the XML binder; without it
		// init fails with CInitializationException.
		String castorFile = getCurrentReaderObject().getAttribute("filename");
		
		if (castorFile==null)
		{
			CInitializationException e = new CInitializationException();
			e.setMessage(CI18n.getString("Castor mapping file not found"));
			
			throw e;
		}
		
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
		
		binder = ((IXMLBinder)xmlBinder.getObject()).getBinder(castorFile);
	}
	
	/**
	 * Any failure in the handler constructor, including table binder errors, is rethrown as
	 * CXMLTableBinderException carrying the cause.
	 */
	public IXMLTableHandler register(Class regClass, CSQLTableName tableName, IXMLObjectMapper objectMapper) throws CXMLTableBinderException
	{
		try
		{
			return new XMLTableHandler(regClass, tableName, objectMapper);
		}
		catch (Exception e)
		{
			CXMLTableBinderException txe = new CXMLTableBinderException();
			txe.setPreviousException(e);
			txe.setMessage(CI18n.getString("Can't register XMLTableHadler"));
			
			throw txe;
		}
	}
	
	/**
	 * Persists objects of one class in one table. handler stays null until the table exists, and
	 * both save and the constructor try to fill it.
	 */
	public class XMLTableHandler implements IXMLTableHandler
	{
		protected CSQLTableName tableName;
		protected IXMLObjectMapper xmlObjectMapper;
		protected ITableHandler handler;
		protected Class regClass;
		/**
		 * Set after a failed table creation so that later saves fail at once instead of trying
		 * again.
		 */
		protected boolean dontCreateTable = false;
		
		/**
		 * A CViewException while resolving the table only leaves handler null, so the table is
		 * looked up or created lazily on the first save; other exceptions propagate to register.
		 */
		public XMLTableHandler(Class regClass, CSQLTableName tableName, IXMLObjectMapper objectMapper) throws Exception
		{
			this.tableName = tableName;
			xmlObjectMapper = objectMapper;
			this.regClass = regClass;
			
			try
			{
				CSQLTable table = ((IViewComposer)viewComposer.getObject()).handleTable(tableName.getTableName(), tableName);
				// Registers with the outer XMLObjectMapper rather than the class mapper, because
				// the table rows are XMLObject instances.
				handler = ((ITableBinder)tableBinder.getObject()).register(table, CXMLTableBinder.this.objectMapper);
			}
			catch (CViewException e)
			{
				handler = null;
			}
		}
		
		public Class getRegClass()
		{
			return regClass;
		}

		/**
		 * Builds a table with a non-null id of idSize characters, a non-null integer order and a
		 * nullable xml of xmlFieldSize characters; any failure yields null.
		 */
		protected CSQLTable createTable(CSQLTableName tableName)
		{
			try
			{
				CSQLCreateTable cst = new CSQLCreateTable(tableName);
				cst.addField(new CSQLCreateTableField("id", CSQLType.createVarChar(idSize), false, null));
				cst.addField(new CSQLCreateTableField("order", CSQLType.createInteger(), false, null));
				cst.addField(new CSQLCreateTableField("xml", CSQLType.createVarChar(xmlFieldSize), true, null));
				
				return ((IViewComposer)viewComposer.getObject()).createTable(tableName.getTableName(), cst);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		/**
		 * Returns the outer XMLObjectMapper field, not the per-class xmlObjectMapper.
		 */
		public IObjectMapper getObjectMapper()
		{
			return objectMapper;
		}

		/**
		 * Returns null when there is no table yet or no rows. Otherwise it groups the chunks by
		 * key and unmarshals each group, and a group that fails to unmarshal adds a null entry.
		 * The order of the results follows Hashtable enumeration, not key order.
		 */
		public Object[] load() throws CXMLTableBinderException
		{
			try
			{
				if (handler==null)
					return null;

				// createObject concatenates each group in list order, so reassembly relies on the
				// rows arriving in the sequence of the order column named here.
				Object[] data = handler.load("order");

				if (data==null || data.length == 0)
					return null;
				
				Hashtable<String, ArrayList<XMLObject>> ht = new Hashtable<String, ArrayList<XMLObject>>(10, (float)0.5);
				
				// Preparing data...
				for (int i=0; i<data.length; i++)
				{
					XMLObject xo = (XMLObject)data[i];
					
					if (xo==null)
						continue;
					
					String key = xo.getProperty(XMLObject.KEY);
					
					if (key == null)
						continue;
					
					// Upper-casing merges ids that differ only in letter case into one group.
					key = key.toUpperCase();
					ArrayList<XMLObject> al = ht.get(key);
					
					if (al == null)
					{
						al = new ArrayList<XMLObject>(10);
						ht.put(key, al);
					}
					
					al.add(xo);
				}
				
				ArrayList<Object> rv = new ArrayList<Object>(10);
				
				Enumeration<ArrayList<XMLObject>> e = ht.elements();
				
				while (e.hasMoreElements())
				{
					Object o = createObject(e.nextElement());
					rv.add(o);
				}
				
				Object[] rvArray = new Object[rv.size()];
				rv.toArray(rvArray);
				
				return rvArray;
			}
			catch (CTableHandlerException e)
			{
				CXMLTableBinderException txe = new CXMLTableBinderException();
				txe.setPreviousException(e);
				txe.setMessage(CI18n.getString("Can't load from XMLTableHandler"));
				
				throw txe;
			}
		}

		/**
		 * Removes every row of the table through the table handler; this returns 0 without
		 * touching the database when no table is bound.
		 */
		public int delete() throws CXMLTableBinderException
		{
			if (handler==null)
				return 0;
			
			try
			{
				return handler.delete();
			}
			catch (CTableHandlerException e)
			{
				CXMLTableBinderException txe = new CXMLTableBinderException();
				txe.setPreviousException(e);
				txe.setMessage(CI18n.getString("Can't delete from XMLTableHandler"));
				
				throw txe;
			}
		}

		/**
		 * Deletes by the key the class mapper reports for the object; returns 0 when no table is
		 * bound.
		 */
		public int delete(Object object) throws CXMLTableBinderException
		{
			if (handler==null)
				return 0;
			
			String[] keys = new String[1];
			keys[0] = xmlObjectMapper.getKey(object);
			 
			try
			{
				return handler.delete(keys);
			}
			catch (CTableHandlerException e)
			{
				CXMLTableBinderException txe = new CXMLTableBinderException();
				txe.setPreviousException(e);
				txe.setMessage(CI18n.getString("Can't delete from XMLTableHandler"));
				
				throw txe;
			}
		}

		/**
		 * A null object is ignored. When no table is bound, save looks the table up again, creates
		 * it if needed and registers it before writing.
		 */
		public void save(Object object) throws CXMLTableBinderException
		{
			if (object == null)
				return;
			
			if (handler==null)
			{
				// Trying to create the table
				
				if (dontCreateTable)
				{
					CXMLTableBinderException txe = new CXMLTableBinderException();
					txe.setMessage(CI18n.getString("The corresponding table can't be created"));
					
					throw txe;
				}
				
				CSQLTable table = null;
				
				try
				{
					// Looks the table up again because it may exist by now even though the
					// constructor found none.
					table = ((IViewComposer)viewComposer.getObject()).handleTable(tableName.getTableName(), tableName);
				}
				catch (Exception e)
				{
					// Ignore the exception
				}
				
				if (table == null)
					table = createTable(tableName);
				
				if (table == null)
				{
					dontCreateTable = true;
					CXMLTableBinderException txe = new CXMLTableBinderException();
					txe.setMessage(CI18n.getString("The corresponding table can't be created"));
					
					throw txe;
				}
				
				try
				{
					handler = ((ITableBinder)tableBinder.getObject()).register(table, objectMapper);
				}
				catch (CTableBinderException e)
				{
					CXMLTableBinderException txe = new CXMLTableBinderException();
					txe.setPreviousException(e);
					txe.setMessage(CI18n.getString("The corresponding table can't be created"));
					
					throw txe;
				}
			}
				
			// Returns null on any failure, including a null key from a mapper that cannot assign
			// one automatically.
			XMLObject[] xo = createXMLObject(object);
			
			if (xo == null)
			{
				CXMLTableBinderException txe = new CXMLTableBinderException();
				txe.setMessage(CI18n.getString("Can't save Object"));
				
				throw txe;
			}
			
			try
			{
				try
				{
					// Deletes by the first chunk, whose mapper's sole primary key is id, before
					// the batch insert. Any exception from this delete is ignored, so only insert
					// failures abort the save.
					handler.delete(xo[0]);
				}
				catch (Exception e)
				{
					// Ignore the exception
				}

				handler.insertBatch(xo);
			}
			catch (CTableHandlerException e)
			{
				CXMLTableBinderException txe = new CXMLTableBinderException();
				txe.setMessage(CI18n.getString("Can't save to XMLTableHandler"));
				txe.setPreviousException(e);
				
				throw txe;
			}
		}

		/**
		 * Joins a key's chunks in list order. Every chunk except the last is padded with spaces to
		 * xmlFieldSize so the cut points made by createXMLObject stay in place; for example, with
		 * width 5, stored chunks "ab" and "cd" become "ab   cd". Empty text yields null. For an
		 * encrypted mapper, the text is Base64-decoded as UTF-8 only when it is valid Base64. On
		 * failure the exception goes to the exception manager, if present, and null is returned.
		 */
		private Object createObject(ArrayList<XMLObject> al)
		{
			int size = al.size();
			
			StringBuilder xmlString = new StringBuilder();
			
			for (int i=0; i<size; i++)
			{
				String xml = al.get(i).getProperty(XMLObject.XML);
				
				int len = xml.length();
				
				if (len==xmlFieldSize || i==size-1)
					xmlString.append(xml);
				else
				{
					StringBuilder sb = new StringBuilder();
					
					sb.append(xml);
					
					while (len < xmlFieldSize)
					{
						sb.append(' ');
						len++;
					}
					
					xmlString.append(sb.toString());
				}
			}
			
			if (xmlString.toString().equals(""))
				return null;
			
			// Unmarshalling
			
			try
			{
				if (xmlObjectMapper instanceof IEncryptedObjectMapper && ((IEncryptedObjectMapper)xmlObjectMapper).isEncrypted())
				{
					String xml = xmlString.toString();
					
					if (Base64.isBase64(xml))
					{
						byte[] hasnDecoded = Base64.decodeBase64(xmlString.toString());
						xml = new String(hasnDecoded, StandardCharsets.UTF_8);
					}
					
					return binder.unmarshal(xml);
				}
				else
					return binder.unmarshal(xmlString.toString());
			}
			catch (Exception e)
			{
				if (exceptionManager!=null)
				{
					IExceptionManager em = (IExceptionManager)exceptionManager.getObject(); 
					em.throwException(e);
				}
				
				return null;
			}
		}
		
		/**
		 * Builds the next automatic id as the mapper prefix plus "X" and an 8-digit number. It
		 * selects MAX(id) among ids LIKE prefix+"X%", strips the prefix and adds one. With prefix
		 * "P" and a maximum of "PX00000041", the result is "PX00000042". No row or an unparseable
		 * value starts at 0. Zero padding keeps string MAX in step with numeric order up to 8
		 * digits. It returns null only if building the query throws.
		 */
		protected String getNextID()
		{
			String pref = ((IXMLAutoObjectMapper)xmlObjectMapper).getPrefix()+"X";
			
			CSQLTableSourceString table = new CSQLTableSourceString(handler.getTableName());
			
			try
			{
				CSQLSelect sqlSelect = new CSQLSelect();
				CSQLFieldExpression field = new CSQLFieldExpression(new CSQLFieldString("id"));
				sqlSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLMaxFunction(field)));
				
				CSQLVarcharValue value = (CSQLVarcharValue)CSQLValueFactory.createSQLValue(CSQLType.createVarChar(40));
				value.setVarcharValue(pref+"%");
				
				sqlSelect.setWhere(new CSQLLikeConstraint(field, new CSQLConstantExpression(value)));
				
				sqlSelect.addFrom(table);
				
				int lastValue = 0;
				
				try
				{
					IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(sqlSelect);
				
					if (rs.next())
					{
						try
						{
							String valString = rs.getString(1);
							
							valString = valString.substring(pref.length());
							Integer intVal = Integer.valueOf(valString);
							
							lastValue = intVal.intValue()+1;
						}
						catch (Exception e)
						{
							// Ignore the exception
						}
					}
					
					rs.close();
				}
				catch (Exception e)
				{
					// Ignore the exception
				}
				
				return pref+getIntegerString(lastValue, 8);
			}
			catch (Exception e)
			{
			}
			
			return null;
		}
		
		/**
		 * Left-pads x with zeros to size digits: (42, 8) gives "00000042". When the number is
		 * already longer, len is negative and no padding is added.
		 */
		private String getIntegerString(int x, int size)
		{
			String value = String.valueOf(x);
			int len = size - value.length();
			
			StringBuffer sb = new StringBuffer();
			
			for (int i=0; i<len; i++)
				sb.append('0');
			
			sb.append(value);
			
			return sb.toString();
		}

		/**
		 * Gets the key first. A null key from an auto mapper is replaced by getNextID and written
		 * into the object before marshalling, so the XML carries it; any other mapper yields null.
		 * The XML is optionally Base64-encoded and cut into xmlFieldSize pieces numbered from 0.
		 * With width 1000, a 2500-character string gives chunks of 1000, 1000 and 500 with orders
		 * 0, 1 and 2. Any exception yields null.
		 */
		protected XMLObject[] createXMLObject(Object object)
		{
			try
			{
				String key = xmlObjectMapper.getKey(object);
				
				if (key == null)
				{
					// Verifica se é um objectMapper Automático
					
					if (xmlObjectMapper instanceof IXMLAutoObjectMapper)
					{
						key = getNextID();
						
						if (key==null)
							return null;
						
						((IXMLAutoObjectMapper)xmlObjectMapper).setAutoKey(object, key);
					}
					else
					{
						return null;
					}
				}

				String xmlString = (String)binder.marshal(object);
				
				if (xmlString==null)
					return null;
				
				if (xmlObjectMapper instanceof IEncryptedObjectMapper && ((IEncryptedObjectMapper)xmlObjectMapper).isEncrypted())
				{
					xmlString = Base64.encodeBase64String(xmlString.getBytes());
				}

				ArrayList<XMLObject> arrayList = new ArrayList<XMLObject>(10);
				
				int order = 0;
				
				while (xmlString.length()>0)
				{
					int effectiveLen = (xmlString.length()<xmlFieldSize)?xmlString.length():xmlFieldSize;
					String xmlPart = xmlString.substring(0, effectiveLen);
					xmlString = xmlString.substring(effectiveLen);
					
					XMLObject xo = new XMLObject();
					xo.setProperty(XMLObject.KEY, key);
					xo.setProperty(XMLObject.ORDER, String.valueOf(order));
					xo.setProperty(XMLObject.XML, xmlPart);
					
					arrayList.add(xo);
					order++;
				}
				
				XMLObject[] rv = new XMLObject[arrayList.size()];
				arrayList.toArray(rv);
				
				return rv;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}
}
