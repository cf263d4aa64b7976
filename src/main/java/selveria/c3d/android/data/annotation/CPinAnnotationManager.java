/*
 * Manages the pin annotations of a 3D scene. At construction it fetches scene services by key,
 * reads the per-pin additional-property tables into memory, and creates the pin list fragment.
 * reload() collects the loaded annotations and lazily fetches the current user's verification
 * rows. sortByStatus() then groups pins by a status expressed as a colour int and sorts each group
 * by summary. The show/hide methods place the create, info and verify fragments into the host
 * activity's layout. The edit and create methods keep the pinsAdditionalProps cache and the
 * pin_additional_properties table in step.
 */
package selveria.c3d.android.data.annotation;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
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
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.graphics.utils.CSceneHelper;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CAnnotationContainer;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.I3DAnnotationManager;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Pin Annotation Manager
 *
 */
public class CPinAnnotationManager extends C3DBaseAppActivity {

  /**
   * Status codes are colour ints read from resources in the constructor, so they are only
   * meaningful after one instance exists, and every new instance overwrites them. sortByStatus
   * tests them in order, so equal colours would put pins into the earlier group.
   */
  public static int PIN_NEW;
  public static int PIN_DONE;
  public static int PIN_NEEDS_VERIFICATION;
  public static int PIN_VERIFIED;

  /**
   * Tags that callers pass to onImageAttached to choose the receiving fragment; they are compared
   * ignoring case.
   */
  public static String INFO_FRAG = "info_frag";
  public static String CREATE_FRAG = "create_frag";

  private C3DSceneActivity activity;

  /**
   * Only stored and returned through its accessors; nothing in this class reads it.
   */
  private boolean newPinCreating = false;

  /**
   * The info and verify fragments are rebuilt on each showPin call. The create fragment is built
   * once and reused. The list fragment is built in the constructor, so the methods that delegate
   * to it do not test for null.
   */
  private CPinAnnotationInfoFragment pinInfoFrag;
  private CCreatePinFragment createPinFrag;
  private CPinAnnotationListViewFragment pinListFrag;
  private CVerifyPinFragment pinVerificationFrag;

  private CSceneHelper helper;

  /**
   * Maps a pin id to the current user's verification status. An empty string means the pin awaits
   * verification, and a non-empty value means it is verified. The map stays null until reload()
   * loads at least one row.
   */
  private Hashtable<String, String> pinsForVerification = null;
  /**
   * Maps a pin id to its own copies of the property templates, each holding that pin's value;
   * filled at load time and by editPinAddProps and createPinAddProps.
   */
  private Hashtable<String, ArrayList<CPinAdditionalProperties>> pinsAdditionalProps = null;

  /**
   * Parallel lists holding one entry per column of pin_additional_properties after pin_id. A
   * template entry is null when its metadata could not be read.
   */
  private ArrayList<String> additionalPropertiesNames = null;
  private ArrayList<CPinAdditionalProperties> additionalProperties = null;
  /**
   * The resolved pin_additional_properties table, reused as the target of the insert and update
   * statements.
   */
  private CSQLTable addPropTable = null;

  // Context objects
  private IContextObject annotationManager;
  private IContextObject highlightManager;
  private IContextObject camera;
  private IContextObject dbEngine;
  private IContextObject viewComposer;

  private Tracker tracker;

  /**
   * The context objects must be fetched before loadAdditionalPropertiesTables runs, because that
   * method queries through viewComposer and dbEngine.
   */
  public CPinAnnotationManager(C3DSceneActivity activity, CSceneHelper helper) {
    this.helper = helper;
    this.activity = activity;

    // Get context objects
    annotationManager = getContextObject("ANNOTATION_MANAGER");
    highlightManager = getContextObject("GRAPHIC_HIGHLIGHT_MANAGER");
    camera = getContextObject("3D_CAMERA");
    dbEngine = getContextObject("DB_ENGINE");

    // Get View Composer
    viewComposer = getContextObject("VIEW_COMPOSER");

    // Four distinct resource colours double as pin status codes and are compared with == in
    // getPinStatus and sortByStatus.
    PIN_NEW = activity.getResources().getColor(R.color.black);
    PIN_DONE = activity.getResources().getColor(R.color.orange);
    PIN_NEEDS_VERIFICATION = activity.getResources().getColor(R.color.blue);
    PIN_VERIFIED = activity.getResources().getColor(R.color.greenLight);

    pinsAdditionalProps = new Hashtable<String, ArrayList<CPinAdditionalProperties>>();
    additionalProperties = new ArrayList<CPinAdditionalProperties>();
    additionalPropertiesNames = new ArrayList<String>();
    loadAdditionalPropertiesTables();

    pinListFrag = new CPinAnnotationListViewFragment();
    pinListFrag.setPinManager(this);
    tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
  }

