package com.talbevio.airlauncher.allapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.categories.AppCategory;
import com.talbevio.airlauncher.categories.CategoryLibrary;
import com.talbevio.airlauncher.launcher.AppInfo;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.launcher.PagesAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The all-apps drawer: the search field on top, one AllAppsPage per category in the pager and the
 * category bar at the bottom, which follows the pager and hides while a list scrolls down.
 */
public class AllAppsPagedView extends FrameLayout implements OnPageScrollListener, ViewPager.OnPageChangeListener,
        TextWatcher, View.OnTouchListener, View.OnLongClickListener {

    private AllAppsSearch mSearch;
    private AllAppsViewPager mViewPager;
    private AllAppsBottomNavigation mNavigation;
    private final ArrayList<AllAppsPage> mPages = new ArrayList<>();
    private Launcher mLauncher;
    private boolean mIgnorePageListener;

    public AllAppsPagedView(Context context) {
        this(context, null);
    }

    public AllAppsPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSearch = findViewById(R.id.all_apps_search);
        mViewPager = findViewById(R.id.all_apps_pager);
        mNavigation = findViewById(R.id.all_apps_navigation);
        mSearch.setParent(this);
        mNavigation.setParent(this);
        mNavigation.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Builds the pages again from the apps, as CategoryLibrary sorts them, and shows the first.
     */
    public void setApps(Launcher launcher, ArrayList<AppInfo> apps) {
        mLauncher = launcher;
        HashMap<AppCategory, ArrayList<AppInfo>> sortedApps = CategoryLibrary.getInstance().getApps(launcher, apps);
        mPages.clear();
        for (AppCategory category : CategoryLibrary.CATEGORIES) {
            AllAppsPage page = new AllAppsPage(getContext());
            page.setCategory(category);
            page.setApps(sortedApps.get(category));
            page.setGridSize(launcher.getDeviceProfile().inv.numColumns, launcher.getDeviceProfile().inv.numRows);
            page.setLauncher(launcher);
            page.setParent(this);
            page.setListener(this);
            page.setRecentEnabled(category == CategoryLibrary.CATEGORY_ALL);
            page.build();
            mPages.add(page);
        }
        mViewPager.setAdapter(new PagesAdapter(mPages));
        mNavigation.init(new ArrayList<>(Arrays.asList(CategoryLibrary.CATEGORIES)));
        mSearch.setTextChangedListener(this);
    }

    AllAppsPage getPage(AppCategory category) {
        for (AllAppsPage page : mPages) {
            if (page.getCategory().getId().equals(category.getId())) {
                return page;
            }
        }
        return null;
    }

    private static boolean contains(AllAppsPage page, String packageName) {
        for (AppInfo app : page.getApps()) {
            if (app.componentName.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pages change their whole lists, not search results: the results go first, and afterwards
     * afterTextChanged filters the page on show again by the search text.
     */
    private void clearFilters() {
        for (AllAppsPage page : mPages) {
            page.filterApp("");
        }
    }

    /**
     * Puts a new app on the page of all apps and on the page of its category.
     */
    public void addApp(AppInfo app) {
        AppCategory category = CategoryLibrary.getInstance().getAppCategory(getContext(),
                app.componentName.getPackageName());
        clearFilters();
        getPage(CategoryLibrary.CATEGORY_ALL).addApp(app);
        getPage(category != null ? category : CategoryLibrary.CATEGORY_UNSORTED).addApp(app);
        afterTextChanged(mSearch.getTextView().getText());
    }

    public void removeApp(String packageName) {
        clearFilters();
        for (AllAppsPage page : mPages) {
            if (contains(page, packageName)) {
                page.removeApp(packageName);
            }
        }
        afterTextChanged(mSearch.getTextView().getText());
    }

    /**
     * Moves an app from the page of its old category to the page of its new one.
     */
    public void onCategoryChanged(AppInfo app, AppCategory prevCategory, AppCategory newCategory) {
        String packageName = app.componentName.getPackageName();
        clearFilters();
        if (prevCategory != null && contains(getPage(prevCategory), packageName)) {
            getPage(prevCategory).removeApp(packageName);
        }
        if (newCategory != null) {
            getPage(newCategory).addApp(app);
        }
        afterTextChanged(mSearch.getTextView().getText());
    }

    public AllAppsSearch getSearch() {
        return mSearch;
    }

    public void setIgnorePageListener(boolean ignore) {
        mIgnorePageListener = ignore;
    }

    /**
     * A list scrolling down hides the category bar, scrolling up shows it.
     */
    @Override
    public void onPageScrolled(AllAppsPage page, float dx, float dy) {
        if (dy > 0) {
            mNavigation.hide(true, dy);
        } else if (dy < 0) {
            mNavigation.show(true, dy);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!mIgnorePageListener) {
            mNavigation.scroll(mPages.get(position).getCategory(), positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (!mIgnorePageListener) {
            mNavigation.setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Filters the page on show by the search text; the closer shows while there is text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        mPages.get(mViewPager.getCurrentItem()).filterApp(text);
        mSearch.setCloserVisible(!text.isEmpty());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * A long-pressed app goes onto the home screen.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() instanceof AppInfo) {
            mLauncher.addToWorkspace((AppInfo) v.getTag());
            return true;
        }
        return false;
    }
}
