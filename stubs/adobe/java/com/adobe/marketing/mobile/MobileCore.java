/*
 * Plain stand-in for the Adobe Experience Platform Mobile SDK (not the real SDK): it keeps the
 * application it is given and writes lifecycle, state and action calls to the log. Nothing is sent
 * anywhere.
 */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class MobileCore {
    private static final String TAG = "MobileCore";
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        Log.d(TAG, "lifecycleStart " + application + " " + additionalContextData);
    }

    public static void lifecyclePause() {
        Log.d(TAG, "lifecyclePause");
    }

    public static void trackState(String state, Map<String, String> contextData) {
        Log.d(TAG, "trackState " + state + " " + contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        Log.d(TAG, "trackAction " + action + " " + contextData);
    }
}