  /**
   * First builds one property template per data column from the lookup and metadata tables, then
   * reads every row and stores per-pin clones filled with that row's values. Exceptions are
   * swallowed, so a failure leaves whatever was loaded up to that point. A second call appends to
   * the existing template lists instead of replacing them.
   */
  public void loadAdditionalPropertiesTables() {
    CSQLTableName additionalPropertiesTable = new CSQLTableName("pin_additional_properties", false);
    CSQLTableName additionalPropertiesMetadataTable = new CSQLTableName("pin_additional_metadata",
        false);
    CSQLTableName lookupTable = new CSQLTableName("pin_additional_lookup", false);
    try {
      addPropTable =
          ((IViewComposer) viewComposer.getObject()).handleTable(additionalPropertiesTable.getTableName(),
              additionalPropertiesTable);

      // get pin_additional_metadata table
      CSQLTable addPropMetadatTable =
          ((IViewComposer) viewComposer.getObject()).handleTable(additionalPropertiesMetadataTable.getTableName(),
              additionalPropertiesMetadataTable);
      CSQLTable lookupTable2 =
          ((IViewComposer) viewComposer.getObject()).handleTable(lookupTable.getTableName(), lookupTable);

      // Skip the first column (pin_id)
      CSQLField[] fields = addPropTable.getSQLFields();
      // The loop starts at 1, so template j corresponds to column j+1. For example, with columns
      // pin_id, a and b, template 0 describes a and template 1 describes b.
      for (int i = 1; i < fields.length; i++) {
        CSQLField field = fields[i];
        String phyName = field.getName();
        // Lookup runs first because the resulting type object is passed into the metadata
        // template.
        CPropertyTypeObject objRet = extractLookupProps(lookupTable2, phyName);

        CPinAdditionalProperties prop =
            extractAdditionalPropMetada(objRet, addPropMetadatTable, phyName);

        additionalProperties.add(prop);
        additionalPropertiesNames.add(phyName);
      }

      CSQLSelect select = new CSQLSelect();
      select.addFrom(addPropTable);

      IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);

      try {
      while (resultSet.next()) {
        ArrayList<CPinAdditionalProperties> props = new ArrayList<CPinAdditionalProperties>();
        String pinId = resultSet.getString("pin_id");
        // A row whose pin_id is "dummy" in any letter case is never cached. A null pin_id throws
        // here, the outer catch absorbs it, and the remaining rows are not read.
        if (!pinId.equalsIgnoreCase("dummy")) {
          for (int j = 0; j < additionalPropertiesNames.size(); j++) {
            // Columns without a template are left out, so a pin's list can be shorter than the
            // template list and positions in the two lists may then differ.
            if (additionalProperties.get(j) == null) {
              continue;
            }
            String value = resultSet.getString(additionalPropertiesNames.get(j));
            if (value != null) {
              // Cloning through serialization gives each pin its own deep copy, so setting a value
              // never changes the shared template.
              CPinAdditionalProperties prop = (CPinAdditionalProperties) SerializationUtils
                  .clone((Serializable) additionalProperties.get(j));
              if (prop.getPropType().getType().equalsIgnoreCase("date")) {
                // Date-typed values are cut down to year-month-day before they are stored.
                value = processDateFormat(value);
              }
              prop.setPropertyValue(value);
              props.add(prop);
            } else {
              // A null column becomes "", so every stored pin has one property per column with a
              // template and no null values.
              CPinAdditionalProperties prop = (CPinAdditionalProperties) SerializationUtils
                  .clone((Serializable) additionalProperties.get(j));
              prop.setPropertyValue("");
              props.add(prop);
            }
          }
          pinsAdditionalProps.put(pinId, props);
        }
      }
      } finally {
        // The inner finally closes the result set even when a row fails, before the outer catch
        // swallows the error.
        resultSet.close();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Parses text with date, time and fractional seconds and reformats it as date only. Any parse
   * failure returns the input unchanged; for example, a value holding only the date part fails the
   * first pattern and comes back as it was.
   */
  private String processDateFormat(String date) {
    try {
      SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
      Date transDate = readFormat.parse(date);

      SimpleDateFormat writeFormat = new SimpleDateFormat("yyyy-MM-dd");
      date = writeFormat.format(transDate);
    } catch (Throwable t) {
    }
    return date;
  }

  /**
   * Selects the metadata rows whose variable equals the column name and builds a template from
   * label, read_only, required, class and pin_id. If several rows match, the last one wins. No
   * match or any exception gives null.
   */
  private CPinAdditionalProperties extractAdditionalPropMetada(CPropertyTypeObject objRet,
      CSQLTable addPropMetadatTable, String phyName) {
    CPinAdditionalProperties toRet = null;
    try {
      CSQLSelect select = new CSQLSelect();
      select.addFrom(addPropMetadatTable);

      CSQLFieldExpression leftExpr =
          new CSQLFieldExpression(new CSQLFieldString("variable"));

      CSQLConstantValue nuValLookup = new CSQLVarcharValue(CSQLType.createVarChar(300));
      nuValLookup.setValue(phyName);
      CSQLConstantExpression rightExpr = new CSQLConstantExpression(nuValLookup);

      CSQLCompareConstraint whereCompareConstraint =
          new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
      select.setWhere(whereCompareConstraint);
      IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);

      while (resultSet.next()) {
        String label = resultSet.getString("label");
        boolean readOnly = resultSet.getBoolean("read_only");
        boolean required = resultSet.getBoolean("required");
        String type = resultSet.getString("class");
        String pinId = resultSet.getString("pin_id");
        toRet =
            new CPinAdditionalProperties(phyName, label, readOnly, required, type, pinId, objRet);
      }
      resultSet.close();
    } catch (Exception e) {
    }

    return toRet;
  }

  /**
   * Derives the value type of a column from its lookup rows. The first row typed date or string
   * returns a single-value object at once. Any other rows gather their values into a list object
   * typed "list". For example, rows (x, list) and (y, string) give a string object holding y, and
   * x is dropped. No rows give an empty list object. A null type throws, which makes the method
   * return null.
   */
  private CPropertyTypeObject extractLookupProps(CSQLTable lookupTable, String phyName) {
    try {
      CSQLSelect select = new CSQLSelect();
      select.addFrom(lookupTable);

      CSQLFieldExpression leftExpr = new CSQLFieldExpression(new CSQLFieldString("variable"));

      CSQLConstantValue nuValLookup = new CSQLVarcharValue(CSQLType.createVarChar(300));
      nuValLookup.setValue(phyName);
      CSQLConstantExpression rightExpr = new CSQLConstantExpression(nuValLookup);

      CSQLCompareConstraint whereCompareConstraint =
          new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
      select.setWhere(whereCompareConstraint);
      IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);

      ArrayList<String> valueList = new ArrayList<String>();
      while (resultSet.next()) {
        String value = resultSet.getString("value");
        // A null lookup value is stored as "", so list objects never hold null.
        if (value == null) {
          value = "";
        }
        String type = resultSet.getString("type");
        if (type.equalsIgnoreCase("date")) {
          resultSet.close();
          return new CPropertyDateObject(phyName, value, type);
        } else if (type.equalsIgnoreCase("string")) {
          resultSet.close();
          return new CPropertyStringObject(phyName, value, type);
        } else {
          valueList.add(value);

        }
      }
      resultSet.close();
      return new CPropertyListObject(phyName, valueList, "list");
    } catch (Exception e) {
    }
    return null;
  }

