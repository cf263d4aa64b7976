/*
 * Keeps an in-memory record of the open project's settings and mirrors it to a two-column
 * property/value table named project_info in the project database. When the project manager
 * reports a project opened, it reads every row of that table, creating and seeding the table if
 * the read throws a CException. In player mode it then overlays fields from a project.info
 * properties file and notifies its own listeners. Closing a project drops the record, and setter
 * methods update the matching row and the record together. init must run before start, since start
 * and every later step use the collaborators that init looks up.
 */
package selveria.c3d.core.project;

import selveria.c3d.core.project.base.CProjectInfoManagerEvent;
import selveria.c3d.core.project.base.IProjectInfoManagerListener;

import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectInfo;
import com.selveria.c3d.core.project.IProjectInfoManager;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLDecimalValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The project info manager reads the project specific data from the project_info
 * table
 */
public class CProjectInfoManager extends CAppObject implements IProjectInfoManager {
    /**
     * Context wrappers for the collaborators, filled by init; each use calls getObject and casts
     * to the needed interface.
     */
    private IContextObject projectManager;
    private IContextObject dbEngine;
    private IContextObject viewComposer;
    private IContextObject resourceManager;
    private IContextObject exceptionManager;

    /**
     * Receivers of PROJECT_INFO_UPDATED events, called in the order they were added.
     */
    private ArrayList<IProjectInfoManagerListener> listeners;
    /**
     * Null until a project is opened and again after it is closed; getActiveProjectInfo then
     * returns null.
     */
    private CProjectInfoImpl currentProjectInfo;
    private static final String PROJECT_INFO_FILE_NAME = "project.info";

    /**
     * Set when a project is opened, either by resolving the existing table or by creating it; the
     * setters and resetCloudData build their statements on it.
     */
    private CSQLTable projectInfoTable = null;
    /**
     * True unless the reader's flavor attribute names something other than player; only then is
     * the project.info file read.
     */
    private boolean playerLaunched;

    public CProjectInfoManager() {
        super();
        listeners = new ArrayList<IProjectInfoManagerListener>();
    }

