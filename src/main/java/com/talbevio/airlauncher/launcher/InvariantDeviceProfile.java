/*
 * Reads the grid's column and row counts from integer resources once; the hotseat and drawer pages
 * take their sizes from them.
 */
package com.talbevio.airlauncher.launcher;

import android.content.Context;

import com.talbevio.airlauncher.R;

/**
 * The workspace grid.
 */
public class InvariantDeviceProfile {
    public final int numColumns;
    public final int numRows;

    InvariantDeviceProfile(Context context) {
        numColumns = context.getResources().getInteger(R.integer.grid_columns);
        numRows = context.getResources().getInteger(R.integer.grid_rows);
    }
}
