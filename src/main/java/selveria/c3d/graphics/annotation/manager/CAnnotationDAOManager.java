/*
 * Stores annotations (comments, labels, query label groups and pins) in database tables and
 * rebuilds them from those tables, using a view composer to find or create each table and a DB
 * engine to run the SQL. exportAnnotation writes one header row to annotation_properties and then
 * calls per-aspect writers for details, dimensions, relations, redlines, query rows, pin media and
 * colours; each writer that carries a schema creates its table on first use. loadAnnotations reads
 * the header rows into a map keyed by annotation id, and each later loader attaches its rows to
 * entries already in that map. The context handles are resolved once in init, which must run
 * before any other method, and each inserted row carries the current timeline id.
 */
package selveria.c3d.graphics.annotation.manager;

import selveria.c3d.core.security.base.EC3DObject;
import selveria.c3d.core.security.base.ESecurityAction;
import selveria.c3d.core.security.manager.ISecurityManager;
import selveria.c3d.graphics.annotation.base.IAnnotationDAOManager;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CCommentObject;
import selveria.c3d.graphics.core.annotation.base.CDimensionObject;
import selveria.c3d.graphics.core.annotation.base.CLabelObject;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CPolyLine;
import selveria.c3d.graphics.core.annotation.base.CQueryAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CRedLinesObject;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLMaxFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLFloatValue;
import com.selveria.c3d.core.sql.value.CSQLIntegerValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

/**
 * Holds no per-annotation state: everything it keeps is the set of context handles resolved in
 * init, and each method casts the handle it needs to its interface at the moment of use, so a call
 * sees whatever object the context returns at that time.
 */
public class CAnnotationDAOManager extends CAppObject implements IAnnotationDAOManager {

    /**
     * Optional handle that may stay null after init; writers that check it skip registering a
     * table's timeline column when it is absent.
     */
    private IContextObject projectTimelineController;
    /**
     * Required handle; its object finds an existing table by name (throwing CViewException when
     * the table is missing) or creates one from a CSQLCreateTable definition.
     */
    private IContextObject viewComposer;
    private IContextObject tableManager;
    /**
     * Required handle whose object runs every select, insert, update, delete, alter, index and
     * batch statement built here.
     */
    private IContextObject dbEngine;
    private IContextObject projectManager;
    /**
     * May be null; loadAnnotations treats a null manager the same as a refused read permission.
     */
    private ISecurityManager securityManager;
    /**
     * Required handle; its object supplies the timeline id stamped on each inserted row, with a
     * fixed default string used whenever it returns null.
     */
    private IContextObject timelineManager;

    /**
     * Values written to the "type" column of annotation_properties. Loading compares them ignoring
     * case, so changing one strands the rows already stored under the old value.
     */
    private static String TYPE_LABEL = "Label";
    private static String TYPE_COMMENT = "Comment";
    private static String TYPE_QUERY = "Label_Group";
    /**
     * Written for pins. TYPE_VARIOUS is written for an annotation with none of the four
     * sub-objects, and no load branch matches it.
     */
    private static String TYPE_PIN = "Pin";
    private static String TYPE_VARIOUS = "Various";
    /**
     * Width used for id columns and for most free-text and extra-property columns; the
     * 32-character ids from getNewAnnotationId fit well within it.
     */
    private final int ID_CHAR_SIZE = 200;
    /**
     * A stored colour id equal to this value is loaded as CColor3f(1, 0, 0, 0) rather than being
     * passed to the integer CColor3f constructor.
     */
    private static int DEFAULT_RED_COLOR_ID = 16711680;
    /**
     * Class name written to the "class" column of relation rows, set as the class id of each
     * loaded annotation, and used to filter visual-property rows on load.
     */
    private static String CLASS_ANNOTATION = "Annotation";
    /**
     * Name of the timeline column in every annotation table. Index creation looks the column up by
     * the literal "timeline_id", so the two must stay equal.
     */
    protected String TIMELINE_ID = "timeline_id";

    /**
     * Does nothing; the instance is unusable until init has resolved the context handles.
     */
    public CAnnotationDAOManager() {
    }