  public void setIsNewPinCreating(boolean sel) {
    newPinCreating = sel;
  }

  public boolean isNewPinCreating() {
    return newPinCreating;
  }

  public Hashtable<String, String> getPinsForVerification() {
    return pinsForVerification;
  }

  /**
   * Displays list of Pins
   * 
   */
  public void showPinList() {
    // Puts the list into the explorer frame and onto the back stack, so Back returns to the
    // previous content there.
    if (pinListFrag != null) {
      FragmentManager manager = activity.getSupportFragmentManager();
      FragmentTransaction ft = manager.beginTransaction();
      ft.replace(R.id.explorer_frame, pinListFrag);
      ft.addToBackStack(null);
      ft.commit();
    }
  }

  /**
   * Hide create Pin fragment
   * 
   */
  public void hideCreatePinFragment() {
    // Removal is skipped when the fragment is hidden or the activity is finishing, which avoids
    // committing a transaction on a dying activity.
    if (createPinFrag != null && createPinFrag.isVisible() && !activity.isFinishing()) {
      activity.getSupportFragmentManager().beginTransaction().remove(createPinFrag).commit();
    }
  }

  public void stopSelection() {
    // Despite the method name, this switches the activity's add-related selection mode on;
    // showCreatePin calls it before opening the create panel.
    activity.setAddRelatedSelectionMode(true);
  }

  /**
   * Shows the create Pin fragment.
   * 
   */
  public void showCreatePin() {
    // The create fragment is built once and shown again on later calls, so any state it keeps
    // carries over between uses.
    stopSelection();
    if (createPinFrag == null) {
      createPinFrag = new CCreatePinFragment();
      createPinFrag.setPinManager(this);
    }

    FragmentManager manager = activity.getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    ft.replace(R.id.objectLayout, createPinFrag);
    ft.addToBackStack(null);
    ft.commit();

    expandPinFragment();
  }

