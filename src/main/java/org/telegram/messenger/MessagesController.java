package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

public class MessagesController {
    /**
     * The app's main settings, the same "mainconfig" store that VersionCheck opens.
     */
    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }
}
