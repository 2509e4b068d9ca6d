/*
 * Tests CategoryLibrary and CategorySorter. sortApps first puts each app in UNSORTED and then
 * moves it to its category, reporting every move to the listener; a category already stored in the
 * preferences survives a later sort. The sort helper runs a CategorySorter and waits for its
 * single callback. withResources wraps the app context so a test can switch
 * R.bool.use_local_sorting and swap the raw package base for a zip built in memory. With local
 * sorting off, the sorter asks the server from Host.startServer, and with no server running it
 * reports null.
 */
package com.talbevio.airlauncher.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.at.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sortAppsStoresTheLocalBaseCategories() throws Exception {
        final List<String> changes = new ArrayList<>();
        CategoryLibrary library = CategoryLibrary.getInstance();
        library.setCategoryListener(new CategoryLibrary.CategoryListener() {
            @Override
            public void onCategoryChanged(String packageName, AppCategory prev, AppCategory next) {
                synchronized (changes) {
                    // The callback can run on another thread, so the list is written and read
                    // under its own lock.
                    changes.add(packageName + ":" + (prev == null ? null : prev.getId()) + ">" + next.getId());
                }
            }
        });
        library.sortApps(mContext, new ArrayList<>(Arrays.asList("com.whatsapp", "com.mojang.minecraftpe",
                "com.spotify.music", "com.android.chrome", "com.booking.android", "com.zeptolab.ctr.ads")));

        Host.waitFor(() -> {
            synchronized (changes) {
                // Six packages give twelve changes: each one goes from null to UNSORTED and then
                // to its category.
                return changes.size() == 12;
            }
        });
        assertEquals(CategoryLibrary.CATEGORY_SOCIAL, library.getAppCategory(mContext, "com.whatsapp"));
        assertEquals(CategoryLibrary.CATEGORY_GAMES, library.getAppCategory(mContext, "com.mojang.minecraftpe"));
        assertEquals(CategoryLibrary.CATEGORY_MEDIA, library.getAppCategory(mContext, "com.spotify.music"));
        assertEquals(CategoryLibrary.CATEGORY_TOOLS, library.getAppCategory(mContext, "com.android.chrome"));
        assertEquals(CategoryLibrary.CATEGORY_OTHER, library.getAppCategory(mContext, "com.booking.android"));
        assertEquals(CategoryLibrary.CATEGORY_GAMES, library.getAppCategory(mContext, "com.zeptolab.ctr.ads"));
        synchronized (changes) {
            assertEquals("com.whatsapp:null>UNSORTED", changes.get(0));
            // WhatsApp's move to SOCIAL must be reported exactly once.
            assertEquals(1, changes.stream().filter(c -> c.equals("com.whatsapp:UNSORTED>SOCIAL")).count());
        }
        // getInstance returns a shared library, so the listener is removed to keep it out of later
        // tests.
        library.setCategoryListener(null);
    }

    @Test
    public void storedCategoriesStayWhenAppsAreSortedAfterARestart() throws Exception {
        // Storing 1 for WhatsApp makes it TOOLS after the sort, although the base puts it in
        // SOCIAL in the first test.
        Preferences.getCategoryLibrary(mContext).edit().putInt("com.whatsapp", 1).commit();
        CategoryLibrary library = new CategoryLibrary();
        library.sortApps(mContext, new ArrayList<>(Arrays.asList("com.whatsapp", "com.spotify.music")));
        // Spotify getting its category shows that the sort has finished.
        Host.waitFor(() -> library.getAppCategory(mContext, "com.spotify.music") == CategoryLibrary.CATEGORY_MEDIA);
        assertEquals(CategoryLibrary.CATEGORY_TOOLS, library.getAppCategory(mContext, "com.whatsapp"));
    }

    @Test
    public void theLocalBaseIsSearchedByWholeNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            names.add("com.example.app" + i);
        }
        // String order puts app1 before app10, app11 and so on, so whole names must be matched.
        // After sorting, index 1 is com.example.app1 and its line is com.example.app12, with code
        // 2, which maps to GAMES. That line must not be read as app12, which has a line of its
        // own.
        Collections.sort(names);
        ByteArrayOutputStream base = new ByteArrayOutputStream();
        Map<AppCategory, ArrayList<String>> expected = new HashMap<>();
        try (ZipOutputStream zip = new ZipOutputStream(base)) {
            zip.putNextEntry(new ZipEntry("apps.txt"));
            for (int i = 0; i < names.size(); i++) {
                // Each line is the name followed directly by a one-digit code from 1 to 4, with no
                // separator.
                zip.write((names.get(i) + (i % 4 + 1) + "\n").getBytes());
                // Code c maps to CATEGORIES_BY_CODE[c - 1], so the expected lists keep the base's
                // line order.
                expected.computeIfAbsent(CATEGORIES_BY_CODE[i % 4], c -> new ArrayList<>()).add(names.get(i));
            }
        }
        assertEquals(expected, sort(withResources(true, base.toByteArray()), names));
    }

    private static final AppCategory[] CATEGORIES_BY_CODE = {CategoryLibrary.CATEGORY_SOCIAL,
            CategoryLibrary.CATEGORY_GAMES, CategoryLibrary.CATEGORY_MEDIA, CategoryLibrary.CATEGORY_TOOLS};

    @Test
    public void theServerSortsWhenLocalSortingIsOff() throws Exception {
        StandInServer server = Host.startServer();
        try {
            Map<AppCategory, ArrayList<String>> result = sort(withResources(false, null),
                    Arrays.asList("com.king.candycrushsaga", "org.example.unknown", "com.twitter.android"));
            assertEquals(Arrays.asList("com.king.candycrushsaga"), result.get(CategoryLibrary.CATEGORY_GAMES));
            assertEquals(Arrays.asList("org.example.unknown"), result.get(CategoryLibrary.CATEGORY_OTHER));
            assertEquals(Arrays.asList("com.twitter.android"), result.get(CategoryLibrary.CATEGORY_SOCIAL));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedServerRequestReportsNull() throws Exception {
        // No server is started here, so the request fails and the callback receives null.
        assertNull(sort(withResources(false, null), Arrays.asList("com.whatsapp")));
    }

    /**
     * What a CategorySorter reports for the packages.
     */
    private static Map<AppCategory, ArrayList<String>> sort(Context context, List<String> packages) throws Exception {
        final List<Map<AppCategory, ArrayList<String>>> result = new ArrayList<>();
        new CategorySorter(context, new ArrayList<>(packages), sorted -> {
            synchronized (result) {
                result.add(sorted);
            }
        }).start();
        Host.waitFor(() -> {
            synchronized (result) {
                return !result.isEmpty();
            }
        });
        // The wait above guarantees the list holds the callback's result.
        return result.get(0);
    }

    /**
     * The app's context with local sorting on or off and, unless null, another zipped package base.
     */
    private Context withResources(final boolean localSorting, final byte[] base) {
        final Resources resources = mContext.getResources();
        // The subclass shares the real assets, metrics and configuration; getBoolean for other ids
        // passes through. When base is set, every openRawResource call returns the zip, whatever
        // the id.
        final Resources changed = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.use_local_sorting ? localSorting : resources.getBoolean(id);
            }

            @Override
            public InputStream openRawResource(int id) {
                return base != null ? new ByteArrayInputStream(base) : resources.openRawResource(id);
            }
        };
        // Only getResources is overridden, so CategorySorter sees the changed resources while
        // everything else comes from the app context.
        return new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                return changed;
            }
        };
    }
}
