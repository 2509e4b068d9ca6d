/*
 * Builds the home screen on creation: services start, the grid profile and widget host come up,
 * the hotseat gets its drawer button, saved items are bound from LauncherModel, and the drawer
 * lists every launcher activity. Package broadcasts and CategoryLibrary callbacks keep mApps and
 * the drawer in step afterwards. On first run, SetupLogic starts only after onCreate returns, and
 * widget results from setup come back through onActivityResult. The most recently created instance
 * is published through getInstance until it is destroyed.
 */
package com.talbevio.airlauncher.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.allapps.AllAppsPagedView;
import com.talbevio.airlauncher.analytics.EventSender;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.categories.AppCategory;
import com.talbevio.airlauncher.categories.CategoryLibrary;
import com.talbevio.airlauncher.launcher.compat.AppWidgetManagerCompat;
import com.talbevio.airlauncher.launcher.compat.LauncherActivityInfoCompat;
import com.talbevio.airlauncher.recent.RecentLibrary;
import com.talbevio.airlauncher.setup.SetupLogic;
import com.talbevio.airlauncher.wallpapers.WallpaperHelper;
import com.talbevio.airlauncher.wallpapers.WallpaperService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The home screen: the workspace screens and the hotseat, filled by the first-run setup and read
 * back from LauncherModel on every later start, and the all-apps drawer.
 */
public class Launcher extends Activity implements View.OnClickListener, CategoryLibrary.CategoryListener {
    static final String TAG = "Launcher";

    /**
     * The host id under which the system tracks this launcher's widgets; it must stay the same
     * between starts.
     */
    private static final int APPWIDGET_HOST_ID = 1024;

    /**
     * Saved by WallpaperHelper as VALUE, read back as values()[VALUE].
     */
    public enum WallpaperType {
        NONE, LIVE, STATIC, USER;

        /**
         * Based on the ordinal, so reordering the constants changes what saved values mean: NONE
         * is 0, STATIC is 2.
         */
        public final int VALUE = ordinal();
    }

    /**
     * Static, so this wallpaper state belongs to the process and outlives a recreated activity.
     */
    public static WallpaperType mWallpaperType = WallpaperType.NONE;
    public static int mStaticWallpaper;

    /**
     * The most recently created Launcher, read by getInstance from outside the activity.
     */
    private static Launcher sInstance;

