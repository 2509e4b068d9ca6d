/*
 * Robolectric tests that start the launcher activity and check five behaviours: the first-run home
 * layout, the widget bind request when binding is not permitted, the wallpaper set during setup, a
 * second start that restores the saved items, and an icon tap that launches its app. Each test
 * starts the activity through the Host helper. It then reads cells of the workspace screens and
 * the hotseat by column and row, and reads the "SetupComplete" flag from the setup preferences.
 */
package com.talbevio.airlauncher.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.airlauncher.widgets.clock.ClockProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Robolectric's application context, through which the tests read the same preferences the
     * launcher writes and look up system services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Host mHost = new Host();

    /**
     * An empty cell gives null, so a missing icon fails assertEquals with a readable message. A
     * cell holding any view other than a BubbleTextView throws ClassCastException.
     */
    static String title(View view) {
        return view == null ? null : ((BubbleTextView) view).getText().toString();
    }

    @Test
    public void firstRunPlacesTheFirstInstalledCandidateOfEachIcon() throws Exception {
        Launcher launcher = mHost.start("launcher.Launcher");

        // getChildAt takes the column first and the row second: the hotseat's single row is y=0,
        // and its slots are x=0..3.
        CellLayout screen = launcher.getWorkspace().getScreenWithId(0);
        assertEquals("Chrome", title(screen.getChildAt(0, 3)));
        assertEquals("Gmail", title(screen.getChildAt(3, 3)));
        assertEquals("Spotify", title(screen.getChildAt(1, 4)));
        assertEquals("Minecraft", title(screen.getChildAt(2, 4)));
        // Calculator sits on screen 1, so the first-run layout spans at least two workspace
        // screens.
        assertEquals("Calculator", title(launcher.getWorkspace().getScreenWithId(1).getChildAt(0, 0)));
        CellLayout hotseat = launcher.getHotseat();
        assertEquals("Phone", title(hotseat.getChildAt(0, 0)));
        assertEquals("Messages", title(hotseat.getChildAt(1, 0)));
        // The apps button in hotseat slot 2 is read as a plain TextView rather than through title,
        // so this check holds whatever TextView subclass fills that slot.
        assertEquals("Apps", ((TextView) hotseat.getChildAt(2, 0)).getText().toString());
        assertEquals("WhatsApp", title(hotseat.getChildAt(3, 0)));
        // The clock widget is expected in cell 0,0 of screen 0, next to the icons in rows 3 and 4.
        assertEquals(ClockProvider.class.getName(), widgetProvider(screen.getChildAt(0, 0)));
        // Setup counts as complete only once everything is placed. The bind test below shows the
        // flag still false while the widget waits for permission.
        assertTrue(Preferences.getSetupLogic(mContext).getBoolean("SetupComplete", false));
    }

    /**
     * Maps a widget cell to its provider class through the widget id held by the host view. A
     * non-widget view fails the cast, and an id with no bound provider fails on info.provider.
     */
    static String widgetProvider(View view) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(view.getContext())
                .getAppWidgetInfo(((AppWidgetHostView) view).getAppWidgetId());
        return info.provider.getClassName();
    }

    @Test
    public void aWidgetTheLauncherMayNotBindIsPlacedOnceTheBindDialogAllowsIt() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // With binding refused, the launcher cannot place the widget directly and must ask through
        // an ACTION_APPWIDGET_BIND activity started for a result.
        shadowOf(manager).setAllowedToBindAppWidgets(false);
        Launcher launcher = mHost.start("launcher.Launcher");

        ShadowActivity.IntentForResult bind = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        // Until that request is answered, the widget cell stays empty and setup is not marked
        // complete.
        assertNull(launcher.getWorkspace().getScreenWithId(0).getChildAt(0, 0));
        assertFalse(Preferences.getSetupLogic(mContext).getBoolean("SetupComplete", false));

        // The user allows it: the system binds the widget and answers the request.
        int appWidgetId = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The id and the provider are taken from the launcher's own request extras, so the test
        // binds exactly what the launcher asked for.
        shadowOf(manager).bindAppWidgetId(appWidgetId,
                (ComponentName) bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        shadowOf(launcher).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        Host.idle();

        // After the result and Host.idle, the widget fills cell 0,0 and setup completes, as on an
        // unrestricted first run.
        assertEquals(ClockProvider.class.getName(), widgetProvider(launcher.getWorkspace().getScreenWithId(0).getChildAt(0, 0)));
        assertTrue(Preferences.getSetupLogic(mContext).getBoolean("SetupComplete", false));
    }

    @Test
    public void setupSetsTheStaticWallpaperAndAnOutsideChangeMakesItUser() throws Exception {
        mHost.start("launcher.Launcher");
        // The wallpaper is set after start returns, so the test waits until both the bitmap exists
        // and the stored type equals STATIC's value. getInt defaults to 0 while nothing is stored.
        Host.waitFor(() -> mHost.wallpaper() != null
                && Preferences.getWallpaperHelper(mContext).getInt("WallpaperType", 0) == Launcher.WallpaperType.STATIC.VALUE);

        Point size = new Point();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        Bitmap wallpaper = mHost.wallpaper();
        // The wallpaper is twice the shorter display side wide and as tall as the longer side. For
        // example, a 1080x1920 display expects a 2160x1920 bitmap.
        assertEquals(2 * Math.min(size.x, size.y), wallpaper.getWidth());
        assertEquals(Math.max(size.x, size.y), wallpaper.getHeight());

        // The system's broadcast for the launcher's own change keeps STATIC; the next one is the user's.
        mHost.wallpaperChanged();
        // Launcher.mWallpaperType is static, so the test reads it on the class rather than on an
        // activity instance.
        assertEquals(Launcher.WallpaperType.STATIC, Launcher.mWallpaperType);
        mHost.wallpaperChanged();
        assertEquals(Launcher.WallpaperType.USER, Launcher.mWallpaperType);
        // The switch to USER is also persisted, so it outlives the static field.
        assertEquals(Launcher.WallpaperType.USER.VALUE, Preferences.getWallpaperHelper(mContext).getInt("WallpaperType", 0));
    }

    @Test
    public void aSecondStartShowsTheSavedItemsWithoutRunningSetupAgain() throws Exception {
        // The first start runs setup and saves the layout, and the second start's checks depend on
        // that saved state.
        mHost.start("launcher.Launcher");
        Launcher again = mHost.start("launcher.Launcher");

        CellLayout screen = again.getWorkspace().getScreenWithId(0);
        // Five children on screen 0: the clock widget plus the four icons in rows 3 and 4 that the
        // first-run test checks.
        assertEquals(5, screen.getChildCount());
        assertEquals("Gmail", title(screen.getChildAt(3, 3)));
        assertEquals(ClockProvider.class.getName(), widgetProvider(screen.getChildAt(0, 0)));
        assertEquals("Calculator", title(again.getWorkspace().getScreenWithId(1).getChildAt(0, 0)));
        // Four hotseat children, counting the apps button, so the button is restored and not
        // duplicated.
        assertEquals(4, again.getHotseat().getChildCount());
        assertEquals("WhatsApp", title(again.getHotseat().getChildAt(3, 0)));
    }

    @Test
    public void tappingAHomeScreenIconStartsItsApp() throws Exception {
        Launcher launcher = mHost.start("launcher.Launcher");
        // Cell 1,4 holds the third icon of the first-run layout, and a click on it should start
        // that app's exact component.
        launcher.getWorkspace().getScreenWithId(0).getChildAt(1, 4).performClick();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"), started.getComponent());
    }
}
