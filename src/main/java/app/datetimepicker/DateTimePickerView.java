/*
 * Builds a row of wheels from WheelPickerFactory, each as tall as the settings height and sized as
 * a share of its width: 46% for the date and 18% each for hour, minute and AM/PM. Each wheel's
 * starting item seeds the matching field, and the combined value is stored once. After that, a
 * change listener on each wheel updates its one field, rewrites the whole string into the page and
 * notifies the listener. The settings object is kept in step with the chosen date text, hour and
 * minute.
 */
package app.datetimepicker;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import model.JsonObject;
import model.StringValue;

/**
 * The "DateAndTime" picker: a day wheel (today in the middle, a year either side) beside hour,
 * minute and, in "12 Hour" format, AM/PM wheels. Each change writes "yyyy-MM-dd HH:mm" (plus
 * " AM|PM") into the page value under the field's "name" and then notifies the listener.
 */
public class DateTimePickerView extends LinearLayout {
    private final PickerSettings settings;
    private final PageContext page;
    private final JsonObject fieldInfo;
    private final ActionListener listener;
    private final String timeFormat;
    private String date;
    private String hour;
    private String minute;
    private String amPm = "AM";

    public DateTimePickerView(Context context, PickerSettings settings, ActionListener listener, String timeFormat,
                              PageContext page, JsonObject fieldInfo, String dateTimeValue) {
        super(context);
        this.settings = settings;
        this.listener = listener;
        this.timeFormat = timeFormat;
        this.page = page;
        this.fieldInfo = fieldInfo;
        settings.setMode(2);
        int width = settings.getWidth();
        // Text size by width: up to 200 gives 12, 201 to 550 gives 15, and anything wider gives
        // 13, so width 600 yields 13.
        int textSize = width <= 200 ? 12 : (width <= 550 ? 15 : 13);
        // The match ignores case, so "12 hour" also adds the AM/PM wheel; setHour and storeValue
        // repeat the same test on the stored format.
        final boolean twelveHour = timeFormat.equalsIgnoreCase("12 Hour");
        WheelPickerFactory wheelFactory = new WheelPickerFactory(context, textSize);

        // Start and end are both now, at day resolution; the resulting label goes to the date
        // wheel.
        String today = DateUtils.getRelativeTimeSpanString(System.currentTimeMillis(),
                System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        WheelView dateWheel = wheelFactory.createDateWheel("MMM d", "EEE", today, dateTimeValue);
        dateWheel.setLayoutParams(new LayoutParams((int) (width * 0.46F), settings.getHeight()));
        // Fields are seeded before any listener is attached, so the storeValue call below writes a
        // complete value.
        setDate(dateWheel.getCurrentItem());
        addView(dateWheel);

        WheelView hourWheel = wheelFactory.createHourWheel(timeFormat, dateTimeValue);
        hourWheel.setLayoutParams(new LayoutParams((int) (width * 0.18F), settings.getHeight()));
        setHour(hourWheel.getCurrentItem());
        addView(hourWheel);

        WheelView minuteWheel = wheelFactory.createMinuteWheel(dateTimeValue);
        minuteWheel.setLayoutParams(new LayoutParams((int) (width * 0.18F), settings.getHeight()));
        setMinute(minuteWheel.getCurrentItem());
        addView(minuteWheel);

        if (twelveHour) {
            WheelView amPmWheel = wheelFactory.createAmPmWheel(dateTimeValue);
            amPmWheel.setLayoutParams(new LayoutParams((int) (width * 0.18F), settings.getHeight()));
            // Index 0 means AM and every other index means PM.
            amPm = amPmWheel.getCurrentItem() == 0 ? "AM" : "PM";
            addView(amPmWheel);
            amPmWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    amPm = newValue == 0 ? "AM" : "PM";
                    publish();
                }
            });
        }
        // Only stores the starting value; the listener is not called, so building the view reports
        // no change.
        storeValue();

        dateWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setDate(newValue);
                publish();
            }
        });
        hourWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setHour(newValue);
                publish();
            }
        });
        minuteWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setMinute(newValue);
                publish();
            }
        });
    }

    /** Wheel index 183 is today; each step is one day, carrying into the adjacent year when needed. */
    private void setDate(int index) {
        Calendar calendar = Calendar.getInstance();
        // For example, index 200 adds 17 days and Calendar carries the month and year; index 0 is
        // 183 days back.
        calendar.add(Calendar.DAY_OF_YEAR, index - 183);
        // Locale.US keeps the formatted digits fixed whatever the device locale; settings receive
        // the same text with slashes, as yyyy/MM/dd.
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
        settings.setValueText(date.replace('-', '/'));
    }

    /** In "12 Hour" format index 0 is hour 1. */
    private void setHour(int index) {
        // For example, index 11 gives hour 12 in 12-hour format; in other formats the index is the
        // hour unchanged.
        int value = timeFormat.equalsIgnoreCase("12 Hour") ? index + 1 : index;
        settings.setHour(value);
        // Pads to two digits: 7 becomes "07", while 10 and above are used as they are.
        hour = value < 10 ? "0" + value : String.valueOf(value);
    }

    private void setMinute(int index) {
        settings.setMinute(index);
        // Same padding as the hour: index 5 gives "05".
        minute = index < 10 ? "0" + index : String.valueOf(index);
    }

    private void storeValue() {
        // For example, hour 9 and minute 5 give "<yyyy-MM-dd> 09:05", with " PM" or " AM" appended
        // only in 12-hour format.
        String value = date + " " + hour + ":" + minute + (timeFormat.equalsIgnoreCase("12 Hour") ? " " + amPm : "");
        // Overwrites the page value keyed by the field's "name" entry each time it runs.
        PageUtils.setPageValue(page, PageUtils.getFormValue(fieldInfo, "name"), new StringValue(value));
    }

    private void publish() {
        // Stores first, so the listener already sees the new page value when it is notified.
        storeValue();
        listener.onValueChanged();
    }
}
