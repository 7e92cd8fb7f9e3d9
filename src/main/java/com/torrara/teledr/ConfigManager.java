/*
 * Gets a list of server hosts through FirebaseConfig and passes it to a ConfigManagerListener,
 * keeping the first host in global settings as a fallback. fetchConfig() checks connectivity
 * before asking FirebaseConfig, which answers through onFetchComplete(). An empty answer falls
 * back to the saved host or to onNoServerAvailable(). A connectivity receiver registered in the
 * constructor starts a new fetch whenever the network comes up, until unregister() is called.
 */
package com.torrara.teledr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;

public class ConfigManager implements FirebaseConfig.FirebaseConfigListener {
    public interface ConfigManagerListener {
        public void onServerAvailable(List<String> servers);
        public void onNoServerAvailable();
        public void onNoNetwork();
    }

    private FirebaseConfig firebaseConfig;
    private ConfigManagerListener configManagerListener;
    /**
     * The same list object goes to onServerAvailable(); later fetches clear and refill it in
     * place.
     */
    private List<String> ws_hosts = new ArrayList<>();
    private NetworkChangeReceiver receiver;
    private boolean waitForNetwork;
    private int state;


    /**
     * Registers for connectivity broadcasts on the application context. The receiver is
     * unregistered by unregister(); the context holds this manager until then.
     */
    public ConfigManager(ConfigManagerListener configManagerListener) {
        firebaseConfig = new FirebaseConfig(this);
        this.configManagerListener = configManagerListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        ApplicationLoader.applicationContext.registerReceiver(receiver, filter);
    }

    /**
     * Setting the receiver to null makes later calls, including the one from finalize(), do
     * nothing.
     */
    public void unregister() {
        if (receiver == null) return;
        ApplicationLoader.applicationContext.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    protected void finalize() throws Throwable {
        unregister();
        super.finalize();
    }

    /**
     * cacheMode is passed unchanged to getRemoteConfig(); with no connection only onNoNetwork() is
     * reported.
     */
    public void fetchConfig(boolean cacheMode) {
        if (NetUtils.isNetworkConnected(ApplicationLoader.applicationContext)) {
            firebaseConfig.getRemoteConfig(cacheMode);
            if (BuildVars.DEBUG_VERSION) {
                Log.i("ConfigManager", "Fetch config, stale: " + cacheMode);
            }
        } else {
            configManagerListener.onNoNetwork();
            if (BuildVars.DEBUG_VERSION) {
                Log.i("ConfigManager", "No network to fetch config, stale: " + cacheMode);
            }
        }
    }

    /**
     * Stores only the first host, so a fallback load later gives a one-element list.
     */
    private void saveConfig() {
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        editor.putString("tdr_ws_conf", ws_hosts.get(0));
        editor.apply();
        if (BuildVars.DEBUG_VERSION) {
            Log.d("ConfigManager", String.format("Config Saved: %s", ws_hosts.get(0)));
        }
    }

    /**
     * "google.com" is the default for a missing key and means nothing was saved. Returns true
     * after making the saved host the only entry of ws_hosts.
     */
    private boolean loadConfig() {
        try {
            String ws_host = MessagesController.getGlobalMainSettings().getString("tdr_ws_conf", "google.com");
            if (BuildVars.DEBUG_VERSION) {
                Log.d("ConfigManager", String.format("Config loaded: %s", ws_host));
            }
            if (ws_host == null) return false;
            if (ws_host.equals("google.com")) return false;
            ws_hosts.clear(); ws_hosts.add(ws_host);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public void onFetchComplete(List<String> servers) {
        // Example: servers [a, b] replaces ws_hosts with both hosts and saves a; an empty list
        // falls back to the saved host.
        if (servers.size() > 0) {
            ws_hosts.clear(); ws_hosts.addAll(servers);
            saveConfig();

            //return the hosts to caller
            configManagerListener.onServerAvailable(ws_hosts);
        } else {
            if (loadConfig()) {
                //return the server to caller
                configManagerListener.onServerAvailable(ws_hosts);
            } else {
                //no servers available at the moment
                configManagerListener.onNoServerAvailable();
            }
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Runs on every connectivity broadcast. A disconnect does nothing; a connect starts a
            // fetch with cacheMode false.
            boolean isConnected = NetUtils.isNetworkConnected(context);
            Log.e("ConfigManager", "Network connected is: " + isConnected);

            if (isConnected) {
                waitForNetwork = false;
                state = 1;
                firebaseConfig.getRemoteConfig(false);
            }
        }
    }
}
