/*
 * Tests the event pipeline. EventCollector.saveEvent writes events into the event-collector shared
 * preferences, and the EventSender service uploads them. One test runs Host.startServer's
 * StandInServer and checks the type, client package and app-open fields of each event that
 * arrives, then checks that the saved keys are removed. Another test binds a plain HttpServer on
 * the port of server_prod_link, answers every request with 500, and checks that the keys stay.
 * Saving happens after saveEvent returns, so each step polls the store's contents.
 */
package com.talbevio.airlauncher.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.talbevio.airlauncher.Host;
import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.preferences.Preferences;
import com.talbevio.at.api.ClickSource;
import com.talbevio.at.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mStore = Preferences.getEventCollector(mContext);

    @Test
    public void eventSenderUploadsTheSavedEventsAndThenRemovesThem() throws Exception {
        StandInServer server = Host.startServer();
        try {
            saveEvents();
            Robolectric.buildService(EventSender.class).create();

            // The theme keys disappearing shows that the upload went through and the sender
            // removed what it sent.
            Host.waitFor(() -> !mStore.contains("THEME_INSTALLATION") && !mStore.contains("THEME_ACTIVATION"));
            Set<String> types = new HashSet<>();
            for (JsonNode event : server.getEvents()) {
                types.add(event.get("type").asText());
                assertEquals(mContext.getPackageName(), event.get("clientId").get("packageName").asText());
                if (event.get("type").asText().equals("ApplicationOpening")) {
                    assertEquals("com.whatsapp", event.get("packageName").asText());
                    assertEquals("RECOMMENDATIONS", event.get("source").asText());
                }
            }
            // The saved types THEME_INSTALLATION, THEME_ACTIVATION, THEME_USAGE and APP_OPEN
            // arrive under the names in this set.
            assertEquals(new HashSet<>(Arrays.asList("ThemeInstallation", "ThemeActivation", "ThemeUsage",
                    "ApplicationOpening")), types);
        } finally {
            server.stop();
        }
    }

    @Test
    public void eventsStayWhenTheServerFails() throws Exception {
        String link = mContext.getString(R.string.server_prod_link);
        final AtomicInteger requests = new AtomicInteger();
        // Taking the port from server_prod_link lets the sender's request reach this server.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(link).getPort()), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            saveEvents();
            Robolectric.buildService(EventSender.class).create();

            Host.waitFor(() -> requests.get() == 1);
            // The half-second pause after the first failed request gives any removal time to
            // happen before the keys are checked.
            Thread.sleep(500);
            assertTrue(mStore.contains("THEME_INSTALLATION"));
            assertTrue(mStore.contains("THEME_ACTIVATION"));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void eachSavedEventKeepsItsOwnKey() throws Exception {
        // An app-open event already sits under APP_OPEN=1, so the two saves below must add keys of
        // their own, three entries in all, instead of replacing it.
        mStore.edit().putString("APP_OPEN=1", "com.whatsapp=RECOMMENDATIONS=1").commit();
        for (String packageName : new String[] {"com.spotify.music", "com.android.chrome"}) {
            EventDetails open = new EventDetails();
            open.eventType = EventCollector.EventType.APP_OPEN;
            open.packageName = packageName;
            open.clickSource = ClickSource.UNDEFINED;
            EventCollector.saveEvent(mContext, open);
        }
        Host.waitFor(() -> mStore.getAll().size() == 3);
    }

    @Test
    public void eventSenderStopsItsTimersWhenDestroyed() throws Exception {
        long before = timerThreads();
        Robolectric.buildService(EventSender.class).create().destroy();
        // Timer threads are found by the Timer- prefix of their names, and destroying the service
        // must bring the count back to where it was before create.
        Host.waitFor(() -> timerThreads() == before);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private void saveEvents() throws Exception {
        for (EventCollector.EventType type : new EventCollector.EventType[] {EventCollector.EventType.THEME_INSTALLATION,
                EventCollector.EventType.THEME_ACTIVATION, EventCollector.EventType.THEME_USAGE}) {
            EventDetails details = new EventDetails();
            details.eventType = type;
            EventCollector.saveEvent(mContext, details);
            // Each type's key starts with the type's name, and each save is awaited before the
            // next one.
            Host.waitFor(() -> mStore.getAll().keySet().stream().anyMatch(key -> key.startsWith(type.toString())));
        }
        EventDetails open = new EventDetails();
        open.eventType = EventCollector.EventType.APP_OPEN;
        open.packageName = "com.whatsapp";
        open.clickSource = ClickSource.RECOMMENDATIONS;
        EventCollector.saveEvent(mContext, open);
        // Four entries: the three theme events plus the app open.
        Host.waitFor(() -> mStore.getAll().size() == 4);
    }
}
