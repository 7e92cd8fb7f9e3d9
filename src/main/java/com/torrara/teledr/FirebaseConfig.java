package com.torrara.teledr;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads the ws hosts from Firebase Remote Config and hands them to the listener. A failed fetch
 * or an empty value hands an empty list.
 */
public class FirebaseConfig {
    public interface FirebaseConfigListener {
        void onFetchComplete(List<String> servers);
    }

    private static final String WS_HOSTS_KEY = "ws_hosts";
    // With cacheMode, values fetched within this window are reused.
    private static final long CACHE_EXPIRATION_SECONDS = TimeUnit.HOURS.toSeconds(12);

    private final FirebaseConfigListener firebaseConfigListener;

    public FirebaseConfig(FirebaseConfigListener firebaseConfigListener) {
        this.firebaseConfigListener = firebaseConfigListener;
    }

    public void getRemoteConfig(boolean cacheMode) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetch(cacheMode ? CACHE_EXPIRATION_SECONDS : 0).addOnCompleteListener(fetch -> {
            if (!fetch.isSuccessful()) {
                firebaseConfigListener.onFetchComplete(new ArrayList<>());
                return;
            }
            remoteConfig.activate().addOnCompleteListener(activate ->
                    firebaseConfigListener.onFetchComplete(parseHosts(remoteConfig.getString(WS_HOSTS_KEY))));
        });
    }

    private static List<String> parseHosts(String value) {
        List<String> hosts = new ArrayList<>();
        for (String host : value.split(",")) {
            if (!host.trim().isEmpty()) hosts.add(host.trim());
        }
        return hosts;
    }
}
