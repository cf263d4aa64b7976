/*
 * Hosts the expandable pin list: onCreateView builds the adapter from the pin manager and the list
 * view, and the refresh methods pass pin updates straight to that adapter. setPinManager has to
 * run before the view is created, since the adapter reads the manager's verification table on
 * construction. The refresh methods need onCreateView to have run first.
 */
package selveria.c3d.android.data.annotation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import selveria.c3d.android.R;

import java.util.ArrayList;

public class CPinAnnotationListViewFragment extends Fragment {

    private CPinAnnotationManager       pinManager;
    private CPinAnnotationListViewAdapter pinListAdapter;

    public void setPinManager(CPinAnnotationManager pinManager) {
        this.pinManager        = pinManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.annotations_pins_list, null);
        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.exp_ann_list);
        pinListAdapter = new CPinAnnotationListViewAdapter(getActivity(), pinManager,inflater,expandableListView);
        expandableListView.setAdapter(pinListAdapter);
        return view;
    }

    public void refreshList() {
        pinListAdapter.refreshPins();
    }

    public void refreshEditedPin(String pinId, String desc, String status, ArrayList<byte[]> images, ArrayList<String> imgType) {
        pinListAdapter.refreshEditedPin(pinId, desc, status, images, imgType);
    }

    public void refreshVerificationInfo(String pinId, String verificationInfo) {
        pinListAdapter.refreshVerificationInfo(pinId,verificationInfo);
    }

    @Override
    public void onDestroyView() {
        // Pins are hidden only when both the adapter and the manager exist, before the base class
        // tears the view down.
        if (pinListAdapter != null && pinManager!=null) {
            pinManager.hidePins();
        }
        super.onDestroyView();
    }

}
