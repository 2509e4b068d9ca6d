/*
 * Builds a launcher intent for the device's clock app by probing a fixed list of package and
 * activity names through the PackageManager. The intent is ACTION_MAIN with CATEGORY_LAUNCHER,
 * pointed at an activity that was found. It is null when none of the listed activities is
 * installed.
 */
package com.talbevio.airlauncher.system.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AlarmUtilities
{
    public static Intent getAlarmIntent(final Context context) {

        final PackageManager packageManager = context.getPackageManager();
        Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        // Known clock app activities of various device vendors.
        final String[][] packagesAndClasses = new String[][] {
                new String[] { "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
                new String[] { "com.google.android.deskclock", "com.android.deskclock.AlarmClock" },
                new String[] { "com.android.deskclock", "com.android.deskclock.DeskClock" },
                new String[] { "com.android.deskclock", "com.android.deskclock.AlarmClock" },
                new String[] { "com.android.alarmclock", "com.android.alarmclock.DeskClock" },
                new String[] { "com.sonyericsson.alarm", "com.sonyericsson.alarm.Alarm" },
                new String[] { "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock" },
                new String[] { "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer" },
                new String[] { "com.asus.deskclock", "com.asus.deskclock.DeskClock" },
                new String[] { "com.asus.alarmclock", "com.asus.alarmclock.AlarmClock" },
                new String[] { "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
                new String[] { "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
                new String[] { "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" },
                new String[] { "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.alarm.Alarm" },
                new String[] { "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.TabletClockPackage" },
                new String[] { "com.lge.clock", "com.lge.clock.DefaultAlarmClockActivity" },
                new String[] { "com.lge.clock", "com.lge.clock.AlarmClockActivity" },
        };

        boolean foundClockImpl = false;

        // The loop does not stop at a hit, so when several listed activities exist, the last one
        // in list order is the one set on the intent; for example, if both com.android.deskclock
        // activities exist, AlarmClock wins over DeskClock.
        for (final String[] clsName : packagesAndClasses) {
            try {
                final ComponentName cn = new ComponentName(clsName[0], clsName[1]);

                // Test for the existence of the activity...
                packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);

                // Reached only when getActivityInfo did not throw NameNotFoundException, so the
                // component is known to be installed.
                alarmClockIntent.setComponent(cn);
                foundClockImpl = true;

            } catch (final PackageManager.NameNotFoundException e) {
                // Ignore.
            }
        }

        // Without a match the intent carries only an action and a category, so null is returned to
        // signal that no clock was found.
        if (!foundClockImpl) {
            alarmClockIntent = null;
        }

        return alarmClockIntent;
    }
}
