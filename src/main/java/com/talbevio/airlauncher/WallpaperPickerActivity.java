/*
 * Shows the launcher's wallpaper resources in a grid and, on a tap, broadcasts a request to set
 * the tapped one as a static wallpaper, then closes. The service is started before any tap, and
 * the tapped grid position is sent as the wallpaper id.
 */
package com.talbevio.airlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talbevio.airlauncher.wallpapers.WallpaperHelper;
import com.talbevio.airlauncher.wallpapers.WallpaperService;

/**
 * Lists the launcher's wallpapers. The one tapped becomes the static wallpaper through
 * WallpaperService, the way the first-run setup sets it.
 */
public class WallpaperPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started on creation so that the service is already running when the tap's broadcast goes
        // out.
        startService(new Intent(this, WallpaperService.class));
        setContentView(R.layout.wallpaper_picker);

        GridView grid = findViewById(R.id.wallpaper_list);
        grid.setAdapter(new ArrayAdapter<Integer>(this, 0, WallpaperHelper.getWallpaperList(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when the grid offers one; the root of wallpaper_item
                // must be an ImageView, or the cast fails.
                ImageView view = (ImageView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.wallpaper_item, parent, false));
                // Each list entry is a drawable resource id, shown as it is.
                view.setImageResource(getItem(position));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WallpaperService.ACTION_SET_WALLPAPER);
                intent.putExtra("PackageName", getPackageName());
                intent.putExtra("WallpaperType", "STATIC");
                // The id is the position in getWallpaperList's list, so it follows that list's
                // order.
                intent.putExtra("WallpaperID", position);
                sendBroadcast(intent);
                finish();
            }
        });
    }
}