    /**
     * Looks up the five required collaborators in a fixed order and stops at the first missing
     * one, throwing a CObjectMissingException that carries its context name.
     */
    public void init() throws Exception {
        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("PROJECT_MANAGER");
            throw ex;
        }
        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB_ENGINE");
            throw ex;
        }
        viewComposer = getContextObject("VIEW_COMPOSER");
        if (viewComposer == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("VIEW_COMPOSER");
            throw ex;
        }
        resourceManager = getContextObject("RESOURCE_MANAGER");
        if (resourceManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("RESOURCE_MANAGER");
            throw ex;
        }
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
        if (exceptionManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("EXCEPTION_MANAGER");
            throw ex;
        }

        // A missing flavor attribute counts as player mode, the same as an explicit "player".
        String flavor = getCurrentReaderObject().getAttribute("flavor");
        if (flavor == null || flavor.equals("player")) {
            playerLaunched = true;
        }
    }

    /**
     * Hooks into the project manager so that opening and closing projects drives this object;
     * events other than opened and closed are ignored.
     */
    public void start() throws Exception {
        ((IProjectManager)projectManager.getObject()).addProjectManagerListener(new IProjectManagerListener() {
            public void projectEventFired(CProjectManagerEvent event) {
                int eventId = event.getType();
                switch (eventId) {
                // Database data is read first because it creates the record and sets the file id,
                // and the file path built next depends on both. Any failure is passed to the
                // exception manager instead of propagating to the project manager.
                case CProjectManagerEvent.PROJECT_OPENED:
                    try {
                        handleProjectInfoData(event);
                        handleProjectFileInfoData();
                    } catch (Exception e) {
                        ((IExceptionManager)exceptionManager.getObject()).throwException(e);
                    }
                    break;
                // Only the in-memory record is dropped; the table and projectInfoTable stay as
                // they are.
                case CProjectManagerEvent.PROJECT_CLOSED:
                    try {
                        currentProjectInfo = null;
                    } catch (Exception e) {
                        ((IExceptionManager)exceptionManager.getObject()).throwException(e);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Returns the active <i>IProjectInfo</i>
     * 
     * @return IProjectInfo the project info
     */
    public IProjectInfo getActiveProjectInfo() {
        // Re-reads only when a record exists but lacks a server id or project id and the table was
        // resolved earlier. With a full cloud link, or no record, the stored record is returned
        // unchanged. Errors during the read are dropped, and the record is returned as it stands.
        if (currentProjectInfo != null && !isValidCloudProject()) {
            // read server id and project id from DB
            if (projectInfoTable != null) {
                // The table is resolved again through the view composer on each read instead of
                // reusing the stored table.
                CSQLTableName projectInfoTableName = new CSQLTableName("project_info", false);
                try {
                    projectInfoTable = ((IViewComposer)viewComposer.getObject()).handleTable(
                            projectInfoTableName.getTableName(), projectInfoTableName);
                    CSQLSelect sel = new CSQLSelect(projectInfoTable);
                    CSQLCompareConstraint serverId = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                            CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
                                    new CSQLVarcharValue(CSQLType.createVarChar(200), "cloud.server_id")));
                    CSQLCompareConstraint projectId = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                            CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
                                    new CSQLVarcharValue(CSQLType.createVarChar(200), "cloud.project_id")));
                    // Selects only rows whose property is cloud.server_id or cloud.project_id.
                    // Each row found overwrites the matching field of the record.
                    sel.setWhere(new CSQLOrConstraint(serverId, projectId));
                    IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(sel);
                    if (rs != null) {
                        while (rs.next()) {
                            String propName = rs.getString("property");
                            String value = rs.getString("value");
                            if (propName.equals("cloud.server_id")) {
                                currentProjectInfo.setServerId(value);
                            }
                            if (propName.equals("cloud.project_id")) {
                                currentProjectInfo.setProjectId(value);
                            }
                            if (propName.equals("cas.user.class")) {
                                currentProjectInfo.addProperty("cas.user.class", value);
                            }
                            if (propName.equals("cas.group.class")) {
                                currentProjectInfo.addProperty("cas.group.class", value);
                            }

                        }
                        rs.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return currentProjectInfo;
    }

    /**
     * Writes value into the row whose property equals prop, then records it in the record's extra
     * properties. The update changes existing rows only; a property with no row gets no new one.
     * If any step throws, the error is dropped and the in-memory record is left unchanged.
     */
    public void setPropertyValue(String prop, String value) {
        try {
            CSQLUpdate up = new CSQLUpdate(projectInfoTable);
            CSQLFieldExpression field = new CSQLFieldExpression(projectInfoTable.getSQLField("property"));
            CSQLConstantExpression fVal = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(299),
                    prop));
            up.setWhereClause(new CSQLCompareConstraint(field, CSQLComparisonOperator.EQUALS, fVal));
            CSQLConstantExpression fVal1 = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(299),
                    value));
            up.addFieldExpression(projectInfoTable.getSQLField("value"), fVal1);
            ((IDBEngine)dbEngine.getObject()).executeUpdate(up);
            // Reached only after executeUpdate returned, so the record changes only when the
            // update did not throw.
            currentProjectInfo.addProperty(prop, value);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the cloud.server_id row and then the record; a failure is dropped and leaves the
     * record as it was.
     */
    public void setServerId(String serverId) {

        try {
            CSQLUpdate up = new CSQLUpdate(projectInfoTable);
            CSQLCompareConstraint serverIdConstrain = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
                            new CSQLVarcharValue(CSQLType.createVarChar(200), "cloud.server_id")));
            up.setWhereClause(serverIdConstrain);
            up.addFieldExpression(projectInfoTable.getSQLField("value"), new CSQLConstantExpression(
                    new CSQLVarcharValue(CSQLType.createVarChar(200), serverId)));
            ((IDBEngine)dbEngine.getObject()).executeUpdate(up);
            currentProjectInfo.setServerId(serverId);
        } catch (Exception e) {
        }

    }

    /**
     * Same as setServerId, but for the cloud.project_id row and the record's project id.
     */
    public void setProjectId(String projectId) {

        try {
            CSQLUpdate up = new CSQLUpdate(projectInfoTable);
            CSQLCompareConstraint projectIdConstrain = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
                            new CSQLVarcharValue(CSQLType.createVarChar(200), "cloud.project_id")));
            up.setWhereClause(projectIdConstrain);
            up.addFieldExpression(projectInfoTable.getSQLField("value"), new CSQLConstantExpression(
                    new CSQLVarcharValue(CSQLType.createVarChar(200), projectId)));
            ((IDBEngine)dbEngine.getObject()).executeUpdate(up);
            currentProjectInfo.setProjectId(projectId);
        } catch (Exception e) {
        }

    }

    /**
     * resets all cloud - related data (server, project)
     */
    public void resetCloudData() {
        // Deletes every row whose property is project_id, cloud.project_id or cloud.server_id,
        // then inserts fresh empty cloud.server_id and cloud.project_id rows. The result is
        // exactly one empty row for each cloud key, however many existed before.
        try {
            CSQLDelete delete = new CSQLDelete(projectInfoTable);
            CSQLCompareConstraint projectIdConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(
                            CSQLType.createVarChar(200), "project_id")));
            CSQLCompareConstraint projectIdConstraint2 = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(
                            CSQLType.createVarChar(200), "cloud.project_id")));
            CSQLCompareConstraint serverIdConstraint2 = new CSQLCompareConstraint(new CSQLFieldExpression(projectInfoTable.getSQLField("property")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(
                            CSQLType.createVarChar(200), "cloud.server_id")));
            // The OR constraints are nested, giving (project_id OR cloud.project_id) OR
            // cloud.server_id.
            CSQLOrConstraint orConstraint = new CSQLOrConstraint(projectIdConstraint, projectIdConstraint2);
            orConstraint = new CSQLOrConstraint(orConstraint, serverIdConstraint2);
            delete.setWhereClause(orConstraint);
            ((IDBEngine)dbEngine.getObject()).executeUpdate(delete);

            CSQLType charType = CSQLType.createVarChar(300);
            CSQLInsert insert2 = new CSQLInsert(projectInfoTable);
            insert2.addFieldValue(projectInfoTable.getSQLField("property"), new CSQLVarcharValue(charType,
                    "cloud.server_id"));
            insert2.addFieldValue(projectInfoTable.getSQLField("value"), new CSQLVarcharValue(charType, ""));
            ((IDBEngine)dbEngine.getObject()).executeUpdate(insert2);

            CSQLInsert insert3 = new CSQLInsert(projectInfoTable);
            insert3.addFieldValue(projectInfoTable.getSQLField("property"), new CSQLVarcharValue(charType,
                    "cloud.project_id"));
            insert3.addFieldValue(projectInfoTable.getSQLField("value"), new CSQLVarcharValue(charType, ""));
            ((IDBEngine)dbEngine.getObject()).executeUpdate(insert3);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // These lines sit outside the try block, so the record is cleared even when a database
        // step failed.
        currentProjectInfo.setServerId("");
        currentProjectInfo.setProjectId("");

    }

    /**
     * returns true if currently handled project is linked to a project on a
     * cloud server
     */
    public boolean isValidCloudProject() {
        // Both ids must be non-null and non-empty. For example, server "s1" with project "" gives
        // false, and so does any case with no record.
        return (currentProjectInfo != null && currentProjectInfo.getServerId() != null
                && currentProjectInfo.getServerId().length() > 0 && currentProjectInfo.getProjectId() != null && currentProjectInfo.getProjectId().length() > 0);
    }

    /**
     * reads the project.info file if this project was launched with the player
     */
    private void handleProjectFileInfoData() {
        // if this is the player project: read project.info file

        try {
            // The file is looked up under cloudprojects/<projectId>/<fileId>/project.info in local
            // storage, using the ids already set on the record.
            if (playerLaunched) {
                IFile projectFile = ((IResourceManager)resourceManager.getObject()).getFile("LOCAL_STORAGE://cloudprojects/" + currentProjectInfo.getProjectId()
                        + "/" + currentProjectInfo.getFileId() + "/" + PROJECT_INFO_FILE_NAME);
                Properties props = new Properties();
                InputStream fis = new FileInputStream(projectFile.getCanonicalPath().substring(8));

                props.load(fis);
                // Fields from the file overwrite the database values. Missing keys set the
                // matching field to null, except the revision number, which becomes 0.
                if (currentProjectInfo == null) {
                    currentProjectInfo = new CProjectInfoImpl();
                }
                currentProjectInfo.setFileId(props.getProperty("file.id"));
                currentProjectInfo.setFileName(props.getProperty("file.name"));
                currentProjectInfo.setFileDescription(props.getProperty("file.description"));
                String revNO = props.getProperty("file.revisionNO");
                // A non-numeric file.revisionNO makes parseInt throw; the outer catch then drops
                // it, so the rest of the file is skipped and no event is fired.
                if (revNO != null && revNO.length() != 0) {
                    currentProjectInfo.setRevisionNo(Integer.parseInt(revNO));
                } else {
                    currentProjectInfo.setRevisionNo(0);
                }
                currentProjectInfo.setProjectId(props.getProperty("project.id"));
                currentProjectInfo.setProjectName(props.getProperty("project.name"));
                currentProjectInfo.setAuthorId(props.getProperty("author.id"));
                currentProjectInfo.setAuthorName(props.getProperty("author.name"));
                currentProjectInfo.setTimeStamp(props.getProperty("file.timestamp"));
                fis.close();
                // Listeners are told only after all fields from the file are set.
                fireEvent(CProjectInfoManagerEvent.PROJECT_INFO_UPDATED, currentProjectInfo);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Reads the project info data from the database if in database yet or fills
     * in default values in a new data set if no project info data of this
     * project so far available
     * 
     * @throws Exception
     */
    private void handleProjectInfoData(CProjectManagerEvent event) throws Exception {
        // A null project does nothing and leaves the previous record in place.
        CProject project = event.getProject();
        if (project != null) {
            CSQLTableName projectInfoTableName = new CSQLTableName("project_info", false);
            CSQLType charType = CSQLType.createVarChar(300);
            try {
                // handleTable resolves the existing table; a CException here or in the query falls
                // through to the catch, which creates the table and seeds it.
                projectInfoTable = ((IViewComposer)viewComposer.getObject()).handleTable(
                        projectInfoTableName.getTableName(), projectInfoTableName);
                CSQLSelect sel = new CSQLSelect(projectInfoTable);
                IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(sel);
                if (rs != null) {
                    // A new record is built on every open, so nothing carries over from an earlier
                    // project.
                    currentProjectInfo = new CProjectInfoImpl();
                    boolean tableNotEmpty = false;
                    boolean serverIdExists = false;
                    // Offsets default to 0 for each axis without a row. For example, only
                    // project_offset_x = "1.5" gives the offset {1.5, 0, 0}. A non-numeric offset
                    // value makes parseDouble throw out of this method.
                    double x = 0, y = 0, z = 0;
                    while (rs.next()) {
                        tableNotEmpty = true;
                        String propName = rs.getString("property");
                        String value = rs.getString("value");
                        if (propName.equals("cloud.server_id")) {
                            currentProjectInfo.setServerId(value);
                            serverIdExists = true;
                        }
                        if (propName.equals("cloud.project_id")) {
                            currentProjectInfo.setProjectId(value);
                        }
                        // The row only signals that a name is stored; the name itself comes from
                        // the opened project, not from the row's value.
                        if (propName.equals("project_name")) {
                            currentProjectInfo.setProjectName(project.getName());
                        }
                        if (propName.equals("project_databasename")) {
                            currentProjectInfo.setDatabaseName(value);
                        }
                        if (propName.equals("project_baseunit")) {
                            currentProjectInfo.setBaseUnit(value);
                        }
                        if (propName.equals("project_offset_x")) {
                            x = Double.parseDouble(value);
                        }
                        if (propName.equals("project_offset_y")) {
                            y = Double.parseDouble(value);
                        }
                        if (propName.equals("project_offset_z")) {
                            z = Double.parseDouble(value);
                        }
                        if (propName.equals("cas.user.class")) {
                            currentProjectInfo.addProperty("cas.user.class", value);
                        }
                        if (propName.equals("cas.group.class")) {
                            currentProjectInfo.addProperty("cas.group.class", value);
                        }

                    }
                    currentProjectInfo.setProjectOffset(new double[] { x, y, z });
                    // The file id comes from the event's FileID property, not from the table.
                    if (event.getProperties() != null) {
                        currentProjectInfo.setFileId(event.getProperties().getProperty("FileID"));
                    }
                    // An empty table is filled with the default rows. insertProjectInfo installs a
                    // new record built from the project, replacing the one filled above.
                    if (!tableNotEmpty) {
                        insertProjectInfo(project, projectInfoTable);
                    }
                    // When no cloud.server_id row was read, one with an empty value is inserted,
                    // so later updates to the server id have a row to change.
                    if (!serverIdExists) {
                        CSQLInsert insert2 = new CSQLInsert(projectInfoTable);
                        insert2.addFieldValue(projectInfoTable.getSQLField("property"), new CSQLVarcharValue(charType,
                                "cloud.server_id"));
                        insert2.addFieldValue(projectInfoTable.getSQLField("value"), new CSQLVarcharValue(charType,
                                ""));
                        ((IDBEngine)dbEngine.getObject()).executeUpdate(insert2);
                    }
                    rs.close();
                }
            } catch (CException e) {
                // Reached when resolving or reading the table threw a CException. The table is
                // created with property and value columns and then filled with the project's
                // defaults.
                projectInfoTable = createProjectInfoTable(((IViewComposer)viewComposer.getObject()),
                        projectInfoTableName, charType);
                insertProjectInfo(project, projectInfoTable);
            }
        }
    }

    /**
     * Defines the two columns property and value, both of the given type and passing false for the
     * third field flag. Returns the table the composer creates under the name from
     * projectInfoTableName.
     */
    private CSQLTable createProjectInfoTable(IViewComposer viewComposer, CSQLTableName projectInfoTableName,
            CSQLType charType) throws CSQLSyntaxException, CViewException {
        CSQLCreateTable pCreateTable = new CSQLCreateTable(projectInfoTableName);
        CSQLCreateTableField cField = new CSQLCreateTableField("property", charType, false, null);
        pCreateTable.addField(cField);
        cField = new CSQLCreateTableField("value", charType, false, null);
        pCreateTable.addField(cField);
        return viewComposer.createTable(projectInfoTableName.getTableName(), pCreateTable);
    }

    /**
     * Adds one property/value row. Any Object is accepted, because its toString text is what gets
     * stored, so results of getProperty can be passed directly.
     */
    private void insertPropertyValue(IDBEngine dbEngine, CSQLTable projectInfoTable, CSQLType charType,
            String propName, Object value) throws Exception {
        // A property without a value gets no row, as when it was never stored.
        if (value == null) {
            return;
        }
        CSQLInsert insert = new CSQLInsert(projectInfoTable);
        insert.addFieldValue(projectInfoTable.getSQLField("property"), new CSQLVarcharValue(charType, propName));
        insert.addFieldValue(projectInfoTable.getSQLField("value"), new CSQLVarcharValue(charType, value.toString()));
        dbEngine.executeUpdate(insert);
    }

    /**
     * Seeds the table with the default rows and replaces the record with matching values taken
     * from the project. The cloud ids and the cas class properties start as empty strings, so
     * isValidCloudProject is false until both ids are set.
     */
    private void insertProjectInfo(CProject project, CSQLTable projectInfoTable) throws Exception {
        CSQLType charType = CSQLType.createVarChar(300);
        CSQLType decType = CSQLType.createDecimal(30, 6);

        CSQLDecimalValue valx = new CSQLDecimalValue(decType);
        // Each offset is passed through a decimal value of precision 30 and scale 6 before being
        // written as text.
        valx.setDoubleValue(project.getProjectOffset()[0]);
        CSQLDecimalValue valy = new CSQLDecimalValue(decType);
        valy.setDoubleValue(project.getProjectOffset()[1]);
        CSQLDecimalValue valz = new CSQLDecimalValue(decType);
        valz.setDoubleValue(project.getProjectOffset()[2]);

        // Up to ten rows are written; a property whose value is null, such as a missing database
        // name, is skipped by insertPropertyValue.
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "cloud.server_id", "");
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "cloud.project_id", "");
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "project_name",
                project.getName());
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "project_databasename",
                project.getDatabaseName());
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "project_baseunit",
                project.getBaseUnit());
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "project_offset_x",
                "" + valx.getDoubleValue());
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "project_offset_y",
                "" + valy.getDoubleValue());
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "project_offset_z",
                "" + valz.getDoubleValue());
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "cas.user.class", "");
        insertPropertyValue((IDBEngine)dbEngine.getObject(), projectInfoTable, charType, "cas.group.class", "");

        // The record is built only after every insert returned. If one throws, the previous record
        // stays in place.
        currentProjectInfo = new CProjectInfoImpl();
        currentProjectInfo.setServerId("");
        currentProjectInfo.setProjectId("");
        currentProjectInfo.setProjectName(project.getName());
        currentProjectInfo.setDatabaseName(project.getDatabaseName());
        currentProjectInfo.setBaseUnit(project.getBaseUnit());
        currentProjectInfo.setProjectOffset(project.getProjectOffset());
        currentProjectInfo.addProperty("cas.user.class", "");
        currentProjectInfo.addProperty("cas.group.class", "");

    }

    /**
     * Builds one event and delivers it to each listener in the list's order on the calling thread.
     */
    private void fireEvent(int eventType, IProjectInfo info) {
        CProjectInfoManagerEvent event = new CProjectInfoManagerEvent(eventType, info);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).projectInfoEventFired(event);
        }
    }

    /**
     * Plain holder for the project settings. Named fields cover the fixed settings, and other keys
     * go into a Properties map that is created on first use.
     */
    class CProjectInfoImpl implements IProjectInfo {

        private String projectId;
        private String projectName;
        private String databaseName;
        private String baseUnit;
        private double[] projectOffset;
        private String fileId;
        private String fileName;
        private int revisionNo;
        private String timeStamp;
        private String authorId;
        private String authorName;
        private String fileDescription;
        /**
         * Stays null until the first addProperty call.
         */
        private Properties props;

        private String serverId;

        public void addProperty(String name, String value) {
            if (props == null) {
                props = new Properties();
            }
            props.setProperty(name, value);
        }

        /**
         * Returns null both when no extra property was ever added and when the name is absent.
         */
        public Object getProperty(String name) {
            if (props == null) {
                return null;
            }
            return props.getProperty(name);
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getDatabaseName() {
            return databaseName;
        }

        public void setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
        }

        public String getBaseUnit() {
            return baseUnit;
        }

        public void setBaseUnit(String baseUnit) {
            this.baseUnit = baseUnit;
        }

        /**
         * Returns the stored array itself; changes to it change the record.
         */
        public double[] getProjectOffset() {
            return this.projectOffset;
        }

        /**
         * Keeps the caller's array as is, so later changes by the caller show through this record.
         */
        public void setProjectOffset(double[] offset) {
            projectOffset = offset;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public int getRevisionNo() {
            return revisionNo;
        }

        public void setRevisionNo(int revisionNo) {
            this.revisionNo = revisionNo;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getAuthorId() {
            return authorId;
        }

        public void setAuthorId(String authorId) {
            this.authorId = authorId;
        }

        public String getAuthorName() {
            return authorName;
        }

        public void setAuthorName(String authorName) {
            this.authorName = authorName;
        }

        public String getFileDescription() {
            return fileDescription;
        }

        public void setFileDescription(String fileDescription) {
            this.fileDescription = fileDescription;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

    }

    /**
     * Creates a project_info table through the given composer and copies the current record into
     * it as property/value rows through the given engine. Every error, including a missing record,
     * is caught, and only a message on standard error reports it.
     */
    public void export(ITableBinder binder, IViewComposer viewComposer, IDBEngine dbEngine, String... filterTables) {
        try {
            CSQLTableName projectInfoTableName = new CSQLTableName("project_info", false);
            CSQLType charType = CSQLType.createVarChar(300);
            // The table is always created, not looked up, so the target must not already have one.
            CSQLTable projectInfoTable = createProjectInfoTable(viewComposer, projectInfoTableName, charType);

            // Null fields produce no row because insertPropertyValue skips them. Empty strings
            // still produce a row.
            insertPropertyValue(dbEngine, projectInfoTable, charType, "cloud.server_id",
                    currentProjectInfo.getServerId());
            insertPropertyValue(dbEngine, projectInfoTable, charType, "cloud.project_id",
                    currentProjectInfo.getProjectId());
            insertPropertyValue(dbEngine, projectInfoTable, charType, "project_name",
                    currentProjectInfo.getProjectName());
            insertPropertyValue(dbEngine, projectInfoTable, charType, "project_databasename",
                    currentProjectInfo.getDatabaseName());
            insertPropertyValue(dbEngine, projectInfoTable, charType, "project_baseunit",
                    currentProjectInfo.getBaseUnit());
            // Offsets are written as the Java text of the double, for example 1.5 becomes "1.5",
            // matching how the open path parses them back.
            insertPropertyValue(dbEngine, projectInfoTable, charType, "project_offset_x",
                    "" + currentProjectInfo.getProjectOffset()[0]);
            insertPropertyValue(dbEngine, projectInfoTable, charType, "project_offset_y",
                    "" + currentProjectInfo.getProjectOffset()[1]);
            insertPropertyValue(dbEngine, projectInfoTable, charType, "project_offset_z",
                    "" + currentProjectInfo.getProjectOffset()[2]);
            insertPropertyValue(dbEngine, projectInfoTable, charType, "cas.user.class",
                    currentProjectInfo.getProperty("cas.user.class"));
            insertPropertyValue(dbEngine, projectInfoTable, charType, "cas.group.class",
                    currentProjectInfo.getProperty("cas.group.class"));
        } catch (Exception ex) {
            System.err.println("Error exporting project info");
        }
    }

    /**
     * Duplicates are not checked; a listener added twice is called twice per event.
     */
    public void addProjectInfoManagerListener(IProjectInfoManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence of a listener that was added more than once.
     */
    public void removeProjectInfoManagerListener(IProjectInfoManagerListener listener) {
        listeners.remove(listener);
    }
}
