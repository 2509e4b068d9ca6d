/*
 * Keeps each package's category in a memory cache backed by a SharedPreferences file, where it is
 * stored as the category's index in CATEGORIES. Reads go through the cache first and fall back to
 * the file. Writes go to the file, drop the cache entry and notify the one registered listener.
 * sortApps stores new packages as UNSORTED and starts a CategorySorter whose result is written
 * back through setAppCategory, and getApps groups launcher apps by the stored categories. One
 * shared instance is reached through getInstance.
 */
package com.talbevio.airlauncher.categories;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.launcher.AppInfo;
import com.talbevio.airlauncher.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryLibrary {

    private static final Object sLock = new Object();

    public static final AppCategory CATEGORY_ALL = new AppCategory("ALL", R.string.category_all);
    public static final AppCategory CATEGORY_TOOLS = new AppCategory("TOOLS", R.string.category_tools);
    public static final AppCategory CATEGORY_SOCIAL = new AppCategory("SOCIAL", R.string.category_social);
    public static final AppCategory CATEGORY_GAMES = new AppCategory("GAMES", R.string.category_games);
    public static final AppCategory CATEGORY_MEDIA = new AppCategory("MEDIA", R.string.category_media);
    public static final AppCategory CATEGORY_OTHER = new AppCategory("OTHER", R.string.category_other);
    public static final AppCategory CATEGORY_UNSORTED = new AppCategory("UNSORTED", R.string.category_unsorted);

    /**
     * Stored values are positions in this array, so reordering it changes what every saved entry
     * means; for example GAMES is stored as 3.
     */
    public static final AppCategory[] CATEGORIES = new AppCategory[] {
            CATEGORY_ALL,
            CATEGORY_TOOLS,
            CATEGORY_SOCIAL,
            CATEGORY_GAMES,
            CATEGORY_MEDIA,
            CATEGORY_OTHER,
            CATEGORY_UNSORTED
    };

    private static CategoryLibrary mInstance = new CategoryLibrary();

    public static CategoryLibrary getInstance() {
        return mInstance;
    }

    /**
     * Cache of package name to category; only non-null results are kept, and an entry is dropped
     * on change so the next read reloads it from the file.
     */
    private HashMap<String, AppCategory> apps = new HashMap<>();
    /**
     * Packages with a sort request in flight, so repeated sortApps calls do not send them twice.
     */
    private ArrayList<String> sortingApps = new ArrayList<>();

    private CategoryListener listener;

    public AppCategory getAppCategory(Context context, String packageName) {
        AppCategory category = apps.get(packageName);
        if (category == null) {
            SharedPreferences categoryLibrary = Preferences.getCategoryLibrary(context);
            // An absent key gives -1, and any index outside CATEGORIES gives null, which is not
            // cached, so the file is read again on the next call.
            int value = categoryLibrary.getInt(packageName, -1);

            category = getAppCategory(value);

            //Put value to memory
            if (category != null) {
                apps.put(packageName, category);
            }
        }
        return category;
    }

    private AppCategory getAppCategory(int categoryIndex) {
        if (categoryIndex >= 0 && categoryIndex <= CATEGORIES.length - 1) {
            return CATEGORIES[categoryIndex];
        }
        return null;
    }

    /**
     * Matches by id, not identity; a null or unknown category gives -1, which getAppCategory later
     * reads back as null.
     */
    private int getCategoryIndex(AppCategory category) {
        if (category != null) {
            for (int i = 0; i < CATEGORIES.length; i++) {
                if (CATEGORIES[i].getId().equals(category.getId())) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    public void setAppCategory(final Context context, ArrayList<String> packages, AppCategory category) {
        // Guards the file writes, since sort results may call this from another thread.
        synchronized (sLock) {
            if (packages != null) {
                for (String packageName : packages) {
                    AppCategory prevCategory = getAppCategory(context, packageName);

                    SharedPreferences categoryLibrary = Preferences.getCategoryLibrary(context);
                    SharedPreferences.Editor editor = categoryLibrary.edit();

                    // Only a changed package is written and reported, and a package with no
                    // category yet always counts as changed. A null category removes the stored
                    // entry, and a null list does nothing, which covers categories missing from a
                    // sorter result.
                    if (prevCategory == null || category == null || !prevCategory.getId().equals(category.getId())) {
                        //Clear memory
                        if (prevCategory != null) {
                            apps.remove(packageName);
                        }

                        if (category != null) {
                            editor.putInt(packageName, getCategoryIndex(category));
                        } else {
                            editor.remove(packageName);
                        }

                        editor.apply();
                        editor.commit();

                        if (listener != null) {
                            listener.onCategoryChanged(packageName, prevCategory, category);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every category gets a list, so the add below never finds null. The keys are the CATEGORIES
     * instances themselves, and AppCategory does not override equals, so lookups must use those
     * constants.
     */
    public HashMap<AppCategory, ArrayList<AppInfo>> getApps(Context context, ArrayList<AppInfo> appInfos) {
        HashMap<AppCategory, ArrayList<AppInfo>> sortedApps = new HashMap<>();

        for (AppCategory category : CATEGORIES) {
            sortedApps.put(category, new ArrayList<AppInfo>());
        }

        for (AppInfo appInfo : appInfos) {
            AppCategory appInfoCategory = getAppCategory(context, appInfo.componentName.getPackageName());
            if (appInfoCategory == null) {
                appInfoCategory = CATEGORY_UNSORTED;
            }

            // An app stored under ALL is added to a list that is then replaced by the caller's own
            // appInfos list, which holds every app anyway.
            sortedApps.get(appInfoCategory).add(appInfo);
        }

        //All
        sortedApps.put(CATEGORY_ALL, appInfos);

        return sortedApps;
    }

    public void sortApps(final Context context, final ArrayList<String> packageNames) {
        // Removes from the caller's list, in place, every package already in flight or already
        // sorted. Example: with [a, b, c], b in flight and c stored as GAMES, only a is marked
        // UNSORTED and sent.
        packageNames.removeAll(sortingApps);
        packageNames.removeAll(getSortedApps(context));
        sortingApps.addAll(packageNames);

        if (packageNames.size() != 0) {
            // The packages stay stored as UNSORTED until the lookup answers, and they keep that
            // category if it fails.
            setAppCategory(context, packageNames, CategoryLibrary.CATEGORY_UNSORTED);
            CategorySorter categorySorter = new CategorySorter(context, packageNames, new CategorySorter.OnSortedListener() {
                @Override
                public void onSorted(HashMap<AppCategory, ArrayList<String>> sortedApps) {
                    // Runs on success and on failure, so a failed package can be sent again by a
                    // later sortApps call.
                    sortingApps.removeAll(packageNames);

                    if (sortedApps != null) {
                        for (AppCategory category : CATEGORIES) {
                            ArrayList<String> categoryApps = sortedApps.get(category);
                            setAppCategory(context, categoryApps, category);
                        }
                    }
                }
            });
            categorySorter.start();
        }
    }

    /**
     * Loads every stored entry into the cache first, so packages sorted before a restart or set
     * by hand count too.
     */
    public ArrayList<String> getSortedApps(Context context) {
        for (String app : Preferences.getCategoryLibrary(context).getAll().keySet()) {
            getAppCategory(context, app);
        }
        ArrayList<String> packageNames = new ArrayList<>();
        for (String app : apps.keySet()) {
            // UNSORTED and ALL both count as not sorted, so such packages are sent again by
            // sortApps.
            if (!apps.get(app).getId().equals(CATEGORY_UNSORTED.getId())
                    && !apps.get(app).getId().equals(CATEGORY_ALL.getId())) {
                packageNames.add(app);
            }
        }
        return packageNames;
    }

    public static AppCategory getCategory(String categoryFromService) {
        AppCategory category;

        // Lowercased first, so "Games" and "GAMES" both give GAMES; any other value, including one
        // naming UNSORTED or ALL, gives OTHER.
        categoryFromService = categoryFromService.toLowerCase();
        if (categoryFromService.equals("tools")) {
            category = CategoryLibrary.CATEGORY_TOOLS;
        } else if (categoryFromService.equals("games")) {
            category = CategoryLibrary.CATEGORY_GAMES;
        } else if (categoryFromService.equals("social")) {
            category = CategoryLibrary.CATEGORY_SOCIAL;
        } else if (categoryFromService.equals("media")) {
            category = CategoryLibrary.CATEGORY_MEDIA;
        } else {
            category = CategoryLibrary.CATEGORY_OTHER;
        }

        return category;
    }

    public void setCategoryListener(CategoryListener listener) {
        this.listener = listener;
    }

    public interface CategoryListener {
        void onCategoryChanged(String packageName, AppCategory prevCategory, AppCategory newCategory);
    }
}
