/*
 * Drives the app's start: onCreate registers the update check and asks for ws hosts from the
 * cache. The first host reported fills the core's config and starts the core. Either way the ad
 * and install-count managers then start, going through the core's socks inbound only while it
 * runs. onDestroy releases every manager and stops the core.
 */
package com.torrara.teledr;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * The launcher: checks for an update, gets the ws hosts, runs the core on the first one, then
 * fetches the ad and counts the install through the core while it runs.
 */
public class MainActivity extends Activity implements VersionCheck.VersionCheckListener,
        ConfigManager.ConfigManagerListener, AdsManager.AdsManagerListener {
    // The core's socks inbound, and its outbound: a websocket to the ws host.
    private static final String V2RAY_CONFIG = "{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":30002,"
            + "\"protocol\":\"socks\",\"settings\":{\"auth\":\"noauth\",\"udp\":true}}],"
            + "\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"%1$s\",\"port\":443}]},"
            + "\"streamSettings\":{\"network\":\"ws\",\"security\":\"tls\",\"wsSettings\":{\"headers\":{\"Host\":\"%1$s\"}}}}]}";

    /**
     * Created first in onCreate, before any config callback can use it.
     */
    private VersionCheck versionCheck;
    private ConfigManager configManager;
    private WsManager wsManager;
    private AdsManager adsManager;
    private UserCounter userCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wsManager = new WsManager();
        versionCheck = new VersionCheck();
        versionCheck.register(this);
        configManager = new ConfigManager(this);
        // Cache mode reuses hosts fetched within the cache window. The result can arrive before
        // this call returns, which is why wsManager is already set.
        configManager.fetchConfig(true);
    }

    @Override
    protected void onDestroy() {
        versionCheck.unregister();
        configManager.unregister();
        // Null until a config callback has run startAdsAndCounter.
        if (adsManager != null) adsManager.unregister();
        if (userCounter != null) userCounter.unregister();
        wsManager.stopV2Ray();
        super.onDestroy();
    }

    @Override
    public void onUpgradeNeeded(boolean isForce, String playUrl) {
        // A forced update makes the dialog not cancelable, so back or a tap outside cannot dismiss
        // it.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update_button, (dialog, which) -> versionCheck.openPlayLink(this, playUrl))
                .setCancelable(!isForce)
                .show());
    }

    @Override
    public void onServerAvailable(List<String> servers) {
        // Needs a non-empty list. %1$s fills both the address and the Host header, so
        // ["ws1.example", "ws2.example"] gives a vmess outbound to ws1.example:443 with Host
        // ws1.example.
        wsManager.startV2Ray(String.format(V2RAY_CONFIG, servers.get(0)));
        // Runs after startV2Ray so isRunning reflects its outcome; a core that failed to start
        // leaves both managers going direct.
        startAdsAndCounter();
    }

    @Override
    public void onNoServerAvailable() {
        startAdsAndCounter();
    }

    @Override
    public void onNoNetwork() {
        Log.d("MainActivity", "No network, waiting for it");
    }

    /** Both go through the core's socks inbound while it runs, directly otherwise. */
    private void startAdsAndCounter() {
        boolean useProxy = wsManager.isRunning();
        // A config callback can come more than once, since a returning network fetches again, so
        // earlier managers are released before new ones replace them.
        if (adsManager != null) adsManager.unregister();
        if (userCounter != null) userCounter.unregister();
        adsManager = new AdsManager(this, useProxy);
        adsManager.register();
        userCounter = new UserCounter(useProxy);
        userCounter.register();
    }

    @Override
    public void onAdsReady() {
        runOnUiThread(() -> adsManager.showAd(this));
    }

    @Override
    public void onNoFetch() {
        Log.d("MainActivity", "Ad fetched recently");
    }

    @Override
    public void onAdsError() {
        Log.d("MainActivity", "Ad fetch failed");
    }
}
