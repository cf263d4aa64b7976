/*
 * Shows one pin annotation's details and lets a signed-in user mark it as verified. The caller
 * must call setPinManager and setPin before the view is created, and the host activity must be a
 * C3DSceneActivity that also implements IExplorerEventListener. onCreateView reads the existing
 * verifiers from the pin manager, fills the text views, wires the verify button, adds picture
 * thumbnails and lists the pin's additional properties that have values. After the user confirms,
 * the click handler updates the views locally, builds transaction content with the parser, and
 * then either starts the upload activity or writes a transaction file. Finally it tells the host
 * activity that the pin was verified.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.data.explorer.IExplorerEventListener;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.transaction.C3DMobileTransactionParser;
import selveria.c3d.android.transaction.CUploadDataActivity;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;

import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class CVerifyPinFragment extends Fragment {

    /**
     * Supplies the verifier list, the verified data, the current user's email and the additional
     * properties, so it must be set before onCreateView runs.
     */
    CPinAnnotationManager pinManager;
    private C3DSceneActivity sceneActivity;
    private CAnnotation pin;
    private Context mContext;
    private Button verifyBtn;

    private LinearLayout mediaLinear;

    private LinearLayout pinAdditionalPropsLayout;

    /**
     * Parallel lists taken from the pin annotation: the entry at index i of origMediaTypes gives
     * the type of the bytes at index i of origMedia.
     */
    private ArrayList<byte[]> origMedia;
    private ArrayList<String> origMediaTypes;

    /**
     * Length in pixels of the longer side of each thumbnail built by processImage.
     */
    private static int THUMBNAIL_SIZE = 350;

    private TextView verify_user_label;
    /**
     * Button captions: VERIFIED goes with a disabled button, VERIFY with an enabled one.
     */
    private static String VERIFIED = "Verified";
    private static String VERIFY = "Verify";

    private TextView verif_tv;
    private TextView verify_users;
    /**
     * Stays null when getPinVerifyUsers throws, and then initUI hides both verifier views.
     */
    private ArrayList<String> users;

    private TextView verif_date;

    /**
     * A non-empty value means the pin is already verified, and initUI then shows this date instead
     * of offering the button.
     */
    private String verifDate;

    private C3DMobileTransactionParser parser;
    /**
     * Static, so every instance of this fragment shares it. It holds the last transaction built by
     * verifyPin, and null means there is nothing to upload or write.
     */
    public static String content;

    private Tracker tracker;

    /**
     * Sent both as the upload intent's description extra and as the parser's description when a
     * transaction file is written.
     */
    private String verifyPinDescription = "verified a Pin";

    public void setPinManager(CPinAnnotationManager pinManager) {
        this.pinManager = pinManager;
    }
    
    /**
     * Pass a null or empty date for an unverified pin, or the existing verification date to show
     * the pin as already verified.
     */
    public void setPin(CAnnotation pin, String date) {
    	this.pin = pin;
        verifDate = date;
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws unless the host is a C3DSceneActivity. The application context is kept
        // only to construct the thumbnail ImageViews.
        sceneActivity = (C3DSceneActivity) activity;
        mContext = sceneActivity.getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = null;
        // Without a pin or a pin annotation, no layout is built and null is returned, so no
        // listeners or media are set up.
        if (pin != null && pin.getPinAnnotation() != null) {
            if (inflater != null) {
                mainView = inflater.inflate(R.layout.annotation_pin_verification, null);
            }

            final CPinAnnotationObject pinAnnot = pin.getPinAnnotation();

            // Any exception here is swallowed and leaves users unchanged, so the pin is shown as
            // having no verifiers.
            try {   // check if the pin is already verified or not
                users = pinManager.getPinVerifyUsers(pin);
            } catch (Exception e) {}

            // initUI has to run first because it assigns verifyBtn, mediaLinear and
            // pinAdditionalPropsLayout, which the following calls use.
            initUI(mainView, pinAnnot);
            initListeners();
            setupImageViews(pinAnnot);

            // The tracker is only read later, inside the confirmation handler, so fetching it
            // after the listeners are wired is enough.
            tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
            setPinVerifyAdditionalPropertiesLayout(pin, inflater);
        }
        return mainView;
    }
    
    private void initUI(View mainView, CPinAnnotationObject pinAnnot) {

        TextView author = (TextView) mainView.findViewById(R.id.pin_author_id);
        author.setText(pin.getAuthor());

        Button summary = (Button) mainView.findViewById(R.id.pin_info_name);
        summary.setText(pin.getSummary());

        TextView descriptionView = (TextView) mainView.findViewById(R.id.ann_desc_edittext);
        descriptionView.setText(pinAnnot.getDescription());

        TextView issue_type = (TextView) mainView.findViewById(R.id.pin_type);
        issue_type.setText(pinAnnot.getClassification());

        final TextView pin_status = (TextView) mainView.findViewById(R.id.ann_status);
        pin_status.setText(pinAnnot.getStatus());
        
        pin_status.setText(pinAnnot.getStatus());

        verif_tv = (TextView) mainView.findViewById(R.id.pin_verif_tv);
        verif_date = (TextView) mainView.findViewById(R.id.pin_date);

        mediaLinear = (LinearLayout) mainView.findViewById(R.id.mediaLinear);

        verifyBtn = (Button) mainView.findViewById(R.id.pin_verify_btn);

        verify_user_label = (TextView) mainView.findViewById(R.id.pin_verif_users);

        verify_users = (TextView) mainView.findViewById(R.id.pin_users);
        String verifiedUsers = "";
        // Joins the verifiers with " - " and no trailing separator; for example, ["ann", "bo",
        // "cy"] becomes "ann - bo - cy", and a single user is shown as is.
        if (users != null && users.size() != 0) {
        	verify_user_label.setEnabled(true);
            verify_user_label.setVisibility(View.VISIBLE);
    		if (users.size() == 1) verifiedUsers = users.get(0);
    		else {
    			int size = users.size();
    			
    			for (int i = 0; i < size - 1; i++) {
    				verifiedUsers += users.get(i) + " - ";
    			}
    			verifiedUsers += users.get(size - 1);
    		}

            // the pin already has verifiers, show them in the text view
            verify_users.setEnabled(true);
            verify_users.setVisibility(View.VISIBLE);
            verify_users.setText(verifiedUsers);

        } else {
        	verify_user_label.setEnabled(false);
            verify_users.setEnabled(false);
            verify_user_label.setVisibility(View.GONE);
            verify_users.setVisibility(View.GONE);
        }


        // enable/disable verif button based on whether or not pin is verified,
        // and set verif date text
        if (verifDate != null && !verifDate.isEmpty()) {
            // The pin is already verified, so the button is locked to stop a second verification.
            verifyBtn.setText(VERIFIED);
            verifyBtn.setEnabled(false);

            // the pin is already verified, show the date
            verif_tv.setVisibility(View.VISIBLE);
            verif_date.setText(verifDate);
            verif_date.setVisibility(View.VISIBLE);
        } else {
            verifyBtn.setText(VERIFY);
            verifyBtn.setEnabled(true);
            
            verif_tv.setVisibility(View.GONE);
            verif_date.setVisibility(View.GONE);
        }

        pinAdditionalPropsLayout = (LinearLayout) mainView.findViewById(R.id.pin_additional_verify);
    }

    private void initListeners() {

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	C3DSceneActivity sceneActivity = (C3DSceneActivity) getActivity();
                // Returns silently when no user is signed in, so the confirmation dialog never
                // appears.
                if (!sceneActivity.signedInUser()) return;
                
                new AlertDialog.Builder(getActivity()).setTitle("Verify")
                        .setMessage("Are you sure you want to verify this punchlist item as done?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	
                            	// Runs only after the user confirms, so cancelled attempts are not
                            	// tracked.
                            	CAnalyticsTrackers.sendEndVerifyPinEvent(tracker);

                                // The date uses the device's default time zone, for example
                                // "2024-03-05" in the yyyy-MM-dd pattern.
                                String verifiedDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

                                // set status, verified by, and date text
                                verifyBtn.setText(VERIFIED);
                                verifyBtn.setEnabled(false);
                                verif_tv.setVisibility(View.VISIBLE);
                                verif_date.setText(verifiedDate);
                                verif_date.setVisibility(View.VISIBLE);
                                verify_user_label.setEnabled(true);
                                verify_user_label.setVisibility(View.VISIBLE);
                    			verify_users.setEnabled(true);
                                verify_users.setVisibility(View.VISIBLE);

                                // Appends the current user in the same " - " format used by
                                // initUI; for example, "ann" becomes "ann - me". Empty or
                                // single-space text is replaced by the user alone.
                                String newUsers = verify_users.getText().toString();
                                String currentUser = pinManager.getLucasUserEmail();

                                if ((newUsers != null) && (!newUsers.equalsIgnoreCase("")) && (!newUsers.equalsIgnoreCase(" "))) {
                                    newUsers += " - " + currentUser;
                                    verify_users.setText(newUsers);
                                } else {
                                    verify_users.setText(currentUser);
                                }
                                
                                // verifyPin must come before uploadPinData because it sets the
                                // static content that uploadPinData checks.
                                verifyPin(pin, verifiedDate);

                                uploadPinData();

                                ((IExplorerEventListener) getActivity()).onPinVerified(pin.getId(), verifiedDate);

                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    private void verifyPin(CAnnotation pin, String verifiedDate) {
        // A new parser is built on each verification and kept in the field so that
        // writeTransactionFile can reuse it.
        parser = new C3DMobileTransactionParser(getActivity().getApplicationContext());
        try {
            // Index 0 is the user name, 1 the project-service id and 2 the project id. Any failure
            // here leaves content null, and nothing is uploaded or queued.
            String[] str = pinManager.getVerifiedData(pin);
            // The array must hold at least three entries; a shorter one throws here and falls
            // through to the catch.
            String username = str[0];
            String bim360Id = str[1];
            String projectId = str[2];
            content = parser.verifyPin(username, bim360Id, projectId, verifiedDate);
        } catch (Exception e) {
            content = null;
            e.printStackTrace();
        }
    }

    private void uploadPinData() { // if connected to the network upload pin data, otherwise we write a transaction file
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Falls back to a single space when no file id has been stored.
        String fileId = prefs.getString("pi_file_id", " ");
        
        // A null content means verifyPin failed, so nothing is uploaded or written, although the
        // views already show the pin as verified.
        if (content == null) return;
        if (((C3DSceneActivity) getActivity()).isNetworkAvailable()) {
            Intent intent = new Intent(getActivity(), CUploadDataActivity.class);
            intent.putExtra("fileId", fileId);
            intent.putExtra("Pin", true);
            intent.putExtra("Type", "Verify");
            intent.putExtra("description", verifyPinDescription);

            // Request code 4; the host activity receives the upload result, not this fragment.
            getActivity().startActivityForResult(intent, 4);
        } else {
            // When offline, the transaction is saved through the parser and the user is told it
            // was not sent.
            writeTransactionFile(content);
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.pin_upload))
                    .setMessage(getString(R.string.no_connect_transact)).setPositiveButton(android.R.string.ok, null).show();
        }
    }
    
    public void writeTransactionFile(String content) {
        // Builds a parser lazily when this is called before verifyPin has created one. The
        // description is set before writing so the stored transaction carries it.
        if (parser == null) parser = new C3DMobileTransactionParser(getActivity().getApplicationContext());
        parser.setDescription(verifyPinDescription);
        parser.writeTransaction(content);
    }

    private void setupImageViews(final CPinAnnotationObject pinAnnot) {
        origMedia = pinAnnot.getMedia();
        origMediaTypes = pinAnnot.getMediaTypes();
        // Entries that are not pictures, or whose bytes BitmapFactory cannot decode, are skipped.
        // The remaining views keep their original media index as their id, so ids can have gaps.
        if (origMedia != null && origMedia.size() > 0) {
            for (int i = 0; i < origMedia.size(); i ++) {
                if (origMediaTypes.get(i).equalsIgnoreCase(CPinAnnotationObject.MEDIA_TYPE_PICTURE)) { // only render saved pics
                    byte[] bytes = origMedia.get(i);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        Bitmap thumbnailBmp = processImage(bmp);
                        ImageView imgView = new ImageView(mContext);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbnailBmp.getWidth(), thumbnailBmp.getHeight());
                        // The first thumbnail has no left margin; each later one gets a 50-pixel
                        // left margin to space it from the previous one.
                        if (i == 0) { params.addRule(RelativeLayout.ALIGN_TOP); }
                        else {
                            params.addRule(RelativeLayout.RIGHT_OF, 0);
                            params.setMargins(50, 0, 0, 0);
                        }

                        imgView.setAdjustViewBounds(true);
                        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgView.setLayoutParams(params);
                        imgView.setImageBitmap(thumbnailBmp);

                        imgView.setId(i); // id is the media index
                        mediaLinear.addView(imgView);
                    }
                }
            }
        }
    }

    /**
     * Scales the image so its longer side equals THUMBNAIL_SIZE while keeping the aspect ratio,
     * truncating the shorter side. For example, 1000x500 gives a ratio of 0.5 and a 350x175
     * result, and 600x1200 gives 175x350.
     */
    private Bitmap processImage(Bitmap original) {
        int width, height;
        height = original.getHeight();
        width = original.getWidth();
        int thumbnailSize = THUMBNAIL_SIZE;
        if (width > height) {
            // landscape
            double ratio = (double)height / width;
            width = thumbnailSize;
            height = (int)(thumbnailSize * ratio);
        } else if (height > width) {
            // portrait
            double ratio = (double)width / height;
            height = thumbnailSize;
            width = (int)(thumbnailSize * ratio);
        } else {
            // square
            height = thumbnailSize;
            width = thumbnailSize;
        }
        // The false filter flag requests nearest-neighbour scaling rather than bilinear filtering.
        return Bitmap.createScaledBitmap(original, width, height, false);
    }

    /**
     * A null list from the manager adds nothing. Properties whose value is null are dropped, and
     * each remaining property becomes one inflated label and value row.
     */
    public void setPinVerifyAdditionalPropertiesLayout(CAnnotation pin, LayoutInflater inflater) {

        ArrayList<CPinAdditionalProperties> additPropsList = pinManager.getPinAdditionalProperties(pin.getId());
        if (additPropsList != null) {

            ArrayList<CPinAdditionalProperties> additPropsNonNull = new ArrayList<CPinAdditionalProperties>();
            ArrayList<String> labelList = new ArrayList<String>();

            Iterator<CPinAdditionalProperties> iter = additPropsList.iterator();
            while (iter.hasNext()) {
                CPinAdditionalProperties curProp = iter.next();
                if (curProp.getPropertyValue() != null) {
                    additPropsNonNull.add(curProp);
                    labelList.add(curProp.getLabel());
                }
            }
            // When every property's value is null, no rows are inflated and the container stays
            // empty.
            if (additPropsNonNull.size() == 0) return;  // if no non-null properties, return
            for (int i=0; i<additPropsNonNull.size(); i++) {
                CPinAdditionalProperties currAddProp = additPropsNonNull.get(i);
                LinearLayout propertyLayout = (LinearLayout)inflater.inflate(R.layout.additionalpropertieslist, null);
                final TextView label = (TextView)propertyLayout.findViewById(R.id.propertyLabel);
                final EditText value = (EditText)propertyLayout.findViewById(R.id.propertyValue);
                label.setText(currAddProp.getLabel());
                value.setText(currAddProp.getPropertyValue());
                // Turning off focus makes the value field display-only, so the keyboard never
                // opens on it.
                value.setFocusable(false);
                pinAdditionalPropsLayout.addView(propertyLayout);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
