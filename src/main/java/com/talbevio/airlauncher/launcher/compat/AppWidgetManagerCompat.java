/*
 * Passes widget calls through to the platform AppWidgetManager of the given context.
 */
package com.talbevio.airlauncher.launcher.compat;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

public class AppWidgetManagerCompat {
    private final AppWidgetManager mAppWidgetManager;

    public AppWidgetManagerCompat(Context context) {
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    public List<AppWidgetProviderInfo> getAllProviders() {
        // Providers installed for the current user, from every package.
        return mAppWidgetManager.getInstalledProviders();
    }

    /**
     * False when the user has not allowed this launcher to bind widgets.
     */
    public boolean bindAppWidgetIdIfAllowed(int appWidgetId, AppWidgetProviderInfo info, Bundle options) {
        // Only the provider component of info is passed on; info must not be null.
        return mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.provider, options);
    }

    public AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
        // Null when the id is not bound to any provider.
        return mAppWidgetManager.getAppWidgetInfo(appWidgetId);
    }
}
