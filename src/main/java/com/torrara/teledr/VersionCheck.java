/*
 * Compares a JSON version manifest with the installed version code and tells a listener when an
 * upgrade exists. It tries the mirrors in URLS in order until one returns usable JSON. register
 * blocks re-entry with isWorking and runs at most once per six hours (one minute in debug builds),
 * using a timestamp kept in the "mainconfig" preferences. Each failure in loadVersionJson goes to
 * onLoadVersionJsonFailure, which moves urlIndex on and requests the next mirror. Either a parsed
 * response or running out of mirrors ends in finish, which stores the timestamp, resets the index
 * and the flag, and cancels the call. The listener runs on OkHttp's callback thread.
 */
package com.torrara.teledr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;

public class VersionCheck {

    private static String TAG = "VersionCheck";

    /**
     * Tried in this order through urlIndex, and each gets "/ver-com.teledr.json" appended.
     */
    private static final String[] URLS = {
            "https://mirror1.example",
            "https://mirror2.example",
            "https://mirror3.example",
            "https://mirror4.example",
    };

    /**
     * True from the start of a check until finish, so overlapping register calls return at once.
     */
    private boolean isWorking = false;
    /**
     * The mirror being tried now. finish resets it to 0 so the next round starts at the first
     * mirror.
     */
    private int urlIndex = 0;
    private OkHttpClient okHttpClient;
    private Call checkCall;

    private VersionCheckListener versionCheckListener;
    private SharedPreferences preferences;


    public VersionCheck() {
        okHttpClient = new OkHttpClient.Builder().build();
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public interface VersionCheckListener {
        void onUpgradeNeeded(boolean isForce, String playUrl);
    }


    public void openPlayLink(Context context, String playUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(playUrl));
        context.startActivity(intent);
    }


    public void unregister() {
        if(checkCall != null) checkCall.cancel();
    }


    /**
     * If the version code is unknown, register returns before storing the listener. If no check is
     * due or the network is offline, it returns without setting isWorking or the timestamp.
     */
    public void register(VersionCheckListener listener) {
        if(isWorking) return;
        if (getVersionCode() < 0) {
            Log.d(TAG, "Version code unavailable...");
            return;
        }

        versionCheckListener = listener;
        if(!isVersionCheckNeeded() || !ApplicationLoader.isNetworkOnline()) {
            Log.d(TAG, "Aborting... Check not needed yet");
            return;
        }
        isWorking = true;

        // 0 for index (first url)
        String urlToUse = URLS[urlIndex] + "/ver-com.teledr.json";
        loadVersionJson(urlToUse);
    }


    private void loadVersionJson(String url) {
        Log.d(TAG, "Loading version JSON from " + url);
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Cancels a still-pending earlier request, so only the latest mirror's call stays in
        // checkCall.
        if(checkCall != null && !checkCall.isCanceled()) checkCall.cancel();
        checkCall = okHttpClient.newCall(request);
        checkCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    onLoadVersionJsonFailure();
                    return;
                }

                try {
                    ResponseBody body = response.body();
                    if (body == null) {
                        onLoadVersionJsonFailure();
                        return;
                    }

                    String data = body.string();
                    Log.d(TAG, "Check response data: " + data);
                    JSONObject jsonObject = new JSONObject(data);

                    int currentVer = getVersionCode();
                    int galaxyVer = jsonObject.getInt("currentVersion");
                    int galaxyMinVer = jsonObject.getInt("minVersion");
                    String downloadUrl = jsonObject.getString("playUrl");

                    // Example: installed 10, currentVersion 12 and minVersion 11 give an upgrade
                    // with isForce true, because 10 < 11. A minVersion of 10 makes it optional. If
                    // currentVersion is at most the installed code, the listener is not called.
                    if (galaxyVer > currentVer) {
                        Log.d(TAG, "New version available: " + galaxyVer);
                        boolean isForce = currentVer < galaxyMinVer;
                        onUpdateAvailable(isForce, downloadUrl);
                    }

                    // Reached after any valid parse, with or without an update, so the timestamp
                    // is stored either way.
                    finish();
                } catch (JSONException e) {
                    // Malformed JSON or a missing key moves on to the next mirror, as a network
                    // failure does.
                    onLoadVersionJsonFailure();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                onLoadVersionJsonFailure();
            }
        });
    }


    private void onUpdateAvailable(boolean isForce, String downloadUrl) {
        versionCheckListener.onUpgradeNeeded(isForce, downloadUrl);
    }


    /**
     * With four mirrors, a failure at index 3 makes urlIndex 4, which is ≥ 4, so a round makes at
     * most four requests. Because finish still stores the timestamp when every mirror fails, the
     * next check waits the full interval.
     */
    private void onLoadVersionJsonFailure() {
        // Retry next url
        ++urlIndex;
        if(urlIndex >= URLS.length) {
            // End
            finish();
            return;
        }

        // nextUrl
        String nextUrl = URLS[urlIndex] + "/ver-com.teledr.json";
        loadVersionJson(nextUrl);
    }


    private boolean isVersionCheckNeeded() {
        long lastCheckTs = preferences.getLong("version_check_timestamp", 0);
        // 60,000 ms in debug builds and 21,600,000 ms otherwise.
        long diff = BuildVars.DEBUG_VERSION ? TimeUnit.MINUTES.toMillis(1) : TimeUnit.HOURS.toMillis(6);

        // The default 0 makes the difference larger than either interval, so the first run always
        // checks. The test is strict, so exactly one interval is not enough.
        return ((System.currentTimeMillis() - lastCheckTs) > diff);
    }


    private void setVersionCheckTimestamp(long timestamp) {
        preferences.edit()
                .putLong("version_check_timestamp", timestamp)
                .apply();
    }


    private void finish() {
        Log.d(TAG, "Finishing...");
        setVersionCheckTimestamp(System.currentTimeMillis());
        urlIndex = 0;
        isWorking = false;
        // Cancels checkCall, which at this point is the request that has just completed.
        unregister();
    }


    private int getVersionCode() {
        try {
            PackageManager packageManager = ApplicationLoader.applicationContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // register treats this -1 as "version code unavailable".
            return -1;
        }
    }

}
