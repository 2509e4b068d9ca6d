/*
 * Describes an app icon by title, launch intent and icon, built from a launchable activity; the
 * intent is saved in the item row as a URI string.
 */
package com.talbevio.airlauncher.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.talbevio.airlauncher.launcher.compat.LauncherActivityInfoCompat;

/**
 * An app icon on the workspace or in the hotseat.
 */
public class ShortcutInfo extends ItemInfo {
    public CharSequence title;
    public Intent intent;
    public Drawable icon;

    public ShortcutInfo() {
        itemType = ITEM_TYPE_APPLICATION;
    }

    /**
     * Label and icon are loaded through the package manager once, here; the intent names the
     * activity's exact component.
     */
    public static ShortcutInfo fromActivityInfo(LauncherActivityInfoCompat info, Context context) {
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = info.getLabel();
        shortcut.intent = makeLaunchIntent(info.getComponentName());
        shortcut.icon = info.getIcon();
        return shortcut;
    }

    public static Intent makeLaunchIntent(ComponentName componentName) {
        // NEW_TASK starts the app in its own task; RESET_TASK_IF_NEEDED resets an existing task as
        // needed when it is brought forward.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // Written with toUri(0), the form loadWorkspace reads back with Intent.parseUri(uri, 0);
        // intent must be set before saving.
        values.put(LauncherModel.INTENT, intent.toUri(0));
    }
}
