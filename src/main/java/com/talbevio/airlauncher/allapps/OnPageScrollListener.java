package com.talbevio.airlauncher.allapps;

/**
 * Receives scroll updates for an AllAppsPage, with a percent and an offset value.
 */
public interface OnPageScrollListener {
    void onPageScrolled(AllAppsPage page, float percent, float offset);
}
