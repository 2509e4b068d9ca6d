/*
 * Sends one JSON POST on a background thread and reports the outcome to a listener. The
 * constructor picks the server base URL from app resources: the production link for non-debuggable
 * builds, the test link otherwise, and a fixed address if the lookup throws. doInBackground
 * appends the request path to that base, posts the entity as UTF-8 JSON, and records either the
 * body on HTTP 200 or the reason phrase. The listener is called from a finally block, so it runs
 * even after an exception.
 */
package com.talbevio.airlauncher.system;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.launcher.LauncherApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AsyncRequest extends AsyncTask<Void, Integer, Void> {
    public static final String TAG = "AsyncRequest";
    private String host;

    // Request data
    private String request;
    private String entity;

    // Return data
    private boolean success = false;
    /**
     * These defaults reach the listener unchanged when execute throws, so it then receives false
     * and an empty reply.
     */
    private String reply = "";

    public interface OnRequestCompleteListener {
        void onRequestComplete(boolean success, String reply);
    }

    private OnRequestCompleteListener mListener;

    public AsyncRequest(OnRequestCompleteListener listener, String request, String entity) {
        try {
            // Release builds use the prod server, debuggable builds the test server
            Resources res = LauncherApplication.getInstance().getResources();
            host = !LauncherApplication.isDebuggable() ? res.getString(R.string.server_prod_link) : res.getString(R.string.server_test_link);
        } catch (Exception exception) {
            // Fallback when the resources are unavailable
            host = "https://adservice-test.example/prod/";
            exception.printStackTrace();
        }

        this.mListener = listener;
        this.request = request;
        this.entity = entity;
    }

    @Override protected Void doInBackground(Void... nothing) {
        Log.i(TAG, request + " " + entity);

        try {
            String url = host + request;

            HttpClient httpclient = new DefaultHttpClient();
            // Connect and read timeouts are each 30000 ms, so a stalled server blocks this task up
            // to about 30 seconds per phase.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);

            HttpPost http = new HttpPost(url);
            http.setEntity(new StringEntity(entity, "UTF-8"));
            http.setHeader("Content-Type", "application/json");
            HttpResponse response = httpclient.execute(http);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                success = true;
                reply = EntityUtils.toString(response.getEntity());
            } else {
                reply = response.getStatusLine().getReasonPhrase();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (mListener != null) {
                // This runs on the worker thread rather than in onPostExecute, so the listener
                // must not touch UI views directly.
                mListener.onRequestComplete(success, reply);
            }
        }
        return null;
    }
}
