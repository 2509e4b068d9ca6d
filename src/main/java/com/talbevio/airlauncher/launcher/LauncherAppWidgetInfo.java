/*
 * A workspace item for a bound widget: it fixes the type to the widget type and adds the widget id
 * column to what ItemInfo writes.
 */
package com.talbevio.airlauncher.launcher;

import android.content.ContentValues;

/**
 * A widget placed on the workspace.
 */
public class LauncherAppWidgetInfo extends ItemInfo {
    public final int appWidgetId;

    public LauncherAppWidgetInfo(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        itemType = ITEM_TYPE_APPWIDGET;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherModel.APPWIDGET_ID, appWidgetId);
    }
}
