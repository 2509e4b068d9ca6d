/*
 * Shows an icon above its label, with the icon sized to app_icon_size, and keeps the shown item as
 * its tag so click handlers can read it. Two flags, search and recent, together set the label's
 * weight: either one makes it bold.
 */
package com.talbevio.airlauncher.launcher;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talbevio.airlauncher.R;

/**
 * An app icon with its label underneath; its tag is the item it shows.
 */
public class BubbleTextView extends TextView {
    private boolean mIsSearchApp;
    private boolean mIsRecentApp;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyFromShortcutInfo(ShortcutInfo info) {
        applyIconAndLabel(info.icon, info.title);
        setTag(info);
    }

    public void applyFromApplicationInfo(AppInfo info) {
        applyIconAndLabel(info.icon, info.title);
        setTag(info);
        // Binding a drawer app clears both flags; mIsSearchApp is set directly because
        // setIsRecentApp applies the style right after.
        mIsSearchApp = false;
        setIsRecentApp(false);
    }

    /**
     * Search results and the recent row show their labels in bold.
     */
    public void setIsSearchApp(boolean isSearchApp) {
        mIsSearchApp = isSearchApp;
        updateLabelStyle();
    }

    public void setIsRecentApp(boolean isRecentApp) {
        mIsRecentApp = isRecentApp;
        updateLabelStyle();
    }

    private void updateLabelStyle() {
        setTypeface(null, mIsSearchApp || mIsRecentApp ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void applyIconAndLabel(Drawable icon, CharSequence label) {
        int size = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        // setCompoundDrawables draws with the drawable's current bounds, so they are set first, as
        // a square of app_icon_size.
        icon.setBounds(0, 0, size, size);
        // Only the top slot is filled, which puts the icon above the label.
        setCompoundDrawables(null, icon, null, null);
        setText(label);
    }
}
