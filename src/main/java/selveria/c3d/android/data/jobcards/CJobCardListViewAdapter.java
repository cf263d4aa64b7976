/*
 * Backs an expandable list of job cards. Each card is one group row showing its task id, and each
 * group has exactly one child row that lists the components related to that task. Cards are
 * reloaded from the hosting activity, which must implement IExplorerEventListener. Related objects
 * and components are looked up through CJobCardManager. Highlighting is shared state:
 * previousSelectedItem and previousLayout hold the views last turned yellow, so a card tap,
 * updateSelectedItem or a related-component tap first restores them. Position-keyed tables map
 * each group position to its current views, so a card can be highlighted without a click.
 */
package selveria.c3d.android.data.jobcards;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selveria.c3d.android.R;
import selveria.c3d.android.data.additionalproperties.CTaskRelationsProperties;
import selveria.c3d.android.data.explorer.IExplorerEventListener;

import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;
import java.util.Hashtable;

/**
* The expandable list view adapter of the jobCards. 
* This class represent the adaption logic for each jobCard with its name, expansion button, etc .. 
* Also it specifies the response behavior for an event of a user interaction with the list view.
*/
public class CJobCardListViewAdapter extends BaseExpandableListAdapter
{	private ArrayList <CJobCard> cards;
	private LayoutInflater layoutInflater;
	private Activity activity;
	/**
	 * The last highlighted name or related-object view. Group clicks, child clicks and
	 * updateSelectedItem all share it, so each one restores whatever another set.
	 */
	private TextView  previousSelectedItem;
	private RelativeLayout previousLayout;
	/**
	 * Static, so each construction reloads it from the off-white colour resource and every
	 * instance reads the same value.
	 */
	private static int OFFWHITE;
	/**
	 * Holds the toggle button of each group expanded through that button, keyed by group position;
	 * the entry is removed on collapse.
	 */
	private Hashtable <Integer , View> editButtonsTable;
	private ExpandableListView listView;
	private CJobCardManager jobCardManager;
	/**
	 * Maps a group position to the name button currently bound to it; getGroupView rewrites these
	 * entries as rows are recycled.
	 */
	private Hashtable <Integer , Button> cardNameViews;
	private Hashtable <Integer , RelativeLayout> itemLayoutViews;

	public CJobCardListViewAdapter(Activity activity, CJobCardManager jobCardManager,  LayoutInflater layoutInflater, ExpandableListView listView)
	{	cards = new ArrayList<>();
		editButtonsTable = new Hashtable<Integer, View>();
		cardNameViews = new Hashtable<Integer, Button>();
		itemLayoutViews = new Hashtable<Integer, RelativeLayout>();
		this.activity = activity;
		this.layoutInflater = layoutInflater;
		this.listView = listView;
	    this.jobCardManager = jobCardManager;
		// The activity must be assigned before this call, because the reload reads the cards from
		// it.
		refreshJobCards();
		Resources res = activity.getApplicationContext().getResources();
        OFFWHITE = res.getColor(R.color.offWhite);
	}
	
	public void refreshJobCards()
	{	cards = ((IExplorerEventListener)activity).onJobCardsReload();
		notifyDataSetChanged();
	}
	
