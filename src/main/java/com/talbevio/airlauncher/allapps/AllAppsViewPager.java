/*
 * A ViewPager that adds only the two constructors, so layouts can name it; AllAppsPagedView gives
 * it its adapter and page listener.
 */
package com.talbevio.airlauncher.allapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The drawer's category pages.
 */
public class AllAppsViewPager extends ViewPager {

    public AllAppsViewPager(Context context) {
        super(context);
    }

    public AllAppsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
