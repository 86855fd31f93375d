/*
 * Holds an init hook for date setup that does nothing with the context it is given.
 */
package datetimeinit;

import android.content.Context;

/**
 * Date setup before week numbers are computed. The dates here use java.util.Calendar, whose
 * calendar and time-zone data come with the platform, so there is nothing to load.
 */
public class DateSetup {
    public static void init(Context context) {
    }
}
