/*
 * Supplies the carousel's pages: one info fragment in carousel mode per card position, created on
 * first request and cached in frags, so each position always returns the same instance. The card
 * list is the manager's list reference taken at construction, so a later rebuild by createJobCards
 * is not seen here.
 */
package selveria.c3d.android.data.jobcards;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class CJobCardPagerAdapter extends FragmentStatePagerAdapter
{
	
	private CJobCardManager observer;
	private ArrayList<CJobCard> cards;
	/**
	 * Entries are never removed; destroyItem only defers to the superclass, so a cached fragment
	 * is reused when its page returns.
	 */
	private HashMap<Integer, CJobCardInfoFragment> frags = new HashMap<Integer, CJobCardInfoFragment>();
	
	public CJobCardPagerAdapter(FragmentManager fm, CJobCardManager observer)
	{
		super(fm);
		this.observer 	= observer;
		cards 			= observer.getJobCards();
	}


	@Override
	public Fragment getItem(int position) 
	{
	
		if(frags.get(position) == null)
		{
			
			CJobCardInfoFragment frag = new CJobCardInfoFragment();
			frag.setJobCardManager(observer);
			frag.setJobCard(cards.get(position));
			frag.setIsCarousel(true);
			frag.setRetainInstance(true);
			frags.put(position, frag);
			
		}
		
		return frags.get(position);
		
	}

	@Override
	public int getCount()
	{
		return cards.size();
	}
	
	@Override
	public void destroyItem (@NonNull ViewGroup container, int position, @NonNull Object object) 
	{
		super.destroyItem(container, position, object);
	}

}
