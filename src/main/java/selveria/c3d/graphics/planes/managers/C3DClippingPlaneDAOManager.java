package selveria.c3d.graphics.planes.managers;

import selveria.c3d.core.security.base.EC3DObject;
import selveria.c3d.core.security.base.ESecurityAction;
import selveria.c3d.core.security.manager.ISecurityManager;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesDAOManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import java.util.ArrayList;

/**
 * DAO Class for loading and storing ClippingPlane from the database
 * This is for general purposes
 * if You want to bind clipping planes to a specified Timeline; Use the C3DClippingPlaneProjectDAOManager Class
 */
public class C3DClippingPlaneDAOManager extends CAppObject implements I3DClippingPlanesDAOManager
{
    /**
     * Context wrappers; the actual services are fetched through getObject() at each use rather
     * than kept here.
     */
    protected IContextObject viewComposer;
    protected IContextObject tableManager;
    protected IContextObject dbEngine;
    protected IContextObject projectManager;
    protected IContextObject projectTimelineController;
    protected IContextObject timelineManager;
    //The security manager
    protected ISecurityManager securityManager;

    /**
     * Column names shared by table creation, insert, update and delete. loadPlanes reads by
     * position, so it relies on the create order: plane_id, cx, cy, cz, nx, ny, nz, timeline_id.
     */
    protected String TIMELINE_ID = "timeline_id";

    protected String PLANES_TABLE = "project_planes";
    protected String PLANE_ID = "plane_id";
    protected String NORMALX = "nx";
    protected String NORMALY = "ny";
    protected String NORMALZ = "nz";
    protected String CENTERX = "cx";
    protected String CENTERY = "cy";
    protected String CENTERZ = "cz";

    /**
     * Varchar length of plane_id; table creation, the update match and the delete match all use
     * it, so they must agree.
     */
    protected final int ID_CHAR_SIZE = 200;

    /**
     * Constructor
     */
    public C3DClippingPlaneDAOManager()
    {

    }

    public void init() throws Exception
    {
        //Gets the super init (Very IMPORTANT!)
        super.init();

        //Gets the view composer object
        viewComposer = getContextObject("VIEW_COMPOSER");
        if (viewComposer == null)
        {
            CObjectMissingException cex = new CObjectMissingException();
            cex.setObjectName("VIEW_COMPOSER");
            throw cex;
        }
        //Gets the table manager
        tableManager = getContextObject("TABLE_MANAGER");
        if (tableManager == null)
        {
            CObjectMissingException cex = new CObjectMissingException();
            cex.setObjectName("TABLE_MANAGER");
            throw cex;
        }
        //Gets the DBEngine object so we can execute SQL queries
        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null)
        {
            CObjectMissingException cex = new CObjectMissingException();
            cex.setObjectName("DB_ENGINE");
            throw cex;
        }

        //Gets the project manager
        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null)
        {
            CObjectMissingException cex = new CObjectMissingException();
            cex.setObjectName("PROJECT_MANAGER");
            throw cex;
        }

        // Optional, unlike the objects checked above: it may be null, and insertNewPlane tests it
        // before each use.
        projectTimelineController = getContextObject("PROJECT_TIMELINE_CONTROLLER");

        //Gets the timeline manager
        timelineManager = getContextObject("TIMELINE_MANAGER");
        if (timelineManager == null)
        {
            CObjectMissingException cex = new CObjectMissingException();
            cex.setObjectName("TIMELINE_MANAGER");
            throw cex;
        }

        //Gets the security manager
        securityManager = getObject(ISecurityManager.class);
    }

    /**
     * Loads the clipping planes from the dbms
     *
     * @return the clipping planes loaded
     * @throws Exception
     */
    public ArrayList<CClippingPlane> loadPlanes() throws Exception
    {
        // Stays null when read permission is denied or the planes table does not exist yet, so
        // callers must handle null as well as an empty list.
        ArrayList<CClippingPlane> obList = null;

        //First, check if we have permissions to read clipping planes
        if (securityManager.hasPermission(EC3DObject.Plane, ESecurityAction.Read))
        {
            //gets the view composer object
            IViewComposer viewCom = (IViewComposer) viewComposer.getObject();
            //Gets the database engine
            IDBEngine dbEng = (IDBEngine) dbEngine.getObject();

            //The table name of the planes
            CSQLTableName tableName = new CSQLTableName(PLANES_TABLE, false);
            CSQLTable table = null;

            try
            {
                //Search for the table name and returns the view token of the table
                table = viewCom.handleTable(PLANES_TABLE, tableName);
            }
            catch (CViewException e)
            {
                return obList;
            }

            //The select query
            CSQLSelect query = new CSQLSelect();
            // No where clause is set, so rows are not filtered by timeline_id here.
            query.addFrom(table);

            //Executes the query on the database engine and
            //saves its result on the result set
            IResultSet rs = dbEng.executeQuery(query);

            if (rs == null)
            {
                return null;
            }

            // From here on the result is non-null; a table with no rows gives an empty list.
            obList = new ArrayList<>();
            while (rs.next())
            {
                //Gets the name of the plane
                String planeName = rs.getString(1);

                // Columns are read by position: 1 is the name, 2 to 4 the center, 5 to 7 the
                // normal; timeline_id is not read.
                Float centerx = rs.getFloat(2);
                Float centery = rs.getFloat(3);
                Float centerz = rs.getFloat(4);
                Float nx = rs.getFloat(5);
                Float ny = rs.getFloat(6);
                Float nz = rs.getFloat(7);

                // The constructor takes the normal before the center, the reverse of the column
                // order.
                CClippingPlane plane = new CClippingPlane(planeName, new CVector3f(nx, ny, nz), new CVector3f(centerx, centery, centerz));

                obList.add(plane);
            }
        }
        return obList;
    }

    /**
     * Saves the given plane to the database
     *
     * @param plane the plane to save
     */
    public void savePlane(CClippingPlane plane) throws Exception
    {

    }

    /**
     * Updates the given plane to the database
     *
     * @param plane the plane to update
     */
    public void updatePlane(CClippingPlane plane) throws Exception
    {

    }
    /**
     * Deletes the given plane
     */
    public void deletePlane(String planeName) throws Exception
    {

    }

    /**
     * This method exports fully the ClippingPlane
     * @param tableBinder
     * @param viewComposer
     * @param db
     * @param planes
     */
    public void export(ITableBinder tableBinder, IViewComposer viewComposer, IDBEngine db, CClippingPlane... planes)
    {

    }
}
