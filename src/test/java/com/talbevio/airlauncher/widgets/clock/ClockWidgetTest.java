/*
 * Robolectric tests of the clock home-screen widget. They cover its rendered views, the 12/24-hour
 * switch, the next-alarm line, the tap that opens the clock app, the date after a locale change,
 * and the service stopping when the last widget is deleted. Every broadcast goes through the
 * application context followed by Host.idle, so each assertion after it sees the result. The text
 * drawn into the widget images is checked through ClockService's mRenderer.
 */
package com.talbevio.airlauncher.widgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Host mHost = new Host();
    /**
     * The provider whose widget ids are looked up, and the target component of the update and
     * delete broadcasts.
     */
    private final ComponentName mProvider = new ComponentName(mContext, ClockProvider.class);

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void theWidgetShowsTimeDateAndTheNextAlarmAndOpensTheClockApp() throws Exception {
        mHost.start("launcher.Launcher");
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // Starting the launcher places a clock widget, so the provider has at least one id and [0]
        // is valid.
        View widget = shadowOf(manager).getViewFor(manager.getAppWidgetIds(mProvider)[0]);
        // Time and date are shown as bitmaps in ImageViews, so only the drawable type is checked
        // here. The text itself is checked through the renderer.
        assertTrue(((ImageView) widget.findViewById(R.id.widget_clock_time)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) widget.findViewById(R.id.widget_clock_date)).getDrawable() instanceof BitmapDrawable);
        // No alarm clock has been set yet, so the alarm line is hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_clock_alarm).getVisibility());

        Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
        // The settings change alone is not expected to be noticed. ACTION_TIME_CHANGED is what
        // makes the widget re-read the 12/24-hour setting.
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_clock_ampm).getVisibility());
        Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_clock_ampm).getVisibility());

        // The alarm is set for tomorrow at 19:30. Because TIME_12_24 was last set to "24", the
        // expected text is the English weekday in capitals plus 24-hour time, for example "FRI,
        // 19:30" when tomorrow is a Friday.
        Calendar evening = Calendar.getInstance();
        evening.add(Calendar.DAY_OF_YEAR, 1);
        evening.set(Calendar.HOUR_OF_DAY, 19);
        evening.set(Calendar.MINUTE, 30);
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(evening.getTimeInMillis(), null),
                PendingIntent.getBroadcast(mContext, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        // The alarm line updates on ACTION_NEXT_ALARM_CLOCK_CHANGED, not when setAlarmClock is
        // called.
        broadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_clock_alarm).getVisibility());
        assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(evening.getTime()).toUpperCase() + ", 19:30",
                mHost.getService(ClockService.class).mRenderer.getAlarmTime(mContext));

        widget.findViewById(R.id.widget_clock_layout).performClick();
        // The clock app is started from the application, not from an activity, so the started
        // intent is read from the application's shadow.
        assertEquals(new ComponentName("com.google.android.deskclock", "com.android.deskclock.DeskClock"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        // Another widget is deleted: this one stays, and so does the service.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(mProvider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99));
        // No stopService call means deleting an id that is not this widget's leaves the service
        // running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void aLocaleChangeRendersTheDateInTheNewSupportedLocale() throws Exception {
        mHost.start("launcher.Launcher");
        ClockService service = mHost.getService(ClockService.class);

        RuntimeEnvironment.setQualifiers("de");
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // German is supported, so the date follows the "EEE, MMM d" pattern with German names, in
        // capitals.
        assertEquals(new SimpleDateFormat("EEE, MMM d", Locale.GERMAN).format(new Date()).toUpperCase(),
                service.mRenderer.getDate(mContext));

        RuntimeEnvironment.setQualifiers("ja");
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Japanese is not supported here, so the date falls back to the English names.
        assertEquals(new SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(new Date()).toUpperCase(),
                service.mRenderer.getDate(mContext));
    }

    @Test
    public void deletingTheLastClockWidgetStopsTheService() throws Exception {
        // No launcher is started in this test: the update broadcast to the provider plus
        // Host.runServices alone must get the service running.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(mProvider));
        mHost.runServices();
        assertTrue(mHost.getService(ClockService.class) != null);

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(mProvider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        assertEquals(ClockService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
