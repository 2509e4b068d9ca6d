/*
 * Drives the launcher's app drawer under Robolectric through Host, whose APPS table lists
 * installed apps as package, activity and title. Helpers turn adapter items into titles,
 * unwrapping recent-app entries and keeping null items as null. Another helper opens the drawer by
 * clicking the all-apps button. The tests cover how the All page and the category pages are
 * ordered, launching an app and dragging it to the workspace, and the slide animations of the
 * category bar and the search bar. They also cover search filtering with its store link, and how
 * installed and removed packages reach the pages and the recent row. tearDown clears the static
 * analytics fields that one test fills with mocks.
 */
package com.talbevio.airlauncher.allapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.categories.AppCategory;
import com.talbevio.airlauncher.categories.CategoryLibrary;
import com.talbevio.airlauncher.launcher.AppInfo;
import com.talbevio.airlauncher.launcher.CellLayout;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.launcher.LauncherModel;
import com.talbevio.airlauncher.launcher.ShortcutInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllAppsTest {

    private final Host mHost = new Host();

    @After
    public void tearDown() {
        TrackerHelper.mTracker = null;
        TrackerHelper.mFirebaseAnalytics = null;
    }

    /**
     * Null items, such as the gap after the recent row in the expected lists, come out as null
     * titles; a non-null item that is neither RecentApp nor AppInfo would fail the cast.
     */
    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) {
            AppInfo app = item instanceof AllAppsPage.RecentApp ? ((AllAppsPage.RecentApp) item).info : (AppInfo) item;
            titles.add(app == null ? null : app.title.toString());
        }
        return titles;
    }

    private static List<String> titles(AllAppsPagedView apps, AppCategory category) {
        return titles(apps.getPage(category).getApps());
    }

    /**
     * Reads what the page's RecyclerView shows, including the recent row, gaps and search rows,
     * unlike getApps, which titles(apps, category) uses.
     */
    private static List<Object> items(AllAppsPage page) {
        return ((AllAppsPageAdapter) page.getRecyclerView().getAdapter()).getItems();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so
     * callers only ask for positions that are laid out.
     */
    private static View itemView(AllAppsPage page, int position) {
        return page.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Every caller reads pages right after this, so Host.idle runs before the drawer is returned.
     */
    private static AllAppsPagedView openDrawer(Launcher launcher) {
        launcher.findViewById(R.id.all_apps_button).performClick();
        Host.idle();
        return launcher.getAppsView();
    }

    @Test
    public void theDrawerListsEachCategoryInTitleOrderAfterTheMostStartedApps() throws Exception {
        Launcher launcher = mHost.start("launcher.Launcher");
        CellLayout screen = launcher.getWorkspace().getScreenWithId(0);
        // Two starts from cell (1,4) and one from (0,3) decide the head of the recent row checked
        // below: the twice-started app comes first. The two slots left are filled by the first
        // titles in alphabetical order that are not already in the row.
        screen.getChildAt(1, 4).performClick();
        screen.getChildAt(1, 4).performClick();
        screen.getChildAt(0, 3).performClick();
        // An empty UNSORTED page shows that every app has a category before the category pages are
        // compared.
        Host.waitFor(() -> titles(launcher.getAppsView(), CategoryLibrary.CATEGORY_UNSORTED).isEmpty());

        AllAppsPagedView apps = openDrawer(launcher);
        AllAppsPage all = apps.getPage(CategoryLibrary.CATEGORY_ALL);
        List<Object> items = items(all);
        // Indexes 0 to 3 are the recent row, 4 is the null gap, and 5 to 15 are the alphabetical
        // list, so position 15 is the last app used for the click and long click below.
        assertEquals(Arrays.asList("Spotify", "Chrome", "Air Launcher", "Calculator", null, "Air Launcher",
                "Calculator", "Chrome", "Clock", "Gmail", "Messages", "Minecraft", "Phone", "Spotify",
                "WhatsApp", "Wikipedia"), titles(items.subList(0, 16)));
        assertEquals(Arrays.asList("Calculator", "Chrome", "Clock", "Gmail"),
                titles(apps, CategoryLibrary.CATEGORY_TOOLS));
        assertEquals(Arrays.asList("Spotify"), titles(apps, CategoryLibrary.CATEGORY_MEDIA));

        // Clearing the recorded starts makes getNextStartedActivity return the start from this
        // click, not one from the cell clicks above.
        shadowOf(launcher).clearNextStartedActivities();
        itemView(all, 15).performClick();
        assertEquals("org.wikipedia", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());

        int onScreen = screen.getChildCount();
        // A long click hides the drawer and adds a shortcut to screen 0 as its next child.
        // loadWorkspace then reads that shortcut back with screenId 0, so it is stored as well as
        // shown.
        itemView(all, 15).performLongClick();
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(onScreen + 1, screen.getChildCount());
        assertEquals("Wikipedia", ((TextView) screen.getChildAt(onScreen)).getText().toString());
        assertTrue(LauncherModel.loadWorkspace(launcher).stream().anyMatch(item -> item instanceof ShortcutInfo
                && ((ShortcutInfo) item).title.toString().equals("Wikipedia") && item.screenId == 0));

        openDrawer(launcher);
        // Back closes a drawer that was just reopened.
        launcher.onBackPressed();
        assertEquals(View.GONE, apps.getVisibility());
    }

    /**
     * Runs the view's current animation straight to its end and returns the final Y translation
     * from its matrix. The animation is started at time 0 and sampled at time equal to its
     * duration, so the test needs no waiting. The view must have an animation set, or the first
     * call fails on null.
     */
    private static float endTranslationY(View view) {
        Animation animation = view.getAnimation();
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(animation.getDuration(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theCategoryBarFollowsThePagesAndHidesWhileTheListScrollsDown() throws Exception {
        Launcher launcher = mHost.start("launcher.Launcher");
        AllAppsPagedView apps = openDrawer(launcher);
        AllAppsViewPager pager = (AllAppsViewPager) apps.findViewById(R.id.all_apps_pager);
        AllAppsBottomNavigation bar = (AllAppsBottomNavigation) apps.findViewById(R.id.all_apps_navigation);
        ViewGroup columns = (ViewGroup) bar.getChildAt(0);
        int games = launcher.getResources().getColor(R.color.all_apps_category_games);
        int media = launcher.getResources().getColor(R.color.all_apps_category_media);

        // Column 3 of the bar maps to pager page 3, and the bar takes that page's category color.
        columns.getChildAt(3).performClick();
        Host.idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(games, ((ColorDrawable) bar.getBackground()).getColor());

        pager.setCurrentItem(4, false);
        assertEquals(media, ((ColorDrawable) bar.getBackground()).getColor());
        // The selected column's first child is fully opaque, while the others drop to 0.5 alpha.
        assertEquals(1f, ((ViewGroup) columns.getChildAt(4)).getChildAt(0).getAlpha(), 0.01f);
        assertEquals(0.5f, ((ViewGroup) columns.getChildAt(3)).getChildAt(0).getAlpha(), 0.01f);

        // Closing and reopening the drawer resets the pager to page 0 and moves the highlight back
        // to column 0.
        launcher.onBackPressed();
        openDrawer(launcher);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1f, ((ViewGroup) columns.getChildAt(0)).getChildAt(0).getAlpha(), 0.01f);
        assertEquals(0.5f, ((ViewGroup) columns.getChildAt(3)).getChildAt(0).getAlpha(), 0.01f);

        pager.setCurrentItem(0, false);
        Host.idle();
        View list = apps.getPage(CategoryLibrary.CATEGORY_ALL).getRecyclerView();
        // Scrolling the list down by 120 pixels ends with the bar slid down by its own height.
        // Scrolling back up ends at 0.
        list.scrollBy(0, 120);
        assertEquals(bar.getHeight(), endTranslationY(bar), 0.5f);
        list.scrollBy(0, -120);
        assertEquals(0f, endTranslationY(bar), 0.5f);

        // Without animation, each bar moves at once, and a later slide starts from where it is.
        assertTrue(bar.getHeight() > 0);
        // hide(false, 0) sets the translation directly and leaves no animation behind.
        bar.hide(false, 0);
        assertNull(bar.getAnimation());
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0.5f);
        list.scrollBy(0, 120);
        list.scrollBy(0, -120);
        // After an instant hide the bar already sits at its height, so the show animation must end
        // at minus that height for the sum to reach 0. In other words, the slide starts from the
        // bar's current place.
        assertEquals(0f, bar.getTranslationY() + endTranslationY(bar), 0.5f);
        bar.hide(true, 1000);
        // An instant show clears the delayed hide started just before, leaving no animation and a
        // translation of 0.
        bar.show(false, 0);
        assertNull(bar.getAnimation());
        assertEquals(0f, bar.getTranslationY(), 0.5f);

        AllAppsSearch search = apps.getSearch();
        search.hide(false);
        // The search bar hides upward, so its hidden translation is minus its height.
        assertEquals(-search.getHeight(), search.getTranslationY(), 0.5f);
        search.show(true);
        assertEquals(0f, search.getTranslationY() + endTranslationY(search), 0.5f);
        search.hide(true);
        search.show(false);
        assertNull(search.getAnimation());
        assertEquals(0f, search.getTranslationY(), 0.5f);
    }

    @Test
    public void searchFiltersThePageAndOffersTheStore() throws Exception {
        // Mocked analytics let the end of the test check which search actions were logged.
        FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
        TrackerHelper.mTracker = mock(Tracker.class);
        TrackerHelper.mFirebaseAnalytics = firebase;
        Launcher launcher = mHost.start("launcher.Launcher");
        AllAppsPagedView apps = openDrawer(launcher);
        AllAppsPage all = apps.getPage(CategoryLibrary.CATEGORY_ALL);
        int count = items(all).size();
        EditText text = apps.getSearch().getTextView();
        text.requestFocus();

        text.setText("ch");
        Host.idle();
        // "ch" matches Chrome and also Air Launcher through "Launcher", so matching ignores case
        // and looks anywhere in the title. The trailing null is the row holding the search-more
        // button.
        assertEquals(Arrays.asList("Air Launcher", "Chrome", null), titles(items(all)));
        itemView(all, 2).findViewById(R.id.all_apps_search_more).performClick();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        // The typed text becomes the q parameter of the store search.
        assertEquals("http://play.google.com/store/search?q=ch&c=apps", store.getDataString());

        mHost.packageAdded("com.twitter.android", "com.twitter.android.StartActivity", "Twitter");
        mHost.packageRemoved("com.android.chrome");
        // With the filter still applied, the added app does not match and the removed Chrome drops
        // out. Row 1 then has the TYPE_LAYOUT view type.
        assertEquals(Arrays.asList("Air Launcher", null), titles(items(all)));
        assertEquals(AllAppsPageAdapter.TYPE_LAYOUT, all.getRecyclerView().getAdapter().getItemViewType(1));

        text.setText("zz top");
        Host.idle();
        // With no match, the page holds only the not-found row, and the space in the query is
        // encoded as %20 in the store link.
        assertEquals(1, items(all).size());
        View notFound = itemView(all, 0);
        assertEquals("No apps found for \"zz top\"",
                ((TextView) notFound.findViewById(R.id.all_apps_search_result)).getText().toString());
        notFound.findViewById(R.id.all_apps_search_gplay).performClick();
        assertEquals("http://play.google.com/store/search?q=zz%20top&c=apps",
                shadowOf(launcher).getNextStartedActivity().getDataString());

        // The closer clears the text, and the page returns to the item count seen before
        // searching.
        apps.getSearch().performCloserClick();
        assertEquals("", text.getText().toString());
        assertEquals(count, items(all).size());
        for (String action : new String[] {"Search Click", "Search More", "Search None"}) {
            // Each of the three search actions must be logged once to Firebase under the Behavior
            // event.
            verify(firebase).logEvent(eq("Behavior"), argThat(b -> action.equals(b.getString("action_name"))));
        }
    }

    @Test
    public void sortedInstalledAndRemovedAppsChangeTheirPages() throws Exception {
        Launcher launcher = mHost.start("launcher.Launcher");
        AllAppsPagedView apps = launcher.getAppsView();
        // WhatsApp reaching SOCIAL and leaving UNSORTED marks the end of the first sort.
        Host.waitFor(() -> titles(apps, CategoryLibrary.CATEGORY_SOCIAL).contains("WhatsApp"));
        assertFalse(titles(apps, CategoryLibrary.CATEGORY_UNSORTED).contains("WhatsApp"));

        mHost.packageAdded("com.twitter.android", "com.twitter.android.StartActivity", "Twitter");
        // An added package shows on the All page as soon as packageAdded returns, while its
        // category page is only polled for, after sorting.
        assertTrue(titles(apps, CategoryLibrary.CATEGORY_ALL).contains("Twitter"));
        Host.waitFor(() -> titles(apps, CategoryLibrary.CATEGORY_SOCIAL).equals(Arrays.asList("Twitter", "WhatsApp")));

        mHost.packageRemoved("com.whatsapp");
        // A removal reaches both the All page and the category page at once, and the package no
        // longer has a launch intent.
        assertFalse(titles(apps, CategoryLibrary.CATEGORY_ALL).contains("WhatsApp"));
        assertEquals(Arrays.asList("Twitter"), titles(apps, CategoryLibrary.CATEGORY_SOCIAL));
        assertNull(launcher.getPackageManager().getLaunchIntentForPackage("com.whatsapp"));
    }

    @Test
    public void theRecentRowShowsOnlyWhileItsColumnsCanBeFilled() throws Exception {
        // Keeps Chrome, Gmail and Spotify; Air Launcher also stays, as the expected lists show.
        for (String[] app : Host.APPS) {
            if (!Arrays.asList("Chrome", "Gmail", "Spotify").contains(app[2])) {
                mHost.packageRemoved(app[0]);
            }
        }
        Launcher launcher = mHost.start("launcher.Launcher");
        AllAppsPage all = openDrawer(launcher).getPage(CategoryLibrary.CATEGORY_ALL);
        // Four apps fill the recent row, so it shows, and the gap and the list follow it.
        assertEquals(Arrays.asList("Air Launcher", "Chrome", "Gmail", "Spotify", null, "Air Launcher"),
                titles(items(all).subList(0, 6)));

        mHost.packageRemoved("com.spotify.music");
        // Three apps cannot fill the row, so the page starts directly with the list.
        assertEquals(Arrays.asList("Air Launcher", "Chrome", "Gmail"), titles(items(all).subList(0, 3)));

        launcher.onBackPressed();
        all = openDrawer(launcher).getPage(CategoryLibrary.CATEGORY_ALL);
        mHost.packageAdded("com.twitter.android", "com.twitter.android.StartActivity", "Twitter");
        mHost.packageRemoved("com.android.chrome");
        // Adding one app and removing another keeps the count at three, so the row stays hidden
        // after the drawer is reopened.
        assertEquals(Arrays.asList("Air Launcher", "Gmail", "Twitter"), titles(items(all).subList(0, 3)));
    }
}