    /**
     * Calls super.init first, then resolves the handles in a fixed order. Each required handle
     * that is missing throws CObjectMissingException carrying its key, so only the first missing
     * one is reported. The project timeline controller and the security manager may both end up
     * null.
     */
    @Override
    public void init() throws Exception {
        super.init();

        viewComposer = getContextObject("VIEW_COMPOSER");
        if (viewComposer == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("VIEW_COMPOSER");
            throw e;
        }

        tableManager = getContextObject("TABLE_MANAGER");
        if (tableManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("TABLE_MANAGER");
            throw e;
        }

        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("DB_ENGINE");
            throw e;
        }

        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("PROJECT_MANAGER");
            throw e;
        }

        // Not checked: without a timeline controller, tables are created and written but never
        // registered with it.
        projectTimelineController = getContextObject("PROJECT_TIMELINE_CONTROLLER");

        timelineManager = getContextObject("TIMELINE_MANAGER");
        if (timelineManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("TIMELINE_MANAGER");
            throw e;
        }

        // Fetched without failing, so a context with no security manager still initialises; reads
        // are then refused by loadAnnotations.
        securityManager = getObjectNoError(ISecurityManager.class);
    }

    /**
     * Returns null both when permission is refused and when there is no security manager, so a
     * caller must treat null as "nothing loaded" rather than as an empty map. When permission is
     * granted, a missing annotation_properties or annotation_details table throws from
     * loadHeaderAnnotations.
     */
    @Override
    public HashMap<String, CAnnotation> loadAnnotations() throws Exception {
        if (securityManager != null && securityManager.hasPermission(EC3DObject.Annotation, ESecurityAction.Read)) {
            return loadHeaderAnnotations();
        } else {
            return null;
        }
    }

    /**
     * Removes every row tied to the annotation from each annotation table and then its colour row.
     * Each table is handled in its own try block, so a table that does not exist (CViewException)
     * is skipped and the rest are still cleaned. A DB engine failure is not caught and stops the
     * sequence, leaving the later tables untouched.
     */
    @Override
    public void deleteAnnotation(CAnnotation annotation) throws Exception {


        try {
            CSQLTableName tblName = new CSQLTableName("annotation_properties", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tblName);
            deleteAnnotation(viewTable, annotation.getId());
        } catch (CViewException e) {
        }

        try {
            CSQLTableName tblName = new CSQLTableName("annotation_details", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_details", tblName);
            deleteAnnotation(viewTable, annotation.getId());
        } catch (CViewException e) {
        }

        // Relation rows hold the annotation id in "component" rather than "id", so this table
        // needs the separate helper.
        try {
            CSQLTableName tblName = new CSQLTableName("annotation_relations", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_relations", tblName);
            deleteAnnotationRelations(viewTable, annotation.getId());
        } catch (CViewException e) {
        }
        try {
            CSQLTableName tblName = new CSQLTableName("annotation_dimensions", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_dimensions", tblName);
            deleteAnnotation(viewTable, annotation.getId());
        } catch (CViewException e) {
        }
        try {
            CSQLTableName tblName = new CSQLTableName("annotation_redlines", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_redlines", tblName);
            deleteAnnotation(viewTable, annotation.getId());
        } catch (CViewException e) {
        }

        try {
            CSQLTableName tblName = new CSQLTableName("annotation_queries", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_queries", tblName);
            deleteAnnotation(viewTable, annotation.getId());
        } catch (CViewException e) {
        }

        try {
            CSQLTableName tblName = new CSQLTableName("annotation_pins_media", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_pins_media", tblName);
            deleteAnnotation(viewTable, annotation.getId());
        } catch (CViewException e) {
        }

        // Visual-property rows are shared with other classes, so the delete matches both component
        // = annotation id and class = annotation class id. Only this annotation's colour row goes,
        // not rows of another class that happen to use the same component value.
        try {
            CSQLTableName tblName = new CSQLTableName("project_visual_properties", false);
            CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_visual_properties", tblName);
            CSQLDelete del = new CSQLDelete();
            del.setTable(viewTable);
            CSQLFieldString fieldString1 = new CSQLFieldString("component");
            CSQLFieldExpression cmpExpression1 = new CSQLFieldExpression(fieldString1);
            CSQLVarcharValue val1 = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
            val1.setValue(annotation.getId());
            CSQLConstantExpression cReferenceId = new CSQLConstantExpression(val1);

            CSQLCompareConstraint cmpConstrId = new CSQLCompareConstraint(cmpExpression1, CSQLComparisonOperator.EQUALS, cReferenceId);

            CSQLFieldString fieldString2 = new CSQLFieldString("class");
            CSQLFieldExpression cmpExpression2 = new CSQLFieldExpression(fieldString2);
            CSQLVarcharValue val2 = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
            val2.setValue(annotation.getClassId());
            CSQLConstantExpression cClass = new CSQLConstantExpression(val2);

            CSQLCompareConstraint cmpConstr = new CSQLCompareConstraint(cmpExpression2, CSQLComparisonOperator.EQUALS, cClass);
            CSQLAndConstraint andConstraint = new CSQLAndConstraint(cmpConstrId, cmpConstr);
            del.setWhereClause(andConstraint);

            ((IDBEngine) dbEngine.getObject()).executeUpdate(del);
        } catch (CViewException e) {
        }
    }

    /**
     * Builds DELETE FROM viewTable WHERE id = annotationId, with the id bound as a varchar of
     * ID_CHAR_SIZE. A DB failure propagates to the caller.
     */
    private void deleteAnnotation(CSQLTable viewTable, String annotationId)
            throws CDBEngineException, CSQLValueMismatchException {
        CSQLDelete del = new CSQLDelete();
        del.setTable(viewTable);
        CSQLFieldString fieldString = new CSQLFieldString("id");
        CSQLFieldExpression cmpExpression = new CSQLFieldExpression(fieldString);
        CSQLVarcharValue val = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        val.setValue(annotationId);
        CSQLConstantExpression cReferenceId = new CSQLConstantExpression(val);
        CSQLCompareConstraint cmpConstr = new CSQLCompareConstraint(cmpExpression, CSQLComparisonOperator.EQUALS, cReferenceId);
        del.setWhereClause(cmpConstr);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(del);
    }

    /**
     * Same as the id-based delete but matches the "component" column, which is where relation rows
     * store the owning annotation's id.
     */
    private void deleteAnnotationRelations(CSQLTable viewTable, String annotationId)
            throws CDBEngineException, CSQLValueMismatchException {
        CSQLDelete del = new CSQLDelete();
        del.setTable(viewTable);
        CSQLFieldString fieldString = new CSQLFieldString("component");
        CSQLFieldExpression cmpExpression = new CSQLFieldExpression(fieldString);
        CSQLVarcharValue val = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        val.setValue(annotationId);
        CSQLConstantExpression cReferenceId = new CSQLConstantExpression(val);
        CSQLCompareConstraint cmpConstr = new CSQLCompareConstraint(cmpExpression, CSQLComparisonOperator.EQUALS, cReferenceId);
        del.setWhereClause(cmpConstr);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(del);
    }

    /**
     * Writes the header row, creating or upgrading annotation_properties first, then writes the
     * child rows. annotFields entries are {name, value} pairs that become extra columns; a null
     * entry or one with an empty name is skipped, and each remaining entry needs at least two
     * elements. Nothing clears earlier rows, so exporting the same id twice leaves duplicate rows
     * in each table.
     */
    @Override
    public void exportAnnotation(CAnnotation annotation, Vector<String[]> annotFields) throws Exception {
        CSQLTableName tableName = new CSQLTableName("annotation_properties", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
            // Tables created before the classification column existed are upgraded in place: the
            // column is looked for ignoring case, and if it is absent a nullable varchar of
            // ID_CHAR_SIZE is added before the insert names it.
            CSQLField[] columns = viewTable.getSQLFields();
            boolean classification_exist = false;
            for ( int i = 0; i < columns.length ; i++){
                if (columns[i].getName().equalsIgnoreCase("classification")){
                    classification_exist = true;
                }
            }

            if (!classification_exist) {
                CSQLAlterTable alter = new CSQLAlterTable(viewTable);
                CSQLType fieldType = CSQLType.createVarChar(ID_CHAR_SIZE);
                CSQLCreateTableField createClassification = new CSQLCreateTableField("classification", fieldType, true, null);
                alter.add(createClassification);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(alter);
            }
        } catch (CViewException e) {
            // CViewException means the table does not exist yet. It is created with the fixed
            // header columns plus one column per extra field, then registered with the timeline
            // controller and indexed on timeline_id.
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);
            CSQLCreateTableField field = new CSQLCreateTableField("id",
                    CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("type",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("author",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("summary",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("text",
                    CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("status",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("classification",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            // Extra columns are nullable varchar(ID_CHAR_SIZE) named after the field with every
            // space removed, e.g. "Due Date" becomes "DueDate". The insert loop below finds these
            // by the same stripped name, so it does not alter the table again for them.
            if (annotFields != null) {
                for (int i = 0; i < annotFields.size(); i++) {
                    String[] nameVal = annotFields.get(i);
                    if (nameVal == null) {
                        continue;
                    }
                    String key = nameVal[0];
                    if (key.isEmpty()) {
                        continue;
                    }
                    String key2 = key.replaceAll(" ", "");
                    field = new CSQLCreateTableField(key2,
                            CSQLType.createVarChar(ID_CHAR_SIZE), true, null);
                    viewDef.addField(field);
                }
            }

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_properties", viewDef);

            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }

            // The index needs the column object that the created table reports, so it can only be
            // built after createTable has returned.
            CSQLCreateIndex index = new CSQLCreateIndex("annotation_properties_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        // Column values are added by name, so their order here does not have to match the table's
        // column order.
        CSQLInsert insert = new CSQLInsert(viewTable);

        CSQLFieldString fieldString = new CSQLFieldString("id");
        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(annotation.getId());
        insert.addFieldValue(fieldString, v);

        // A fixed precedence chooses the type, comment, then label, then query, then pin. For
        // example, an annotation holding both a label and a pin is stored as "Label". Loading
        // rebuilds only the sub-object named here.
        fieldString = new CSQLFieldString("type");
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        if (annotation.getComment() != null) {
            v.setVarcharValue(TYPE_COMMENT);
        } else if (annotation.getLabel() != null) {
            v.setVarcharValue(TYPE_LABEL);
        } else if (annotation.getQueryAnnotation() != null) {
            v.setVarcharValue(TYPE_QUERY);
        } else if (annotation.getPinAnnotation() != null) {
            v.setVarcharValue(TYPE_PIN);
        } else {
            v.setVarcharValue(TYPE_VARIOUS);
        }
        insert.addFieldValue(fieldString, v);

        fieldString = new CSQLFieldString("author");
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        v.setVarcharValue(annotation.getAuthor());
        insert.addFieldValue(fieldString, v);

        fieldString = new CSQLFieldString("summary");
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        v.setVarcharValue(annotation.getSummary());
        insert.addFieldValue(fieldString, v);

        // Uses the same precedence to pick the text source: comment text, label text, query name
        // or pin description. An annotation with none of these leaves the value unset.
        fieldString = new CSQLFieldString("text");
        v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        if (annotation.getComment() != null) {
            v.setVarcharValue(annotation.getComment().getText());
        } else if (annotation.getLabel() != null) {
            v.setVarcharValue(annotation.getLabel().getText());
        } else if (annotation.getQueryAnnotation() != null) {
            v.setVarcharValue(annotation.getQueryAnnotation().getName());
        } else if (annotation.getPinAnnotation() != null) {
            v.setVarcharValue(annotation.getPinAnnotation().getDescription());
        }
        insert.addFieldValue(fieldString, v);

        // Pins keep their own status. Every other type is stored as "Created" and is never read
        // back into a sub-object.
        fieldString = new CSQLFieldString("status");
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        if (annotation.isPinAnnotation()) {
            v.setVarcharValue(annotation.getPinAnnotation().getStatus());
        } else {
            v.setVarcharValue("Created");
        }
        insert.addFieldValue(fieldString, v);

        // Non-pin rows get a single space rather than an empty string.
        fieldString = new CSQLFieldString("classification");
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        if (annotation.isPinAnnotation()) {
            v.setVarcharValue(annotation.getPinAnnotation().getClassification());
        } else {
            v.setVarcharValue(" ");
        }
        insert.addFieldValue(fieldString, v);

        fieldString = new CSQLFieldString(TIMELINE_ID);
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        // Fetched separately for each row written, so rows from one export carry whatever id the
        // timeline manager reports at each moment. A null id is replaced by a fixed default
        // string.
        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timeStampId != null) {
            v.setValue(timeStampId);
        } else {
            v.setValue("scenarioX00000000");
        }
        insert.addFieldValue(fieldString, v);

        // Fills the extra property columns, adding any column the table does not yet have. The
        // column list is read once before the loop, so it reflects only the columns present at the
        // start.
        if (annotFields != null) {
            // Check if field and create column if necessary
            CSQLField[] columns = viewTable.getSQLFields();
            for (int i = 0; i < annotFields.size(); i++) {
                String[] nameVal = annotFields.get(i);
                if (nameVal == null) {
                    continue;
                }
                String key = nameVal[0];
                String value = nameVal[1];
                // Long values are cut to their first 199 characters, e.g. a 250-character value
                // keeps characters 0 to 198. This happens before the empty check, so an empty
                // value is still skipped.
                if(value.length() > 200){
                    value=value.substring(0, 199);
                }
                // An empty value writes nothing for that field, leaving the column NULL for this
                // row even when the column already exists.
                if (key.isEmpty() || value.isEmpty()) {
                    continue;
                }
                // Existing columns are matched ignoring case, using the name with its spaces
                // removed, as the column was created.
                String key2 = key.replaceAll(" ", "");
                boolean exist = fieldInList(columns, key2);
                if (exist) {
                    fieldString = new CSQLFieldString(key2);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(value);
                    insert.addFieldValue(fieldString, v);
                } else {
                    // Adds the missing column as nullable varchar(ID_CHAR_SIZE) and then inserts
                    // into it. The ALTER runs before the INSERT is executed, so the INSERT finds
                    // the column.
                    CSQLAlterTable alter = new CSQLAlterTable(viewTable);
                    CSQLType fieldType = CSQLType.createVarChar(ID_CHAR_SIZE);
                    CSQLCreateTableField createColumn = new CSQLCreateTableField(key2, fieldType, true, null);
                    alter.add(createColumn);
                    ((IDBEngine) dbEngine.getObject()).executeUpdate(alter);
                    fieldString = new CSQLFieldString(key2);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(value);
                    insert.addFieldValue(fieldString, v);
                }
            }
        }
        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);

        // The child writers run only after the header insert has succeeded. Each one returns
        // early, or writes nothing, when the annotation lacks the aspect it handles.
        exportAnnotationDetails(annotation);

        exportAnnotationDimension(annotation);

        exportAnnotationRelations(annotation);

        exportAnnotationRedLines(annotation);

        exportAnnotationQuery(annotation);

        exportAnnotationPin(annotation);

        // Pins and query annotations get their colour row from exportAnnotationPin and
        // exportAnnotationQuery, so writing one here as well would add a second colour row for the
        // same component.
        if (annotation.getPinAnnotation() == null && annotation.getQueryAnnotation() == null) {
            //there is a separate function for exporting pin annotations and query annotations for colors
            exportAnnotationColor(annotation);
        }
    }

    /**
     * Makes sure annotation_properties exists, with the classification column, before any export.
     * It creates the same fixed header columns as exportAnnotation but no extra-property columns,
     * and registers the table with the timeline controller whether it was found or created.
     */
    @Override
    public void setupAnnotationTable() throws Exception {
        CSQLTableName tableName = new CSQLTableName("annotation_properties", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tableName);
            ((IProjectTimelineController) projectTimelineController.getObject()).register(
                    viewTable.getName(), TIMELINE_ID);
            CSQLField[] columns = viewTable.getSQLFields();
            boolean classification_exist = false;
            for ( int i = 0; i < columns.length ; i++){
                if (columns[i].getName().equalsIgnoreCase("classification")){
                    classification_exist = true;
                }
            }

            if (!classification_exist) {
                CSQLAlterTable alter = new CSQLAlterTable(viewTable);
                CSQLType fieldType = CSQLType.createVarChar(ID_CHAR_SIZE);
                CSQLCreateTableField createClassification = new CSQLCreateTableField("classification", fieldType, true, null);
                alter.add(createClassification);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(alter);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);
            CSQLCreateTableField field = new CSQLCreateTableField("id",
                    CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("type",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("author",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("summary",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("text",
                    CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("status",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("classification",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_properties", viewDef);
            ((IProjectTimelineController) projectTimelineController.getObject()).register(
                    viewTable.getName(), TIMELINE_ID);
            CSQLCreateIndex index = new CSQLCreateIndex("annotation_properties_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }
    }

    /**
     * Writes one row of geometry and display settings: a location triple (lx, ly, lz), a second
     * triple (rx, ry, rz), an integer size and a float alpha stored in the "sizef" column.
     * loadDetailAnnotations reads this row back by column position, so the column order set at
     * creation matters.
     */
    private void exportAnnotationDetails(CAnnotation annotation) throws Exception {

        CSQLTableName tableName = new CSQLTableName("annotation_details", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_details", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
            // Older tables lack the float column, so it is added as nullable before the insert
            // names it.
            if (viewTable.getSQLField("sizeF") == null) {
                CSQLAlterTable alter = new CSQLAlterTable(viewTable);
                CSQLType fieldType = CSQLType.createFloat(8);
                CSQLCreateTableField createClassification = new CSQLCreateTableField("sizef", fieldType, true, null);
                alter.add(createClassification);
                ((IDBEngine) dbEngine.getObject()).executeUpdate(alter);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);
            CSQLType type = CSQLType.createVarChar(ID_CHAR_SIZE);
            CSQLCreateTableField field = new CSQLCreateTableField("id", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("lx", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("ly", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("lz", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("rx", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("ry", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("rz", type, false, null);
            viewDef.addField(field);

            type = CSQLType.createInteger();
            field = new CSQLCreateTableField("size", type, true, null);
            viewDef.addField(field);

            type = CSQLType.createFloat(8);
            field = new CSQLCreateTableField("sizef", type, true, null);
            viewDef.addField(field);

            String key2 = TIMELINE_ID;
            type = CSQLType.createVarChar(100);
            field = new CSQLCreateTableField(key2,
                    type, false, null);
            viewDef.addField(field);


            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_details", viewDef);


            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }

            CSQLCreateIndex index = new CSQLCreateIndex("annotation_details_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        CSQLInsert insert = new CSQLInsert(viewTable);

        CSQLType type = CSQLType.createVarChar(ID_CHAR_SIZE);
        CSQLFieldString fieldString = new CSQLFieldString("id");
        CSQLVarcharValue v = new CSQLVarcharValue(type);
        v.setVarcharValue(annotation.getId());
        insert.addFieldValue(fieldString, v);

        // The second triple depends on the type. A comment stores a vector copied from the
        // annotation's right vector, and a label stores the label's own location. A query stores
        // its direction in both triples, replacing the annotation location. A pin or plain
        // annotation repeats its location.
        CVector3f right = null;
        CVector3f location = annotation.getLocation();
        if (annotation.getComment() != null) {
            right = new CVector3f(annotation.getRight());
        } else if (annotation.getLabel() != null) {
            right = annotation.getLabel().getLocation();
        } else if (annotation.getQueryAnnotation() != null) {
            location = annotation.getQueryAnnotation().getDirection();
            right = annotation.getQueryAnnotation().getDirection();
        } else if (annotation.getPinAnnotation() != null) {
            right = location;
        } else {
            right = location;
        }
        // Coordinates are taken from getCoord() by index 0, 1 and 2 for x, y and z.
        fieldString = new CSQLFieldString("lx");
        type = CSQLType.createFloat(8);
        CSQLFloatValue vfloat = new CSQLFloatValue(type);
        vfloat.setFloatValue(location.getCoord()[0]);
        insert.addFieldValue(fieldString, vfloat);

        fieldString = new CSQLFieldString("ly");
        type = CSQLType.createFloat(8);
        vfloat = new CSQLFloatValue(type);
        vfloat.setFloatValue(location.getCoord()[1]);
        insert.addFieldValue(fieldString, vfloat);

        fieldString = new CSQLFieldString("lz");
        type = CSQLType.createFloat(8);
        vfloat = new CSQLFloatValue(type);
        vfloat.setFloatValue(location.getCoord()[2]);
        insert.addFieldValue(fieldString, vfloat);

        fieldString = new CSQLFieldString("rx");
        type = CSQLType.createFloat(8);
        vfloat = new CSQLFloatValue(type);
        vfloat.setFloatValue(right.getCoord()[0]);
        insert.addFieldValue(fieldString, vfloat);

        fieldString = new CSQLFieldString("ry");
        type = CSQLType.createFloat(8);
        vfloat = new CSQLFloatValue(type);
        vfloat.setFloatValue(right.getCoord()[1]);
        insert.addFieldValue(fieldString, vfloat);

        fieldString = new CSQLFieldString("rz");
        type = CSQLType.createFloat(8);
        vfloat = new CSQLFloatValue(type);
        vfloat.setFloatValue(right.getCoord()[2]);
        insert.addFieldValue(fieldString, vfloat);

        // Query sizes are cast to int, dropping the fraction (2.7 is stored as 2). An annotation
        // with no sub-object leaves both size and sizef unset.
        fieldString = new CSQLFieldString("size");
        type = CSQLType.createInteger();
        CSQLIntegerValue vint = new CSQLIntegerValue(type);
        if (annotation.getComment() != null) {
            vint.setIntValue(annotation.getComment().getSize());
        } else if (annotation.getLabel() != null) {
            vint.setIntValue(annotation.getLabel().getSize());
        } else if (annotation.getQueryAnnotation() != null) {
            vint.setIntValue((int) annotation.getQueryAnnotation().getSize());
        } else if (annotation.getPinAnnotation() != null) {
            vint.setIntValue(annotation.getPinAnnotation().getSize());
        }
        insert.addFieldValue(fieldString, vint);

        // Holds the sub-object's alpha. On load, a value of 1.0 or more is treated as an integer
        // size from the old layout, so an alpha must stay below 1.0 to be read back as an alpha.
        fieldString = new CSQLFieldString("sizef");
        type = CSQLType.createFloat(8);
        vfloat = new CSQLFloatValue(type);
        if (annotation.getComment() != null) {
            vfloat.setFloatValue(annotation.getComment().getAlpha());
        } else if (annotation.getLabel() != null) {
            vfloat.setFloatValue(annotation.getLabel().getAlpha());
        } else if (annotation.getQueryAnnotation() != null) {
            vfloat.setFloatValue(annotation.getQueryAnnotation().getAlpha());
        } else if (annotation.getPinAnnotation() != null) {
            vfloat.setFloatValue(annotation.getPinAnnotation().getAlpha());
        }
        insert.addFieldValue(fieldString, vfloat);

        fieldString = new CSQLFieldString(TIMELINE_ID);
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timeStampId != null) {
            v.setValue(timeStampId);
        } else {
            v.setValue("scenarioX00000000");
        }
        insert.addFieldValue(fieldString, v);

        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
    }

    /**
     * Writes one "annotates" row per object the annotation points at. Each row records the
     * annotation id as component and the target's class and component as relatedclass and
     * relatedcomponent. The branch follows the same precedence as the type column: label, comment,
     * query, pin.
     */
    private void exportAnnotationRelations(CAnnotation annotation) throws Exception {
        CSQLTableName tableName = new CSQLTableName("annotation_relations", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_relations", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);

            CSQLCreateTableField field
                    = new CSQLCreateTableField("class", CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("component",
                    CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("relationname",
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("relatedclass",
                    CSQLType.createVarChar(300), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("relatedcomponent",
                    CSQLType.createVarChar(300), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_relations", viewDef);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
            // The index is created only together with a newly created table, so an existing table
            // is never re-indexed here.
            CSQLCreateIndex index = new CSQLCreateIndex("annotation_relations_timeline_id_inhomdex", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        // A label points at exactly one object, so it writes a single row using the label's class
        // id and component id.
        if (annotation.getLabel() != null) {
            CLabelObject label = annotation.getLabel();
            CSQLInsert insert = new CSQLInsert(viewTable);

            CSQLFieldString fieldString = new CSQLFieldString("class");
            CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
            v.setVarcharValue(CLASS_ANNOTATION);
            insert.addFieldValue(fieldString, v);

            fieldString = new CSQLFieldString("component");
            v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
            v.setVarcharValue(annotation.getId());
            insert.addFieldValue(fieldString, v);

            fieldString = new CSQLFieldString("relationname");
            v = new CSQLVarcharValue(CSQLType.createVarChar(100));
            v.setVarcharValue("annotates");
            insert.addFieldValue(fieldString, v);

            fieldString = new CSQLFieldString("relatedclass");
            v = new CSQLVarcharValue(CSQLType.createVarChar(300));
            v.setVarcharValue(label.getClassId());
            insert.addFieldValue(fieldString, v);

            fieldString = new CSQLFieldString("relatedcomponent");
            v = new CSQLVarcharValue(CSQLType.createVarChar(300));
            v.setVarcharValue(label.getComponentId());
            insert.addFieldValue(fieldString, v);

            fieldString = new CSQLFieldString(TIMELINE_ID);
            v = new CSQLVarcharValue(CSQLType.createVarChar(100));
            String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
            if (timeStampId != null) {
                v.setValue(timeStampId);
            } else {
                v.setValue("scenarioX00000000");
            }
            insert.addFieldValue(fieldString, v);

            ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
        } else if (annotation.getComment() != null) {
            // A comment's explicit object list takes priority. Only when that list is null or
            // empty are its stored instance relations written instead.
            CCommentObject comment = annotation.getComment();
            ArrayList<CComponent> objects = comment.getObjects();
            if (objects != null && objects.size() != 0) {
                for (CComponent item : objects) {
                    CSQLInsert insert = new CSQLInsert(viewTable);

                    CSQLFieldString fieldString = new CSQLFieldString("class");
                    CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue(CLASS_ANNOTATION);
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("component");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(annotation.getId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relationname");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue("annotates");
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relatedclass");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(item.getClassId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relatedcomponent");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(item.getComponentId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString(TIMELINE_ID);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                    if (timeStampId != null) {
                        v.setValue(timeStampId);
                    } else {
                        v.setValue("scenarioX00000000");
                    }
                    insert.addFieldValue(fieldString, v);

                    ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                }
            } else {
                // At this time, check if some objects are in relations
                ArrayList<C3DInstanceRelation> relations = comment.getRelations();
                // Each relation contributes its child class and child id as the target. A comment
                // with neither objects nor relations writes no relation rows.
                if (relations != null && relations.size() != 0) {
                    for (C3DInstanceRelation rel : relations) {
                        CSQLInsert insert = new CSQLInsert(viewTable);

                        CSQLFieldString fieldString = new CSQLFieldString("class");
                        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        v.setVarcharValue(CLASS_ANNOTATION);
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("component");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                        v.setVarcharValue(annotation.getId());
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("relationname");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        v.setVarcharValue("annotates");
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("relatedclass");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                        v.setVarcharValue(rel.getChild());
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("relatedcomponent");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                        v.setVarcharValue(rel.getChildId());
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString(TIMELINE_ID);
                        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                        if (timeStampId != null) {
                            v.setValue(timeStampId);
                        } else {
                            v.setValue("scenarioX00000000");
                        }
                        insert.addFieldValue(fieldString, v);

                        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                    }
                }
            }
        } else if (annotation.getQueryAnnotation() != null) {
            // A query annotation targets a set of components of one class, so it writes one row
            // per component id, all sharing the query's class id.
            CQueryAnnotationObject query = annotation.getQueryAnnotation();
            String classId = query.getClassId();
            ArrayList<String> components = query.getComponentIds();
            // A null class id or an empty or null component list writes nothing for the query.
            if (classId != null && components != null && components.size() != 0) {
                for (int i = 0; i < components.size(); i++) {
                    CSQLInsert insert = new CSQLInsert(viewTable);

                    CSQLFieldString fieldString = new CSQLFieldString("class");
                    CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue(CLASS_ANNOTATION);
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("component");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(annotation.getId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relationname");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue("annotates");
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relatedclass");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(classId);
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relatedcomponent");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(components.get(i));
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString(TIMELINE_ID);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                    if (timeStampId != null) {
                        v.setValue(timeStampId);
                    } else {
                        v.setValue("scenarioX00000000");
                    }
                    insert.addFieldValue(fieldString, v);

                    ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                }
            }
        } else if (annotation.getPinAnnotation() != null) {
            // Pins follow the same rule as comments: the object list first, and the stored
            // relations only when that list is null or empty.
            CPinAnnotationObject pin = annotation.getPinAnnotation();
            ArrayList<CComponent> objects = pin.getObjects();
            if (objects != null && objects.size() != 0) {
                for (CComponent item : objects) {
                    CSQLInsert insert = new CSQLInsert(viewTable);

                    CSQLFieldString fieldString = new CSQLFieldString("class");
                    CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue(CLASS_ANNOTATION);
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("component");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(annotation.getId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relationname");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue("annotates");
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relatedclass");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(item.getClassId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("relatedcomponent");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(item.getComponentId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString(TIMELINE_ID);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                    if (timeStampId != null) {
                        v.setValue(timeStampId);
                    } else {
                        v.setValue("scenarioX00000000");
                    }
                    insert.addFieldValue(fieldString, v);

                    ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                }
            } else {
                // At this time, check if some objects are in structure relations
                ArrayList<C3DInstanceRelation> relations = pin.getRelations();
                if (relations != null && relations.size() != 0) {
                    for (C3DInstanceRelation rel : relations) {
                        CSQLInsert insert = new CSQLInsert(viewTable);

                        CSQLFieldString fieldString = new CSQLFieldString("class");
                        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        v.setVarcharValue(CLASS_ANNOTATION);
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("component");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                        v.setVarcharValue(annotation.getId());
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("relationname");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        v.setVarcharValue("annotates");
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("relatedclass");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                        v.setVarcharValue(rel.getChild());
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString("relatedcomponent");
                        v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                        v.setVarcharValue(rel.getChildId());
                        insert.addFieldValue(fieldString, v);

                        fieldString = new CSQLFieldString(TIMELINE_ID);
                        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                        if (timeStampId != null) {
                            v.setValue(timeStampId);
                        } else {
                            v.setValue("scenarioX00000000");
                        }
                        insert.addFieldValue(fieldString, v);

                        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                    }
                }
            }
        }
    }

    /**
     * Writes a single row holding both endpoints and their precomputed length, and only when the
     * annotation has a dimension.
     */
    private void exportAnnotationDimension(CAnnotation annotation) throws Exception {
        if (annotation.getDimension() == null) {
            return;
        }

        CSQLTableName tableName = new CSQLTableName("annotation_dimensions", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_dimensions", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);

            CSQLCreateTableField field
                    = new CSQLCreateTableField("id", CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field
                    = new CSQLCreateTableField("length", CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("x1",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("y1",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("z1",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("x2",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("y2",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("z2",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_dimensions", viewDef);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }

            CSQLCreateIndex index = new CSQLCreateIndex("annotation_dimensions_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        CSQLInsert insert = new CSQLInsert(viewTable);

        CSQLFieldString fieldString = new CSQLFieldString("id");
        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(annotation.getId());
        insert.addFieldValue(fieldString, v);

        CDimensionObject dimension = annotation.getDimension();
        CVector3f vertex1 = dimension.getVertex1();
        CVector3f vertex2 = dimension.getVertex2();

        fieldString = new CSQLFieldString("length");
        CSQLFloatValue value = new CSQLFloatValue(CSQLType.createFloat(8));
        // The length is stored for convenience and is not read back; e.g. vertices (0,0,0) and
        // (3,4,0) store 5. Loading rebuilds the dimension from the endpoints alone.
        value.setFloatValue(vertex1.distance(vertex2));
        insert.addFieldValue(fieldString, value);


        fieldString = new CSQLFieldString("x1");
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(vertex1.x);
        insert.addFieldValue(fieldString, value);

        fieldString = new CSQLFieldString("y1");
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(vertex1.y);
        insert.addFieldValue(fieldString, value);

        fieldString = new CSQLFieldString("z1");
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(vertex1.z);
        insert.addFieldValue(fieldString, value);

        fieldString = new CSQLFieldString("x2");
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(vertex2.x);
        insert.addFieldValue(fieldString, value);

        fieldString = new CSQLFieldString("y2");
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(vertex2.y);
        insert.addFieldValue(fieldString, value);

        fieldString = new CSQLFieldString("z2");
        value = new CSQLFloatValue(CSQLType.createFloat(8));
        value.setFloatValue(vertex2.z);
        insert.addFieldValue(fieldString, value);

        fieldString = new CSQLFieldString(TIMELINE_ID);
        v = new CSQLVarcharValue(CSQLType.createVarChar(100));
        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timeStampId != null) {
            v.setValue(timeStampId);
        } else {
            v.setValue("scenarioX00000000");
        }
        insert.addFieldValue(fieldString, v);


        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
    }

    /**
     * Writes one row per vertex. "stroke" is the polyline's index in the redline list and "order"
     * is the vertex's index within that polyline, which lets loadAnnotationsRedlines rebuild the
     * same shape.
     */
    private void exportAnnotationRedLines(CAnnotation annotation) throws Exception {
        if (annotation.getRedLines() == null) {
            return;
        }
        CSQLTableName tableName = new CSQLTableName("annotation_redlines", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_redlines", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);

            CSQLCreateTableField field
                    = new CSQLCreateTableField("id", CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field
                    = new CSQLCreateTableField("stroke", CSQLType.createInteger(), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("order",
                    CSQLType.createInteger(), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("x",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("y",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("z",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_redlines", viewDef);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }

            CSQLCreateIndex index = new CSQLCreateIndex("annotation_redlines_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        CRedLinesObject redlines = annotation.getRedLines();
        ArrayList<CPolyLine> lines = redlines.getLines();
        // Polylines with no vertices write no rows. For example, if stroke 0 is empty and stroke 1
        // has two vertices, only two rows with stroke 1 are stored, and loading recreates stroke 0
        // as an empty placeholder line.
        for (int i = 0; i < lines.size(); i++) {
            ArrayList<CVector3f> vertices = lines.get(i).getVertices();
            if (vertices.size() > 0) {
                for (int j = 0; j < vertices.size(); j++) {
                    CVector3f vertex = vertices.get(j);
                    CSQLInsert insert = new CSQLInsert(viewTable);

                    CSQLFieldString fieldString = new CSQLFieldString("id");
                    CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(annotation.getId());
                    insert.addFieldValue(fieldString, v);

                    fieldString = new CSQLFieldString("stroke");
                    CSQLIntegerValue value = new CSQLIntegerValue(CSQLType.createInteger());
                    value.setIntValue(i);
                    insert.addFieldValue(fieldString, value);

                    fieldString = new CSQLFieldString("order");
                    CSQLFloatValue f = new CSQLFloatValue(CSQLType.createFloat(8));
                    // The vertex index is bound as a float value into the integer "order" column,
                    // and it is read back with getInt.
                    f.setFloatValue(j);
                    insert.addFieldValue(fieldString, f);

                    fieldString = new CSQLFieldString("x");
                    f = new CSQLFloatValue(CSQLType.createFloat(8));
                    f.setFloatValue(vertex.x);
                    insert.addFieldValue(fieldString, f);

                    fieldString = new CSQLFieldString("y");
                    f = new CSQLFloatValue(CSQLType.createFloat(8));
                    f.setFloatValue(vertex.y);
                    insert.addFieldValue(fieldString, f);

                    fieldString = new CSQLFieldString("z");
                    f = new CSQLFloatValue(CSQLType.createFloat(8));
                    f.setFloatValue(vertex.z);
                    insert.addFieldValue(fieldString, f);

                    fieldString = new CSQLFieldString(TIMELINE_ID);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                    if (timeStampId != null) {
                        v.setValue(timeStampId);
                    } else {
                        v.setValue("scenarioX00000000");
                    }
                    insert.addFieldValue(fieldString, v);


                    ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                }
            }
        }
    }

    /**
     * Writes one row per target component, with that component's caption text and location, then
     * writes the query's colour row. loadQueryAnnotation reads these rows back by id.
     */
    private void exportAnnotationQuery(CAnnotation annotation) throws Exception {
        CQueryAnnotationObject query = annotation.getQueryAnnotation();
        if (query == null) {
            return;
        }

        CSQLTableName tableName = new CSQLTableName("annotation_queries", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);

            CSQLCreateTableField field
                    = new CSQLCreateTableField("id", CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field
                    = new CSQLCreateTableField("text_height", CSQLType.createInteger(), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("label_caption",
                    CSQLType.createVarChar(300), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("relatedclass",
                    CSQLType.createVarChar(300), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("relatedcomponent",
                    CSQLType.createVarChar(300), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("lx",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("ly",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("lz",
                    CSQLType.createFloat(8), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_properties", viewDef);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
            CSQLCreateIndex index = new CSQLCreateIndex("annotation_queries_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        // A null component list writes no rows but still writes the colour row. The text height
        // and class id are repeated on every row, and loading keeps the values from the last row
        // read.
        ArrayList<String> components = query.getComponentIds();
        if (components != null) {
            for (String comp : components) {
                CSQLInsert insert = new CSQLInsert(viewTable);
                CSQLFieldString fieldString = new CSQLFieldString("id");
                CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                v.setVarcharValue(annotation.getId());
                insert.addFieldValue(fieldString, v);

                fieldString = new CSQLFieldString("text_height");
                CSQLIntegerValue fv = new CSQLIntegerValue(CSQLType.createInteger());
                fv.setIntValue(query.getHeight());
                insert.addFieldValue(fieldString, fv);


                fieldString = new CSQLFieldString("label_caption");
                v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                v.setVarcharValue(query.getAnnotationTextAt(comp));
                insert.addFieldValue(fieldString, v);

                fieldString = new CSQLFieldString("relatedclass");
                v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                v.setVarcharValue(query.getClassId());
                insert.addFieldValue(fieldString, v);

                fieldString = new CSQLFieldString("relatedcomponent");
                v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                v.setVarcharValue(comp);
                insert.addFieldValue(fieldString, v);

                fieldString = new CSQLFieldString("lx");
                CSQLFloatValue value = new CSQLFloatValue(CSQLType.createFloat(8));
                value.setFloatValue(query.getLocationXAt(comp));
                insert.addFieldValue(fieldString, value);

                fieldString = new CSQLFieldString("ly");
                value = new CSQLFloatValue(CSQLType.createFloat(8));
                value.setFloatValue(query.getLocationYAt(comp));
                insert.addFieldValue(fieldString, value);

                fieldString = new CSQLFieldString("lz");
                value = new CSQLFloatValue(CSQLType.createFloat(8));
                value.setFloatValue(query.getLocationZAt(comp));
                insert.addFieldValue(fieldString, value);

                fieldString = new CSQLFieldString(TIMELINE_ID);
                v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                if (timeStampId != null) {
                    v.setValue(timeStampId);
                } else {
                    v.setValue("scenarioX00000000");
                }
                insert.addFieldValue(fieldString, v);


                ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
            }
        }

        exportQueryAnnotationColor(annotation);

    }

    /**
     * Pins store their media and their colour row; their status, classification and relations are
     * written by the header and relation writers.
     */
    private void exportAnnotationPin(CAnnotation annotation) throws Exception {
        CPinAnnotationObject pin = annotation.getPinAnnotation();
        if (pin == null) {
            return;
        }

        exportPinMedia(annotation);

        exportPinAnnotationColor(annotation);

    }

    /**
     * Stores each media item as a blob row paired with its media type. Nothing is written when
     * either list is null or empty. mediaTypes is indexed in step with mediaBytes, so it must hold
     * at least as many entries as there are media items.
     */
    private void exportPinMedia(CAnnotation annotation) throws Exception {
        CPinAnnotationObject pinAnnotation = annotation.getPinAnnotation();
        if (pinAnnotation == null){
            return;
        }

        ArrayList<byte[]> mediaBytes = pinAnnotation.getMedia();
        if (mediaBytes == null || mediaBytes.size() == 0){
            return;
        }

        ArrayList<String> mediaTypes = pinAnnotation.getMediaTypes();
        if (mediaTypes == null || mediaTypes.size() == 0){
            return;
        }

        CSQLTableName tableName = new CSQLTableName("annotation_pins_media", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(tableName);

            CSQLCreateTableField field
                    = new CSQLCreateTableField("id", CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field
                    = new CSQLCreateTableField("media_type", CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field
                    = new CSQLCreateTableField("media", CSQLType.createBlob(), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            IViewComposer myComposer = (IViewComposer) viewComposer.getObject();
            viewTable = myComposer.createTable("annotation_properties", viewDef);

            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }

            CSQLCreateIndex index = new CSQLCreateIndex("annotation_pins_media_timeline_id_index", viewTable);
            CSQLField f = viewTable.getSQLField("timeline_id");
            index.addField(f);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
        }

        // Each item is sent as its own batch statement with a single parameter row.
        for ( int i = 0; i < mediaBytes.size(); i++){

            byte[] media = mediaBytes.get(i);
            String mediaType = mediaTypes.get(i);

            CSQLInsert insert = new CSQLInsert(viewTable);
            // The placeholders are added in the order id, media_type, media, timeline, and the
            // parameter row below fills indexes 0 to 3 in that same order.
            insert.addFieldValue(viewTable.getSQLField("id"), new CSQLPlaceholderValue());
            insert.addFieldValue(viewTable.getSQLField("media_type"), new CSQLPlaceholderValue());
            insert.addFieldValue(viewTable.getSQLField("media"), new CSQLPlaceholderValue());
            insert.addFieldValue(viewTable.getSQLField(TIMELINE_ID), new CSQLPlaceholderValue());

            // Builds an Object[1][n] array, where n is the table's column count, to receive the
            // single parameter row.
            int[] dims1 = {1, viewTable.getSQLFields().length};
            Object[][] values = (Object[][]) Array.newInstance(Object.class, dims1);

            ArrayList<Object[]> objList = new ArrayList<>();

            Object[] obj = new Object[viewTable.getSQLFields().length];
            obj[0] = annotation.getId();
            obj[1] = mediaType;
            obj[2] = media;
            obj[3] = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
            if(obj[3]==null)
                obj[3] = "scenarioX00000000";
            
            objList.add(obj);

            // The list holds one row and values has length one, so toArray copies the row into
            // values instead of allocating a new array.
            objList.toArray(values);
            CSQLBatchStatement statement = new CSQLBatchStatement(insert);
            statement.setParams(values);

            ((IDBEngine) dbEngine.getObject()).executeUpdate(statement);

        }
    }

    /**
     * Writes the annotation's colour as a project_visual_properties row keyed by class id and
     * annotation id. Unlike the other writers it never creates the table; a CViewException only
     * skips the timeline registration.
     */
    private void exportAnnotationColor(CAnnotation annotation) throws Exception {

        if (annotation == null) {
            return;
        }
        CSQLTableName tableName = new CSQLTableName("project_visual_properties", false);
        CSQLTable viewTable = null;

        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_visual_properties", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
        }

        CSQLInsert insert = new CSQLInsert(viewTable);
        CSQLFieldString fieldString = new CSQLFieldString("class");
        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(annotation.getClassId());
        insert.addFieldValue(fieldString, v);

        fieldString = new CSQLFieldString("component");
        v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(String.valueOf(annotation.getId()));
        insert.addFieldValue(fieldString, v);


        fieldString = new CSQLFieldString("color");
        CSQLIntegerValue cv = new CSQLIntegerValue(CSQLType.createInteger());
        // The colour is stored as the integer from getColorId. On load, 0 is ignored and
        // DEFAULT_RED_COLOR_ID becomes a fixed red colour.
        cv.setIntValue(annotation.getColor().getColorId());
        insert.addFieldValue(fieldString, cv);

        CSQLFieldString fieldString2 = new CSQLFieldString(TIMELINE_ID);
        CSQLVarcharValue v2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timeStampId != null) {
            v2.setValue(timeStampId);
        } else {
            v2.setValue("scenarioX00000000");
        }
        insert.addFieldValue(fieldString2, v2);

        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
    }

    /**
     * Same colour row as exportAnnotationColor, but written only for pins.
     */
    private void exportPinAnnotationColor(CAnnotation annotation) throws Exception {

        if (annotation.getPinAnnotation() == null) {
            return;
        }
        CSQLTableName tableName = new CSQLTableName("project_visual_properties", false);
        CSQLTable viewTable = null;

        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_visual_properties", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
        }

        CSQLInsert insert = new CSQLInsert(viewTable);
        CSQLFieldString fieldString = new CSQLFieldString("class");
        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(annotation.getClassId());
        insert.addFieldValue(fieldString, v);

        fieldString = new CSQLFieldString("component");
        v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(String.valueOf(annotation.getId()));
        insert.addFieldValue(fieldString, v);


        fieldString = new CSQLFieldString("color");
        CSQLIntegerValue cv = new CSQLIntegerValue(CSQLType.createInteger());
        cv.setIntValue(annotation.getColor().getColorId());
        insert.addFieldValue(fieldString, cv);

        CSQLFieldString fieldString2 = new CSQLFieldString(TIMELINE_ID);
        CSQLVarcharValue v2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timeStampId != null) {
            v2.setValue(timeStampId);
        } else {
            v2.setValue("scenarioX00000000");
        }
        insert.addFieldValue(fieldString2, v2);

        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
    }

    /**
     * Same colour row as exportAnnotationColor, but written only for query annotations.
     */
    private void exportQueryAnnotationColor(CAnnotation annotation) throws Exception {

        if (annotation.getQueryAnnotation() == null) {
            return;
        }
        CSQLTableName tableName = new CSQLTableName("project_visual_properties", false);
        CSQLTable viewTable = null;

        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_visual_properties", tableName);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
        } catch (CViewException e) {
        }

        CSQLInsert insert = new CSQLInsert(viewTable);
        CSQLFieldString fieldString = new CSQLFieldString("class");
        CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(annotation.getClassId());
        insert.addFieldValue(fieldString, v);

        fieldString = new CSQLFieldString("component");
        v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        v.setVarcharValue(String.valueOf(annotation.getId()));
        insert.addFieldValue(fieldString, v);


        fieldString = new CSQLFieldString("color");
        CSQLIntegerValue cv = new CSQLIntegerValue(CSQLType.createInteger());
        cv.setIntValue(annotation.getColor().getColorId());
        insert.addFieldValue(fieldString, cv);

        CSQLFieldString fieldString2 = new CSQLFieldString(TIMELINE_ID);
        CSQLVarcharValue v2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
        String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
        if (timeStampId != null) {
            v2.setValue(timeStampId);
        } else {
            v2.setValue("scenarioX00000000");
        }
        insert.addFieldValue(fieldString2, v2);

        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
    }

    /**
     * Rebuilds redline polylines for annotations already present in the map. A table that cannot
     * be found means there are no redlines, and rows whose id is not in the map are ignored.
     */
    private void loadAnnotationsRedlines(HashMap<String, CAnnotation> list) throws Exception {
        CSQLTableName tableName = new CSQLTableName("annotation_redlines", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_redlines", tableName);
        } catch (Exception e) {
            return;
        }
        CSQLSelect select = new CSQLSelect();
        select.addFrom(viewTable);
        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }
        // Columns are read by position in creation order: id, stroke, order, x, y, z. Adding a
        // column ahead of these would shift every index.
        while (result.next()) {
            String id = result.getString(1);
            int stroke = result.getInt(2);
            int order = result.getInt(3);
            Float x = result.getFloat(4);
            Float y = result.getFloat(5);
            Float z = result.getFloat(6);
            CAnnotation annotation = list.get(id);
            if (annotation != null) {
                CRedLinesObject redlines = annotation.getRedLines();
                if (annotation.getRedLines() == null) {
                    redlines = new CRedLinesObject();
                    annotation.setRedLines(redlines);
                }
                // Lines are added until the stroke index exists. For example, a first row with
                // stroke 2 on an annotation with no redlines adds three lines, of which indexes 0
                // and 1 stay empty unless rows for them follow.
                while (redlines.getLines().size() <= stroke) {
                    redlines.addLine();
                }
                // The stored order is passed with each vertex, so the vertex's index within its
                // line is taken from the column rather than from the order in which rows arrive.
                redlines.getLines().get(stroke).putVertex(order, new CVector3f(x, y, z));
            }
        }
        result.close();
    }

    /**
     * Returns a random UUID with its hyphens removed, giving 32 hexadecimal characters.
     */
    @Override
    public String getNewAnnotationId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Selects MAX of the named column over the whole table and returns the first value read, or -1
     * when the query yields no row.
     */
    protected int getMaxId(CSQLTable table, String int_id) throws Exception {
        int max_id;
        CSQLField field = table.getSQLField(int_id);

        // create function
        CSQLMaxFunction function = new CSQLMaxFunction(new CSQLFieldExpression(field));

        // create select from table
        CSQLSelect select = new CSQLSelect();

        // add function to select
        select.addSelectExpresssion(new CSQLFunctionExpression(function));

        // add table to select
        select.addFrom(table);

        IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(select);

        if (rs.next()) {
            max_id = rs.getInt(1);
        } else {
            max_id = -1;
        }

        rs.close();

        return max_id;
    }

    /**
     * Builds the annotation map from the header table, then runs the remaining loaders against it.
     * A missing annotation_properties table throws CViewException to the caller, and a null result
     * set makes this return null rather than an empty map.
     */
    private HashMap<String, CAnnotation> loadHeaderAnnotations()
            throws Exception {
        HashMap<String, CAnnotation> list = new HashMap<String, CAnnotation>();
        CSQLSelect select = new CSQLSelect();

        CSQLTableName tableName = new CSQLTableName("annotation_properties", false);
        select.addFrom(((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tableName));

        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return null;

        }

        try {
        // Columns are read by position in the order exportAnnotation creates them: id, type,
        // author, summary, text, status, classification. Extra-property columns follow and are not
        // read.
        while (result.next()) {
            String id = result.getString(1);
            String type = result.getString(2);
            String author = result.getString(3);
            String summary = result.getString(4);
            String text = result.getString(5);
            String status = result.getString(6);
            String classification = result.getString(7);
            CAnnotation annotation = new CAnnotation(id);
            annotation.setClassId(CLASS_ANNOTATION);
            annotation.setAuthor(author);
            annotation.setSummary(summary);
            // Entries go into the map before their sub-objects are loaded, because
            // loadQueryAnnotation and loadPinAnnotationDetails find the annotation by id in that
            // map.
            list.put(annotation.getId(), annotation);
            // The type string chooses which sub-object is rebuilt. TYPE_VARIOUS or any unknown
            // type leaves the annotation with only its header fields.
            if (type.equalsIgnoreCase(TYPE_COMMENT)) {
                CCommentObject comment = new CCommentObject(text);
                // A placeholder size; loadDetailAnnotations overwrites it when a detail row exists
                // for this id.
                comment.setSize(1);
                annotation.setComment(comment);
            } else if (type.equalsIgnoreCase(TYPE_LABEL)) {
                CLabelObject label = new CLabelObject();
                label.setText(text);
                annotation.setLabel(label);
            } else if (type.equalsIgnoreCase(TYPE_QUERY)) {
                CQueryAnnotationObject queryObj = new CQueryAnnotationObject();
                annotation.setQueryAnnotation(queryObj);
                // Runs its own query while the header result set is still open, once for each
                // query-type row.
                loadQueryAnnotation(list, id);
            } else if (type.equalsIgnoreCase(TYPE_PIN)) {
                CPinAnnotationObject pinObj = new CPinAnnotationObject();
                pinObj.setDescription(text);
                pinObj.setClassification(classification);
                annotation.setPinAnnotation(pinObj);
                // Also runs per row while the header results are open, and reads status,
                // classification and media for this pin.
                loadPinAnnotationDetails(list, id);
            }
        }
        } finally {
            result.close();
        }

        // The remaining loaders depend on the sub-objects created above to decide where each row
        // goes, so they must run after the header pass; their order among themselves does not
        // matter.
        loadDetailAnnotations(list);

        loadAnnotationsDimensions(list);

        loadAnnotationsRelation(list);

        loadAnnotationsRedlines(list);

        loadAnnotationsVisualProperties(list);

        return list;
    }

    /**
     * Attaches stored targets to labels, comments and pins. Rows whose component is not a loaded
     * annotation are ignored, and rows for query annotations fall through every branch because
     * their targets come from annotation_queries.
     */
    private void loadAnnotationsRelation(HashMap<String, CAnnotation> list) throws Exception {
        CSQLTableName tableName = new CSQLTableName("annotation_relations", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_relations", tableName);
        } catch (Exception e) {
            return;
        }
        CSQLSelect select = new CSQLSelect();
        select.addFrom(viewTable);
        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }
        while (result.next()) {
            String nameclass = result.getString(1);
            String component = result.getString(2);
            String relation = result.getString(3);
            String relatedclass = result.getString(4);
            String relatedcomponent = result.getString(5);
            // Relation rows store the owning annotation's id in "component", so that is the lookup
            // key into the map.
            CAnnotation annotation = list.get(component);
            if (annotation != null) {
                // A label keeps a single target; with several rows for one label, the last row
                // read wins.
                if (annotation.getLabel() != null) {
                    annotation.getLabel().setActsOn(relatedclass, relatedcomponent);
                } else if (annotation.getComment() != null) {
                    CCommentObject comment = annotation.getComment();
                    // Comments and pins accumulate one instance relation per row, linking the
                    // annotation class and its component id to the target, with the stored
                    // relation name as its type.
                    C3DInstanceRelation rel = new C3DInstanceRelation(CLASS_ANNOTATION, annotation.getComponentId(), relatedclass, relatedcomponent);
                    rel.setType(relation);
                    comment.addObjectHeader(rel);
                } else if (annotation.getPinAnnotation() != null) {
                    CPinAnnotationObject pinObj = annotation.getPinAnnotation();
                    C3DInstanceRelation rel = new C3DInstanceRelation(CLASS_ANNOTATION, annotation.getComponentId(), relatedclass, relatedcomponent);
                    rel.setType(relation);
                    pinObj.addObjectHeader(rel);
                }
            }
        }
        result.close();
    }

    /**
     * Applies the location, second triple, size and alpha from annotation_details. Unlike the
     * other bulk loaders, a missing table is not caught here and throws to the caller.
     */
    private void loadDetailAnnotations(HashMap<String, CAnnotation> list) throws Exception {
        CSQLSelect select = new CSQLSelect();

        CSQLTableName tableName = new CSQLTableName("annotation_details", false);
        select.addFrom(((IViewComposer) viewComposer.getObject()).handleTable("annotation_details", tableName));

        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }

        while (result.next()) {
            String id = result.getString(1);
            Float lx = result.getFloat(2);
            Float ly = result.getFloat(3);
            Float lz = result.getFloat(4);
            Float rx = result.getFloat(5);
            Float ry = result.getFloat(6);
            Float rz = result.getFloat(7);
            int size = result.getInt(8);
            // Read first as a string so that a NULL in the column can be told apart from a stored
            // number before getFloat is called.
            String sizefStr = result.getString(9);
            Float sizef;
            CAnnotation annotation = list.get(id);
            if (annotation == null) {
                continue;
            }
            // A NULL sizef marks a row from the older layout: the annotation is flagged as using
            // the old system and its alpha is set to -1.
            if( sizefStr == null ){
                annotation.setOldAnnotationSystem(true);
                sizef = -1f;
            }
            else {
                sizef = result.getFloat(9);
                annotation.setAlphaNeedsUpdate(false);
                annotation.setOldAnnotationSystem(false);
                // Values of 1.0 or more are sizes written by the older layout. For example, sizef
                // 12.0 becomes size 12 with alpha -1, while 0.4 is kept as alpha 0.4 and the
                // integer size column is used as it is.
                if (sizef >= 1.0) {
                    size = (int) sizef.floatValue();
                    annotation.setOldAnnotationSystem(true);
                    sizef = -1.0f;
                }
            }
            if (annotation != null) {
                // The second triple is applied by type: a comment's right vector, a label's own
                // location, or a query's direction. Pins and plain annotations use only the
                // location.
                annotation.setLocation(new CVector3f(lx, ly, lz));
                if (annotation.getComment() != null) {
                    annotation.setRight(new float[]{rx, ry, rz});
                } else if (annotation.getLabel() != null) {
                    annotation.getLabel().setLocation(new CVector3f(rx, ry, rz));
                } else if (annotation.getQueryAnnotation() != null) {
                    annotation.getQueryAnnotation().setDirection(new CVector3f(rx, ry, rz));
                }

                // Pins receive size and alpha here but no second triple, which matches the writer,
                // since for pins it stored a copy of the location.
                if (annotation.getComment() != null) {
                    annotation.getComment().setSize(size);
                    annotation.getComment().setAlpha(sizef);
                } else if (annotation.getLabel() != null) {
                    annotation.getLabel().setSize(size);
                    annotation.getLabel().setAlpha(sizef);
                } else if (annotation.getQueryAnnotation() != null) {
                    annotation.getQueryAnnotation().setSize(size);
                    annotation.getQueryAnnotation().setAlpha(sizef);
                }
                else if (annotation.getPinAnnotation() != null) {
                    annotation.getPinAnnotation().setSize(size);
                    annotation.getPinAnnotation().setAlpha(sizef);
                }
            }
        }
        result.close();
    }

    /**
     * Loads the per-component rows of one query annotation. It does nothing when the id is not in
     * the map or has no query sub-object, and a missing annotation_queries table throws.
     */
    private void loadQueryAnnotation(HashMap<String, CAnnotation> list, String id) throws Exception {

        CAnnotation annotation = list.get(id);
        if (annotation == null || annotation.getQueryAnnotation() == null) {
            return;
        }

        CSQLSelect select = new CSQLSelect();

        CSQLTableName tableName = new CSQLTableName("annotation_queries", false);
        select.addFrom(((IViewComposer) viewComposer.getObject()).handleTable("annotation_queries", tableName));

        CSQLFieldExpression cmpExprField1 = new CSQLFieldExpression(new CSQLFieldString("id"));
        CSQLVarcharValue sqlvalid = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        sqlvalid.setValue(id);
        CSQLConstantExpression cmpExprValue1 = new CSQLConstantExpression(sqlvalid);

        CSQLCompareConstraint cmpConstrId = new CSQLCompareConstraint(cmpExprField1, CSQLComparisonOperator.EQUALS, cmpExprValue1);
        select.setWhere(cmpConstrId);
        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }

        // Height and class id are overwritten on every row, so the last row read decides them.
        // Each row adds one component with its caption and location.
        while (result.next()) {
            int height = result.getInt("text_height");
            String caption = result.getString("label_caption");
            String relatedclass = result.getString("relatedclass");
            String relatedcomponent = result.getString("relatedcomponent");
            Float lx = result.getFloat("lx");
            Float ly = result.getFloat("ly");
            Float lz = result.getFloat("lz");
            CQueryAnnotationObject query = annotation.getQueryAnnotation();
            query.setHeight(height);
            query.setClassId(relatedclass);
            query.addObjProps(relatedcomponent, caption, new CVector3f(lx, ly, lz));
        }
        result.close();
    }

    /**
     * Reloads the pin's status and classification from its header row, then its media. A missing
     * annotation_pins_media table ends the load, leaving the media fields as they were.
     */
    private void loadPinAnnotationDetails(HashMap<String, CAnnotation> list, String id) throws Exception {
        CAnnotation annotation = list.get(id);
        if (annotation == null || annotation.getPinAnnotation() == null) {
            return;
        }

        CPinAnnotationObject pin = annotation.getPinAnnotation();
        CSQLSelect select = new CSQLSelect();

        CSQLTableName tableName = new CSQLTableName("annotation_properties", false);
        select.addFrom(((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", tableName));

        CSQLFieldExpression cmpExprField1 = new CSQLFieldExpression(new CSQLFieldString("id"));
        CSQLVarcharValue sqlvalid = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
        sqlvalid.setValue(id);
        CSQLConstantExpression cmpExprValue1 = new CSQLConstantExpression(sqlvalid);

        CSQLCompareConstraint cmpConstrId = new CSQLCompareConstraint(cmpExprField1, CSQLComparisonOperator.EQUALS, cmpExprValue1);
        select.setWhere(cmpConstrId);
        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }

        // With several header rows sharing an id, the last row's status and classification win.
        while (result.next()) {
            String status = result.getString("status");
            String classification = result.getString("classification");
            pin.setClassification(classification);
            pin.setStatus(status);
        }
        result.close();

        // Get Media
        CSQLSelect mSelect = new CSQLSelect();
        CSQLTableName mTableName = new CSQLTableName("annotation_pins_media", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_pins_media", mTableName);
        } catch (CViewException e) {
            return;
        }
        mSelect.addFrom(viewTable);
        // The same id constraint built for the header query is reused for the media query, since
        // both tables key rows on "id".
        mSelect.setWhere(cmpConstrId);

        IResultSet mResult = ((IDBEngine) dbEngine.getObject()).executeQuery(mSelect);
        if (mResult == null) {
            return;
        }

        // The two lists are filled in step, so index i of mediaTypes describes index i of media,
        // in the order the rows are returned.
        ArrayList<String> mediaTypes = new ArrayList<>();
        ArrayList<byte[]> media = new ArrayList<>();

        while (mResult.next()) {
           
            String mediaType = mResult.getString("media_type");
            byte[] mediaByte = mResult.getBytes("media");
            mediaTypes.add(mediaType);
            media.add(mediaByte);
        }

        // The media lists are replaced even when no rows matched, so the pin gets two empty lists.
        pin.setMedia(media);
        pin.setMediaTypes(mediaTypes);
        mResult.close();
    }

    /**
     * Applies stored colours to loaded annotations. Only rows whose first column equals
     * "Annotation" are read, and a table that cannot be found leaves every colour unchanged.
     */
    private void loadAnnotationsVisualProperties(HashMap<String, CAnnotation> list) throws Exception {
        CSQLTableName tableName = new CSQLTableName("project_visual_properties", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_visual_properties", tableName);
        } catch (Exception e) {
            return;
        }

        CSQLField[] fields = viewTable.getSQLFields();
        CSQLVarcharValue sqlval = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE), "Annotation");
        CSQLSelect select = new CSQLSelect();
        select.addFrom(viewTable);

        // The filter uses the first column of the table, which relies on "class" being that
        // table's first column.
        CSQLFieldExpression cmpExprField1 = new CSQLFieldExpression(fields[0]);

        CSQLConstantExpression cmpExprValue = new CSQLConstantExpression(sqlval);

        CSQLCompareConstraint c1 = new CSQLCompareConstraint(cmpExprField1, CSQLComparisonOperator.EQUALS, cmpExprValue);
        select.setWhere(c1);

        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }

        while (result.next()) {
            // Reads component and colour by position, as columns 2 and 3.
            String component = result.getString(2);
            int color = result.getInt(3);
            CAnnotation annotation = list.get(component);
            if (annotation != null) {
                // A stored colour of zero is skipped, so the annotation keeps whatever colour it
                // was constructed with.
                if (color == 0x000) {
                    continue;
                }
                if (color == DEFAULT_RED_COLOR_ID) {
                    annotation.setColor(new CColor3f(1f, 0f, 0f, 0f));
                } else {
                    annotation.setColor(new CColor3f(color));
                }
            }
        }
        result.close();
    }

    /**
     * Recreates dimension objects from their stored endpoints. A table that cannot be found means
     * there are no dimensions.
     */
    private void loadAnnotationsDimensions(HashMap<String, CAnnotation> map) throws Exception {
        CSQLTableName tableName = new CSQLTableName("annotation_dimensions", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_dimensions", tableName);
        } catch (Exception e) {
            return;
        }
        CSQLSelect select = new CSQLSelect();
        select.addFrom(viewTable);
        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return;
        }
        while (result.next()) {
            String id = result.getString(1);
            // Column 2 holds the stored length and is skipped, because the dimension is rebuilt
            // from columns 3 to 8 alone.
            Float x1 = result.getFloat(3);
            Float y1 = result.getFloat(4);
            Float z1 = result.getFloat(5);
            Float x2 = result.getFloat(6);
            Float y2 = result.getFloat(7);
            Float z2 = result.getFloat(8);

            CAnnotation annotation = map.get(id);
            if (annotation != null) {
                annotation.setDimension(new CDimensionObject(new CVector3f(x1, y1, z1), new CVector3f(x2, y2, z2)));
            }
        }
        result.close();
    }

    /**
     * Lists the names of the extra property columns, meaning every column of the table found here
     * that isSystemField does not reserve. It returns null both when the table cannot be found and
     * when no extra column exists, never an empty array.
     */
    @Override
    public String[] getAdditionalPropertiesList() throws Exception {
        CSQLTableName annot_prop = new CSQLTableName("annotation_properties", false);
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_visual_properties", annot_prop);
        } catch (Exception e) {
            return null;
        }
        ArrayList<String> propertiesFields = new ArrayList<>();
        CSQLField[] colFields = viewTable.getSQLFields();
        for (CSQLField aField : colFields) {
            if (!isSystemField(aField)) {
                propertiesFields.add(aField.getName());
            }
        }

        if (propertiesFields.isEmpty()) {
            return null;
        }

        String[] propsList = new String[propertiesFields.size()];
        propertiesFields.toArray(propsList);
        return propsList;
    }

    /**
     * Reserves the fixed header columns, matched ignoring case. For example, "Status" and
     * "TIMELINE_ID" are reserved, while "DueDate" is treated as an extra property.
     */
    private boolean isSystemField(CSQLField aField) {
        String name = aField.getName();
        if (name.equalsIgnoreCase("id")) {
            return true;
        }
        if (name.equalsIgnoreCase("classification")) {
            return true;
        }
        if (name.equalsIgnoreCase("type")) {
            return true;
        }
        if (name.equalsIgnoreCase("author")) {
            return true;
        }
        if (name.equalsIgnoreCase("summary")) {
            return true;
        }
        if (name.equalsIgnoreCase("text")) {
            return true;
        }
        if (name.equalsIgnoreCase("status")) {
            return true;
        }
        if (name.equalsIgnoreCase(TIMELINE_ID)) {
            return true;
        }
        return false;
    }

    /**
     * Compares names ignoring case, so a field stripped to "duedate" matches an existing "DueDate"
     * column and no second column is added.
     */
    private boolean fieldInList(CSQLField[] columns, String key) {
        for (CSQLField aField : columns) {
            String name = aField.getName();
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each trimmed value of fieldClass to a caption built from propsField. The query selects
     * exactly two columns, so the loop below runs once per row and the caption is column 2
     * trimmed. When several rows share a key, the last row's caption wins; a null result set
     * returns null.
     */
    @Override
    public HashMap<String, String> computeAnnotationCaptions(CSQLView view, CSQLField fieldClass, CSQLConstraint filter, String propsField) throws Exception {

        CSQLSelect select = new CSQLSelect();

        select.addSelectExpresssion(new CSQLFieldExpression(fieldClass));

        CSQLField colProps = view.getSQLField(propsField);
        CSQLFieldExpression colExpr = new CSQLFieldExpression(colProps);
        select.addSelectExpresssion(colExpr);

        select.addFrom(view);
        if (filter != null) {
            select.setWhere(filter);
        }
        IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
        if (result == null) {
            return null;
        }

        // The caption loop starts at column 2 and joins the remaining columns with single spaces.
        // With the two selected columns, a row (" C1 ", "Pump ") gives the entry "C1" → "Pump".
        int cols = result.getMetaData().getColumnCount();
        HashMap<String, String> dataList = new HashMap<>();
        while (result.next()) {
            String comp = result.getString(fieldClass.getName());
            String caption = "";
            for (int i = 2; i <= cols; i++) {
                caption = caption.equalsIgnoreCase("") ? caption + result.getString(i) : caption + " " + result.getString(i);
                caption = caption.trim();
                comp = comp.trim();
                dataList.put(comp, caption);
            }
        }
        result.close();
        return dataList;
    }
    
    /**
     * Updates a pin's classification and status in its header row and appends new media rows.
     * Existing media rows are not removed, so each call adds to them. Every exception, including a
     * missing annotation_properties table, is caught and printed, so the caller never learns of a
     * failure.
     */
    @Override
    public void editPinAnnotation(String componentId, String classification, String status, ArrayList<byte[]> media, ArrayList<String> mediaTypes) {
        //this method should update the information of the annotation pin via the component ID
        //classification, status and media are currently editable for a pin
        
        CSQLTableName nTableName = new CSQLTableName("annotation_properties", false);
        CSQLTableName nTableName2 = new CSQLTableName("annotation_pins_media", false);
        
        try
        {
            CSQLTable viewTable1 = ((IViewComposer) viewComposer.getObject()).handleTable(nTableName.getTableName(), nTableName);
            
           CSQLUpdate update = new CSQLUpdate(viewTable1);
           // The header row is matched on id = componentId, so callers pass the annotation id
           // here.
           update.setWhereClause(new CSQLCompareConstraint(new CSQLFieldExpression(viewTable1.getSQLField("id")), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE), componentId))));
           update.addFieldExpression(viewTable1.getSQLField("classification"), new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE), classification)));
           update.addFieldExpression(viewTable1.getSQLField("status"), new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE), status)));
           ((IDBEngine) dbEngine.getObject()).executeUpdate(update);
         
        
        // When no media is given, only the header update is done and the table is never touched.
        if (media == null || media.size() == 0){
            return;
        }
        CSQLTable viewTable = null;
        try {
            viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_properties", nTableName2);
           
        } catch (CViewException e) {
            CSQLCreateTable viewDef = new CSQLCreateTable(nTableName2);

            CSQLCreateTableField field = new CSQLCreateTableField("id", CSQLType.createVarChar(ID_CHAR_SIZE), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("media_type", CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            field = new CSQLCreateTableField("media", CSQLType.createBlob(), false, null);
            viewDef.addField(field);
            
            field = new CSQLCreateTableField(TIMELINE_ID,
                    CSQLType.createVarChar(100), false, null);
            viewDef.addField(field);

            viewTable = ((IViewComposer) viewComposer.getObject()).createTable("annotation_properties", viewDef);
            if (projectTimelineController != null) {
                ((IProjectTimelineController) projectTimelineController.getObject()).register(
                        viewTable.getName(), TIMELINE_ID);
            }
              CSQLCreateIndex index = new CSQLCreateIndex("annotation_pins_media_timeline_id_index", viewTable);
              CSQLField f = viewTable.getSQLField("timeline_id");
              index.addField(f);
              ((IDBEngine) dbEngine.getObject()).executeUpdate(index);
            
        }

        // mediaTypes is indexed in step with media, so it must hold at least as many entries. Each
        // item is written as its own single-row batch, in the same placeholder order as
        // exportPinMedia.
        for ( int i = 0; i < media.size(); i++){
            
            byte[] media2 = media.get(i);
            String mediaType = mediaTypes.get(i);
            CSQLInsert insert2 = new CSQLInsert(viewTable);
            insert2.addFieldValue(viewTable.getSQLField("id"), new CSQLPlaceholderValue());

            insert2.addFieldValue(viewTable.getSQLField("media_type"), new CSQLPlaceholderValue());

            insert2.addFieldValue(viewTable.getSQLField("media"), new CSQLPlaceholderValue());

            insert2.addFieldValue(viewTable.getSQLField(TIMELINE_ID), new CSQLPlaceholderValue());

            int[] dims1 = {1, viewTable.getSQLFields().length};
            Object[][] values2 = (Object[][]) Array.newInstance(Object.class, dims1);

            ArrayList<Object[]> objList2 = new ArrayList<>();

            Object[] obj2 = new Object[viewTable.getSQLFields().length];
            obj2[0] = componentId;
            obj2[1] = mediaType;
            obj2[2] = media2;
            ((ITimelineManager) timelineManager.getObject()).getTimelineId();
            obj2[3] = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
            if(obj2[3]==null)
                obj2[3] = "scenarioX00000000";
            
            objList2.add(obj2);

            objList2.toArray(values2);
            CSQLBatchStatement statement = new CSQLBatchStatement(insert2);
            statement.setParams(values2);

            ((IDBEngine) dbEngine.getObject()).executeUpdate(statement);
        }

        }
        
        catch (Exception e)
        {
            // The stack trace is the only record of a failure; none of the writes done before the
            // failure are undone.
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces the stored relation rows of a comment or pin with one row per current object.
     * Labels, query annotations and sub-objects whose object list is null leave the table
     * unchanged. A missing annotation_relations table throws to the caller.
     */
    @Override
    public void editRelatedObjects(CAnnotation annotation) throws Exception
    {
        if ( annotation == null){
            return;
        }
        CSQLTableName tableName = new CSQLTableName("annotation_relations", false);
        CSQLTable viewTable = ((IViewComposer) viewComposer.getObject()).handleTable("annotation_relations", tableName);
        if (projectTimelineController != null) {
            ((IProjectTimelineController) projectTimelineController.getObject()).register(
                    viewTable.getName(), TIMELINE_ID);
        }
        // replace the stored relations with the current related objects
        ArrayList<CComponent> objects = null;
        if (annotation.getComment() != null) {
            objects = annotation.getComment().getObjects();
        }
        else if (annotation.getPinAnnotation() != null) {
            objects = annotation.getPinAnnotation().getObjects();
        }
        
        if (objects != null){
            // All rows whose component equals the annotation id are deleted first, including rows
            // that came from instance relations. An empty object list therefore clears every
            // stored target.
            CSQLDelete del = new CSQLDelete();
            del.setTable(viewTable);
            CSQLFieldString fieldString = new CSQLFieldString("component");
            CSQLFieldExpression cmpExpression = new CSQLFieldExpression(fieldString);
            CSQLVarcharValue val = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
            val.setValue(annotation.getId());
            CSQLConstantExpression cReferenceId = new CSQLConstantExpression(val);
            CSQLCompareConstraint cmpConstr = new CSQLCompareConstraint(cmpExpression, CSQLComparisonOperator.EQUALS, cReferenceId);
            del.setWhereClause(cmpConstr);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(del);
            // Each inserted row has the same layout as the rows written by
            // exportAnnotationRelations, so loadAnnotationsRelation reads both the same way.
            if (objects != null && objects.size() != 0) {
                for (CComponent item : objects) {
                    CSQLInsert insert = new CSQLInsert(viewTable);

                    CSQLFieldString fieldString2 = new CSQLFieldString("class");
                    CSQLVarcharValue v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue(CLASS_ANNOTATION);
                    insert.addFieldValue(fieldString2, v);

                    fieldString2 = new CSQLFieldString("component");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(ID_CHAR_SIZE));
                    v.setVarcharValue(annotation.getId());
                    insert.addFieldValue(fieldString2, v);

                    fieldString2 = new CSQLFieldString("relationname");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    v.setVarcharValue("annotates");
                    insert.addFieldValue(fieldString2, v);

                    fieldString2 = new CSQLFieldString("relatedclass");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(item.getClassId());
                    insert.addFieldValue(fieldString2, v);

                    fieldString2 = new CSQLFieldString("relatedcomponent");
                    v = new CSQLVarcharValue(CSQLType.createVarChar(300));
                    v.setVarcharValue(item.getComponentId());
                    insert.addFieldValue(fieldString2, v);

                    fieldString2 = new CSQLFieldString(TIMELINE_ID);
                    v = new CSQLVarcharValue(CSQLType.createVarChar(100));
                    String timeStampId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
                    if (timeStampId != null) {
                        v.setValue(timeStampId);
                    } else {
                        v.setValue("scenarioX00000000");
                    }
                    insert.addFieldValue(fieldString2, v);

                    ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                }
            }
        }
    }
}
