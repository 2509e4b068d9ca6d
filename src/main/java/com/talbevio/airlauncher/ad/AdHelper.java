/*
 * Fetches two values that identify the client for the analytics upload. The advertising ID is
 * delivered asynchronously through Listener on a new thread. The country code is computed on a
 * background task while the caller blocks. Both paths swallow exceptions and fall back to a
 * default value rather than throwing.
 */
package com.talbevio.airlauncher.ad;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AdHelper {

    public interface Listener {
        void onComplete(String AdID);
    }

    /**
     * Runs on a fresh thread, so listener.onComplete is called on that thread and not the
     * caller's. Any failure is reported as the literal "Error" in place of an ID.
     */
    public static void requestAdvertisingId(final Context context, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    listener.onComplete(adInfo.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete("Error");
                }
            }
        }).start();
    }

    public static String getLocationCode(final Context context) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // A null location, an empty geocoder result or a missing permission all end in the
                // catch blocks, leaving the empty string so that the device locale's country is
                // used instead.
                String locationCode = "";
                try {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    Geocoder geocoder = new Geocoder(context);
                    List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    Address address = list.get(0);
                    locationCode = address.getCountryCode();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (locationCode.equals(""))
                    locationCode = Locale.getDefault().getCountry();
                return locationCode;
            }
        };
        task.execute();

        String locationCode = "";
        try {
            // get blocks the calling thread until doInBackground returns. An interruption or task
            // failure falls back to the locale country.
            locationCode = task.get();
        } catch (Exception e) {
            e.printStackTrace();
            locationCode = Locale.getDefault().getCountry();
        }
        return locationCode;
    }
}
