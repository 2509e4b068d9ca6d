package com.talbevio.airlauncher.launcher;

import android.content.ComponentName;

/**
 * An app in the all-apps drawer.
 */
public class AppInfo {
    public ComponentName componentName;
    public CharSequence title;
}
