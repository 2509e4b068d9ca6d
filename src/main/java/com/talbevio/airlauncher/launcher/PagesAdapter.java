/*
 * Adapts a list of ready-made views to a ViewPager: each page object is the view itself, added to
 * the pager when shown and removed when dropped.
 */
package com.talbevio.airlauncher.launcher;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows each view of a list as a page of a ViewPager.
 */
public class PagesAdapter extends PagerAdapter {
    private final List<? extends View> mPages;

    public PagesAdapter(List<? extends View> pages) {
        // The list is kept, not copied: after changing it, call notifyDataSetChanged so the pager
        // sees the new count.
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mPages.get(position));
        return mPages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
