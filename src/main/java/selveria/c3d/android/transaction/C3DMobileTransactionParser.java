/*
 * Builds XML change transactions for a project's persistent objects and writes them to text files
 * in a directory read from preferences. The constructor reads the author from encrypted
 * preferences and the project, file id, revision and directory from default preferences, then
 * fixes one timestamped file name for the instance. Builder methods turn flat string lists into a
 * CCloudTransactionParsed holding class data with update entries, and serialize it with a Simple
 * XML Persister. The write methods put a two-line header before that XML. Several builders read
 * the shared className, key and description fields, so the caller that sets those fields must run
 * first.
 */
package selveria.c3d.android.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.cloud.common.transaction.base.CCloudAttachment;
import selveria.c3d.cloud.common.transaction.base.CCloudTransactionAnnotationData;
import selveria.c3d.cloud.common.transaction.base.CCloudTransactionClassData;
import selveria.c3d.cloud.common.transaction.base.CCloudTransactionEntity;
import selveria.c3d.cloud.common.transaction.base.CCloudTransactionEntry;
import selveria.c3d.cloud.common.transaction.base.CCloudTransactionKeyRelationConstraint;
import selveria.c3d.cloud.common.transaction.base.CCloudTransactionParsed;
import selveria.c3d.cloud.common.transaction.base.ICloudTransactionData;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class C3DMobileTransactionParser
{
	/**
	 * Used as the transaction id of every transaction this class builds.
	 */
	private String		TRANSACTION_TAG			= "transaction";
	/**
	 * Every CCloudTransactionEntry created here gets this type; the insert or update choice in
	 * writeAnnotationContent is made on the annotation data instead.
	 */
	private String		ENTRY_TYPE_UPDATE		= "update";

	// Specifies the description tag for the transations written in the
	// XML
	private String		descriptionTag			= "Updated class ";

	/**
	 * The project, file and revision ids are read once in the constructor and default to a single
	 * space when the preference is missing.
	 */
	private String		projectId;
	private String		fileId;
	/**
	 * Same text as the literal key the constructor uses to read fileId.
	 */
	public final static String		PI_FILE_ID	= "pi_file_id";
	private String		revisionNo;
	private String		authorId;
	private String		authorName;
	private String		description;
	// Default extension for the file.
	private String		extension				= ".xml";
	/**
	 * Set once at construction, so every file this instance writes shares the same timestamp in
	 * its name.
	 */
	private String		timeStamp;
	/**
	 * Output directory, taken from the "TransactionPath" preference.
	 */
	private File		dir;
	/**
	 * Name for the single-file writers, built as fileId, a dash, the timestamp and the extension.
	 */
	private String		xmlFileName;
	private String		environment				= "c3dmobile";
	/**
	 * key and className are shared between the content builders and the change builders:
	 * writeContent, writeAllTransaction, verifyPin and writeJobCardContent set them, and the
	 * change builders read them.
	 */
	private String		key;
	private String		className;

	private String		viewName;
	private SharedPreferences sharedPreferences;
	private CSecureApplicationPreferences secureSharedPreferences;
	/**
	 * Filled by CDummyActivity during construction and later cast to ICameraViewsManager by
	 * writeAnnotationContent.
	 */
	private IContextObject cameraViewManager;

	private static final String TAG = "MobileTransactionParser";

	/**
	 * Constructor creates an instance of TransactionParser for the
	 * current file.
	 */
	public C3DMobileTransactionParser(Context context)
	{
		String path;
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The encryption key comes from a string resource; author id and name are read through
		// this wrapper, not straight from sharedPreferences.
		secureSharedPreferences = new CSecureApplicationPreferences(context,sharedPreferences,context.getString(R.string.ENCRYPTION_KEY),true);
		authorId = secureSharedPreferences.getString(context.getString(R.string.USERNAME));
		authorName = secureSharedPreferences.getString(context.getString(R.string.FIRSTNAME));
		Date now = new Date();
		// The pattern contains spaces and colons, and these characters end up in the file names.
		timeStamp = new SimpleDateFormat("EEE MMM dd hh:mm:ss a zzz yyyy").format(now);
		// When the preference is missing the empty string is used, so the path becomes new
		// File("").
		path=sharedPreferences.getString("TransactionPath", "");
		{
			File file = new File(path);
			dir = file;
			// mkdir creates only the last directory level, so a missing parent leaves dir
			// uncreated and the later FileWriter fails with an IOException.
			if (!dir.exists())
				dir.mkdir();
			projectId = sharedPreferences.getString("pi_project_id", " ");
			fileId = sharedPreferences.getString("pi_file_id", " ");
			revisionNo = sharedPreferences.getString("pi_file_version", " ");
			// With fileId "F1" the name is "F1-" followed by the formatted timestamp and ".xml".
			xmlFileName = fileId + "-" + timeStamp + extension;
		}
		// Created only to look up the camera views manager context object.
		new CDummyActivity();
	}
	
	/**
	 * Subclasses the base activity only to reach its getContextObject lookup; the constructor
	 * stores the result in the outer instance's field.
	 */
	private class CDummyActivity extends C3DBaseAppActivity
	{
		public CDummyActivity()
		{
			C3DMobileTransactionParser.this.cameraViewManager = this.getContextObject("CAMERA_VIEWS_MANAGER");
		}
	}
	
	/**
	 * Creates an empty xml file and appends the fileId and the
	 * description to it.
	 * 
	 * @return BufferedWriter returns the empty BufferedWriter for the
	 *         xmlFileName file.
	 */
	public BufferedWriter writeProperties()
	{
		// Every call for one instance targets the same file, and FileWriter without the append
		// flag truncates it, so a later write replaces the earlier one.
		File file = new File(dir + "/" + xmlFileName);
		BufferedWriter writer = null;

		try
		{
			// The writer is returned open and the caller must close it. It is null only when
			// opening the file throws; an append that fails leaves a non-null writer with a
			// partial header.
			writer = new BufferedWriter(new FileWriter(file));

			String newLine = System.getProperty("line.separator");
			writer.append("file.id" + "=" + fileId);
			writer.append(newLine);
			// Writes whatever description the last builder call or setDescription stored.
			writer.append("description.id" + "=" + description);
			writer.append(newLine);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return writer;
	}

	/**
	 * Creates an empty xml file for the specified className and appends
	 * the fileId and the description to it. This enables the creation
	 * of an individual transaction file for every className having any
	 * number of changed and newly created instances.
	 * 
	 * @return BufferedWriter returns the empty BufferedWriter for the
	 *         xmlFileName file.
	 */
	public BufferedWriter writeProperties(String className)
	{
		// The class name is prefixed, so class "Pump" with fileId "F1" writes
		// "Pump-F1-<timestamp>.xml"; each class gets its own file.
		File file = new File(dir + "/" + className.concat("-" + xmlFileName));
		BufferedWriter writer = null;

		try
		{
			writer = new BufferedWriter(new FileWriter(file));

			String newLine = System.getProperty("line.separator");
			writer.append("file.id" + "=" + fileId);
			writer.append(newLine);
			// Unlike the no-argument variant, this header is built from the argument and does not
			// read the description field.
			writer.append("description.id" + "=" + descriptionTag + className);
			writer.append(newLine);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return writer;
	}

	/**
	 * Writes the XML transaction to the XML file for the passed changes
	 * to the persistent objects.
	 * 
	 * @param viewName
	 * @param key -The key of the PI Object.
	 * @param className -The class name of the PI Object as shown in the
	 *            Metadata
	 * @param changes -The string array list of changes performed on the
	 *            PI Object.
	 */
	public void writeTransaction(String viewName, String key, String className, ArrayList<String> changes, boolean isViewAnnotation)
	{
		try
		{
			// The XML is built before the file is opened because writeContent sets the description
			// field that writeProperties puts in the header.
			String content = writeContent(viewName, key, className, changes, isViewAnnotation,null);
			BufferedWriter writer = writeProperties();
			if (writer == null)
			{
				// The file could not be opened; the transaction is dropped, and the stack trace
				// from writeProperties is the only output.
				return;
			}
			try
			{
				writer.append(content);
			}
			finally
			{
				// Closing in finally flushes the buffered header and content, and also releases
				// the file when the append throws.
				writer.close();
			}
		}
		catch (IllegalArgumentException i)
		{
			Log.e(TAG ,"Illegal Argument Exception occured in writing the transaction");
			i.printStackTrace();
		}
		catch (IllegalStateException i)
		{
			Log.e(TAG ,"Illegal State Exception error occured in writing the transaction");
			i.printStackTrace();
		}
		catch (IOException i)
		{
			Log.e(TAG ,"IO Exception error occured in writing the transaction");
			i.printStackTrace();
		}
	}

	/**
	 * Writes out the xml transactions for the specified set of records
	 * in the passed changes.
	 * 
	 * @param xmlText -The string of XML transactions to be written to
	 *            the XML transaction file.
	 */
	public void writeTransaction(String xmlText)
	{
		try
		{
			// The header uses the current description field, so the caller must set it first
			// through setDescription or an earlier builder call.
			BufferedWriter writer = writeProperties();
			if (writer == null)
			{
				return;
			}
			writer.append(xmlText);
			writer.close();
		}
		catch (IllegalArgumentException i)
		{
			Log.e(TAG ,"Illegal Argument Exception occured in writing the transaction");
			i.printStackTrace();
		}
		catch (IllegalStateException i)
		{
			Log.e(TAG ,"Illegal State Ecxceptin error occured in writing the transaction");

			i.printStackTrace();
		}
		catch (IOException i)
		{
			Log.e(TAG ,"IO Exception error occured in writing the transaction");

			i.printStackTrace();
		}
	}

	/**
	 * Builds the transaction class data for the changes in the passed
	 * string array list.
	 * 
	 * @param changes -Specifies the changes performed to be written as
	 *            transactions.
	 */
	public CCloudTransactionClassData writeChanges(ArrayList<String> changes)
	{
		
		// Reads the className and key fields, so writeContent or another caller must set them
		// before this runs.
		CCloudTransactionClassData transactionClassData = new CCloudTransactionClassData();
		transactionClassData.setClassName(className);
		ArrayList<CCloudTransactionEntry> transactionEntries = new ArrayList<CCloudTransactionEntry>();
		CCloudTransactionEntry transactionEntry = new CCloudTransactionEntry();
		transactionEntry.setEntryKey(key);
		transactionEntry.setEntryType(ENTRY_TYPE_UPDATE);
		// The single entry always carries sequence number 1.
		transactionEntry.setSequenceNumber(1);
		String field, oldData, newData;
		HashMap<String,CCloudTransactionEntity> transactionEntityFieldsMap = new HashMap<String,CCloudTransactionEntity>();
		// changes is read as flat triples of field, old value and new value. For
		// ["status","open","closed","owner","a","b"] the loop runs at i=0 and i=3 and builds two
		// entities. A size that is not a multiple of 3 makes get throw IndexOutOfBoundsException.
		for (int i = 0; i < changes.size(); i += 3)
		{
			field = changes.get(i);
			oldData = changes.get(i + 1);
			newData = changes.get(i + 2);
			CCloudTransactionEntity transactionEntity = new CCloudTransactionEntity();
			transactionEntity.setEntityFieldName(field);
			transactionEntity.setOldValue(oldData);
			transactionEntity.setNewValue(newData);
			// Keyed by field name, so a repeated field in changes keeps only its last triple.
			transactionEntityFieldsMap.put(field,transactionEntity);
		}
		transactionEntry.setEntryFieldsMap(transactionEntityFieldsMap);
		transactionEntries.add(transactionEntry);
		transactionClassData.setTransactionEntries(transactionEntries);
		
		return transactionClassData;
		
	}
	/**
	 * Builds the same field-change entry as writeChanges, then adds one more entry for each
	 * attachment; like writeChanges it reads the className and key fields.
	 */
	public CCloudTransactionClassData writeJobCardChanges(ArrayList<String> changes, ArrayList<CCloudAttachment> attachments)
	{

		CCloudTransactionClassData transactionClassData = new CCloudTransactionClassData();
		transactionClassData.setClassName(className);
		ArrayList<CCloudTransactionEntry> transactionEntries = new ArrayList<CCloudTransactionEntry>();
		CCloudTransactionEntry transactionEntry = new CCloudTransactionEntry();
		transactionEntry.setEntryKey(key);
		transactionEntry.setEntryType(ENTRY_TYPE_UPDATE);
		transactionEntry.setSequenceNumber(1);
		String field, oldData, newData;
		HashMap<String,CCloudTransactionEntity> transactionEntityFieldsMap = new HashMap<String,CCloudTransactionEntity>();
		for (int i = 0; i < changes.size(); i += 3)
		{
			field = changes.get(i);
			oldData = changes.get(i + 1);
			newData = changes.get(i + 2);
			CCloudTransactionEntity transactionEntity = new CCloudTransactionEntity();
			transactionEntity.setEntityFieldName(field);
			transactionEntity.setOldValue(oldData);
			transactionEntity.setNewValue(newData);
			transactionEntityFieldsMap.put(field,transactionEntity);
		}
		transactionEntry.setEntryFieldsMap(transactionEntityFieldsMap);
		transactionEntries.add(transactionEntry);
		// A null attachment list yields only the field-change entry.
		if (attachments != null)
		{
			for (int j = 0; j < attachments.size(); j++)
			{
				// Each attachment entry has the same key, type and sequence number as the field
				// entry, carries the attachment, and gets no field map.
				CCloudTransactionEntry transactionEntryWoExtras = new CCloudTransactionEntry();
				transactionEntryWoExtras.setEntryKey(key);
				transactionEntryWoExtras.setEntryType(ENTRY_TYPE_UPDATE);
				transactionEntryWoExtras.setSequenceNumber(1);
				transactionEntryWoExtras.setAttachment(attachments.get(j));
				transactionEntries.add(transactionEntryWoExtras);
			}
		}
		transactionClassData.setTransactionEntries(transactionEntries);

		return transactionClassData;

	}
	
	/**
	 * Returns the String containing the transactions for the specified
	 * changes input in the parameters.
	 * 
	 * @param viewName -The name of the view.
	 * @param key -The key of the PI Object.
	 * @param className -The class name of the PI Object as shown in the
	 *            Metadata
	 * @param changes -String array list containing field name, old value
	 *            and new value.
	 * @param isViewAnnotation to indicate view annotation
	 * @param applicationName -If not null, replaces the class name.
	 * @return String -Xml transaction written to a String.
	 */
	public String writeContent(String viewName, String key, String className, ArrayList<String> changes, boolean isViewAnnotation,String applicationName)
	{
		// Sets the shared viewName, key, className and description fields as a side effect;
		// writeTransaction relies on these fields for the file header.
		ArrayList<ICloudTransactionData> transactionDataList = new ArrayList<ICloudTransactionData>();
		this.viewName = viewName;
		this.key = key;
		this.className = className;
		// A non-null applicationName replaces className in both the class data and the
		// description; for example, class "Pump" with application "Planner" gives "Updated class
		// Planner".
		if (applicationName != null)
		{
			this.className = applicationName;
		}
	 	this.description = descriptionTag + this.className;
		CCloudTransactionClassData transactionClassData = writeChanges(changes);
		CCloudTransactionParsed transactionParsed = new CCloudTransactionParsed();
		transactionParsed.setActionDate(new Date());
		transactionParsed.setCreated(new Date());
		transactionParsed.setTransactionId(TRANSACTION_TAG);
		transactionParsed.setAuthorId(authorId);
		transactionParsed.setAuthorName(authorName);
		transactionParsed.setProjectId(projectId);
		transactionParsed.setEnvironment(environment);
		transactionParsed.setDescription(description);
		// Revision is always 1 here, whatever the revisionNo preference holds.
		transactionParsed.setRevisionNO(1);
		transactionParsed.setSharedFileId(fileId);
		transactionDataList.add(transactionClassData);
		transactionParsed.setTransactionData(transactionDataList);
		Persister persister = null;
		// AnnotationStrategy makes the Persister honour converter annotations declared on the
		// transaction classes.
		AnnotationStrategy strategy = new AnnotationStrategy();
		persister = new Persister(strategy);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try 
		{
			// Serialization errors are only printed, so the method then returns whatever reached
			// the stream, possibly an empty string.
			persister.write(transactionParsed, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Decodes the bytes with the platform default charset.
		return new String(out.toByteArray());
	}

	/**
	 * Writes all the object change transaction to their individual
	 * XML's.
	 * 
	 * @param classChangeTransactionMap -ArrayList separated class wise
	 *            containing field name, old value and new value.
	 */
	public void writeAllTransaction(HashMap classChangeTransactionMap,boolean isViewAnnotation)
	{
		try
		{
			// HashMap key order is unspecified, so the files are written in no fixed order.
			Set classes = classChangeTransactionMap.keySet();
			// Iterates through every class for changes specified in their HashMap mapped to the className key.
			for (Object obj : classes)
			{
				String className = (String) obj;
				StringWriter xmlTransaction = new StringWriter();
				ArrayList<ICloudTransactionData> transactionDataList = new ArrayList<ICloudTransactionData>();
				this.className = className;
				this.description = descriptionTag + this.className;
				// Retrieves the changes specified in the HashMap indexed by "className" key of the class for which the iteration is being performed.
				ArrayList allTransactions = (ArrayList) classChangeTransactionMap.get(className);
				// The view name is taken from the first object list only; an empty list for a
				// class throws IndexOutOfBoundsException, which none of the catch clauses below
				// handles.
				Object view = ((ArrayList) allTransactions.get(0)).get(0);
				this.viewName = (String) view;
				// Each object list becomes its own class data under the same class name, so a
				// class with three changed objects yields three class data items in one
				// transaction.
				for (int i = 0; i < allTransactions.size(); i++)
				{
						CCloudTransactionClassData transactionData = fillChanges((ArrayList<String>) allTransactions.get(i));
						transactionDataList.add(transactionData);
				}
				CCloudTransactionParsed transactionParsed = new CCloudTransactionParsed();
				transactionParsed.setActionDate(new Date());
				// Only this method sets the action user id and the root id, and both are fixed
				// literals.
				transactionParsed.setActionUserId("Id");
				transactionParsed.setCreated(new Date());
				transactionParsed.setTransactionId(TRANSACTION_TAG);
				transactionParsed.setAuthorId(authorId);
				transactionParsed.setAuthorName(authorName);
				transactionParsed.setRootId("rootId");
				transactionParsed.setProjectId(projectId);
				transactionParsed.setEnvironment(environment);
				transactionParsed.setDescription(description);
				transactionParsed.setRevisionNO(1);
				transactionParsed.setSharedFileId(fileId);
				transactionParsed.setTransactionData(transactionDataList);
				Persister persister = null;
				AnnotationStrategy strategy = new AnnotationStrategy();
				persister = new Persister(strategy);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try
				{
					persister.write(transactionParsed, out);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				xmlTransaction.append(new String(out.toByteArray()));
				
				BufferedWriter writer = writeProperties(className);
				if (writer == null)
				{
					// A class whose file cannot be opened is skipped, and the loop goes on to the
					// next class.
					continue;
				}
				try
				{
					// An IOException here ends the whole loop through the outer catch, so the
					// classes after it get no file.
					writer.append(xmlTransaction.toString());
				}
				finally
				{
					writer.close();
				}
				
			}
		}
		catch (IllegalArgumentException i)
		{
			Log.e(TAG ,"Illegal Argument Exception occured in writing the transaction");
			i.printStackTrace();
		}
		catch (IllegalStateException i)
		{
			Log.e(TAG ,"Illegal State Exception error occured in writing the transaction");
			i.printStackTrace();
		}
		catch (IOException i)
		{
			Log.e(TAG ,"IO Exception error occured in writing the transaction");
			i.printStackTrace();
		}
	}

	/**
	 * Builds the transaction class data for the changes in the passed
	 * string array list.
	 * 
	 * @param fieldsInfo -The key at index 1, followed by field, oldData
	 *            and newData triples from index 2.
	 */
	public CCloudTransactionClassData fillChanges(ArrayList<String> fieldsInfo)
	{
		// Expects the layout used by writeAllTransaction. Index 0 is skipped here, index 1 is the
		// key, and triples start at index 2. For ["View1","K7","status","open","closed"] it builds
		// one entry keyed K7 with one entity for "status". It overwrites the shared key field as a
		// side effect.
		CCloudTransactionClassData transactionClassData = new CCloudTransactionClassData();
		transactionClassData.setClassName(className);
		ArrayList<CCloudTransactionEntry> transactionEntries = new ArrayList<CCloudTransactionEntry>();
		HashMap<String,CCloudTransactionEntity> transactionEntityFieldsMap = new HashMap<String,CCloudTransactionEntity>();
		key = fieldsInfo.get(1);
		CCloudTransactionEntry transactionEntry = new CCloudTransactionEntry();
		transactionEntry.setEntryKey(key);
		transactionEntry.setEntryType(ENTRY_TYPE_UPDATE);
		transactionEntry.setSequenceNumber(1);
		String field, oldData, newData;
		// A list shorter than 2 items throws on get(1) above. Trailing items that do not form a
		// full triple make get(i + 2) throw.
		for (int i = 2; i < fieldsInfo.size(); i += 3)
		{
			field = fieldsInfo.get(i);
			oldData = fieldsInfo.get(i + 1);
			newData = fieldsInfo.get(i + 2);
			CCloudTransactionEntity transactionEntity = new CCloudTransactionEntity();
			transactionEntity.setEntityFieldName(field);
			transactionEntity.setOldValue(oldData);
			transactionEntity.setNewValue(newData);
			transactionEntityFieldsMap.put(field, transactionEntity);
		}
		
		transactionEntry.setEntryFieldsMap(transactionEntityFieldsMap);
		transactionEntries.add(transactionEntry);
		transactionClassData.setTransactionEntries(transactionEntries);
		return transactionClassData;
	}
	
	/**
	 * write all transactions for the additional properties
	 * 
	 * @param annotationID
	 * @param additionalProperties
	 * @return list of transactionEntries
	 */
	public ArrayList<CCloudTransactionClassData> writeAdditionalProperties(String annotationID,
			HashMap<String, ArrayList<String[]>> additionalProperties)
	{
		// Builds one class data per map entry, each holding one entry keyed by the annotation id.
		// Each String[] is read as property key, field and value, and only the new value is set on
		// the entity.
		ArrayList<CCloudTransactionClassData> transactionClassDataList = new ArrayList<CCloudTransactionClassData>();

		for (Map.Entry<String, ArrayList<String[]>> entry : additionalProperties.entrySet())
		{
			String className = entry.getKey();
			CCloudTransactionClassData transactionClassData = new CCloudTransactionClassData();
			transactionClassData.setClassName(className);
			ArrayList<String[]> additionalProps = entry.getValue();
			ArrayList<CCloudTransactionEntry> transactionEntries = new ArrayList<CCloudTransactionEntry>();
			CCloudTransactionEntry transactionEntry = new CCloudTransactionEntry();
			transactionEntry.setEntryKey(annotationID);
			transactionEntry.setEntryType(ENTRY_TYPE_UPDATE);
			transactionEntry.setSequenceNumber(1);
			// Ties each entry's key to an annotation through a relation constraint named
			// "Annotation".
			transactionEntry.setKeyConstraint(new CCloudTransactionKeyRelationConstraint("Annotation"));
			HashMap<String,CCloudTransactionEntity> transactionEntityFieldsMap = new HashMap<String,CCloudTransactionEntity>();
			for (int i = 0; i < additionalProps.size(); i ++)
			{
				String[] transactionDetails = additionalProps.get(i);
				String propertyKey = transactionDetails[0];
				String field = transactionDetails[1];
				String data = transactionDetails[2];
				// A null value is stored as an empty string, so the entity always has a non-null
				// new value.
				if (data == null)
				{
					data = "";
				}
				CCloudTransactionEntity transactionEntity = new CCloudTransactionEntity();
				transactionEntity.setEntityFieldName(field);
				transactionEntity.setNewValue(data);
				// Fields are map keys here too, so a repeated field in one class keeps its last
				// value.
				transactionEntityFieldsMap.put(field, transactionEntity);
			}
			transactionEntry.setEntryFieldsMap(transactionEntityFieldsMap);
			transactionEntries.add(transactionEntry);
			transactionClassData.setTransactionEntries(transactionEntries);
			transactionClassDataList.add(transactionClassData);
		}
		
		return transactionClassDataList;
	}
	
	/**
	 * Writes the changes performed to annotation and its additional properties.
	 * 
	 * @param viewAnnotation
	 * @param additionalProperties
	 * @param isInsert
	 * @return xml
	 */
	public String writeAnnotationContent(CAnnotation viewAnnotation, HashMap<String, ArrayList<String[]>> additionalProperties , boolean isInsert)
	{
		// The annotation's camera view goes first in the transaction data, followed by any
		// additional-property class data. The description is not changed here, so it keeps
		// whatever value was set last.
		ArrayList<ICloudTransactionData> transactionDataList = new ArrayList<ICloudTransactionData>();
		CCloudTransactionAnnotationData annotationTransactionClassData = new CCloudTransactionAnnotationData();
		// The action is "insert" for a new annotation and "update" otherwise.
		if (isInsert)
		{
			annotationTransactionClassData.setAction("insert");
		}
		else
		{
			annotationTransactionClassData.setAction("update");
		}
		annotationTransactionClassData.setAnnotation(viewAnnotation);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		new Vector<Object>();
		
		//View annotation Vectors starts  
		CCameraView cameraView  = ((ICameraViewsManager)cameraViewManager.getObject()).getCameraView(viewAnnotation.toString());
		float fov = cameraView.getFov() ; 
		float []vu = cameraView.getViewUpDirection();
		float []rp = cameraView.getPointOfRotation() ;
		
		// Keys are the view position, the view up direction, the point of rotation and the field
		// of view.
		properties.put("vp",cameraView.getViewPosition());
		properties.put("vu", vu);
		properties.put("pr", rp);
		properties.put("fov", fov);		
		//View annotation Vectors ends
		
		annotationTransactionClassData.setProperties(properties);
		

		CCloudTransactionParsed transactionParsed = new CCloudTransactionParsed();
		transactionParsed.setActionDate(new Date());
		transactionParsed.setCreated(new Date());
		transactionParsed.setTransactionId(TRANSACTION_TAG);
		transactionParsed.setAuthorId(authorId);
		transactionParsed.setAuthorName(authorName);
		transactionParsed.setProjectId(projectId);
		transactionParsed.setEnvironment(environment);
		transactionParsed.setDescription(description);
		transactionParsed.setRevisionNO(1);
		transactionParsed.setSharedFileId(fileId);
		transactionDataList.add(annotationTransactionClassData);

		// With a null map only the annotation data is serialized.
		if (additionalProperties != null)
		{
			// The annotation id becomes the entry key of each additional-property class data.
			ArrayList<CCloudTransactionClassData> additionalPropertiesList = writeAdditionalProperties(viewAnnotation.getId(), additionalProperties);
			for (int i = 0; i < additionalPropertiesList.size(); i ++)
			{
				transactionDataList.add(additionalPropertiesList.get(i));
			}
		}
		

		transactionParsed.setTransactionData(transactionDataList);
		Persister persister = null;
		AnnotationStrategy strategy = new AnnotationStrategy();
		persister = new Persister(strategy);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			persister.write(transactionParsed, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String(out.toByteArray());

	}

	/**
	 * Returns the actual description of the transaction.
	 * 
	 * @return String-Description of the transaction.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the actual description of the transaction.
	 * 
	 * @param description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Builds a one-field status update for the object with this id. It sets the shared key and
	 * className fields but keeps the current description.
	 */
	public String verifyPin(String id, String className, String oldValue, String newValue)
	{
		ArrayList<ICloudTransactionData> transactionDataList = new ArrayList<ICloudTransactionData>();
		this.key = id;
		this.className = className;
		CCloudTransactionClassData transactionClassData = verifyPinChanges(oldValue, newValue);
		CCloudTransactionParsed transactionParsed = new CCloudTransactionParsed();
		transactionParsed.setActionDate(new Date());
		transactionParsed.setCreated(new Date());
		transactionParsed.setTransactionId(TRANSACTION_TAG);
		transactionParsed.setAuthorId(authorId);
		transactionParsed.setAuthorName(authorName);
		transactionParsed.setProjectId(projectId);
		transactionParsed.setEnvironment(environment);
		transactionParsed.setDescription(description);
		transactionParsed.setRevisionNO(1);
		transactionParsed.setSharedFileId(fileId);
		transactionDataList.add(transactionClassData);
		transactionParsed.setTransactionData(transactionDataList);
		Persister persister = null;
		AnnotationStrategy strategy = new AnnotationStrategy();
		persister = new Persister(strategy);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			persister.write(transactionParsed, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String(out.toByteArray());
	}

	/**
	 * Uses subStatus both as the field name and as the old value. For ("PENDING","VERIFIED") the
	 * entity field and old value are "PENDING" and the new value is "VERIFIED". It reads the key
	 * and className fields set by verifyPin.
	 */
	public CCloudTransactionClassData verifyPinChanges(String subStatus, String status)
	{
		CCloudTransactionClassData transactionClassData = new CCloudTransactionClassData();
		transactionClassData.setClassName(className);
		ArrayList<CCloudTransactionEntry> transactionEntries = new ArrayList<CCloudTransactionEntry>();
		CCloudTransactionEntry transactionEntry = new CCloudTransactionEntry();
		transactionEntry.setEntryKey(key);
		transactionEntry.setEntryType(ENTRY_TYPE_UPDATE);
		transactionEntry.setSequenceNumber(1);
		HashMap<String,CCloudTransactionEntity> transactionEntityFieldsMap = new HashMap<String,CCloudTransactionEntity>();
		CCloudTransactionEntity transactionEntity = new CCloudTransactionEntity();
		transactionEntity.setEntityFieldName(subStatus);
		transactionEntity.setOldValue(subStatus);
		transactionEntity.setNewValue(status);
		transactionEntityFieldsMap.put(subStatus, transactionEntity);
		transactionEntry.setEntryFieldsMap(transactionEntityFieldsMap);
		transactionEntries.add(transactionEntry);
		transactionClassData.setTransactionEntries(transactionEntries);
		return transactionClassData;
	}
	
	/**
	 * Same flow as writeContent, but without view or application name, with attachments added as
	 * extra entries, and with the application set to "PLANNER".
	 */
	public String writeJobCardContent(String key, String className, ArrayList<String> changes, ArrayList<CCloudAttachment> attachments)
	{
		ArrayList<ICloudTransactionData> transactionDataList = new ArrayList<ICloudTransactionData>();
		this.key = key;
		this.className = className;
		// Sets the description field, so a later writeTransaction(String) header shows "Updated
		// class" followed by this class name.
		this.description = descriptionTag + className;
		
		CCloudTransactionClassData transactionClassData = writeJobCardChanges(changes, attachments);
		CCloudTransactionParsed transactionParsed = new CCloudTransactionParsed();
		transactionParsed.setApplication("PLANNER");
		transactionParsed.setActionDate(new Date());
		transactionParsed.setCreated(new Date());
		transactionParsed.setTransactionId(TRANSACTION_TAG);
		transactionParsed.setAuthorId(authorId);
		transactionParsed.setAuthorName(authorName);
		transactionParsed.setProjectId(projectId);
		transactionParsed.setEnvironment(environment);
		transactionParsed.setDescription(description);
		transactionParsed.setRevisionNO(1);
		transactionParsed.setSharedFileId(fileId);
		transactionDataList.add(transactionClassData);
		transactionParsed.setTransactionData(transactionDataList);
		Persister persister = null;
		AnnotationStrategy strategy = new AnnotationStrategy();
		persister = new Persister(strategy);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			persister.write(transactionParsed, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String(out.toByteArray());
	}
	
	
}
