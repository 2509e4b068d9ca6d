/*
 * Manages the launcher's bundled wallpapers and the saved wallpaper mode. Bundled wallpapers come
 * from a string array of drawable names turned into resource IDs. setWallpaper works on a new
 * thread: it records the STATIC type, picks a resource by index, scales and crops it, and hands
 * the bitmap to WallpaperManager. The current type and static index live in Launcher's static
 * fields and are mirrored to a SharedPreferences store, while the Prev* keys hold one snapshot
 * that loadPrevWallpaperType can restore. The type setters take sWpLock, then save and broadcast
 * ACTION_WALLPAPER_CHANGED.
 */
package com.talbevio.airlauncher.wallpapers;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.launcher.Launcher.WallpaperType;
import com.talbevio.airlauncher.launcher.LauncherApplication;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.airlauncher.system.graphics.DisplayResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WallpaperHelper {
	static final String TAG = "WallpaperHelper";
	
	/**
	 * Held by the Prev* snapshot methods, isWallpaperType and the type setters, so that a
	 * set-then-save or load-then-compare on Launcher's static fields is not interleaved with
	 * another; saveWallpaperType and loadWallpaperType take no lock themselves.
	 */
	static final Object sWpLock = new Object();

	/**
	 * Convert resource picture in index
	 * 
	 * @param context
	 * @param resource
	 * @return
	 */
	public static int getWallpaperIdByResource(Context context,
			int resource) {
		// Starts at -1 and is incremented before each comparison, so a match returns its position;
		// with no match the loop finishes with i at size minus one, and only an empty list yields
		// -1.
		int i = -1;
		for (Integer wallpaper : getWallpaperList(context)) {
			i++;
			// The Integer is unboxed, so this compares values rather than references.
			if(wallpaper==resource) {
				break;
			}
		}
		return i;
	}
	
	public static List<Integer> getWallpaperList(Context context) {
		List<Integer> list = new ArrayList<Integer>();
		String[] names = context.getResources().getStringArray(R.array.wallpapers);
		for (String string : names) {
			// Names with no matching drawable resolve to 0 through getIdentifier, and that 0 stays
			// in the list at its position.
			list.add(context.getResources().getIdentifier(string, "drawable", context.getPackageName()));
		}
		return list;
	}
	
	@SuppressLint("NewApi")
	public static void setWallpaper(final Context context, final Intent intent) {
		Log.d(TAG, "packageName="+context.getPackageName());
		// Loading, scaling and setting the bitmap run on a fresh thread rather than on the
		// caller's thread, which is the service's Handler thread.
		new Thread(new Runnable() {
			public void run() {
				String wallpaperType = intent.getStringExtra("WallpaperType");
				if ("STATIC".equals(wallpaperType)) {
					// Discards any saved snapshot, then sets and persists STATIC and broadcasts
					// before the bitmap is applied.
					WallpaperHelper.deletePrevWallpaperType();
					WallpaperHelper.setWallpaperTypeStatic();
					
					// Set wallpaper from launcher application
					int wallpaperID = intent.getIntExtra("WallpaperID", 0);
					List<Integer> wpList = getWallpaperList(context);
					int wallpaperRes;
					// An out-of-range index falls back to the first entry, so ID 7 with five
					// wallpapers uses entry 0; an empty list makes get(0) throw and ends the
					// thread.
					if (wallpaperID >= 0 && wpList.size()>wallpaperID) {
						wallpaperRes = wpList.get(wallpaperID);
					} else {
						wallpaperRes = wpList.get(0);
					}
					// Stores the requested ID, not the fallback index.
					Launcher.mStaticWallpaper = wallpaperID;
					
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
					Drawable originalWallpaper = null;
					try {
						originalWallpaper = context.getResources().getDrawableForDensity(
								wallpaperRes, 
								DisplayResolver.getDisplayInfo(context).densityWidth);
						wallpaperManager.setBitmap(centerWallpaperBitmap(context,
								drawableToBitmap(originalWallpaper)));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Saves again because the save inside setWallpaperTypeStatic ran before
					// mStaticWallpaper was updated.
					WallpaperHelper.saveWallpaperType();
				} else if ("LIVE".equals(wallpaperType)) {
				}
			}
		}).start();
	}

	/**
	 * Make wallpaper centered on screen.
	 * 
	 * @param bitmap Wallpaper to center on screen
	 * @return Wallpaper center relative to screen
	 */
	@SuppressLint("NewApi")
	private static Bitmap centerWallpaperBitmap(Context context, Bitmap bitmap) {
		float bitmap_width = bitmap.getWidth();
		float bitmap_height = bitmap.getHeight();

		// Getting screen size
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		// The target is twice the shorter real screen side wide and the longer side high, whatever
		// the orientation: 1080x1920 becomes 2160x1920, a ratio of 1.125.
		float screenWidth = ((size.x > size.y) ? size.y : size.x) * 2;
		float screenHeight = (size.x > size.y) ? size.x : size.y;

		Log.i(TAG, "bitmap_width " + bitmap_width);
		Log.i(TAG, "bitmap_height " + bitmap_height);
		float bitmap_ratio = bitmap_width / bitmap_height;
		float screen_ratio = screenWidth / screenHeight;
		Log.i(TAG, "bitmap_ratio " + bitmap_ratio);
		Log.i(TAG, "screen_ratio " + screen_ratio);
		int bitmapNewWidth;
		int bitmapNewHeight;
		// Scales to cover the target by matching the relatively smaller side and letting the other
		// overflow. A 1000x1000 bitmap has ratio 1.0 < 1.125, so it becomes 2160x2160.
		if (screen_ratio > bitmap_ratio) {
			bitmapNewWidth = (int) screenWidth;
			bitmapNewHeight = (int) (bitmapNewWidth / bitmap_ratio);
		} else {
			bitmapNewHeight = (int) screenHeight;
			bitmapNewWidth = (int) (bitmapNewHeight * bitmap_ratio);
		}
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true);
		Log.i(TAG, "screenWidth " + screenWidth);
		Log.i(TAG, "screenHeight " + screenHeight);
		Log.i(TAG, "bitmapNewWidth " + bitmapNewWidth);
		Log.i(TAG, "bitmapNewHeight " + bitmapNewHeight);
		// Half the overflow on each axis centres the crop; for 2160x2160 the gaps are 0 and 120,
		// so rows 120 to 2039 are kept.
		int bitmapGapX = (int) ((bitmapNewWidth - screenWidth) / 2f);
		int bitmapGapY = (int) ((bitmapNewHeight - screenHeight) / 2f);
		Log.i(TAG, "bitmapGapX " + bitmapGapX);
		Log.i(TAG, "bitmapGapY " + bitmapGapY);

		bitmap = Bitmap.createBitmap(bitmap, bitmapGapX, bitmapGapY,
				(int) screenWidth, (int) screenHeight);
		return bitmap;
	}

	/**
	 * Convert {@link Drawable} to {@link Bitmap}
	 * 
	 * @param drawable Drawable to convert
	 * @return Converted bitmap
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		// A BitmapDrawable that already holds a bitmap is returned without drawing.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		// Drawables with no intrinsic size get a 1x1 bitmap.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// Bounds match the canvas so the drawable fills the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * True only for the LIVE and STATIC types; any other type, such as USER or NONE, gives false.
	 */
	public static boolean isOurWallpaper() {
		return Launcher.mWallpaperType.equals(WallpaperType.LIVE)
				|| Launcher.mWallpaperType.equals(WallpaperType.STATIC);
	}

	public static String getLiveStateString(Context context) {
		return context.getResources().getString(R.string.wallpaper_settings_live);
	}
	
	public static String getStaticStateString(Context context) {
		return context.getResources().getString(R.string.wallpaper_settings_static);
	}
	
	// Wallpaper state
	public static void saveWallpaperType() {
		// Prefers the Launcher instance and falls back to the application; if both are null
		// nothing is written.
		Context context = Launcher.getInstance();
		if (context==null) {
			context = LauncherApplication.getInstance();
		}
		if (context!=null) {
			final SharedPreferences pref = Preferences.getWallpaperHelper(context);
			SharedPreferences.Editor editor = pref.edit();
			// VALUE is stored here but read back as an index into values(), so each type's VALUE
			// must equal its ordinal.
			editor.putInt("WallpaperType", Launcher.mWallpaperType.VALUE);
			editor.putInt("StaticWallpaper", Launcher.mStaticWallpaper);
			editor.commit();
			Log.d(TAG, "saveWallpaperType "+Launcher.mWallpaperType);
		}
	}
	
	/**
	 * Takes a snapshot of the current type and static index and marks it active for
	 * loadPrevWallpaperType.
	 */
	public static void savePrevWallpaperType() {
		synchronized (sWpLock) {
			Context context = Launcher.getInstance();
			if (context==null) {
				context = LauncherApplication.getInstance();
			}
			if (context!=null) {
				final SharedPreferences pref = Preferences.getWallpaperHelper(context);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("PrevWallpaperType", Launcher.mWallpaperType.VALUE);
				editor.putInt("PrevStaticWallpaper", Launcher.mStaticWallpaper);
				editor.putBoolean("PrevWallpaperActive", true);
				editor.commit();
				Log.d(TAG, "savePrevWallpaperType "+Launcher.mWallpaperType);
			}
		}
	}
	
	public static void loadPrevWallpaperType() {
		synchronized (sWpLock) {
			Context context = Launcher.getInstance();
			if (context==null) {
				context = LauncherApplication.getInstance();
			}
			if (context!=null) {
				final SharedPreferences pref = Preferences.getWallpaperHelper(context);
				// Missing keys default to 0, which selects values()[0] and static index 0.
				Launcher.mWallpaperType = WallpaperType.values()[pref.getInt("PrevWallpaperType", 0)];
				Launcher.mStaticWallpaper = pref.getInt("PrevStaticWallpaper", 0);
				// Clears only the active flag; the Prev* values stay until
				// deletePrevWallpaperType.
				pref.edit().putBoolean("PrevWallpaperActive", false).commit();
				Log.d(TAG, "loadPrevWallpaperType "+Launcher.mWallpaperType);
				// The restored values become the current saved state before listeners are
				// notified.
				saveWallpaperType();
				context.sendBroadcast(new Intent(WallpaperService.ACTION_WALLPAPER_CHANGED));
			}
		}
	}
	
	public static void deletePrevWallpaperType() {
		synchronized (sWpLock) {
			Context context = Launcher.getInstance();
			if (context==null) {
				context = LauncherApplication.getInstance();
			}
			if (context!=null) {
				final SharedPreferences pref = Preferences.getWallpaperHelper(context);
				SharedPreferences.Editor editor = pref.edit();
				// Removes all three snapshot keys, including the active flag.
				editor.remove("PrevWallpaperType");
				editor.remove("PrevStaticWallpaper");
				editor.remove("PrevWallpaperActive");
				editor.commit();
				Log.d(TAG, "deletePrevWallpaperType");
			}
		}
	}
	
	public static void loadWallpaperType() {
		Context context = Launcher.getInstance();
		if (context==null) {
			context = LauncherApplication.getInstance();
		}
		if (context!=null) {
			final SharedPreferences pref = Preferences.getWallpaperHelper(context);
			// With nothing saved yet, both the type and the index default to 0.
			Launcher.mWallpaperType = WallpaperType.values()[pref.getInt("WallpaperType", 0)];
			Launcher.mStaticWallpaper = pref.getInt("StaticWallpaper", 0);
			Log.d(TAG, "loadWallpaperType "+Launcher.mWallpaperType);
		}
	}

	public static boolean isWallpaperType(WallpaperType type) {
		synchronized (sWpLock) {
			// Reloads from preferences first, overwriting the in-memory fields, so the result
			// reflects the last saved type.
			loadWallpaperType();
			Log.d(TAG, "isWallpaperType "+type+"=="+Launcher.mWallpaperType);
			return Launcher.mWallpaperType.equals(type);
		}
	}
	
	public static void setWallpaperTypeNone() {
		synchronized (sWpLock) {
			Log.d(TAG, "setWallpaperType None");
			Launcher.mWallpaperType = WallpaperType.NONE;
			saveWallpaperType();

			if (WallpaperHelper.getContext()!=null) {
				// This is the app's own action string, not the system
				// Intent.ACTION_WALLPAPER_CHANGED that WallpaperService listens for.
				WallpaperHelper.getContext().sendBroadcast(new Intent(WallpaperService.ACTION_WALLPAPER_CHANGED));
			}
		}
	}
	
	public static void setWallpaperTypeLive() {
		synchronized (sWpLock) {
			Log.d(TAG, "setWallpaperType Live");
			Launcher.mWallpaperType = WallpaperType.LIVE;
			saveWallpaperType();

			if (WallpaperHelper.getContext()!=null) {
				WallpaperHelper.getContext().sendBroadcast(new Intent(WallpaperService.ACTION_WALLPAPER_CHANGED));
			}
		}
	}
	
	public static void setWallpaperTypeStatic() {
		synchronized (sWpLock) {
			Log.d(TAG, "setWallpaperType Static");
			Launcher.mWallpaperType = WallpaperType.STATIC;
			saveWallpaperType();

			if (WallpaperHelper.getContext()!=null) {
				WallpaperHelper.getContext().sendBroadcast(new Intent(WallpaperService.ACTION_WALLPAPER_CHANGED));
			}
		}
	}
	
	public static void setWallpaperTypeUser() {
		synchronized (sWpLock) {
			Log.d(TAG, "setWallpaperType User");
			Launcher.mWallpaperType = WallpaperType.USER;
			saveWallpaperType();

			if (WallpaperHelper.getContext()!=null) {
				WallpaperHelper.getContext().sendBroadcast(new Intent(WallpaperService.ACTION_WALLPAPER_CHANGED));
			}
		}
	}
	
	/**
	 * Uses the same fallback as the other methods and returns null when neither instance exists.
	 */
	public static Context getContext() {
		Context context = Launcher.getInstance();
		if (context==null) {
			context = LauncherApplication.getInstance();
		}
		return context;
	}
}
