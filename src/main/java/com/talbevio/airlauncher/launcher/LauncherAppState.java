/*
 * A process-wide singleton, created when the class loads, holding one accessibility delegate so
 * that every caller gets the same instance.
 */
package com.talbevio.airlauncher.launcher;

import android.view.View;

public class LauncherAppState {
    private static final LauncherAppState sInstance = new LauncherAppState();

    private final View.AccessibilityDelegate mAccessibilityDelegate = new View.AccessibilityDelegate();

    public static LauncherAppState getInstance() {
        return sInstance;
    }

    /**
     * The delegate that app icons share.
     */
    public View.AccessibilityDelegate getAccessibilityDelegate() {
        return mAccessibilityDelegate;
    }
}
