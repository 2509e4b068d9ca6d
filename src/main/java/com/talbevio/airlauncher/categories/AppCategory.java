/*
 * Pairs a fixed category id with the string resource of its label; neither can change after
 * construction.
 */
package com.talbevio.airlauncher.categories;

import android.support.annotation.StringRes;

public class AppCategory {

    private String id;
    @StringRes private int resId;

    public AppCategory(String id, int resId) {
        this.id = id;
        this.resId = resId;
    }

    public String getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }
}
