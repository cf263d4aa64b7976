/*
 * Drives the creation of one pin annotation, from the tap to the upload. onAttach looks up the
 * annotation manager, the scene manager and a pick helper. onCreateView builds the form and
 * registers a scene mouse listener whose taps reach placePin on the UI thread; onDestroyView
 * removes that listener. The pending pin lives in the pin field until savePin checks the required
 * properties, saves the pin, stores its properties under the new id and writes the transaction
 * text into the static content field. It then either starts CUploadDataActivity or, with no
 * network, writes a transaction file.
 */
package selveria.c3d.android.data.annotation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.common.CListDisplay;
import selveria.c3d.android.common.IListSelectionHandler;
import selveria.c3d.android.data.additionalproperties.CPropertyListObject;
import selveria.c3d.android.data.explorer.IExplorerEventListener;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.transaction.C3DMobileTransactionParser;
import selveria.c3d.android.transaction.CUploadDataActivity;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.I3DAnnotationManager;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.pick.C3DScenePickHelper;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.graphics.core.scene.I3DMobileSceneManager;
import com.google.android.gms.analytics.Tracker;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Creates a pin. A tap on the model places the pin on the centre of the object tapped and relates
 * it to that object; the form takes the classification, the description, one photo and the
 * additional properties. Save stores the pin and its properties, then uploads the transaction, or
 * queues it in a transaction file when offline.
 */
public class CCreatePinFragment extends Fragment {

    /**
     * Written just before the upload starts; CUploadDataActivity reads it for Type "Create".
     */
    public static String content;

    /**
     * These are the classification choices shown in the spinner; savePin stores the selected
     * string as the pin's classification.
     */
    private static ArrayList<String> PIN_TYPES = new ArrayList<String>(Arrays.asList("A", "B", "C", "D"));
    /**
     * This is the longest side, in pixels, of the thumbnail that onImageAttached shows. The
     * full-size bitmap is still what gets saved.
     */
    private static int THUMBNAIL_SIZE = 350;
    /**
     * Used both as the upload description and as the transaction file description, so both routes
     * label the change alike.
     */
    private String createPinDescription = "created a Pin";

    /**
     * Must be set through setPinManager before onCreateView, which reads the author id and the
     * property templates from it.
     */
    private CPinAnnotationManager pinManager;
    private C3DSceneActivity sceneActivity;
    /**
     * Both are looked up in onAttach. Their getObject results are cast to I3DAnnotationManager or
     * I3DMobileSceneManager at each use.
     */
    private IContextObject annotationManager, sceneManager;
    private C3DScenePickHelper pickHelper;
    private Tracker tracker;
    /**
     * Made fresh in setPinData; writeTransactionFile reuses it or makes one on demand.
     */
    private C3DMobileTransactionParser parser;

    /**
     * Holds the placed but unsaved pin, or null. placePin replaces it, cancelCreate takes it off
     * the scene, and savePin clears it once the pin is saved.
     */
    private CAnnotation pin;
    /**
     * Holds the one attached photo at full size; null means a photo may be attached.
     */
    private Bitmap selectedImage;
    /**
     * Holds one copy per manager template, in the same order as the rows of
     * pinAdditionalPropsLayout, so a row's position is its list index.
     */
    private ArrayList<CPinAdditionalProperties> additionalProperties;

    private LayoutInflater layoutInflater;
    private Button pinName;
    private TextView pinDesc;
    private Spinner pinClassificationSpinner;
    private LinearLayout pinAdditionalPropsLayout;
    private RelativeLayout mediaLayout;
    private View imagethumbView;

