/*
 * Robolectric tests of the welcome activity. They cover paging from the welcome page to the
 * permission page, the request for only the missing permissions, the privacy link, and the early
 * exit when this launcher is already the home app. Before each test, both analytics entry points
 * in TrackerHelper's static fields are replaced with Mockito mocks, and they are cleared
 * afterwards, so "First Launch" events can be counted by action name. Progress is read from the
 * displayed child of two ViewFlipper views and from the "WelcomeState" preference.
 */
package com.talbevio.airlauncher.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.airlauncher.system.FakeLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Host mHost = new Host();
    /**
     * Kept as a field so verifyOnce can check the events logged through TrackerHelper.
     */
    private final FirebaseAnalytics mFirebase = mock(FirebaseAnalytics.class);

    @Before
    public void setUp() {
        TrackerHelper.mTracker = mock(Tracker.class);
        TrackerHelper.mFirebaseAnalytics = mFirebase;
    }

    @After
    public void tearDown() {
        // The fields are static and shared by every test class in the run, so leaving the mocks in
        // place would carry them into later tests.
        TrackerHelper.mTracker = null;
        TrackerHelper.mFirebaseAnalytics = null;
    }

    private void verifyOnce(String action) {
        // Passes only if exactly one "First Launch" event carries this action_name. A duplicate
        // event for the same action, for example after recreating the screen, fails times(1).
        verify(mFirebase, times(1)).logEvent(eq("First Launch"), argThat(b -> action.equals(b.getString("action_name"))));
    }

    /**
     * Index of the page a flipper shows: 0 is the welcome page, 1 the permission page.
     */
    private static int page(WelcomeScreen welcome, int flipper) {
        return ((ViewFlipper) welcome.findViewById(flipper)).getDisplayedChild();
    }

    @Test
    public void nextShowsThePermissionPageAndARecreatedScreenOpensOnIt() throws Exception {
        WelcomeScreen welcome = mHost.start("welcome.WelcomeScreen");
        assertEquals(0, page(welcome, R.id.viewFlipper));
        welcome.findViewById(R.id.welcome_next).performClick();
        assertEquals(1, page(welcome, R.id.viewFlipper));
        // The background flipper (viewFlipperFG) has to move in step with the main one.
        assertEquals(1, page(welcome, R.id.viewFlipperFG));

        WelcomeScreen again = mHost.start("welcome.WelcomeScreen");
        // A fresh start reopens on the permission page, so the page reached is remembered across
        // instances.
        assertEquals(1, page(again, R.id.viewFlipper));
        assertEquals(1, page(again, R.id.viewFlipperFG));
        verifyOnce("Welcome Shown");
        // Each page's "shown" event is logged once even though the permission page was displayed
        // by two instances.
        verifyOnce("Permission Shown");
    }

    @Test
    public void startAsksForTheMissingPermissionsThenResetsTheDefaultLauncher() throws Exception {
        // READ_SMS and ACCESS_WIFI_STATE are granted beforehand, and the request must then list
        // only the three others, in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_WIFI_STATE);
        WelcomeScreen welcome = mHost.start("welcome.WelcomeScreen");
        welcome.findViewById(R.id.welcome_next).performClick();
        welcome.findViewById(R.id.welcome_start).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Two of the three are denied, yet the flow goes on exactly as when all are granted:
        // denial does not keep the user on this page.
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The FakeLauncher component is returned to its default enabled state as part of sending
        // the user home.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, mContext.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mContext, FakeLauncher.class)));
        assertTrue(welcome.isFinishing());
        // WelcomeState goes back to 0, which is why the next opening starts on the welcome page
        // again.
        assertEquals(0, Preferences.getWelcomeScreen(mContext).getInt("WelcomeState", -1));
        for (String action : new String[] {"Welcome Shown", "Welcome Passed", "Permission Shown", "Permission Passed"}) {
            verifyOnce(action);
        }
    }

    @Test
    public void withEveryPermissionGrantedStartGoesHomeAndTheNextOpeningWelcomesAgain() throws Exception {
        // All five permissions are granted, so Start goes home without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        WelcomeScreen welcome = mHost.start("welcome.WelcomeScreen");
        welcome.findViewById(R.id.welcome_next).performClick();
        welcome.findViewById(R.id.welcome_start).performClick();
        assertTrue(shadowOf(welcome).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // After a completed run, a new start shows page 0 and not the remembered permission page.
        assertEquals(0, page(mHost.start("welcome.WelcomeScreen"), R.id.viewFlipper));
    }

    @Test
    public void thePrivacyLinkOpensInABrowser() throws Exception {
        WelcomeScreen welcome = mHost.start("welcome.WelcomeScreen");
        welcome.findViewById(R.id.welcome_next).performClick();
        // cardText4 is clicked after moving to the permission page. It opens the
        // privacy_policy_link string with ACTION_VIEW.
        welcome.findViewById(R.id.cardText4).performClick();

        Intent view = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(mContext.getString(R.string.privacy_policy_link), view.getDataString());
    }

    @Test
    public void whenThisLauncherIsAlreadyHomeTheScreenSaysSoAndCloses() throws Exception {
        // With this launcher already the default home, the screen shows theme_already_applied,
        // finishes, and logs no "First Launch" event at all.
        mHost.setDefaultHome(new ComponentName(mContext, Launcher.class));
        WelcomeScreen welcome = mHost.start("welcome.WelcomeScreen");

        assertEquals(mContext.getString(R.string.theme_already_applied), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
        verify(mFirebase, never()).logEvent(eq("First Launch"), any());
    }
}
