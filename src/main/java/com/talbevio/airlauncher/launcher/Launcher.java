package com.talbevio.airlauncher.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.EventSender;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.launcher.compat.AppWidgetManagerCompat;
import com.talbevio.airlauncher.setup.SetupLogic;
import com.talbevio.airlauncher.wallpapers.WallpaperHelper;
import com.talbevio.airlauncher.wallpapers.WallpaperService;

/**
 * The home screen: the workspace screens and the hotseat, filled by the first-run setup and read
 * back from LauncherModel on every later start.
 */
public class Launcher extends Activity implements View.OnClickListener {
    static final String TAG = "Launcher";

    private static final int APPWIDGET_HOST_ID = 1024;

    /**
     * Saved by WallpaperHelper as VALUE, read back as values()[VALUE].
     */
    public enum WallpaperType {
        NONE, LIVE, STATIC, USER;

        public final int VALUE = ordinal();
    }

    public static WallpaperType mWallpaperType = WallpaperType.NONE;
    public static int mStaticWallpaper;

    private static Launcher sInstance;

    public AppWidgetManagerCompat mAppWidgetManager;
    private AppWidgetHost mAppWidgetHost;
    private DeviceProfile mDeviceProfile;
    private Workspace mWorkspace;
    private CellLayout mHotseat;
    private SetupLogic mSetupLogic;
    private final PendingAddItemInfo mPendingAddInfo = new PendingAddItemInfo();

    public static Launcher getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        WallpaperHelper.loadWallpaperType();
        startService(new Intent(this, WallpaperService.class));
        startService(new Intent(this, EventSender.class));

        mDeviceProfile = new DeviceProfile(this);
        mAppWidgetManager = new AppWidgetManagerCompat(this);
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        mAppWidgetHost.startListening();

        setContentView(R.layout.launcher);
        mWorkspace = (Workspace) findViewById(R.id.workspace);
        mWorkspace.setup(this);
        mHotseat = (CellLayout) findViewById(R.id.hotseat);
        mHotseat.setGridSize(mDeviceProfile.inv.numColumns, 1);
        bindItems();

        mSetupLogic = new SetupLogic(this);
        if (!mSetupLogic.isSetupComplete()) {
            TrackerHelper.firstLaunch(this);
            // Posted, so that the services started above are created first and WallpaperService
            // receives the wallpaper broadcast of the setup.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mSetupLogic.startSetup();
                }
            });
        }
    }

    private void bindItems() {
        for (ItemInfo item : LauncherModel.loadWorkspace(this)) {
            View view;
            if (item instanceof ShortcutInfo) {
                view = createShortcut(mWorkspace.getScreenWithId(item.screenId), (ShortcutInfo) item);
            } else {
                int appWidgetId = ((LauncherAppWidgetInfo) item).appWidgetId;
                AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                if (info == null) {
                    continue;
                }
                view = mAppWidgetHost.createView(this, appWidgetId, info);
                view.setTag(item);
            }
            mWorkspace.addInScreen(view, item.container, item.screenId, item.cellX, item.cellY, item.spanX,
                    item.spanY, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAppWidgetHost.stopListening();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SetupLogic.STEP_RESTART_WAIT) {
            int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) : -1;
            mSetupLogic.addWidget(appWidgetId, resultCode);
        }
    }

    public void onSetupComplete() {
        TrackerHelper.firstLaunchComplete(this);
    }

    /**
     * Starts the app of a tapped icon.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof ShortcutInfo) {
            startAppActivity(((ShortcutInfo) tag).intent);
        }
    }

    private void startAppActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch " + intent, e);
        }
    }

    public View createShortcut(CellLayout parent, ShortcutInfo info) {
        BubbleTextView favorite = (BubbleTextView) getLayoutInflater().inflate(R.layout.app_icon, parent, false);
        favorite.applyFromShortcutInfo(info);
        favorite.setOnClickListener(this);
        return favorite;
    }

    /**
     * Writes the widget at the place that info names and shows it there. Nothing is dragged in
     * this launcher, so delay is not waited for.
     */
    public void addAppWidgetImpl(int appWidgetId, ItemInfo info, AppWidgetHostView boundWidget,
                                 LauncherAppWidgetProviderInfo appWidgetInfo, int delay) {
        LauncherAppWidgetInfo item = new LauncherAppWidgetInfo(appWidgetId);
        item.spanX = info.spanX;
        item.spanY = info.spanY;
        LauncherModel.addOrMoveItemInDatabase(this, item, info.container, info.screenId, info.cellX, info.cellY);
        AppWidgetHostView view = boundWidget != null ? boundWidget
                : mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
        view.setTag(item);
        mWorkspace.addInScreen(view, item.container, item.screenId, item.cellX, item.cellY, item.spanX,
                item.spanY, false);
    }

    public AppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    public PendingAddItemInfo getPendingAddInfo() {
        return mPendingAddInfo;
    }

    public int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * The id of the screen at that index; screen ids are their indexes.
     */
    public long getStartScreenID(int index) {
        return index;
    }

    public DeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public CellLayout getHotseat() {
        return mHotseat;
    }
}
