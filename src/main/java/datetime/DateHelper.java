/*
 * Wraps one Calendar and answers week-of-year from it; the result depends on that calendar's first
 * day of week and minimal days in the first week.
 */
package datetime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Calendar questions about one date. */
public class DateHelper {
    private final Calendar calendar;

    public DateHelper(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    /** Keeps the calendar's week rules (first day of week, minimal days in the first week). */
    public DateHelper(Calendar calendar) {
        // The calendar is kept, not copied, so later changes the caller makes to it show here.
        this.calendar = calendar;
    }

    /** The date in a calendar with the locale's week rules. */
    public Calendar toCalendar(Locale locale) {
        Calendar result = Calendar.getInstance(locale);
        result.setTime(calendar.getTime());
        return result;
    }

    public int getWeekNumber() {
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }
}
