/*
 * Reports this install to a stats endpoint at most once per 24 hours. register reads the last
 * fetch time from the global main settings and returns if it is too recent. Otherwise
 * fetchCountUser requests a JSON "id", onSuccessfulFetch compares it with the stored last id, and
 * countUser calls the counter URL only when the new id is larger. Only a successful counter
 * response stores both the id and the time through saveLastFetch, so a failure at any step leaves
 * the next register free to try again. The two pending calls are kept so unregister can cancel
 * them.
 */
package com.torrara.teledr;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;

public class UserCounter {
    /**
     * The check in register uses <=, so a fetch exactly 24 hours old still counts as recent.
     */
    private static final long MIN_FETCH_TIME_MS = TimeUnit.HOURS.toMillis(24);

    private OkHttpClient okHttpClient;
    private Call checkCall;
    private Call countCall;

    /**
     * Set from the users.json response on OkHttp's callback thread, then read by countUser and
     * saveLastFetch.
     */
    private int id;


    public UserCounter(boolean isProxyEnabled) {
        if(isProxyEnabled) {
            try {
                // Sends requests through a SOCKS proxy on loopback port 30002. If building it
                // throws, a direct client is built instead.
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 30002));
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                okHttpClientBuilder.proxy(proxy);
                okHttpClient = okHttpClientBuilder.build();
            } catch (Exception e) {
                if(BuildVars.DEBUG_VERSION) Log.e("UserCounter", "Error Setting Proxy");
                e.printStackTrace();

                try {
                    okHttpClient = new OkHttpClient.Builder().build();
                } catch (Exception ex) {
                    if(BuildVars.DEBUG_VERSION) Log.e("UserCounter", "Error Creating okHttpClient");
                    ex.printStackTrace();
                }
            }
        } else {
            okHttpClient = new OkHttpClient.Builder().build();
        }
    }

    /**
     * A cancelled call ends in onFailure, which only logs, so nothing is saved.
     */
    public void unregister() {
        if(checkCall != null)  checkCall.cancel();
        if(countCall != null) countCall.cancel();
    }

    public void register() {
        // The default 0 means no fetch has been saved yet, and the time window is then skipped.
        // For example, a value saved 23 hours ago gives 82,800,000 ms, which is ≤ 86,400,000, so
        // register returns.
        long lastFetch = MessagesController.getGlobalMainSettings().getLong("lastUserCounterFetch", 0);

        // Don't Fetch if we've previously fetched within MIN_FETCH_TIME_MS
        if(lastFetch != 0 && (System.currentTimeMillis() - lastFetch) <= MIN_FETCH_TIME_MS)  {
            if(BuildVars.DEBUG_VERSION) Log.d("UserCounter", String.format("Not Fetched, Last Fetch %d, CurrentTimeMillis %d",
                    lastFetch, System.currentTimeMillis()));
            return;
        }

        fetchCountUser();
    }


    private void saveLastFetch() {
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        // Storing the id lets onSuccessfulFetch skip counting until the server returns a larger
        // id.
        editor.putInt("lastUserCounterId", id);
        editor.putLong("lastUserCounterFetch", System.currentTimeMillis());
        editor.apply();

        if(BuildVars.DEBUG_VERSION) Log.d("UserCounter", "Last fetch saved");
    }


    // This fetches "users.json" to get id.
    // Then it continues with "onSuccessfulFetch()" to count us
    private void fetchCountUser() {
        Request request = new Request.Builder()
                .url("https://stats.example/users.json")
                .build();

        // Cancels an earlier check that is still pending, so that at most one lookup writes id at
        // a time.
        if(checkCall != null && !checkCall.isCanceled()) checkCall.cancel();
        checkCall = okHttpClient.newCall(request);
        checkCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(BuildVars.DEBUG_VERSION) Log.e("UserCounter", "Fetch Failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    if(BuildVars.DEBUG_VERSION) Log.e("UserCounter", "Response was not successful");
                    // The body is never read on this path, so the response is closed here to free
                    // the connection.
                    response.close();
                    return;
                }

                try {
                    ResponseBody body = response.body();
                    if (body == null) {
                        if(BuildVars.DEBUG_VERSION) Log.e("UserCounter", "Null body");
                        return;
                    }

                    String data = body.string();
                    if(BuildVars.DEBUG_VERSION)  Log.d("UserCounter", "Response data: " + data);
                    JSONObject jsonObject = new JSONObject(data);
                    // getInt throws JSONException if "id" is missing or not numeric. The catch
                    // below only logs, so nothing is counted or saved.
                    id = jsonObject.getInt("id");

                    onSuccessfulFetch();
                } catch (JSONException e) {
                    if(BuildVars.DEBUG_VERSION) {
                        Log.d("UserCounter", "Fetch Error.");
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    private void onSuccessfulFetch() {
        int lastId = MessagesController.getGlobalMainSettings().getInt("lastUserCounterId", 0);
        // With a stored 5, a server id of 5 is skipped and 6 is counted. The default 0 lets any
        // positive id count on the first run.
        if(id > lastId) {
            countUser();
        } else if(BuildVars.DEBUG_VERSION) {
            Log.d("UserCounter", String.format("ID %d already fetched", id));
        }
    }


    private void countUser() {
        Request request = new Request.Builder()
                .url("https://stats.example/counter.php?id=" + id)
                .build();

        if(countCall != null && !countCall.isCanceled()) countCall.cancel();
        countCall = okHttpClient.newCall(request);
        countCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(BuildVars.DEBUG_VERSION) {
                    Log.e("UserCounter", String.format("CountUser: %s FAILED!", "https://stats.example/counter.php?id=" + id));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status code is used, so the response is closed before it is checked.
                // isSuccessful still works after close.
                response.close();
                if (!response.isSuccessful()) {
                    if(BuildVars.DEBUG_VERSION) Log.e("UserCounter", "Callback response was not successful");
                    return;
                }

                if(BuildVars.DEBUG_VERSION) {
                    Log.d("UserCounter", String.format("CountUser: %s success", "https://stats.example/counter.php?id=" + id));
                }
                // Only this path records the fetch time, so a failed count lets the next register
                // retry at once.
                saveLastFetch();
            }
        });
    }

}
