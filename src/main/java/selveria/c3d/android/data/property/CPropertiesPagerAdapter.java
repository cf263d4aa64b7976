/*
 * Shows a fixed list of prebuilt views as ViewPager pages; each view is its own page key, added to
 * the container on request and removed when the pager drops it.
 */
package selveria.c3d.android.data.property;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager over views that are already inflated, one per property row.
 */
public class CPropertiesPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;

    public CPropertiesPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough here because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = views.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
