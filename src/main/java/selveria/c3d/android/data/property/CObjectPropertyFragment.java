/*
 * Shows the stored properties of a selected component, reads them from the local database through
 * the context engine, lets the user edit them, and writes edits back both to the database and out
 * as transactions. onCreateView reads its settings from the intent extras or the fragment
 * arguments and picks one of three views: a combined read-only list over several tables, a pager
 * with one page per row of a plain table, or a quantities list for a table whose name ends in
 * "_quantities". The Commit and Add buttons lead into the two updateData overloads. These run SQL
 * updates and then upload one transaction, upload every batched one, or queue the change in the
 * hosting C3DSceneActivity's maps for later. The static parser and content keep the latest single
 * transaction so that writeFailedTransaction can write it to a file.
 */
package selveria.c3d.android.data.property;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selveria.c3d.android.R;
import selveria.c3d.android.classrelation.IMobileClassRelationsManager;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.transaction.C3DMobileTransactionParser;
import selveria.c3d.android.transaction.CUploadDataActivity;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;
import java.util.HashMap;

public class CObjectPropertyFragment extends Fragment {

    /**
     * Log tag used by every Log call in this fragment.
     */
    private static final String TAG = "CObjectPropertyActivity";
    /**
     * Reassigned each time displayProperties or displayQuantityProperties runs, so these fields
     * hold only the most recent listeners; each button keeps the listener that was set on it.
     */
    private View.OnClickListener commitListener = null, addListener = null;
    /**
     * Points at whichever list view was bound last; with several pager pages it ends up on the
     * last page's list.
     */
    private ListView listView1;
    /**
     * Set from the page being built just before displayProperties or displayQuantityProperties
     * reads them, because those methods hand these fields to the adapter and attach listeners to
     * them.
     */
    private Button commit, add;
    /**
     * Default shared preferences of the application, read once in onCreateView.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Both are read from preferences with " " as the fallback, so a missing value never equals a
     * real user name in the sharedWith check.
     */
    private String fileId, currentUser;
    /**
     * Context wrappers whose getObject results are cast to IDBEngine and
     * IMobileClassRelationsManager wherever they are used.
     */
    private IContextObject dbEngine, classRelationsManager;
    /**
     * Static, so it is shared by every instance; it holds the text from the latest single
     * (non-batched) commit and is what writeFailedTransaction writes out.
     */
    private static String content = "";
    private RelativeLayout relativeLayout;
    private TextView fragTitle;
    /**
     * Zero means "use the default layout of the chosen mode"; any other value from the bundle
     * replaces that default in every mode.
     */
    private int layoutID = 0;
    /**
     * True from onCreateView until onDestroyView or onDestroy; exposed through
     * isPropertiesDisplayed.
     */
    private boolean propertiesDisplayed = false;
    /**
     * Computed in onCreateView before any page is built, because displayProperties uses it for the
     * title suffix and passes it to each adapter.
     */
    private boolean editAllowed = false;
    /**
     * Static and replaced by a new parser on every non-batched commit; writeFailedTransaction uses
     * whichever parser was created last.
     */
    private static C3DMobileTransactionParser parser;
    /**
     * Hosting activity, cast to C3DBaseAppActivity for context objects and to C3DSceneActivity for
     * sign-in, network state and the update maps and counters.
     */
    private Activity callingActivity;

    // the below stuff here is for the pager to handle multiple tables clicked
    ArrayList<CObjectPropertyViewAdapter> adaptersList = new ArrayList<CObjectPropertyViewAdapter>();

