/*
 * Lazily creates one tracker on the first getInstance call, binding Firebase Analytics to the
 * context ContextHolder holds, and logs each event under its enum constant name with no
 * parameters.
 */
package analytics;

import com.beldevio.android.appexe.core.ContextHolder;
import com.google.firebase.analytics.FirebaseAnalytics;

/** Reports usage events to Firebase Analytics with the context ContextHolder holds. */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private final FirebaseAnalytics analytics;

    private AnalyticsTracker() {
        // ContextHolder must already hold a context; before setContext, getContext returns null
        // and that null is passed here.
        analytics = FirebaseAnalytics.getInstance(ContextHolder.getInstance().getContext());
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void track(AnalyticsEvent event) {
        analytics.logEvent(event.name(), null);
    }
}
