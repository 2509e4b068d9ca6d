/*
 * Plays the device around the app under Robolectric. The constructor installs the listed apps and
 * a preferred home activity, allows widget binding and registers each widget provider of the app's
 * manifest. start builds an activity and hands the services it started to createServices, which
 * creates each service once and forwards later starts and stops. The other helpers send the
 * broadcast the system would and run the main looper so receivers act on it.
 */
package com.talbevio.airlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import com.talbevio.airlauncher.categories.CategoryLibrary;
import com.talbevio.at.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests and the start command: the installed apps, the widget
 * providers, the services the app starts and the system's broadcasts.
 */
public class Host {

    /** Package, launcher activity and label of each installed app. */
    public static final String[][] APPS = {
            {"com.android.chrome", "com.google.android.apps.chrome.Main", "Chrome"},
            {"com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail", "Gmail"},
            {"com.spotify.music", "com.spotify.music.MainActivity", "Spotify"},
            {"com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity", "Minecraft"},
            {"com.google.android.calculator", "com.android.calculator2.Calculator", "Calculator"},
            {"com.google.android.dialer", "com.android.dialer.main.impl.MainActivity", "Phone"},
            {"com.google.android.apps.messaging", "com.google.android.apps.messaging.ui.ConversationListActivity", "Messages"},
            {"com.whatsapp", "com.whatsapp.Main", "WhatsApp"},
            {"com.google.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
            {"org.wikipedia", "org.wikipedia.main.MainActivity", "Wikipedia"},
    };

    /** The device's own launcher, the default home until another is chosen. */
    public static final ComponentName STOCK_HOME = new ComponentName("com.android.launcher3",
            "com.android.launcher3.Launcher");

    /**
     * The application Robolectric made for the current test; every shadow here is reached through
     * it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Running services by class name; an entry is added on first start and removed when the app
     * stops that service.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    public Host() {
        // A new device: no category cache or pending sort is carried over from an earlier test.
        ReflectionHelpers.setStaticField(CategoryLibrary.class, "mInstance", new CategoryLibrary());
        for (String[] app : APPS) {
            installApp(app[0], app[1], app[2]);
        }
        // The home activity must exist and answer the HOME filter before it can be made preferred.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(STOCK_HOME);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(STOCK_HOME, homeFilter());
        setDefaultHome(STOCK_HOME);
        // This launcher may bind widgets without asking; a test may take that back.
        shadowOf(AppWidgetManager.getInstance(mApp)).setAllowedToBindAppWidgets(true);
        // Only this package's receivers that answer the widget update broadcast are searched.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(mApp.getPackageName());
        // GET_META_DATA is needed, or activityInfo.metaData comes back null and no provider is
        // found.
        for (ResolveInfo receiver : mApp.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            if (receiver.activityInfo.metaData != null
                    && receiver.activityInfo.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                // Only the provider component is filled in; sizes, layouts and other fields keep
                // their defaults.
                AppWidgetProviderInfo info = new AppWidgetProviderInfo();
                info.provider = new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name);
                shadowOf(AppWidgetManager.getInstance(mApp)).addInstalledProvider(info);
            }
        }
    }

    public void installApp(String packageName, String activity, String label) {
        ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
        ComponentName component = new ComponentName(packageName, activity);
        // The label is set even when the activity already existed, so installing again renames it.
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // MAIN with LAUNCHER makes the app appear in queries for launchable activities.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The user's choice of home screen.
     */
    @SuppressWarnings("deprecation")
    public void setDefaultHome(ComponentName home) {
        PackageManager packageManager = mApp.getPackageManager();
        // Preferences of the device home package and of this app are cleared, so only the given
        // home stays preferred between those two.
        packageManager.clearPackagePreferredActivities(STOCK_HOME.getPackageName());
        packageManager.clearPackagePreferredActivities(mApp.getPackageName());
        // MATCH_CATEGORY_EMPTY is the match level recorded; the null set lists no alternatives.
        packageManager.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }

    /**
     * Installs or removes an app and sends the system's broadcast for it.
     */
    public void packageAdded(String packageName, String activity, String label) {
        installApp(packageName, activity, label);
        // A package: URI carrying the name, as the system sends it; idle then lets the app's
        // receivers run.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
        idle();
    }

    public void packageRemoved(String packageName) {
        // Removed before the broadcast, so a receiver querying the package manager already finds
        // it gone.
        shadowOf(mApp.getPackageManager()).deletePackage(packageName);
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
        idle();
    }

    /**
     * Starts an activity of this app's manifest, named relative to its package. The services it
     * starts in onCreate are created before the work it posts runs, as on a device.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(String name) throws Exception {
        // With package p, the name x.Y gives the class p.x.Y.
        ComponentName component = new ComponentName(mApp, mApp.getPackageName() + "." + name);
        // Throws NameNotFoundException when the manifest has no such activity, before any class is
        // loaded.
        mApp.getPackageManager().getActivityInfo(component, 0);
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        // Only create runs here, so services started in onCreate are built before later lifecycle
        // calls run what onCreate posted.
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(component.getClassName()), intent).create();
        createServices();
        controller.start().postCreate(null).resume().visible();
        // Then come services started during start and resume, the widget updates, and the provided
        // views put into the window's host views.
        runServices();
        updateWidgets();
        showWidgets(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    /**
     * The update the system sends each widget provider of the app for its bound widgets.
     */
    public void updateWidgets() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // Each installed provider with at least one bound id gets one explicit update listing
        // those ids; providers without bound widgets get none.
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            int[] ids = manager.getAppWidgetIds(info.provider);
            if (ids.length > 0) {
                mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
        // idle runs the providers' onUpdate; runServices then creates any service those providers
        // started.
        idle();
        runServices();
    }

    /**
     * Hands each widget host view the views its provider has sent, as AppWidgetService does.
     */
    private void showWidgets(View view) {
        if (view instanceof AppWidgetHostView) {
            AppWidgetHostView host = (AppWidgetHostView) view;
            View content = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(host.getAppWidgetId());
            // A view that already has a parent is skipped, as adding it to a second parent throws;
            // removeAllViews drops what the host showed before.
            if (content != null && content.getParent() == null) {
                host.removeAllViews();
                host.addView(content);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showWidgets(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Creates each service the app has started since, as the system would, and idles.
     */
    public void runServices() throws Exception {
        // Works through both queues of the shadow application, then idles so work posted by new
        // services runs.
        createServices();
        idle();
    }

    @SuppressWarnings("unchecked")
    private void createServices() throws Exception {
        Intent intent;
        // getNextStartedService takes each intent off the queue in order, so a start is handled
        // once.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            // Built and created on its first start only; later starts reach the same instance
            // through onStartCommand, as on a device.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, mServices.size());
        }
        // Stops are read after starts; a stop for a service never created is ignored.
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /**
     * The running service of that class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T getService(Class<T> service) {
        ServiceController<? extends Service> controller = mServices.get(service.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * What the system broadcasts after any wallpaper change.
     */
    public void wallpaperChanged() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
    }

    /**
     * The activity's window drawn over the wallpaper, as a PNG.
     */
    public void screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Measured and laid out at the window's current size so the drawing matches the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawn first, at the top left and unscaled, so transparent parts of the window show it.
        Bitmap wallpaper = wallpaper();
        if (wallpaper != null) {
            canvas.drawBitmap(wallpaper, 0, 0, null);
        }
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect; try-with-resources closes the file on
            // any exception.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The home-screen wallpaper set through WallpaperManager, or null.
     */
    public Bitmap wallpaper() throws IOException {
        // FLAG_SYSTEM selects the home-screen wallpaper.
        ParcelFileDescriptor file = WallpaperManager.getInstance(mApp).getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
        if (file == null) {
            return null;
        }
        try {
            // Yields null if the data cannot be decoded; the descriptor is closed either way.
            return BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
        } finally {
            file.close();
        }
    }

    public static void idle() {
        // Advances the main looper's clock by 500 ms and runs every task due by then, including
        // work delayed up to half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Runs the main looper and waits until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is real time; each round runs 50 ms of looper time and sleeps 20 ms so
        // other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Starts the stand-in server on the port that server_prod_link names.
     */
    public static StandInServer startServer() throws IOException {
        // Only the port of the URL in server_prod_link is used; Uri.getPort gives -1 when the URL
        // names none.
        String link = RuntimeEnvironment.getApplication().getString(R.string.server_prod_link);
        // stubs/categories.txt is resolved against the working directory of the run; the caller
        // owns the started server.
        StandInServer server = new StandInServer(Uri.parse(link).getPort(), new File("stubs/categories.txt"));
        server.start();
        return server;
    }
}
