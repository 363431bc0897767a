/*
 * Keeps the Application in a static field for code that has no Context of its own; getContext
 * gives null until onCreate has run.
 */
package com.prilanor.fancykey.theme;

import android.app.Application;
import android.content.Context;

public class ThemeApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