    /**
     * Builds the whole view in one pass: it loads preferences and context objects, picks the
     * settings bundle, then chooses the combined, paged or quantities mode from the bundle's
     * values. Only the paged mode returns a ViewPager; the other modes return relativeLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Marked before any loading so that isPropertiesDisplayed reports true while the view is
        // being built.
        propertiesDisplayed = true;
        callingActivity = getActivity();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(callingActivity.getApplicationContext());
        fileId = sharedPreferences.getString("pi_file_id", " ");
        currentUser = sharedPreferences.getString("currentUser", " ");
        // Both objects are looked up by key on the hosting activity; later queries and table-class
        // lookups go through them.
        dbEngine = ((C3DBaseAppActivity) callingActivity).getContextObject("DB_ENGINE");
        classRelationsManager = ((C3DBaseAppActivity) callingActivity).getContextObject("MOBILE_CLASS_RELATIONS_MANAGER");

        // The intent extras are tried first; the fragment arguments are used only when the intent
        // has no extras or no "statusOfTables" value.
        Bundle savedBundle = callingActivity.getIntent().getExtras();
        // fall back to the fragment arguments when the intent carries no table status
        if (savedBundle == null || (savedBundle != null
                && savedBundle.getString("statusOfTables") == null))
            savedBundle = this.getArguments();
        // When neither source supplies a bundle, nothing is inflated and the method returns
        // relativeLayout as it stands.
        if (savedBundle != null) {
            layoutID = savedBundle.getInt("layoutID");
            String statusOfTables = savedBundle.getString("statusOfTables");
            // "ALL" selects the combined read-only mode, which shows every table given in
            // "allTables" for one component in a single list.
            if (statusOfTables.equals("ALL")) {
                ArrayList<String[]> relationalProperties = new ArrayList<String[]>();
                ArrayList<String[]> nonRelationalProperties = new ArrayList<String[]>();
                String className = savedBundle.getString("className");
                String componentId = savedBundle.getString("componentId");
                String[] allTables = savedBundle.getStringArray("allTables");
                try {
                    // The result holds six arrays in a fixed order: property names, property
                    // values, then quantity names, quantities, units and descriptions. They are
                    // split here into a pair and a quadruple for combineProperties.
                    ArrayList<String[]> allProperties = getAllProperties(allTables, className, componentId);
                    nonRelationalProperties.add(allProperties.get(0));
                    nonRelationalProperties.add(allProperties.get(1));
                    relationalProperties.add(allProperties.get(2));
                    relationalProperties.add(allProperties.get(3));
                    relationalProperties.add(allProperties.get(4));
                    relationalProperties.add(allProperties.get(5));
                } catch (Exception e) {
                    // A failure is only logged; the two lists keep whatever was added before the
                    // exception.
                    Log.e(TAG, "An error occured" + e);
                }

                Log.d(TAG, "Done Fetching Data");
                // now we have the lists of the non relational and relational properties for all tables
                int layout = (layoutID == 0) ? R.layout.allproperties : layoutID;
                relativeLayout = (RelativeLayout) inflater.inflate(layout, container, false);
                // Element 0 holds all display names and element 1 the matching display strings,
                // with the plain properties placed before the quantities.
                ArrayList<String[]> combined = combineProperties(nonRelationalProperties, relationalProperties);
                CObjectAllPropertyViewAdapter adapter = new CObjectAllPropertyViewAdapter(callingActivity,
                        R.layout.objectpropertylist, combined.get(0), combined.get(1));
                listView1 = (ListView) relativeLayout.findViewById(R.id.list1);
                listView1.setAdapter(adapter);

            } else {
                // Single-table mode: these values identify the table, the id column, the component
                // row and the user's access to it.
                final String tableName = savedBundle.getString("tableName");
                final String columnIdName = savedBundle.getString("columnIdName");
                final String componentId = savedBundle.getString("componentId");
                final String granularity = savedBundle.getString("granularity");
                final String userRole = savedBundle.getString("userRole");
                final String sharedWith = savedBundle.getString("sharedWith");

                Log.d(TAG, "current User is " + currentUser);
                Log.d(TAG, "shared with is " + sharedWith);
                // Editing needs both an EDITOR or OWNER role (case-insensitive) and a sharedWith
                // value equal to the current user. For example, an OWNER whose sharedWith names
                // another user gets a view-only display.
                if (userRole.equalsIgnoreCase("EDITOR") ||
                        userRole.equalsIgnoreCase("OWNER")) {
                    // editing is only allowed when the current user is the one the object is shared with
                    if (sharedWith.equalsIgnoreCase(currentUser)) {
                        editAllowed = true;
                    } else
                        editAllowed = false;
                } else
                    editAllowed = false;

                try {
                    // A table whose name does not end in "_quantities" is shown as a pager with
                    // one page for each matching row.
                    if (!isRelational(tableName)) {
                        int pagerLayout = (layoutID == 0) ? R.layout.objectproperty : layoutID;
                        ArrayList<View> listViews = new ArrayList<View>();
                        ViewPager pager = new ViewPager(callingActivity);
                        // Element 0 is the header row; each later element is one data row in the
                        // same column order.
                        ArrayList<String[]> properties = getProperties(tableName, columnIdName, componentId, granularity);
                        String[] title = properties.get(0);
                        // Pages are numbered from 1. For example, four list entries (header plus
                        // three rows) give maxPages 3 and pages 1, 2 and 3.
                        int maxPages = properties.size() - 1;
                        for (int i = 1; i < properties.size(); i++) {
                            String[] row = properties.get(i);
                            // Each page is a fresh inflation, so every page has its own list view
                            // and its own Commit and Add buttons.
                            View page = (RelativeLayout) inflater.inflate(pagerLayout, container, false);
                            listViews.add(page);
                            // The fields are updated before displayProperties runs, because that
                            // method binds the adapter and listeners to whatever these fields
                            // point at.
                            commit = (Button) page.findViewById(R.id.commitButton);
                            add = (Button) page.findViewById(R.id.AddButton);
                            // displayProperties also appends the page's adapter to adaptersList,
                            // so adapter j belongs to page j+1 and pager position j.
                            displayProperties((RelativeLayout) page, i, maxPages, title, row, tableName, columnIdName, componentId, granularity);
                        }

                        // The pager adapter receives the pages in creation order, which keeps
                        // pager positions aligned with adaptersList indices.
                        pager.setAdapter(new CPropertiesPagerAdapter(listViews));
                        pager.setOnPageChangeListener(
                                new ViewPager.OnPageChangeListener() {

                                    @Override
                                    public void onPageScrollStateChanged(int arg0) {
                                    }

                                    @Override
                                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                                    }

                                    @Override
                                    public void onPageSelected(int pos) {

                                        // Read fresh on every page change, because Add on any page
                                        // may have increased it since the adapters were created.
                                        int updatesCount = ((C3DSceneActivity) callingActivity).getNonRelationalUpdatesCount();

                                        boolean tempCommitEnabled = false;
                                        int tempUpdatesNumbers = 0;
                                        // tempUpdatesNumbers counts the other pages whose adapters hold changes.
                                        // updatesCount is the number of batched non relational updates.

                                        // the commit button is enabled when exactly one other page has changes
                                        // and nothing is batched, or when no other page has changes and at
                                        // least one update is batched
                                        for (int j = 0; j < adaptersList.size(); j++) {
                                            CObjectPropertyViewAdapter adapter = adaptersList.get(j);
                                            // The page being shown is left out, so only edits
                                            // pending on other pages are counted.
                                            if (j == pos)
                                                continue;
                                            if (adapter.getChangesExistence()) {
                                                ++tempUpdatesNumbers;

                                            }
                                        }
                                        // For example, one other page with edits and nothing
                                        // batched enables commit; no other edits and two batched
                                        // updates also enables it; two other pages with edits
                                        // leaves it disabled.
                                        if (tempUpdatesNumbers == 1 && updatesCount == 0) {
                                            tempCommitEnabled = true;
                                        } else if (tempUpdatesNumbers == 0 && updatesCount >= 1) {
                                            tempCommitEnabled = true;
                                        }


                                        // pos indexes adaptersList directly, which works because
                                        // adapters were added in page order while the pages were
                                        // built.
                                        CObjectPropertyViewAdapter currentAdapter =
                                                adaptersList.get(pos);
                                        currentAdapter.setUpdatesCount(updatesCount);
                                        currentAdapter.setCommitEnabled(tempCommitEnabled);
                                        // Refreshes the list so the adapter can redraw the buttons
                                        // with the new count and commit state.
                                        currentAdapter.notifyDataSetChanged();

                                    }

                                });
                        // Returned at once, so relativeLayout is not set in this mode.
                        return pager;
                    } else {
                        // if the table is relational
                        int relationLayout = (layoutID == 0) ? R.layout.objectrelationsproperty : layoutID;
                        // Overrides the role check above: the quantities view is always view-only,
                        // whatever the user's role.
                        editAllowed = false;
                        relativeLayout = (RelativeLayout) inflater.inflate(relationLayout, container, false);
                        commit = (Button) relativeLayout.findViewById(R.id.commitButton);
                        add = (Button) relativeLayout.findViewById(R.id.AddButton);
                        // Reads the field relativeLayout inflated just above, so this call has to
                        // come after the inflation.
                        displayQuantityProperties(tableName, columnIdName, componentId, granularity);
                    }
                } catch (Exception e) {
                    // Any failure while querying or building is printed, and the method falls
                    // through to return relativeLayout in whatever state it reached.
                    e.printStackTrace();
                }
            }
        }
        return relativeLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /* return true if table is relational
     * return false if not
     */
    private boolean isRelational(String tableName) {
        // Relational status is decided by the name suffix alone. For example, "walls_quantities"
        // counts as relational and "walls" does not.
        if (tableName.endsWith("_quantities"))
            return true;
        return false;
    }

