package com.crashlytics.android;

import android.util.Log;

/** Stand-in for Crashlytics crash reporting: logException writes the exception to the Android log. */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
