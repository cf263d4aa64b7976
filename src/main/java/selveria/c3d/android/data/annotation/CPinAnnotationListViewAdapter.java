/*
 * Feeds an expandable list in which every group is one pin annotation and every group has a single
 * child listing the components related to that pin. Pins come from the hosting activity, which
 * must implement IExplorerEventListener, and the pin manager re-sorts them whenever an edit or
 * verification update arrives. Tapping a group's button reports the pin to the activity, passing
 * verification text for pins in a verification state. Tapping a component row highlights it yellow
 * and asks the manager to highlight that component. previousHighTextView is shared by both click
 * paths, so only one component row stays highlighted.
 */
package selveria.c3d.android.data.annotation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import selveria.c3d.android.R;
import selveria.c3d.android.data.explorer.IExplorerEventListener;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;

import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;
import java.util.Hashtable;

public class CPinAnnotationListViewAdapter extends BaseExpandableListAdapter {

    private LayoutInflater                    layoutInflater;
    private Activity                          activity;
    private ArrayList<CAnnotation>            pins;
    /**
     * Component row currently highlighted yellow, or null; it is reset to the grey-bordered
     * default when another row or any group button is tapped.
     */
    private TextView                          previousHighTextView;
    private CPinAnnotationManager             pinManager;
    private ExpandableListView                listView;
    /**
     * Verification text per pin id; the constructor replaces the empty table with whatever the
     * manager's getPinsForVerification returns.
     */
    private Hashtable<String, String>         pinsForVerification;
    /**
     * Edit buttons of groups expanded through their button, keyed by group position; an entry is
     * removed when its group is collapsed.
     */
    private Hashtable<Integer, View>          editButtonsTable;

    public CPinAnnotationListViewAdapter(Activity activity,CPinAnnotationManager pinManager,LayoutInflater layoutInflater, ExpandableListView listView) {
        pins                = new ArrayList<CAnnotation>();
        pinsForVerification = new Hashtable<String, String>();
        editButtonsTable    = new Hashtable<Integer, View>();
        this.activity       = activity;
        this.layoutInflater = layoutInflater;
        this.listView       = listView;
        this.pinManager     = pinManager;
        // Loading pins casts the activity to IExplorerEventListener, so a host activity without
        // that interface fails here.
        refreshPins();
        this.pinsForVerification = pinManager.getPinsForVerification();

    }

    /**
     * Replaces the whole list with the activity's current pins and redraws; the pins are not
     * re-sorted here.
     */
    public void refreshPins() {
        pins = ((IExplorerEventListener)activity).onPinsReload();
        notifyDataSetChanged();
    }

