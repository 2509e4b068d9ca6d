/*
 * Keeps the running Application in a static field from onCreate on, so static code can reach it;
 * getInstance returns null until then.
 */
package com.talbevio.airlauncher.launcher;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class LauncherApplication extends Application {

    private static LauncherApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity, service or receiver of the process is created.
        sInstance = this;
    }

    public static LauncherApplication getInstance() {
        return sInstance;
    }

    /**
     * Follows the manifest's android:debuggable flag; false before the application is created.
     */
    public static boolean isDebuggable() {
        return sInstance != null
                && (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