    public AppWidgetManagerCompat mAppWidgetManager;
    private AppWidgetHost mAppWidgetHost;
    private DeviceProfile mDeviceProfile;
    private Workspace mWorkspace;
    private CellLayout mHotseat;
    private SetupLogic mSetupLogic;
    /**
     * One instance for the activity's whole life; callers of getPendingAddInfo all share it.
     */
    private final PendingAddItemInfo mPendingAddInfo = new PendingAddItemInfo();
    private AllAppsPagedView mAppsView;
    private View mAllAppsButton;
    /**
     * Every launchable activity the drawer knows; the drawer is built from it, and
     * onCategoryChanged finds apps by package in it.
     */
    private final ArrayList<AppInfo> mApps = new ArrayList<>();

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updating an installed package sends removed, then added, both with EXTRA_REPLACING;
            // skipping them leaves the drawer entries in place.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // The filter's scheme is package, so the part after "package:" is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                removeApps(packageName);
            } else {
                // Only ACTION_PACKAGE_ADDED gets here, since the filter lists just the two
                // actions.
                addApps(packageName);
            }
        }
    };

    public static Launcher getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the services start and setup runs, so getInstance is non-null for everything
        // below on this thread.
        sInstance = this;
        WallpaperHelper.loadWallpaperType();
        startService(new Intent(this, WallpaperService.class));
        startService(new Intent(this, EventSender.class));

        mDeviceProfile = new DeviceProfile(this);
        mAppWidgetManager = new AppWidgetManagerCompat(this);
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        // Listening starts here and stops in onDestroy.
        mAppWidgetHost.startListening();

        setContentView(R.layout.launcher);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.setup(this);
        mHotseat = findViewById(R.id.hotseat);
        // The hotseat is one row, with as many cells as the workspace has columns.
        mHotseat.setGridSize(mDeviceProfile.inv.numColumns, 1);
        mAllAppsButton = getLayoutInflater().inflate(R.layout.all_apps_button, mHotseat, false);
        mAllAppsButton.setOnClickListener(this);
        // The drawer button takes the middle column: with 5 columns 5 / 2 = 2, the third cell;
        // with 4 it is cell 2 of 0..3, right of centre.
        mHotseat.addViewToCellLayout(mAllAppsButton, -1, mDeviceProfile.inv.numColumns / 2, 0, 1, 1);
        // bindItems needs the workspace, widget manager and widget host created above.
        bindItems();
        bindAllApps();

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
        // Any item that is not a ShortcutInfo is cast to LauncherAppWidgetInfo.
        for (ItemInfo item : LauncherModel.loadWorkspace(this)) {
            View view;
            if (item instanceof ShortcutInfo) {
                view = createShortcut(mWorkspace.getScreenWithId(item.screenId), (ShortcutInfo) item);
            } else {
                int appWidgetId = ((LauncherAppWidgetInfo) item).appWidgetId;
                AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                // A widget with no provider info is skipped here; it is not removed from the
                // database.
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

    /**
     * Lists the launchable apps in the drawer, sorts those without a category and follows
     * installed and removed packages.
     */
    private void bindAllApps() {
        ArrayList<String> packageNames = new ArrayList<>();
        // One AppInfo for each MAIN/LAUNCHER activity, so a package with two launcher activities
        // has two entries, and its name appears twice in packageNames.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            AppInfo app = new AppInfo(LauncherActivityInfoCompat.fromResolveInfo(info, this));
            mApps.add(app);
            packageNames.add(app.componentName.getPackageName());
        }
        mAppsView = findViewById(R.id.apps_view);
        mAppsView.setApps(this, mApps);
        // The listener is set before sortApps, so category changes from this sort reach the
        // drawer.
        CategoryLibrary.getInstance().setCategoryListener(this);
        CategoryLibrary.getInstance().sortApps(this, packageNames);

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Registered here and unregistered in onDestroy.
        registerReceiver(mPackageReceiver, filter);
    }

    private void addApps(String packageName) {
        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), 0)) {
            AppInfo app = new AppInfo(LauncherActivityInfoCompat.fromResolveInfo(info, this));
            mApps.add(app);
            mAppsView.addApp(app);
        }
        // The package is sorted after its entries are in the drawer; a category found for it moves
        // them through onCategoryChanged.
        CategoryLibrary.getInstance().sortApps(this, new ArrayList<>(Collections.singletonList(packageName)));
    }

    private void removeApps(String packageName) {
        // Removal goes through the iterator, since removing inside a for-each throws
        // ConcurrentModificationException; all entries of the package go.
        for (Iterator<AppInfo> it = mApps.iterator(); it.hasNext(); ) {
            if (it.next().componentName.getPackageName().equals(packageName)) {
                it.remove();
            }
        }
        mAppsView.removeApp(packageName);
    }

    /**
     * Told by CategoryLibrary, on any thread; the drawer follows on the main thread.
     */
    @Override
    public void onCategoryChanged(final String packageName, final AppCategory prevCategory,
                                  final AppCategory newCategory) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each entry of the package moves, one call per launcher activity.
                for (AppInfo app : mApps) {
                    if (app.componentName.getPackageName().equals(packageName)) {
                        mAppsView.onCategoryChanged(app, prevCategory, newCategory);
                    }
                }
            }
        });
    }

    public void showAllApps() {
        // Each opening rebuilds every page from mApps, so the drawer matches this list.
        mAppsView.setApps(this, mApps);
        mAppsView.setVisibility(View.VISIBLE);
    }

    public void hideAllApps() {
        mAppsView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back only closes the drawer; super is not called, so Back never leaves the home screen.
        if (mAppsView.getVisibility() == View.VISIBLE) {
            hideAllApps();
        }
    }

    /**
     * Puts the app on the first free cell of the screen on show.
     */
    public void addToWorkspace(AppInfo app) {
        // Screen ids equal page indexes (see getStartScreenID), so the pager's current item serves
        // as the screen id.
        long screenId = mWorkspace.getCurrentItem();
        CellLayout layout = mWorkspace.getScreenWithId(screenId);
        int[] cell = layout.findVacantCell();
        // On a full screen the add ends with a log line, and the drawer stays open.
        if (cell == null) {
            Log.d(TAG, "No room on screen " + screenId);
            return;
        }
        ShortcutInfo info = app.makeShortcut();
        View view = createShortcut(layout, info);
        // The row is written first, then the view is added at the same screen and cell.
        LauncherModel.addOrMoveItemInDatabase(this, info, LauncherModel.CONTAINER_DESKTOP, screenId, cell[0], cell[1]);
        mWorkspace.addInScreen(view, LauncherModel.CONTAINER_DESKTOP, screenId, cell[0], cell[1], 1, 1, false);
        hideAllApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration and listening from onCreate.
        unregisterReceiver(mPackageReceiver);
        mAppWidgetHost.stopListening();
        // Only the published instance clears the library listener, so destroying an older activity
        // leaves a newer one's listener in place.
        if (sInstance == this) {
            CategoryLibrary.getInstance().setCategoryListener(null);
            sInstance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the setup's request code are handled; others are ignored.
        if (requestCode == SetupLogic.STEP_RESTART_WAIT) {
            // With no data intent or no id extra, -1 is passed on along with the result code.
            int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) : -1;
            mSetupLogic.addWidget(appWidgetId, resultCode);
        }
    }

    public void onSetupComplete() {
        TrackerHelper.firstLaunchComplete(this);
    }

    /**
     * Starts the app of a tapped icon, or opens the drawer.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The drawer button is checked first, by identity, before any tag.
        if (v == mAllAppsButton) {
            showAllApps();
        } else if (tag instanceof ShortcutInfo) {
            // Workspace shortcuts and drawer icons both start through their stored launch intent.
            startAppActivity(((ShortcutInfo) tag).intent);
        } else if (tag instanceof AppInfo) {
            startAppActivity(((AppInfo) tag).intent);
        }
    }

    /**
     * Each start counts for the drawer's recent row.
     */
    private void startAppActivity(Intent intent) {
        try {
            startActivity(intent);
            // Recorded only once startActivity returns without throwing, so a failed launch is not
            // counted; the package comes from the intent's component.
            RecentLibrary.getInstance().addAppRecent(this, intent.getComponent().getPackageName());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch " + intent, e);
        }
    }

    public View createShortcut(CellLayout parent, ShortcutInfo info) {
        // Inflated with the target layout as parent, for its layout params, but not attached; the
        // caller adds it through addInScreen.
        BubbleTextView favorite = (BubbleTextView) getLayoutInflater().inflate(R.layout.app_icon, parent, false);
        favorite.applyFromShortcutInfo(info);
        // Taps come back to onClick, which launches by the ShortcutInfo tag.
        favorite.setOnClickListener(this);
        return favorite;
    }

    /**
     * Writes the widget at the place that info names and shows it there. Nothing is dragged in
     * this launcher, so delay is not waited for.
     */
    public void addAppWidgetImpl(int appWidgetId, ItemInfo info, AppWidgetHostView boundWidget,
                                 LauncherAppWidgetProviderInfo appWidgetInfo, int delay) {
        // Only the span is copied from info; the place goes to the database write as arguments.
        LauncherAppWidgetInfo item = new LauncherAppWidgetInfo(appWidgetId);
        item.spanX = info.spanX;
        item.spanY = info.spanY;
        LauncherModel.addOrMoveItemInDatabase(this, item, info.container, info.screenId, info.cellX, info.cellY);
        // An already-bound view is reused; otherwise the host builds one from the provider info.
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

    public AllAppsPagedView getAppsView() {
        return mAppsView;
    }
}