    /**
     * Fills one pager page: it sets the title, binds a CObjectPropertyViewAdapter over the header
     * and row values, records the adapter and attaches Commit and Add handlers. It relies on the
     * commit and add fields already pointing at this page's buttons.
     */
    public void displayProperties(RelativeLayout layout, int currentPage, int maxPages, String[] title,
                                  String[] columnName, final String tableName,
                                  final String columnIdName, final String componentId, final String granularity)
            throws Exception {

        fragTitle = (TextView) layout.findViewById(R.id.propertiesTitle);
        // With a single page the title text from the layout is kept unless the view-only label
        // below replaces it. For example, page 2 of 3 reads "Properties 2/3".
        if (maxPages > 1)
            fragTitle.setText("Properties " + currentPage + "/" + maxPages);

        if (!editAllowed) {
            // View-only pages get the suffix on top of the page counter, as in "Properties 2/3
            // (VIEW ONLY)".
            if (maxPages > 1)
                fragTitle.setText("Properties " + currentPage + "/" + maxPages + " (VIEW ONLY)");
            else
                fragTitle.setText("Properties" + " (VIEW ONLY)");
        }
        // The adapter starts with the activity's current count of batched non-relational updates.
        int updatesCount = ((C3DSceneActivity) callingActivity).getNonRelationalUpdatesCount();
        // The adapter receives this page's buttons and the edit permission, so their state is
        // handled inside the adapter.
        final CObjectPropertyViewAdapter adapter = new CObjectPropertyViewAdapter(callingActivity,
                R.layout.objectpropertylist, title, columnName, commit, add, editAllowed, updatesCount);
        listView1 = (ListView) layout.findViewById(R.id.listView1);
        listView1.setAdapter(adapter);

        // Added in page order; onPageSelected relies on this index-to-page match.
        adaptersList.add(adapter);
        // Commit writes the edits to the database and then uploads them (add=false). A user who is
        // not signed in is sent to sign-in and nothing is written.
        commitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ((((C3DSceneActivity) callingActivity).signedInUser())) {
                        updateData(tableName, columnIdName, componentId, adapter, granularity, false);
                        // Runs after updateData, which reads the adapter's original and edited
                        // values to build the updates and the change list.
                        adapter.saveNewData();
                        adapter.notifyDataSetChanged();
                    } else {
                        // The list is refreshed even when nothing was saved, and sign-in is
                        // started afterwards.
                        adapter.notifyDataSetChanged();
                        ((C3DSceneActivity) callingActivity).signIn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        commit.setOnClickListener(commitListener);
        // Add also runs the database updates but queues the change in the activity's
        // non-relational map instead of uploading it (add=true).
        addListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ((((C3DSceneActivity) callingActivity).signedInUser())) {
                        updateData(tableName, columnIdName, componentId, adapter, granularity, true);
                        adapter.saveNewData();
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyDataSetChanged();
                        ((C3DSceneActivity) callingActivity).signIn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        add.setOnClickListener(addListener);
    }

    /**
     * Applies the edits of one non-relational page. It runs an UPDATE for each changed column on
     * the row whose id column equals the element id, then either queues the change for a later
     * batch or sends it out as a transaction.
     */
    @SuppressWarnings("unchecked")
    private void updateData(String tableName, String columnIdName, String componentId,
                            CObjectPropertyViewAdapter adapter, String granularity, boolean add)
            throws Exception {

        IMobileClassRelationsManager mobileClassRelationsManager = (IMobileClassRelationsManager) classRelationsManager.getObject();
        // A non-null original class means the element id comes from the adapter's first original
        // value, the column getProperties moved to the front. Otherwise the componentId passed in
        // is used.
        String originalClass = mobileClassRelationsManager.getTableOriginalClass(tableName);
        String elementId;

        if (originalClass != null) {
            elementId = adapter.getOriginalValue(0);
        } else
            elementId = componentId;

        // Filled with triples in change order: column name, old value, new value. For example, two
        // edited columns give six entries.
        ArrayList<String> changes = new ArrayList<String>();

        // Builds the shared WHERE clause columnIdName = elementId that every UPDATE below uses.
        CSQLTableSourceString tableSource = new CSQLTableSourceString(tableName);
        CSQLFieldString fieldStringTemp = new CSQLFieldString(columnIdName);
        CSQLFieldExpression fieldExpression = new CSQLFieldExpression(fieldStringTemp);
        CSQLConstantValue valueString = new CSQLVarcharValue(CSQLType.createVarChar(150));
        valueString.setValue(elementId);
        CSQLConstantExpression valueStringExpression = new CSQLConstantExpression(valueString);
        CSQLCompareConstraint constraint = new CSQLCompareConstraint(fieldExpression,
                CSQLComparisonOperator.EQUALS, valueStringExpression);

        // Each changed position produces one UPDATE statement, so n edited columns cost n separate
        // database calls.
        ArrayList<Integer> changedIndices = adapter.getChangedIndices();

        for (int i = 0; i < changedIndices.size(); i++) {
            int changedPosition = changedIndices.get(i);
            String name = adapter.getEditedTitle(changedPosition);
            changes.add(name);
            String oldValue = adapter.getOriginalValue(changedPosition);
            changes.add(oldValue);
            String newValue = adapter.getEditedValue(changedPosition);
            changes.add(newValue);

            CSQLConstantValue att1String = new CSQLVarcharValue(CSQLType.createVarChar(150));
            att1String.setValue(newValue);
            // Despite the variable name this is an UPDATE; it sets one column, named by the edited
            // title, to the new value.
            CSQLUpdate insert = new CSQLUpdate(tableSource);
            CSQLConstantExpression att1Expression = new CSQLConstantExpression(att1String);
            insert.addFieldExpression(new CSQLFieldString(name), att1Expression);
            insert.setWhereClause(constraint);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
        }

        // Batch mode: nothing is uploaded; the change record is stored in the activity's map and
        // the batch counter goes up.
        if (add) {
            HashMap nonRelationalMap = ((C3DSceneActivity) this.callingActivity).getNonRelationalMap();
            // The record is laid out as table name, element id, then the triples. For example, one
            // edited column gives five entries: table, id, name, old, new.
            ArrayList<String> tempList = new ArrayList<String>();
            tempList.add(tableName);
            tempList.add(elementId);
            for (int i = 0; i < changes.size(); i++)
                tempList.add(changes.get(i));
            ArrayList<ArrayList<String>> objTables;
            // Records are grouped under the original class when there is one, otherwise under
            // granularity; commit later writes the whole map.
            if (originalClass != null)
                objTables = (ArrayList<ArrayList<String>>) nonRelationalMap.get(originalClass);
            else
                objTables = (ArrayList<ArrayList<String>>) nonRelationalMap.get(granularity);

            // The first record for a key creates its list. Both branches increment the counter by
            // one per Add, so the counter counts records, not keys.
            if (objTables == null) {
                objTables = new ArrayList<ArrayList<String>>();
                objTables.add(tempList);
                if (originalClass != null)
                    nonRelationalMap.put(originalClass, objTables);
                else
                    nonRelationalMap.put(granularity, objTables);
                ((C3DSceneActivity) this.callingActivity).incrementNonRelationalUpdatesCount();
                // Pushes the new counter into this adapter so its buttons reflect the pending
                // batch at once.
                adapter.setUpdatesCount(((C3DSceneActivity) this.callingActivity).getNonRelationalUpdatesCount());
            } else {
                objTables.add(tempList);
                ((C3DSceneActivity) this.callingActivity).incrementNonRelationalUpdatesCount();
                adapter.setUpdatesCount(((C3DSceneActivity) this.callingActivity).getNonRelationalUpdatesCount());
            }
        } else {

            // A new parser is made for every commit and stored in the static field for
            // writeFailedTransaction.
            parser = new C3DMobileTransactionParser(this.callingActivity.getApplicationContext());
            // logic for writing one transaction
            // if the map size is 0 then the user is not trying to batch uploads
            if (((C3DSceneActivity) this.callingActivity).getNonRelationalMap().size() == 0) {
                // The false flag marks the content as non-relational; the result is also kept in
                // the static content field.
                content = parser.writeContent(tableName, elementId, granularity, changes, false, originalClass);
                String desc = parser.getDescription();

                // Online, the transaction goes to CUploadDataActivity with request code 0.
                // Offline, it is written to a file at once and the user is told.
                if (((C3DSceneActivity) this.callingActivity).isNetworkAvailable()) {
                    Intent uploadIntent = new Intent(((C3DSceneActivity) this.callingActivity), CUploadDataActivity.class);
                    uploadIntent.putExtra("fileId", fileId);
                    uploadIntent.putExtra("content", content);
                    uploadIntent.putExtra("description", desc);
                    uploadIntent.putExtra("Pin", false);
                    callingActivity.startActivityForResult(uploadIntent, 0);
                } else {
                    parser.writeTransaction(content);
                    new AlertDialog.Builder(this.callingActivity)
                            .setTitle("Commit Upload")
                            .setMessage("No Connection! Transaction File Created!")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }

                // otherwise all batched transactions are written and uploaded together
            } else {
                // With batched records present, the whole map is written through
                // writeAllTransaction. The triples built in this call are not added to the map.
                HashMap map = ((C3DSceneActivity) this.callingActivity).getNonRelationalMap();
                parser.writeAllTransaction(map, false);
                if (((C3DSceneActivity) this.callingActivity).isNetworkAvailable()) {
                    Log.d(TAG, "network is available! starting the upload process for all commits");
                    Intent uploadIntent = new Intent(((C3DSceneActivity) this.callingActivity), CUploadDataActivity.class);
                    // The batch upload passes empty content and request code 1, so the upload
                    // activity can tell it apart from a single commit.
                    uploadIntent.putExtra("content", "");
                    uploadIntent.putExtra("Pin", false);
                    callingActivity.startActivityForResult(uploadIntent, 1);
                } else {
                    new AlertDialog.Builder(this.callingActivity).setTitle("Commits Upload")
                            .setMessage("No Connection! Transaction File(s) Created!")
                            .setPositiveButton(android.R.string.ok, null).show();
                }

                ((C3DSceneActivity) this.callingActivity).getNonRelationalMap().clear(); // empty the hashmap
                ((C3DSceneActivity) this.callingActivity).setNonRelationalUpdatesCount(0);
                adapter.setUpdatesCount(0); // to make sure to reset the adapter
            }
        }
    }


    /**
     * Builds the quantities view for a "_quantities" table: the header with id and object, a
     * CObjectRelationalPropertyViewAdapter over the name, quantity, unit and description columns,
     * and the Commit and Add handlers. It needs relativeLayout, commit and add already set from
     * the inflated layout.
     */
    public void displayQuantityProperties(final String tableName, final String columnIdName,
                                          final String componentId, final String granularity)
            throws Exception {

        // The seven arrays come back in the fixed order columns, id, object, name, qty, unit, desc
        // from getQuantityProperties.
        ArrayList<String[]> quantityProperties = getQuantityProperties(tableName, columnIdName, componentId);
        String[] columnNames = quantityProperties.get(0);
        String[] idColValues = quantityProperties.get(1);
        String[] objectColValues = quantityProperties.get(2);
        String[] nameColValues = quantityProperties.get(3);
        String[] qtyColValues = quantityProperties.get(4);
        String[] unitColValues = quantityProperties.get(5);
        String[] descColValues = quantityProperties.get(6);

        fragTitle = (TextView) relativeLayout.findViewById(R.id.quantityPropertiesTitle);

        // This view always arrives with editAllowed false, so the view-only title is set each time
        // it is shown.
        if (!editAllowed) {
            fragTitle.setText("Quantities (VIEW ONLY)");
        }

        TextView idTitle = (TextView) relativeLayout.findViewById(R.id.idTitle);
        TextView objectTitle = (TextView) relativeLayout.findViewById(R.id.objectTitle);
        // Titles take the first two non-filtered column names of the table in database order.
        idTitle.setText(columnNames[0]);
        objectTitle.setText(columnNames[1]);

        // With no rows, the id falls back to componentId and the object is the table name cut at
        // its last underscore. For example, "walls_quantities" shows "walls".
        if (idColValues.length == 0) {
            TextView idValue = (TextView) relativeLayout.findViewById(R.id.idValue);
            TextView objectValue = (TextView) relativeLayout.findViewById(R.id.objectValue);
            idValue.setText(componentId);
            // the object name is the table name without its last "_" suffix
            String tempTableName = tableName;
            int index = tempTableName.lastIndexOf("_");
            objectValue.setText(tempTableName.substring(0, index));
        } else {
            TextView idValue = (TextView) relativeLayout.findViewById(R.id.idValue);
            TextView objectValue = (TextView) relativeLayout.findViewById(R.id.objectValue);
            // Only the first row's id and object are shown; all rows share the same componentId
            // through the WHERE clause.
            idValue.setText(idColValues[0]);
            objectValue.setText(objectColValues[0]);

        }


        // maxChar is the longest text among the two header titles and all quantity names. For
        // example, "id", "object", "length" and "area" give 6.
        int maxChar = columnNames[0].length();
        if (columnNames[1].length() > maxChar)
            maxChar = columnNames[1].length();
        for (int i = 0; i < nameColValues.length; i++) {
            int currentChar = nameColValues[i].length();
            if (currentChar > maxChar)
                maxChar = currentChar;
        }

        // Both header titles are given a fixed width of 3 ems.
        idTitle.setEms(3);
        objectTitle.setEms(3);
        // The quantities adapter uses the relational batch counter, which is kept apart from the
        // non-relational one.
        int updatesCount = ((C3DSceneActivity) callingActivity).getRelationalUpdatesCount();
        final CObjectRelationalPropertyViewAdapter adapter = new CObjectRelationalPropertyViewAdapter(callingActivity,
                R.layout.objectrelationspropertylist, maxChar, nameColValues, qtyColValues, unitColValues,
                descColValues, commit, add, editAllowed, updatesCount);
        listView1 = (ListView) relativeLayout.findViewById(R.id.quantityListView);
        listView1.setAdapter(adapter);
        // Commit on the quantities view updates the database and uploads; without sign-in it only
        // refreshes and starts sign-in.
        commitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ((((C3DSceneActivity) callingActivity).signedInUser())) {
                        updateRelationalData(tableName, columnIdName, componentId, adapter, granularity, false);
                        // The three save calls run after updateRelationalData has read the
                        // original and edited values of each column.
                        adapter.saveNewQData();
                        adapter.saveNewUData();
                        adapter.saveNewDData();
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyDataSetChanged();
                        ((C3DSceneActivity) callingActivity).signIn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        commit.setOnClickListener(commitListener);
        // Add on the quantities view runs the same updates but queues the change in the activity's
        // relational map.
        addListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ((((C3DSceneActivity) callingActivity).signedInUser())) {
                        updateRelationalData(tableName, columnIdName, componentId, adapter, granularity, true);
                        adapter.saveNewQData();
                        adapter.saveNewUData();
                        adapter.saveNewDData();
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyDataSetChanged();
                        ((C3DSceneActivity) callingActivity).signIn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        add.setOnClickListener(addListener);
    }

    /**
     * Builds the WHERE clause columnIdName = componentId and hands it to the relational updateData
     * overload along with componentId as the record's id value.
     */
    public void updateRelationalData(String tableName, String columnIdName, String componentId,
                                     CObjectRelationalPropertyViewAdapter adapter, String granularity, boolean add)
            throws Exception {

        CSQLFieldString idString = new CSQLFieldString(columnIdName);
        CSQLFieldExpression idExpression = new CSQLFieldExpression(idString);
        CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(150));
        value.setValue(componentId);
        CSQLConstantExpression valueExpression = new CSQLConstantExpression(value);
        CSQLCompareConstraint constraint = new CSQLCompareConstraint(idExpression,
                CSQLComparisonOperator.EQUALS, valueExpression);

        updateData(tableName, componentId, constraint, adapter, granularity, add);

    }

    /**
     * Applies quantity edits. It runs one UPDATE per changed cell, limited to the component row
     * and the matching name, then queues or uploads the collected changes like the non-relational
     * overload.
     */
    @SuppressWarnings("unchecked")
    private void updateData(String tableName, String columnIdValue, CSQLConstraint constraint,
                            CObjectRelationalPropertyViewAdapter adapter,
                            String granularity, boolean add)
            throws Exception {

        IMobileClassRelationsManager mobileClassRelationsManager = (IMobileClassRelationsManager) classRelationsManager.getObject();
        // Here the original class only goes into writeContent; queued records are always grouped
        // under granularity.
        String originalClass = mobileClassRelationsManager.getTableOriginalClass(tableName);

        CSQLTable table = new CSQLTableSourceString(tableName);
        ArrayList<String> changes = new ArrayList<String>();


        // Quantities, units and descriptions are handled in three passes, each adding name, field,
        // old value and new value. For example, one changed qty and one changed unit give eight
        // entries.
        ArrayList<Integer> changedQuantityIndices = adapter.getChangedQuantityIndices();
        for (int i = 0; i < changedQuantityIndices.size(); i++) {
            int changedPosition = changedQuantityIndices.get(i);
            String name = adapter.getEditedTitle(changedPosition);
            String newQValue = adapter.getEditedQValue(changedPosition);
            // The update runs before the old value is read; both come from the adapter, so the
            // order does not change the values used.
            update(table, constraint, name, "qty", newQValue);
            String oldQValue = adapter.getOriginalQValue(changedPosition);
            changes.add(name);
            changes.add("qty");
            changes.add(oldQValue);
            changes.add(newQValue);
        }
        ArrayList<Integer> changedUnitIndices = adapter.getChangedUnitIndices();
        for (int i = 0; i < changedUnitIndices.size(); i++) {
            int changedPosition = changedUnitIndices.get(i);
            String name = adapter.getEditedTitle(changedPosition);
            String newUValue = adapter.getEditedUValue(changedPosition);
            update(table, constraint, name, "unit", newUValue);
            String oldUValue = adapter.getOriginalUValue(changedPosition);
            changes.add(name);
            changes.add("unit");
            changes.add(oldUValue);
            changes.add(newUValue);

        }
        ArrayList<Integer> changedDescIndices = adapter.getChangedDescIndices();
        for (int i = 0; i < changedDescIndices.size(); i++) {
            int changedPosition = changedDescIndices.get(i);
            String name = adapter.getEditedTitle(changedPosition);
            String newDValue = adapter.getEditedDValue(changedPosition);
            update(table, constraint, name, "desc", newDValue);

            String oldDValue = adapter.getOriginalDValue(changedPosition);
            changes.add(name);
            changes.add("desc");
            changes.add(oldDValue);
            changes.add(newDValue);
        }

        // Batch mode: the record is table name, component id, then the quadruples, stored under
        // granularity in the activity's relational map.
        if (add) {
            HashMap relationalMap = ((C3DSceneActivity) this.callingActivity).getRelationalMap();
            ArrayList<String> tempList = new ArrayList<String>();
            tempList.add(tableName);
            tempList.add(columnIdValue);
            for (int i = 0; i < changes.size(); i++)
                tempList.add(changes.get(i));
            ArrayList<ArrayList<String>> objTables;
            objTables = (ArrayList<ArrayList<String>>) relationalMap.get(granularity);

            if (objTables == null) {
                objTables = new ArrayList<ArrayList<String>>();
                objTables.add(tempList);
                relationalMap.put(granularity, objTables);
                ((C3DSceneActivity) this.callingActivity).incrementRelationalUpdatesCount();
                // The relational counter goes up by one per Add, and this adapter is refreshed
                // with the new count.
                adapter.setUpdatesCount(((C3DSceneActivity) this.callingActivity).getRelationalUpdatesCount());
            } else {
                objTables.add(tempList);
                ((C3DSceneActivity) this.callingActivity).incrementRelationalUpdatesCount();
                adapter.setUpdatesCount(((C3DSceneActivity) this.callingActivity).getRelationalUpdatesCount());
            }

        } else {

            // A new parser replaces the static one here as well, even for a relational commit.
            parser = new C3DMobileTransactionParser(this.callingActivity.getApplicationContext());

            if (((C3DSceneActivity) this.callingActivity).getRelationalMap().size() == 0) {
                // The true flag marks the content as relational. It is also kept in the static
                // content field for writeFailedTransaction.
                content = parser.writeContent(table.getName(), columnIdValue, granularity, changes, true, originalClass);

                if (((C3DSceneActivity) this.callingActivity).isNetworkAvailable()) {
                    // Unlike the non-relational single upload, this intent carries no description
                    // extra.
                    Intent uploadIntent = new Intent(((C3DSceneActivity) this.callingActivity), CUploadDataActivity.class);
                    uploadIntent.putExtra("fileId", fileId);
                    uploadIntent.putExtra("content", content);
                    uploadIntent.putExtra("Pin", false);
                    callingActivity.startActivityForResult(uploadIntent, 0);
                } else {
                    parser.writeTransaction(content);
                    new AlertDialog.Builder(this.callingActivity)
                            .setTitle("Commit Upload")
                            .setMessage("No Connection! Transaction File Created!")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }

            } else {
                HashMap map = ((C3DSceneActivity) this.callingActivity).getRelationalMap();
                // The whole relational map is written; the quadruples built in this call are not
                // added to it.
                parser.writeAllTransaction(map, true);
                if (((C3DSceneActivity) this.callingActivity).isNetworkAvailable()) {
                    Log.d(TAG, "network is available! starting the upload process for all commits");
                    Intent uploadIntent = new Intent(((C3DSceneActivity) this.callingActivity), CUploadDataActivity.class);
                    uploadIntent.putExtra("content", "");
                    uploadIntent.putExtra("Pin", false);
                    callingActivity.startActivityForResult(uploadIntent, 1);
                } else {
                    new AlertDialog.Builder(this.callingActivity).setTitle("Commits Upload")
                            .setMessage("No Connection! Transaction File(s) Created!")
                            .setPositiveButton(android.R.string.ok, null).show();
                }


                ((C3DSceneActivity) this.callingActivity).getRelationalMap().clear(); // empty the hashmap
                ((C3DSceneActivity) this.callingActivity).setRelationalUpdatesCount(0);
                adapter.setUpdatesCount(0); // to make sure to reset the adapter
            }
        }
    }

    /**
     * Runs one UPDATE that sets column toChangeName to value on rows matching both the given
     * constraint and name = elementName. For example, elementName "area", toChangeName "qty" and
     * value "12" set qty to "12" on the component's "area" row.
     */
    private void update(CSQLTable table, CSQLConstraint constraint, String elementName, String toChangeName,
                        String value) throws Exception {
        CSQLFieldString att1String = new CSQLFieldString("name");
        CSQLFieldExpression att1StringExpression = new CSQLFieldExpression(att1String);
        CSQLConstantValue valueString = new CSQLVarcharValue(CSQLType.createVarChar(150));
        valueString.setValue(elementName);
        CSQLConstantExpression valueStringExpression = new CSQLConstantExpression(valueString);
        CSQLCompareConstraint elementQualifier = new CSQLCompareConstraint(att1StringExpression,
                CSQLComparisonOperator.EQUALS, valueStringExpression);
        // ANDing the name test onto the component test limits the update to one quantity row of
        // that component.
        CSQLAndConstraint finalConstraint = new CSQLAndConstraint(constraint, elementQualifier);

        CSQLConstantValue att2String = new CSQLVarcharValue(CSQLType.createVarChar(150));
        att2String.setValue(value);
        CSQLUpdate insert = new CSQLUpdate(table);
        CSQLConstantExpression att2Expression = new CSQLConstantExpression(att2String);
        insert.addFieldExpression(new CSQLFieldString(toChangeName), att2Expression);
        insert.setWhereClause(finalConstraint);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);

    }

    /**
     * Returns a header array followed by one array per matching row, both leaving out "_modelfile"
     * and "timeline_id" and moving the table's id column to the front when granularity is not
     * empty. It returns null when the result has no columns.
     */
    public ArrayList<String[]> getProperties(String tableName, String columnIdName, String key, String granularity)
            throws Exception {
        ArrayList<String[]> columnValues = new ArrayList<String[]>();

        CSQLTableSourceString tableSource = new CSQLTableSourceString(tableName);

        CSQLSelect query = new CSQLSelect();
        // DISTINCT keeps identical rows for the same key from showing up as repeated pages.
        query.setDistinct(true);
        query.addFrom(tableSource);
        CSQLFieldString fieldStringTemp = new CSQLFieldString(columnIdName);
        CSQLFieldExpression fieldExpression = new CSQLFieldExpression(fieldStringTemp);

        CSQLConstantValue valueString = new CSQLVarcharValue(CSQLType.createVarChar(150));
        valueString.setValue(key);

        CSQLConstantExpression valueStringExpression = new CSQLConstantExpression(valueString);
        CSQLCompareConstraint constraint = new CSQLCompareConstraint(fieldExpression,
                CSQLComparisonOperator.EQUALS, valueStringExpression);
        query.setWhere(constraint);


        IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(query);
        // A result with no columns makes the method return null before anything else is built.
        if (rs.getMetaData().getColumnCount() == 0) {
            Log.d(TAG, "resultset is empty ");
            return null;
        }


        IResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        ArrayList<String> listOfColumns = new ArrayList<String>();
        String tableId = "";
        // An empty granularity skips the lookup, leaving tableId as "", so no column is moved to
        // the front.
        if (!granularity.equalsIgnoreCase("")) {
            IMobileClassRelationsManager mobileClassRelationsManager = (IMobileClassRelationsManager) classRelationsManager.getObject();
            tableId = mobileClassRelationsManager.getObjectTableId(granularity, tableName);
        }

        // Column indices start at 1. For example, columns a, obj_id, b with tableId obj_id become
        // obj_id, a, b.
        for (int j = 1; j <= columnCount; j++) {
            String columnName = metaData.getColumnName(j);
            if (!(columnName.equalsIgnoreCase("_modelfile") || columnName.equalsIgnoreCase("timeline_id"))) {
                if (columnName.equalsIgnoreCase(tableId)) {
                    listOfColumns.add(0, columnName);
                } else {
                    listOfColumns.add(columnName);
                }
            }
        }

        // The header array is always element 0, even when the loop below finds no rows.
        columnValues.add(listOfColumns.toArray(new String[listOfColumns.size()]));
        // One array per row, from the first (the result set starts before it). Null values become
        // a single space.
        while (rs.next()) {
            ArrayList<String> property = new ArrayList<String>();

            for (int i = 1; i <= columnCount; i++) {
                String columnName = metaData.getColumnName(i);
                if (!(columnName.equalsIgnoreCase("_modelfile") || columnName.equalsIgnoreCase("timeline_id"))) {
                    String value;
                    // A SQL null is shown as a single space so the adapters never receive a null
                    // string.
                    if (rs.getObject(columnName) == null)
                        value = " ";
                    else
                        value = rs.getObject(columnName).toString();
                    // Values are reordered the same way as the headers, so header i and value i
                    // always describe the same column.
                    if (columnName.equalsIgnoreCase(tableId)) {
                        property.add(0, value);
                    } else {
                        property.add(value);
                    }
                }
            }
            String[] array = property.toArray(new String[property.size()]);
            columnValues.add(array);
        }
        rs.close();
        return columnValues;
    }

    /**
     * Queries the quantity rows of one component and splits their values by column name into id,
     * object, name, qty, unit and desc lists. Each list keeps row order, so position k in every
     * list refers to the same row.
     */
    public ArrayList<String[]> getQuantityProperties(String tableName, String columnName, String columnValue)
            throws Exception {

        ArrayList<String[]> columnValues = new ArrayList<String[]>();

        CSQLTableSourceString tableSource = new CSQLTableSourceString(tableName);

        CSQLSelect query = new CSQLSelect();
        query.setDistinct(true);
        query.addFrom(tableSource);
        CSQLFieldString fieldStringTemp = new CSQLFieldString(columnName);
        CSQLFieldExpression fieldExpression = new CSQLFieldExpression(fieldStringTemp);

        CSQLConstantValue valueString = new CSQLVarcharValue(CSQLType.createVarChar(150));
        valueString.setValue(columnValue);
        CSQLConstantExpression valueStringExpression = new CSQLConstantExpression(valueString);
        CSQLCompareConstraint constraint = new CSQLCompareConstraint(fieldExpression,
                CSQLComparisonOperator.EQUALS, valueStringExpression);
        query.setWhere(constraint);


        IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(query);
        // Same early null return as getProperties when the result has no columns.
        if (rs.getMetaData().getColumnCount() == 0) {
            Log.d(TAG, "resultset is empty ");
            return null;
        }


        IResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        ArrayList<String> listOfColumns = new ArrayList<String>();

        // The column list keeps the database order and is not reordered, unlike getProperties.
        for (int i = 1; i <= columnCount; i++) {
            String property = metaData.getColumnName(i);
            if (!(property.equalsIgnoreCase("_modelfile") || property.equalsIgnoreCase("timeline_id"))) {
                listOfColumns.add(property);
            }
        }

        ArrayList<String> idList = new ArrayList<String>();
        ArrayList<String> objectList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<String> qList = new ArrayList<String>();
        ArrayList<String> uList = new ArrayList<String>();
        ArrayList<String> dList = new ArrayList<String>();

        while (rs.next()) {
            // Each non-filtered cell goes to the list its column name selects through
            // checkColumnName.
            for (int i = 1; i <= columnCount; i++) {

                String property = metaData.getColumnName(i);
                if (!(property.equalsIgnoreCase("_modelfile") || property.equalsIgnoreCase("timeline_id"))) {
                    String value;
                    if (rs.getObject(property) == null)
                        value = " ";
                    else
                        value = rs.getObject(property).toString();

                    // The case numbers follow checkColumnName: 1 id, 2 object, 3 name, 4 qty, 5
                    // unit, 6 desc.
                    switch (this.checkColumnName(property)) {
                        case 1: {
                            idList.add(value);
                            break;
                        }
                        case 2: {
                            objectList.add(value);
                            break;
                        }
                        case 3: {
                            nameList.add(value);
                            break;
                        }
                        case 4: {
                            qList.add(value);
                            break;
                        }
                        case 5: {
                            uList.add(value);
                            break;
                        }
                        case 6: {
                            dList.add(value);
                            break;
                        }
                        default: {
                            // Any other column is logged and its value dropped, so it appears in
                            // the header array but in no value list.
                            Log.e(TAG, "Unexpected Column Name in a quantity table");
                        }
                    }
                }
            }
        }
        rs.close();

        String[] columns = listOfColumns.toArray(new String[listOfColumns.size()]);
        String[] idValues = idList.toArray(new String[idList.size()]);
        String[] objectValues = objectList.toArray(new String[objectList.size()]);
        String[] nameValues = nameList.toArray(new String[nameList.size()]);
        String[] qValues = qList.toArray(new String[qList.size()]);
        String[] uValues = uList.toArray(new String[uList.size()]);
        String[] dValues = dList.toArray(new String[dList.size()]);

        // This order, indices 0 to 6, is what displayQuantityProperties and getAllProperties index
        // into.
        columnValues.add(columns);
        columnValues.add(idValues);
        columnValues.add(objectValues);
        columnValues.add(nameValues);
        columnValues.add(qValues);
        columnValues.add(uValues);
        columnValues.add(dValues);

        return columnValues;
    }

    // collects the properties of all given tables for one component.
    // returns six arrays: the non relational property names and values,
    // followed by the quantity names, quantities, units and descriptions
    // of the relational tables
    private ArrayList<String[]> getAllProperties(String[] allTables, String allTablesClassName, String componentId) {
        // Six growing lists are kept in the same order as the returned arrays.
        ArrayList<String[]> tableValues = new ArrayList<String[]>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
        ArrayList<String> qtyNameList = new ArrayList<String>();
        ArrayList<String> qtylist = new ArrayList<String>();
        ArrayList<String> unitlist = new ArrayList<String>();
        ArrayList<String> desclist = new ArrayList<String>();

        // tables already handled are skipped when they appear again
        ArrayList<String> addedTables = new ArrayList<String>();


        // Tables are handled in the order given, so names and values appear in that order in the
        // combined list.
        for (int i = 0; i < allTables.length; i++) {
            try {
                String tableName = allTables[i];
                IMobileClassRelationsManager mobileClassRelationsManager = (IMobileClassRelationsManager) classRelationsManager.getObject();
                // The id column is looked up from the class and the table; it becomes the WHERE
                // column for that table's query.
                String objectTableID = mobileClassRelationsManager.getObjectTableId(allTablesClassName, tableName);
                // A repeated table name is logged and skipped, so its properties are added only
                // once.
                if (checkForDuplicate(addedTables, tableName)) {
                    Log.e(TAG, "Duplicate Tables exist and are discarded!");
                } else {
                    addedTables.add(tableName);
                    if (!isRelational(tableName)) {
                        // Only the first data row (index 1) of a plain table is used; empty
                        // granularity also keeps columns in database order.
                        ArrayList<String[]> propertiesRes = getProperties(tableName, objectTableID, componentId, ""); // no granularity
                        String[] firstRow = propertiesRes.get(1);
                        nameList = addProperties(nameList, propertiesRes.get(0));
                        valueList = addProperties(valueList, firstRow);
                    } else {
                        // For quantity tables only the name, qty, unit and desc arrays are kept;
                        // id and object are left out.
                        ArrayList<String[]> quantitiesRes = getQuantityProperties(tableName, objectTableID, componentId);
                        qtyNameList = addProperties(qtyNameList, quantitiesRes.get(3));
                        qtylist = addProperties(qtylist, quantitiesRes.get(4));
                        unitlist = addProperties(unitlist, quantitiesRes.get(5));
                        desclist = addProperties(desclist, quantitiesRes.get(6));
                    }
                }

            } catch (Exception e) {
                // A failure ends only the current table; the loop goes on with the next one, and
                // lists already extended keep their entries.
                Log.e(TAG, "An error occured" + e);
            }
        }
        String[] nameValues = nameList.toArray(new String[nameList.size()]);
        String[] values = valueList.toArray(new String[valueList.size()]);
        String[] qtyNames = qtyNameList.toArray(new String[qtyNameList.size()]);
        String[] qty = qtylist.toArray(new String[qtylist.size()]);
        String[] unit = unitlist.toArray(new String[unitlist.size()]);
        String[] desc = desclist.toArray(new String[desclist.size()]);

        tableValues.add(nameValues);
        tableValues.add(values);
        tableValues.add(qtyNames);
        tableValues.add(qty);
        tableValues.add(unit);
        tableValues.add(desc);

        return tableValues;
    }

    // will add the elements of an array into an arrayList
    private ArrayList<String> addProperties(ArrayList<String> listToAdd, String[] arrayToAdd) {
        // Appends in array order and returns the same list object it was given.
        for (int i = 0; i < arrayToAdd.length; i++)
            listToAdd.add(arrayToAdd[i]);
        return listToAdd;
    }

    // combine into two arrays: all property names and all property values
    private ArrayList<String[]> combineProperties(ArrayList<String[]> nonRelation, ArrayList<String[]> relational) {
        // Builds two arrays from the plain pair and the quantity quadruple: all display names,
        // then all display strings in the same positions.
        ArrayList<String[]> array = new ArrayList<String[]>();

        // first part
        String[] nonRelationColumns = nonRelation.get(0);
        String[] relationColumns = relational.get(0);
        // Names are concatenated, plain names first. For example, two property names and three
        // quantity names give five entries, the quantities at 2 to 4.
        String[] mixedColumns = new String[nonRelationColumns.length + relationColumns.length];
        for (int i = 0; i < nonRelationColumns.length; i++)
            mixedColumns[i] = nonRelationColumns[i];
        for (int i = nonRelationColumns.length; i < mixedColumns.length; i++)
            mixedColumns[i] = relationColumns[i - nonRelationColumns.length];
        array.add(mixedColumns);

        // second part
        nonRelationColumns = nonRelation.get(1);
        relationColumns = relational.get(1); // these are the quantities
        String[] uColumns = relational.get(2);
        String[] dColumns = relational.get(3);
        // Values are sized from the plain values and the quantities, so unit and description are
        // read at the same offset as each quantity.
        String[] mixedValues = new String[nonRelationColumns.length + relationColumns.length];
        for (int i = 0; i < nonRelationColumns.length; i++)
            mixedValues[i] = nonRelationColumns[i];
        for (int i = nonRelationColumns.length; i < mixedValues.length; i++) {
            // Each quantity becomes its value, a space and its unit, as "12" and "m2" give "12
            // m2". When the description test passes, two spaces and the description in brackets
            // follow, giving "12 m2  (floor)".
            if (dColumns.length == 0 || !(dColumns[i - nonRelationColumns.length] != " "))
                mixedValues[i] = relationColumns[i - nonRelationColumns.length] + " " + uColumns[i - nonRelationColumns.length];
            else
                mixedValues[i] = relationColumns[i - nonRelationColumns.length] + " " + uColumns[i - nonRelationColumns.length] + "  (" + dColumns[i - nonRelationColumns.length] + ")";
        }
        array.add(mixedValues);

        return array;

    }

    // check if an element occured before
    public boolean checkForDuplicate(ArrayList<String> list, String element) {
        // An empty list has no duplicates; otherwise the names are compared one by one,
        // case-sensitively.
        if (list.size() == 0)
            return false;
        for (int i = 0; i < list.size(); i++) {
            String temp = list.get(i);
            if (temp.equals(element))
                return true;
        }
        return false;
    }

    /**
     * Maps a quantity column name, ignoring case, to the case number used in
     * getQuantityProperties, and returns -1 for any other name.
     */
    private int checkColumnName(String property) {
        Log.d(TAG, "column name is " + property);
        if (property.equalsIgnoreCase("id"))
            return 1;
        else if (property.equalsIgnoreCase("object"))
            return 2;
        else if (property.equalsIgnoreCase("name"))
            return 3;
        else if (property.equalsIgnoreCase("qty"))
            return 4;
        else if (property.equalsIgnoreCase("unit"))
            return 5;
        else if (property.equalsIgnoreCase("desc"))
            return 6;
        return -1;
    }

    /**
     * Clearing the adapters lets a rebuilt view start again at index 0 so that pager positions
     * still match adaptersList.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        propertiesDisplayed = false;
        adaptersList.clear();

    }

    /**
     * The flag is reset here as well, so it is false whichever teardown callback comes last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        propertiesDisplayed = false;
    }

    public boolean isPropertiesDisplayed() {
        return propertiesDisplayed;
    }

    /**
     * Static, so it can be called without an instance; it writes the last single-commit content
     * using the parser from the latest commit.
     */
    public static void writeFailedTransaction() {
        parser.writeTransaction(content);
    }

}
