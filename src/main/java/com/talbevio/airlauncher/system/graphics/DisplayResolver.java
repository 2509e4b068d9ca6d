/*
 * Picks one of five fixed density buckets from the screen's physical size and its actual density,
 * then caches the choice. The static getters share one lazily created instance that keeps the
 * first context passed in. getDisplayInfo runs calcDisplayInfo once. That method walks
 * DEFAULT_SCREENS from largest to smallest and uses the two matchDisplayInfo overloads to choose
 * by height or by density.
 */
package com.talbevio.airlauncher.system.graphics;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Picks the density bucket that best fits the current display
 */
public class DisplayResolver {

    public static final String TAG = "DisplayResolver";

    /**
     * Shared instance created by the first static call; once it exists, later Context arguments
     * are not used.
     */
    static DisplayResolver mInstance;

    /**
     * One bucket: its dpi value, its scale factor and a reference portrait size in pixels.
     */
    public static class DisplayInfo {
        public String name;
        public int densityWidth;
        public int width;
        public int height;
        public float densityMultiplier;

        public DisplayInfo(String name, int dwidth, float densityMult, int width, int height) {
            this.name = name;
            this.densityWidth = dwidth;
            this.densityMultiplier = densityMult;

            this.width = width;
            this.height = height;
        }

        public String toString() {
            return name + ", " + densityWidth + ", " + densityMultiplier + ", w" + width + "px, h" + height + "px";
        }
    }

    /**
     * Ordered by ascending height and density; calcDisplayInfo and matchDisplayInfo(float) rely on
     * this order, and on index i+1 being the next larger bucket.
     */
    final static DisplayInfo DEFAULT_SCREENS[] = {
            new DisplayInfo("mdpi", 160, 1, 360, 640),
            new DisplayInfo("hdpi", 240, 1.5f, 540, 960),
            new DisplayInfo("xhdpi", 320, 2, 720, 1280),
            new DisplayInfo("xxhdpi", 480, 3, 1080, 1920),
            new DisplayInfo("xxxhdpi", 640, 4, 1440, 2560),
    };

    private Context mContext;
    /**
     * Null until calcDisplayInfo runs; after that it is reused for the life of the instance.
     */
    private DisplayInfo mDisplayInfo;

    private DisplayInfo getDisplayInfo() {
        if (mDisplayInfo == null) {
            calcDisplayInfo();
        }
        Log.d(TAG, "getDisplayInfo " + mDisplayInfo.toString());
        return mDisplayInfo;
    }

    private void calcDisplayInfo() {
        Log.d(TAG, "calcDisplayInfo");
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point p = new Point();
        display.getRealSize(p);

        // Normalises to portrait, with width the short side and height the long side, so rotation
        // does not change the result.
        int width  = p.x>p.y? p.y: p.x;
        int height = p.x>p.y? p.x: p.y;

        Log.i(TAG, "calcDisplayInfo w=" + width + " h=" + height);
        // Scans from the largest bucket down and stops at the first whose reference height fits
        // the screen; for example, a 1080x2000 screen skips xxxhdpi (2560) and stops at xxhdpi
        // (1920).
        for (int i=DEFAULT_SCREENS.length-1; i>=0; i--)
        {
            if (height < DEFAULT_SCREENS[i].height) {
                Log.i(TAG, "calcDisplayInfo bad " + DEFAULT_SCREENS[i].toString());
                continue;
            }
            else {
                Log.i(TAG, "calcDisplayInfo check " + DEFAULT_SCREENS[i].toString());
            }

            // No larger bucket exists to compare xxxhdpi against, so it is taken as it is.
            if (i == DEFAULT_SCREENS.length-1) {
                mDisplayInfo = DEFAULT_SCREENS[i];
                break;
            }
            DisplayInfo info = matchDisplayInfo(height, DEFAULT_SCREENS[i], DEFAULT_SCREENS[i+1]);
            // If the bucket chosen by height is less dense than the real density, the density
            // match wins; continuing the example with density 3.5, height gives xxhdpi (3), 3 <
            // 3.5, so matchDisplayInfo(3.5f) yields xxxhdpi.
            if (info.densityMultiplier < getCurrentDensity()) {
                Log.i(TAG, "calcDisplayInfo calc by density");
                mDisplayInfo = matchDisplayInfo(getCurrentDensity());
            } else {
                Log.i(TAG, "calcDisplayInfo calc by height");
                mDisplayInfo = info;
            }
            break;
         }

        // Reached when the screen's long side is under 640px, since every bucket was skipped.
        if (mDisplayInfo == null) {
            mDisplayInfo = DEFAULT_SCREENS[0];
        }

        Log.i(TAG, "calcDisplayInfo final " + mDisplayInfo.toString());
    }

    /**
     * Returns whichever neighbouring bucket has the reference height closer to height, and a tie
     * goes to the larger d2; for example, 800 lies 160 from both 640 and 960, so the result is
     * hdpi.
     */
    private DisplayInfo matchDisplayInfo(int height, DisplayInfo d1, DisplayInfo d2) {
        if (d2.height - height > height - d1.height) {
            return d1;
        } else {
            return d2;
        }
    }

    /**
     * The smallest bucket at least as dense, so a density such as 2.625 gives xxhdpi. Densities
     * above 4 give xxxhdpi.
     */
    private DisplayInfo matchDisplayInfo(float density) {
        for (DisplayInfo displayInfo : DEFAULT_SCREENS) {
            if (displayInfo.densityMultiplier >= density) {
                return displayInfo;
            }
        }
        return DEFAULT_SCREENS[DEFAULT_SCREENS.length - 1];
    }

    public DisplayResolver (Context c) {
        mContext = c;
        mDisplayInfo = null;
    }

    /**
     * Reads the density from the shared instance's context, which once the instance exists is not
     * c.
     */
    public static float getCurrentDensity(Context c) {
        if (mInstance == null)
            mInstance = new DisplayResolver(c);
        return mInstance.getCurrentDensity();
    }

    private float getCurrentDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the cached bucket and computes it only on first use.
     */
    public static DisplayInfo getDisplayInfo(Context c) {
        if (mInstance == null)
            mInstance = new DisplayResolver(c);
        return mInstance.getDisplayInfo();
    }
}