  /**
   * Returns only annotations that have a container, ordered by status group. It returns null if
   * reading the loaded annotations throws. While pinsForVerification is null, the verification
   * rows are queried again, so a user with no rows triggers a query on each reload.
   */
  public ArrayList<CAnnotation> reload() {
    ArrayList<CAnnotation> annotationsList = new ArrayList<CAnnotation>();
    try {
      HashMap<String, CAnnotation> loadedAnnotations =
          ((I3DAnnotationManager) annotationManager.getObject()).getLoadedAnnotations();
      if (loadedAnnotations != null) {
        Collection<CAnnotation> annotations = loadedAnnotations.values();
        for (CAnnotation curAnnotation : annotations) {
          if (curAnnotation.getContainer() != null) {
            annotationsList.add(curAnnotation);
          }
        }
      }

    } catch (Exception e) {
      return null;
    }
    if (pinsForVerification == null) {
      try {
        pinsForVerification = loadForVerification();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Because the verification map is loaded before sorting, getPinStatus can tell verification
    // states apart on the first reload.
    return sortByStatus(annotationsList);
  }

  /**
   * Runs an insertion sort inside each of four status groups, then joins the groups in this order:
   * needs verification, new, done, verified. An empty input is returned as the same instance,
   * while a non-empty input yields a new list.
   */
  public ArrayList<CAnnotation> sortByStatus(ArrayList<CAnnotation> annotations) {
    if (annotations.size() > 0) {
      ArrayList<CAnnotation> newPins = new ArrayList<CAnnotation>();
      ArrayList<CAnnotation> donePins = new ArrayList<CAnnotation>();
      ArrayList<CAnnotation> verifiedPins = new ArrayList<CAnnotation>();
      ArrayList<CAnnotation> needsVerificationPins = new ArrayList<CAnnotation>();
      for (CAnnotation curAnnotation : annotations) {
        int pinStatus = getPinStatus(curAnnotation);
        // The four branches are identical. Each scans its group from the end, stepping back while
        // the new summary is less than or equal to the current one, and inserts after the first
        // smaller entry. Example: inserting "charlie" into [Alpha, Delta] stops at Alpha and gives
        // [Alpha, charlie, Delta]. An equal summary is placed before its existing match.
        if (pinStatus == PIN_NEW) {
          // Insert sorted by summary
          if (newPins.isEmpty()) {
            newPins.add(curAnnotation);
          } else {
            int currIndex = newPins.size() - 1;
            int compare;
            do {
              // currIndex falls below zero when the new summary sorts first; the break then leads
              // to insertion at index 0.
              if (currIndex < 0) {
                break;
              }
              compare =
                  curAnnotation.getSummary().compareToIgnoreCase(newPins.get(currIndex).getSummary());
              if (compare <= 0) {
                currIndex--;
              }
            } while (compare <= 0);
            newPins.add(currIndex + 1, curAnnotation);
          }
        } else if (pinStatus == PIN_DONE) {
          if (donePins.isEmpty()) {
            donePins.add(curAnnotation);
          } else {
            int currIndex = donePins.size() - 1;
            int compare;
            do {
              if (currIndex < 0) {
                break;
              }
              compare =
                  curAnnotation.getSummary().compareToIgnoreCase(donePins.get(currIndex).getSummary());
              if (compare <= 0) {
                currIndex--;
              }
            } while (compare <= 0);
            donePins.add(currIndex + 1, curAnnotation);
          }
        } else if (pinStatus == PIN_NEEDS_VERIFICATION) {
          if (needsVerificationPins.isEmpty()) {
            needsVerificationPins.add(curAnnotation);
          } else {
            int currIndex = needsVerificationPins.size() - 1;
            int compare;
            do {
              if (currIndex < 0) {
                break;
              }
              compare =
                  curAnnotation.getSummary().compareToIgnoreCase(needsVerificationPins.get(currIndex).getSummary());
              if (compare <= 0) {
                currIndex--;
              }
            } while (compare <= 0);
            needsVerificationPins.add(currIndex + 1, curAnnotation);
          }
        } else if (pinStatus == PIN_VERIFIED) {
          if (verifiedPins.isEmpty()) {
            verifiedPins.add(curAnnotation);
          } else {
            int currIndex = verifiedPins.size() - 1;
            int compare;
            do {
              if (currIndex < 0) {
                break;
              }
              compare =
                  curAnnotation.getSummary().compareToIgnoreCase(verifiedPins.get(currIndex).getSummary());
              if (compare <= 0) {
                currIndex--;
              }
            } while (compare <= 0);
            verifiedPins.add(currIndex + 1, curAnnotation);
          }
        }
      }
      // The group order here decides the display order, with pins awaiting this user's
      // verification first.
      annotations = new ArrayList<CAnnotation>();
      if (needsVerificationPins.size() > 0) {
        annotations.addAll(needsVerificationPins);
      }
      if (newPins.size() > 0) {
        annotations.addAll(newPins);
      }
      if (donePins.size() > 0) {
        annotations.addAll(donePins);
      }
      if (verifiedPins.size() > 0) {
        annotations.addAll(verifiedPins);
      }
    }

    return annotations;
  }

  /**
   * When the verification map exists, an entry for the pin overrides the annotation's own status.
   * An empty entry gives needs verification, and a non-empty entry gives verified. A pin with no
   * entry, or any pin when the map is null, is done if its status equals STATUS_DONE and new
   * otherwise.
   */
  public int getPinStatus(CAnnotation annotation) {
    int pinStatus = PIN_NEW;
    if (pinsForVerification != null) {
      String id = annotation.getId();
      String s = pinsForVerification.get(id);
      if (s == null) {
        if (annotation.getPinAnnotation().getStatus().equals(CPinAnnotationObject.STATUS_DONE)) {
          pinStatus = PIN_DONE;
        }
      } else if (s.isEmpty()) {
        pinStatus = PIN_NEEDS_VERIFICATION;
      } else if (s.length() > 0) {
        pinStatus = PIN_VERIFIED;
      }
    } else if (annotation.getPinAnnotation().getStatus().equals(CPinAnnotationObject.STATUS_DONE)) {
      pinStatus = PIN_DONE;
    }

    return pinStatus;
  }

  /**
   * A failed table update is only printed, and the list fragment is refreshed with the new user
   * name either way.
   */
  public void updatePinVerificationInfo(String id, String userName) {
    try {
      updatePinVerificationTable(id, userName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (pinListFrag != null) {
      pinListFrag.refreshVerificationInfo(id, userName);
    }
  }

  /**
   * Writes the given user name into Status for the row matching this pin id and the current user's
   * email. A null or empty name writes nothing. loadForVerification later reads any non-empty
   * status as verified.
   */
  public void updatePinVerificationTable(String id, String userName) throws Exception {
    if (userName != null && userName.length() != 0) {

      CSQLTableSourceString verification_table_src =
          new CSQLTableSourceString("pin_verification_table");
      CSQLConstantValue dbStatus = new CSQLVarcharValue(CSQLType.createVarChar(100));
      dbStatus.setValue(userName);
      CSQLUpdate verification_update = new CSQLUpdate(verification_table_src);
      CSQLConstantExpression verification_status_const_expr =
          new CSQLConstantExpression(dbStatus);
      verification_update.addFieldExpression(new CSQLFieldString("Status"),
          verification_status_const_expr);

      CSQLCompareConstraint id_equal_constrain =
          new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("Id")),
              CSQLComparisonOperator.EQUALS,
              new CSQLConstantExpression((new CSQLVarcharValue(CSQLType.createVarChar(300), id))));
      CSQLCompareConstraint userId_equal_constrain =
          new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("Username")),
              CSQLComparisonOperator.EQUALS, new CSQLConstantExpression((new CSQLVarcharValue(
                  CSQLType.createVarChar(300), getLucasUserEmail()))));

      CSQLAndConstraint id_status_constraint =
          new CSQLAndConstraint(id_equal_constrain, userId_equal_constrain);

      verification_update.setWhereClause(id_status_constraint);
      (((IDBEngine) dbEngine.getObject())).executeUpdate(verification_update);
    }
  }

