/*
 * Keeps the application context in a static field once the app is created, so static helpers reach
 * it without a Context.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import com.torrara.teledr.NetUtils;

/**
 * The app's Application, named in the manifest.
 */
public class ApplicationLoader extends Application {
    /**
     * Null until onCreate runs; volatile so other threads read the value once set.
     */
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }

    public static boolean isNetworkOnline() {
        return NetUtils.isNetworkConnected(applicationContext);
    }
}
