/*
 * Hosts an explorer panel whose frame shows a hierarchy tree fragment or, through a manager, a
 * list of pins or job cards, with two buttons to switch between them and an action button. It runs
 * in pin mode or job card mode, chosen by whichever of setPinManager and setJobCardManager was
 * called last. That setter, setRootNodes and setIsDrawing are read in onCreateView, so they must
 * be called first. Button labels double as state: each click handler compares its button's text
 * with TREE, PINS or JOBCARDS to pick what to load, and each load method rewrites both labels. The
 * hosting activity must implement IExplorerEventListener.
 */
package selveria.c3d.android.data.explorer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.data.annotation.CPinAnnotationManager;
import selveria.c3d.android.data.jobcards.CJobCardManager;
import selveria.c3d.android.data.tree.CTreeLayout;
import selveria.c3d.android.graphics.C3DSceneActivity;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class CExplorerFragment extends Fragment
{
	/**
	 * Top names the view now loaded and bottom the one it switches to.
	 */
	private Button topItem;
	private Button bottomItem;

	public static int PIN_BTN_STATE_CANCEL = 0;
	public static int PIN_BTN_STATE_CREATE = 1;
	private final static String CAROUSEL_TAG = "CAROUSEL";


	/**
	 * Used as the labels the click handlers compare against and, for TREE, as the tree fragment's
	 * tag.
	 */
	public static String TREE = "Hierarchy";
	public static String PINS = "Pins";
	public static String JOBCARDS = "JobCards";
	private CTreeLayout layoutTreeFrag = null;
	private ArrayList<String> rootNodes;
	private Boolean isDrawing = false;

	/**
	 * True only after setJobCardManager; it picks the action button's icon and behaviour and the
	 * bottom label set by loadTree, and it decides whether onPinsUnload is sent.
	 */
	private Boolean isJobCardMode = false;
	private CPinAnnotationManager pinManager;
	private CJobCardManager jobCardManager;

	private LinearLayout addButtonLayout;
	private ImageButton actionBtn;

	private FrameLayout carouselLayout;

	private Tracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.explorer, null);

		topItem = (Button) v.findViewById(R.id.explorer_top_item);
		bottomItem = (Button) v.findViewById(R.id.explorer_bottom_item);
		addButtonLayout = (LinearLayout) v.findViewById(R.id.addButtonLayout);
		actionBtn = (ImageButton) v.findViewById(R.id.action_btn);

		if (isJobCardMode)
			actionBtn.setBackgroundResource(R.drawable.ic_expand_carousel);

		// Found through the activity because the explorer view is not attached yet, so the
		// container must already be in the activity's layout.
		carouselLayout = (FrameLayout) getActivity().findViewById(R.id.carouselLayout);
		tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();

		topItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// After any load the top button names the current view, so clicking it reloads
				// that view; in pin mode a tree load sends onPinsUnload even when the tree was
				// already showing.
				if (topItem.getText().equals(TREE))
				{
					loadTree();
					if (!isJobCardMode)
					{
						((IExplorerEventListener) getActivity()).onPinsUnload();
					}
				}
				else if (topItem.getText().equals(PINS))
				{
					loadPins();
				}
				else if (topItem.getText().equals(JOBCARDS))
				{
					loadJobCards();
				}
			}
		});
		bottomItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The bottom button names the other view, so clicking it switches from tree to
				// list or back.
				if (bottomItem.getText().equals(TREE))
				{
					loadTree();
					if (!isJobCardMode)
					{
						((IExplorerEventListener) getActivity()).onPinsUnload();
					}
				}
				else if (bottomItem.getText().equals(PINS))
				{
					loadPins();
				}
				else if (bottomItem.getText().equals(JOBCARDS))
				{
					loadJobCards();
				}
			}
		});
		actionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isJobCardMode)
				{
					// Adds the carousel fragment with a back-stack entry, so Back can remove it,
					// then makes its container visible.
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.add(R.id.carouselLayout, jobCardManager.getCarouselFragment(), CAROUSEL_TAG);
					ft.addToBackStack(null);
					ft.commit();
					carouselLayout.setVisibility(View.VISIBLE);
				}
				else
				{

					// Pin mode needs a signed-in user, checked on the activity as a
					// C3DSceneActivity, and a role the pin manager accepts; the button then starts
					// pin creation, or cancels one already in progress.
					if (((C3DSceneActivity) getActivity()).signedInUser())
					{
						if (pinManager.validateUserRole())
						{
							if (!pinManager.isNewPinCreating())
							{
								((IExplorerEventListener) getActivity()).onPinCreateStarted();
								CAnalyticsTrackers.sendStartCreatePinEvent(tracker);
								pinManager.showCreatePin();
							}
							else
							{
								CAnalyticsTrackers.sendEndCreatePinEvent(tracker);
								pinManager.cancelCreatePin();
							}
						}
						else
						{
							Toast.makeText(getActivity().getApplicationContext(), "You don't have Access to Update this file.", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(getActivity().getApplicationContext(), "Cannot perform action because you are not signed in.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// Built on each view creation from the root nodes and drawing flag set beforehand; every
		// later loadTree reuses this instance.
		layoutTreeFrag = new CTreeLayout();
		Bundle args = new Bundle();
		args.putStringArrayList("root_nodes", rootNodes);
		args.putBoolean("IsDrawing", isDrawing);
		layoutTreeFrag.setArguments(args);

		loadTree();

		return v;
	}

	public void setPinManager(CPinAnnotationManager manager)
	{
		pinManager = manager;
		isJobCardMode = false;
	}

	public void setJobCardManager(CJobCardManager manager)
	{
		jobCardManager = manager;
		isJobCardMode = true;
	}

	public void setRootNodes(ArrayList<String> theRootNodes)
	{
		rootNodes = theRootNodes;
	}

	public void setIsDrawing(Boolean value)
	{
		isDrawing = value;
	}

	/**
	 * Replaces the explorer frame's content with the tree fragment and adds a back-stack entry on
	 * every call, then relabels the buttons by mode and hides the add-button row; it needs the
	 * view created.
	 */
	public void loadTree()
	{
		if (layoutTreeFrag != null)
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.explorer_frame, layoutTreeFrag, TREE);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
		topItem.setText(TREE);
		if (isJobCardMode)
		{
			bottomItem.setText(JOBCARDS);
		}
		else
		{
			bottomItem.setText(PINS);
		}

		addButtonLayout.setVisibility(View.GONE);
	}

	/**
	 * Needs setPinManager to have been called, since it goes straight to the pin manager.
	 */
	public void loadPins()
	{
		pinManager.showPinList();
		bottomItem.setText(TREE);
		topItem.setText(PINS);
		addButtonLayout.setVisibility(View.VISIBLE);
	}

	public void loadJobCards()
	{
		jobCardManager.showJobCardsList();
		bottomItem.setText(TREE);
		topItem.setText(JOBCARDS);
		addButtonLayout.setVisibility(View.VISIBLE);

	}

	public void animateCreatePinBtn(int btnState)
	{
		startAnimation(actionBtn, btnState);
	}

	/**
	 * Rotates the view about its centre over 500 ms and keeps the end angle through fillAfter;
	 * CANCEL turns it from 0 to -45 degrees, CREATE from -45 back to 0.
	 */
	public void startAnimation(View view, int btnState)
	{
		Animation animRotate = null;
		if (btnState == PIN_BTN_STATE_CANCEL)
		{
			animRotate = new RotateAnimation(0.0f, -45.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		}
		else if (btnState == PIN_BTN_STATE_CREATE)
		{
			animRotate = new RotateAnimation(-45.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		}

		animRotate.setDuration(500);
		animRotate.setFillAfter(true);

		view.startAnimation(animRotate);
	}
}
