/*
 * Checks whether this app's package is the one the system resolves for the home intent. It can
 * also reopen the system's home-screen choice by briefly enabling this activity as an extra home
 * component. resetDefaultLauncher depends on the order enable, start, restore, while
 * isMyLauncherDefault is a separate read-only check.
 */
package com.talbevio.airlauncher.system;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

/**
 * Activity for setting launcher in default values
 */
public class FakeLauncher extends Activity {
	public static final String TAG = "";

	/**
	 * Resolves ACTION_MAIN with CATEGORY_HOME using MATCH_DEFAULT_ONLY, so the result names the
	 * default home app, and compares that package with this app's package; a null context gives
	 * false.
	 */
	public static boolean isMyLauncherDefault(Context context) {
		if (context == null) {
			return false;
		}

		ResolveInfo info = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
		final String pkg = info.activityInfo.packageName;
		return pkg.equals(context.getPackageName());
	}

	public static void resetDefaultLauncher(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ComponentName cn = new ComponentName(context, FakeLauncher.class);
			// enable the fake home activity so the system shows the home chooser, then restore its default state
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			Intent selector = new Intent(Intent.ACTION_MAIN);
			selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			selector.addCategory(Intent.CATEGORY_HOME);
			context.startActivity(selector);
			// Runs right after startActivity and puts this activity back to the enabled state
			// declared in its manifest.
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			// Any failure in the package manager calls or in starting the activity is logged and
			// swallowed, and the caller is not told.
			e.printStackTrace();
			Log.e(TAG, "resetDefaultLauncher failed");
		}
	}
}
