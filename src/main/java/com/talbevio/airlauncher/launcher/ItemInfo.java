/*
 * Describes a placed item's type, container, screen, cell and span; id, container, screen and cell
 * start at -1 until the item is placed. onAddToDatabase copies these fields into ContentValues
 * under LauncherModel's column names, and subclasses add their own columns after calling it.
 */
package com.talbevio.airlauncher.launcher;

import android.content.ContentValues;

/**
 * An item placed on the workspace or in the hotseat, as LauncherModel stores it.
 */
public class ItemInfo {
    public static final long NO_ID = -1;

    public static final int ITEM_TYPE_APPLICATION = 0;
    public static final int ITEM_TYPE_APPWIDGET = 4;

    public long id = NO_ID;
    public int itemType;
    public long container = NO_ID;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;

    void onAddToDatabase(ContentValues values) {
        values.put(LauncherModel.ITEM_TYPE, itemType);
        values.put(LauncherModel.CONTAINER, container);
        values.put(LauncherModel.SCREEN, screenId);
        values.put(LauncherModel.CELL_X, cellX);
        values.put(LauncherModel.CELL_Y, cellY);
        values.put(LauncherModel.SPAN_X, spanX);
        values.put(LauncherModel.SPAN_Y, spanY);
    }
}
