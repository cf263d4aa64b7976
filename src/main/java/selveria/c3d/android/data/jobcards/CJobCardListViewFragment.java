/*
 * Hosts the expandable job card list. onCreateView inflates the layout, builds a
 * CJobCardListViewAdapter and attaches it; the public methods forward media edits and selection
 * changes to that adapter. setJobCardManager must be called before the view is created, because
 * the manager is handed to the adapter at that point.
 */
package selveria.c3d.android.data.jobcards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import selveria.c3d.android.R;

import java.util.ArrayList;

/**
* The ListView of Job cards fragment class
*/
public class CJobCardListViewFragment extends Fragment
{	private CJobCardListViewAdapter jobCardListAdapter;
	private CJobCardPagerAdapter jobCardPagerAdapter;
	private CJobCardManager jobCardManager;

	public CJobCardListViewFragment()
	{}

	public void setJobCardManager(CJobCardManager jobCardManager)
	{	this.jobCardManager = jobCardManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
       View v = inflater.inflate(R.layout.annotations_pins_list, null);
       ExpandableListView listView = (ExpandableListView) v.findViewById(R.id.exp_ann_list);
      
       // A new adapter is built each time the view is created, and it loads the cards from the
       // activity straight away.
       jobCardListAdapter = new CJobCardListViewAdapter(getActivity(),jobCardManager, inflater , listView);
       listView.setAdapter(jobCardListAdapter);
       return v;
	}
	
	
	public void refreshEditedJobCard(String taskID , ArrayList<Bitmap> medias , ArrayList<String> mediaNames)
	{
		// Relies on onCreateView having run; before that the adapter field is still null.
		jobCardListAdapter.refreshEditedJobCard(taskID, medias , mediaNames);
	}

	@Override
	public void onDestroyView()
	{
		if (jobCardListAdapter != null)
		{	CJobCardManager pinManager = this.jobCardManager;
		}

		super.onDestroyView();
	}
	
	public void updateSelectedItem(CJobCard jobCard){
		
		jobCardListAdapter.updateSelectedItem(jobCard);
	}

}
