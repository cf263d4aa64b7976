/*
 * Shows one pin annotation's details (author, summary, description, classification, status,
 * attached pictures and additional properties) and lets a signed-in user with the right role
 * switch between a read-only view mode and an edit mode. setPin and setPinManager must be called
 * before the view is created, because onCreateView reads both to bind the views, wire the
 * listeners, build the thumbnails and enter view mode. Entering edit mode takes a snapshot of the
 * property values, which a cancel uses to restore them. A save hands the changes to the pin
 * manager and tells the host activity, then serializes the pin into the static content field. That
 * content is either uploaded through an upload activity or, when offline, written as a transaction
 * file. The property list and its row container are static and shared by all instances, so the
 * static setDate callback can write into them by row index.
 */
package selveria.c3d.android.data.annotation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.common.CListDisplay;
import selveria.c3d.android.common.IListSelectionHandler;
import selveria.c3d.android.data.additionalproperties.CPropertyListObject;
import selveria.c3d.android.data.additionalproperties.CPropertyTypeObject;
import selveria.c3d.android.data.explorer.IExplorerEventListener;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.transaction.C3DMobileTransactionParser;
import selveria.c3d.android.transaction.CUploadDataActivity;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;

import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;

public class CPinAnnotationInfoFragment extends Fragment {
    /**
     * Supplies the pin's additional properties and the role check, and receives edits;
     * onCreateView dereferences it, so it must be set first.
     */
    private CPinAnnotationManager pinManager;
    /**
     * The annotation on display; onCreateView returns no view when it or its pin annotation is
     * null.
     */
    private CAnnotation pin;

    /**
     * True while a newly attached picture's preview sits in mediaLayout; it blocks further
     * attaching, and startViewMode discards the preview when it is set.
     */
    private boolean previewImage = false;
    /**
     * Set by startEditMode and cleared by startViewMode; the edit icon treats a tap as cancel when
     * it is true, and attaching is refused when it is false.
     */
    private boolean isEditing;
    private Button saveBtn;
    private Spinner pinClassificationSpinner;
    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * In edit mode its child rows are built one per entry of additionalProperties, in the same
     * order, so a row's indexOfChild equals its property's list index.
     */
    private static LinearLayout pinAdditionalPropsLayout;

    private TextView pinClassTitle;
    private TextView pinStatusTitle;
    private RadioButton pinNewRB;
    private RadioButton pinDoneRB;
    private TextView pinAuthorId;
    private TextView pinDesc;
    private RadioGroup pinStatusGrp;


    private ImageButton editIcon;

    private static String TAG = "CEditPin";

    private RelativeLayout mediaLayout;
    private LinearLayout mediaLinear;
    /**
     * Parallel to origMedia: entry i gives the media type of origMedia entry i.
     */
    private ArrayList<String> origMediaTypes;


    private ImageButton attachImage;
    /**
     * Full-size bitmap of a picture attached during this edit, waiting to be saved; it is
     * compressed to PNG on save and cleared on save or on removal.
     */
    private Bitmap selectedImage;
    /**
     * Inflated once in onCreateView and kept detached; onImageAttached adds it to mediaLayout and
     * resetImageThumbView removes it.
     */
    private View imagethumbView;
    private ArrayList<byte[]> origMedia;
    private ImageView noImgView;
    /**
     * Length in pixels of the longer side of every thumbnail produced by processImage.
     */
    private static int THUMBNAIL_SIZE = 350;
    private ImageButton removeAttachedImage;
    private Tracker tracker;

    private C3DMobileTransactionParser parser;
    /**
     * Serialized annotation built by setPinData; the offline path writes it to a transaction file.
     */
    public static String content;
    /**
     * The pin's additional properties as returned by the manager; the save check, the row
     * builders, setDate and setPinData all read this shared list.
     */
    private static ArrayList<CPinAdditionalProperties> additionalProperties;
    /**
     * Snapshot of each property's value and edited flag taken in startEditMode, read back by
     * restoreAdditionalProperties when editing is cancelled.
     */
    private ArrayList<String> origPropValues;
    private ArrayList<Boolean> origPropEdited;
    private C3DSceneActivity sceneActivity;

