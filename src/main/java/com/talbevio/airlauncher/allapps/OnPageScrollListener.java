package com.talbevio.airlauncher.allapps;

/**
 * Receives scroll updates for an AllAppsPage, with the distances scrolled in x and y.
 */
public interface OnPageScrollListener {
    void onPageScrolled(AllAppsPage page, float dx, float dy);
}
