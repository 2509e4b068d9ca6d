/*
 * Draws the clock widget's time, AM/PM marker, date and next-alarm text as bitmaps through
 * FontBitmap and puts them into a RemoteViews. renderWidget is the entry point: it loads the Lato
 * font on first use, then renders time, date and alarm in turn. The instance keeps the last bitmap
 * of each part so it can recycle it before drawing a new one, and onDestroyed recycles them all.
 * Text is formatted with curLocale and drawn with the stored context, so setLocale or
 * onLanguageChanged and setContext need to be called before rendering.
 */
package com.talbevio.airlauncher.widgets.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.system.graphics.FontBitmap;
import com.talbevio.airlauncher.system.graphics.FontType;
import com.talbevio.airlauncher.system.utils.AlarmUtilities;
import com.talbevio.airlauncher.system.utils.LocaleUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ClockRenderer {
    private Context context;

    private FontType latoRegularFont;

    /**
     * Last bitmaps handed to the RemoteViews; each is recycled before it is replaced.
     * prevAlarmTime and prevDate hold the text the alarm and date bitmaps were drawn from.
     */
    private Bitmap bitmapTime = null;
    private Bitmap bitmapAmPm = null;
    private Bitmap bitmapAlarmTime = null;
    private String prevAlarmTime = null;
    private Bitmap bitmapDate = null;
    private String prevDate = null;

    /**
     * Locale used for formatting and drawing; null until setLocale or onLanguageChanged sets it.
     */
    private Locale curLocale;

    public void renderWidget(Context context, RemoteViews views) {
        // The font is created on the first render and reused for the life of the renderer.
        if (latoRegularFont == null) {
            latoRegularFont = new FontType("fonts/Lato-Regular.ttf");
        }

        renderTime(context, views);
        renderDate(context, views);
        renderAlarm(context, views);
    }

    /**
     * The time is redrawn on every call. A 12-hour clock uses the smaller text size to leave room
     * for the separate AM/PM image; a 24-hour clock hides that image with GONE, so it takes no
     * space.
     */
    private void renderTime(Context context, RemoteViews views) {
        recycleBitmap(bitmapTime);
        int timeFontColor = context.getResources().getColor(R.color.widget_clock_time);
        int timeBorderColor = context.getResources().getColor(R.color.widget_clock_time_border);
        int timeTextSize;
        if (getAmPm(context) == null) {
            timeTextSize = context.getResources().getInteger(R.integer.widget_clock_time);
        } else {
            timeTextSize = context.getResources().getInteger(R.integer.widget_clock_time_small);
        }
        int timeBorderSize = context.getResources().getInteger(R.integer.widget_clock_time_border);
        String time = getTime(context);
        // All text is drawn with a shadow of radius 1 and offset (0, 1).
        bitmapTime = getTextBitmap(time, timeFontColor, timeTextSize, timeBorderColor,
                timeBorderSize, latoRegularFont, 1, 0, 1,
                R.color.widget_clock_shadow);
        views.setImageViewBitmap(R.id.widget_clock_time, bitmapTime);

        if (getAmPm(context) != null) {
            recycleBitmap(bitmapAmPm);
            int ampmFontColor = context.getResources().getColor(R.color.widget_clock_am_pm);
            int ampmBorderColor = context.getResources().getColor(R.color.widget_clock_am_pm_border);
            int ampmTextSize = context.getResources().getInteger(R.integer.widget_clock_am_pm);
            int ampmBorderSize = context.getResources().getInteger(R.integer.widget_clock_am_pm_border);
            String ampm = getAmPm(context);
            bitmapAmPm = getTextBitmap(ampm, ampmFontColor, ampmTextSize, ampmBorderColor,
                    ampmBorderSize, latoRegularFont, 1, 0, 1,
                    R.color.widget_clock_shadow);
            views.setImageViewBitmap(R.id.widget_clock_ampm, bitmapAmPm);
            views.setViewVisibility(R.id.widget_clock_ampm, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_clock_ampm, View.GONE);
        }
    }

    /**
     * The 12-hour setting gives "hh:mm", so 19:30 shows as "07:30"; otherwise "HH:mm" gives
     * "19:30". The marker is drawn separately from getAmPm.
     */
    protected String getTime(Context context) {
        SimpleDateFormat timeformat;
        if (!DateFormat.is24HourFormat(context)) {
            timeformat = new SimpleDateFormat("hh:mm", curLocale);
        } else {
            timeformat = new SimpleDateFormat("HH:mm", curLocale);
        }

        return timeformat.format(Calendar.getInstance(curLocale).getTime());
    }

    /**
     * Returns null in 24-hour mode, which callers take as the signal to hide the marker. The
     * marker is always formatted in English and upper-cased, giving "AM" or "PM" whatever
     * curLocale is.
     */
    private String getAmPm(Context context) {
        String amPm = null;
        if (!DateFormat.is24HourFormat(context)) {
            SimpleDateFormat timeformat = new SimpleDateFormat("aa", Locale.ENGLISH);
            String time = timeformat.format(Calendar.getInstance(Locale.ENGLISH).getTime());
            amPm = time.toUpperCase();
        }
        return amPm;
    }

    /**
     * The date bitmap is rebuilt only when the formatted text changes, so repeated renders on the
     * same day reuse the cached bitmap; it is still set on the views on every call.
     */
    private void renderDate(Context context, RemoteViews views) {
        String curDate = getDate(context);
        if (prevDate == null || !prevDate.equals(curDate)) {
            prevDate = curDate;
            recycleBitmap(bitmapDate);
            int dateTextSize = context.getResources().getInteger(R.integer.widget_clock_date);
            int dateTextColor = context.getResources().getColor(R.color.widget_clock_date);
            int dateBorderSize = context.getResources().getInteger(R.integer.widget_clock_date_border);
            int dateBorderColor = context.getResources().getColor(R.color.widget_clock_date_border);
            bitmapDate = getTextBitmap(curDate, dateTextColor, dateTextSize, dateBorderColor,
                    dateBorderSize, latoRegularFont, 1, 0, 1,
                    R.color.widget_clock_shadow);
        }
        views.setImageViewBitmap(R.id.widget_clock_date, bitmapDate);
    }

    /**
     * The pattern "EEE, MMM d" in curLocale, upper-cased, gives the weekday and month
     * abbreviations and then the day number without padding.
     */
    protected String getDate(Context context) {
        SimpleDateFormat dateformat = new SimpleDateFormat("EEE, MMM d", curLocale);
        String date = dateformat.format(Calendar.getInstance(curLocale).getTime());
        return date.toUpperCase();
    }

    private void renderAlarm(Context context, RemoteViews views) {
        // Tapping anywhere in the clock layout opens the alarm activity when AlarmUtilities
        // returns one; otherwise no click intent is set here.
        Intent alarmClockIntent = AlarmUtilities.getAlarmIntent(context);
        if (alarmClockIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_clock_layout,
                    PendingIntent.getActivity(context, 0, alarmClockIntent, 0));
        }

        String alarmTime = getAlarmTime(context);
        // The alarm bitmap is rebuilt when prevAlarmTime is null or differs from the new text, and
        // the alarm row is shown only for non-empty text.
        if (prevAlarmTime == null || !prevAlarmTime.equals(alarmTime)) {
            recycleBitmap(bitmapAlarmTime);
            int alarmTextSize = context.getResources().getInteger(R.integer.widget_clock_alarm);
            int alarmTextColor = context.getResources().getColor(R.color.widget_clock_alarm);
            int alarmBorderSize = context.getResources().getInteger(R.integer.widget_clock_alarm_border);
            int alarmBorderColor = context.getResources().getColor(R.color.widget_clock_alarm_border);
            bitmapAlarmTime = getTextBitmap(alarmTime, alarmTextColor, alarmTextSize, alarmBorderColor,
                    alarmBorderSize, latoRegularFont, 1, 0, 1,
                    R.color.widget_clock_shadow);

            if (!TextUtils.isEmpty(alarmTime)) {
                views.setViewVisibility(R.id.widget_clock_alarm, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_clock_alarm, View.GONE);
            }
        }
        views.setImageViewBitmap(R.id.widget_clock_alarm_time, bitmapAlarmTime);
    }

    /**
     * Returns upper-cased text for the next alarm, or "" when none is known. API 21 and later read
     * AlarmManager's next alarm clock; older versions parse the system's formatted next-alarm
     * string.
     */
    protected String getAlarmTime(Context context) {
        String result = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long nextAlarm = 0;
            if (am != null) {
                // Any failure reading the alarm leaves nextAlarm at 0, which the check below turns
                // into an empty result.
                try {
                    AlarmManager.AlarmClockInfo alarmClockInfo = am.getNextAlarmClock();
                    if (alarmClockInfo != null) {
                        nextAlarm = alarmClockInfo.getTriggerTime();
                    }
                } catch (Exception e) {
                }
            }
            // No alarm (0) or one already past gives an empty result. Example output after
            // upper-casing: "WED, 07:30 PM", or "WED, 19:30" with the 24-hour setting.
            if (nextAlarm > 0 && nextAlarm > System.currentTimeMillis()) {
                // The weekday is joined to getAlarmFormat's pattern, giving "EEE, hh:mm aa" on a
                // 12-hour clock.
                SimpleDateFormat dateformat = new SimpleDateFormat("EEE, " + getAlarmFormat(curLocale).toPattern(), curLocale);
                result = dateformat.format(new Date(nextAlarm));
            }
        } else {
            String nextAlarm = Settings.System.getString(context.getContentResolver(),
                    Settings.System.NEXT_ALARM_FORMATTED);
            if (!TextUtils.isEmpty(nextAlarm)) {
                Locale systemLocale = LocaleUtilities.getSystemLocale(context);

                // Splits at the first space only, so a value such as "Wed 7:30 AM" gives the day
                // "Wed" and the time "7:30 AM" with its own space intact.
                String[] nextAlarmParts = nextAlarm.split(" ", 2);

                Date curTime = Calendar.getInstance(curLocale).getTime();
                // The day is tried in curLocale, then English, then the system locale, and the
                // first successful parse wins; if all three fail, the result stays empty.
                Date datedayOfWeek = getDateDayOfWeek(curLocale, nextAlarmParts[0]);
                if (datedayOfWeek == null) {
                    datedayOfWeek = getDateDayOfWeek(Locale.ENGLISH, nextAlarmParts[0]);
                }
                if (datedayOfWeek == null) {
                    datedayOfWeek = getDateDayOfWeek(systemLocale, nextAlarmParts[0]);
                }
                if (datedayOfWeek != null) {
                    SimpleDateFormat newformatter = new SimpleDateFormat("EEE", curLocale);
                    String dayOfweek = newformatter.format(datedayOfWeek);
                    String timeStr = "";

                    // The time goes through the same three-locale fallback; if every attempt
                    // fails, timeStr stays empty and the result keeps only the day and its
                    // separator.
                    Date timeDate = getTime(curLocale, nextAlarmParts[1]);
                    if (timeDate == null) {
                        timeDate = getTime(Locale.ENGLISH, nextAlarmParts[1]);
                    }
                    if (timeDate == null) {
                        timeDate = getTime(systemLocale, nextAlarmParts[1]);
                    }
                    if (timeDate != null) {
                        SimpleDateFormat timeformat = getAlarmFormat(curLocale);
                        timeStr = timeformat.format(timeDate);
                    }

                    result = timeStr;
                    // The day prefix is dropped only when the parsed weekday matches today's and
                    // the alarm time is later. Example: an alarm Wed 19:30 seen at Wed 18:10 gives
                    // 19 > 18, so the result is "07:30 PM"; at Wed 20:00 the prefix stays, giving
                    // "WED, 07:30 PM".
                    boolean abbDay = true;
                    if (timeDate != null && datedayOfWeek.getDay() == curTime.getDay()) {
                        if (timeDate.getHours() > curTime.getHours()) {
                            abbDay = false;
                        } else if (timeDate.getHours() == curTime.getHours() && timeDate.getMinutes() > curTime.getMinutes()) {
                            abbDay = false;
                        }
                    }
                    if (abbDay) {
                        result = dayOfweek + ", " + timeStr;
                    }
                }
            }
        }

        return result.toUpperCase();
    }

    /**
     * Returns null instead of throwing when the text does not match the weekday pattern in that
     * locale, so the caller can try the next locale.
     */
    protected Date getDateDayOfWeek(Locale locale, String dayText) {
        Date dayOfWeekDate = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE", locale);
            dayOfWeekDate = formatter.parse(dayText);
        } catch (Exception e) {
        }
        return dayOfWeekDate;
    }

    /**
     * Reads the 12/24-hour setting through the stored context rather than a passed one, so
     * setContext must have been called. 12-hour gives "hh:mm aa", for example "07:30 PM"; 24-hour
     * gives "HH:mm".
     */
    protected SimpleDateFormat getAlarmFormat(Locale locale) {
        SimpleDateFormat timeformat;
        if (!DateFormat.is24HourFormat(getContext())) {
            timeformat = new SimpleDateFormat("hh:mm aa", locale);
        } else {
            timeformat = new SimpleDateFormat("HH:mm", locale);
        }
        return timeformat;
    }

    /**
     * Parses with the same pattern used for alarm output; a failure prints the stack trace and
     * returns null.
     */
    protected Date getTime(Locale locale, String timeText) {
        SimpleDateFormat timeformat = getAlarmFormat(locale);
        Date time = null;
        try {
            time = timeformat.parse(timeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Wraps FontBitmap using the stored context and curLocale; the colors, sizes and shadow values
     * are passed through unchanged.
     */
    private Bitmap getTextBitmap(String text, int textColor, int textSize, int borderColor,
                                 int borderSize, FontType font, float shadowRadius,
                                 float shadowDx, float shadowDy, int shadowColor) {
        return FontBitmap.getFontBitmapWithBorder(context, text,
                textColor,
                borderColor,
                textSize,
                borderSize,
                font, curLocale,
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor);
    }

    /**
     * Recycles all four cached bitmaps.
     */
    public void onDestroyed() {
        recycleBitmap(bitmapTime);
        recycleBitmap(bitmapDate);
        recycleBitmap(bitmapAmPm);
        recycleBitmap(bitmapAlarmTime);
    }

    /**
     * Clearing prevDate forces the next renderDate to redraw the date in the new locale. setLocale
     * below changes the locale without that reset, so the cached date keeps its old language until
     * the date text itself changes.
     */
    public void onLanguageChanged(Locale curLocale) {
        this.curLocale = curLocale;
        prevDate = null;
    }

    public void setLocale(Locale locale) {
        curLocale = locale;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Null-safe, so it can be called for a part that has never been drawn.
     */
    void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