    /**
     * Spinner items; a pin's classification is placed in the spinner by exact-match lookup in this
     * list.
     */
    private static ArrayList<String> PIN_TYPES = new ArrayList<String>(Arrays.asList("A", "B",
            "C", "D"));
    /**
     * Description attached both to the upload intent and to an offline transaction.
     */
    private String editPinDescription = "updated a Pin";


    /**
     * Must be called before the view is created, since onCreateView uses the manager right away.
     */
    public void setPinManager(CPinAnnotationManager pinManager) {

        this.pinManager = pinManager;
    }

    public void setPin(CAnnotation pin) {

        this.pin = pin;
    }

    /**
     * The host must be a C3DSceneActivity or the cast throws; the application context is kept for
     * toasts and dynamically created image views.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sceneActivity = (C3DSceneActivity) activity;
        mContext = sceneActivity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // With no pin annotation there is nothing to show, so no view is created at all.
        if (pin == null || pin.getPinAnnotation() == null) return null;

        View v = null;
        if (inflater != null) {
            // Both layouts are inflated without a parent; the thumbnail layout stays detached
            // until a picture is attached.
            v = inflater.inflate(R.layout.annotation_pin_info, null);
            imagethumbView = inflater.inflate(R.layout.capture_image_thumb, null);
            this.layoutInflater = inflater;
        }

        CPinAnnotationObject pinAnnotation = pin.getPinAnnotation();
        tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();

        additionalProperties = pinManager.getPinAdditionalProperties(pin.getId());


        // Order matters: initUI binds the fields that initListeners and startViewMode use, and
        // startViewMode runs last so that the controls start disabled and the read-only property
        // rows are built.
        initUI(v, pinAnnotation);
        initListeners();
        setupImageViews(pinAnnotation);
        startViewMode();
        return v;
    }

    private void initUI(View v, CPinAnnotationObject pinAnnotation) {
        pinClassTitle = (TextView) v.findViewById(R.id.pin_type_tv);
        pinStatusTitle = (TextView) v.findViewById(R.id.pin_status_tv);
        pinNewRB = (RadioButton) v.findViewById(R.id.pin_status_new_rb);
        pinDoneRB = (RadioButton) v.findViewById(R.id.pin_status_done_rb);
        attachImage = (ImageButton) v.findViewById(R.id.pin_attach_img);
        pinAuthorId = (TextView) v.findViewById(R.id.pin_author_id);
        pinAuthorId.setText(pin.getAuthor());
        editIcon = (ImageButton) v.findViewById(R.id.edit_img_btn);

        Button name = (Button) v.findViewById(R.id.pin_info_name);
        name.setText(pin.getSummary());

        pinDesc = (TextView) v.findViewById(R.id.ann_desc_edittext);
        pinDesc.setText(pinAnnotation.getDescription());
        pinDesc.setEnabled(false);

        pinClassificationSpinner = (Spinner) v.findViewById(R.id.ann_type_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout
                .simple_spinner_item, PIN_TYPES);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        pinClassificationSpinner.setAdapter(adapter);
        // The spinner is positioned by looking the model's classification up in PIN_TYPES.
        pinClassificationSpinner.setSelection(PIN_TYPES.indexOf(pinAnnotation.getClassification()));

        pinStatusGrp = (RadioGroup) v.findViewById(R.id.ann_status_rg);
        String pinStatus = pinAnnotation.getStatus();

        // A status that is neither new nor done leaves both radio buttons unchecked; savePinEdit
        // then keeps the model's status.
        if (pinStatus.equals(CPinAnnotationObject.STATUS_NEW)) pinStatusGrp.check(R.id.pin_status_new_rb);
        else if (pinStatus.equals(CPinAnnotationObject.STATUS_DONE)) {
            pinStatusGrp.check(R.id.pin_status_done_rb);
        }

        mediaLinear = (LinearLayout) v.findViewById(R.id.mediaLinear);
        mediaLayout = (RelativeLayout) v.findViewById(R.id.pin_media_layout);
        pinAdditionalPropsLayout = (LinearLayout) v.findViewById(R.id.pin_additional_info);

        saveBtn = (Button) v.findViewById(R.id.pin_save_btn);
        attachImage = (ImageButton) v.findViewById(R.id.pin_attach_img);

        // The remove button lives inside the detached thumbnail layout, so it is only reachable
        // while a preview is shown.
        removeAttachedImage = (ImageButton) imagethumbView.findViewById(R.id.removeImageButton);
    }

    private void initListeners() {
        // Saving only proceeds for a signed-in user. Choosing Done asks for confirmation and then
        // saves straight away, while any other status first checks the required properties.
        saveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((C3DSceneActivity) getActivity()).signedInUser()) {
                    if (pinDoneRB.isChecked()) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.edit_pin)
                                .setMessage("Setting Pin to 'Done' cannot be reverted. Would you like to proceed?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        savePinEdit();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    } else {
                        // A required property blocks the save when its value is null, empty, or
                        // only whitespace; for example a value of two spaces trims to length 0.
                        // Checking stops at the first failure.
                        boolean saveable = true;
                        if (additionalProperties != null) {
                            for (int k = 0; k < additionalProperties.size(); k++) {

                                if (additionalProperties.get(k).isRequired()) {
                                    String value = additionalProperties.get(k).getPropertyValue();
                                    if (value == null || value == "" || value.trim().length() <= 0) {
                                        saveable = false;
                                        break;
                                    }
                                }
                            }
                        }

                        if (saveable) {
                            savePinEdit();
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.edit_pin)
                                    .setMessage(R.string.missingProperties)
                                    .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });

        attachImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<byte[]> pinMedia = pin.getPinAnnotation().getMedia();
                // An attachment is refused while a preview is pending, outside edit mode, or when
                // the pin already holds two or more media items; all three cases show the same
                // toast.
                if (previewImage || !isEditing || pinMedia != null && pinMedia.size() >= 2) {
                    Toast.makeText(mContext, "Maximum Number of Images Attached Reached", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    sceneActivity.startPhotoActivity(CPinAnnotationManager.INFO_FRAG);
                }
            }
        });

        editIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon toggles editing and needs both sign-in and the manager's role check.
                // While editing, a tap cancels; otherwise it enters edit mode, but only if the pin
                // is not marked Done.
                if (sceneActivity.signedInUser()) {
                    if (pinManager.validateUserRole()) {
                        if (isEditing) {
                            CAnalyticsTrackers.sendEndEditPinEvent(tracker);
                            // The properties are restored before startViewMode so that the rebuilt
                            // read-only rows show the restored values instead of the abandoned
                            // edits.
                            restoreAdditionalProperties();
                            resetPinInfo();
                            startViewMode();
                        } else if (!pinDoneRB.isChecked()) {
                            CAnalyticsTrackers.sendStartEditPinEvent(tracker);
                            startEditMode();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "You don't have Access to Update this File", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Kindly Sign In to be able to Edit Pin", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });

        removeAttachedImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the preview discards the pending bitmap; when the pin has no stored
                // media, the no-image placeholder is used again.
                resetImageThumbView();
                if (origMedia == null || origMedia.size() <= 0)
                    attachNoImage(mediaLinear);
            }
        });
    }

    /**
     * Gathers the edits by comparing each control with the model, sends any changes to the
     * manager, and serializes the result for upload. When nothing differs, it only returns to view
     * mode.
     */
    private void savePinEdit() {
        String editClass;
        String editStatus;
        ArrayList<byte[]> editMedia = new ArrayList<byte[]>();
        ArrayList<String> editMediaType = new ArrayList<String>();
        CPinAnnotationObject pinAnnotation = pin.getPinAnnotation();
        boolean isChanged = false;
        // The checked radio button decides the new status; when neither is checked, the model's
        // current status is kept.
        editStatus = (pinStatusGrp.getCheckedRadioButtonId() == R.id.pin_status_new_rb) ? CPinAnnotationObject.STATUS_NEW :
                (pinStatusGrp.getCheckedRadioButtonId() == R.id.pin_status_done_rb) ? CPinAnnotationObject.STATUS_DONE :
                pinAnnotation.getStatus();

        // Classification and status count as changed only if they differ ignoring case from the
        // model.
        boolean classTyped = !pinAnnotation.getClassification().equalsIgnoreCase((String) pinClassificationSpinner.getSelectedItem());
        boolean statusTyped = !pinAnnotation.getStatus().equalsIgnoreCase(editStatus);
        boolean imageAdded = !(selectedImage == null);
        boolean additionalPropsEdited = false;
        if (additionalProperties != null) {
            for (int k = 0; k < additionalProperties.size(); k++) {
                // Once any property is marked edited, the whole list goes to the manager once, and
                // the loop stops there.
                if (additionalProperties.get(k).isEdited()) {
                    additionalPropsEdited = true;
                    pinManager.editPinAddProps(pin.getId(), additionalProperties);
                    break;
                }
            }
        }

        if (classTyped || statusTyped || imageAdded || additionalPropsEdited) {

            // Only the newly attached picture goes into editMedia, so editPin receives at most one
            // new item and none of the existing media. PNG is lossless, so the quality argument of
            // 100 does not change the output.
            if (imageAdded) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                selectedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                editMedia.add(byteArray);
                editMediaType.add(CPinAnnotationObject.MEDIA_TYPE_PICTURE);
                selectedImage = null;
            }

            editClass = (String) pinClassificationSpinner.getSelectedItem();
            pinManager.editPin(pin.getId(), editClass, editStatus, editMedia, editMediaType);
            isChanged = true;
            // The media lists are re-read after editPin so that origMedia and origMediaTypes
            // reflect the model as the manager left it.
            origMedia = pinAnnotation.getMedia();
            origMediaTypes = pinAnnotation.getMediaTypes();
        }

