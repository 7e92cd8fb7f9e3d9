/*
 * Fetches one ad description as JSON over OkHttp, optionally downloads its image, and shows it in
 * a dialog. register() limits fetching to once per 15 minutes using a time kept in global
 * settings. fetchAds() parses the JSON into fields, stops on expired ads, and chains to
 * loadImage() when an image URL is given. onFetchAdsSuccess() records the fetch time and reports
 * onAdsReady only for ids above the last shown id, after which the caller invokes showAd().
 * Network callbacks run on OkHttp worker threads, so the listener methods are called off the main
 * thread.
 */
package com.torrara.teledr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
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

/**
 * Holds the state of one ad at a time; each fetch overwrites the fields that showAd() reads, so
 * showAd() should only follow onAdsReady().
 */
public class AdsManager {
    public interface AdsManagerListener {
        public void onNoFetch(); // fetch interval is not reached, see MIN_FETCH_TIME_MS
        public void onAdsReady(); // ads has been fetched successfully
        public void onAdsError(); // ads fetch error
    }

    /**
     * Throttle window of 900000 ms, compared with the time elapsed since the saved lastAdsFetch
     * value.
     */
    private static final long MIN_FETCH_TIME_MS = TimeUnit.MINUTES.toMillis(15);

    private OkHttpClient okHttpClient;
    private AdsManagerListener adsManagerListener;
    /**
     * Expiry strings in MM/dd/yyyy and HH:mm form, read by isExpired(); a value that fails to
     * parse makes the ad count as expired.
     */
    private String expireDate;
    private String expireTime;
    private String title;
    private String message;
    private String positiveButton;
    private String url;
    private String imageUrl;
    private String viewCallbackUrl;
    /**
     * Zero makes the dialog non-cancelable; any other value makes it cancelable.
     */
    private int cancelable;
    /**
     * Compared with the saved lastAdsId, so an ad is reported ready only if its id is above the
     * last one shown.
     */
    private int id;

    /**
     * Kept so a repeated request can cancel the earlier one of the same kind, and so unregister()
     * can cancel all three.
     */
    private Call checkCall, viewCall, imageCall;

    /**
     * Decoded on a worker thread in loadImage() and placed in the ImageView by showAd(); showAd()
     * ignores it when imageUrl is empty.
     */
    private Bitmap adBitmap;

