package com.talbevio.airlauncher;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.view.View;
import android.widget.TextView;

import com.talbevio.airlauncher.launcher.CellLayout;
import com.talbevio.airlauncher.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts an activity of the manifest under Robolectric, saves a
 * screenshot as target/&lt;activity&gt;.png and prints what the launcher's screens hold; with
 * -Dsearch=text the launcher opens its drawer and searches for the text; -Dclick=id clicks the
 * view of that id first.
 * Not a test: surefire runs it only when named, as in mvn test -Dtest=Start -Dactivity=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "launcher.Launcher");
        Host host = new Host();
        Activity activity = host.start(name);
        if (activity instanceof Launcher) {
            // The first run's setup sets the wallpaper on a thread of its own.
            Host.waitFor(() -> host.wallpaper() != null);
            String search = System.getProperty("search");
            if (search != null) {
                activity.findViewById(R.id.all_apps_button).performClick();
                ((Launcher) activity).getAppsView().getSearch().getTextView().setText(search);
                Host.idle();
            }
        }
        String click = System.getProperty("click");
        if (click != null) {
            activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName()))
                    .performClick();
            Host.idle();
        }
        File file = new File("target", name + ".png");
        host.screenshot(activity, file);
        System.out.println("Started " + activity.getLocalClassName() + ", screenshot " + file);
        if (activity instanceof Launcher) {
            Launcher launcher = (Launcher) activity;
            for (int i = 0; i < launcher.getWorkspace().getScreenCount(); i++) {
                print("Screen " + i, launcher.getWorkspace().getScreenWithId(i));
            }
            print("Hotseat", launcher.getHotseat());
        }
    }

    private static void print(String name, CellLayout layout) {
        System.out.println(name + ":");
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            String what = child instanceof AppWidgetHostView
                    ? "widget " + ((AppWidgetHostView) child).getAppWidgetInfo().provider.getClassName()
                    : ((TextView) child).getText().toString();
            System.out.println("  (" + lp.cellX + "," + lp.cellY + ") " + lp.cellHSpan + "x" + lp.cellVSpan + " " + what);
        }
    }
}
