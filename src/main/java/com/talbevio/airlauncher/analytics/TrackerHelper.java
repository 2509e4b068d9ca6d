/*
 * Reports named launcher events to Google Analytics and, when enabled, to Firebase Analytics, and
 * also feeds theme installation and activation into EventCollector. Each public action method
 * calls one of two send overloads with a fixed category and action. send filters the Google
 * Analytics hit through isAllowed, while the Firebase log depends only on the
 * firebase_analytics_enabled flag. The tracker and the Firebase instance are created lazily and
 * kept in static fields shared by all callers.
 */
package com.talbevio.airlauncher.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.launcher.LauncherApplication;
import com.talbevio.airlauncher.system.utils.ResourcesUtilities;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackerHelper {
    /**
     * Set on the first getTracker call and reused afterwards.
     */
    public static Tracker mTracker;
    public static FirebaseAnalytics mFirebaseAnalytics;

    public static final String TAG = "TrackerHelper";

    /**
     * When the resource allow-lists are non-empty, these category and action constants must match
     * them, ignoring case, for a Google Analytics hit to be sent.
     */
    class CATEGORY {
        static final String FIRST_LAUNCH = "First Launch";
        static final String BEHAVIOR = "Behavior";
        static final String LAUNCHER = "Launcher";
    }

    class ACTION {
        static final String FIRST_LAUNCH = "First Launch";
        static final String SETUP_COMPLETE = "Setup Complete";
        static final String WELCOME_SHOWN = "Welcome Shown";
        static final String WELCOME_PASSED = "Welcome Passed";
        static final String PERMISSION_SHOWN = "Permission Shown";
        static final String PERMISSION_PASSED = "Permission Passed";
        static final String SET_WALLPAPER = "Set Wallpaper";
        static final String WIDGET_SET = "Widget Set";
        static final String WIDGET_REMOVED = "Widget Removed";
        static final String SEARCH_CLICK = "Search Click";
        static final String SEARCH_NONE = "Search None";
        static final String SEARCH_MORE = "Search More";
    }

    class EVENT {
        static final String CLICK = "Click";
    }

    /**
     * Bundle keys for Firebase; ACTION and LABEL are the ones send fills in.
     */
    public class  FirebaseParam {

        public static final String EVENT = "event_name";
        public static final String CATEGORY = "category_name";
        public static final String ACTION = "action_name";
        public static final String LABEL = "label_name";
        public static final String VALUE = "value";


        protected FirebaseParam(){}

    }

    /**
     * An empty category list allows everything. Otherwise the category must match one entry,
     * ignoring case. After that, an empty action list allows any action, while a non-empty one
     * needs a match too. For example, categories {"behavior"} with no actions allow ("Behavior",
     * "Search Click") but reject ("Launcher", anything).
     */
    public static boolean isAllowed(Context c, String category, String action){
        String categories[] = c.getResources().getStringArray(R.array.analytics_allowed_categories);
        boolean allowed = true;
        if(categories.length != 0) {
            allowed = false;
            for(String item : categories){
                if(item.toUpperCase().equals(category.toUpperCase())){
                    allowed = true;
                    break;
                }
            }
            if(allowed) {
                String actions[] = c.getResources().getStringArray(R.array.analytics_allowed_actions);
                if(actions.length == 0)
                    return allowed;
                allowed = false;
                for (String item : actions) {
                    if (item.toUpperCase().equals(action.toUpperCase())) {
                        allowed = true;
                        break;
                    }
                }
            }
        }
        return allowed;
    }

    private static void send(Context c, String category, String action){
        Log.i(TAG, "categoryName=" + category + ";action " + action);
        // Only the Google Analytics hit is filtered; the Firebase event below is logged even when
        // this check fails.
        if(isAllowed(c, category, action))
            TrackerHelper.getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        else
            Log.e(TAG, "Not Allowed!");

        if (c.getResources().getBoolean(R.bool.firebase_analytics_enabled)) {
            // Created on first use from the application context, so the static field does not hold
            // a short-lived activity context.
            if (mFirebaseAnalytics == null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseParam.ACTION, action);
                // The category becomes the Firebase event name, and the action travels as a
                // parameter.
                mFirebaseAnalytics.logEvent(category, bundle);
            }
        }
    }

    private static void send(Context c, String category, String action, String label){
        Log.i(TAG, "categoryName=" + category + ";action " + action + " " + label);
        // Works like the two-argument send, with the label added to both the hit and the Firebase
        // bundle.
        if(isAllowed(c, category, action))
            TrackerHelper.getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        else
            Log.e(TAG, "Not Allowed!");

        if (c.getResources().getBoolean(R.bool.firebase_analytics_enabled)) {
            if (mFirebaseAnalytics == null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseParam.ACTION, action);
                bundle.putString(FirebaseParam.LABEL, label);
                mFirebaseAnalytics.logEvent(category, bundle);
            }
        }
    }


    /**
     * Synchronized so that concurrent first calls create only one tracker. The XML tracker
     * configuration is looked up by name at run time: global_tracker_debug for debuggable builds
     * and global_tracker_release otherwise.
     */
    synchronized static public Tracker getTracker() {
        if (mTracker == null) {
            LauncherApplication application = LauncherApplication.getInstance();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            String nameTracker = "global_tracker_release";
            if(LauncherApplication.isDebuggable())
                nameTracker = "global_tracker_debug";
            Log.i(TAG, "getTracker = " + nameTracker);
            mTracker = analytics.newTracker(ResourcesUtilities.getXMLResId(application, nameTracker));

            mTracker.enableAutoActivityTracking(true);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);

            // Verbose logging is switched on for every build, not only debuggable ones.
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        }
        return mTracker;
    }

    //<editor-fold desc = "State actions">
    public static void firstLaunch(Context c){
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.FIRST_LAUNCH);
    }

    public static void firstLaunchComplete(Context c){
        // Besides the analytics hit, stores a THEME_ACTIVATION event for the upload service. A
        // repeat overwrites the earlier stored timestamp.
        EventDetails eventDetails = new EventDetails();
        eventDetails.eventType = EventCollector.EventType.THEME_ACTIVATION;
        EventCollector.saveEvent(c, eventDetails);
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.SETUP_COMPLETE);
    }

    public static void firstLaunchWelcomeShown(Context c){
        // Stores THEME_INSTALLATION the same way, so showing the welcome screen again replaces the
        // earlier installation time.
        EventDetails eventDetails = new EventDetails();
        eventDetails.eventType = EventCollector.EventType.THEME_INSTALLATION;
        EventCollector.saveEvent(c, eventDetails);
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.WELCOME_SHOWN);
    }

    public static void firstLaunchWelcomePassed(Context c){
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.WELCOME_PASSED);
    }


    public static void firstLaunchPermissionShown(Context c){
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.PERMISSION_SHOWN);
    }

    public static void firstLaunchPermissionPassed(Context c){
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.PERMISSION_PASSED);
    }

    public static void firstLaunchSetWidget(Context c, String widgetID){
        // The widget ID goes out as the event label.
        TrackerHelper.send(c, CATEGORY.FIRST_LAUNCH, ACTION.WIDGET_SET, widgetID);
    }
    //</editor-fold>

    //<editor-fold desc = "Behavior actions">
    public static void behaviorSearchClick(Context c){
        TrackerHelper.send(c, CATEGORY.BEHAVIOR, ACTION.SEARCH_CLICK);
    }

    public static void behaviorSearchNone(Context c){
        TrackerHelper.send(c, CATEGORY.BEHAVIOR, ACTION.SEARCH_NONE);
    }

    public static void behaviorSearchMore(Context c){
        TrackerHelper.send(c, CATEGORY.BEHAVIOR, ACTION.SEARCH_MORE);
    }
    //</editor-fold>
}