    public AdsManager(AdsManagerListener adsManagerListener, boolean useProxy) {
        this.adsManagerListener = adsManagerListener;

        // Routes every request through a SOCKS proxy on the loopback address; if building that
        // client throws, a direct client is built instead.
        if (useProxy) {
            try {
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 30002));
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.proxy(proxy);

                this.okHttpClient = builder.build();
            } catch (Exception e) {
                if (BuildVars.DEBUG_VERSION) {
                    Log.e("AdsManager", "Error Setting Proxy");
                }
                e.printStackTrace();
                try {
                    okHttpClient = new OkHttpClient.Builder().build();
                } catch (Exception ex) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.e("AdsManager", "Error Creating okHttpClient");
                    }
                    ex.printStackTrace();
                }
            }
        } else {
            okHttpClient = new OkHttpClient.Builder().build();
        }
    }

    /**
     * A call cancelled here reports through its onFailure, which for the fetch and image calls
     * leads to onAdsError().
     */
    public void unregister() {
        if (checkCall != null)
            checkCall.cancel();

        if (viewCall != null)
            viewCall.cancel();

        if (imageCall != null)
            imageCall.cancel();
    }

    public void register() {
        // Zero means no successful fetch has been saved. Example: a fetch saved 10 minutes ago
        // gives 600000 ms, which is not above 900000, so onNoFetch() fires and no request is made.
        long lastFetch = MessagesController.getGlobalMainSettings().getLong("lastAdsFetch", 0);

        if (lastFetch == 0 || (System.currentTimeMillis() - lastFetch) > MIN_FETCH_TIME_MS) {
            fetchAds();
        } else {
            adsManagerListener.onNoFetch();
        }
    }

    /**
     * Only on the same calendar day does it compare HH:mm times. Example: with expireTime 18:30
     * the ad is unexpired at 18:29 and expired from 18:30 on, because equal times fail the
     * before() test.
     */
    private boolean isExpired() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm", Locale.US);
        String strDate = dateSdf.format(calendar.getTime());
        String strTime = timeSdf.format(calendar.getTime());

        try {
            // Formatting and then parsing the current date drops the time of day, so compareTo can
            // detect the same day.
            Date date = dateSdf.parse(strDate);
            Date target = dateSdf.parse(expireDate);

            if (date.after(target)) {
                if (BuildVars.DEBUG_VERSION) {
                    Log.d("AdsManager", "Date is Expired");
                }
                return true;
            } else if (date.compareTo(target) == 0) {
                if (BuildVars.DEBUG_VERSION) {
                    Log.d("AdsManager", "Date is today, Checking for time...");
                }
                Date time = timeSdf.parse(strTime);
                Date targetTime = timeSdf.parse(expireTime);
                if (time.before(targetTime)) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.d("AdsManager", "Time is not expired");
                    }
                    return false;
                } else {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.d("AdsManager", "Time is expired");
                    }
                    return true;
                }
            } else {
                if (BuildVars.DEBUG_VERSION) {
                    Log.d("AdsManager", "Current date is before the expire date, Not expired");
                }
                return false;
            }

        } catch (ParseException e) {
            if (BuildVars.DEBUG_VERSION) {
                Log.d("AdsManager", "Error on Date/Time validation");
            }
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Called only from onFetchAdsSuccess(), so failed or expired fetches do not start the throttle
     * window.
     */
    private void saveLastFetch() {
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        editor.putLong("lastAdsFetch", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Endpoint that returns the ad JSON.
     */
    private static final String json_path = "https://ads.example/data.json";

    private void fetchAds() {
        Request httpRequest = new Request.Builder().url(json_path).build();

        // Only one fetch request is kept at a time; any earlier one is cancelled before it is
        // replaced.
        if (checkCall != null) {
            if (!checkCall.isCanceled()) {
                checkCall.cancel();
            }
        }

        checkCall = okHttpClient.newCall(httpRequest);
        checkCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (BuildVars.DEBUG_VERSION) {
                    Log.e("AdsManager", "fetchAds onFailure");
                }
                adsManagerListener.onAdsError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.e("AdsManager", "fetchAds response not successful");
                    }
                    response.close();
                    adsManagerListener.onAdsError();
                    return;
                }

                try {
                    ResponseBody body = response.body();

                    if (body == null) {
                        if (BuildVars.DEBUG_VERSION) {
                            Log.e("AdsManager", "fetchAds body is null");
                        }
                        adsManagerListener.onAdsError();
                        return;
                    }

                    // string() reads the whole body into memory and closes it.
                    String data = body.string();
                    if (BuildVars.DEBUG_VERSION) {
                        Log.d("AdsManager", "Response data: " + data);
                    }

                    // Every key is required: getString and getInt throw JSONException on a missing
                    // or mistyped key, which ends in onAdsError().
                    JSONObject json = new JSONObject(data);
                    id = json.getInt("id");
                    expireDate = json.getString("expireDate");
                    expireTime = json.getString("expireTime");
                    title = json.getString("title");
                    message = json.getString("message");
                    positiveButton = json.getString("positiveButton");
                    url = json.getString("url");
                    viewCallbackUrl = json.getString("viewCallbackUrl");
                    imageUrl = json.getString("imageUrl");
                    cancelable = json.getInt("cancelable");

                    // The literal AUTO asks for a view callback address built from the ad id.
                    if (viewCallbackUrl.equals("AUTO")) {
                        viewCallbackUrl = "https://ads.example/view.php?id=" + id;
                        if (BuildVars.DEBUG_VERSION) {
                            Log.d("AdsManager", "Auto Callback sets: " + viewCallbackUrl);
                        }
                    }

                    // An expired ad ends the flow here with no listener call and no saved fetch
                    // time.
                    if (isExpired()) {
                        return;
                    }

                    // With no image the ad is ready at once; otherwise readiness waits until the
                    // image download finishes.
                    if (imageUrl.isEmpty()) {
                        onFetchAdsSuccess();
                    } else {
                        loadImage();
                    }
                } catch (JSONException e) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.e("AdsManager", "Error Parsing JSON");
                        e.printStackTrace();
                    }
                    adsManagerListener.onAdsError();
                }
            }
        });
    }

    private void loadImage() {
        Request httpRequest = new Request.Builder().url(imageUrl).build();

        if (imageCall != null) {
            if (!imageCall.isCanceled()) {
                imageCall.cancel();
            }
        }

        imageCall = okHttpClient.newCall(httpRequest);
        imageCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (BuildVars.DEBUG_VERSION) {
                    Log.e("AdsManager", "loadImage onFailure");
                }
                adsManagerListener.onAdsError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.e("AdsManager", "loadImage response not successful");
                    }
                    response.close();
                    adsManagerListener.onAdsError();
                    return;
                }

                try {
                    if (response.body() != null) {
                        // The bitmap is decoded from the raw body stream before success is
                        // signalled, so showAd() finds it already set.
                        adBitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        onFetchAdsSuccess();
                    } else {
                        if (BuildVars.DEBUG_VERSION) {
                            Log.e("AdsManager", "loadImage null body");
                        }
                        adsManagerListener.onAdsError();
                    }
                } catch (Exception e) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.e("AdsManager", "Error on downloading image");
                        e.printStackTrace();
                    }
                    adsManagerListener.onAdsError();
                } finally {
                    // Closes the response on every path after the body has been read.
                    response.close();
                }
            }
        });
    }

    /**
     * Saves the fetch time even when the id was already shown, so an old ad still holds the
     * 15-minute throttle. Example: with lastAdsId 7, id 7 is only logged and id 8 calls
     * onAdsReady().
     */
    private void onFetchAdsSuccess() {
        saveLastFetch();

        int lastId = MessagesController.getGlobalMainSettings().getInt("lastAdsId", 0);

        if (id > lastId) {
            adsManagerListener.onAdsReady();
        } else {
            if (BuildVars.DEBUG_VERSION) {
                Log.d("AdsManager", String.format("ID %d already fetched", id));
            }
        }
    }

    /**
     * Called from showAd() once the dialog is shown, so an ad that was fetched but never shown
     * stays eligible.
     */
    private void saveLastId() {
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        editor.putInt("lastAdsId", id);
        editor.apply();
    }

    /**
     * Fire-and-forget report that the ad was viewed; success and failure are only logged and reach
     * no listener.
     */
    private void requestViewCallbackUrl() {
        Request httpRequest = new Request.Builder().url(viewCallbackUrl).build();

        if (viewCall != null) {
            if (!viewCall.isCanceled()) {
                viewCall.cancel();
            }
        }

        viewCall = okHttpClient.newCall(httpRequest);
        viewCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (BuildVars.DEBUG_VERSION) {
                    Log.e("AdsManager", String.format("View Callback: %s FAILED!", viewCallbackUrl));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if (BuildVars.DEBUG_VERSION) {
                    Log.d("AdsManager", String.format("View Callback: %s success", viewCallbackUrl));
                }
            }
        });
    }

    /**
     * Builds and shows a Dialog, so it must run on the main thread; a null title, message or
     * imageUrl (no successful fetch yet) would throw here.
     */
    public void showAd(Context context) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (cancelable == 0) dialog.setCancelable(false);
        else dialog.setCancelable(true);

        dialog.setContentView(R.layout.layout_ads_dialog);

        TextView lblTitle = dialog.findViewById(R.id.lblTitle);
        TextView lblMessage = dialog.findViewById(R.id.lblMessage);

        if (title.isEmpty()) {
            lblTitle.setVisibility(View.GONE);
        } else lblTitle.setText(title);

        if (message.isEmpty()) {
            lblMessage.setVisibility(View.GONE);
        } else lblMessage.setText(message);

        ImageView adImage = dialog.findViewById(R.id.img_ad);
        if (imageUrl.isEmpty()) {
            adImage.setVisibility(View.GONE);
        } else {
            // Posting to the main looper applies the bitmap on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> adImage.setImageBitmap(adBitmap));
        }

        Button btnPositive = dialog.findViewById(R.id.btn_action);
        btnPositive.setText(positiveButton);
        // Opens url in whichever app handles ACTION_VIEW, then closes the dialog.
        btnPositive.setOnClickListener(v -> {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            dialog.dismiss();
        });

        ImageView img_close = dialog.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

        // Marks this id as shown and reports the view as soon as the dialog appears, whether or
        // not the user taps anything.
        saveLastId();
        requestViewCallbackUrl();
    }
}