    /**
     * Finds the first pin with a matching id, writes the new classification, status and media onto
     * its pin annotation, then re-sorts and redraws; an unknown id changes nothing.
     */
    public void refreshEditedPin(String pinId, String desc, String status, ArrayList<byte[]> media, ArrayList<String> mediaTypes) {

        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getId().equals(pinId)) {
                pins.get(i).getPinAnnotation().setClassification(desc);
                pins.get(i).getPinAnnotation().setStatus(status);
                pins.get(i).getPinAnnotation().setMedia(media);
                pins.get(i).getPinAnnotation().setMediaTypes(mediaTypes);
                pins = pinManager.sortByStatus(pins);
                notifyDataSetChanged();
                // Stops right after re-sorting, so the loop does not continue over the replaced
                // list.
                break;
            }
        }
    }

    /**
     * Only pins that already have an entry in the verification table are updated, then the list is
     * re-sorted and redrawn; unknown ids are ignored.
     */
    public void refreshVerificationInfo(String pinId, String verificationInfo) {
        if (pinsForVerification.get(pinId) != null) {
            pinsForVerification.remove(pinId);
            pinsForVerification.put(pinId, verificationInfo);
            pins = pinManager.sortByStatus(pins);
            notifyDataSetChanged();
        }
    }

    /**
     * Each group has one child, so the child is the group's pin itself and childPosititon is
     * ignored.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return pins.get(groupPosition);
    }

    /**
     * Ids are a constant zero; hasStableIds returns false, so the list does not rely on them.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so component rows
        // are never appended to a layout that is already filled.
        View view = null;
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.annotation_pin_related, null);
        }
        CPinAnnotationObject pinAnnotatonObject = pins.get(groupPosition).getPinAnnotation();
        if (pinAnnotatonObject != null) {
            ArrayList<CComponent> objects = pinAnnotatonObject.getObjects();
            if(objects != null    && !objects.isEmpty()) {
                LinearLayout linearLayout        = (LinearLayout) view.findViewById(R.id.pin_rel_obj_list);

                // One text row per related component, labelled with its component id.
                for (int i = 0; i < objects.size(); i++) {
                    final CComponent component    = objects.get(i);
                    TextView         textView      = new TextView(activity.getApplicationContext());
                    textView.setText(objects.get(i).getComponentId());
                    textView.setPadding(15, 5, 0, 5);
                    textView.setTextColor(Color.DKGRAY);
                    textView.setFocusable(true);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.LTGRAY);
                    gd.setStroke(1, Color.GRAY);
                    textView.setBackground(gd);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With nothing highlighted, this row simply turns yellow; otherwise
                            // the previous row also gets back the grey-bordered default
                            // background.
                            if (previousHighTextView == null) {
                                v.setBackgroundColor(Color.YELLOW);
                                previousHighTextView = (TextView ) v;
                            } else {
                                v.setBackgroundColor(Color.YELLOW);
                                GradientDrawable gd = new GradientDrawable();
                                gd.setColor(Color.LTGRAY);
                                gd.setStroke(1, Color.GRAY);
                                previousHighTextView.setBackground(gd);
                                previousHighTextView = (TextView) v;
                            }
                            pinManager.highlightRelatedObject(component);
                        }
                    });
                    // Focus switches between grey and light grey, replacing the bordered drawable
                    // with a plain colour.
                    textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                v.setBackgroundColor(Color.GRAY);
                            } else {
                                v.setBackgroundColor(Color.LTGRAY);
                            }

                        }
                    });
                    linearLayout.addView(textView);
                }
            }
        }
        return view;
    }

    /**
     * Every pin has one child, even with no related components; the child row is then an empty
     * layout.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return pins.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return pins.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The list may hand back a used row, so the listeners and the edit button's visibility are
        // set again on each call to match the current pin.
        if (convertView == null) {
            if (layoutInflater != null) {
                convertView = layoutInflater.inflate(R.layout.annotations_pin_group, null);
            }
        }

        final CAnnotation pin = pins.get(groupPosition);
        if (pin != null) {

            // The status int is passed straight to setTextColor, so it is read as an ARGB colour
            // as well as compared with the PIN_ constants.
            int     pin_status = pinManager.getPinStatus(pin);
            Button  button = (Button) convertView.findViewById(R.id.ann_name_tv);
            button.setFocusable(false);
            button.setText(pin.getSummary());
            button.setTextColor(pin_status);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status is read again at click time because refreshEditedPin can change it
                    // after the row was drawn; statuses other than the four listed report nothing.
                    int pin_status = pinManager.getPinStatus(pin);
                    if (pin_status == CPinAnnotationManager.PIN_NEW || pin_status == CPinAnnotationManager.PIN_DONE) {
                        ((IExplorerEventListener) activity).onPinSelected(pin, null);
                    } else if (pin_status == CPinAnnotationManager.PIN_VERIFIED || pin_status ==
                            CPinAnnotationManager.PIN_NEEDS_VERIFICATION) {

                        // This may be null when the pin has no entry in the table.
                        String verificationInfo = pinsForVerification.get(pin.getId());
                        ((IExplorerEventListener) activity).onPinSelected(pin, verificationInfo);
                    }

                    // Selecting a pin clears any component highlight left from a child row.
                    if (previousHighTextView != null) {
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setColor(Color.LTGRAY);
                        gradientDrawable.setStroke(1, Color.GRAY);
                        previousHighTextView.setBackground(gradientDrawable);
                        previousHighTextView = null;
                    }

                }
            });
            final ImageButton editButton = (ImageButton) convertView.findViewById(R.id.pin_related_obj_btn);
            // The expand button is shown only for pins with at least one related component.
            if (pin.getPinAnnotation().getObjects() != null && (!pin.getPinAnnotation().getObjects().isEmpty())) {
                editButton.setVisibility(View.VISIBLE);
            } else
            {
                editButton.setVisibility(View.GONE);
            }


            // The selected state mirrors expansion, so a reused row shows the right button state.
            editButton.setSelected(isExpanded);

            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View viewButton) {

                    // Expansion is checked on the list at click time rather than from isExpanded,
                    // which was fixed when the row was bound.
                    if(listView.isGroupExpanded(groupPosition))
                    {
                        listView.collapseGroup(groupPosition);
                        fadeInOutAnimation(viewButton);
                        // Blocks the calling thread for 300 ms after the fade starts, before the
                        // selected state flips.
                        SystemClock.sleep(300);
                        viewButton.setSelected(false);
                        editButtonsTable.remove(groupPosition);
                    }else
                    {
                        listView.expandGroup(groupPosition);
                        fadeInOutAnimation(viewButton);
                        SystemClock.sleep(300);
                        viewButton.setSelected(true);
                        editButtonsTable.put(groupPosition, viewButton);
                    }
                }
            });

        }

        return convertView;
    }

    /**
     * Fades from fully opaque to transparent over 500 ms, then the single reverse repeat fades
     * back in, 1000 ms in all.
     */
    public void fadeInOutAnimation(View view) {
        AlphaAnimation fadeInOut = new AlphaAnimation(1.0f, 0.0f);
        fadeInOut.setDuration(500);
        fadeInOut.setRepeatCount(1);
        fadeInOut.setRepeatMode(Animation.REVERSE);
        view.startAnimation(fadeInOut);
    }




    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * open == 0 slides the view 30 px left over 2000 ms; any other value slides it from -30 back
     * to 0 over 1000 ms. Neither animation keeps its end position once it finishes.
     */
    public void startAnimation(View view, int open) {
        TranslateAnimation translateAnimationIn = new TranslateAnimation(0, -30, 0, 0);
        translateAnimationIn.setDuration(2000);
        translateAnimationIn.setRepeatCount(0);
        translateAnimationIn.setInterpolator(new AccelerateInterpolator());


        TranslateAnimation translateAnimation = new TranslateAnimation(-30, 0, 0, 0);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setInterpolator(new AccelerateInterpolator());

        if (open == 0) {
            view.startAnimation(translateAnimationIn);
        } else {
            view.startAnimation(translateAnimation);
        }
    }
}
