/*
 * Runs as a sticky, unbound service that drives the analytics pipeline with two timers started in
 * onCreate. Every 10 minutes it gets the advertising ID and country and asks EventCollector for
 * stored events. It posts those events with Retrofit to the server named in resources and reports
 * success back, so that the sent entries are deleted. Every 6 hours it records a THEME_USAGE event
 * if this launcher is the default home app. Work hops from the timer thread to the main thread
 * through mHandler, then on to the background threads that AdHelper and EventCollector create.
 */
package com.talbevio.airlauncher.analytics;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.ad.AdHelper;
import com.talbevio.airlauncher.launcher.LauncherApplication;
import com.talbevio.airlauncher.system.FakeLauncher;
import com.talbevio.at.api.ClientId;
import com.talbevio.at.api.Event;
import com.talbevio.at.api.StatisticService;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class EventSender extends Service {

    /**
     * Both intervals are computed in int arithmetic before widening to long. 1000*60*10 is 600,000
     * ms and 1000*60*60*6 is 21,600,000 ms, well under the int limit.
     */
    private final long SENT_EVENTS_INTERVAL = 1000*60*10; //10 min
    private final long LAUNCHER_CHECKER_INTERVAL = 1000*60*60*6; //6 hours
    private Timer timer = new Timer();
    public static final String TAG = "EventSender";
    private Timer launcherChecker = new Timer();
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it run there.
     */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        if (LauncherApplication.isDebuggable())
            Log.i(TAG, "onBind " + intent);
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // both timers through onCreate.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        if (LauncherApplication.isDebuggable())
            Log.i(TAG, "Service onCreate ");
        super.onCreate();
        mHandler = new Handler();


        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if(getResources().getBoolean(R.bool.talbevio_analytics_enabled)) {
                    try {

                        // Timer callbacks run on the timer's own thread, and posting here moves
                        // the start of each round to the main thread. The surrounding catch sees
                        // only failures of post itself, not of the work it schedules.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LauncherApplication.isDebuggable())
                                    Log.i(TAG, "Send Events");
                                AdHelper.requestAdvertisingId(getApplicationContext(), new AdHelper.Listener() {
                                    @Override
                                    public void onComplete(final String AdID) {
                                        // This callback runs on AdHelper's worker thread, so the
                                        // blocking country lookup does not stall the main thread.
                                        // A failed ID lookup still builds a ClientId, with "Error"
                                        // as the ID.
                                        final ClientId clientId = new ClientId(AdID, getPackageName(), AdHelper.getLocationCode(getApplicationContext()));
                                        if (LauncherApplication.isDebuggable())
                                            Log.i(TAG, "ClientId=" + clientId.toString());

                                        EventCollector.getEvents(getApplicationContext(), clientId, new EventCollector.EventGetter() {
                                            @Override
                                            public void onGet(Collection<Event> events, SenderResult result) {
                                                if (events != null) {
                                                    if (LauncherApplication.isDebuggable())
                                                        for (Event event : events)
                                                            Log.i(TAG, "Event=" + event.toString());

                                                    Resources res = getApplicationContext().getResources();
                                                    String url = "";
                                                    // Debuggable builds send to the test server link and
                                                    // all others to the production link.
                                                    if (!LauncherApplication.isDebuggable())
                                                        url = res.getString(R.string.server_prod_link);
                                                    else
                                                        url = res.getString(R.string.server_test_link);


                                                    Retrofit retrofit = new Retrofit.Builder()
                                                            .baseUrl(url)
                                                            .addConverterFactory(JacksonConverterFactory.create())
                                                            .build();

                                                    StatisticService service = retrofit.create(StatisticService.class);
                                                    try {
                                                        // execute is synchronous and runs on
                                                        // EventCollector's worker thread. Only a 2xx
                                                        // response counts as success and triggers deletion
                                                        // of the sent entries.
                                                        Response<Void> response = service.registerEvents(events).execute();
                                                        if (result != null)
                                                            result.onComplete(response.isSuccessful());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        if (LauncherApplication.isDebuggable())
                                                            Log.i(TAG, "Error on send events");
                                                        if (result != null)
                                                            result.onComplete(false);
                                                    }

                                                } else {
                                                    if (LauncherApplication.isDebuggable())
                                                        Log.i(TAG, "No Events!");
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                        if (LauncherApplication.isDebuggable())
                            Log.i(TAG, "TimerTask Error");
                    }
                }
            }
        };
        // A delay of 0 makes the first upload attempt run as soon as the service is created.
        timer.scheduleAtFixedRate(timerTask, 0, SENT_EVENTS_INTERVAL);

        launcherChecker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only records that the launcher is in use; a later upload round sends the
                        // event.
                        if(FakeLauncher.isMyLauncherDefault(getApplicationContext())){
                                EventDetails eventDetails = new EventDetails();
                                eventDetails.eventType = EventCollector.EventType.THEME_USAGE;
                                EventCollector.saveEvent(getApplicationContext(), eventDetails);
                        }
                    }
                });
            }
        }, 0, LAUNCHER_CHECKER_INTERVAL);
    }

    @Override
    public void onDestroy() {
        if (LauncherApplication.isDebuggable())
            Log.i(TAG, "Service onDestroy ");
        // Cancelling discards scheduled tasks. A round already posted to mHandler or running on a
        // worker thread still finishes.
        timer.cancel();
        launcherChecker.cancel();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (LauncherApplication.isDebuggable())
            Log.i(TAG, "onLowMemory");
        System.gc();
    }

    public interface SenderResult {
        void onComplete(boolean result);
    }
}
