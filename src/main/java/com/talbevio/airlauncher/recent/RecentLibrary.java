/*
 * Counts launches per package name in a preferences file; one shared instance reads, increments
 * and removes the counts.
 */
package com.talbevio.airlauncher.recent;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevio.airlauncher.launcher.AppInfo;
import com.talbevio.airlauncher.preferences.Preferences;

/**
 * How often each package was started from the launcher, kept in the recent-library preferences.
 */
public class RecentLibrary {

    private static final RecentLibrary sInstance = new RecentLibrary();

    public static RecentLibrary getInstance() {
        return sInstance;
    }

    public int getAppRecent(Context context, AppInfo appInfo) {
        // Keyed by package only, so all activities of one package share a count; 0 when none is
        // stored.
        return Preferences.getRecentLibrary(context).getInt(appInfo.componentName.getPackageName(), 0);
    }

    public synchronized void addAppRecent(Context context, String packageName) {
        SharedPreferences preferences = Preferences.getRecentLibrary(context);
        // Read, add one, write: 2 becomes 3. synchronized keeps two callers on this instance from
        // both writing 3; commit writes before returning.
        preferences.edit().putInt(packageName, preferences.getInt(packageName, 0) + 1).commit();
    }

    public void deleteAppRecent(Context context, String packageName) {
        Preferences.getRecentLibrary(context).edit().remove(packageName).commit();
    }
}
