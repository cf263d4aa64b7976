/*
 * Builds job cards for planner tasks from four database tables and drives how a selected card is
 * shown in the 3D scene. The constructor calls loadPropertiesTables and then createJobCards. The
 * first fills the column lists and two per-task maps keyed by TaskID, and the second turns each
 * task's property list into a CJobCard. Displaying a card looks up its related components through
 * the search engine, highlights them, opens an info fragment and widens the side panel with
 * synthetic touch events. editProperties updates the cached list and the database row, and
 * currentCardPosition is shared by the carousel's save and restore calls.
 */
package selveria.c3d.android.data.jobcards;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.data.additionalproperties.CPropertyDateObject;
import selveria.c3d.android.data.additionalproperties.CPropertyListObject;
import selveria.c3d.android.data.additionalproperties.CPropertyStringObject;
import selveria.c3d.android.data.additionalproperties.CPropertyTypeObject;
import selveria.c3d.android.data.additionalproperties.CTaskRelationsProperties;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.graphics.utils.CSceneHelper;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;

public class CJobCardManager extends C3DBaseAppActivity
{

	/**
	 * Tags that onImageAttached compares, ignoring case, to decide which info fragment receives an
	 * attached image.
	 */
	public static String CAROUSEL_FRAG 	= "jobcard_carousel_frag";
	public static String INFO_FRAG 		= "jobcard_info_frag";

	/**
	 * Maps each TaskID to one property per kept column, in the same order as fields;
	 * editProperties replaces a task's list wholesale.
	 */
	private Hashtable<String, ArrayList<CJobCardFieldProperties>> tasksProps;
	/**
	 * Maps each TaskID to its rows from the relation table; showJobCard reads it through
	 * getRelatedObjects.
	 */
	private Hashtable<String, ArrayList<CTaskRelationsProperties>> tasksRelations;
	private ArrayList<CJobCard> jobCards;
	/**
	 * dataProperties and fields are parallel lists: entry i of each describes the same column, and
	 * loadPropertiesTables clones dataProperties.get(i) for column fields.get(i).
	 */
	private ArrayList<CJobCardFieldProperties> dataProperties;
	private ArrayList<String> fields;
	
	private CJobCardListViewFragment jobCardListFrag;
	private CJobCardCarouselFragment jobCardCarouselFrag;
	private CJobCardInfoFragment jobCardInfoFrag;
	
	/**
	 * Set by loadPropertiesTables and left null if resolving them fails; addTasksTable is also the
	 * target of the update in editProperties.
	 */
	private CSQLTable addTasksTable 			= null;
	private CSQLTable addTasksRelationTable 	= null;
	private CSQLTable addTasksMetaTable 		= null;
	private CSQLTable addTasksLookupTable 		= null;
	
	private CSceneHelper helper;
	private C3DSceneActivity activity;
	private Tracker tracker;
	
	private IContextObject highlightManager;
	private IContextObject camera;
	private IContextObject viewComposer;
	private IContextObject dbEngine;
	private IContextObject searchEngine;
	
	/**
	 * Index into jobCards written by saveLastSelectedCard and setLastSelectedCard and read back by
	 * getLastSelectedCard.
	 */
	private int currentCardPosition;
	
	
	/**
	 * The context objects must be fetched before loadPropertiesTables, whose queries go through
	 * viewComposer and dbEngine, and createJobCards must follow it because it reads tasksProps.
	 */
	public CJobCardManager(C3DSceneActivity activity, CSceneHelper helper)
	{
		
		this.helper 			= helper;
		this.activity 			= activity;
		highlightManager 		= getContextObject("GRAPHIC_HIGHLIGHT_MANAGER");
		camera 					= getContextObject("3D_CAMERA");
		dbEngine 				= getContextObject("DB_ENGINE");
		viewComposer 			= getContextObject("VIEW_COMPOSER");
		searchEngine			= getContextObject("SEARCH_ENGINE");
		
		tasksProps 		 	= new Hashtable<String, ArrayList<CJobCardFieldProperties>>();
		tasksRelations 	 	= new Hashtable<String, ArrayList<CTaskRelationsProperties>>();
		dataProperties 		= new ArrayList<CJobCardFieldProperties>();
		fields				= new ArrayList<String>();
		
		loadPropertiesTables();
		createJobCards();
		
		jobCardListFrag 		= new CJobCardListViewFragment();
		jobCardListFrag.setJobCardManager(this);
		
		jobCardCarouselFrag 	= new CJobCardCarouselFragment();
		jobCardCarouselFrag.setJobCardManager(this);

		tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();

	}