  /**
   * Passes the edited fields straight to the list fragment to refresh the shown entry.
   */
  public void refreshEditedPin(String id, String caption, String description,
      ArrayList<byte[]> images, ArrayList<String> imageNames) {
    pinListFrag.refreshEditedPin(id, caption, description, images, imageNames);
  }

  /**
   * Reads the current user's verification rows into a map from id to status, with a null status
   * stored as "". No rows gives null. An exception is swallowed and returns the rows read so far,
   * which may be an empty non-null map; in that case reload does not query again.
   */
  public Hashtable<String, String> loadForVerification() throws Exception {
    Hashtable<String, String> pinsList = new Hashtable<String, String>();

    CSQLTableName verificationTable = new CSQLTableName("pin_verification_table", false);
    try {

      // Get View Composer
      CSQLTable table =
          ((IViewComposer) viewComposer.getObject()).handleTable(verificationTable.getTableName(),
              verificationTable);

      CSQLSelect verification_select = new CSQLSelect();

      verification_select.addFrom(table);

      CSQLFieldExpression leftExpr =
          new CSQLFieldExpression(new CSQLFieldString("username"));

      CSQLConstantValue nuValLookup = new CSQLVarcharValue(CSQLType.createVarChar(300));
      nuValLookup.setValue(getLucasUserEmail());
      CSQLConstantExpression rightExpr = new CSQLConstantExpression(nuValLookup);

      CSQLCompareConstraint whereCompareConstraint =
          new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
      verification_select.setWhere(whereCompareConstraint);

      IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(verification_select);

      while (resultSet.next()) {
        String pinId = resultSet.getString("id");
        String status = resultSet.getString("status");
        if (status == null) {
          status = "";
        }
        pinsList.put(pinId, status);
      }
      resultSet.close();

      // Returning null instead of an empty map is what makes reload try again on its next call.
      if (pinsList.size() == 0) {
        pinsList = null;
      }
    } catch (Exception e) {
    }
    return pinsList;
  }

