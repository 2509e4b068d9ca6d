/*
 * Adds nothing to WallpaperPickerActivity and inherits its behaviour unchanged.
 */
package com.talbevio.airlauncher;

public class LauncherWallpaperPickerActivity extends WallpaperPickerActivity {

}
