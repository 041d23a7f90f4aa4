/*
 * Stand-in for Flurry's analytics SDK (stubs/): no served version has
 * onStartSession(Context, String). Analytics is not rebuilt here: each session start and end is
 * only logged. Only the members that this project calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started by " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended by " + context.getClass().getSimpleName());
    }
}
