/*
 * Stores analytics events in the event-collector SharedPreferences and later turns them back into
 * API Event objects for upload. saveEvent encodes each EventDetails as one preferences entry on a
 * background thread. getEvents reads every entry on another thread, rebuilds the events and hands
 * them to an EventGetter together with a SenderResult callback. The entries that were read are
 * removed only when that callback reports success, so a failed upload keeps its events for the
 * next attempt. The two getSource methods convert ClickSource to and from the text stored inside
 * entries.
 */
package com.talbevio.airlauncher.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.launcher.LauncherApplication;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.at.api.AdClick;
import com.talbevio.at.api.ApplicationInstallation;
import com.talbevio.at.api.ApplicationOpening;
import com.talbevio.at.api.ClickSource;
import com.talbevio.at.api.ClientId;
import com.talbevio.at.api.Event;
import com.talbevio.at.api.ThemeActivation;
import com.talbevio.at.api.ThemeInstallation;
import com.talbevio.at.api.ThemeUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class EventCollector {

    public enum EventType { THEME_INSTALLATION, THEME_ACTIVATION, THEME_USAGE, AD_CLICK, APP_INSTALL, APP_OPEN }

    public static final String TAG = "EventCollector";

    /**
     * The timestamp is taken in seconds on the calling thread before the write thread starts, so
     * it records when the event was reported rather than when it was stored. Nothing is saved when
     * the talbevio_analytics_enabled flag is false.
     */
    public static synchronized void saveEvent(final Context context, final EventDetails eventDetails){
        if(context.getResources().getBoolean(R.bool.talbevio_analytics_enabled)) {
            if (LauncherApplication.isDebuggable())
                Log.i(TAG, "saveEvent " + eventDetails.toString());
            final long timestamp = System.currentTimeMillis()/1000;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The method's own synchronized covers only starting the thread. This block
                    // serialises the counting and writing done by concurrent save threads.
                    synchronized (EventCollector.class) {
                        SharedPreferences preferences = Preferences.getEventCollector(context);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The number of stored entries becomes the key suffix, or the next number
                        // free for this type, so repeated events get distinct keys. For example,
                        // with 3 entries stored, the next usage is saved as "THEME_USAGE=3". One
                        // thread at a time counts and writes.
                        int count = preferences.getAll().size();
                        while (preferences.contains(eventDetails.eventType + "=" + count)) {
                            count++;
                        }

                        switch (eventDetails.eventType) {
                            case THEME_INSTALLATION:
                                // Installation and activation use a fixed key, so a later event
                                // overwrites the earlier one and only the latest timestamp is
                                // kept.
                                editor.putLong(EventType.THEME_INSTALLATION.toString(), timestamp);
                                break;
                            case THEME_ACTIVATION:
                                editor.putLong(EventType.THEME_ACTIVATION.toString(), timestamp);
                                break;
                            case THEME_USAGE:
                                editor.putLong(EventType.THEME_USAGE.toString() + "=" + count, timestamp);
                                break;
                            case AD_CLICK:
                                // Click-style entries are stored as "package=source=seconds", for
                                // example "com.example.app=PROMO_WIDGET=1000". getEvents splits on
                                // '=' and expects exactly these three parts. clickSource must be
                                // set, because getSource switches on it and a switch on null
                                // throws.
                                editor.putString(EventType.AD_CLICK.toString() + "=" + count,
                                        eventDetails.packageName + "=" + getSource(eventDetails.clickSource) + "=" + timestamp);
                                break;
                            case APP_INSTALL:
                                editor.putString(EventType.APP_INSTALL.toString() + "=" + count,
                                        eventDetails.packageName + "=" + getSource(eventDetails.clickSource) + "=" + timestamp);
                                break;
                            case APP_OPEN:
                                editor.putString(EventType.APP_OPEN.toString() + "=" + count,
                                        eventDetails.packageName + "=" + getSource(eventDetails.clickSource) + "=" + timestamp);
                                break;
                        }
                        editor.apply();
                        editor.commit();
                    }
                }
            }).start();
        }
    }

    public interface EventGetter {
        void onGet(Collection<Event> events, EventSender.SenderResult result);
    }

    /**
     * The Event list is built from a snapshot of all entries taken at the start. An empty store
     * calls onGet(null, null), which the sender treats as nothing to send.
     */
    public static synchronized void getEvents(final Context context, final ClientId clientId, final EventGetter listener){
        if (LauncherApplication.isDebuggable())
            Log.i(TAG, "getEvents");

        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = Preferences.getEventCollector(context);
                final SharedPreferences.Editor editor = preferences.edit();
                final Map<String, ?> keys = preferences.getAll();
                if(keys.size() == 0) {
                    listener.onGet(null, null);
                } else {
                    Collection<Event> events = new ArrayList<>();
                    for(String key : keys.keySet()){
                        switch (key) {
                            case "THEME_INSTALLATION":
                                events.add(new ThemeInstallation(clientId, preferences.getLong(key, 0)));
                                break;
                            case "THEME_ACTIVATION":
                                events.add(new ThemeActivation(clientId, preferences.getLong(key, 0)));
                                break;
                            default:
                                // Numbered keys are told apart by the text before the first '='.
                                // For "AD_CLICK=2" that text is "AD_CLICK", so the key falls to
                                // the string branch below.
                                if(key.split("=")[0].equals(EventType.THEME_USAGE.toString())){
                                    events.add(new ThemeUsage(clientId, preferences.getLong(key, 0)));
                                } else {
                                    // A stored "com.example.app=UNDEFINED=1000" splits into
                                    // package, source and timestamp. If the third part is not a
                                    // number, Long.parseLong throws out of this thread and onGet
                                    // is never called.
                                    String[] value = preferences.getString(key, "").split("=");
                                    String packageName = value[0];
                                    ClickSource source = getSource(value[1]);
                                    long timestamp = Long.parseLong(value[2]);
                                    switch (key.split("=")[0]) {
                                        case "AD_CLICK":
                                            events.add(new AdClick(clientId, source, packageName, timestamp));
                                            break;
                                        case "APP_INSTALL":
                                            events.add(new ApplicationInstallation(clientId, packageName, source, timestamp));
                                            break;
                                        case "APP_OPEN":
                                            events.add(new ApplicationOpening(clientId, packageName, source, timestamp));
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    // The editor and the key snapshot are captured here, so success removes only
                    // the keys that were read. Events saved while the upload runs stay for the
                    // next round, and a false result leaves everything in place.
                    listener.onGet(events, new EventSender.SenderResult() {
                        @Override
                        public void onComplete(boolean result) {
                            if (LauncherApplication.isDebuggable())
                                Log.i(TAG, "onComplete " + result);
                            if(result) {
                                for (String key : keys.keySet()) {
                                    editor.remove(key);
                                }
                                editor.apply();
                                editor.commit();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes the enum name used in stored entries. A constant not listed here yields the empty
     * string.
     */
    public static String getSource(ClickSource clickSource){
        String source = "";
        switch (clickSource){
            case PROMO_WIDGET:
                source = "PROMO_WIDGET";
                break;
            case RECOMMENDATIONS:
                source = "RECOMMENDATIONS";
                break;
            case UNDEFINED:
                source = "UNDEFINED";
                break;
        }
        return source;
    }

    /**
     * Does the reverse of the method above. Unrecognised text returns null rather than throwing,
     * while a null argument throws because a switch on a null String does.
     */
    public static ClickSource getSource(String value){
        ClickSource source = null;
        switch (value){
            case "PROMO_WIDGET":
                source = ClickSource.PROMO_WIDGET;
                break;
            case "RECOMMENDATIONS":
                source = ClickSource.RECOMMENDATIONS;
                break;
            case "UNDEFINED":
                source = ClickSource.UNDEFINED;
                break;
        }
        return source;
    }
}
