package app.status;

import android.util.Log;

/**
 * Reports status codes of the connection to the log.
 */
public final class StatusReporter {

    private static final String tag = "StatusReporter";

    private StatusReporter() {
    }

    public static void report(int code) {
        Log.d(tag, "status = " + code);
    }
}
