/*
 * Shows the job cards of a CJobCardManager as a swipeable carousel in a ViewPager fed by
 * CJobCardPagerAdapter. setJobCardManager must be called before the fragment's view is created,
 * because onCreateView hands the manager to the adapter and onResume reads it. On resume the pager
 * jumps back to the manager's current card when a card was last selected.
 */
package selveria.c3d.android.data.jobcards;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selveria.c3d.android.R;

public class CJobCardCarouselFragment extends Fragment
{
    private CJobCardManager jobCardManager;
    private CJobCardPagerAdapter adapter;
    private ViewPager pager;

    public void setJobCardManager(CJobCardManager jobCardManager)
    {
        this.jobCardManager = jobCardManager;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View result = null;

        if (inflater != null)
        {
            result = inflater.inflate(R.layout.jobcard_carousel, null);
        }

        adapter = new CJobCardPagerAdapter(getChildFragmentManager(), jobCardManager);
        pager = (ViewPager)result.findViewById(R.id.jobcard_pager);
        pager.setAdapter(adapter);
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        // Pads both sides by 15% of screen width so neighbouring pages stay partly visible; on a
        // 1080 px wide screen that is 162 px each side.
        pager.setPadding((int)( width * 0.15), 0 , (int)(width * 0.15), 0);

        pager.setPageTransformer(false, new ViewPager.PageTransformer()
        {
            @Override
            public void transformPage(@NonNull View page, float position)
            {
                // pages further from the center get smaller and more transparent
                final float alpha = 0.75f + Math.abs(Math.abs(position) - 1) / 3;
                page.setAlpha(alpha);
                page.setScaleX(alpha);
                page.setScaleY(alpha);
            }
        });

        return result;
    }

    @Override
    public void onResume()
    {
        // Without a last selected card the pager stays on whatever page it already shows.
        if(jobCardManager.getLastSelectedCard() != null)
        {
            pager.setCurrentItem(jobCardManager.getCurrentCardPosition());
        }

        super.onResume();
    }

    /**
     * Only valid after onCreateView has created the pager; before that the pager field is null.
     */
    public int getCurrentItem()
    {
        return pager.getCurrentItem();
    }
}
