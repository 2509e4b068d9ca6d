package com.talbevio.airlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.talbevio.at.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests and the start command.
 */
public class Host {

    /**
     * Runs the main looper and waits until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the stand-in server on the port that server_prod_link names.
     */
    public static StandInServer startServer() throws IOException {
        String link = RuntimeEnvironment.getApplication().getString(R.string.server_prod_link);
        StandInServer server = new StandInServer(Uri.parse(link).getPort(), new File("stubs/categories.txt"));
        server.start();
        return server;
    }
}