	public void refreshEditedJobCard(String taskID , ArrayList<Bitmap> medias , ArrayList<String> mediaNames)
	{
		// Only the first card with a matching task id is updated. With no match the list is left
		// unchanged and no change is notified.
		for (int i = 0 ; i< cards.size() ; i++){
			if(cards.get(i).getTaskId().equals(taskID)){
				cards.get(i).setMedia(medias);
				cards.get(i).setMediaNames(mediaNames);
				notifyDataSetChanged();
				break;
			}
		}
		
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has a single child, so the child is the card itself and childPosition is
		// ignored.
		return cards.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group id is 0, which is consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is never reused, so each child row is inflated fresh and its related-object
		// list is built from scratch without stale entries.
		View row = null;
		if ( this.layoutInflater != null) 
			
			row = this.layoutInflater.inflate(R.layout.annotation_pin_related,  null);
			
		String id = cards.get(groupPosition).getTaskId();

		if (id != null)
		{		ArrayList <CComponent> components = new ArrayList<CComponent>();
				// Each relation gives a class type and an id, which are resolved to a component;
				// relations that resolve to null are dropped. Example: three relations with one
				// unresolved give two rows.
				ArrayList<CTaskRelationsProperties> relatedObj = jobCardManager.getRelatedObjects(id);
				for(int i = 0 ; i < relatedObj.size() ; i ++){
					CTaskRelationsProperties taskRelatedProp = relatedObj.get(i);
					String relatedId = taskRelatedProp.getId(); 
					String relatedClassype = taskRelatedProp.getClassType();
					CComponent component = jobCardManager.getComponent(relatedClassype , relatedId);
					if(component != null)
						components.add(component);
				}
				// With no resolved components, the inflated list is left empty.
				if(components.size() != 0){
					LinearLayout relatedObjectsLayout = (LinearLayout) row.findViewById(R.id.pin_rel_obj_list);
					for(int i = 0 ; i < components.size() ; i++){
							final CComponent obj = components.get(i);
							TextView objName = new TextView(activity.getApplicationContext());
							objName.setText(obj.getComponentId());
							objName.setPadding(15, 5, 0, 5);
							objName.setTextColor(Color.DKGRAY);
							objName.setFocusable(true);
							GradientDrawable shape = new GradientDrawable();
							shape.setColor(Color.LTGRAY);
						    shape.setStroke(1, Color.GRAY);
						    objName.setBackground(shape);
						    
									// A tap turns this row yellow, puts the grey bordered shape
									// back on the previous selection, and asks the manager to
									// highlight the component.
									objName.setOnClickListener(new OnClickListener(){
									@Override 
									public void onClick(View v){
										 if(previousSelectedItem == null){
											 v.setBackgroundColor(Color.YELLOW);
											 previousSelectedItem = (TextView) v;
										 }
										 else{
											 v.setBackgroundColor(Color.YELLOW);
											 GradientDrawable shape = new GradientDrawable();
											 shape.setColor(Color.LTGRAY);
										     shape.setStroke(1, Color.GRAY);
											 previousSelectedItem.setBackground(shape);
											 previousSelectedItem = (TextView) v;
										 }
										 
										 jobCardManager.highlightRelatedObject(obj );
									}
								});
				
									// Gaining focus shows flat gray and losing it shows flat light
									// gray, replacing the bordered shape.
									objName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

									    public void onFocusChange(View v, boolean hasFocus) {
									        if(hasFocus)
									             v.setBackgroundColor(Color.GRAY);
									        else
									             v.setBackgroundColor(Color.LTGRAY);
									    }

									});
							relatedObjectsLayout.addView(objName);
					}
				}
		}
		return row;
		
	}

	public void fadeInOutAnimation(View v){
		// Alpha goes from 1 to 0 over 500 ms and then repeats once in reverse, so the view fades
		// out and back in over about one second.
		AlphaAnimation fade = new AlphaAnimation(1, 0);
		fade.setDuration(500);
		fade.setRepeatCount(1);
	    fade.setRepeatMode(Animation.REVERSE) ;
	     v.startAnimation(fade);
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group; that child holds the card's related-object list.
		return 1;
	}
	
	public void updateSelectedItem(CJobCard jobCard){
		
		// The position comes from indexOf, which uses CJobCard equality. A card not in the list
		// gives -1, so both lookups return null: nothing is highlighted, but the previous
		// selection is still cleared and forgotten.
		Button nameText = this.cardNameViews.get(this.cards.indexOf(jobCard));
		RelativeLayout selectedItemLayout = this.itemLayoutViews.get(this.cards.indexOf(jobCard));
		 if(previousSelectedItem != null)
			 {
			 	previousSelectedItem.setBackgroundColor(OFFWHITE);
			 	if(previousLayout != null)
			 		previousLayout.setBackgroundColor(OFFWHITE);
			 }
		
		 if(selectedItemLayout != null && nameText != null)
		 {
		 	selectedItemLayout.setBackgroundColor(Color.YELLOW);
		 	nameText .setBackgroundColor(Color.YELLOW);
		 }
		 previousLayout = selectedItemLayout;
		 previousSelectedItem = nameText;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return cards.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return cards.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
		// Group rows reuse convertView, so the same button and layout can move between positions.
		View row = convertView;
		  
		if (row == null && this.layoutInflater != null) 
			{
				row = this.layoutInflater.inflate(R.layout.annotations_pin_group,  null);
			}
			
		final  CJobCard card = cards.get(groupPosition);
		final String name = card.getTaskId(); 
		
		if (name != null)
		{
			
			final Button nameText = (Button) row.findViewById(R.id.ann_name_tv);			
			final RelativeLayout pinLayout = (RelativeLayout) row.findViewById(R.id.pin_group_layout);
			final ImageButton editImageBtn = (ImageButton) row.findViewById(R.id.pin_related_obj_btn);

			nameText.setFocusable(false);
			
			nameText.setText(name);
			// Removing these views from the tables before storing them under the new position
			// drops the mapping left from the row's earlier position.
			cardNameViews.values().remove(nameText);
			itemLayoutViews.values().remove(pinLayout);
			cardNameViews.put(groupPosition, nameText);
			itemLayoutViews.put(groupPosition, pinLayout);
			nameText.setOnClickListener(new OnClickListener(){
				@Override 
				public void onClick(View v){
					((IExplorerEventListener)activity).onJobCardSelected(card);
					jobCardManager.setLastSelectedCard(card);
				
					if(previousSelectedItem != null)
							{
								previousSelectedItem.setBackgroundColor(OFFWHITE);
					 			if(previousLayout != null)
					 				previousLayout.setBackgroundColor(OFFWHITE);
							}
					 	pinLayout.setBackgroundColor(Color.YELLOW);
					 	v.setBackgroundColor(Color.YELLOW);
					 	previousLayout = pinLayout;
					 	previousSelectedItem = (Button) v;
					
				}
			});
			
			ArrayList <CTaskRelationsProperties> relatedObj = jobCardManager.getRelatedObjects(name);
			// The toggle button is hidden when the task has no relations, so such groups cannot be
			// expanded from it.
			if(relatedObj == null || relatedObj.size() == 0 )
				editImageBtn.setVisibility(View.GONE);
			else
				editImageBtn.setVisibility(View.VISIBLE);
			 
			// The selected state mirrors expansion, so a recycled row shows the state of its
			// current group.
			if(isExpanded)
				editImageBtn.setSelected(true);
			else
				editImageBtn.setSelected(false);
			editImageBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
				
				 // The toggle reads the list's live expansion state rather than the isExpanded
				 // captured at bind time. It pauses the calling thread for 300 ms before changing
				 // the selected state.
				 if(listView.isGroupExpanded(groupPosition)){
						 listView.collapseGroup(groupPosition);
						 fadeInOutAnimation(v);
						 SystemClock.sleep(300);
						 v.setSelected(false);
						 editButtonsTable.remove(groupPosition);
					 }else{
							 listView.expandGroup(groupPosition);
							 fadeInOutAnimation(v);
							 SystemClock.sleep(300);
							 v.setSelected(true);
							 editButtonsTable.put(groupPosition, v);

					 }
				}	
			});
				

		}
		return row;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are not stable, because every group and child reports id 0.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
}
