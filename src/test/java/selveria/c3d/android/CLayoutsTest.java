/*
 * Inflates each layout that the screens use and checks that every id listed for it finds a view
 * under the layout's root of the listed type. Mismatches are not thrown one at a time but gathered
 * as text lines in faults, so a single run reports every broken layout together and the test fails
 * once at the end with the whole list. The inflater has to be set from an activity before check
 * runs. Each layout is inflated fresh and on its own, so a check shares nothing with the others
 * but the inflater and the gathered text.
 */
package selveria.c3d.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selveria.c3d.android.data.tree.CTreeViewList;

/**
 * Every layout the screens inflate holds each view the code looks up in it, of the type the code
 * casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class CLayoutsTest {

    /**
     * Set at the start of the test from a started activity; check dereferences it, so calling
     * check before that throws a NullPointerException.
     */
    private LayoutInflater inflater;
    /**
     * One line per mismatch, such as "package:layout/tablerow: top_view is missing" or "...:
     * top_view is ImageView"; it stays empty when every pair matches, and JUnit's new instance per
     * test method starts it empty.
     */
    private final StringBuilder faults = new StringBuilder();

    /**
     * idsAndTypes alternates an Integer id and a Class, e.g. (R.id.top_view, TextView.class,
     * R.id.row_image, ImageView.class) gives two checks; an odd length throws
     * ArrayIndexOutOfBoundsException at i + 1, and a misplaced element throws ClassCastException.
     */
    private void check(int layout, Object... idsAndTypes) {
        // A null parent inflates the tree without attaching it anywhere, which is enough since
        // only the views inside are inspected.
        View root = inflater.inflate(layout, null);
        // Steps by two so that i always points at an id and i + 1 at its type.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            int id = (Integer) idsAndTypes[i];
            Class<?> type = (Class<?>) idsAndTypes[i + 1];
            // findViewById searches the root and all its descendants and returns the first match,
            // so with a repeated id only that first view is checked.
            View view = root.findViewById(id);
            // isInstance accepts subclasses: a Button passes where TextView is listed, and an
            // EditText passes for TextView, but a plain TextView fails where EditText is listed.
            if (view == null || !type.isInstance(view))
                faults.append(root.getResources().getResourceName(layout)).append(": ")
                        .append(root.getResources().getResourceEntryName(id)).append(" is ")
                        .append(view == null ? "missing" : view.getClass().getSimpleName()).append('\n');
        }
    }

    /**
     * Ends with one assertion over all the gathered mismatches, so every layout below is checked
     * even after an earlier one mismatches; only the spinner_item check fails on its own.
     */
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        // A real started Activity gives the inflater a themed context, so attributes the layouts
        // take from the theme resolve as they do on the screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        inflater = LayoutInflater.from(activity);

        // The pairs run in the order given; the order matters only to the order of the lines in
        // the failure message.
        check(R.layout.main, R.id.mainButtonsLayout, LinearLayout.class, R.id.listsLayout, RelativeLayout.class,
                R.id.openFileBtn, Button.class, R.id.showSceneBtn, Button.class, R.id.openIboxBtn, Button.class,
                R.id.closeFileBtn, Button.class, R.id.progressBar1, ProgressBar.class, R.id.settings, ImageView.class,
                R.id.signInBtn, ImageButton.class, R.id.transactions, ImageView.class, R.id.about, ImageView.class,
                R.id.transactionscounter, TextView.class, R.id.gotAnAccount, TextView.class,
                R.id.projectPropertiesList, ListView.class, R.id.documentsList, ListView.class);
        // Layouts with a single pair still go through check so their mismatch is reported in the
        // same form.
        check(R.layout.fileproperties, R.id.propertiesTitle, TextView.class, R.id.propertiesText, TextView.class);
        check(R.layout.documentsproperties, R.id.docTitle, TextView.class);
        check(R.layout.browser, R.id.detail_label, TextView.class, R.id.path_label, TextView.class,
                R.id.home_button, ImageButton.class, R.id.back_button, ImageButton.class, R.id.cloud_button, ImageButton.class,
                R.id.search_edittext, EditText.class, R.id.search_button, ImageButton.class,
                R.id.pullToRefreshCloudList, SwipeRefreshLayout.class, android.R.id.list, ListView.class);
        // Row layouts are inflated alone here, without the list that holds them, which is enough
        // to find their child views.
        check(R.layout.tablerow, R.id.top_view, TextView.class, R.id.bottom_view, TextView.class, R.id.row_image, ImageView.class);
        check(R.layout.server_tablerow, R.id.name_view, TextView.class, R.id.size_view, TextView.class,
                R.id.author_view, TextView.class, R.id.permission_view, TextView.class, R.id.date_view, TextView.class,
                R.id.new_view, TextView.class);
        check(R.layout.sceneactivity, R.id.sceneLayout, LinearLayout.class, R.id.explorerLayout, FrameLayout.class,
                R.id.objectLayout, FrameLayout.class, R.id.explorerDrag, ImageButton.class, R.id.objDrag, ImageButton.class,
                R.id.carouselLayout, FrameLayout.class);
        check(R.layout.popup_item, R.id.alignView, ImageButton.class, R.id.topView, ImageButton.class,
                R.id.bottomView, ImageButton.class, R.id.frontView, ImageButton.class, R.id.backView, ImageButton.class,
                R.id.rightView, ImageButton.class, R.id.leftView, ImageButton.class);
        check(R.layout.navigation_popup_item, R.id.compasNavigation, ImageButton.class,
                R.id.positionCompasNavigation, ImageButton.class);
        check(R.layout.explorer, R.id.explorer_top_item, Button.class, R.id.explorer_bottom_item, Button.class,
                R.id.addButtonLayout, LinearLayout.class, R.id.action_btn, ImageButton.class, R.id.explorer_frame, FrameLayout.class);
        // CTreeViewList is a custom view, so the inflater has to construct it from the layout by
        // its (Context, AttributeSet) constructor; a failure there throws during inflate rather
        // than being gathered.
        check(R.layout.tree_layout_fragment, R.id.mainTreeView, CTreeViewList.class);
        check(R.layout.tree_layout_list_item, R.id.tree_layout_item_description, TextView.class,
                R.id.tree_layout_item_level, TextView.class);
        check(R.layout.annotations_pins_list, R.id.exp_ann_list, ExpandableListView.class);
        check(R.layout.annotations_pin_group, R.id.ann_name_tv, Button.class, R.id.pin_related_obj_btn, ImageButton.class,
                R.id.pin_group_layout, RelativeLayout.class);
        check(R.layout.annotation_pin_related, R.id.pin_rel_obj_list, LinearLayout.class);
        check(R.layout.annotation_pin_info, R.id.pin_type_tv, TextView.class, R.id.pin_status_tv, TextView.class,
                R.id.pin_status_new_rb, RadioButton.class, R.id.pin_status_done_rb, RadioButton.class,
                R.id.ann_status_rg, RadioGroup.class, R.id.pin_attach_img, ImageButton.class, R.id.pin_author_id, TextView.class,
                R.id.edit_img_btn, ImageButton.class, R.id.pin_info_name, Button.class, R.id.ann_desc_edittext, EditText.class,
                R.id.ann_type_spinner, Spinner.class, R.id.mediaLinear, LinearLayout.class,
                R.id.pin_media_layout, RelativeLayout.class, R.id.pin_additional_info, LinearLayout.class,
                R.id.pin_save_btn, Button.class);
        // Here ann_desc_edittext is only required to be a TextView, while annotation_pin_info
        // requires an EditText under the same id, so each layout is held to its own pairs.
        check(R.layout.annotation_pin_verification, R.id.pin_author_id, TextView.class, R.id.pin_info_name, Button.class,
                R.id.ann_desc_edittext, TextView.class, R.id.pin_type, TextView.class, R.id.ann_status, TextView.class,
                R.id.pin_verif_tv, TextView.class, R.id.pin_date, TextView.class, R.id.mediaLinear, LinearLayout.class,
                R.id.pin_verify_btn, Button.class, R.id.pin_verif_users, TextView.class, R.id.pin_users, TextView.class,
                R.id.pin_additional_verify, LinearLayout.class);
        check(R.layout.capture_image_thumb, R.id.removeImageButton, ImageButton.class, R.id.imageToSave, ImageView.class);
        check(R.layout.additionalpropertieslist, R.id.propertyLabel, TextView.class, R.id.propertyValue, EditText.class);
        // Both jobcard layouts get one and the same pair list, so they must agree on every id and
        // type in it.
        for (int layout : new int[]{R.layout.jobcard_info, R.layout.jobcard_carousel_item})
            check(layout, R.id.jobcard_site_eng, TextView.class, R.id.jobcard_crew, TextView.class,
                    R.id.jobcard_activity_id_tv, TextView.class, R.id.jobcard_days_tv, TextView.class,
                    R.id.jobcard_operation_id_tv, TextView.class, R.id.jobcard_info_name, Button.class,
                    R.id.jobcard_attach_img, ImageButton.class, R.id.mediaLinear, LinearLayout.class,
                    R.id.pin_media_layout, RelativeLayout.class, R.id.jobcard_additional_info, LinearLayout.class,
                    R.id.jobcard_submit_btn, Button.class, R.id.close_carousel_imgbtn, ImageButton.class);
        // A support-library ViewPager, so the layout must name that class and not a different
        // ViewPager.
        check(R.layout.jobcard_carousel, R.id.jobcard_pager, ViewPager.class);
        check(R.layout.objectproperty, R.id.propertiesTitle, TextView.class, R.id.listView1, ListView.class,
                R.id.commitButton, Button.class, R.id.AddButton, Button.class);
        check(R.layout.objectrelationsproperty, R.id.quantityPropertiesTitle, TextView.class, R.id.idTitle, TextView.class,
                R.id.objectTitle, TextView.class, R.id.idValue, TextView.class, R.id.objectValue, TextView.class,
                R.id.quantityListView, ListView.class, R.id.commitButton, Button.class, R.id.AddButton, Button.class);
        check(R.layout.allproperties, R.id.list1, ListView.class);
        check(R.layout.objectpropertylist, R.id.txtTitle1, TextView.class, R.id.txtTitle2, EditText.class);
        check(R.layout.objectrelationspropertylist, R.id.name, EditText.class, R.id.qtyValue, EditText.class,
                R.id.unitValue, EditText.class, R.id.descriptionValue, EditText.class);
        // The ibox list is a TableLayout, not a ListView; a ListView there would be reported.
        check(R.layout.iboxdisplay, R.id.ibox_name, TextView.class, R.id.iboxList, TableLayout.class);
        check(R.layout.custom_dialog, R.id.currentselection_textview, TextView.class);
        check(R.layout.login_fragment, R.id.username_signin_txt, EditText.class, R.id.password_signin_txt, EditText.class,
                R.id.register_txt, TextView.class, R.id.signin_btn, Button.class);
        check(R.layout.register_new_user_fragment, R.id.register_email, EditText.class, R.id.register_firstname, EditText.class,
                R.id.register_lastname, EditText.class, R.id.register_password, EditText.class,
                R.id.register_password2, EditText.class, R.id.register_country_spinner, Spinner.class,
                R.id.register_button, Button.class, R.id.register_back, Button.class,
                R.id.register_notification_txt, TextView.class);
        check(R.layout.server_preference, R.id.server_host_Name, EditText.class, R.id.server_port_Name, EditText.class,
                R.id.server_URL_Name, EditText.class);
        check(R.layout.notification_duration_spinner, R.id.spinner, Spinner.class);
        check(R.layout.background_color_list, R.id.backgroundColorName, TextView.class);
        check(R.layout.about_row, R.id.aboutText, TextView.class);
        // spinner_item is checked by its root alone, which must itself be a TextView; this
        // assertion fails at once, before any gathered mismatch is reported.
        assertTrue(inflater.inflate(R.layout.spinner_item, null) instanceof TextView);

        // The message is the gathered text, so a failure lists every broken layout and id in one
        // go.
        assertTrue(faults.toString(), faults.length() == 0);
    }
}