    /**
     * Placement listens to the scene while the fragment's view exists.
     */
    private final MouseAdapter placePinListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Taps that arrive while there is no pick helper do nothing.
            if (pickHelper == null)
                return;
            int x = e.getX(), y = e.getY();
            // Picks within a small square around the tap; for example, a tap at (100, 200)
            // searches x 97 to 103 and y 197 to 203. Only the first hit counts, and only if it is
            // a component.
            ArrayList<CObject> picked = pickHelper.selectObjects(x - 3, y - 3, x + 3, y + 3);
            if (picked != null && picked.size() > 0 && picked.get(0) instanceof CComponent) {
                final CComponent object = (CComponent) picked.get(0);
                // The mouse event comes from the scene's listener, so placement, which changes
                // views, is posted to the UI thread.
                sceneActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        placePin(object);
                    }
                });
            }
        }
    };

    public void setPinManager(CPinAnnotationManager pinManager) {
        this.pinManager = pinManager;
    }

    /**
     * The host is cast to C3DSceneActivity, so this fragment can only be attached to that
     * activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sceneActivity = (C3DSceneActivity) activity;
        // An instance of the inner CDummyActivity gives access to the context manager that the
        // managers and the pick helper are looked up through.
        CDummyActivity context = new CDummyActivity();
        annotationManager = context.getContextObject("ANNOTATION_MANAGER");
        sceneManager = context.getContextObject("3D_SCENE_MANAGER");
        try {
            // A failure here is only logged; pickHelper then stays null and taps are ignored.
            pickHelper = new C3DScenePickHelper(context.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Kept so that setAdditionalPropertiesLayout can inflate property rows later.
        layoutInflater = inflater;
        View v = inflater.inflate(R.layout.annotation_pin_info, null);
        // The thumbnail view is made once per view, then added to or removed from mediaLayout as
        // photos are attached and removed.
        imagethumbView = inflater.inflate(R.layout.capture_image_thumb, null);
        tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
        // Each new view starts with no pending pin and no photo.
        pin = null;
        selectedImage = null;

        pinName = (Button) v.findViewById(R.id.pin_info_name);
        pinName.setText("Tap the model to place the pin");
        ((TextView) v.findViewById(R.id.pin_author_id)).setText(pinManager.getAuthorId());
        v.findViewById(R.id.edit_img_btn).setVisibility(View.GONE);
        pinDesc = (TextView) v.findViewById(R.id.ann_desc_edittext);

        pinClassificationSpinner = (Spinner) v.findViewById(R.id.ann_type_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                android.R.layout.simple_spinner_item, PIN_TYPES);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        pinClassificationSpinner.setAdapter(adapter);

        // A new pin is always NEW
        RadioGroup pinStatusGrp = (RadioGroup) v.findViewById(R.id.ann_status_rg);
        pinStatusGrp.check(R.id.pin_status_new_rb);
        // Done cannot be chosen here; savePin sets the status to new whatever the radio group
        // shows.
        v.findViewById(R.id.pin_status_done_rb).setEnabled(false);

        mediaLayout = (RelativeLayout) v.findViewById(R.id.pin_media_layout);
        pinAdditionalPropsLayout = (LinearLayout) v.findViewById(R.id.pin_additional_info);
        // Needs pinManager and layoutInflater, and both are set by this point.
        setAdditionalPropertiesLayout();

        v.findViewById(R.id.pin_attach_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one photo is allowed; a second can only be attached after the current one
                // is removed with the thumbnail's remove button.
                if (selectedImage != null) {
                    Toast.makeText(getActivity(), "Maximum Number of Images Attached Reached", Toast.LENGTH_LONG).show();
                } else {
                    sceneActivity.startPhotoActivity(CPinAnnotationManager.CREATE_FRAG);
                }
            }
        });
        imagethumbView.findViewById(R.id.removeImageButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the thumbnail and clearing selectedImage lets a new photo be attached
                // and keeps the old one out of the save.
                mediaLayout.removeView(imagethumbView);
                selectedImage = null;
            }
        });
        ((Button) v.findViewById(R.id.pin_save_btn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                savePin();
            }
        });

        ((I3DMobileSceneManager) sceneManager.getObject()).addGLMouseListener(placePinListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The listener removed below is the same instance added in onCreateView, so taps stop
        // placing pins once the form is gone.
        super.onDestroyView();
        ((I3DMobileSceneManager) sceneManager.getObject()).removeGLMouseListener(placePinListener);
    }

    /**
     * Each property starts from the manager's template with an empty value.
     */
    private void setAdditionalPropertiesLayout() {
        // The list and the rows are rebuilt from scratch on each call, so they stay in step.
        additionalProperties = new ArrayList<CPinAdditionalProperties>();
        pinAdditionalPropsLayout.removeAllViews();
        // With no templates the form shows no property rows, and savePin has nothing to check.
        if (pinManager.getAdditionalProperties() == null)
            return;
        for (CPinAdditionalProperties template : pinManager.getAdditionalProperties()) {
            // A null template gets neither a property nor a row, so indexes still match rows.
            if (template == null)
                continue;
            // A deep copy through serialization, so the value entered here never changes the
            // manager's template.
            final CPinAdditionalProperties property = (CPinAdditionalProperties) SerializationUtils.clone((Serializable) template);
            property.setPropertyValue("");
            additionalProperties.add(property);
            // This is the index of both the property and its row, captured for the date picker
            // callback.
            final int propIndex = additionalProperties.size() - 1;

            LinearLayout addPropLayout = (LinearLayout) layoutInflater.inflate(R.layout.additionalpropertieslist, null);
            ((TextView) addPropLayout.findViewById(R.id.propertyLabel)).setText(property.getLabel() + (property.isRequired() ? " *" : ""));
            final EditText options = (EditText) addPropLayout.findViewById(R.id.propertyValue);
            pinAdditionalPropsLayout.addView(addPropLayout);

            String type = property.getPropType().getType();
            // A read-only row shows its label but cannot be edited, and its value stays empty.
            if (property.isReadOnly()) {
                options.setEnabled(false);
            } else if (type.equalsIgnoreCase("list")) {
                // List and date rows are not typed into; a tap opens a chooser instead.
                options.setFocusable(false);
                // The choices are copied, so the blank entry added for optional properties does
                // not grow the template's list each time the form is built.
                ArrayList<String> choices = SerializationUtils.clone(((CPropertyListObject) property.getPropType()).getList());
                // An optional list gets a leading single-space choice, so the user can pick no
                // value; it is stored as " ".
                if (!property.isRequired()) choices.add(0, " ");
                final String[] choicesArr = choices.toArray(new String[0]);
                options.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CListDisplay listDisplay = new CListDisplay(getActivity(), property.getLabel(), choicesArr, false);
                        listDisplay.showList();
                        listDisplay.addSelectionListener(new IListSelectionHandler() {
                            @Override
                            public void selectionPerformed(String selection) {
                                // A null selection leaves both the field and the value as they
                                // were.
                                if (selection == null) return;
                                options.setText(selection);
                                property.setPropertyValue(selection);
                            }
                        });
                    }
                });
            } else if (type.equalsIgnoreCase("date")) {
                options.setFocusable(false);
                options.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CDatePickerFrag picker = new CDatePickerFrag();
                        // The picker gets the row index and this fragment, so it can report the
                        // chosen date back through setDate.
                        picker.setData(propIndex, getString(R.string.creat_tag), CCreatePinFragment.this);
                        picker.show(getActivity().getSupportFragmentManager(), "CDatePickerFrag");
                    }
                });
            } else {
                options.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit is copied straight into the property, so its value is always
                        // the field's current text.
                        property.setPropertyValue(s.toString());
                    }
                });
            }
        }
    }

    /**
     * The date picker hands back the row position, which is the property's index.
     */
    public void setDate(int propIndex, String formattedDate) {
        // Works because each property added in setAdditionalPropertiesLayout gets exactly one row,
        // in the same order.
        LinearLayout dateLL = (LinearLayout) pinAdditionalPropsLayout.getChildAt(propIndex);
        ((EditText) dateLL.findViewById(R.id.propertyValue)).setText(formattedDate);
        additionalProperties.get(propIndex).setPropertyValue(formattedDate);
    }

    /**
     * A new tap moves the pending pin: it is made again on the new object.
     */
    private void placePin(CComponent object) {
        CBoundingBox box = object.getBoundingBox();
        // An object without a bounding box cannot take a pin; the tap is ignored and any pending
        // pin stays.
        if (box == null)
            return;
        float[] low = box.getLow(), high = box.getHigh();
        // The pin goes at the centre of the box; for example, low (0, 0, 0) and high (2, 4, 6)
        // give (1, 2, 3).
        CVector3f location = new CVector3f((low[0] + high[0]) / 2, (low[1] + high[1]) / 2, (low[2] + high[2]) / 2);
        // The earlier pending pin is removed first, so the scene holds at most one unsaved pin
        // from this form.
        cancelCreate();
        // The pin is made with whatever description has been typed so far; savePin writes the
        // final description later.
        pin = ((I3DAnnotationManager) annotationManager.getObject()).createPinAnnotation(pinDesc.getText().toString(),
                pinManager.getAuthorId(), location, new CColor3f(CPinAnnotationManager.PIN_NEW));
        // The annotation manager leaves the class to the caller; stored annotations are of class Annotation
        pin.setClassId("Annotation");
        // Relates the pin to the tapped object alone.
        pin.getPinAnnotation().setObjects(new ArrayList<CComponent>(Arrays.asList(object)));
        // The button text shows the chosen object's class and id, which tells the user the pin is
        // placed.
        pinName.setText(object.getClassId() + ": " + object.getComponentId());
    }

    private void savePin() {
        // Nothing is saved without a signed-in user or a placed pin; each case shows a message and
        // returns.
        if (!sceneActivity.signedInUser()) {
            Toast.makeText(getActivity(), "Kindly Sign In to be able to Create Pin", Toast.LENGTH_LONG).show();
            return;
        }
        if (pin == null) {
            Toast.makeText(getActivity(), "Tap the model to place the pin", Toast.LENGTH_LONG).show();
            return;
        }
        // Any required property whose value is null or only blanks stops the save before anything
        // is written.
        for (CPinAdditionalProperties property : additionalProperties) {
            String value = property.getPropertyValue();
            if (property.isRequired() && (value == null || value.trim().length() == 0)) {
                new AlertDialog.Builder(getActivity()).setTitle("Create Pin").setMessage(R.string.missingProperties)
                        .setPositiveButton(R.string.dismiss, null).show();
                return;
            }
        }

        String description = pinDesc.getText().toString();
        CPinAnnotationObject pinAnnotation = pin.getPinAnnotation();
        pinAnnotation.setDescription(description);
        pinAnnotation.setClassification((String) pinClassificationSpinner.getSelectedItem());
        pinAnnotation.setStatus(CPinAnnotationObject.STATUS_NEW);
        // The summary keeps at most the first 100 characters; a 250-character description gives a
        // 100-character summary.
        pin.setSummary(description.length() > 100 ? description.substring(0, 100) : description);
        if (selectedImage != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument. The full-size photo is stored, not
            // the thumbnail.
            selectedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            pinAnnotation.setMedia(new ArrayList<byte[]>(Arrays.asList(stream.toByteArray())));
            pinAnnotation.setMediaTypes(new ArrayList<String>(Arrays.asList(CPinAnnotationObject.MEDIA_TYPE_PICTURE)));
        }
        // If the save fails, a message is shown and the method returns; the pin stays pending, so
        // the user can try again.
        try {
            ((I3DAnnotationManager) annotationManager.getObject()).saveAnnotation(pin, null);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Can't Save Pin", Toast.LENGTH_LONG).show();
            return;
        }
        // pin is cleared right after the save, so a later cancelCreate does not take the saved pin
        // off the scene.
        CAnnotation created = pin;
        pin = null;
        // The pin's id exists only after saveAnnotation, so the properties are linked and stored
        // after it.
        for (CPinAdditionalProperties property : additionalProperties)
            property.setPinId(created.getId());
        pinManager.createPinAddProps(created.getId(), additionalProperties);

        // Must run before uploadPinData, which sends or queues the content written here.
        setPinData(created);
        CAnalyticsTrackers.sendEndCreatePinEvent(tracker);
        ((IExplorerEventListener) sceneActivity).onPinCreated(created);
        uploadPinData();
        pinManager.hideCreatePinFragment();
    }

    private void setPinData(CAnnotation annotation) {
        parser = new C3DMobileTransactionParser(sceneActivity.getApplicationContext());
        // Groups the editable properties by the second string from getAdditionalPropertiesData.
        // Each entry holds the first string, the property name and its value.
        HashMap<String, ArrayList<String[]>> annotation_additional_props = new HashMap<String, ArrayList<String[]>>();
        for (CPinAdditionalProperties prop : additionalProperties) {
            try {
                if (!prop.isReadOnly()) {
                    String[] types = pinManager.getAdditionalPropertiesData(prop);
                    if (!annotation_additional_props.containsKey(types[1]))
                        annotation_additional_props.put(types[1], new ArrayList<String[]>());
                    annotation_additional_props.get(types[1]).add(new String[]{types[0], prop.getPropertyName(), prop.getPropertyValue()});
                }
            } catch (Exception e) {
                // A property that fails here is left out, with a message; the others are still
                // written.
                e.printStackTrace();
                Toast.makeText(getActivity(), "Can't include property " + prop.getLabel(), Toast.LENGTH_LONG).show();
            }
        }
        content = parser.writeAnnotationContent(annotation, annotation_additional_props, true);
    }

    private void uploadPinData() {
        // If the preference is missing, the file id is a single space.
        String fileId = PreferenceManager.getDefaultSharedPreferences(sceneActivity.getApplicationContext()).getString("pi_file_id", " ");
        // When the network is available, the upload activity does the sending and reports to the
        // scene activity under UPLOADNEWPIN. Otherwise the same content goes to a transaction file
        // and the user is told.
        if (sceneActivity.isNetworkAvailable()) {
            Intent intent = new Intent(sceneActivity, CUploadDataActivity.class);
            intent.putExtra("fileId", fileId);
            intent.putExtra("Pin", true);
            intent.putExtra("Type", "Create");
            intent.putExtra("description", createPinDescription);
            sceneActivity.startActivityForResult(intent, sceneActivity.UPLOADNEWPIN);
        } else {
            writeTransactionFile(content);
            new AlertDialog.Builder(sceneActivity).setTitle(getString(R.string.pin_upload))
                    .setMessage(getString(R.string.no_connect_transact)).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public void writeTransactionFile(String transactionData) {
        // A parser is made here when setPinData has not made one, so an outside call before any
        // save still has a parser.
        if (parser == null)
            parser = new C3DMobileTransactionParser(sceneActivity.getApplicationContext());
        parser.setDescription(createPinDescription);
        parser.writeTransaction(transactionData);
    }

    /**
     * Takes the pending pin off the scene; a saved pin stays.
     */
    public void cancelCreate() {
        // Does nothing when no pin is pending. A failed removal is only logged, and the field is
        // cleared either way.
        if (pin != null) {
            try {
                ((I3DAnnotationManager) annotationManager.getObject()).removeAnnotation(pin);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pin = null;
        }
    }

    public void onImageAttached(Bitmap bitmap) {
        selectedImage = bitmap;
        // Scales so the longer side becomes 350 pixels; for example, 1400 by 700 gives a scale of
        // 0.25 and a 350 by 175 thumbnail. Smaller images are enlarged.
        float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
        ImageView imageThumb = (ImageView) imagethumbView.findViewById(R.id.imageToSave);
        imageThumb.setLayoutParams(new RelativeLayout.LayoutParams(thumb.getWidth(), thumb.getHeight()));
        imageThumb.setImageBitmap(thumb);
        // Removing before adding keeps the thumbnail view from being added a second time, which
        // Android refuses for a view that already has a parent.
        mediaLayout.removeView(imagethumbView);
        mediaLayout.addView(imagethumbView);
    }

    /**
     * Exposes the base activity's getContextManager through getContext, for use in onAttach.
     */
    private class CDummyActivity extends C3DBaseAppActivity {
        IContextManager getContext() {
            return getContextManager();
        }
    }
}
