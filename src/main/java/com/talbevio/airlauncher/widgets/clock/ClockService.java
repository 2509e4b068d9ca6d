/*
 * Draws the app's clock widgets from a started, not bound, service. onCreate gives the renderer
 * its context and locale and registers one receiver. Every broadcast that receiver gets, and every
 * start command, redraws all clock widgets into a single RemoteViews pushed to each id of the
 * provider. A locale change first hands the new locale to the renderer, then redraws like any
 * other event.
 */
package com.talbevio.airlauncher.widgets.clock;

import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.system.utils.LocaleUtilities;

import java.util.Locale;

/**
 * Keeps every clock widget up to date: one ClockRenderer draws time, date and next alarm when the
 * service starts and again on each minute, time, date, time-zone, locale and alarm change.
 */
public class ClockService extends Service {
    public static final String TAG = "ClockService";

    final ClockRenderer mRenderer = new ClockRenderer();
    private Locale mLocale;

    /**
     * Registered in code, as the system delivers ACTION_TIME_TICK only to receivers registered at
     * runtime, not to ones declared in the manifest.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                // Given the system and the current locale; the renderer switches only when a
                // locale comes back, but the redraw below follows either way.
                Locale locale = LocaleUtilities.setNewLocale(context, LocaleUtilities.getSystemLocale(context), mLocale);
                if (locale != null) {
                    mLocale = locale;
                    mRenderer.onLanguageChanged(locale);
                }
            }
            updateWidgets();
        }
    };

    /**
     * The provider whose widgets this service draws.
     */
    public static String getClassName(Context context) {
        return ClockProvider.class.getName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Locale and renderer are ready before the receiver is registered, so the first broadcast
        // already draws with them.
        mLocale = LocaleUtilities.getSupLocaleAfterUpdateConfig(this, null);
        mRenderer.setContext(this);
        mRenderer.setLocale(mLocale);
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateWidgets();
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mRenderer.onDestroyed();
    }

    private void updateWidgets() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_clock);
        mRenderer.renderWidget(this, views);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // The same views go to every bound id of the provider, so all clock widgets show the same
        // content.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, getClassName(this))), views);
    }
}
