/*
 * Wraps a resolved activity together with the context's package manager, answering its component,
 * label and icon.
 */
package com.talbevio.airlauncher.launcher.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * An activity that can be started from the launcher.
 */
public class LauncherActivityInfoCompat {
    private final ResolveInfo mResolveInfo;
    private final PackageManager mPackageManager;

    private LauncherActivityInfoCompat(ResolveInfo info, Context context) {
        mResolveInfo = info;
        mPackageManager = context.getPackageManager();
    }

    public static LauncherActivityInfoCompat fromResolveInfo(ResolveInfo info, Context context) {
        return new LauncherActivityInfoCompat(info, context);
    }

    public ComponentName getComponentName() {
        // Built from the activity's package and class name, so the ResolveInfo must describe an
        // activity.
        return new ComponentName(mResolveInfo.activityInfo.packageName, mResolveInfo.activityInfo.name);
    }

    public CharSequence getLabel() {
        // Label and icon are loaded anew on each call; nothing is cached here.
        return mResolveInfo.loadLabel(mPackageManager);
    }

    public Drawable getIcon() {
        return mResolveInfo.loadIcon(mPackageManager);
    }
}
