/*
 * Process-wide singleton whose one event logs "without FancyKey" at info level under tag
 * EventLogger, which the loading tests read back.
 */
package com.prilanor.fancykey.theme;

import android.util.Log;

public class EventLogger {
    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    public void withoutFancyKey() {
        Log.i("EventLogger", "without FancyKey");
    }
}
