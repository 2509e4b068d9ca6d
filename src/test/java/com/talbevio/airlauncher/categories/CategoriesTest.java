package com.talbevio.airlauncher.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.R;
import com.talbevio.at.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
                    changes.add(packageName + ":" + (prev == null ? null : prev.getId()) + ">" + next.getId());
                }
            }
        });
        library.sortApps(mContext, new ArrayList<>(Arrays.asList("com.whatsapp", "com.mojang.minecraftpe",
                "com.spotify.music", "com.android.chrome", "org.example.notinbase", "com.zeptolab.ctr.ads")));

        Host.waitFor(() -> {
            synchronized (changes) {
                return changes.size() == 12;
            }
        });
        assertEquals(CategoryLibrary.CATEGORY_SOCIAL, library.getAppCategory(mContext, "com.whatsapp"));
        assertEquals(CategoryLibrary.CATEGORY_GAMES, library.getAppCategory(mContext, "com.mojang.minecraftpe"));
        assertEquals(CategoryLibrary.CATEGORY_MEDIA, library.getAppCategory(mContext, "com.spotify.music"));
        assertEquals(CategoryLibrary.CATEGORY_TOOLS, library.getAppCategory(mContext, "com.android.chrome"));
        assertEquals(CategoryLibrary.CATEGORY_OTHER, library.getAppCategory(mContext, "org.example.notinbase"));
        assertEquals(CategoryLibrary.CATEGORY_GAMES, library.getAppCategory(mContext, "com.zeptolab.ctr.ads"));
        synchronized (changes) {
            assertEquals("com.whatsapp:null>UNSORTED", changes.get(0));
            assertEquals(1, changes.stream().filter(c -> c.equals("com.whatsapp:UNSORTED>SOCIAL")).count());
        }
        library.setCategoryListener(null);
    }

    @Test
    public void theServerSortsWhenLocalSortingIsOff() throws Exception {
        StandInServer server = Host.startServer();
        try {
            final Map<AppCategory, ArrayList<String>> result = new HashMap<>();
            new CategorySorter(withoutLocalSorting(), new ArrayList<>(Arrays.asList(
                    "com.king.candycrushsaga", "org.example.unknown", "com.twitter.android")),
                    sorted -> {
                        synchronized (result) {
                            result.putAll(sorted);
                        }
                    }).start();
            Host.waitFor(() -> {
                synchronized (result) {
                    return !result.isEmpty();
                }
            });
            assertEquals(Arrays.asList("com.king.candycrushsaga"), result.get(CategoryLibrary.CATEGORY_GAMES));
            assertEquals(Arrays.asList("org.example.unknown"), result.get(CategoryLibrary.CATEGORY_OTHER));
            assertEquals(Arrays.asList("com.twitter.android"), result.get(CategoryLibrary.CATEGORY_SOCIAL));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedServerRequestReportsNull() throws Exception {
        final List<Object> result = new ArrayList<>();
        new CategorySorter(withoutLocalSorting(), new ArrayList<>(Arrays.asList("com.whatsapp")),
                sorted -> {
                    synchronized (result) {
                        result.add(sorted);
                    }
                }).start();
        Host.waitFor(() -> {
            synchronized (result) {
                return !result.isEmpty();
            }
        });
        assertNull(result.get(0));
    }

    private Context withoutLocalSorting() {
        final Resources resources = mContext.getResources();
        final Resources changed = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.use_local_sorting && resources.getBoolean(id);
            }
        };
        return new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                return changed;
            }
        };
    }
}
