/*
 * Hands out the app's named SharedPreferences stores, with one static getter per store. Each
 * getter opens its file by a fixed name in multi-process mode. Each getter returns null for a null
 * Context instead of calling into it, so callers that use the result directly must pass a live
 * Context. The names and the mode sit in package-private nested holders, so only code in this
 * package can reach the raw strings.
 */
package com.talbevio.airlauncher.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * Fixed file names passed to getSharedPreferences; renaming one points its getter at a
     * different, empty store, and the values already saved under the old name go unread.
     */
    class Name {
        static final String SETUP_LOGIC = "SetupLogic";
        static final String LAUNCHER = "Launcher";
        static final String WALLPAPER_HELPER = "WallpaperHelper";
        static final String WELCOME_SCREEN = "WelcomeScreen";
        static final String PERMISSION_CONTROLLER = "PermissionController";
        static final String EVENT_COLLECTOR = "EventCollector";
        static final String CATEGORY_LIBRARY = "CategoryLibrary";
        static final String RECENT_LIBRARY = "RecentLibrary";
    }

    class Mode {
        /**
         * Context.MODE_MULTI_PROCESS makes the platform check the file on disk for changes even
         * when it is already loaded, so a store read here can see writes made from another
         * process.
         */
        static final int MULTI_PROCESS = Context.MODE_MULTI_PROCESS;
    }

    public static SharedPreferences getSetupLogic(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.SETUP_LOGIC, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getLauncher(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.LAUNCHER, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getWallpaperHelper(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.WALLPAPER_HELPER, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getWelcomeScreen(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.WELCOME_SCREEN, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getPermissionController(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.PERMISSION_CONTROLLER, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getEventCollector(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.EVENT_COLLECTOR, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getCategoryLibrary(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.CATEGORY_LIBRARY, Mode.MULTI_PROCESS);
    }

    public static SharedPreferences getRecentLibrary(Context context) {
        return context == null ? null : context.getSharedPreferences(Name.RECENT_LIBRARY, Mode.MULTI_PROCESS);
    }

}
