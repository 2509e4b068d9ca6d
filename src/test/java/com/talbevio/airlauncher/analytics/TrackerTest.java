/*
 * Checks TrackerHelper's two analytics paths, the Google Analytics Tracker and Firebase Analytics,
 * which are held in static fields. Tests replace these fields with Mockito mocks, and tearDown
 * clears them. One test builds the tracker through firstLaunch and checks its tracking id. The
 * other checks that an action listed in analytics_allowed_actions reaches both paths, while an
 * action not listed reaches Firebase only.
 */
package com.talbevio.airlauncher.analytics;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TrackerHelper.mTracker = null;
        TrackerHelper.mFirebaseAnalytics = null;
    }

    @Test
    public void theTrackerComesFromTheReleaseConfiguration() {
        // Cleared first, so the id read below comes from the tracker firstLaunch builds and not
        // from a mock left by another test.
        TrackerHelper.mTracker = null;
        TrackerHelper.firstLaunch(mContext);
        assertEquals("UA-00000000-1", TrackerHelper.mTracker.get("&tid"));
    }

    @Test
    public void allowedEventsReachAnalyticsAndEveryEventReachesFirebase() {
        Tracker tracker = mock(Tracker.class);
        FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
        TrackerHelper.mTracker = tracker;
        TrackerHelper.mFirebaseAnalytics = firebase;

        TrackerHelper.behaviorSearchMore(mContext);
        // "Widget Set" is not in analytics_allowed_actions.
        TrackerHelper.firstLaunchSetWidget(mContext, "ClockProvider");

        @SuppressWarnings("unchecked")
        ArgumentCaptor<Map<String, String>> hit = ArgumentCaptor.forClass(Map.class);
        // verify defaults to exactly one call, so the single hit captured is Search More, and
        // Widget Set never reached the tracker.
        verify(tracker).send(hit.capture());
        // In the hit map, &ec holds the event category and &ea the action.
        assertEquals("Behavior", hit.getValue().get("&ec"));
        assertEquals("Search More", hit.getValue().get("&ea"));
        verify(firebase).logEvent(eq("Behavior"), argThat(b -> "Search More".equals(b.getString("action_name"))));
        verify(firebase).logEvent(eq("First Launch"), argThat(b -> "Widget Set".equals(b.getString("action_name"))
                && "ClockProvider".equals(b.getString("label_name"))));
    }
}