        // The host activity must implement IExplorerEventListener, or this cast throws.
        if (isChanged) {
            ((IExplorerEventListener) getActivity()).onPinEdited(pin, (String) pinClassificationSpinner.getSelectedItem(),
                    editStatus, origMedia, origMediaTypes);
            // For the transaction, the model's media is swapped to just the new picture while
            // setPinData serializes it, and then set back to the full lists. The restore must come
            // after serialization, or the model would be left holding only the new picture.
            if (((C3DSceneActivity) getActivity()).signedInUser()) {

                // Prepare and write the transaction upload.
                pinAnnotation.setMedia(editMedia);
                pinAnnotation.setMediaTypes(editMediaType);

                setPinData(pin, additionalProperties);
                uploadPinData();
                pinAnnotation.setMedia(origMedia);
                pinAnnotation.setMediaTypes(origMediaTypes);
            }
        } else startViewMode();
    }

    /**
     * Builds a thumbnail view for each media entry typed as a picture and skips other types. A
     * picture whose bytes fail to decode shows a toast instead.
     */
    private void setupImageViews(CPinAnnotationObject p) {
        origMedia = p.getMedia();
        origMediaTypes = p.getMediaTypes();
        if (origMedia != null) {
            if (origMedia.size() > 0) {
                if (noImgView != null) resetNoImageView(mediaLinear);
                for (int i = 0; i < origMedia.size(); i++) {
                    // Types are read with the media index, so the types list must be at least as
                    // long as the media list.
                    if (origMediaTypes.get(i).equalsIgnoreCase(CPinAnnotationObject.MEDIA_TYPE_PICTURE)) {
                        byte[] bArr = origMedia.get(i);
                        Bitmap decoded_bitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
                        if (decoded_bitmap == null) {
                            attachNoImage(mediaLinear);
                            Toast.makeText(mContext, "Can't Attach Image", Toast.LENGTH_LONG).show();
                        } else {
                            //process thumbnail for display
                            decoded_bitmap = processImage(decoded_bitmap);

                            // Each view gets its list index as its id. The first image is aligned
                            // to the top, and later ones carry a RIGHT_OF rule on id 0 with a 50
                            // px left margin.
                            if (i == 0) {
                                ImageView IV = new ImageView(mContext);
                                RelativeLayout.LayoutParams LL = new RelativeLayout.LayoutParams(decoded_bitmap.getWidth(),
                                        decoded_bitmap.getHeight());
                                LL.addRule(RelativeLayout.ALIGN_TOP);
                                IV.setAdjustViewBounds(true);
                                IV.setScaleType(ScaleType.FIT_CENTER);
                                IV.setLayoutParams(LL);
                                IV.setImageBitmap(decoded_bitmap);
                                IV.setId(i);
                                mediaLinear.addView(IV);
                            } else {
                                ImageView IV = new ImageView(mContext);
                                RelativeLayout.LayoutParams LL = new RelativeLayout.LayoutParams(decoded_bitmap.getWidth(),
                                        decoded_bitmap.getHeight());
                                LL.addRule(RelativeLayout.RIGHT_OF, 0);
                                LL.setMargins(50, 0, 0, 0);
                                IV.setAdjustViewBounds(true);
                                IV.setScaleType(ScaleType.FIT_CENTER);
                                IV.setLayoutParams(LL);
                                IV.setImageBitmap(decoded_bitmap);
                                IV.setId(i);
                                mediaLinear.addView(IV);
                            }
                        }
                    }
                }
            } else attachNoImage(mediaLinear);
        } else attachNoImage(mediaLinear);
    }

    /**
     * Scales the longer side to THUMBNAIL_SIZE and the other side by the aspect ratio, truncating
     * to an int. For example, 1000x500 gives a ratio of 0.5 and becomes 350x175, and 600x1200
     * becomes 175x350. A square image takes the else branch and becomes 350x350. Filtering is off,
     * so the scaling is nearest-neighbour.
     */
    private Bitmap processImage(Bitmap b) {
        //process thumbnail for display
        int image_width = THUMBNAIL_SIZE;
        int image_height = THUMBNAIL_SIZE;
        int decoded_width = b.getWidth();
        int decoded_height = b.getHeight();

        if (decoded_width > decoded_height) {
            double ratio = (double) decoded_height / (double) decoded_width;
            image_height = (int) (image_width * ratio);
        } else {
            double ratio = (double) decoded_width / (double) decoded_height;
            image_width = (int) (image_height * ratio);
        }
        return Bitmap.createScaledBitmap(b, image_width, image_height, false);
    }

    /**
     * Detaches the placeholder and forgets it, so the callers' null checks skip it next time.
     */
    private void resetNoImageView(LinearLayout mediaLinear) {
        mediaLinear.removeView(noImgView);
        noImgView = null;
    }

    private void attachNoImage(LinearLayout mediaLinear) {

    }

    /**
     * Enables the editing controls and snapshots every property's value and edited flag. The
     * snapshot must be taken before the rows are rebuilt, because edits write into the same
     * property objects.
     */
    public void startEditMode() {
        pinClassTitle.setEnabled(true);
        pinStatusTitle.setEnabled(true);
        pinNewRB.setEnabled(true);
        pinDoneRB.setEnabled(true);
        pinClassificationSpinner.setEnabled(true);
        pinStatusGrp.setEnabled(true);
        attachImage.setEnabled(true);
        saveBtn.setEnabled(true);
        editIcon.setSelected(true);
        isEditing = true;
        origPropValues = new ArrayList<String>();
        origPropEdited = new ArrayList<Boolean>();
        if (additionalProperties != null) {
            for (CPinAdditionalProperties p : additionalProperties) {
                origPropValues.add(p.getPropertyValue());
                origPropEdited.add(p.isEdited());
            }
        }
        // The read-only rows are replaced with edit rows covering every property in list order,
        // which index lookups by row position rely on.
        pinAdditionalPropsLayout.removeAllViews();
        setPinEditAdditionalPropertiesLayout();
    }

    /**
     * Disables the editing controls and rebuilds the read-only property rows. For a pin marked
     * Done, the edit icon is disabled as well, so it cannot be edited again from this view.
     */
    public void startViewMode() {
        pinClassTitle.setEnabled(false);
        pinStatusTitle.setEnabled(false);
        pinNewRB.setEnabled(false);
        pinDoneRB.setEnabled(false);
        pinClassificationSpinner.setEnabled(false);
        pinStatusGrp.setEnabled(false);
        attachImage.setEnabled(false);
        saveBtn.setEnabled(false);
        isEditing = false;
        if (pinDoneRB.isChecked()) {
            editIcon.setEnabled(false);
        } else {
            editIcon.setSelected(false);
            editIcon.setEnabled(true);
        }
        // Leaving edit mode throws away any picture attached but not saved.
        if (previewImage) resetImageThumbView();
        pinAdditionalPropsLayout.removeAllViews();
        setPinViewAdditionalPropertiesLayout();
    }


    /**
     * Lists only properties whose value is non-null, so row positions here can differ from list
     * indexes; no listener in this layout depends on them.
     */
    public void setPinViewAdditionalPropertiesLayout() {
        if (additionalProperties != null) {
            ArrayList<CPinAdditionalProperties> apList = new ArrayList<CPinAdditionalProperties>();
            ArrayList<String> propLabel = new ArrayList<String>();
            for (CPinAdditionalProperties p : additionalProperties) {
                if (p.getPropertyValue() != null) {
                    apList.add(p);
                    propLabel.add(p.getLabel());
                }
            }

            if (apList.size() != 0) {
                for (int i = 0; i < apList.size(); i++) {
                    final CPinAdditionalProperties property = apList.get(i);

                    final LinearLayout addPropLayout = (LinearLayout) layoutInflater.inflate(R.layout.additionalpropertieslist, null);
                    TextView propertyLabel = (TextView) addPropLayout.findViewById(R.id.propertyLabel);
                    // Required properties get a trailing asterisk on their label.
                    String asterisk = (property.isRequired()) ? " *" : "";
                    final EditText options = (EditText) addPropLayout.findViewById(R.id.propertyValue);

                    propertyLabel.setText(property.getLabel() + asterisk);
                    options.setText(property.getPropertyValue());

                    options.setFocusable(false);

                    propertyLabel.setEnabled(false);
                    options.setEnabled(false);

                    pinAdditionalPropsLayout.addView(addPropLayout);
                }
            }
        }
    }

    /**
     * Builds one row per property and wires an input method by property type ("list", "string" or
     * "date", compared ignoring case). The listeners look up the row's position at event time and
     * use it as the property index.
     */
    public void setPinEditAdditionalPropertiesLayout() {
        if (additionalProperties != null) {
            for (int i = 0; i < additionalProperties.size(); i++) {
                final CPinAdditionalProperties property = additionalProperties.get(i);

                final LinearLayout addPropLayout = (LinearLayout) layoutInflater.inflate(R.layout.additionalpropertieslist, null);
                TextView propertyLabel = (TextView) addPropLayout.findViewById(R.id.propertyLabel);
                final EditText options = (EditText) addPropLayout.findViewById(R.id.propertyValue);
                String asterisk = (property.isRequired()) ? " *" : "";
                propertyLabel.setText(property.getLabel() + asterisk);
                // The value is filled in before any text watcher is attached, so showing the
                // stored value does not mark the property as edited.
                options.setText(property.getPropertyValue());

                pinAdditionalPropsLayout.addView(addPropLayout);

                CPropertyTypeObject pto = property.getPropType();

                if (!property.isReadOnly()) {
                    propertyLabel.setEnabled(true);
                    options.setEnabled(true);

                    if (pto.getType().equalsIgnoreCase("list")) {
                        options.setFocusable(false);
                        // The list is cloned so that adding the blank choice does not change the
                        // property type's own list.
                        ArrayList<String> propLabels = SerializationUtils.clone(((CPropertyListObject) pto)
                                .getList());
                        // An optional list gets a leading single-space choice. Picking it sets the
                        // value to " ", which counts as empty under the required check.
                        if (!property.isRequired()) propLabels.add(0, " ");
                        final String[] propLabelsArr = new String[propLabels.size()];
                        propLabels.toArray(propLabelsArr);
                        options.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final CListDisplay listDisplay = new CListDisplay(getActivity(), property.getLabel(), propLabelsArr, false);
                                listDisplay.showList();
                                listDisplay.addSelectionListener(new IListSelectionHandler() {
                                    @Override
                                    public void selectionPerformed(String selection) {
                                        // A null selection leaves the value and the edited flag
                                        // unchanged.
                                        if (selection == null) return;
                                        options.setText(selection);
                                        property.setPropertyValue(selection);
                                        int propIndex = pinAdditionalPropsLayout.indexOfChild(addPropLayout);
                                        additionalProperties.get(propIndex).setPropertyValue(selection);
                                        // Marking the property edited is what makes savePinEdit
                                        // send the property list to the manager.
                                        additionalProperties.get(propIndex).setEdited(true);
                                    }
                                });
                            }
                        });
                    } else if (pto.getType().equalsIgnoreCase("string")) {
                        options.setHint(Html.fromHtml("<small>" + "<i>" + propertyLabel.getText() + "</i>" + "</small>"));
                        options.setHintTextColor(sceneActivity.getResources().getColor(R.color.grayTrans));
                        // Every keystroke writes the current text and marks the property edited,
                        // even if the text ends up equal to the original.
                        options.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                property.setPropertyValue(s.toString());
                                int propIndex = pinAdditionalPropsLayout.indexOfChild(addPropLayout);
                                additionalProperties.get(propIndex).setPropertyValue(s.toString());
                                additionalProperties.get(propIndex).setEdited(true);
                            }
                        });
                    } else if (pto.getType().equalsIgnoreCase("date")) {
                        // Date fields are not typed into; a tap opens a picker at this row's
                        // index, and any failure there is only logged.
                        options.setFocusable(false);
                        options.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    int propIndex = pinAdditionalPropsLayout.indexOfChild(addPropLayout);
                                    showStartDateDialog(getActivity().getSupportFragmentManager(), propIndex, property);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error Displaying Date Chooser");
                                }
                            }
                        });
                    }
                } else {
                    // Read-only rows get no listener and are greyed out.
                    options.setFocusable(false);
                    options.setTextColor(Color.GRAY);
                }
            }
        }
    }

    /**
     * Opens the date picker preset to the stored yyyy-MM-dd value. The month is passed zero-based,
     * as Calendar returns it. A null value makes the parse throw, which leads to the unpreset
     * picker.
     */
    public void showStartDateDialog(FragmentManager fm, final int propIndex, final CPinAdditionalProperties property) {
        CDatePickerFrag cafd = null;

        // An unparsable stored date falls back to a picker without a preset date.
        try {
            String propertyValue = property.getPropertyValue();
            Date d;
            try {
                d = new SimpleDateFormat("yyyy-MM-dd").parse(propertyValue);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                cafd = new CDatePickerFrag();
                cafd.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                cafd = new CDatePickerFrag();
            }
        } catch (Exception e) {
            cafd = new CDatePickerFrag();
        } finally {
            // The picker is given the row index and this fragment for its result.
            cafd.setData(propIndex, getString(R.string.edit_tag), this);
            cafd.show(fm, "CDatePickerFrag");
        }
    }

    /**
     * Writes a picked date into row propIndex and into the property at the same index, then marks
     * it edited. It relies on the edit-mode layout, where row position and list index match.
     */
    public static void setDate(int propIndex, String formattedDate) {
        LinearLayout dateLL = (LinearLayout) pinAdditionalPropsLayout.getChildAt(propIndex);
        EditText options = (EditText) dateLL.findViewById(R.id.propertyValue);
        options.setText(formattedDate);
        additionalProperties.get(propIndex).setPropertyValue(formattedDate);
        additionalProperties.get(propIndex).setEdited(true);
    }

    /**
     * Resets only the spinner and the status radios from the model; properties and media are
     * handled elsewhere.
     */
    public void resetPinInfo() {
        if (pin == null)
            return;

        CPinAnnotationObject pinAnnotation = pin.getPinAnnotation();
        pinClassificationSpinner.setSelection(PIN_TYPES.indexOf(pinAnnotation.getClassification()));
        String pinStatus = pinAnnotation.getStatus();
        if (pinStatus.equals(CPinAnnotationObject.STATUS_NEW)) pinStatusGrp.check(R.id.pin_status_new_rb);
        else if (pinStatus.equals(CPinAnnotationObject.STATUS_DONE)) pinStatusGrp.check(R.id.pin_status_done_rb);
    }

    /**
     * Walks only as far as the shorter of the snapshot and the list. It does nothing if edit mode
     * was never entered, because the snapshot is then null.
     */
    private void restoreAdditionalProperties() {
        if (additionalProperties == null || origPropValues == null) return;
        for (int k = 0; k < origPropValues.size() && k < additionalProperties.size(); k++) {
            additionalProperties.get(k).setPropertyValue(origPropValues.get(k));
            additionalProperties.get(k).setEdited(origPropEdited.get(k));
        }
    }

    /**
     * Detaches the preview and drops the pending bitmap, so a later save sees no new picture.
     */
    public void resetImageThumbView() {
        mediaLayout.removeView(imagethumbView);
        selectedImage = null;
        previewImage = false;
    }

    /**
     * Read-only properties are left out of the map. When the pin has no property list, the map
     * passed to the parser is null. A fresh parser is created on each call, and the serialized
     * output replaces the static content.
     */
    private void setPinData(CAnnotation annotation, ArrayList<CPinAdditionalProperties> additional_data) {
        parser = new C3DMobileTransactionParser(getActivity().getApplicationContext());
        HashMap<String, ArrayList<String[]>> annotation_additional_props = null;
        if (additional_data != null) {
            annotation_additional_props = new HashMap<String, ArrayList<String[]>>();
            for (int i = 0; i < additional_data.size(); i++) {
                try {
                    CPinAdditionalProperties prop = additional_data.get(i);
                    if (!prop.isReadOnly()) {
                        // Entries are grouped under types[1], each stored as {types[0], property
                        // name, value}. A property that throws here is reported and skipped, and the
                        // rest are still written.
                        String[] types = pinManager.getAdditionalPropertiesData(prop);
                        String[] typeProps = new String[]{types[0], prop.getPropertyName(), prop.getPropertyValue()};
                        if (annotation_additional_props.containsKey(types[1])) {
                            annotation_additional_props.get(types[1]).add(typeProps);
                        } else {
                            ArrayList<String[]> props = new ArrayList<String[]>();
                            props.add(typeProps);
                            annotation_additional_props.put(types[1], props);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Can't include property " + additional_data.get(i).getLabel(), Toast.LENGTH_LONG).show();
                }
            }
        }
        content = parser.writeAnnotationContent(annotation, annotation_additional_props, false);
    }

    private void uploadPinData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A missing file id falls back to a single space.
        String fileId = prefs.getString("pi_file_id", " ");

        // When online, the upload activity is started with request code 3 and flags that mark a
        // pin update; the intent itself does not carry the serialized content. When offline, that
        // content is written as a transaction file and the user is told.
        if (((C3DSceneActivity) getActivity()).isNetworkAvailable()) {
            Intent intent = new Intent(getActivity(), CUploadDataActivity.class);
            intent.putExtra("fileId", fileId);
            intent.putExtra("Pin", true);
            intent.putExtra("Type", "Update");
            intent.putExtra("description", editPinDescription);
            getActivity().startActivityForResult(intent, 3);
        }
        else {
            writeTransactionFile(content);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.pin_upload))
                    .setMessage(getString(R.string.no_connect_transact))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Creates a parser if setPinData has not made one yet; the description must be set before
     * writing so it goes into the transaction.
     */
    public void writeTransactionFile(String transactionData) {
        if (parser == null)
            parser = new C3DMobileTransactionParser(getActivity().getApplicationContext());

        parser.setDescription(editPinDescription);

        parser.writeTransaction(transactionData);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Keeps the full-size bitmap for saving and shows a scaled copy as the preview. Setting
     * previewImage blocks a second attachment until this one is saved or removed.
     */
    public void onImageAttached(Bitmap bitmap) {
        selectedImage = bitmap;
        bitmap = processImage(bitmap);
        ImageView mImageThumb = (ImageView) imagethumbView.findViewById(R.id.imageToSave);
        mImageThumb.setLayoutParams(new RelativeLayout.LayoutParams
                (bitmap.getWidth(), bitmap.getHeight()));
        mImageThumb.setImageBitmap(bitmap);
        mediaLayout.addView(imagethumbView);
        previewImage = true;
        if (noImgView != null) resetNoImageView(mediaLinear);
    }
}
