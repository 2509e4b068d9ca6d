/*
 * A started service that registers a receiver for the launcher's set-wallpaper request and for the
 * system wallpaper-changed broadcast. Requests naming this package are posted to a Handler, after
 * 300 ms or at once with RunImmediately, and then passed to WallpaperHelper.setWallpaper.
 * isLauncherChanging marks the next system change as caused by the launcher, so only other changes
 * switch the type to USER.
 */
package com.talbevio.airlauncher.wallpapers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talbevio.airlauncher.launcher.Launcher;

public class WallpaperService extends Service {
	public static final String ACTION_SET_WALLPAPER = "LAUNCHER_SET_WALLPAPER";
	public static final String ACTION_WALLPAPER_CHANGED = "ACTION_WALLPAPER_CHANGED";
	
	/**
	 * Set just before a launcher-initiated set, and cleared by the next system change.
	 */
	private boolean isLauncherChanging;
	private Handler mHandler;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SET_WALLPAPER);
		filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		
		// Created in onCreate, so it posts to the thread that runs onCreate.
		mHandler = new Handler();
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String action = intent.getAction();
				Log.i("WallpaperSetterService", "action=" + action);
				if (action.equals(ACTION_SET_WALLPAPER)) {
					if (context != null) {
						long delay = 300;
						if (intent.getBooleanExtra("RunImmediately", false)) {
							delay = 0;
						}
						final String packageName = intent.getStringExtra("PackageName");
						// Requests with a missing or different PackageName are ignored.
						if (packageName!=null && packageName.equals(context.getPackageName())) {
							mHandler.postDelayed(new Runnable() {
								public void run() {
									isLauncherChanging = true;
									// Uses the Launcher activity as context while it exists,
									// otherwise the receiver's context.
									WallpaperHelper.setWallpaper(Launcher.getInstance()!=null 
											? Launcher.getInstance() : context, intent);
								}
							}, delay);
						}
					}
				} else if (action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
					// Consumes the first system change after a launcher set; any other change
					// marks the wallpaper as USER.
					if (isLauncherChanging) {
						isLauncherChanging = false;
					} else {
						WallpaperHelper.setWallpaperTypeUser();
					}
				}
			}
		};
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("WallpaperSetterService", "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}

	private BroadcastReceiver mReceiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
	}
}
