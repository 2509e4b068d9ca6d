/*
 * A page of the all-apps screen that shows one category's apps in a grid. Callers set the
 * category, apps, grid size, launcher, parent and listener, and then call build(). build() fills
 * an AllAppsPageAdapter with an optional row of the most-used apps and a divider whose title is
 * hidden, then every app in title order, then a bottom spacer as tall as the navigation bar.
 * addApp and removeApp later edit mApps and the adapter together, shifting adapter positions past
 * the recent row while it is shown. filterApp passes search text to the adapter.
 */
package com.talbevio.airlauncher.allapps;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.categories.AppCategory;
import com.talbevio.airlauncher.launcher.AppInfo;
import com.talbevio.airlauncher.launcher.BubbleTextView;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.recent.RecentLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllAppsPage extends FrameLayout {
    public static final String TAG = "AllAppsPage";

    private RecyclerView mRecyclerView;
    private AllAppsPageAdapter mAdapter;

    private AppCategory mCategory;
    private ArrayList<AppInfo> mApps;
    /**
     * Every app in the category, ranked by recent-use count with the highest first. It is taken
     * when build() runs and refreshed by removeApp, and only its first x entries are on screen.
     */
    private ArrayList<RecentApp> mRecentApps;

    /**
     * isRecentEnabled asks for the recent row. isRecentShown records that build() actually added
     * it, which needs at least x apps, and every adapter position offset in addApp and removeApp
     * depends on it.
     */
    private boolean isRecentEnabled;
    private boolean isRecentShown;

    private Launcher mLauncher;
    private AllAppsPagedView mParent;
    private OnPageScrollListener mListener;

    /**
     * x is the grid's column count. It sets the layout manager's span count and the width of the
     * recent row.
     */
    private int x;
    private int y;

    /**
     * Pairs an app with its usage count from RecentLibrary. The adapter binds these as recent
     * icons, and because a RecentApp is not an AppInfo, searches over adapter items by AppInfo
     * pass over it.
     */
    class RecentApp {
        AppInfo info;
        int count;

        public RecentApp(AppInfo info, int count) {
            this.info = info;
            this.count = count;
        }
    }

    public AllAppsPage(Context context) {
        this(context, null);
    }

    public AllAppsPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsPage(Context context, AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The page layout has to be inflated into this frame before the list inside it can be
        // found.
        init();
        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);
    }

    private void init() {
        inflate(getContext(), R.layout.all_apps_page, this);
    }

    public void setCategory(AppCategory category) {
        mCategory = category;
    }

    public AppCategory getCategory() {
        return mCategory;
    }

    public void setRecentEnabled(boolean value) {
        isRecentEnabled = value;
    }

    public void setGridSize(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Works on a copy, so the caller's list is not reordered. Titles are compared with
     * String.compareTo, which compares character codes, so "Zoom" sorts before "camera".
     */
    public void setApps(ArrayList<AppInfo> apps) {
        mApps = new ArrayList<>(apps);
        Collections.sort(mApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo app1, AppInfo app2) {
                return app1.title.toString().compareTo(app2.title.toString());
            }
        });
    }

    public ArrayList<AppInfo> getApps() {
        return mApps;
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setParent(AllAppsPagedView parent) {
        mParent = parent;
    }

    public void setListener(OnPageScrollListener listener) {
        mListener = listener;
    }

    /**
     * Reads the category, apps, grid size, launcher and parent, so those setters must run first.
     * The layout manager is set before the adapter is created because the adapter's constructor
     * casts it to install its span lookup.
     */
    public void build() {
        Log.i(TAG, "build " + mCategory.getId() + " " + mApps.size());
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), x));
        mAdapter = new AllAppsPageAdapter(getContext(), mRecyclerView, mParent, mLauncher, mParent);

        if (isRecentEnabled) {
            mRecentApps = getRecentApps();
            // The row is added only when it can be full. With x = 4 and three apps in the
            // category, neither a recent row nor a divider appears.
            if (mRecentApps.size() >= x) {
                for (int i = 0; i < x; i++) {
                    mAdapter.addItem(mRecentApps.get(i));
                }
                // A section with an empty title is bound with its text hidden, so it acts as a
                // plain full-width divider after the recent row.
                mAdapter.addSection("");
                isRecentShown = true;
            }
        }

        for (int i = 0; i < mApps.size(); i++) {
            mAdapter.addItem(mApps.get(i));
        }

        // Padding at the end of the list keeps the last row clear of the navigation bar.
        if (getNavBarHeight() > 0) mAdapter.addSpace(getNavBarHeight());

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mListener != null) {
                    mListener.onPageScrolled(AllAppsPage.this, dx, dy);
                }
            }
        });

        mRecyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard and takes focus from the search field.
                // Returning false leaves the event to the list, so scrolling still works.
                InputMethodManager imm = (InputMethodManager)mLauncher.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mParent.getSearch().getWindowToken(), 0);
                mParent.getSearch().lostFocus();

                return false;
            }
        });
    }

    /**
     * A count is read for each app in mApps. The sort is stable, so apps with equal counts keep
     * the alphabetical order of mApps. For counts 5 and 2 the comparator gives 2 - 5 = -3, which
     * puts the app with 5 first.
     */
    private ArrayList<RecentApp> getRecentApps() {
        ArrayList<RecentApp> appList = new ArrayList<>();
        for (int i = 0; i < mApps.size(); i++) {
            int count = RecentLibrary.getInstance().getAppRecent(getContext(), mApps.get(i));
            appList.add(new RecentApp(mApps.get(i), count));
        }
        Collections.sort(appList, new Comparator<RecentApp>() {
            @Override
            public int compare(RecentApp app1, RecentApp app2) {
                return app2.count - app1.count;
            }
        });

        return appList;
    }

    public void addApp(AppInfo appInfo) {
        // Apps are matched by package name, so another entry from a package already on the page is
        // ignored.
        if (appInfo == null) return;

        for (AppInfo app : mApps) {
            if (app.componentName.getPackageName()
                    .equals(appInfo.componentName.getPackageName())) {
                return;
            }
        }

        Log.i(TAG, mCategory.getId() + " addApp " + appInfo.componentName.getPackageName());

        // Stops at the first title that compares greater, so ties go after existing entries. With
        // "Camera" and "Maps" present, "Clock" gets index 1.
        int index = 0;
        while (index < mApps.size()
                && appInfo.title.toString().compareTo(mApps.get(index).title.toString()) >= 0) {
            index++;
        }

        // When the title sorts last, the adapter position still lands before the bottom spacer,
        // because the spacer follows every app row.
        if (mApps.size() == index) {
            mApps.add(appInfo);
        } else {
            mApps.add(index, appInfo);
        }

        // While the recent row is shown, adapter positions are shifted by the row plus its divider
        // (x + 1).
        mAdapter.addItem(index + (isRecentShown ? x + 1 : 0), appInfo);
    }

    public void removeApp(String packageName) {
        Log.i(TAG, mCategory.getId() + " removeApp " + packageName);

        // remove from recent usage
        RecentLibrary.getInstance().deleteAppRecent(getContext(), packageName);

        // The app leaves mApps before the ranking is rebuilt, so a refreshed recent row cannot
        // include it.
        for (int i = 0; i < mApps.size(); i++) {
            if (mApps.get(i).componentName.getPackageName().equals(packageName)) {
                mApps.remove(i);
                break;
            }
        }

        if (isRecentShown) {
            int index = -1;
            for (int i = 0; i < x; i++) {
                if (mRecentApps.get(i).info.componentName.getPackageName().equals(packageName)) {
                    index = i;
                    break;
                }
            }

            // Runs only if the package sat in a visible recent slot. Slots from that position on
            // are refilled from the new ranking, so the row stays x wide. With fewer than x apps
            // left, the row and its divider go, as build() would leave them out.
            if (index != -1) {
                mRecentApps = getRecentApps();
                if (mRecentApps.size() < x) {
                    // The bound i <= x removes x + 1 rows from position 0: the recent apps and
                    // then the divider.
                    for (int i = 0; i <= x; i++) {
                        mAdapter.removeItem(0);
                    }
                    isRecentShown = false;
                } else {
                    for (int i = index; i < x; i++) {
                        mAdapter.setItem(i, mRecentApps.get(i));
                    }
                }
            }
        }

        // i counts every adapter row, including the recent row and its divider. Recent entries are
        // RecentApp rather than AppInfo, so the first match is the app's entry in the main grid.
        int i = 0;
        for (Object object : mAdapter.getItems()) {
            if (object instanceof AppInfo &&
                    ((AppInfo)object).componentName.getPackageName().equals(packageName)) {
                mAdapter.removeItem(i);
                break;
            }
            i++;
        }
    }

    public void filterApp(String text) {
        filterApp(text, mApps);
    }

    public void filterApp(String text, ArrayList<AppInfo> apps) {
        mAdapter.filter(text, apps);
    }

    public int getNavBarHeight() {
        // Subtracts the height available to the app from the display's full height. For example,
        // 1920 real and 1794 usable give 126 pixels; the result is 0 when no bar takes space.
        Display display = mLauncher.getWindowManager().getDefaultDisplay();

        Point realPoint = new Point();

        Point point = new Point();
        display.getSize(point);

        display.getRealSize(realPoint);

        return realPoint.y - point.y;
    }

    private boolean isTablet(Context c) {
        // Keeps only the size bits of screenLayout and counts large and xlarge screens as tablets.
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void scrollToTop() {
        mRecyclerView.scrollToPosition(0);
    }

    public void updateBadges() {
        if (mRecyclerView != null && mAdapter != null) {
            // Only holders that are currently bound are redrawn. findViewHolderForAdapterPosition
            // returns null for rows off screen, and those show current state when they are next
            // bound.
            int count = mAdapter.getItemCount();

            for (int i = 0; i < count; i++) {
                if (mAdapter.getItemViewType(i) == AllAppsPageAdapter.TYPE_ITEM) {
                    RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        BubbleTextView icon = (BubbleTextView)((AllAppsPageAdapter.ItemViewHolder) holder).mContent;
                        icon.invalidate();
                    }
                }
            }
        }
    }
}
