/*
 * Broadcast receiver that keeps ClockService running while clock widgets exist: update broadcasts
 * start the service, and a deletion stops it once no widget ids remain for the service's
 * component. Enable and restore broadcasts are only logged.
 */
package com.talbevio.airlauncher.widgets.clock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClockProvider extends AppWidgetProvider {
    public static final String TAG = "ClockProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base AppWidgetProvider dispatch runs first; the action checks below run after it.
        super.onReceive(context, intent);
        // Any exception, including one from a null action, is logged and swallowed, so the
        // receiver returns normally.
        try {
            final String action = intent.getAction();
            Log.e(TAG, "CN onReceive " + action);
            if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                Log.i(TAG, "remove widgets");
                // The service is stopped only when the count is zero or below; otherwise remaining
                // widgets keep it running.
                if (getWidgetCount(context) <= 0) {
                    Log.i(TAG, "remove widgets stopService!");
                    context.stopService(new Intent(context, ClockService.class));
                }
            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                Log.i(TAG, "startService");
                context.startService(new Intent(context, ClockService.class));
            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
                Log.i(TAG, "enable widgets");
            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_RESTORED)) {
                Log.i(TAG, "restored");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Counts widget instances bound to the component named by ClockService.getClassName in this
     * package; returns 0 when no AppWidgetManager is available.
     */
    private int getWidgetCount(Context context) {
        int countWidgets = 0;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            String className = ClockService.getClassName(context);
            ComponentName componentName = new ComponentName(context.getPackageName(), className);
            int[] ids = manager.getAppWidgetIds(componentName);
            countWidgets = ids.length;
        }
        Log.i(TAG, "ids countWidgets =" + countWidgets);
        return countWidgets;
    }
}
