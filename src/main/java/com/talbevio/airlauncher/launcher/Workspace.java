package com.talbevio.airlauncher.launcher;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The home screens, one CellLayout each, swiped through as pages. A screen's id is its index.
 */
public class Workspace extends ViewPager {
    private final ArrayList<CellLayout> mScreens = new ArrayList<>();
    private Launcher mLauncher;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagesAdapter(mScreens));
    }

    void setup(Launcher launcher) {
        mLauncher = launcher;
        addScreens(0);
    }

    public CellLayout getScreenWithId(long screenId) {
        return screenId >= 0 && screenId < mScreens.size() ? mScreens.get((int) screenId) : null;
    }

    public int getScreenCount() {
        return mScreens.size();
    }

    private void addScreens(long lastScreenId) {
        while (mScreens.size() <= lastScreenId) {
            CellLayout screen = new CellLayout(getContext());
            screen.setGridSize(mLauncher.getDeviceProfile().inv.numColumns, mLauncher.getDeviceProfile().inv.numRows);
            mScreens.add(screen);
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Puts the view into the hotseat or onto the screen, which is added when missing; insert puts
     * it first among the layout's children.
     */
    public void addInScreen(View child, long container, long screenId, int x, int y, int spanX, int spanY,
                            boolean insert) {
        CellLayout layout;
        if (container == LauncherModel.CONTAINER_HOTSEAT) {
            layout = mLauncher.getHotseat();
        } else {
            addScreens(screenId);
            layout = getScreenWithId(screenId);
        }
        layout.addViewToCellLayout(child, insert ? 0 : -1, x, y, spanX, spanY);
    }
}
