/*
 * Calling getInstance forces the tracker to be created, so call this only after ContextHolder has
 * its context.
 */
package bootstrap;

import analytics.AnalyticsTracker;

/** Starts what needs the context ContextHolder was just given: the analytics tracker. */
public class Bootstrap {
    public static void init() {
        AnalyticsTracker.getInstance();
    }
}