	public CJobCardCarouselFragment getCarouselFragment()
	{
		return jobCardCarouselFrag;
	}
	
	public ArrayList<CJobCard> getJobCards()
	{
		return jobCards;
	}

	/**
	 * Resolves the four tables and builds the column templates. It then reads every task row into
	 * a fresh list of cloned templates, one per kept column, storing the list in tasksProps and
	 * the task's relations in tasksRelations.
	 */
	public void loadPropertiesTables()
	{

		CSQLTableName addTaskTableName 			 	= new CSQLTableName("planner_tasks_properties",false);
		CSQLTableName addTaskRelationTableName 	 	= new CSQLTableName("planner_tasks_relation",false);
		CSQLTableName addTaskMetaTableName 		 	= new CSQLTableName("planner_tasks_meta",false);
		CSQLTableName addTaskLookupTableName 	 	= new CSQLTableName("planner_tasks_lookup",false);
		
		try
		{

			addTasksTable 		 	= ((IViewComposer) viewComposer.getObject()).handleTable(addTaskTableName.getTableName(),addTaskTableName);
			addTasksRelationTable 	= ((IViewComposer) viewComposer.getObject()).handleTable(addTaskRelationTableName.getTableName(),addTaskRelationTableName);
			addTasksMetaTable 	 	= ((IViewComposer) viewComposer.getObject()).handleTable(addTaskMetaTableName.getTableName(),addTaskMetaTableName);
			addTasksLookupTable  	= ((IViewComposer) viewComposer.getObject()).handleTable(addTaskLookupTableName.getTableName(),addTaskLookupTableName);
			
			CSQLField[] fields = addTasksTable.getSQLFields();
			
			// Column 0 is skipped. A column is kept only when extractPropMetadata finds a meta row
			// for it; for example, 5 further columns of which 3 have meta rows leave fields and
			// dataProperties with 3 entries each.
			for(int i = 1; i < fields.length; i++)
			{
				
				String field = fields[i].getName();
				CPropertyTypeObject lookupProps = extractLookupProps(addTasksLookupTable, field);
				CJobCardFieldProperties props = extractPropMetadata(lookupProps, addTasksMetaTable, field);
				
				if(props != null)
				{
					dataProperties.add(props);
					this.fields.add(field);

				}
			}
			
			// Now load actual property data and attach data properties
			CSQLSelect previousTaskSelect = new CSQLSelect();
			previousTaskSelect.addFrom(addTasksTable);
			IResultSet previousTaskResultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(previousTaskSelect);
			try
			{
			
			while (previousTaskResultSet.next())
			{
				
				ArrayList<CJobCardFieldProperties> currentProperties = new ArrayList<CJobCardFieldProperties>();
				// Rows whose TaskID is "dummy", in any case, are not turned into tasks.
				String annotation 	= previousTaskResultSet.getString("TaskID");
				if(!annotation.equalsIgnoreCase("dummy"))
				{
					ArrayList<CTaskRelationsProperties> relations = extractRelationData(addTasksRelationTable, annotation);
					tasksRelations.put(annotation, relations);
					
					for(int i = 0; i < this.fields.size(); i++)
					{
						String column 		= this.fields.get(i);
						String field 		= previousTaskResultSet.getString(column);
						if(field != null)
						{
							// Each task gets a serialization copy of the column template, so
							// setting its value changes neither the shared template nor any other
							// task.
							CJobCardFieldProperties props = (CJobCardFieldProperties) SerializationUtils.clone((Serializable) dataProperties.get(i));
							// Date-typed columns keep only the date part; see processDateFormat.
							if(props.getPropType().getType().equalsIgnoreCase("Date"))
								field = processDateFormat(field);
							props.setPropertyValue(field);
							currentProperties.add(props);
						}
						else
						{
							// A null column still yields an entry with an empty value, so every
							// task list has exactly fields.size() entries in column order.
							CJobCardFieldProperties props = (CJobCardFieldProperties) SerializationUtils.clone((Serializable) dataProperties.get(i));
							props.setPropertyValue("");
							currentProperties.add(props);
						}
					}
					// A later row with the same TaskID replaces the earlier list and relation
					// entry.
					tasksProps.put(annotation, currentProperties);
				}
			}
			
			}
			finally
			{
				// Closes the result set even when reading a row throws.
				previousTaskResultSet.close();
			}
			
		}
		catch (Exception e) 
		{
			// Any failure ends loading early. Tasks read so far stay in tasksProps.
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds jobCards from scratch. Card order follows Hashtable key iteration, not database row
	 * order. Any exception is swallowed silently, leaving only the cards built before it.
	 */
	public void createJobCards()
	{
		
		jobCards = new ArrayList<CJobCard>();
		
		try
		{
			
			if(tasksProps != null)
			{
			
				Set<String> keySet 		 	 = tasksProps.keySet();
				Iterator<String> taskIds 	 = keySet.iterator();
				
				while(taskIds.hasNext())
				{
					
					String annId = taskIds.next();
				
					CJobCard card = new CJobCard(annId);
					
					ArrayList<CJobCardFieldProperties> finalProps = new ArrayList<CJobCardFieldProperties>();
					ArrayList<CJobCardFieldProperties> props = tasksProps.get(annId);
					
					for(int i = 0; i < props.size(); i++)
					{
						CJobCardFieldProperties currentProp = props.get(i);
						// Six property names, matched ignoring case, become fields of the card
						// itself, and everything else stays in its generic property list in column
						// order. For example, a task with Crew, Status and Days gets Crew and Days
						// set on the card, with properties [Status].
						if(currentProp.getPropertyName().equalsIgnoreCase("SiteEngineer"))
							card.setSiteEngineer(currentProp.getPropertyValue());
						else if(currentProp.getPropertyName().equalsIgnoreCase("Crew"))
							card.setCrew(currentProp.getPropertyValue());
						else if(currentProp.getPropertyName().equalsIgnoreCase("Days"))
							card.setDays(currentProp.getPropertyValue());
						else if(currentProp.getPropertyName().equalsIgnoreCase("ActivityID"))
							card.setActivityId(currentProp.getPropertyValue());						
						else if(currentProp.getPropertyName().equalsIgnoreCase("OperationID"))
							card.setOperationId(currentProp.getPropertyValue());	
						else if(currentProp.getPropertyName().equalsIgnoreCase("Label"))
							card.setLabel(currentProp.getPropertyValue());
						else
							finalProps.add(currentProp);
					}
					
					card.setProperties(finalProps);
					jobCards.add(card);	
				}
			}
			
		}catch (Exception e) {
			
		}

	}
	
	/**
	 * Converts a value in the pattern yyyy-MM-dd HH:mm:ss.S to yyyy-MM-dd. Any parse failure
	 * returns the input unchanged, so values in other formats pass through as read.
	 */
	private String processDateFormat(String date)
	{
		
		try
		{
			
			SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			Date dbDate = inputFormat.parse(date);
			return outputFormat.format(dbDate);
		}
		catch (Throwable t) 
		{
		}
		
		return date;
		
	}

	/**
	 * Looks up meta rows whose variable column equals the field name and builds the field's
	 * properties from Class, class_id, readOnly and Required. It returns null when no row matches
	 * or the query fails, which makes loadPropertiesTables drop the column.
	 */
	private CJobCardFieldProperties extractPropMetadata(CPropertyTypeObject lookupProps, CSQLTable table, String fieldName)
	{
	
		CJobCardFieldProperties props = null;
		
		try
		{

			CSQLSelect select = new CSQLSelect();
			select.addFrom(table);
			
			CSQLFieldString field  		 = new CSQLFieldString("variable");
			CSQLFieldExpression fieldExp = new CSQLFieldExpression(field);	
			
			CSQLConstantValue constValue 	= new CSQLVarcharValue(CSQLType.createVarChar(300));
			constValue.setValue(fieldName);
			CSQLConstantExpression constExp = new CSQLConstantExpression(constValue);
			
			CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(fieldExp,CSQLComparisonOperator.EQUALS, constExp);
			select.setWhere(compareConstraint);
			
			IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(select);	

			// the last matching row wins
			while (rs.next())
			{
				
				String type   	 	 	   = rs.getString("Class");
				String class_id 			= rs.getString("class_id");
				boolean editable  	 		= rs.getBoolean("readOnly");
				boolean required  	 	   	= rs.getBoolean("Required");
				// Attaches the lookup object only when extractLookupProps produced one, meaning
				// the lookup query did not fail.
				if(lookupProps == null)
					props 						= new CJobCardFieldProperties(fieldName, type, class_id, editable, required);
				else
					props 					 	= new CJobCardFieldProperties(fieldName, type, class_id, editable, required, lookupProps);
			}
			rs.close();
			
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
			
		}

		return props;
		
	}

	/**
	 * Reads lookup rows for the field. The first row typed Date or String, ignoring case, returns
	 * at once as a date or string object carrying that row's value. Values from all other rows are
	 * collected into a "List" object. With no matching rows the result is an empty list object,
	 * not null; only an exception, including a null Type, returns null.
	 */
	private CPropertyTypeObject extractLookupProps(CSQLTable table, String fieldName)
	{
		
		try
		{
			
			CSQLSelect select = new CSQLSelect();
			select.addFrom(table);
			
			CSQLFieldString field  		 		 = new CSQLFieldString("variable");
			CSQLFieldExpression fieldExp 	 = new CSQLFieldExpression(field);	
			
			CSQLConstantValue constValue 	 = new CSQLVarcharValue(CSQLType.createVarChar(300));
			constValue.setValue(fieldName);
			CSQLConstantExpression constExp  = new CSQLConstantExpression(constValue);
			
			CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(fieldExp,CSQLComparisonOperator.EQUALS, constExp);
			
			select.setWhere(compareConstraint);
			
			IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(select);	

			ArrayList<String> lookupList = new ArrayList<String>();

			while (rs.next())
			{
				
				String value   		= rs.getString("value");
				// Null values are stored as empty strings, so the list never holds null.
				if(value == null)
					value = "";
				String type			= rs.getString("Type");
				
				// For example, rows (A, List) then (B, String) return a string object with value
				// B, and A is discarded.
				if(type.equalsIgnoreCase("Date"))
				{
					rs.close();
					return new CPropertyDateObject(fieldName, value, type);
				}
				else
				{
					if(type.equalsIgnoreCase("String"))
					{
						rs.close();
						return new CPropertyStringObject(fieldName, value, type);
					}
					else
						lookupList.add(value);
				}
			}

			rs.close();

			return new CPropertyListObject(fieldName, lookupList, "List");

		}
		catch (Exception e)
		{
			return null;
		}

	}

	/**
	 * Collects one relation per row whose task_id equals the given id, from the Relation, class
	 * and id columns. It never returns null: a failed query yields the rows read before the
	 * failure, possibly none.
	 */
	private ArrayList<CTaskRelationsProperties> extractRelationData(CSQLTable table, String taskId)
	{
		
		ArrayList<CTaskRelationsProperties> relations = new ArrayList<CTaskRelationsProperties>();
		
		try
		{
			
			CSQLSelect select = new CSQLSelect();
			select.addFrom(table);
			
			CSQLFieldString field  		 		 = new CSQLFieldString("task_id");
			CSQLFieldExpression fieldExp 	 = new CSQLFieldExpression(field);	
			
			CSQLConstantValue constValue 	 = new CSQLVarcharValue(CSQLType.createVarChar(300));
			constValue.setValue(taskId);
			CSQLConstantExpression constExp  = new CSQLConstantExpression(constValue);
			
			CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(fieldExp,CSQLComparisonOperator.EQUALS, constExp);
			
			select.setWhere(compareConstraint);
			
			IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(select);	
	
			while (rs.next())
			{
				
				String relation   		= rs.getString("Relation");
				String class_type	    = rs.getString("class");
				String id				= rs.getString("id");
				relations.add(new CTaskRelationsProperties(taskId, relation, class_type, id));
				
			}

			rs.close();
				
		}
		catch (Exception e)
		{


		}
		
		return relations;
	}
	
	public void stopSelection()
	{
		activity.setAddRelatedSelectionMode(true);
	}
	
	/**
	 * Swaps the list into the explorer frame and adds the step to the back stack, so Back restores
	 * the previous content.
	 */
	public void showJobCardsList()
	{
		
		if(jobCardListFrag != null)
		{
			FragmentTransaction trans 	= activity.getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.explorer_frame,jobCardListFrag);
			trans.addToBackStack(null);
			trans.commit();
		}
		
	}
	
	public void updateSelectedItem(CJobCard jobCard)
	{
		jobCardListFrag.updateSelectedItem(jobCard);
	}
	
	/**
	 * Returns the cached list without querying again, so it reflects the cards as last built by
	 * createJobCards.
	 */
	public ArrayList<CJobCard> reload()
	{
		return jobCards;
	}

	public int getCardsSize()
	{
		return jobCards.size();
	}

	public ArrayList<CTaskRelationsProperties> getRelatedObjects(String taskId)
	{
		return tasksRelations.get(taskId);
	}
	
	/**
	 * A component without a bounding box counts as not found, so showJobCard neither highlights it
	 * nor zooms to it.
	 */
	public CComponent getComponent(String className, String id)
	{

		CComponent component 	= ((ISearchEngine) searchEngine.getObject()).getComponent(className, id);
		if(component != null && component.getBoundingBox() != null)
			return component;
		else
			return null;

	}

	/**
	 * Expects the card's task id to be a key of tasksRelations. Cards made by createJobCards
	 * always meet this, because each TaskID in tasksProps got its relation entry first.
	 */
	public void showJobCard(CJobCard selectedCard)
	{
		ArrayList<CComponent> components = new ArrayList<CComponent>();

		ArrayList<CTaskRelationsProperties> relatedObjects = getRelatedObjects(selectedCard.getTaskId());

		for(int i = 0; i < relatedObjects.size(); i++)
		{
			
			CTaskRelationsProperties properties = relatedObjects.get(i);

			String id 		 = properties.getId();
			CComponent component = getComponent(properties.getClassType(), id);
			
			if(component != null)
				components.add(component);

		}
		
		// One component is highlighted and zoomed to, several are highlighted without moving the
		// camera, and none clears any earlier highlight.
		if(!components.isEmpty())
		{
			if(components.size() == 1)
				highlightRelatedObject(components.get(0));
			else
				highlight(components);
		}
		else
		{
			clearHighlight();
		}

		FragmentTransaction trans 	= activity.getSupportFragmentManager().beginTransaction();
		
		CAnalyticsTrackers.sendStartInfoJobCardEvent(tracker);

		// A new info fragment is made on each call and kept in jobCardInfoFrag, so onImageAttached
		// with INFO_FRAG and writeEditJobCardTransaction act on the most recently shown card.
		jobCardInfoFrag = new CJobCardInfoFragment();
		jobCardInfoFrag.setJobCardManager(this);
		jobCardInfoFrag.setJobCard(selectedCard);
		jobCardInfoFrag.setRetainInstance(true);
		trans.replace(R.id.objectLayout, jobCardInfoFrag);
		trans.addToBackStack(null);
		trans.commit();

		expandJobCardFragment();
	}
	
	/**
	 * Opens the object panel only while it is no wider than the activity's origDragWidth. It does
	 * so by feeding objDrag a down event at x 0 and then a move to minus half the scene width; a
	 * scene width of 800 gives a move to x -400.
	 */
	public void expandJobCardFragment()
	{
		FrameLayout objectLayout 		= activity.objectLayout;
		LinearLayout sceneLayout 		= activity.sceneLayout;
				
		ViewGroup.LayoutParams paramsA 	= objectLayout.getLayoutParams();
		ViewGroup.LayoutParams paramsB 	= sceneLayout.getLayoutParams();
		
		if(paramsA.width <= activity.origDragWidth)
		{
			
			MotionEvent motionDown 		= getMotionDown();
			MotionEvent motionMove 		= getMotionMove(paramsB.width);
			
			activity.objDrag.dispatchTouchEvent(motionDown);
			activity.objDrag.dispatchTouchEvent(motionMove);

		}
	}
	
	private MotionEvent getMotionDown()
	{
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state. The move
		// event's time is set 100 ms later than this one's, so objDrag receives them in order.
		MotionEvent motion = MotionEvent.obtain(
	               SystemClock.uptimeMillis(),
	               SystemClock.uptimeMillis() + 100,
	               MotionEvent.ACTION_DOWN, 0, 0, 0);
		return motion;
	}

	private MotionEvent getMotionMove(int width)
	{
	    MotionEvent motion = MotionEvent.obtain(
	               SystemClock.uptimeMillis(),
	               SystemClock.uptimeMillis() + 200,
	                MotionEvent.ACTION_MOVE, (float) -(width*0.5), 0, 0);
	    return motion;
	}
	
	private void clearHighlight()
	{
		((I3DHighlightManager) highlightManager.getObject()).clearHighlight();
	}
	
	private void highlight(ArrayList<CComponent> components)
	{
		
		CComponent[] selectedObjects = components.toArray(new CComponent[components.size()]);

		try
		{
			((I3DHighlightManager) highlightManager.getObject()).highlightObjects(selectedObjects);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
			
	}

	/**
	 * Repeats the bounding-box check, highlights the component and then zooms the camera to it.
	 * Failures are only printed, so a highlight can succeed while the zoom does not.
	 */
	public void highlightRelatedObject(CComponent component)
	{
		
		if(component != null && component.getBoundingBox() != null)
		{
			
			try
			{
				
				((I3DHighlightManager) highlightManager.getObject()).highlight(component);
				((I3DCamera) camera.getObject()).zoomToObject(component);
	
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
		}

	}

	/**
	 * These accessors pass straight through to the scene helper.
	 */
	public boolean userUploadStatus()
	{
		return helper.userUploadStatus();
	}

	public String getAuthorId()
	{
		return helper.getAuthorId();
	}
	
	public String getLucasUserId()
	{
		return helper.getLucasUserId();
	}
	
	public String getLucasUserEmail()
	{
		return helper.getLucasUserEmail();
	}
	
	public boolean validateUserRole()
	{
		return helper.validateUserRole();
	}
	
	public ArrayList<CJobCardFieldProperties> getDataProperties()
	{
		return dataProperties;
	}
	
	/**
	 * Returns the full cached list, including the six fields that createJobCards moves onto the
	 * card, or null for an unknown id.
	 */
	public ArrayList<CJobCardFieldProperties> getJobCardFieldProperties(String id)
	{
		return tasksProps.get(id);
	}

	/**
	* Update job card: database and hashtable
	*/
	public void editProperties(String taskId, ArrayList<CJobCardFieldProperties> properties)
	{
		
		// The cache is replaced before the database write, so it holds the new values even if the
		// update below fails.
		tasksProps.remove(taskId);
		tasksProps.put(taskId, properties);
				
		try
		{
						
			ArrayList<Object> values = new ArrayList<Object>();
			ArrayList<String> fieldNames = new ArrayList<String>();
			
			for(int i = 0; i < properties.size(); i++)
			{
				CJobCardFieldProperties prop 	= properties.get(i);
				// Only properties flagged as edited are written, each to the column named by its
				// property name.
				if(prop.isEdited())
				{
					fieldNames.add(prop.getPropertyName());
					values.add(prop.getPropertyValue());
				}
			}
		
			CSQLUpdate update = new CSQLUpdate(addTasksTable);

			for(int i = 0; i < fieldNames.size(); i++)
			{
				
				CSQLFieldString field  		 		= new CSQLFieldString(fieldNames.get(i));
				// Every value is bound as varchar(180) whatever the property's type. The update is
				// limited to the row whose TaskID equals taskId.
				CSQLConstantValue constValue 	= new CSQLVarcharValue(CSQLType.createVarChar(180));
				constValue.setValue(values.get(i));
				CSQLConstantExpression constExp = new CSQLConstantExpression(constValue);
				
				update.addFieldExpression(field, constExp);

			}

			CSQLFieldString field  		 		 = new CSQLFieldString("TaskID");	
			CSQLFieldExpression fieldExp 	 = new CSQLFieldExpression(field);	
			
			CSQLConstantValue constValue 	 = new CSQLVarcharValue(CSQLType.createVarChar(180));
			constValue.setValue(taskId);
			CSQLConstantExpression constExp  = new CSQLConstantExpression(constValue);
			
			CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(fieldExp,CSQLComparisonOperator.EQUALS, constExp);
			
			update.setWhereClause(compareConstraint);
			
			((IDBEngine) dbEngine.getObject()).executeUpdate(update);		

			}
			catch (Exception e) {
				
				e.printStackTrace();
				
			}
		
	}
	
	/**
	 * Appends new media to a card and does nothing for null or empty media. mediaNames must have
	 * at least as many entries as media. For example, a card with 2 images plus 3 new ones ends
	 * with 5 images and 5 names in matching order.
	 */
	public void editJobCard(CJobCard jobCard, ArrayList<Bitmap> media, ArrayList<String> mediaNames)
	{
		
		if(media == null || media.size() == 0)
			return;
		
		ArrayList<Bitmap> jobMedia 		= jobCard.getMedia();
		ArrayList<String> jobMediaNames = jobCard.getMediaNames();
		
		if(jobMedia == null || jobMedia.size() == 0)
		{
			jobCard.setMedia(media);
			jobCard.setMediaNames(mediaNames);
		}
		else
		{
			for(int i = 0; i < media.size(); i++)
			{
				jobMedia.add(media.get(i));
				jobMediaNames.add(mediaNames.get(i));
			}
			jobCard.setMedia(jobMedia);
			jobCard.setMediaNames(jobMediaNames);			
		}
		
	}

	public void refreshEditedJobCard(String taskId, ArrayList<Bitmap> media, ArrayList<String> mediaNames)
	{
		
		jobCardListFrag.refreshEditedJobCard(taskId, media, mediaNames);
		
	}


	/**
	 * The carousel tag targets the fragment passed in, the info tag targets the fragment from the
	 * last showJobCard, and any other tag is ignored.
	 */
	public void onImageAttached(Bitmap attachedImage, String attachedImageName, String fragTag, CJobCardInfoFragment declaringFrag)
	{
		
		if(fragTag.equalsIgnoreCase(CAROUSEL_FRAG))
			declaringFrag.onImageAttached(attachedImage, attachedImageName);
		else if(fragTag.equalsIgnoreCase(INFO_FRAG))
			jobCardInfoFrag.onImageAttached(attachedImage, attachedImageName);

	}
	
	public void writeEditJobCardTransaction(String transactionFileName)
	{
		
		// Writes nothing until showJobCard has created an info fragment.
		if(jobCardInfoFrag != null)
			jobCardInfoFrag.writeTransactionFile(transactionFileName);
		
	}

	/**
	 * Relies on the carousel's pages being indexed like jobCards, which holds while its adapter
	 * shares this list.
	 */
	public CJobCard saveLastSelectedCard()
	{
		currentCardPosition = jobCardCarouselFrag.getCurrentItem();
		return jobCards.get(currentCardPosition);
	}

	public void setLastSelectedCard(CJobCard jobCard)
	{
		// A card not in the list stores -1, after which getLastSelectedCard throws
		// IndexOutOfBoundsException.
		currentCardPosition = jobCards.indexOf(jobCard);
	}
	
	public int getCurrentCardPosition()
	{
		return currentCardPosition;
	}
	
	public CJobCard getLastSelectedCard()
	{
		return jobCards.get(currentCardPosition);
	}
	
}
