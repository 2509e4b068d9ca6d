/*
 * Holds the grid dimensions, read once from resources when built.
 */
package com.talbevio.airlauncher.launcher;

import android.content.Context;

public class DeviceProfile {
    public final InvariantDeviceProfile inv;

    DeviceProfile(Context context) {
        inv = new InvariantDeviceProfile(context);
    }
}
