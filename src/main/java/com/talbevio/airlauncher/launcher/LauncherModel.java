/*
 * Stores workspace and hotseat items as rows of one SQLite table and reads them back.
 * addOrMoveItemInDatabase sets an item's position, lets the item fill the row values, then inserts
 * or updates. loadWorkspace turns each row back into a widget or a shortcut, resolving the
 * shortcut's saved intent against installed activities. Both go through one database helper, made
 * again whenever a call brings a different application context.
 */
package com.talbevio.airlauncher.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talbevio.airlauncher.launcher.compat.LauncherActivityInfoCompat;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Keeps what is placed on the workspace and in the hotseat in one table, so that the launcher shows
 * it again when it starts.
 */
public class LauncherModel {
    static final String TAG = "LauncherModel";

    /**
     * Values of the container column; with screen, cellX and cellY they give the place
     * loadWorkspace restores.
     */
    public static final long CONTAINER_DESKTOP = -100;
    public static final long CONTAINER_HOTSEAT = -101;

    /**
     * Table and column names shared by CREATE TABLE, the writes and the reads, so a rename reaches
     * all three.
     */
    static final String TABLE = "favorites";
    static final String ID = "_id";
    static final String ITEM_TYPE = "itemType";
    static final String CONTAINER = "container";
    static final String SCREEN = "screen";
    static final String CELL_X = "cellX";
    static final String CELL_Y = "cellY";
    static final String SPAN_X = "spanX";
    static final String SPAN_Y = "spanY";
    static final String INTENT = "intent";
    static final String APPWIDGET_ID = "appWidgetId";

    /**
     * The application context the helper was made for, compared on each call to tell when a new
     * helper is needed.
     */
    private static Context sContext;
    private static DatabaseHelper sDatabase;

    /**
     * One helper for the application that asks.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        // On the first call, when sContext is null, or for another application, a fresh helper is
        // made; getWritableDatabase then opens launcher.db and creates the table through onCreate
        // on first use.
        if (sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sDatabase = new DatabaseHelper(sContext);
        }
        return sDatabase.getWritableDatabase();
    }

    /**
     * Places the item at the given cell and writes it: a new item is inserted and gets its id, a
     * stored one is updated.
     */
    public static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container, long screenId,
                                               int cellX, int cellY) {
        // The position is set before onAddToDatabase, so the values written carry the new place.
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        SQLiteDatabase db = getDatabase(context);
        // insert returns the new row id, or -1 on error; keeping it makes the next call update
        // instead of inserting a second row.
        if (item.id == ItemInfo.NO_ID) {
            item.id = db.insert(TABLE, null, values);
        } else {
            db.update(TABLE, values, ID + "=?", new String[]{String.valueOf(item.id)});
        }
    }

    /**
     * Reads every stored item. Shortcuts whose activity is gone are left out.
     */
    public static ArrayList<ItemInfo> loadWorkspace(Context context) {
        ArrayList<ItemInfo> items = new ArrayList<>();
        Cursor c = getDatabase(context).query(TABLE, null, null, null, null, null, ID);
        try {
            while (c.moveToNext()) {
                ItemInfo item;
                // Widget rows need only their widget id; any other item type is read as a shortcut
                // and needs an intent that parses and resolves.
                if (c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE)) == ItemInfo.ITEM_TYPE_APPWIDGET) {
                    item = new LauncherAppWidgetInfo(c.getInt(c.getColumnIndexOrThrow(APPWIDGET_ID)));
                } else {
                    String uri = c.getString(c.getColumnIndexOrThrow(INTENT));
                    ResolveInfo info;
                    try {
                        info = context.getPackageManager().resolveActivity(Intent.parseUri(uri, 0), 0);
                    } catch (URISyntaxException e) {
                        info = null;
                    }
                    // A bad URI and an activity that no longer resolves are treated alike: the row
                    // is skipped but stays in the table.
                    if (info == null) {
                        Log.d(TAG, "missing activity " + uri);
                        continue;
                    }
                    item = ShortcutInfo.fromActivityInfo(LauncherActivityInfoCompat.fromResolveInfo(info, context), context);
                }
                // Position and span come from the row for both kinds, overwriting what the
                // constructors set.
                item.id = c.getLong(c.getColumnIndexOrThrow(ID));
                item.container = c.getLong(c.getColumnIndexOrThrow(CONTAINER));
                item.screenId = c.getLong(c.getColumnIndexOrThrow(SCREEN));
                item.cellX = c.getInt(c.getColumnIndexOrThrow(CELL_X));
                item.cellY = c.getInt(c.getColumnIndexOrThrow(CELL_Y));
                item.spanX = c.getInt(c.getColumnIndexOrThrow(SPAN_X));
                item.spanY = c.getInt(c.getColumnIndexOrThrow(SPAN_Y));
                items.add(item);
            }
        } finally {
            // Also runs when a row is skipped or a getter throws, e.g. getColumnIndexOrThrow on a
            // missing column.
            c.close();
        }
        return items;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // File launcher.db, schema version 1; onCreate runs only when the file has no schema
            // yet.
            super(context, "launcher.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + ITEM_TYPE + " INTEGER, "
                    + CONTAINER + " INTEGER, " + SCREEN + " INTEGER, " + CELL_X + " INTEGER, " + CELL_Y + " INTEGER, "
                    + SPAN_X + " INTEGER, " + SPAN_Y + " INTEGER, " + INTENT + " TEXT, " + APPWIDGET_ID + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
