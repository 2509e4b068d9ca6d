/*
 * Checks the wallpaper picker activity and the display density lookup under Robolectric. The first
 * test starts the picker through Host and matches its grid adapter, item by item, against the
 * wallpapers string array. It then taps the second cell and checks three things: the picker
 * finishes, a wallpaper bitmap appears, and the wallpaper preferences record a static wallpaper at
 * index 1. The second test runs with a 420dpi screen and clears DisplayResolver's static mInstance
 * before and after. That way the resolver works out the display afresh under this configuration,
 * and no cached result reaches other tests.
 */
package com.talbevio.airlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.airlauncher.system.graphics.DisplayResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPickerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Host mHost = new Host();

    @Test
    public void theSecondWallpaperTappedBecomesTheStaticWallpaper() throws Exception {
        LauncherWallpaperPickerActivity picker = mHost.start("LauncherWallpaperPickerActivity");
        GridView grid = (GridView) picker.findViewById(R.id.wallpaper_list);
        ListAdapter adapter = grid.getAdapter();
        String[] names = mContext.getResources().getStringArray(R.array.wallpapers);
        assertEquals(names.length, adapter.getCount());
        for (int i = 0; i < names.length; i++) {
            // Each adapter item is the drawable id found by the array's name at the same index, so
            // the grid keeps the array's order.
            assertEquals(mContext.getResources().getIdentifier(names[i], "drawable", mContext.getPackageName()),
                    adapter.getItem(i));
        }

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        // The wallpaper is polled for instead of read at once, since it may be set after
        // performItemClick returns.
        Host.waitFor(() -> mHost.wallpaper() != null);
        assertEquals(0xFF2E5E3A, mHost.wallpaper().getPixel(0, 0));
        assertEquals(Launcher.WallpaperType.STATIC.VALUE, Preferences.getWallpaperHelper(mContext).getInt("WallpaperType", -1));
        // The stored index 1 is the grid position tapped above.
        assertEquals(1, Preferences.getWallpaperHelper(mContext).getInt("StaticWallpaper", -1));
    }

    @Test
    @Config(qualifiers = "w274dp-h488dp-420dpi")
    public void aDenseScreenBetweenTwoBucketsGetsTheDenserOne() {
        ReflectionHelpers.setStaticField(DisplayResolver.class, "mInstance", null);
        try {
            assertEquals("xxhdpi", DisplayResolver.getDisplayInfo(mContext).name);
        } finally {
            ReflectionHelpers.setStaticField(DisplayResolver.class, "mInstance", null);
        }
    }
}
