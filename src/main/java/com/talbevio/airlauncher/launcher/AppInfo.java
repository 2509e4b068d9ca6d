/*
 * Holds an app's component, label, launch intent and icon, taken from a launcher activity entry
 * when built. makeShortcut copies them into a ShortcutInfo for the workspace; the shortcut shares
 * the same intent and icon objects and does not duplicate them.
 */
package com.talbevio.airlauncher.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.talbevio.airlauncher.launcher.compat.LauncherActivityInfoCompat;

/**
 * An app in the all-apps drawer.
 */
public class AppInfo {
    public ComponentName componentName;
    public CharSequence title;
    public Intent intent;
    public Drawable icon;

    public AppInfo(LauncherActivityInfoCompat info) {
        componentName = info.getComponentName();
        title = info.getLabel();
        intent = ShortcutInfo.makeLaunchIntent(componentName);
        icon = info.getIcon();
    }

    public ShortcutInfo makeShortcut() {
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = title;
        shortcut.intent = intent;
        shortcut.icon = icon;
        return shortcut;
    }
}