  /**
   * Returns {class_id, class, variable} from the row for this pin and the current user; if several
   * rows match, the last one wins. With no row, all three entries stay null.
   */
  public String[] getVerifiedData(CAnnotation pin) throws Exception {
    String toRet[] = new String[3];
    CSQLTableSourceString verification_table_src =
        new CSQLTableSourceString("pin_verification_table");

    CSQLSelect verification_select = new CSQLSelect();
    verification_select.addFrom(verification_table_src);

    CSQLCompareConstraint id_equal_constrain =
        new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("id")),
            CSQLComparisonOperator.EQUALS,
            new CSQLConstantExpression((new CSQLVarcharValue(CSQLType.createVarChar(300),
                pin.getId()))));
    CSQLCompareConstraint userId_equal_constrain =
        new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("username")),
            CSQLComparisonOperator.EQUALS, new CSQLConstantExpression((new CSQLVarcharValue(
                CSQLType.createVarChar(300), getLucasUserEmail()))));

    CSQLAndConstraint id_status_constraint =
        new CSQLAndConstraint(id_equal_constrain, userId_equal_constrain);

    verification_select.setWhere(id_status_constraint);

    IResultSet resultSet =
        (((IDBEngine) dbEngine.getObject())).executeQuery(verification_select);

    while (resultSet.next()) {
      String className = resultSet.getString("class");
      String classId = resultSet.getString("class_id");
      String variable = resultSet.getString("variable");
      toRet[0] = classId;
      toRet[1] = className;
      toRet[2] = variable;
    }
    resultSet.close();
    return toRet;
  }

  /**
   * Lists the users who have acted on this pin. A row counts only when its status is not null, not
   * empty and not a single space.
   */
  public ArrayList<String> getPinVerifyUsers(CAnnotation pin) throws Exception {
    ArrayList<String> users = new ArrayList<String>();

    CSQLTableSourceString verification_table_src =
        new CSQLTableSourceString("pin_verification_table");

    CSQLSelect verification_select = new CSQLSelect();
    verification_select.addFrom(verification_table_src);

    CSQLCompareConstraint id_equal_constrain =
        new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("id")),
            CSQLComparisonOperator.EQUALS,
            new CSQLConstantExpression((new CSQLVarcharValue(CSQLType.createVarChar(300),
                pin.getId()))));

    verification_select.setWhere(id_equal_constrain);

    IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(verification_select);

    while (resultSet.next()) {
      String username = resultSet.getString("username");
      String status = resultSet.getString("status");
      if (status != null && !status.equalsIgnoreCase("") && !status.equalsIgnoreCase(" ")) {
        users.add(username);
      }
    }
    resultSet.close();
    return users;
  }

  /**
   * Looks up the metadata row matching the property's name and label and returns {pin_id, class}.
   * The third slot is never set and stays null, and an unmatched property gives all nulls.
   */
  public String[] getAdditionalPropertiesData(CPinAdditionalProperties prop) throws Exception {
    String toRet[] = new String[3];

    CSQLTableSourceString verification_table_src =
        new CSQLTableSourceString("pin_additional_metadata");

    CSQLSelect verification_select = new CSQLSelect();
    verification_select.addFrom(verification_table_src);

    CSQLCompareConstraint id_equal_constrain =
        new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("variable")),
            CSQLComparisonOperator.EQUALS,
            new CSQLConstantExpression((new CSQLVarcharValue(CSQLType.createVarChar(300),
                prop.getPropertyName()))));
    CSQLCompareConstraint label_equal_constrain =
        new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("label")),
            CSQLComparisonOperator.EQUALS, new CSQLConstantExpression((new CSQLVarcharValue(
                CSQLType.createVarChar(300), prop.getLabel()))));

    CSQLAndConstraint id_status_constraint =
        new CSQLAndConstraint(id_equal_constrain, label_equal_constrain);

    verification_select.setWhere(id_status_constraint);

    IResultSet resultSet =
        (((IDBEngine) dbEngine.getObject())).executeQuery(verification_select);

    while (resultSet.next()) {
      String type = resultSet.getString("class");
      String pinId = resultSet.getString("pin_id");
      toRet[0] = pinId;
      toRet[1] = type;
    }
    resultSet.close();
    return toRet;
  }

  /**
   * Delegates straight to the list fragment, which exists from construction onward.
   */
  public void refreshList() {
    pinListFrag.refreshList();
  }

  /**
   * Shows the pin and opens its info or verification fragment.
   * 
   * @param annotation
   *          the pin to show
   * @param status
   *          null -> info pin fragment, otherwise verify pin fragment
   */

  public void showPin(CAnnotation annotation, String status) {
    // Show the annotation geometry
    ((I3DAnnotationManager) annotationManager.getObject())
        .showAnnotation((CAnnotationContainer) annotation.getContainer());

    // Highlight objects if available
    ArrayList<CComponent> objects = annotation.getPinAnnotation().getObjects();
    // Only a non-empty object list is highlighted; otherwise the previous highlight is cleared so
    // it does not linger from another pin.
    if (objects != null && !objects.isEmpty()) {
      highlight(objects);
    } else {
      clearHighlight();
    }

    // Open or change Info Frag
    FragmentManager manager = activity.getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();

    // A fresh fragment is built on each call and replaces the object layout content. The field
    // keeps only the latest fragment, which the write*Transaction and hidePins methods then
    // target.
    if (status != null) {
      CAnalyticsTrackers.sendStartVerifyPinEvent(tracker);

      pinVerificationFrag = new CVerifyPinFragment();
      pinVerificationFrag.setPinManager(this);
      pinVerificationFrag.setPin(annotation, status);
      ft.replace(R.id.objectLayout, pinVerificationFrag);
    } else {
      CAnalyticsTrackers.sendStartInfoPinEvent(tracker);

      pinInfoFrag = new CPinAnnotationInfoFragment();
      pinInfoFrag.setPinManager(this);
      pinInfoFrag.setPin(annotation);
      ft.replace(R.id.objectLayout, pinInfoFrag);
    }
    ft.addToBackStack(null);
    ft.commit();
    // Runs after the commit so the panel also widens when it was collapsed.
    expandPinFragment();
  }

  /**
   * Widens the object panel only while its width is at most the original drag width. It does so by
   * sending a synthetic down then move to the activity's drag handle. For example, a scene layout
   * 800 wide gives a move to x = -400, dragging the divider left by half the scene.
   */
  public void expandPinFragment() {
    FrameLayout objectLayout = activity.objectLayout;
    LinearLayout sceneLayout = activity.sceneLayout;
    ViewGroup.LayoutParams lp = objectLayout.getLayoutParams();
    ViewGroup.LayoutParams slp = sceneLayout.getLayoutParams();
    // Simulate a drag on the divider to widen the pin panel
    if (lp.width <= activity.origDragWidth) {
      MotionEvent downEvent = getMotionDown();
      MotionEvent moveEvent = getMotionMove(slp.width);

      activity.objDrag.dispatchTouchEvent(downEvent);
      activity.objDrag.dispatchTouchEvent(moveEvent);
    }
  }

  /**
   * The down event sits at (0,0). Its event time is 100 ms after its down time, and the move uses
   * 200 ms, so the move follows the down.
   */
  private MotionEvent getMotionDown() {
    MotionEvent downEvent =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100,
            MotionEvent.ACTION_DOWN, 0, 0, 0);
    return downEvent;
  }

  private MotionEvent getMotionMove(int width) {
    MotionEvent moveEvent =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 200,
            MotionEvent.ACTION_MOVE, (float) (width * -0.5), 0, 0);
    return moveEvent;
  }

  private void clearHighlight() {
    ((I3DHighlightManager) highlightManager.getObject()).clearHighlight();
  }

  /**
   * The highlight manager takes an array, so the list is copied into one first; a failure is
   * printed and leaves the highlight unchanged.
   */
  private void highlight(ArrayList<CComponent> selectedComponents) {
    CComponent[] array = new CComponent[selectedComponents.size()];
    array = selectedComponents.toArray(array);
    try {
      ((I3DHighlightManager) highlightManager.getObject()).highlightObjects(array);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears highlights and hides all annotation geometry, then removes one visible pin fragment.
   * When both the info and verify fragments are visible, only the info fragment is removed.
   */
  public void hidePins() {
    // Hide highlights and annotation geometry
    clearHighlight();
    hideAll();
    // Remove the fragment
    if (pinInfoFrag != null && pinInfoFrag.isVisible() && !activity.isFinishing()) {
      activity.getSupportFragmentManager().beginTransaction().remove(pinInfoFrag).commit();
    } else if (pinVerificationFrag != null && pinVerificationFrag.isVisible()
        && !activity.isFinishing()) {
      activity.getSupportFragmentManager().beginTransaction().remove(pinVerificationFrag).commit();
    }
  }

  public void hideAll() {
    ((I3DAnnotationManager) annotationManager.getObject()).hideAll();
  }

  /**
   * When the create fragment was never built, this does nothing, not even notifying the activity.
   */
  public void cancelCreatePin() {
    if (createPinFrag != null) {
      createPinFrag.cancelCreate();
      activity.getSupportFragmentManager().beginTransaction().remove(createPinFrag).commit();
      activity.onPinCreateCancelled();
    }
  }

  /**
   * Forwards the edit to the annotation manager; the list fragment is refreshed separately through
   * refreshEditedPin.
   */
  public void editPin(String id, String caption, String description, ArrayList<byte[]> images,
      ArrayList<String> imageNames) {
    ((I3DAnnotationManager) annotationManager.getObject()).editPinAnnotation(id, caption,
        description, images, imageNames);
  }

  /**
   * Highlights the related object and zooms the camera to it.
   */
  public void highlightRelatedObject(CComponent relatedObject) {
    // An object without a bounding box is skipped, since zooming to it needs one. If highlighting
    // throws, the zoom is skipped too.
    if (relatedObject != null && relatedObject.getBoundingBox() != null) {
      try {
        ((I3DHighlightManager) highlightManager.getObject()).highlight(relatedObject);
        ((I3DCamera) camera.getObject()).zoomToObject(relatedObject);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Routes an attached image to the fragment named by the tag; any other tag is ignored.
   */
  public void onImageAttached(Bitmap bitmap, String sourceFragment) {
    if (sourceFragment.equalsIgnoreCase(INFO_FRAG)) {
      pinInfoFrag.onImageAttached(bitmap);
    } else if (sourceFragment.equalsIgnoreCase(CREATE_FRAG)) {
      createPinFrag.onImageAttached(bitmap);
    }
  }

  /**
   * Each write*Transaction method forwards to the matching fragment. The data is dropped when that
   * fragment has never been created.
   */
  public void writeNewPinTransaction(String data) {
    if (createPinFrag != null) {
      createPinFrag.writeTransactionFile(data);
    }
  }

  public void writeEditPinTransaction(String data) {
    if (pinInfoFrag != null) {
      pinInfoFrag.writeTransactionFile(data);
    }
  }

  public void writeVerifyPinTransaction(String data) {
    if (pinVerificationFrag != null) {
      pinVerificationFrag.writeTransactionFile(data);
    }
  }

  /**
   * These accessors all delegate to the scene helper. The user email is the key that the
   * verification queries in this class filter on.
   */
  public boolean validateUserRole() {
    return helper.validateUserRole();
  }

  public boolean userUploadStatus() {
    return helper.userUploadStatus();
  }

  public String getAuthorId() {
    return helper.getAuthorId();
  }

  public String getLucasUserId() {
    return helper.getLucasUserId();
  }

  public String getLucasUserEmail() {
    return helper.getLucasUserEmail();
  }

  /**
   * Returns the template list field itself, which may contain null entries. Callers must not fill
   * in values on it, because every per-pin list is cloned from these templates.
   */
  public ArrayList<CPinAdditionalProperties> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * Gives null for a pin that has no row in the properties table and was not created through
   * createPinAddProps.
   */
  public ArrayList<CPinAdditionalProperties> getPinAdditionalProperties(String pinId) {
    return pinsAdditionalProps.get(pinId);
  }

  /**
   * Replaces the cached list first and then updates only the properties marked edited, as varchar
   * columns on the row for this pin id. A failed update is printed and the cache keeps the new
   * values anyway.
   */
  public void editPinAddProps(String pinId, ArrayList<CPinAdditionalProperties> updatedProps) {
    pinsAdditionalProps.remove(pinId);
    pinsAdditionalProps.put(pinId, updatedProps);

    try {
      ArrayList<Object> colValue = new ArrayList<Object>();
      ArrayList<String> colNames = new ArrayList<String>();
      // Only edited properties are written
      for (int i = 0; i < updatedProps.size(); i++) {
        CPinAdditionalProperties prop = updatedProps.get(i);
        if (prop.isEdited()) {
          colNames.add(prop.getPropertyName());
          colValue.add(prop.getPropertyValue());
        }
      }

      CSQLUpdate updateTable = new CSQLUpdate(addPropTable);
      CSQLFieldString sqlField;
      CSQLConstantValue cSQLStrVal;
      CSQLConstantExpression cSQLConstantExpression;
      for (int i = 0; i < colNames.size(); i++) {
        sqlField = new CSQLFieldString(colNames.get(i));
        cSQLStrVal = new CSQLVarcharValue(CSQLType.createVarChar(180));

        cSQLStrVal.setValue(colValue.get(i));

        cSQLConstantExpression = new CSQLConstantExpression(cSQLStrVal);
        updateTable.addFieldExpression(sqlField, cSQLConstantExpression);
      }

      CSQLFieldExpression leftExpr =
          new CSQLFieldExpression(new CSQLFieldString("pin_id"));

      CSQLConstantValue nuValLookup = new CSQLVarcharValue(CSQLType.createVarChar(180));
      nuValLookup.setValue(pinId);
      CSQLConstantExpression rightExpr = new CSQLConstantExpression(nuValLookup);

      CSQLCompareConstraint whereCompareConstraint =
          new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);

      updateTable.setWhereClause(whereCompareConstraint);
      ((IDBEngine) dbEngine.getObject()).executeUpdate(updateTable);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Caches the list, then inserts one row holding pin_id and every property value, whether or not
   * it was edited. A failed insert is printed, and the cache still holds the new entry.
   */
  public void createPinAddProps(String pinId, ArrayList<CPinAdditionalProperties> addProps) {
    pinsAdditionalProps.put(pinId, addProps);
    try {
      ArrayList<Object> colValue = new ArrayList<Object>();
      ArrayList<String> colNames = new ArrayList<String>();

      for (int i = 0; i < addProps.size(); i++) {
        CPinAdditionalProperties prop = addProps.get(i);
        colNames.add(prop.getPropertyName());
        colValue.add(prop.getPropertyValue());
      }

      CSQLInsert insertTable = new CSQLInsert(addPropTable);

      CSQLFieldString cSQLField = new CSQLFieldString("pin_id");
      CSQLConstantValue cSQLStrVal = new CSQLVarcharValue(CSQLType.createVarChar(180));
      cSQLStrVal.setValue(pinId);
      insertTable.addFieldValue(cSQLField, cSQLStrVal);

      for (int i = 0; i < colNames.size(); i++) {
        cSQLField = new CSQLFieldString(colNames.get(i));
        cSQLStrVal = new CSQLVarcharValue(CSQLType.createVarChar(180));
        cSQLStrVal.setValue(colValue.get(i));
        insertTable.addFieldValue(cSQLField, cSQLStrVal);
      }

      ((IDBEngine) dbEngine.getObject()).executeUpdate(insertTable);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
