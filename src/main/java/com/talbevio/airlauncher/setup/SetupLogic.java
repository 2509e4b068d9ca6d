/*
 * Runs a first-launch setup as a resumable state machine. startSetup reads a persisted step number
 * and dispatches to that stage; each stage stores the next step and calls startSetup again, so a
 * recreated activity resumes where it stopped. The constructor parses an XML resource into icon
 * and widget placement lists, which the icon and widget stages then consume. Widgets are placed
 * one per pass using a persisted index. When binding needs user consent, the launcher must route
 * the dialog result to addWidget. A wallpaper request is broadcast, then a completion flag is
 * stored.
 */
package com.talbevio.airlauncher.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.launcher.CellLayout;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.launcher.LauncherAppWidgetProviderInfo;
import com.talbevio.airlauncher.launcher.LauncherModel;
import com.talbevio.airlauncher.launcher.PendingAddItemInfo;
import com.talbevio.airlauncher.launcher.ShortcutInfo;
import com.talbevio.airlauncher.launcher.compat.LauncherActivityInfoCompat;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.airlauncher.wallpapers.WallpaperHelper;
import com.talbevio.airlauncher.wallpapers.WallpaperService;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class SetupLogic {

    final static String TAG = "SetupLogic";

    /**
     * Request code passed to startActivityForResult for the system widget-bind dialog, so a result
     * carrying this code belongs to that request.
     */
    public static final int STEP_RESTART_WAIT = 20;

    // container ids used by the launcher database
    private static final long CONTAINER_DESKTOP = -100;
    private static final long CONTAINER_HOTSEAT = -101;

    /**
     * One Widget entry from the layout XML: the provider id to match, the target cell, the span,
     * the screen index and the horizontal alignment; every int stays 0 when its attribute is
     * absent.
     */
    class WidgetLocation{
        String id;
        int posx=0;
        int posy=0;
        int spanx=0;
        int spany=0;
        int screenInd=0;
        boolean alignRight=false;
        boolean alignMiddle=false;
    }

    /**
     * One Icon entry: packageName and activityName are parallel lists, and index j of both forms
     * one candidate; candidates are tried in order until one is added.
     */
    class IconLocation{
        boolean hotSeat=false;
        ArrayList<String> packageName;
        ArrayList<String> activityName;
        int posx=0;
        int posy=0;
        int screenInd=0;
        boolean alignRight=false;
        boolean alignMiddle=false;
    }

    private ArrayList<WidgetLocation> widgetsLocation = new ArrayList<WidgetLocation>();
    private ArrayList<IconLocation> iconsLocation = new ArrayList<IconLocation>();

    /**
     * Column count of the layout's design grid, read from the Location tag (4 if the attribute is
     * absent); middle alignment uses it to centre items on a wider grid.
     */
    private int maxPosX=0;

    /**
     * Static, so the provider chosen before the bind dialog is still readable in addWidget even
     * from a SetupLogic rebuilt in the same process.
     */
    static AppWidgetProviderInfo mPendingAddWidgetInfo;

    /**
     * Orientation captured just before the bind dialog opens; addWidget compares it with the
     * current orientation.
     */
    static int requestOrientation;

    private final PackageManager mPackageManager;

    private Launcher launcher;

    private SharedPreferences sharedPreferences;
    /**
     * A single editor is reused for every write, and each setter puts one value, then applies and
     * commits it.
     */
    private SharedPreferences.Editor editor;

    /**
     * The layout XML is parsed here, so both placement lists are filled before startSetup can run.
     */
    public SetupLogic(Launcher launcher){
        this.launcher = launcher;
        sharedPreferences = Preferences.getSetupLogic(launcher);
        editor = sharedPreferences.edit();
        mPackageManager = launcher.getPackageManager();
        init();
    }

    /**
     * Steps 0 and 1 only advance, 2 places icons, 3 places widgets and repeats while any remain, 4
     * sets the wallpaper and 5 marks completion; any other value, such as the 6 written at
     * completion, hands off to launcher.onSetupComplete. Every stage recurses back here, so a
     * fresh run goes through 0 to 6 in one call chain unless a bind dialog interrupts it.
     */
    public void startSetup(){
        int step = getSetupStep();
        Log.d(TAG,"startSetup step="+step);
        switch (step){
            case 0: {
                startRequestPermission();
            }break;
            case 1:{
                requestPermission();
            }break;
            case 2:{
                initIcons();
            }break;
            case 3: {
                initWidgets();
            }break;
            case 4:{
                initWallpapers();
            }break;
            case 5:{
                setupComplete();
            }break;
            default:{
                launcher.onSetupComplete();
            }
        }
    }

    /**
     * Issues no request of its own; it only stores step 1 and continues.
     */
    private void startRequestPermission(){
        Log.d(TAG,"startRequestPermission");
        setSetupStep(1);
        startSetup();
    }

    /**
     * Likewise only stores step 2 and continues to icon placement.
     */
    private void requestPermission(){
        Log.d(TAG,"requestPermission");
        setSetupStep(2);
        startSetup();
    }

    /**
     * For each entry, tries the candidates in list order and stops at the first one addIcon
     * accepts; an entry whose candidates all fail is skipped without error.
     */
    private void initIcons(){
        Log.d(TAG,"initIcons");
        int cols = launcher.getDeviceProfile().inv.numColumns;
        for (int i=0;i<iconsLocation.size();i++){
            IconLocation icon = iconsLocation.get(i);
            if(icon.hotSeat){
                for (int j=0;j<icon.packageName.size();j++){
                    // Hotseat items use posx as the slot, cellY 0 and screen id -1; their posy,
                    // alignment and screen index are ignored.
                    boolean b = addIcon(icon.packageName.get(j),
                            icon.activityName.get(j),icon.posx,0, -1,true);
                    if (b) {
                        Log.d(TAG, "addHotseat {" + icon.packageName.get(j) + "|" + icon.activityName.get(j)
                                + "} x=" + icon.posx + " y=" + icon.posy + " s=" + icon.screenInd);
                        break;
                    }
                }
            }else{
                int posx = icon.posx;
                // Right alignment counts from the grid's right edge: with 5 columns and posx 1,
                // the cell is 5 - 1 = 4.
                if(icon.alignRight) posx = cols - icon.posx;
                else if(icon.alignMiddle){
                    // Middle alignment shifts by half the extra columns: with 6 columns and
                    // maxPosX 4, cent is 1, so posx 2 lands on column 3; integer division rounds
                    // an odd surplus down.
                    int cent = (cols - maxPosX)/2;
                    posx = cent + icon.posx;
                }
                for (int j=0;j<icon.packageName.size(); j++){
                    boolean b = addIcon(icon.packageName.get(j),
                            icon.activityName.get(j),posx,icon.posy,launcher.getStartScreenID(icon.screenInd),false);
                    if (b) {
                        Log.d(TAG, "addIcon {" + icon.packageName.get(j) + "|" + icon.activityName.get(j)
                                + "} x=" + icon.posx + " y=" + icon.posy + " s=" + icon.screenInd);
                        break;
                    }
                }
            }
        }

        // Step 3 is stored before recursing, so a restart goes on to widgets instead of adding the
        // icons again.
        setSetupStep(3);
        startSetup();
    }

    /**
     * Builds a launch intent, turns it into a ShortcutInfo, writes it to the launcher database and
     * places its view. Any exception is logged and turned into false, so initIcons moves on to the
     * next candidate.
     */
    private boolean addIcon(String packageName, String className, int cellX, int cellY, long screenId, boolean isHotSeat){
        try{
            final Intent intent;
            // With no activity named, the package's default launch intent is used; that can be
            // null, which the check below rejects.
            if(TextUtils.isEmpty(className)){
                intent = mPackageManager.getLaunchIntentForPackage(packageName);
            }else{
                ComponentName cn;
                try {
                    cn = new ComponentName(packageName,className);
                    // getActivityInfo only confirms that the component exists; a
                    // NameNotFoundException triggers one retry under the canonical package name,
                    // and if that also fails the candidate is rejected.
                    mPackageManager.getActivityInfo(cn,0);
                } catch (PackageManager.NameNotFoundException nne) {
                    try {
                        String[] packages = mPackageManager.currentToCanonicalPackageNames(
                                new String[] { packageName });
                        cn = new ComponentName(packages[0], className);
                        mPackageManager.getActivityInfo(cn,0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                intent = new Intent(Intent.ACTION_MAIN, null)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(cn)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            if(intent == null) return false;
            ResolveInfo info = mPackageManager.resolveActivity(intent ,0);
            ShortcutInfo shortcutInfo = ShortcutInfo.fromActivityInfo(LauncherActivityInfoCompat.fromResolveInfo(info,launcher),launcher);

            long container;
            if(isHotSeat) container = CONTAINER_HOTSEAT;
            else container = CONTAINER_DESKTOP;

            CellLayout layout = launcher.getWorkspace().getScreenWithId(screenId);
            View view = launcher.createShortcut(layout,shortcutInfo);

            // The database row is written before the view is inserted; both use the same
            // container, screen and cell, with a 1x1 span.
            LauncherModel.addOrMoveItemInDatabase(launcher,shortcutInfo,container,screenId,cellX,cellY);
            launcher.getWorkspace().addInScreen(view,container,screenId,cellX,cellY,1,1,true);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles one widget per call, chosen by the persisted LoadingWidget counter; once the counter
     * equals the list size it moves to step 4, which happens at once when no widgets are
     * configured.
     */
    private void initWidgets(){
        int loadingWidget = getLoadingWidget();
        Log.d(TAG,"initWidgets "+loadingWidget+"/"+widgetsLocation.size());
        if(loadingWidget == widgetsLocation.size()){
            setSetupStep(4);
            startSetup();
        }else{
            WidgetLocation location = widgetsLocation.get(loadingWidget);
            Log.d(TAG,"initWidgets id="+location.id+" x="+location.posx+" y="+location.posy);
            int cols = launcher.getDeviceProfile().inv.numColumns;
            int posx = location.posx;
            // Same alignment arithmetic as for icons, using the device's column count and maxPosX.
            if(location.alignRight) posx = cols - location.posx;
            else if(location.alignMiddle){
                int cent = (cols - maxPosX)/2;
                posx = cent + location.posx;
            }
            requestWidget(location.id,posx,location.posy,location.spanx,location.spany,launcher.getStartScreenID(location.screenInd));
        }
    }

    /**
     * Allocates a host id and looks up the provider. It then binds and adds the widget directly
     * when allowed, or otherwise opens the system bind dialog. An unknown provider releases the id
     * and skips to the next widget.
     */
    private void requestWidget(String id, int x, int y, int span_x, int span_y, long screenId){
        Log.d(TAG,"requestWidget "+id);
        int widgetId = launcher.getAppWidgetHost().allocateAppWidgetId();
        AppWidgetProviderInfo appWidgetProviderInfo = getAppWidgetProviderInfo(id);
        if(appWidgetProviderInfo == null)
        {
            Log.d(TAG,"widget "+id+" not found ");
            launcher.getAppWidgetHost().deleteAppWidgetId(widgetId);
            setLoadingWidget(getLoadingWidget()+1);
            startSetup();
        }
        else {
            // bindAppWidgetIdIfAllowed returns true only when this app may bind without asking the
            // user; otherwise the dialog branch below runs.
            boolean bound = launcher.mAppWidgetManager.bindAppWidgetIdIfAllowed(widgetId, appWidgetProviderInfo,null);

            mPendingAddWidgetInfo = appWidgetProviderInfo;
            // The target cell and span go into the launcher's shared pending-add record, so
            // addWidget can reuse them after the dialog returns.
            PendingAddItemInfo pendingAddInfo = launcher.getPendingAddInfo();
            pendingAddInfo.container = CONTAINER_DESKTOP;
            pendingAddInfo.screenId = screenId;
            pendingAddInfo.cellX = x;
            pendingAddInfo.cellY = y;
            pendingAddInfo.spanX = span_x;
            pendingAddInfo.spanY = span_y;

            if(bound){
                if (mPendingAddWidgetInfo != null) {
                    launcher.addAppWidgetImpl(widgetId, pendingAddInfo, null,
                            LauncherAppWidgetProviderInfo.fromProviderInfo(launcher, mPendingAddWidgetInfo),0);
                    TrackerHelper.firstLaunchSetWidget(launcher, id);
                }
                setLoadingWidget(getLoadingWidget()+1);
                startSetup();
            }else{
                // Orientation is saved before the dialog opens so that addWidget can compare
                // against it.
                requestOrientation = launcher.getScreenOrientation();
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, mPendingAddWidgetInfo.provider);

                // The recursive chain stops here; it resumes only when the result reaches
                // addWidget or startSetup is called again.
                launcher.startActivityForResult(intent, STEP_RESTART_WAIT);
            }
        }
    }

    /**
     * Finishes a bind that went through the dialog: on RESULT_OK it adds the widget using the
     * stored pending info and provider, otherwise it frees the id. The counter is advanced only
     * when the orientation matches the value saved before the dialog.
     */
    public void addWidget(int appWidgetId,int resultCode){
        Log.d(TAG,"addWidget "+appWidgetId);
        if (resultCode == Activity.RESULT_OK) {
            launcher.addAppWidgetImpl(appWidgetId, launcher.getPendingAddInfo(), null,
                    LauncherAppWidgetProviderInfo.fromProviderInfo(launcher, mPendingAddWidgetInfo),0);
            TrackerHelper.firstLaunchSetWidget(launcher,mPendingAddWidgetInfo.provider.getClassName());
        } else {
            launcher.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
        }
        //if orientation dont changed - activity dont recreate and call next start setup
        if(requestOrientation == launcher.getScreenOrientation()) {
            setLoadingWidget(getLoadingWidget() + 1);
            startSetup();
        }
    }

    private AppWidgetProviderInfo getAppWidgetProviderInfo(String id){
        // An id listed in widgets_full_names_list must equal a provider class name exactly; any
        // other id matches the first provider whose class name contains it, so a short id picks
        // whichever containing provider getAllProviders lists first.
        String[] list = launcher.getResources().getStringArray(R.array.widgets_full_names_list);
        boolean fullName = false;
        for (int i=0;i<list.length;i++){
            if(id.equals(list[i])){
                fullName = true;
                break;
            }
        }
        List<AppWidgetProviderInfo> widgets = launcher.mAppWidgetManager.getAllProviders();
        for (int i=0;i<widgets.size();i++){
            AppWidgetProviderInfo w = widgets.get(i);
            String str = w.provider.getClassName();
            Log.d(TAG,str);
            if(fullName ? str.equals(id) : str.indexOf(id)!=-1) return w;
        }
        return null;
    }

    private void initWallpapers(){
        Log.d(TAG,"initWallpapers");
        WallpaperHelper.setWallpaperTypeUser();
        // A resource string picks the mode: "default", "auto", "static", or anything else, which
        // is treated as live.
        String type = launcher.getResources().getString(R.string.setup_choose_wallpaper_type);
        chooseWallpaper(type);
        setSetupStep(5);
        startSetup();
    }

    private void chooseWallpaper(String type){
        // "default" leaves the wallpaper untouched; "auto" decides by RAM size; "static" and every
        // other value broadcast a set-wallpaper request with id 0 and ContinueSetup true.
        if(type.equals("default")) return;
        else if(type.equals("auto")) launcher.sendBroadcast(getAutoWallpaperIntent());
        else if(type.equals("static")){
            Intent intent = new Intent();
            intent.putExtra("ContinueSetup", true);
            intent.putExtra("PackageName", launcher.getPackageName());
            intent.putExtra("WallpaperType", "STATIC");
            intent.putExtra("WallpaperID", 0);
            intent.setAction(WallpaperService.ACTION_SET_WALLPAPER);
            launcher.sendBroadcast(intent);
        }else{
            Intent intent = new Intent();
            intent.putExtra("ContinueSetup", true);
            intent.putExtra("PackageName", launcher.getPackageName());
            intent.putExtra("WallpaperType", "LIVE");
            intent.putExtra("WallpaperID", 0);
            intent.setAction(WallpaperService.ACTION_SET_WALLPAPER);
            launcher.sendBroadcast(intent);
        }
    }

    private Intent getAutoWallpaperIntent(){
        Intent intent = new Intent();
        intent.putExtra("ContinueSetup", true);
        intent.putExtra("PackageName", launcher.getPackageName());
        // A live wallpaper is chosen only when total RAM exceeds 1024*1024*1024 = 1073741824
        // bytes; exactly that amount or less gets static.
        if(getRamSize()>1024*1024*1024){
            intent.putExtra("WallpaperType", "LIVE");
            intent.putExtra("WallpaperID", 0);
        }else{
            intent.putExtra("WallpaperType", "STATIC");
            intent.putExtra("WallpaperID", 0);
        }
        intent.setAction(WallpaperService.ACTION_SET_WALLPAPER);
        return intent;
    }

    private long getRamSize(){
        // totalMem is the device's total memory in bytes as reported by ActivityManager.
        ActivityManager mgr = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo( memInfo );
        return memInfo.totalMem;
    }

    private void setupComplete(){
        Log.d(TAG,"setupComplete");
        // Step 6 falls into the default branch of startSetup, so the recursive call below ends in
        // launcher.onSetupComplete.
        setSetupStep(6);
        setSetupComplete(true);
        startSetup();
    }

    /**
     * Walks the widget_location XML resource, which is looked up by name at run time. A Location
     * tag sets maxPosX, and each Widget is stored at its start tag. An Icon start tag opens a
     * group that the following src tags fill, and the group is stored at the matching Icon end
     * tag. A parse error is logged and leaves the lists as filled so far.
     */
    private void init(){
        String xmlFile = "widget_location";
        Log.d(TAG,"init xml="+xmlFile);
        int xmlId = launcher.getResources().getIdentifier(xmlFile,"xml",launcher.getPackageName());
        XmlResourceParser xmlResourceParser = launcher.getResources().getXml(xmlId);
        IconLocation currentIcon = null;
        try {
            while (xmlResourceParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                    String tag = xmlResourceParser.getName();
                    if (tag.equals("Location")) {
                        maxPosX = xmlResourceParser.getAttributeIntValue(null, "maxPosX", 4);
                    } else if (tag.equals("Widget")) {
                        WidgetLocation w = new WidgetLocation();
                        w.id = xmlResourceParser.getAttributeValue(null, "id");
                        w.posx = xmlResourceParser.getAttributeIntValue(null, "posx", 0);
                        w.posy = xmlResourceParser.getAttributeIntValue(null, "posy", 0);
                        w.spanx = xmlResourceParser.getAttributeIntValue(null, "spanx", 0);
                        w.spany = xmlResourceParser.getAttributeIntValue(null, "spany", 0);
                        w.screenInd = xmlResourceParser.getAttributeIntValue(null, "screenInd", 0);
                        String align = xmlResourceParser.getAttributeValue(null,"align");
                        if(align!=null && align.equals("right")) w.alignRight = true;
                        if(align!=null && align.equals("middle")) w.alignMiddle = true;
                        widgetsLocation.add(w);
                    } else if (tag.equals("src")) {
                        String packageName = xmlResourceParser.getAttributeValue(null,"package");
                        String activityName = xmlResourceParser.getAttributeValue(null,"activity");
                        currentIcon.packageName.add(packageName);
                        currentIcon.activityName.add(activityName);
                    } else if (tag.equals("Icon")) {
                        currentIcon = new IconLocation();
                        currentIcon.activityName = new ArrayList<String>();
                        currentIcon.packageName = new ArrayList<String>();
                        currentIcon.hotSeat = xmlResourceParser.getAttributeBooleanValue(null, "hotSeat", false);
                        currentIcon.posx = xmlResourceParser.getAttributeIntValue(null, "posx", 0);
                        // Hotseat icons skip screenInd, posy and align, so those fields keep 0 and
                        // false.
                        if(!currentIcon.hotSeat) {
                            currentIcon.screenInd = xmlResourceParser.getAttributeIntValue(null, "screenInd", 0);
                            currentIcon.posy = xmlResourceParser.getAttributeIntValue(null, "posy", 0);
                            String align = xmlResourceParser.getAttributeValue(null,"align");
                            if(align!=null && align.equals("right")) currentIcon.alignRight = true;
                            if(align!=null && align.equals("middle")) currentIcon.alignMiddle = true;
                        }
                    }
                } else if(xmlResourceParser.getEventType() == XmlPullParser.END_TAG
                        && xmlResourceParser.getName().equals("Icon")){
                    iconsLocation.add(currentIcon);
                }
                xmlResourceParser.next();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"parser Exception "+e.getMessage());
        }
        xmlResourceParser.close();
    }

    /**
     * If the flag here is false, falls back to a separate LauncherCustomPrefs store's setup.done,
     * so either flag being true counts as complete.
     */
    public boolean isSetupComplete(){
        boolean b = sharedPreferences.getBoolean("SetupComplete",false);
        if(b) return true;
        else{
            SharedPreferences sp = launcher.getSharedPreferences("LauncherCustomPrefs",Context.MODE_MULTI_PROCESS);
            return sp.getBoolean("setup.done",false);
        }
    }

    public void setSetupComplete(boolean b){
        editor.putBoolean("SetupComplete",b);
        // apply queues an asynchronous write, and commit then writes synchronously, so the value
        // is on disk when this method returns.
        editor.apply();
        editor.commit();
    }

    private void setSetupStep(int step){
        editor.putInt("SetupStep",step);
        editor.apply();
        editor.commit();
    }

    private int getLoadingWidget(){
        // Defaults to 0, so a fresh store starts with the first configured widget.
        return sharedPreferences.getInt("LoadingWidget",0);
    }

    private void setLoadingWidget(int ind){
        editor.putInt("LoadingWidget",ind);
        editor.apply();
        editor.commit();
    }

    private int getSetupStep(){
        return sharedPreferences.getInt("SetupStep",0);
    }

}
