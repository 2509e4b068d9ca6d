/*
 * Runs a two-page welcome flow shown before the launcher takes over. The first page has a next
 * button; the second is a permissions page whose start button requests any missing runtime
 * permissions and then hands off through startLauncher. Progress is kept as an int under
 * "WelcomeState" in the welcome-screen preferences, so initViews can rebuild the right page after
 * the activity is recreated. The next button writes STATE_PERMISSIONS, the start button writes
 * STATE_REQUEST, and startLauncher resets it to STATE_WELCOME. The same preferences hold one-shot
 * boolean flags that make each analytics event fire at most once, and background and foreground
 * images wider than the screen slide left in step with the page flip.
 */
package com.talbevio.airlauncher.welcome;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.launcher.LauncherApplication;
import com.talbevio.airlauncher.permissions.PermissionController;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.airlauncher.system.FakeLauncher;
import com.talbevio.airlauncher.system.utils.ResourcesUtilities;
import com.talbevio.airlauncher.system.views.AdjustableImageView;

import java.util.ArrayList;

public class WelcomeScreen extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "WelcomeScreen";
    /**
     * These ints are stored as they are under "WelcomeState", and getState falls back to
     * STATE_WELCOME (0) when nothing is stored, so renumbering them would change how a stored
     * value is read back.
     */
    private static final int STATE_WELCOME = 0;
    private static final int STATE_PERMISSIONS = 1;
    private static final int STATE_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // When this app is already the default launcher there is nothing to set up, so the
        // activity closes before any layout is inflated; debuggable builds skip this check so the
        // screens can still be opened.
        if (FakeLauncher.isMyLauncherDefault(this)
                && !LauncherApplication.isDebuggable()) {
            // Theme already has been applied
            Toast.makeText(this, R.string.theme_already_applied,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The layout depends on the persisted state, so a process restart mid-flow reopens on the
        // permissions page instead of the first page.
        initViews(getState());

        SharedPreferences preferences = Preferences.getWelcomeScreen(this);
        // commit() writes synchronously, so the flag is stored before the next onCreate can read
        // it; the analytics event fires only on the first launch that gets this far.
        if (!preferences.getBoolean("WelcomeShown", false)) {
            TrackerHelper.firstLaunchWelcomeShown(this);
            preferences.edit().putBoolean("WelcomeShown", true).commit();
        }
    }

    private void initViews(int state) {
        setContentView(R.layout.welcome_permission_screen);

        // The background's excess width over the screen becomes a negative right margin, so the
        // image overhangs the right edge. Example: a 1440 px drawable on a 1080 px screen gives
        // margin 360 and rightMargin -360, and a later 360 px slide left reveals the overhang. A
        // narrower or missing drawable gives 0, so nothing moves.
        final AdjustableImageView bg = findViewById(ResourcesUtilities
                .getResId(this, "welcome_permission_bg"));
        int bgWidth = 0;
        if (bg.getDrawable() != null) {
            bgWidth = bg.getDrawable().getIntrinsicWidth();
        }
        final int margin = Math.max(bgWidth - getScreenWidth(), 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bg.getLayoutParams();
        params.rightMargin = -margin;
        bg.setLayoutParams(params);

        // The foreground gets its own overhang, computed the same way, so the two layers can
        // travel different distances while they flip together.
        final AdjustableImageView fg = findViewById(ResourcesUtilities
                .getResId(this, "welcome_permission_fg"));
        int fgWidth = 0;
        if (fg.getDrawable() != null) {
            fgWidth = fg.getDrawable().getIntrinsicWidth();
        }
        final int fgMargin = Math.max(fgWidth - getScreenWidth(), 0);
        FrameLayout.LayoutParams fgParams = (FrameLayout.LayoutParams) fg.getLayoutParams();
        fgParams.rightMargin = -fgMargin;
        fg.setLayoutParams(fgParams);

        final ViewFlipper fgFlipper = findViewById(R.id.viewFlipperFG);
        final ViewFlipper flipper = findViewById(R.id.viewFlipper);
        ImageButton nextButton = findViewById(ResourcesUtilities
                .getResId(this, "welcome_next"));
        // Both animations are created once and shared by the click handler and the restore path
        // below, which changes their durations.
        final TranslateAnimation left = new TranslateAnimation(0, -margin, 0, 0);
        final TranslateAnimation fgLeft = new TranslateAnimation(0, -fgMargin, 0, 0);
        // Next flips both flippers to the permissions page and slides both images left over 1000
        // ms; setFillAfter keeps them at the end position instead of snapping back.
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipper.showNext();
                    fgFlipper.showNext();
                    left.setInterpolator(new AccelerateDecelerateInterpolator());
                    left.setDuration(1000);
                    left.setFillAfter(true);
                    bg.startAnimation(left);

                    fgLeft.setInterpolator(new AccelerateDecelerateInterpolator());
                    fgLeft.setDuration(1000);
                    fgLeft.setFillAfter(true);
                    fg.startAnimation(fgLeft);

                    TrackerHelper.firstLaunchWelcomePassed(WelcomeScreen.this);

                    // Persisting STATE_PERMISSIONS here is what lets initViews reopen on this page
                    // after recreation.
                    setState(STATE_PERMISSIONS);

                    SharedPreferences preferences = Preferences.getWelcomeScreen(WelcomeScreen.this);
                    if (!preferences.getBoolean("PermissionShown", false)) {
                        TrackerHelper.firstLaunchPermissionShown(WelcomeScreen.this);
                        preferences.edit().putBoolean("PermissionShown", true).commit();
                    }
                }
            });
        }
        ImageButton startButton = findViewById(ResourcesUtilities
                .getResId(this, "welcome_start"));
        if (startButton != null) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This marks a request as pending until startLauncher resets it. On
                    // recreation, initViews replays this click.
                    setState(STATE_REQUEST);
                    // Runtime permission requests exist only from API 23, so older devices go
                    // straight to startLauncher.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] permissions = new String[]{
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.READ_SMS,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_WIFI_STATE};
                        ArrayList<String> requestedList = new ArrayList<>();
                        // Only permissions not yet held are requested; if all five are held, no
                        // request is made and the flow finishes at once.
                        for (String permission : permissions) {
                            if (!PermissionController
                                    .getInstance(WelcomeScreen.this).hasPermission(permission)) {
                                requestedList.add(permission);
                            }
                        }
                        if (requestedList.size() != 0) {
                            // The listener calls startLauncher whatever grantResults holds, so
                            // denying permissions still completes the flow.
                            PermissionController.getInstance(WelcomeScreen.this)
                                    .requestPermission(new PermissionController.OnPermissionGrantedListener() {
                                        @Override
                                        public void onPermissionGrant(int requestCode, String[] permission, int[] grantResults) {
                                            startLauncher();
                                        }
                                    }, getStringArrayFromArrayList(requestedList));
                        } else {
                            startLauncher();
                        }
                    } else {
                        startLauncher();
                    }
                }
            });
        }
        // When restoring to the permissions page, the in-animation and both slides are set to 0
        // ms, so the page and images land at their end positions at once. The same Animation
        // object goes to both flippers, so its zero duration also applies to any later flip.
        if (state == STATE_PERMISSIONS || state == STATE_REQUEST) {
            // do not show animation
            Animation flipperAnimation = flipper.getInAnimation();
            flipperAnimation.setDuration(0);
            flipper.setInAnimation(flipperAnimation);
            flipper.showNext();
            fgFlipper.setInAnimation(flipperAnimation);
            fgFlipper.showNext();
            left.setDuration(0);
            bg.startAnimation(left);
            fgLeft.setDuration(0);
            fg.startAnimation(fgLeft);
            // A request that was pending when the activity was recreated is issued again by
            // simulating the start button.
            if (state == STATE_REQUEST) {
                startButton.callOnClick();
            }
        }

        // Tapping the privacy-policy text opens the link from resources in whatever app handles
        // ACTION_VIEW for it.
        findViewById(R.id.cardText4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = WelcomeScreen.this.getResources().getString(R.string.privacy_policy_link);
                WelcomeScreen.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Copies the list into a new array in the same order for requestPermission; an empty list
     * gives an empty array.
     */
    private String[] getStringArrayFromArrayList(ArrayList<String> list) {
        String[] strings = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i);
        }
        return strings;
    }

    /**
     * Returns the shorter side of the full physical display, including system bars, so the result
     * is the portrait width even in landscape: 2340x1080 gives 1080 either way.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int screenWidth = size.x;
        if (size.x > size.y) {
            screenWidth = size.y;
        }
        return screenWidth;
    }

    private int getState() {
        return Preferences.getWelcomeScreen(this).getInt("WelcomeState", STATE_WELCOME);
    }

    private void setState(int state) {
        Preferences.getWelcomeScreen(this).edit().putInt("WelcomeState", state).commit();
    }

    /**
     * Ends the flow. It records the permission step once, calls FakeLauncher.resetDefaultLauncher,
     * and sets the saved state back to STATE_WELCOME, so no request stays pending and a later
     * visit starts on the first page.
     */
    private void startLauncher() {
        SharedPreferences preferences = Preferences.getWelcomeScreen(this);
        if (!preferences.getBoolean("PermissionPassed", false)) {
            TrackerHelper.firstLaunchPermissionPassed(this);
            preferences.edit().putBoolean("PermissionPassed", true).commit();
        }
        FakeLauncher.resetDefaultLauncher(this);
        setState(STATE_WELCOME);
        finish();
    }

    /**
     * Forwards the permission results to the PermissionController from getInstance, the same
     * object the start button used to issue the request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionController.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
